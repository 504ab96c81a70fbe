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


  /** Sets the label's literal text. */
  void setText(String text);

  /** Whether the label has only its automatic text format. */
  boolean isDefault();

  /** The label's text format, the one getFormat gives. */
  default CellFormat2 getTextFormat() {
    return getFormat();
  }

  /** The label's text: its custom text. */
  default String getName() {
    return getCustomText();
  }

  /** The label's font as resolved for drawing. */
  default ViewSettings getFontSettings() {
    return getResolvedSettings();
  }

  /** Brings the label's settings up to date before they are read. */
  void validate();

  /** The label's text fill follows the automatic colour. */
  default boolean isAutoFill() {
    return getColor() == null || getColor().isAuto();
  }

  /** The colour of the label's text fill. */
  default PaletteColor getFillStyle() {
    return getColor();
  }
}
