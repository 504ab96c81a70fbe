package com.mirafen.chart;

/**
 * A drawn series whose shape a dragger can move: it gives the geometry of the shape.
 */
public interface DataModel {

    ReferenceObject getShapeData();
}
