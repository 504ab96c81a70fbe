package com.mirafen.sheet;

import com.mirafen.formula.Formula;
import com.mirafen.model.RefTarget;

/**
 * Something that holds a reference formula: a FormulaRef itself, or a slot that holds a
 * FormulaRef (getRef). The value is the compiled formula the reference stands for.
 */
public interface RefHolder {

	/** The FormulaRef held: a FormulaRef holds itself. */
	default FormulaRef getRef() {
		return this instanceof FormulaRef ? (FormulaRef) this : null;
	}

	/** Puts another FormulaRef in place and returns the one it replaces. */
	default FormulaRef swapRef(FormulaRef ref) {
		throw new IllegalStateException("a FormulaRef cannot be replaced in itself");
	}

	default Reference getTarget() {
		FormulaRef ref = getRef();
		return ref == null ? null : ref.target;
	}

	default Reference setTarget(Reference target) {
		FormulaRef ref = getRef();
		if (ref == null) {
			throw new IllegalStateException("no reference held");
		}
		Reference old = ref.target;
		ref.target = target;
		return old;
	}

	default RefTarget getValue() {
		Object target = getTarget();
		return target instanceof RefTarget ? (RefTarget) target : null;
	}

	default void setValue(Formula formula) {
		setTarget((Reference) (Object) formula);
	}
}
