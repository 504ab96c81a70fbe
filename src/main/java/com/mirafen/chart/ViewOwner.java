package com.mirafen.chart;

public class ViewOwner {
}
