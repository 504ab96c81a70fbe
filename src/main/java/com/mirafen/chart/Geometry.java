package com.mirafen.chart;

public class Geometry {
}
