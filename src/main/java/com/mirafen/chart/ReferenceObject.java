package com.mirafen.chart;

public class ReferenceObject {
}
