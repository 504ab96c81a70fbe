/*
 * Chart element that writes its text into a StringBuffer and reports blankness.
 */
package com.mirafen.chart;

public interface CellTextSource extends ChartElement {

  StringBuffer toStringBuffer();

  boolean isBlank();

}
