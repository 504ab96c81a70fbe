package com.mirafen.chart;

public class Section {
}
