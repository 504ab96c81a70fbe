package com.mirafen.chart.outline.scene;

/**
 * A node of the 3-D scene: it is prepared and committed around a render pass, reports the depth
 * it is sorted by, and answers hit tests in screen coordinates.
 */
public interface Renderable {

    boolean hitTest(int px, int py);

    void prepare(RenderContext ctx);

    void commit(RenderContext ctx);

    float getDepth();
}
