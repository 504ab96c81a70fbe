package com.mirafen.chart;

public class Ref {
}
