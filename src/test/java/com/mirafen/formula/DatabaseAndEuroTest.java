package com.mirafen.formula;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The database functions over G1:H5 (k, v / 1, 10 / 2, 20 / 1, 30 / 2, 40) with criteria of
 * comparisons and a field named by its label, and EUROCONVERT with currency codes and its
 * precision flag.
 */
public class DatabaseAndEuroTest extends FormulaSheet {

    @Before
    public void setUp() throws Exception {
        for (int col = 6; col < 8; col++) {
            sheet.setText(0, col, col == 6 ? "k" : "v");
            for (int row = 1; row < 5; row++) {
                sheet.setNumber(row, col, col == 6 ? 2 - row % 2 : 10 * row);
            }
        }
    }

    @Test
    public void criteriaCellsAreValuesOrComparisons() throws Exception {
        sheet.setText(0, 10, "k");
        sheet.setText(1, 10, ">=2");
        assertEquals(60.0, value("DSUM(G1:H5,2,K1:K2)"), 0);
        // a record meets every cell of a criteria row
        sheet.setText(0, 11, "k");
        sheet.setText(0, 12, "v");
        sheet.setNumber(1, 11, 1);
        sheet.setText(1, 12, ">15");
        assertEquals(30.0, value("DGET(G1:H5,2,L1:M2)"), 0);
        // or the cells of any other row
        sheet.setText(0, 13, "v");
        sheet.setText(1, 13, "<15");
        sheet.setText(2, 13, ">35");
        assertEquals(50.0, value("DSUM(G1:H5,2,N1:N3)"), 0);
    }

    @Test
    public void aFieldIsNamedByItsLabel() throws Exception {
        sheet.setText(0, 8, "k");
        sheet.setNumber(1, 8, 1);
        assertEquals(40.0, value("DSUM(G1:H5,\"v\",I1:I2)"), 0);
    }

    @Test
    public void euroconvertTakesCurrencyCodesAndItsPrecisionFlag() throws Exception {
        assertEquals(0.51, value("EUROCONVERT(1,\"DEM\",\"EUR\")"), 0);
        assertEquals(29.82, value("EUROCONVERT(100,\"FRF\",\"DEM\")"), 1e-12);
        assertEquals(29.82, value("EUROCONVERT(100,\"FRF\",\"DEM\",FALSE)"), 1e-12);
        assertEquals(100 / 6.55957 * 1.95583, value("EUROCONVERT(100,\"FRF\",\"DEM\",TRUE)"), 1e-12);
    }
}
