package com.mirafen.chart;

public class SectionModel {
}
