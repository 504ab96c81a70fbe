/*
 * Limits a text field to numeric input by giving it a filtering document: each insert is first
 * checked character by character, then the whole resulting text is parsed and checked against the
 * range, and only an accepted insert reaches the document and onValueChanged. onValueChanged does
 * nothing here and is a hook for subclasses. The column count follows the width of the range
 * bounds as text, capped at 9.
 */
package com.mirafen.palette;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class NumericField extends JTextField {
  class NumericDocument extends PlainDocument {

    private NumericField owner;

    NumericDocument (NumericField nf) {
      owner = nf;
    }

    /**
     * Any letter, which also rules out exponent forms such as 1e5, or a point in integer mode
     * makes it beep and drops the whole insert.
     */
    public void insertString (int offset, String s, AttributeSet a) throws BadLocationException {
      for (int i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z'
            || owner.isIntegerOnly() && ch == '.') {
          Toolkit.getDefaultToolkit().beep();
          return;
        }
      }

      String oldString = getText(0, getLength());
      String newString = oldString.substring(0, offset) + s + oldString.substring(offset);
      try {
        double dblValue = 0;
        // An empty result is accepted and reported as 0; a value above the maximum drops the
        // insert without a beep.
        if (newString.length() > 0) {
          dblValue = (owner.isIntegerOnly()) ? Integer.valueOf(newString).doubleValue()
              : Double.valueOf(newString).doubleValue();
          if (dblValue > owner.getMaxValue())
            return;
          // A negative value is refused outright when the minimum is not negative.
          if (dblValue < 0) {
            if (owner.getMinValue() >= 0)
              return;
            if (dblValue < owner.getMinValue())
              return;
          }
        }

        super.insertString(offset, s, a);
        owner.onValueChanged(dblValue);
      } catch (Exception ex) {
        // A lone "-" is accepted when the range allows negative values and reported as 0.
        if (newString.trim().equals("-") && owner.getMinValue() < 0) {
          super.insertString(offset, s, a);
          owner.onValueChanged(0);
        } else if (owner.isIntegerOnly())
          Toolkit.getDefaultToolkit().beep();
        else {
          // In decimal mode a lone point is accepted and reported as 0 until digits follow.
          if (newString.trim().equalsIgnoreCase(".")) {
            super.insertString(offset, s, a);
            owner.onValueChanged(0);
          } else {
            Toolkit.getDefaultToolkit().beep();
          }
        }
      }
    }
  };

  double minValue = Double.NEGATIVE_INFINITY;

  double maxValue = Double.POSITIVE_INFINITY;

  boolean integerOnly = false;

  public NumericField () {
    // Double.MIN_VALUE is the smallest positive double, so this default range refuses negative
    // input.
    this(false, Double.MIN_VALUE, Integer.MAX_VALUE);
  }

  public NumericField (double min, double max) {
    this(false, min, max);
  }

  public NumericField (boolean integerOnly, double min, double max) {
    super();
    setHorizontalAlignment(RIGHT);
    // setIntegerOnly sizes the columns with the bounds in place at that moment, and setRange then
    // recomputes them with the given bounds.
    setIntegerOnly(integerOnly);
    setRange(min, max);
    setHorizontalAlignment(RIGHT);
  }

  public void onValueChanged (double d) {
  }

  protected Document createDefaultModel () {
    return new NumericDocument(this);
  }

  public double getMaxValue () {
    return maxValue;
  }

  public double getMinValue () {
    return minValue;
  }

  /**
   * Takes the longer of the two bounds as text, at most 9: an integer range of 0 to 255 gives 3,
   * while infinite bounds cast to int give 10 or 11 characters and are capped at 9.
   */
  int computeColumns () {
    String minString;
    String maxString;
    if (integerOnly) {
      int minInt = (int)minValue;
      int maxInt = (int)maxValue;
      minString = String.valueOf(minInt);
      maxString = String.valueOf(maxInt);
    } else {
      minString = String.valueOf(minValue);
      maxString = String.valueOf(maxValue);
    }
    int maxColumns = Math.max(minString.length(), maxString.length());
    return maxColumns > 9 ? 9 : maxColumns;
  }

  public boolean isIntegerOnly () {
    return integerOnly;
  }

  public void setIntegerOnly (boolean flag) {
    integerOnly = flag;
    setColumns(computeColumns());
  }

  public void setRange (double min, double max) {
    minValue = min;
    maxValue = max;
    setColumns(computeColumns());
  }
}
