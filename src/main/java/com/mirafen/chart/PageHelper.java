package com.mirafen.chart;

public class PageHelper {
}
