package com.mirafen.sheet;

import com.mirafen.core.Context;
import com.mirafen.core.NumberFormatSpec;

/**
 * What shape objects belong to: the workbook their cell references are parsed in and the number
 * format settings they are read with.
 */
public interface ShapeGroup extends Context
{
   Workbook getWorkbook();

   NumberFormatSpec getSettings();
}
