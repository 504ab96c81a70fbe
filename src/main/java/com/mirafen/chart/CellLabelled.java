package com.mirafen.chart;

import com.mirafen.border.CellFormat2;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.ViewSettings;

/**
 * Label of a chart element: formula text, format, colour and view settings, with base and resolved
 * settings kept apart.
 */
public interface CellLabelled {

  void setFormulaText(String formulaText);

  void updateFormulaText(String newFormulaText);

  String getFormulaText();

  CellFormat2 getFormat();

  ViewSettings getSettings();

  void setSettings(ViewSettings borderSettings);

  ViewSettings getBaseSettings();

  PaletteColor getColor();

  boolean isLabelShown();

  boolean isLabelAuto();

  ViewSettings getResolvedSettings();

  String getCustomText();

  com.mirafen.border.FontRuns getFormatting();

}
