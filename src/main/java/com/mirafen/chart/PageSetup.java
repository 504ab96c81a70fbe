package com.mirafen.chart;

public class PageSetup {
}
