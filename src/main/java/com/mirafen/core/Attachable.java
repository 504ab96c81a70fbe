/*
 * Declares one method, attach, which receives a CellContext.
 */
package com.mirafen.core;

public interface Attachable {

    public void attach(CellContext context);

}
