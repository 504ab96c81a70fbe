/*
 * Listener whose accept method takes a FilterEvent and returns a boolean.
 */
package com.mirafen;

import java.util.EventListener;

public interface FilterEventListener extends EventListener
{

	boolean accept(FilterEvent e);
}
