package com.mirafen.chart;

public class SectionCache {
}
