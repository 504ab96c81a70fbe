package com.mirafen.chart;

/**
 * The room a plot's border takes at the far edges of its extent (the depth shown beyond the
 * front face), across and down, in twips; 0 for a flat plot.
 */
public class BorderStyle {

    public int width;
    public int height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
