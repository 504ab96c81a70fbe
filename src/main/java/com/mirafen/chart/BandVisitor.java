package com.mirafen.chart;

public class BandVisitor {
}
