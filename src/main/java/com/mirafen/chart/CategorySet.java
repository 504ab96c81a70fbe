package com.mirafen.chart;

public class CategorySet {
}
