/*
 * Argument-free callback run after an observed state has changed.
 */
package com.mirafen.ui2;

 
public interface ChangeListener2  {

	void stateChanged();
}
