package com.mirafen.chart;

public class BandOwner {
}
