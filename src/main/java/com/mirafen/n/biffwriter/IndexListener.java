/*
 * Callback that receives a subtotal index and a level, each as an int.
 */
package com.mirafen.n.biffwriter;

public interface IndexListener {
	public void setSubtotalIndex(int n);
	public void setLevel(int n);	
}
