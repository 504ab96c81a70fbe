package com.mirafen.chart;

public class BoundsSource {
}
