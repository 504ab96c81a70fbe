package com.mirafen.chart;

public class DataModel {
}
