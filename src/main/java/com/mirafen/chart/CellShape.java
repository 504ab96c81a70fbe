package com.mirafen.chart;

/**
 * The text of a shape drawn on a chart (a user shape); default run properties apply to it.
 */
public class CellShape extends LabelText {

    public CellShape(DrawingObject owner) {
        super(owner);
    }
}
