/*
 * Abstract anchor base; its copy constructor accepts another anchor and copies nothing.
 */
package com.mirafen.chart;

public abstract class CellAnchor {

    protected CellAnchor(CellAnchor anchor) {
    }

}
