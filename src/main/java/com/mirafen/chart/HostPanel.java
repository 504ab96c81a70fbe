package com.mirafen.chart;

public class HostPanel {
}
