package com.mirafen.chart;

public class ToolEvent {
}
