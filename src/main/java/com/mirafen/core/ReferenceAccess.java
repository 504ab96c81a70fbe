/*
 * Contract for references that can merge with another owner and report an empty result.
 */
package com.mirafen.core;

public abstract interface ReferenceAccess extends Resettable {
	public abstract Owner mergeWith(Owner value, EvalContext context);

	public abstract Owner getEmptyResult();

}
