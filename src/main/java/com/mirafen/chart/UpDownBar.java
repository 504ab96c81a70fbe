package com.mirafen.chart;

/**
 * The up or down bars of a line chart group (c:upBars, c:downBars); setState(true) turns them on.
 */
public class UpDownBar extends ChartDataPoint implements ChartAction.CellAction {

    private final boolean up;
    private boolean on;

    UpDownBar(CellEnvironment environment, boolean up) {
        super(environment);
        this.up = up;
    }

    public boolean isUp() {
        return up;
    }

    @Override
    public void setState(boolean state) {
        this.on = state;
    }

    public boolean isOn() {
        return on;
    }
}
