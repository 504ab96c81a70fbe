package com.mirafen.ui2;

/**
 * Told by a ComponentHost when its model changes.
 */
public interface ModelListener {

	void modelChanged(ModelEvent event);
}
