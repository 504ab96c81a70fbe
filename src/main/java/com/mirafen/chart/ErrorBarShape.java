package com.mirafen.chart;

public class ErrorBarShape {
}
