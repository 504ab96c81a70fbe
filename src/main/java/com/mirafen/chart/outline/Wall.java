package com.mirafen.chart.outline;

public class Wall {
}
