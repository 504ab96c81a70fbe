/*
 * A view component that also exposes the ComponentHost serving it.
 */
package com.mirafen.ui2;

import com.mirafen.tool.ComponentHost;
 
public interface AdapterComponent extends ViewComponent {

    ComponentHost getAdapter();

}
