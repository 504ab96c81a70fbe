package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.CharIndex;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.JapaneseDate;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.Workbook;
import com.mirafen.distribution.Distributions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implementation of built-in spreadsheet functions. Each function
 * instance describes a function name, argument counts, and carries
 * evaluation logic keyed by an integer tag.
 */
public class FunctionDef extends BaseFunction {
    /** Numeric tag identifying this function in the dispatch switch. */
    byte opcode;

    private static final TextBuffer[] UNIT_NAMES = {
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer("Pica"),
        new TextBuffer(""), new TextBuffer("day"), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer("sec"), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer(""),
        new TextBuffer(""), new TextBuffer(""), new TextBuffer(""), new TextBuffer("")
    };

    private static final double[][] CONVERSION_FACTORS = {
        { 1.0,                    1.8,                 1.0 },
        { 0.555555555555556,      1.0,                 0.555555555555556 },
        { 1.0,                    1.8,                 1.0 },
        { 1.0,                    6.8521779647661e-005,    0.00220462262184878,     6.02213665167516E+23,    0.0352739619495804 },
        { 14593.9,                1.0,                 32.1740420809988,        8.78864600808821E+27,    514.784673295982 },
        { 453.59237,              0.0310809564270003,  1.0,                     2.7315952362972E+26,     16.0 },
        { 1.6605402e-024,         1.13783169680483e-028,   3.66086448940929e-027,   1.0,                     5.85738318305486e-026 },
        { 28.349523125,           0.00194255977668752, 0.0625,                  1.70724702268575E+25,    1.0 },
        { 1.0,                    0.000621371192237334,    0.000539956803455724,    39.3700787401575,        3.28083989501312,       1.09361329833771,       1.0E+10,            2834.64566929134 },
        { 1609.344,               1.0,                 0.868976241900648,       63360.0,                 5280.0,                 1760.0,                 1.609344E+13,       4.56192E+06 },
        { 1852.0,                 1.15077944802354,    1.0,                     72913.3858267717,        6076.1154855643,        2025.37182852143,       1.852E+13,          5.24976377952756E+06 },
        { 0.0254,                 1.57828282828282e-005,   1.37149028077754e-005,   1.0,                     0.0833333333333333,     0.0277777777777778,     2.54E+08,           72.0 },
        { 0.3048,                 0.000189393939393939,    0.000164578833693305,    12.0,                    1.0,                    0.333333333333333,      3.048E+09,          864.0 },
        { 0.9144,                 0.000568181818181818,    0.000493736501079914,    36.0,                    3.0,                    1.0,                    9.144E+09,          2592.0 },
        { 1.0E-10,                6.21371192237334e-014,   5.39956803455724e-014,   3.93700787401575e-009,  3.28083989501312e-010,    1.09361329833771e-010,  1.0,                2.83464566929134e-007 },
        { 0.000352777777777778,   2.19205948372615e-007,   1.90484761219102e-007,   0.0138888888888888,    0.0011574074074074,     0.000385802469135802,   3.52777777777778E+06,   1.0 },
        { 1.0,                    365.25,              8766.0,                  525960.0,                3.15576E+07 },
        { 0.0027378507871321,     1.0,                 24.0,                    1440.0,                  86400.0 },
        { 0.000114077116130504,   0.0416666666666667,  1.0,                     60.0,                    3600.0 },
        { 1.90128526884174e-006,  0.000694444444444444,    0.0166666666666667,      1.0,                     60.0 },
        { 3.16880878140289e-008,  1.15740740740741e-005,   0.000277777777777778,    0.0166666666666667,      1.0 },
        { 1.0,                    9.86923266716013e-006,   0.0075006168270417 },
        { 101325.0,               1.0,                 760.0 },
        { 133.322368421053,       0.00131578947368421, 1.0 },
        { 1.0,                    100000.0,            0.224808943099711 },
        { 1.0E-05,                1.0,                 2.24808943099711e-006 },
        { 4.4482216152605,        444822.16152605,     1.0 },
        { 1.0,                    10000000.0,          0.239005736137667,       0.238845896627496,       6.24150636309403E+18,   3.72506121802856e-007,  0.000277777777777778,  23.7303604570562,      0.000947816987913438 },
        { 1.0E-07,                1.0,                 2.39005736137667e-008,   2.38845896627496e-008,   6.24150636309403E+11,   3.72506121802856e-014,  2.77777777777778e-011,   2.37303604570562e-006,  9.47816987913438e-011 },
        { 4.184,                  41840000.0,          1.0,                     0.999331231489443,       2.61144626231854E+19,   1.55856561362315e-006,  0.00116222222222222,    99.2878281523233,        0.00396566627742982 },
        { 4.1868,                 41868000.0,          1.00066921606119,        1.0,                     2.61319388410021E+19,   1.5596086307642e-006,   0.001163,               99.354273161603,         0.00396832016499598 },
        { 1.60217733E-19,         1.60217733E-12,      3.82929572179732e-020,   3.82673480940097e-020,   1.0,                    5.96820863638755e-026,  4.45049258333333e-023,  3.80202455570239e-018,  1.51857089102379e-022 },
        { 2.68451964E+06,         2.68451964E+13,      641615.592734226,        641186.500429923,        1.67554464149109E+25,   1.0,                    745.6999,              6.37046187112468E+07,    2544.43331917927 },
        { 3600.0,                 3.6E+10,             860.420650095602,        859.845227858985,        2.24694229071385E+22,   0.00134102203849028,    1.0,                    85429.2976454024,        3.41214115648838 },
        { 0.04214011,             421401.1,            0.0100717280114723,      0.0100649923569313,      2.63017764706482E+17,   1.56974489484458e-008,  1.17055861111111e-005,  1.0,                     3.99411121305409e-005 },
        { 1055.056,               1.055056E+10,        252.164435946463,        251.995796312219,        6.58513873742053E+21,   0.000393014818844834,   0.293071111111111,       25036.8591823799,        1.0 },
        { 1.0,                    745.6999 },
        { 0.00134102203849028,    1.0 },
        { 1.0,                    10000.0 },
        { 0.0001,                 1.0 },
        { 1.0,                    0.333333333333333,   0.166666666666666,       0.0208333333333333,      0.0104166666666666,     0.00520833333333333,    0.00130208333333333,    0.00492892166666667 },
        { 3.0,                    1.0,                 0.5,                     0.0625,                  0.03125,                0.015625,               0.00390625,             0.014786765 },
        { 6.0,                    2.0,                 1.0,                     0.125,                   0.0625,                 0.03125,                0.0078125,              0.02957353 },
        { 48.0,                   16.0,                8.0,                     1.0,                     0.5,                    0.25,                   0.0625,                 0.23658824 },
        { 96.0,                   32.0,                16.0,                    2.0,                     1.0,                    0.5,                    0.125,                  0.4731765 },
        { 192.0,                  64.0,                32.0,                    4.0,                     2.0,                    1.0,                    0.25,                   0.9463529 },
        { 768.0,                  256.0,               128.0,                   16.0,                    8.0,                    4.0,                    1.0,                    3.785412 },
        { 202.884133209664,       67.6280444032214,    33.8140222016107,        4.22675277520134,        2.11337629827348,       1.05668826079573,       0.264172037284185,      1.0 }
    };

    private static final double[][] TEMP_OFFSETS = {
        { 0.0,              32.0,               273.15 },
        { -17.7777777777778, 0.0,               255.372222222222 },
        { -273.15,          -459.67,            0.0 }
    };

    private static final TextBuffer PREFIX_PATTERN = new TextBuffer("");
    private static final TextBuffer PREFIX_TABLE = new TextBuffer("");

    private static final double[] PREFIX_SCALES = {
        1e18, 1e15, 1e12, 1e9, 1e6, 1e3, 1e2, 1e1, 1e-1, 1e-2, 1e-3, 1e-6, 1e-9, 1e-12, 1e-15, 1e-18
    };

    /** Builds the function definitions handled by this class. */
    FunctionDef() {
        // markRefArg marks each argument that a function reads as a range or array whole
        FunctionDef func0 = new FunctionDef((byte) 0, "", 1, 1);
        func0.initArgs();
        func0.initRefs();
        func0.flags = 4128;
        FunctionDef func1 = new FunctionDef((byte) 1, "", 1, 2);
        func1.initArgs();
        func1.initRefs();
        func1.flags = 4128;
        FunctionDef func2 = new FunctionDef((byte) 2, "", 1, 2);
        func2.initArgs();
        func2.initRefs();
        func2.flags = 4128;
        FunctionDef func3 = new FunctionDef((byte) 3, "Convert", 3, 3);
        func3.initArgs();
        func3.initRefs();
        func3.flags = 4128;
        FunctionDef func4 = new FunctionDef((byte) 4, "", 1, 2);
        func4.initArgs();
        func4.initRefs();
        func4.flags = 4128;
        FunctionDef func5 = new FunctionDef((byte) 5, "", 1, 2);
        func5.initArgs();
        func5.initRefs();
        func5.flags = 4128;
        FunctionDef func6 = new FunctionDef((byte) 6, "", 1, 2);
        func6.initArgs();
        func6.initRefs();
        func6.flags = 4128;
        FunctionDef func7 = new FunctionDef((byte) 7, "Delta", 1, 2);
        func7.initArgs();
        func7.initRefs();
        func7.flags = 4128;
        FunctionDef func8 = new FunctionDef((byte) 8, "Dollarde", 2, 2);
        func8.initArgs();
        func8.initRefs();
        func8.flags = 4128;
        FunctionDef func9 = new FunctionDef((byte) 9, "Dollarfr", 2, 2);
        func9.initArgs();
        func9.initRefs();
        func9.flags = 4128;
        FunctionDef func10 = new FunctionDef((byte) 10, "FactDouble", 1, 1);
        func10.initArgs();
        func10.initRefs();
        func10.flags = 4128;
        FunctionDef func11 = new FunctionDef((byte) 11, "FVSchedule", 2, 2);
        func11.initArgs();
        func11.initRefs();
        func11.markRefArg(2);
        func11.flags = 4128;
        FunctionDef func12 = new FunctionDef((byte) 12, "", 1, 29);
        func12.initArgs();
        func12.initRefs();
        func12.flags = 4128;
        FunctionDef func13 = new FunctionDef((byte) 13, "GEStep", 1, 2);
        func13.initArgs();
        func13.initRefs();
        func13.flags = 4128;
        FunctionDef func14 = new FunctionDef((byte) 14, "", 1, 2);
        func14.initArgs();
        func14.initRefs();
        func14.flags = 4128;
        FunctionDef func15 = new FunctionDef((byte) 15, "", 1, 1);
        func15.initArgs();
        func15.initRefs();
        func15.flags = 4128;
        FunctionDef func16 = new FunctionDef((byte) 16, "", 1, 2);
        func16.initArgs();
        func16.initRefs();
        func16.flags = 4128;
        FunctionDef func17 = new FunctionDef((byte) 17, "", 1, 29);
        func17.initArgs();
        func17.initRefs();
        func17.flags = 4128;
        FunctionDef func18 = new FunctionDef((byte) 18, "MRound", 2, 2);
        func18.initArgs();
        func18.initRefs();
        func18.flags = 4128;
        FunctionDef func19 = new FunctionDef((byte) 19, "Multinomial", 1, 29);
        func19.initArgs();
        func19.initRefs();
        for (int i = 1; i <= 29; i++)
            func19.markRefArg(i);
        func19.flags = 4128;
        FunctionDef func20 = new FunctionDef((byte) 20, "NetWorkDays", 2, 3);
        func20.initArgs();
        func20.initRefs();
        func20.markRefArg(3);
        func20.flags = 4128;
        FunctionDef func21 = new FunctionDef((byte) 21, "", 1, 2);
        func21.initArgs();
        func21.initRefs();
        func21.flags = 4128;
        FunctionDef func22 = new FunctionDef((byte) 22, "", 1, 1);
        func22.initArgs();
        func22.initRefs();
        func22.flags = 4128;
        FunctionDef func23 = new FunctionDef((byte) 23, "", 1, 2);
        func23.initArgs();
        func23.initRefs();
        func23.flags = 4128;
        FunctionDef func24 = new FunctionDef((byte) 24, "Quotient", 2, 2);
        func24.initArgs();
        func24.initRefs();
        func24.flags = 4128;
        FunctionDef func25 = new FunctionDef((byte) 25, "Randbetween", 0, 2);
        func25.volatileFlag = true;
        func25.recalcFlag = true;
        func25.initArgs();
        func25.initRefs();
        func25.flags = 4128;
        FunctionDef func26 = new FunctionDef((byte) 26, "SeriesSum", 4, 4);
        func26.initArgs();
        func26.initRefs();
        func26.markRefArg(4);
        func26.flags = 4128;
        FunctionDef func27 = new FunctionDef((byte) 27, "SqrtPI", 1, 1);
        func27.initArgs();
        func27.initRefs();
        func27.flags = 4128;
        FunctionDef func28 = new FunctionDef((byte) 28, "", 1, 2);
        func28.initArgs();
        func28.initRefs();
        func28.flags = 4128;
        FunctionDef func29 = new FunctionDef((byte) 29, "Workday", 2, 3);
        func29.initArgs();
        func29.initRefs();
        func29.markRefArg(3);
        func29.flags = 4128;
        FunctionDef func30 = new FunctionDef((byte) 30, "Xirr", 2, 3);
        func30.initArgs();
        func30.initRefs();
        func30.markRefArg(1);
        func30.markRefArg(2);
        func30.flags = 4128;
        FunctionDef func31 = new FunctionDef((byte) 31, "", 3, 3);
        func31.initArgs();
        func31.initRefs();
        func31.flags = 4128;
        FunctionDef func32 = new FunctionDef((byte) 32, "IsEven", 1, 1);
        func32.initArgs();
        func32.initRefs();
        func32.flags = 4128;
        FunctionDef func33 = new FunctionDef((byte) 33, "", 1, 1);
        func33.initArgs();
        func33.initRefs();
        func33.flags = 4128;
        FunctionDef func34 = new FunctionDef((byte) 34, "SQL.Request", 4, 5);
        func34.flags = 4128;
        FunctionDef func40 = new FunctionDef((byte) 40, "NetWorkDays.INTL", 2, 4);
        func40.initArgs();
        func40.initRefs();
        func40.markRefArg(4);
        func40.flags = 4128;
        FunctionDef func41 = new FunctionDef((byte) 41, "WORKDAY.INTL", 2, 4);
        func41.initArgs();
        func41.initRefs();
        func41.markRefArg(4);
        func41.flags = 4128;
        FunctionDef func42 = new FunctionDef((byte) 42, "DAYS", 2, 2);
        func42.initArgs();
        func42.initRefs();
        func42.flags = 4128;
        FunctionDef func43 = new FunctionDef((byte) 43, "", 1, 1);
        func43.initArgs();
        func43.initRefs();
        func43.flags = 4128;
        FunctionDef func45 = new FunctionDef((byte) 45, (short) 350);
        func45.initArgs();
        func45.initRefs();
        func45.flags = 4128;
        FunctionDef func46 = new FunctionDef((byte) 46, "PDURATION", 3, 3);
        func46.initArgs();
        func46.initRefs();
        func46.flags = 4128;
        FunctionDef func47 = new FunctionDef((byte) 47, "", 3, 3);
        func47.initArgs();
        func47.initRefs();
        func47.flags = 4128;
        FunctionDef func49 = new FunctionDef((byte) 49, "", 2, 254);
        func49.initArgs();
        func49.initRefs();
        func49.flags = 4128;
        FunctionDef func50 = new FunctionDef((byte) 50, "SWITCH", 3, 254);
        func50.initArgs();
        func50.initRefs();
        func50.flags = 4128;
        FunctionDef func51 = new FunctionDef((byte) 51, "XOR", 1, 254);
        func51.initArgs();
        func51.initRefs();
        func51.flags = 4128;
        FunctionDef func53 = new FunctionDef((byte) 53, "", 2, 2);
        func53.initArgs();
        func53.initRefs();
        func53.flags = 4128;
        FunctionDef func55 = new FunctionDef((byte) 55, "ISFORMULA", 1, 1);
        func55.initArgs();
        func55.initRefs();
        func55.flags = 4128;
        FunctionDef func57 = new FunctionDef((byte) 57, "SHEET", 0, 1);
        func57.initArgs();
        func57.initRefs();
        func57.flags = 4128;
        FunctionDef func59 = new FunctionDef((byte) 59, "SHEETS", 0, 1);
        func59.initArgs();
        func59.initRefs();
        func59.flags = 4128;
        FunctionDef func61 = new FunctionDef((byte) 61, "CONCAT", 1, 255);
        func61.initArgs();
        func61.initRefs();
        for (int i = 1; i < 32; i++)
            func61.markRefArg(i);
        func61.flags = 4128;
        FunctionDef func63 = new FunctionDef((byte) 63, "NUMBERVALUE", 1, 3);
        func63.initArgs();
        func63.initRefs();
        func63.flags = 4128;
        FunctionDef func64 = new FunctionDef((byte) 64, "UNICHAR", 1, 1);
        func64.initArgs();
        func64.initRefs();
        func64.flags = 4128;
        FunctionDef func65 = new FunctionDef((byte) 65, "UNICODE", 1, 1);
        func65.initArgs();
        func65.initRefs();
        func65.flags = 4128;
        FunctionDef func66 = new FunctionDef((byte) 66, "TEXTJOIN", 3, 255);
        func66.initArgs();
        func66.initRefs();
        for (int i = 3; i < 32; i++)
            func66.markRefArg(i);
        func66.flags = 4128;
        FunctionDef func67 = new FunctionDef((byte) 67, "FORMULATEXT", 1, 1);
        func67.initArgs();
        func67.initRefs();
        func67.flags = 4128;
        FunctionDef func69 = new FunctionDef((byte) 69, "SKEW.P", 1, 255);
        func69.initArgs();
        func69.initRefs();
        for (int i = 1; i < 32; i++)
            func69.markRefArg(i);
        func69.flags = 4128;
        FunctionDef func71 = new FunctionDef((byte) 71, "BETA.DIST", 4, 6);
        func71.initArgs();
        func71.initRefs();
        func71.flags = 4128;
        FunctionDef func73 = new FunctionDef((byte) 73, "BINOM.DIST.RANGE", 3, 4);
        func73.initArgs();
        func73.initRefs();
        func73.flags = 4128;
        FunctionDef func75 = new FunctionDef((byte) 75, "CHISQ.DIST", 3, 3);
        func75.initArgs();
        func75.initRefs();
        func75.flags = 4128;
        FunctionDef func76 = new FunctionDef((byte) 76, "CHISQ.INV", 2, 2);
        func76.initArgs();
        func76.initRefs();
        func76.flags = 4128;
        FunctionDef func77 = new FunctionDef((byte) 77, "CONFIDENCE.T", 3, 3);
        func77.initArgs();
        func77.initRefs();
        func77.flags = 4128;
        FunctionDef func79 = new FunctionDef((byte) 79, "COVARIANCE.S", 2, 2);
        func79.initArgs();
        func79.initRefs();
        func79.markRefArg(1);
        func79.markRefArg(2);
        func79.flags = 4128;
        FunctionDef func81 = new FunctionDef((byte) 81, "F.DIST", 4, 4);
        func81.initArgs();
        func81.initRefs();
        func81.flags = 4128;
        FunctionDef func82 = new FunctionDef((byte) 82, "F.INV", 3, 3);
        func82.initArgs();
        func82.initRefs();
        func82.flags = 4128;
        FunctionDef func83 = new FunctionDef((byte) 83, "T.DIST", 3, 3);
        func83.initArgs();
        func83.initRefs();
        func83.flags = 4128;
        FunctionDef func84 = new FunctionDef((byte) 84, "T.DIST.2T", 2, 2);
        func84.initArgs();
        func84.initRefs();
        func84.flags = 4128;
        FunctionDef func85 = new FunctionDef((byte) 85, "", 2, 2);
        func85.initArgs();
        func85.initRefs();
        func85.flags = 4128;
        FunctionDef func86 = new FunctionDef((byte) 86, "T.INV", 2, 2);
        func86.initArgs();
        func86.initRefs();
        func86.flags = 4128;
        FunctionDef func87 = new FunctionDef((byte) 87, "GAMMALN.PRECISE", 1, 1);
        func87.initArgs();
        func87.initRefs();
        func87.flags = 4128;
        FunctionDef func88 = new FunctionDef((byte) 88, "GAMMA", 1, 1);
        func88.initArgs();
        func88.initRefs();
        func88.flags = 4128;
        FunctionDef func89 = new FunctionDef((byte) 89, "NORM.S.DIST", 2, 2);
        func89.initArgs();
        func89.initRefs();
        func89.flags = 4128;
        FunctionDef func90 = new FunctionDef((byte) 90, "GAUSS", 1, 1);
        func90.initArgs();
        func90.initRefs();
        func90.flags = 4128;
        FunctionDef func91 = new FunctionDef((byte) 91, "", 5, 5);
        func91.initArgs();
        func91.initRefs();
        func91.flags = 4128;
        FunctionDef func92 = new FunctionDef((byte) 92, "LOGNORM.DIST", 4, 4);
        func92.initArgs();
        func92.initRefs();
        func92.flags = 4128;
        FunctionDef func93 = new FunctionDef((byte) 93, "NEGBINOM.DIST", 4, 4);
        func93.initArgs();
        func93.initRefs();
        func93.flags = 4128;
        FunctionDef func95 = new FunctionDef((byte) 95, "PERCENTRANK.EXC", 2, 3);
        func95.initArgs();
        func95.initRefs();
        func95.markRefArg(1);
        func95.flags = 4128;
        FunctionDef func97 = new FunctionDef((byte) 97, "PERMUTATIONA", 2, 2);
        func97.initArgs();
        func97.initRefs();
        func97.flags = 4128;
        FunctionDef func98 = new FunctionDef((byte) 98, "", 1, 1);
        func98.initArgs();
        func98.initRefs();
        func98.flags = 4128;
        FunctionDef func99 = new FunctionDef((byte) 99, "RANK.AVG", 2, 3);
        func99.initArgs();
        func99.initRefs();
        func99.markRefArg(1);
        func99.markRefArg(2);
        func99.flags = 4128;
        FunctionDef func100 = new FunctionDef((byte) 100, "MODE.MULT", 1, 254);
        func100.initArgs();
        func100.initRefs();
        func100.flags = 4128;
        FunctionDef func102 = new FunctionDef((byte) 102, "MAXIFS", 3, 254);
        func102.initArgs();
        func102.flags = 12320;
        FunctionDef func103 = new FunctionDef((byte) 103, "MINIFS", 3, 254);
        func103.initArgs();
        func103.flags = 12320;
        // MAXIFS and MINIFS take their values and each criteria range as ranges
        func102.markRefArg(1);
        func103.markRefArg(1);
        for (int i = 2; i < 32; i += 2) {
            func102.markRefArg(i);
            func103.markRefArg(i);
        }
    }

    /**
     * Create a function definition for the given operation code.
     */
    public FunctionDef(byte opcode, String name, int minArgs, int maxArgs) {
        super(name, true, 255, minArgs, maxArgs, (short)-1);
        this.opcode = opcode;
        // the operations below 40 are the Analysis add-in's functions (and SQL.REQUEST's add-in)
        if (opcode < 40)
            markAddIn();
    }

    /** The classic table's function of that number (its name and argument counts), computed by this class. */
    FunctionDef(byte opcode, short code) {
        super(code);
        this.opcode = opcode;
    }

    /**
     * Evaluate this function.
     */
    @Override
    public void calculate(EvalContext ctx, int argc) {
        short err;
        boolean altMode = false;

        switch (this.opcode) {

            // ----- Base-2 text to decimal -----
            case 0: {
                parseRangedNumber(ctx, 2, -512L, 511L);
                break;
            }

            // ----- Base-2 text to base-16 text -----
            case 1: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if ((argc >= 2 && !cp2.requireNumber(ctx)) ||
                    !parseRangedNumber(ctx, 2, -512L, 511L)) {
                    ctx.badArgs(argc);
                    break;
                }

                int dd1 = (argc != 2) ? -1 : (int)cp1.next().number;
                if (argc == 2 && (dd1 <= 0 || dd1 > 10)) {
                    cp1.setError((short) 6);
                    break;
                }
                writeBaseDigits(cp1, 16, dd1);
                break;
            }

            // ----- Base-2 text to base-8 text -----
            case 2: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if ((argc >= 2 && !cp2.requireNumber(ctx)) ||
                    !parseRangedNumber(ctx, 2, -512L, 511L)) {
                    ctx.badArgs(argc);
                    break;
                }

                int dd2 = (argc != 2) ? -1 : (int)cp1.next().number;
                if (argc == 2 && (dd2 <= 0 || dd2 > 10)) {
                    cp1.setError((short) 6);
                    break;
                }
                writeBaseDigits(cp1, 8, dd2);
                break;
            }

            // ----- Unit conversion -----
            case 3: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                if (cp1.requireNumber(ctx) && cp2.resolveValue(ctx) && cp3.resolveValue(ctx)) {
                    TextBuffer tb1 = cp2.text;
                    TextBuffer tb2 = cp3.text;
                    int len1 = tb1.getSize();
                    int len2 = tb2.getSize();

                    if (len1 == 0 || len2 == 0) {
                        cp1.setError((short) 7);
                        break;
                    }

                    double scale1 = 1.0;
                    double scale2 = 1.0;
                    short idx1 = findUnitIndex(tb1);
                    short idx2 = findUnitIndex(tb2);

                    if (idx1 == -1 && len1 > 1) {
                        char prefix = tb1.charAt(0);
                        int pi1 = PREFIX_TABLE.indexOfChar(0, prefix);
                        if (pi1 >= 0) {
                            scale1 = PREFIX_SCALES[pi1];
                            tb1.keepTail(len1 - 1);
                            idx1 = findUnitIndex(tb1);
                            if (idx1 >= 0 && PREFIX_PATTERN.charAt(idx1) == '0') {
                                idx1 = -1;
                            }
                        }
                    }

                    if (idx2 == -1 && len2 > 1) {
                        char prefix = tb2.charAt(0);
                        int pi2 = PREFIX_TABLE.indexOfChar(0, prefix);
                        if (pi2 >= 0) {
                            scale2 = PREFIX_SCALES[pi2];
                            tb2.keepTail(len2 - 1);
                            idx2 = findUnitIndex(tb2);
                            if (idx2 >= 0 && PREFIX_PATTERN.charAt(idx2) == '0') {
                                idx2 = -1;
                            }
                        }
                    }

                    if (idx1 == -1 || idx2 == -1 ||
                        (idx2 < "".charAt(idx1) || idx2 > "".charAt(idx1))) {
                        cp1.setError((short) 7);
                        break;
                    }

                    int ci = idx2 - "".charAt(idx2);
                    double val = cp1.number;
                    cp1.setNumber(val * CONVERSION_FACTORS[idx1][ci] * scale1 / scale2 +
                                  ((idx1 > 2) ? 0.0 : TEMP_OFFSETS[idx1][ci]));
                } else {
                    ctx.badArgs(argc);
                }
                break;
            }

            // ----- Decimal to base-2 text -----
            case 4: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if (!ctx.checkArgs(argc)) {
                    break;
                }

                int dd3 = (argc != 2) ? -1 : (int)cp2.number;
                if (cp1.number < -512.0 || cp1.number > 511.0 || (argc == 2 && (dd3 <= 0 || dd3 > 10))) {
                    cp1.setError((short) 6);
                    break;
                }
                writeBaseDigits(cp1, 2, dd3);
                break;
            }

            // ----- Decimal to base-16 text -----
            case 5: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if (!ctx.checkArgs(argc)) {
                    break;
                }

                int dd1 = (argc != 2) ? -1 : (int)cp2.number;
                if (cp1.number < -5.49755813888E11 ||
                    cp1.number > 5.49755813887E11 ||
                    (argc == 2 && (dd1 <= 0 || dd1 > 10))) {
                    cp1.setError((short) 6);
                    break;
                }
                writeBaseDigits(cp1, 16, dd1);
                break;
            }

            // ----- Decimal to base-8 text -----
            case 6: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if (!ctx.checkArgs(argc)) {
                    break;
                }

                int dd2 = (argc != 2) ? -1 : (int)cp2.number;
                if (cp1.number < -5.36870912E8 ||
                    cp1.number > 5.36870911E8 ||
                    (argc == 2 && (dd2 <= 0 || dd2 > 10))) {
                    cp1.setError((short) 6);
                    break;
                }
                writeBaseDigits(cp1, 8, dd2);
                break;
            }

            // ----- GESTEP: 1 when the value is not below the step -----
            case 13: {
                altMode = true;
                // fall through
            }
            // ----- DELTA: 1 when both values are equal -----
            case 7: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                cp1.evaluate(ctx);

                if (!cp1.isNumber() && !cp1.isEmpty()) {
                    if (!cp1.isError()) {
                        cp1.setErrorCode(cp1.isEmpty() ? 7 : 3);
                    }
                    break;
                }

                double val1 = cp1.isNumber() ? cp1.number : 0.0;
                double val2 = 0.0;
                if (argc == 2) {
                    cp2.evaluate(ctx);
                    if (cp2.isNumber()) {
                        val2 = cp2.number;
                    } else {
                        if (!cp2.isError()) {
                            cp1.setErrorCode(cp2.isEmpty() ? 7 : 3);
                        } else {
                            ctx.badArgs(2);
                        }
                        break;
                    }
                }

                cp1.setNumber((altMode ? val1 < val2 : val1 != val2) ? 0.0 : 1.0);
                break;
            }

            // ----- DOLLARDE / DOLLARFR: fractional and decimal prices -----
            case 8: {
                altMode = true;
                // fall through
            }
            case 9: {
                if (!ctx.checkArgs(2)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                double value = cp1.number;
                // Truncate toward zero
                double intPart = (value >= 0) ? Math.floor(value) : Math.ceil(value);
                double frac = value - intPart;
                int denom = (int)cp1.next().number;

                if (denom <= 0) {
                    cp1.setErrorCode((denom < 0) ? 6 : 2);
                    break;
                }

                int digits = (denom != 1) ?
                    (1 + (int)Math.floor(Math.log(denom) * 0.434294481903251)) : 0;

                double result;
                if (altMode) {
                    result = frac * Math.pow(10.0, digits) / denom;
                } else {
                    result = frac * denom / Math.pow(10.0, digits);
                }

                cp1.setNumber(intPart + result);
                break;
            }

            // ----- Double factorial -----
            case 10: {
                if (!ctx.checkArgs(1)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                double n = Math.floor(cp1.number);

                if (n > 300.0 || n < 0.0) {
                    cp1.setError((short) 6);
                    break;
                }

                double result = 1.0;
                for (; n > 1.0; n -= 2.0) {
                    result *= n;
                }
                cp1.setNumber(result);
                break;
            }

            // ----- Future value schedule -----
            case 11: {
                if (ctx.holder == null) {
                    ctx.holder = new ScratchHolder();
                }

                Cell cp1 = ctx.nextArg();
                if (!cp1.requireNumber(ctx)) {
                    break;
                }

                ((ScratchHolder)ctx.holder).value = cp1.number;
                int idx = cp1.index;
                ctx.collect(ctx.holder, argc - 1, idx + 1, false);
                cp1.assign(cp1.next());
                break;
            }

            // ----- Aggregate over all arguments (first mode) -----
            case 12: {
                if (ctx.lcmAggregate == null) {
                    ctx.lcmAggregate = new GcdLcmAggregate(true);
                }

                int idx = ctx.nextArg().index;
                ctx.collect(ctx.lcmAggregate, argc, idx, false);
                break;
            }

            // ----- Base-16 text to base-2 text -----
            case 14: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if ((argc >= 2 && !cp2.requireNumber(ctx)) ||
                    !parseRangedNumber(ctx, 16, -512L, 511L)) {
                    ctx.badArgs(argc);
                    break;
                }

                int dd1 = (argc != 2) ? -1 : (int)cp1.next().number;
                if (argc == 2 && (dd1 <= 0 || dd1 > 10)) {
                    cp1.setError((short) 6);
                    break;
                }
                writeBaseDigits(cp1, 2, dd1);
                break;
            }

            // ----- Base-16 text to decimal -----
            case 15: {
                parseRangedNumber(ctx, 16, -549755813888L, 549755813887L);
                break;
            }

            // ----- Base-16 text to base-8 text -----
            case 16: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if ((argc >= 2 && !cp2.requireNumber(ctx)) ||
                    !parseRangedNumber(ctx, 16, -536870912L, 536870911L)) {
                    ctx.badArgs(argc);
                    break;
                }

                int dd2 = (argc != 2) ? -1 : (int)cp1.next().number;
                if (argc == 2 && (dd2 <= 0 || dd2 > 10)) {
                    cp1.setError((short) 6);
                    break;
                }
                writeBaseDigits(cp1, 8, dd2);
                break;
            }

            // ----- Aggregate over all arguments (second mode) -----
            case 17: {
                if (ctx.gcdAggregate == null) {
                    ctx.gcdAggregate = new GcdLcmAggregate(false);
                }

                int idx = ctx.nextArg().index;
                ctx.collect(ctx.gcdAggregate, argc, idx, false);
                break;
            }

            // ----- MROUND: round to multiple -----
            case 18: {
                if (!ctx.checkArgs(argc)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                double value = cp1.number;
                double multiple = cp1.next().number;

                if (value * multiple < 0.0) {
                    cp1.setError((short) 6);
                    break;
                }

                double result = 0.0;
                if (multiple != 0.0) {
                    double quotient = Math.floor(value / multiple);
                    if ((value - quotient * multiple) / multiple >= 0.499999999999999) {
                        quotient += 1.0;
                    }
                    result = multiple * quotient;
                }
                cp1.setNumber(result);
                break;
            }

            // ----- Multinomial coefficient -----
            case 19: {
                if (ctx.valueCollector == null) {
                    ctx.valueCollector = new ValueCollector();
                }

                Cell cp1 = ctx.nextArg();
                int idx = cp1.index;
                ((ValueCollector)ctx.valueCollector).collect(ctx, cp1, idx, argc);

                if (cp1.isError()) {
                    break;
                }

                int width = cp1.grid.getWidth();
                double sum = 0.0;
                double product = 0.0;
                CellValue[] cells = cp1.grid.getRow(0);

                for (int i = width; i-- > 0; ) {
                    if (!cells[i].resolve(ctx.env.context)) {
                        cp1.setError(cells[i].isError() ? (short) (int) cells[i].number : (short) 3);
                        return;
                    }

                    long v = (long)cells[i].number;
                    if (v < 0L) {
                        cp1.setError((short) 6);
                        return;
                    }

                    sum += v;
                    if (v > 0L) {
                        product += StatisticalFunction.logGamma(v + 1L);
                    }
                }

                cp1.setNumber(Math.exp(StatisticalFunction.logGamma(sum + 1.0) - product));
                break;
            }

            // ----- NETWORKDAYS: count working days -----
            case 20: {
                if (!ctx.checkArgs(2)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = (argc != 3) ? null : cp2.next();

                double d1 = Math.floor(cp1.number);
                double d2 = Math.floor(cp2.number);
                double sign = 1.0;
                if (d1 > d2) {
                    sign = -1.0;
                    double tmp = d1;
                    d1 = d2;
                    d2 = tmp;
                }

                err = 6;
                if (argc == 3 && !cp3.isArray()) {
                    ctx.badArgs(argc);
                    break;
                }

                if (!ctx.startDate.decodeSerial(d1, 0) || !ctx.endDate.decodeSerial(d2, 0) ||
                    (cp3 != null && (err = validateDates(ctx, cp3, ctx.scratchDate)) != 0)) {
                    cp1.setError(err);
                    break;
                }

                int days = (int)(d2 - d1) / 7 * 5 +
                            ("".charAt((ctx.startDate.weekday - 1) * 7 +
                                       (ctx.endDate.weekday - 1)) - 48);

                if (cp3 != null) {
                    CellGrid gr = cp3.range;
                    int h = gr.getHeight();
                    int w = gr.getWidth();
                    for (int r = 0; r < h; r++) {
                        CellValue[] row = gr.getRow(r);
                        for (int c = 0; c < w; c++) {
                            double hol = row[c].number;
                            if (hol <= d2 && hol >= d1) {
                                days--;
                            }
                        }
                    }
                }

                cp1.setNumber(sign * days);
                break;
            }

            // ----- Base-8 text to base-2 text -----
            case 21: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if ((argc >= 2 && !cp2.requireNumber(ctx)) ||
                    !parseRangedNumber(ctx, 8, -512L, 511L)) {
                    ctx.badArgs(argc);
                    break;
                }

                int dd1 = (argc != 2) ? -1 : (int)cp1.next().number;
                if (argc == 2 && (dd1 <= 0 || dd1 > 10)) {
                    cp1.setError((short) 6);
                    break;
                }
                writeBaseDigits(cp1, 2, dd1);
                break;
            }

            // ----- Base-8 text to decimal -----
            case 22: {
                parseRangedNumber(ctx, 8, -536870912L, 536870911L);
                break;
            }

            // ----- Base-8 text to base-16 text -----
            case 23: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if ((argc >= 2 && !cp2.requireNumber(ctx)) ||
                    !parseRangedNumber(ctx, 8, -536870912L, 536870911L)) {
                    ctx.badArgs(argc);
                    break;
                }

                int dd1 = (argc != 2) ? -1 : (int)cp1.next().number;
                if (argc == 2 && (dd1 <= 0 || dd1 > 10)) {
                    cp1.setError((short) 6);
                    break;
                }
                writeBaseDigits(cp1, 16, dd1);
                break;
            }

            // ----- QUOTIENT: integer division -----
            case 24: {
                if (!ctx.checkArgs(argc)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                double num = cp1.number;
                double den = cp1.next().number;
                if (den == 0.0) {
                    cp1.setError((short) 2);
                    break;
                }

                double q = num / den;
                cp1.setNumber(q >= 0 ? Math.floor(q) : Math.ceil(q));
                break;
            }

            // ----- Randbetween -----
            case 25: {
                if (!ctx.checkArgs(argc)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                if (argc == 2) {
                    double a = cp1.number;
                    double b = cp1.next().number;
                    if (b < a) {
                        cp1.setError((short) 6);
                        break;
                    }

                    double lo = Math.ceil(a);
                    double hi = Math.floor(b);
                    if (hi < lo) {
                        hi = lo;
                    }

                    double ceiling = lo - 1.0;
                    cp1.setNumber(Math.ceil(hi + ctx.nextRandom() * 0.999999999999999 * (ceiling - hi)));
                } else {
                    cp1.setError((short) 7);
                }
                break;
            }

            // ----- SeriesSum -----
            case 26: {
                if (!ctx.checkArgs(3)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                double x = cp1.number;
                Cell cp2 = cp1.next();
                double n0 = cp2.number;
                Cell cp3 = cp2.next();
                double step = cp3.number;
                Cell cp4 = cp3.next();
                cp4.toGrid();

                CellGrid gr = cp4.range;
                int idx = 0;
                double sum = 0.0;

                for (int r = 0; r < gr.getHeight(); r++) {
                    CellValue[] row = gr.getRow(r);
                    for (int c = 0; c < gr.getWidth(); c++) {
                        if (!row[c].isNumber()) {
                            cp1.setError((short) 3);
                            return;
                        }
                        sum += row[c].number * Math.pow(x, n0 + idx++ * step);
                    }
                }
                cp1.setNumber(sum);
                break;
            }

            // ----- SQRT(PI * x) -----
            case 27: {
                if (!ctx.checkArgs(1)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                double x = cp1.number;
                if (x < 0.0) {
                    cp1.setError((short) 6);
                    break;
                }
                cp1.setNumber(Math.sqrt(x * 3.141592653589793));
                break;
            }

            // ----- Week number of a date (return type 1 or 2) -----
            case 28: {
                if (!ctx.checkArgs(argc)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                double dateSerial = Math.floor(cp1.number);
                int startType = (argc != 1) ? (int)cp1.next().number : 1;

                if (startType != 1 && startType != 2 || !ctx.startDate.decodeSerial(dateSerial, 0)) {
                    cp1.setError((short) 6);
                    break;
                }

                short wd = ctx.startDate.weekday;
                ctx.startDate.day = 1;
                ctx.startDate.month = 1;
                ctx.startDate.recomputeSerial();

                int diff = (int)(dateSerial - ctx.startDate.serial);
                int weekNum = diff / 7 + 1;
                int rem = diff % 7;
                if (startType == 2 && wd == 1) {
                    wd = 8;
                }
                if (wd - rem < ((startType != 1) ? 2 : 1)) {
                    weekNum++;
                }
                cp1.setInt(weekNum);
                break;
            }

            // ----- WORKDAY: add working days -----
            case 29: {
                if (!ctx.checkArgs(2)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = (argc != 3) ? null : cp2.next();

                double d1 = Math.floor(cp1.number);
                int n = (int)cp2.number;

                err = 6;
                if (argc == 3 && !cp3.isArray()) {
                    ctx.badArgs(argc);
                    break;
                }

                if (!ctx.startDate.decodeSerial(d1, 0) ||
                    (cp3 != null && (err = validateDates(ctx, cp3, ctx.endDate)) != 0)) {
                    cp1.setError(err);
                    break;
                }

                if (n == 0) {
                    cp1.setNumber(d1);
                    break;
                }

                CellGrid gr = null;
                int h = 0;
                int w = 0;
                double holidays = 0.0;
                if (cp3 != null) {
                    gr = cp3.range;
                    h = gr.getHeight();
                    w = gr.getWidth();
                    holidays = h * w;
                }

                double prev = holidays + 1.0;
                double result = d1;

                // Repeat until the number of holidays inside the span stops changing
                while (holidays != prev) {
                    int adj = (int)(n + ((n >= 0) ? holidays : -holidays));
                    int days = adj / 5 * 7;
                    int rem = adj % 5;
                    if (n < 0) {
                        days -= "".charAt((ctx.startDate.weekday - 1) * 5 - rem) - 48 - 2;
                    } else {
                        days += "".charAt((ctx.startDate.weekday - 1) * 5 + rem) - 48 - 2;
                    }

                    result = d1 + days;
                    prev = holidays;

                    if (gr != null) {
                        double lo = d1;
                        double hi = result;
                        if (hi < lo) {
                            double tmp = lo;
                            lo = hi;
                            hi = tmp;
                        }

                        holidays = 0.0;
                        for (int r = 0; r < h; r++) {
                            CellValue[] row = gr.getRow(r);
                            for (int c = 0; c < w; c++) {
                                double hol = row[c].number;
                                if (hol > lo && hol <= hi) {
                                    holidays += 1.0;
                                } else if (hol != -1.0) {
                                    row[c].number = -1.0;
                                }
                            }
                        }
                    }
                }

                if (!ctx.startDate.decodeSerial(result, 0)) {
                    cp1.setError((short) 6);
                    break;
                }
                cp1.setNumber(result);
                break;
            }

            // ----- Xirr -----
            case 30: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                if (!cp1.toGrid() || !cp2.toGrid() || (argc >= 3 && !cp3.requireNumber(ctx))) {
                    ctx.badArgs(argc);
                    break;
                }

                double guess = (argc >= 3) ? cp3.number : 0.1;
                CellGrid valuesRange = cp1.range;
                CellGrid datesRange = cp2.range;

                int valH = valuesRange.getHeight();
                int valW = valuesRange.getWidth();
                int datH = datesRange.getHeight();
                int datW = datesRange.getWidth();

                if (valH * valW != datH * datW) {
                    cp1.setError((short) 6);
                    break;
                }

                int firstDate = 0;
                double aggregate = 0.0;
                int valRowIdx = 0;
                int datRowIdx = 0;
                int valCol = 0;
                int datCol = 0;
                CellValue[] valRow = valuesRange.getRow(valRowIdx);
                CellValue[] datRow = datesRange.getRow(datRowIdx);
                CellContext ctx2 = ctx.env.context;
                boolean hasPositive = false;
                boolean hasNegative = false;

                while (true) {
                    if (!valRow[valCol].isEmpty() && !datRow[datCol].isEmpty()) {
                        if (!valRow[valCol].resolve(ctx2) || !datRow[datCol].resolve(ctx2)) {
                            cp1.setError((short) 3);
                            return;
                        }
                        double val = valRow[valCol].number;
                        int dateSerial = (int)datRow[datCol].number;
                        if (!JapaneseDate.isSerialInRange((double) dateSerial) ||
                            (valRowIdx != 0 || valCol != 0) && dateSerial < firstDate) {
                            cp1.setError((short) 6);
                            return;
                        }
                        if (valRowIdx == 0 && valCol == 0) {
                            firstDate = dateSerial;
                        }
                        if (val > 0.0) {
                            hasPositive = true;
                        } else if (val < 0.0) {
                            hasNegative = true;
                        }
                    } else if ((!valRow[valCol].isEmpty() && !valRow[valCol].resolve(ctx2)) ||
                        (!datRow[datCol].isEmpty() && (!datRow[datCol].resolve(ctx2) ||
                        !JapaneseDate.isSerialInRange(datRow[datCol].number)))) {
                        cp1.setError((short) 3);
                        return;
                    }

                    if (++valCol >= valW) {
                        valCol = 0;
                        if (++valRowIdx >= valH) {
                            break;
                        }
                        valRow = valuesRange.getRow(valRowIdx);
                    }
                    if (++datCol < datW) {
                        continue;
                    }
                    datCol = 0;
                    if (++datRowIdx >= datH) {
                        break;
                    }
                    datRow = datesRange.getRow(datRowIdx);
                }

                if (!hasPositive || !hasNegative) {
                    cp1.setError((short) 6);
                    break;
                }
                if (!ctx.engine.xirr.solve(valuesRange, datesRange, guess)) {
                    cp1.setError((short) 6);
                    break;
                }
                cp1.setNumber(ctx.engine.xirr.rate);
                break;
            }

            // ----- Net present value of dated cash flows -----
            case 31: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                if (!ctx.checkArgs(1) || !cp2.isArray() || !cp3.isArray()) {
                    ctx.badArgs(argc);
                    break;
                }

                double rate = cp1.number;
                CellGrid valuesRange = cp2.range;
                CellGrid datesRange = cp3.range;

                int valH = valuesRange.getHeight();
                int valW = valuesRange.getWidth();
                int datH = datesRange.getHeight();
                int datW = datesRange.getWidth();

                if (valH * valW != datH * datW) {
                    cp1.setError((short) 6);
                    break;
                }

                int firstDate = 0;
                double result = 0.0;
                int valRowIdx = 0;
                int datRowIdx = 0;
                int valCol = 0;
                int datCol = 0;
                CellValue[] valRow = valuesRange.getRow(valRowIdx);
                CellValue[] datRow = datesRange.getRow(datRowIdx);
                CellContext ctx2 = ctx.env.context;

                while (valRow[valCol].resolve(ctx2) && datRow[datCol].resolve(ctx2)) {
                    double val = valRow[valCol].number;
                    int dateSerial = (int)datRow[datCol].number;
                    if (!JapaneseDate.isSerialInRange((double) dateSerial) ||
                        (valRowIdx != 0 || valCol != 0) && dateSerial < firstDate) {
                        cp1.setError((short) 6);
                        return;
                    }
                    if (valRowIdx == 0 && valCol == 0) {
                        firstDate = dateSerial;
                    }
                    result += val / Math.pow(1.0 + rate, (dateSerial - firstDate) / 365.0);
                    if (++valCol >= valW) {
                        valCol = 0;
                        if (++valRowIdx >= valH) {
                            cp1.setNumber(result);
                            return;
                        }
                        valRow = valuesRange.getRow(valRowIdx);
                    }
                    if (++datCol < datW) {
                        continue;
                    }
                    datCol = 0;
                    if (++datRowIdx < datH) {
                        datRow = datesRange.getRow(datRowIdx);
                        continue;
                    }
                    cp1.setNumber(result);
                    return;
                }
                cp1.setError((short) 3);
                break;
            }

            // ----- IsEven -----
            case 32: {
                if (!ctx.checkArgs(1)) {
                    break;
                }
                Cell cp1 = ctx.nextArg();
                double x = cp1.number;
                long ix = 0L;
                if (Math.abs(x) <= 9.007199254740991E15) {
                    ix = (long)x;
                }
                cp1.setBool((ix & 1L) == 0L);
                break;
            }

            // ----- Odd test -----
            case 33: {
                if (!ctx.checkArgs(1)) {
                    break;
                }
                Cell cp1 = ctx.nextArg();
                double x = cp1.number;
                long ix = 0L;
                if (Math.abs(x) <= 9.007199254740991E15) {
                    ix = (long)x;
                }
                cp1.setBool((ix & 1L) == 1L);
                break;
            }

            // ----- SQL.Request (not supported) -----
            case 34: {
                Cell cp1 = ctx.nextArg();
                cp1.setError((short) 7);
                break;
            }

            // ----- NETWORKDAYS.INTL: count working days with custom weekend -----
            case 40: {
                if (!ctx.checkArgs(2)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = (argc == 2) ? null : cp2.next();
                Cell cp4 = (argc != 4) ? null : cp3.next();

                double d1 = Math.floor(cp1.number);
                double d2 = Math.floor(cp2.number);
                double sign = 1.0;
                if (d1 > d2) {
                    sign = -1.0;
                    double tmp = d1;
                    d1 = d2;
                    d2 = tmp;
                }

                err = 6;
                if (argc == 4 && !cp4.toGrid()) {
                    ctx.badArgs(argc);
                    break;
                }

                if (!ctx.startDate.decodeSerial(d1, 0) || !ctx.endDate.decodeSerial(d2, 0)) {
                    cp1.setError(err);
                    break;
                }

                int[] weekendDays = new int[0];
                if (cp3 != null && !cp3.isMissing() && cp3.prepareText()) {
                    String mask = cp3.stringValue();
                    if (mask != null && mask.length() == 7) {
                        ArrayList list = new ArrayList<>();
                        for (int i = 0; i < mask.length(); i++) {
                            if (mask.charAt(i) == '1') {
                                list.add(Integer.valueOf(i + 1));
                            }
                        }
                        weekendDays = new int[list.size()];
                        for (int i = 0; i < list.size(); i++) {
                            int day = (Integer)list.get(i);
                            if (day == 7) {
                                day = 0;
                            }
                            weekendDays[i] = day;
                        }
                    }
                } else {
                    int wk = (cp3 == null || cp3.isMissing()) ? 1 : (int)cp3.number;
                    int[][] weekendPatterns = new int[][] {
                        new int[0], { 6, 0 }, { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 5 }, { 5, 6 },
                        new int[0], new int[0], new int[0], { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }
                    };
                    if (wk >= weekendPatterns.length) {
                        wk = 1;
                    }
                    weekendDays = weekendPatterns[wk];
                }

                ArrayList holidays = new ArrayList<>();
                if (cp4 != null) {
                    err = collectHolidays(ctx, cp4, ctx.scratchDate, weekendDays, holidays);
                    if (err != 0) {
                        cp1.setError(err);
                        break;
                    }
                }

                int total = (int)(d2 - d1 + 1.0);
                int workDays = total;
                Calendar cal = new GregorianCalendar(ctx.startDate.year, ctx.startDate.month - 1, ctx.startDate.day);

                for (int i = 0; i < total; i++) {
                    int dow = cal.get(Calendar.DAY_OF_WEEK);
                    long millis = cal.getTimeInMillis();

                    for (int j = 0; j < weekendDays.length; j++) {
                        if (dow == weekendDays[j] + 1) { workDays--; break; }
                    }

                    if (holidays.contains(millis)) {
                        workDays--;
                    }
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }

                cp1.setNumber(sign * workDays);
                break;
            }

            // ----- WORKDAY.INTL: add working days with custom weekend -----
            case 41: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = (argc == 2) ? null : cp2.next();
                Cell cp4 = (argc != 4) ? null : cp3.next();

                err = 6;
                if (argc == 4 && !cp4.toGrid()) {
                    ctx.badArgs(argc);
                    break;
                }

                cp1.evaluate(ctx);
                if (cp1.isBool() || !cp2.requireNumber(ctx)) {
                    cp1.setErrorCode(3);
                    break;
                }

                double d1 = Math.floor(cp1.number);
                int n = (int)cp2.number;

                if (!ctx.startDate.decodeSerial(d1, 0)) {
                    cp1.setError(err);
                    break;
                }
                if (n == 0) {
                    cp1.setNumber(d1);
                    break;
                }

                if (d1 == 0.0) {
                    d1 = 1.0;
                }

                int[] weekendDays = new int[0];
                if (cp3 != null) {
                    cp3.evaluate(ctx);
                }
                boolean defaultWeekend = cp3 == null || cp3.isEmpty();
                String mask = null;
                if (cp3 != null && cp3.isText()) {
                    mask = cp3.stringValue();
                }

                if (defaultWeekend || cp3.isNumber()) {
                    int wk = defaultWeekend ? 1 : (int)cp3.number;
                    int[][] weekendPatterns = new int[][] {
                        new int[0], { 6, 0 }, { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 5 }, { 5, 6 },
                        new int[0], new int[0], new int[0], { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }
                    };
                    if (wk == 0 || wk == 8 || wk == 9 || wk == 10 || wk >= 18) {
                        cp1.setError(err);
                        break;
                    }
                    if (wk >= weekendPatterns.length) {
                        wk = 1;
                    }
                    weekendDays = weekendPatterns[wk];
                } else if (mask != null) {
                    if (mask.equals("1111111") || mask.length() != 7) {
                        cp1.setErrorCode(3);
                        break;
                    }
                    for (int i = 0; i < mask.length(); i++) {
                        if (mask.charAt(i) != '0' && mask.charAt(i) != '1') {
                            cp1.setErrorCode(3);
                            return;
                        }
                    }
                    if (mask != null && mask.length() == 7) {
                        ArrayList list = new ArrayList<>();
                        for (int i = 0; i < mask.length(); i++) {
                            if (mask.charAt(i) == '1') {
                                list.add(Integer.valueOf(i + 1));
                            }
                        }
                        weekendDays = new int[list.size()];
                        for (int i = 0; i < list.size(); i++) {
                            int val = (Integer)list.get(i);
                            if (val == 7) {
                                val = 0;
                            }
                            weekendDays[i] = val;
                        }
                    }
                }

                ArrayList holidays = new ArrayList<>();
                if (cp4 != null) {
                    err = collectHolidays(ctx, cp4, ctx.scratchDate, weekendDays, holidays);
                    if (err != 0) {
                        cp1.setError(err);
                        break;
                    }
                }

                int weekdayCount = 0;
                Calendar cal = new GregorianCalendar(ctx.startDate.year, ctx.startDate.month - 1, ctx.startDate.day);

                if (n >= 0) {
                    while (weekdayCount < n) {
                        cal.add(Calendar.DAY_OF_YEAR, 1);
                        int dow = cal.get(Calendar.DAY_OF_WEEK);
                        long millis = cal.getTimeInMillis();

                        for (int j = 0; j < weekendDays.length; j++) {
                            if (dow == weekendDays[j] + 1) { n++; break; }
                        }
                        if (holidays.contains(millis)) {
                            n++;
                        }
                        weekdayCount++;
                        double test = d1 + weekdayCount;
                        if (test < 0 || test >= 2.958466E06) {
                            cp1.setError((short) 6);
                            return;
                        }
                    }
                } else {
                    while (weekdayCount > n) {
                        cal.add(Calendar.DAY_OF_YEAR, -1);
                        int dow = cal.get(Calendar.DAY_OF_WEEK);
                        long millis = cal.getTimeInMillis();

                        for (int j = 0; j < weekendDays.length; j++) {
                            if (dow == weekendDays[j] + 1) { n--; break; }
                        }
                        if (holidays.contains(millis)) {
                            n--;
                        }
                        weekdayCount--;
                        double test = d1 + weekdayCount;
                        if (test <= 0 || test >= 2.958466E06) {
                            cp1.setError((short) 6);
                            return;
                        }
                    }
                }

                cp1.setNumber(d1 + weekdayCount);
                break;
            }

            // ----- DAYS between two dates -----
            case 42: {
                if (!ctx.checkArgs(2)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                double d1 = Math.floor(cp1.number);
                double d2 = Math.floor(cp2.number);

                if (!ctx.startDate.decodeSerial(d1, 0) || !ctx.endDate.decodeSerial(d2, 0)) {
                    cp1.setErrorCode(6);
                    break;
                }
                // the end date comes first: an end before the start gives a negative count
                cp1.setNumber((double)(int)(d1 - d2));
                break;
            }

            // ----- ISO-style week number -----
            case 43: {
                if (!ctx.checkArgs(argc)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                double dateSerial = Math.floor(cp1.number);
                int startType = 21;

                if (!ctx.startDate.decodeSerial(dateSerial, 0)) {
                    cp1.setError((short) 6);
                    break;
                }

                int firstDay = startType;
                if (startType == 21) {
                    firstDay = 2;
                }

                ctx.startDate.day = 1;
                ctx.startDate.month = 1;
                ctx.startDate.recomputeSerial();
                double jan1 = ctx.startDate.serial;

                ctx.startDate.decodeDate(0);
                short wd = ctx.startDate.weekday;
                int shift = (firstDay > wd) ? (7 - firstDay + wd) : (wd - firstDay);
                double weekStart = ctx.startDate.serial - shift;
                int result = (int)((dateSerial - weekStart) / 7.0 + 1.0);

                if (startType == 21 && (wd == 1 || wd == 6 || wd == 7)) {
                    if (result == 1) {
                        if (wd == 1) {
                            result = 52;
                        } else if (wd == 6) {
                            result = 53;
                        } else if (wd == 7) {
                            int prevYr = ctx.startDate.year - 1;
                            result = ((prevYr & 3) == 0 && (prevYr % 100 != 0 || prevYr % 400 == 0 || prevYr == 1900)) ? 53 : 52;
                        }
                    } else {
                        result--;
                    }
                }
                // at the year's end, a 53rd week is kept only in a year that starts on a Thursday, or
                // on a Wednesday in a leap year; otherwise its days are in week 1 of the next year
                if (startType == 21 && result == 53 && dateSerial > jan1 + 7 && wd != 5
                        && !(wd == 4 && JapaneseDate.isLeapYear(ctx.startDate.year))) {
                    result = 1;
                }

                cp1.setInt(result);
                break;
            }

            // ----- Interest for a period with straight-line principal -----
            case 45: {
                if (!ctx.checkArgs(argc)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();
                Cell cp4 = cp3.next();

                if (cp3.number <= 0.0) {
                    cp1.setError((short) 6);
                    break;
                }
                cp1.setNumber(-cp1.number * cp4.number * (cp3.number - cp2.number) / cp3.number);
                break;
            }

            // ----- PDURATION -----
            case 46: {
                if (!ctx.checkArgs(argc)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                if (cp1.number <= 0.0 || cp2.number <= 0.0 || cp3.number <= 0.0) {
                    cp1.setError((short) 6);
                    break;
                }

                cp1.setNumber((Math.log(cp3.number) - Math.log(cp2.number)) / Math.log(1.0 + cp1.number));
                break;
            }

            // ----- Equivalent growth rate -----
            case 47: {
                if (!ctx.checkArgs(argc)) {
                    break;
                }

                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                if (cp2.number == 0.0 || cp1.number == 0.0) {
                    cp1.setError((short) 6);
                    break;
                }
                cp1.setNumber(Math.pow(cp3.number / cp2.number, 1.0 / cp1.number) - 1.0);
                break;
            }

            // ----- Value paired with the first true condition -----
            case 49: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if (!cp1.isTruthy(ctx, false) || !cp1.isNonZero()) {
                    for (int i = 2; i < argc; i += 2) {
                        Cell cp3 = cp2.next();
                        Cell cp4 = cp3.next();
                        cp2 = cp4;
                        if (cp3.isTruthy(ctx, false) && cp3.isNonZero()) {
                            cp1.assign(cp4);
                            return;
                        }
                    }
                    cp1.setError((short) 7);
                } else {
                    cp1.assign(cp2);
                }
                break;
            }

            // ----- SWITCH -----
            case 50: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                // the expression and the values are compared as values; the result chosen
                // stays as it is (a reference is read when the formula ends)
                cp1.evaluate(ctx);
                cp2.evaluate(ctx);
                if (cp1.compareWithCell(cp2, ctx) == 0) {
                    cp1.copyFrom(cp3);
                } else {
                    for (int i = 3; i < argc; i += 2) {
                        Cell cp4 = cp3.next();
                        if (i + 1 == argc) {
                            // a last argument without a pair is the default
                            cp1.copyFrom(cp4);
                            return;
                        }
                        Cell cp5 = cp4.next();
                        cp3 = cp5;
                        cp4.evaluate(ctx);
                        if (cp1.compareWithCell(cp4, ctx) == 0) {
                            cp1.copyFrom(cp5);
                            return;
                        }
                    }
                    cp1.setError((short) 7);
                }
                break;
            }

            // ----- XOR -----
            case 51: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1;
                cp1.evaluate(ctx);

                for (int i = 1; i < argc; i++) {
                    cp2 = cp2.next();
                    cp2.evaluate(ctx);
                    cp1.setBool(cp1.isNonZero() ^ cp2.isNonZero());
                }
                break;
            }

            // ----- Fallback value when the first argument is error 7 -----
            case 53: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                cp1.evaluate(ctx);
                if (cp1.isError() && cp1.rawNumber() == 7.0) {
                    cp1.assign(cp2);
                }
                break;
            }

            // ----- ISFORMULA -----
            case 55: {
                Cell cp1 = ctx.nextArg();
                cp1.setBool(cp1.isRefArg() && cp1.sheet != null && cp1.sheet.getCell(cp1.refRow, cp1.refCol) != null && cp1.sheet.getCell(cp1.refRow, cp1.refCol).isFormula());
                break;
            }

            // ----- SHEET -----
            case 57: {
                Cell cp1 = ctx.nextArg();
                // without an argument, the sheet of the formula
                if (argc == 0) {
                    cp1.setInt(ctx.sheet.sheetIndex());
                    break;
                }
                if (cp1.sheet != null) {
                    cp1.setInt(cp1.sheet.sheetIndex());
                }
                if (cp1.isText()) {
                    String name = cp1.stringValue();
                    Workbook wb = ctx.workbook();
                    if (wb != null) {
                        cp1.setInt(wb.sheetByName(name).sheetIndex());
                    }
                }
                break;
            }

            // ----- SHEETS -----
            case 59: {
                Cell cp1 = ctx.nextArg();
                if (cp1.book != null) {
                    cp1.setInt(cp1.book.sheetCount());
                    break;
                }
                Workbook wb = ctx.workbook();
                if (wb != null) {
                    cp1.setInt(wb.sheetCount());
                    break;
                }
                if (cp1.isText()) {
                    cp1.stringValue();
                    Workbook wb2 = ctx.workbook();
                    if (wb2 != null) {
                        cp1.setInt(wb2.sheetCount());
                    }
                }
                break;
            }

            // ----- CONCAT -----
            case 61: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1;
                FormatBuffer fb = ctx.buffer;
                fb.clear();

                int i = 0;
                while (true) {
                    if (i == argc) {
                        if (fb.length() > 32767) {
                            cp1.setErrorCode(3);
                        } else {
                            fb.truncate(32767);
                            cp1.setText(fb);
                        }
                        break;
                    }

                    if (cp2.isRangeRef() || cp2.isArrayRef()) {
                        cp2.joinInto(ctx, null, false, false);
                        if (cp2.isError()) {
                            ctx.badArgs(argc);
                            break;
                        }
                        fb.appendBuffer(cp2.text);
                    } else if (cp2.evaluateText(ctx)) {
                        fb.appendBuffer(cp2.text);
                    } else {
                        ctx.badArgs(argc);
                        break;
                    }
                    i++;
                    cp2 = cp2.next();
                }
                break;
            }

            // ----- NUMBERVALUE -----
            case 63: {
                CellContext cc = ctx.workbook().context();
                Cell cp1 = ctx.nextArg();
                Cell cp2 = (argc >= 2) ? cp1.next() : null;
                Cell cp3 = (argc > 2) ? cp2.next() : null;

                cp1.prepareText();
                if (cp2 != null) {
                    cp2.prepareText();
                }
                if (cp3 != null) {
                    cp3.prepareText();
                }

                char decChar = (cp2 == null || cp2.stringValue().length() <= 0) ? '.' : cp2.stringValue().charAt(0);
                CharIndex decSep = new CharIndex(cc, decChar);
                char grpChar = (cp3 == null || cp3.stringValue().length() <= 0) ? ',' : cp3.stringValue().charAt(0);
                CharIndex grpSep = new CharIndex(cc, grpChar);

                if (cp1.isText()) {
                    ctx.numberParser.load(cp1.text);
                    if (ctx.numberParser.matchSeparators(new CharIndex(cc, ','), new CharIndex(cc, '.')) &&
                        ctx.numberParser.isValid()) {
                        cp1.setNumber(ctx.numberParser.value);
                    } else {
                        ctx.numberParser.next();
                        if (ctx.numberParser.matchSeparators(grpSep, decSep) && ctx.numberParser.isValid()) {
                            cp1.setNumber(ctx.numberParser.value);
                        } else {
                            ctx.numberParser.skip();
                            if (ctx.numberParser.isValid()) {
                                cp1.setNumber(0.0);
                            } else {
                                cp1.setError((short) 3);
                            }
                        }
                    }
                } else {
                    cp1.requireNumber(ctx);
                }
                break;
            }

            // ----- UNICHAR -----
            case 64: {
                Cell cp1 = ctx.takeCell();
                if (cp1 == null) {
                    break;
                }

                int code = (int)cp1.number;
                if (code < 1 || code > 65535) {
                    cp1.setError((short) 3);
                    break;
                }
                cp1.setChar((char)code);
                break;
            }

            // ----- UNICODE -----
            case 65: {
                Cell cp1 = ctx.takeText();
                if (cp1 == null) {
                    break;
                }

                if (cp1.text.length() == 0) {
                    cp1.setError((short) 3);
                    break;
                }

                char ch = cp1.text.charAt(0);
                if (ch != '\u0000') {
                    cp1.setInt(ch);
                } else {
                    cp1.setError((short) 3);
                }
                break;
            }

            // ----- TEXTJOIN -----
            case 66: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                cp1.evaluateText(ctx);
                if (cp1.isError()) {
                    break;
                }

                boolean skipEmpty = cp2.isMissing() ? true : (cp2.requireBool(ctx) && cp2.isNonZero());
                if (cp2.isError()) {
                    cp1.assign(cp2);
                    break;
                }

                Cell cp3 = cp2.next();
                FormatBuffer fb = ctx.buffer;
                fb.clear();
                boolean appended = false;

                int i = 2;
                while (true) {
                    if (i == argc) {
                        if (fb.length() > 32767) {
                            cp1.setErrorCode(3);
                        } else {
                            fb.truncate(32767);
                            cp1.setText(fb);
                        }
                        break;
                    }

                    if (cp3.isRangeRef() || cp3.isArrayRef() || cp3.isGrid() || cp3.isGridLike()) {
                        appended = cp3.joinInto(ctx, cp1, skipEmpty, appended);
                        if (cp3.isError()) {
                            cp1.assign(cp3);
                            break;
                        }
                        fb.appendBuffer(cp3.text);
                    } else if (cp3.evaluateText(ctx)) {
                        if (cp3.isError()) {
                            cp1.assign(cp3);
                            break;
                        }
                        if (!cp3.text.isEmpty()) {
                            if (appended) {
                                fb.appendBuffer(cp1.text);
                            }
                            fb.appendBuffer(cp3.text);
                            appended = true;
                        } else if (!skipEmpty && appended) {
                            fb.appendBuffer(cp1.text);
                        }
                    } else {
                        ctx.badArgs(argc);
                        break;
                    }
                    i++;
                    cp3 = cp3.next();
                }
                break;
            }

            // ----- FORMULATEXT -----
            case 67: {
                Cell cp1 = ctx.nextArg();
                if (cp1.isReference() && cp1.sheet != null) {
                    try {
                        String formula = cp1.sheet.getFormula(cp1.row(), cp1.col());
                        if (formula != null && formula.length() != 0) {
                            cp1.setString("=" + formula);
                        } else {
                            cp1.setError((short) 7);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } else {
                    cp1.setError((short) 7);
                }
                break;
            }

            // ----- SKEW.P -----
            case 69: {
                int valueCol = ctx.cursor.index - (argc - 1);
                if (ctx.varianceAcc == null) {
                    ctx.varianceAcc = new Variance();
                }
                ((Variance)ctx.varianceAcc).accumulate(ctx, ctx.cellStack, valueCol, argc);
                int n = ((Variance)ctx.varianceAcc).count;
                CellValue cp1 = ctx.cellStack[valueCol];
                if (n > 2) {
                    cp1.setNumber(cp1.rawNumber() * (n - 2) / Math.sqrt(n * (n - 1)));
                }
                break;
            }

            // ----- BETA.DIST -----
            case 71: {
                Cell cp1 = ctx.nextArg();
                if (!ctx.checkArgs(3) || !ctx.checkNumbers(argc - 4, ctx.argBase + 4)) {
                    cp1.setError((short) 3);
                    break;
                }

                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();
                Cell cp4 = cp3.next();
                Cell cp5 = (argc < 5) ? null : cp4.next();
                Cell cp6 = (argc < 6) ? null : cp5.next();

                double lower = argc < 5 ? 0.0 : cp5.number;
                double upper = argc < 6 ? 1.0 : cp6.number;
                double x = cp1.number;
                double alpha = cp2.number;
                double beta = cp3.number;

                boolean cumulative = cp4.hasValue() ? (cp4.toBoolean(ctx) && cp4.number != 0.0) : false;

                if (alpha <= 0.0 || beta <= 0.0 || lower >= upper || x < lower || x > upper) {
                    cp1.setError((short) 6);
                    break;
                }

                if (cumulative) {
                    cp1.number = StatisticalFunction.scaledBetaCdf(x, alpha, beta, lower, upper);
                } else {
                    // the density of the beta distribution on [lower, upper]
                    double t = (x - lower) / (upper - lower);
                    cp1.number = Math.pow(t, alpha - 1.0) * Math.pow(1.0 - t, beta - 1.0) / (upper - lower)
                            * Math.exp(StatisticalFunction.logGamma(alpha + beta) - StatisticalFunction.logGamma(alpha) - StatisticalFunction.logGamma(beta));
                }
                break;
            }

            // ----- BINOM.DIST.RANGE -----
            case 73: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();
                Cell cp4 = (argc < 4) ? null : cp3.next();

                if (!ctx.checkArgs(argc)) {
                    cp1.setError((short) 3);
                    break;
                }

                if (cp3.number < 0.0 || cp3.number > cp1.number ||
                    cp4 != null && (cp4.number < cp3.number || cp4.number > cp1.number) ||
                    cp1.number > 2.147483647E9 || cp2.number < 0.0 || cp2.number > 1.0) {
                    cp1.setError((short) 6);
                    break;
                }

                if (cp4 == null) {
                    cp1.number = StatisticalFunction.binomialDist((int)cp3.number, (int)cp1.number, cp2.number, false);
                } else if (cp3.number > 0.0) {
                    cp1.number = StatisticalFunction.binomialDist((int)cp4.number, (int)cp1.number, cp2.number, true) -
                                 StatisticalFunction.binomialDist((int)cp3.number - 1, (int)cp1.number, cp2.number, true);
                } else {
                    cp1.number = StatisticalFunction.binomialDist((int)cp4.number, (int)cp1.number, cp2.number, true);
                }
                break;
            }

            // ----- CHISQ.DIST -----
            case 75: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                if (!ctx.checkRange(2)) {
                    break;
                }

                Cell cp3 = cp2.next();
                boolean cumulative = cp3.hasValue() ? (cp3.toBoolean(ctx) && cp3.number != 0.0) : false;

                if (cp1.number < 0.0 || cp2.number < 1.0 || cp2.number >= 1E10) {
                    cp1.setError((short) 6);
                    break;
                }

                if (cumulative) {
                    cp1.number = 1.0 - StatisticalFunction.chiSquareCdf(cp1.number, (long)cp2.number);
                } else {
                    cp1.number = StatisticalFunction.gammaDist(cp1.number, cp2.number / 2.0, 2.0, false);
                    // The density at 0 with 1 degree of freedom is unbounded: error 6.
                    if (Double.isInfinite(cp1.number)) {
                        cp1.setError((short) 6);
                    }
                }
                break;
            }

            // ----- CHISQ.INV -----
            case 76: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if (!ctx.checkRange(2)) {
                    break;
                }

                if (cp1.number < 0.0 || cp1.number > 1.0 || cp2.number < 1.0 || cp2.number >= 1E10) {
                    cp1.setError((short) 6);
                    break;
                }

                cp1.number = StatisticalFunction.chiSquareInv(1.0 - cp1.number, (long)cp2.number);
                break;
            }

            // ----- CONFIDENCE.T -----
            case 77: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                if (!ctx.checkArgs(3)) {
                    break;
                }

                if (cp1.number <= 0.0 || cp1.number >= 1.0 || cp2.number <= 0.0 || cp3.number < 1.0) {
                    cp1.setError((short) 6);
                    break;
                }

                cp1.number = StatisticalFunction.tInv(cp1.number, (long)(cp3.number - 1.0)) *
                             cp2.number / Math.sqrt(cp3.number);
                break;
            }

            // ----- COVARIANCE.S -----
            case 79: {
                int col = ctx.cursor.index - (argc - 1);
                if (ctx.populationCovariance == null) {
                    ctx.populationCovariance = new RateFunction();
                }

                Cell cp1 = ctx.nextArg();
                ctx.populationCovariance.calculate(ctx, ctx.cellStack, col);
                int n = ctx.populationCovariance.count;
                if (n > 1) {
                    cp1.setNumber(cp1.rawNumber() * n / (n - 1));
                }
                break;
            }

            // ----- F.DIST -----
            case 81: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();
                Cell cp4 = cp3.next();

                boolean cumulative = cp4.hasValue() && cp4.toBoolean(ctx) && cp4.number != 0.0;
                if (!ctx.checkArgs(3)) {
                    break;
                }

                double prob = 0.0;
                if (cumulative) {
                    prob = Distributions.fDistCdf(cp1.number, (int)cp2.number, (int)cp3.number);
                } else {
                    prob = Distributions.fDistDensity(cp1.number, (int)cp2.number, (int)cp3.number);
                }
                cp1.setNumber(prob);
                break;
            }

            // ----- F.INV -----
            case 82: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                if (!ctx.checkArgs(3)) {
                    break;
                }

                cp1.setNumber(Distributions.fDistInverse(cp1.number, (int)cp2.number, (int)cp3.number));
                break;
            }

            // ----- T.DIST -----
            case 83: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                boolean cumulative = cp3.hasValue() && cp3.toBoolean(ctx) && cp3.number != 0.0;
                if (!ctx.checkArgs(2)) {
                    break;
                }

                double prob = 0.0;
                if (cumulative) {
                    prob = Distributions.tDistCdf(cp1.number, (int)cp2.number);
                } else {
                    prob = Distributions.tDistDensity(cp1.number, (int)cp2.number);
                }
                cp1.setNumber(prob);
                break;
            }

            // ----- T.DIST.2T -----
            case 84: {
                Cell cp1 = ctx.nextArg();
                if (!ctx.checkArgs(2)) {
                    break;
                }

                long n = (long)cp1.next().number;
                int tails = 2;
                if (cp1.number < 0.0 || n < 1L || tails < 1 || tails > 2) {
                    cp1.setError((short) 6);
                    break;
                }

                cp1.number = StatisticalFunction.tDist(cp1.number, n, tails);
                break;
            }

            // ----- One-tailed variant (tails = 1) -----
            case 85: {
                Cell cp1 = ctx.nextArg();
                if (!ctx.checkArgs(2)) {
                    break;
                }

                long n = (long)cp1.next().number;
                int tails = 1;
                if (cp1.number < 0.0 || n < 1L || tails < 1 || tails > 2) {
                    cp1.setError((short) 6);
                    break;
                }

                cp1.number = StatisticalFunction.tDist(cp1.number, n, tails);
                break;
            }

            // ----- T.INV -----
            case 86: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if (!ctx.checkArgs(2)) {
                    break;
                }

                cp1.setNumber(Distributions.tDistInverse(cp1.number, (int)cp2.number));
                break;
            }

            // ----- GAMMALN.PRECISE -----
            case 87: {
                Cell cp1 = ctx.nextArg();
                if (!cp1.requireNumber(ctx)) {
                    break;
                }
                if (cp1.number <= 0.0) {
                    cp1.setError((short) 6);
                    break;
                }
                cp1.number = StatisticalFunction.logGamma(cp1.number);
                break;
            }

            // ----- GAMMA -----
            case 88: {
                Cell cp1 = ctx.nextArg();
                if (!cp1.requireNumber(ctx)) {
                    break;
                }
                if (cp1.number <= 0.0 && cp1.number == Math.floor(cp1.number)) {
                    cp1.setError((short) 6);
                    break;
                }
                // below zero through the reflection Gamma(x) Gamma(1 - x) = pi / sin(pi x)
                cp1.number = cp1.number > 0.0 ? Math.exp(StatisticalFunction.logGamma(cp1.number))
                        : Math.PI / (Math.sin(Math.PI * cp1.number) * Math.exp(StatisticalFunction.logGamma(1.0 - cp1.number)));
                break;
            }

            // ----- NORM.S.DIST -----
            case 89: {
                Cell cp1 = ctx.nextArg();
                if (!cp1.requireNumber(ctx)) {
                    break;
                }

                Cell cp2 = cp1.next();
                boolean cumulative = cp2.hasValue() && cp2.toBoolean(ctx) && cp2.number != 0.0;

                double result = 0.0;
                if (cumulative) {
                    result = StatisticalFunction.normalDist(cp1.number, 0.0, 1.0, true);
                } else {
                    result = StatisticalFunction.normalDist(cp1.number, 0.0, 1.0, false);
                }
                cp1.setNumber(result);
                break;
            }

            // ----- GAUSS (normalCdf(x) - 0.5) -----
            case 90: {
                Cell cp1 = ctx.nextArg();
                if (!cp1.requireNumber(ctx)) {
                    break;
                }

                cp1.number = StatisticalFunction.normalDist(cp1.number, 0.0, 1.0, true) - 0.5;
                break;
            }

            // ----- Hypergeometric distribution -----
            case 91: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();
                Cell cp4 = cp3.next();
                Cell cp5 = cp4.next();

                boolean cumulative = cp5.hasValue() && cp5.toBoolean(ctx) && cp5.number != 0.0;
                if (!ctx.checkArgs(4)) {
                    break;
                }

                double prob = 0.0;
                if (cumulative) {
                    // every count up to x, from the least count that the sample holds
                    for (long k = Math.max(0L, (long)cp2.number + (long)cp3.number - (long)cp4.number); k <= (long)cp1.number; k++) {
                        prob += StatisticalFunction.hypergeometricPmf(k, (long)cp2.number,
                                                                     (long)cp3.number, (long)cp4.number);
                    }
                } else {
                    prob = StatisticalFunction.hypergeometricPmf((long)cp1.number, (long)cp2.number,
                                                                (long)cp3.number, (long)cp4.number);
                }
                cp1.setNumber(prob);
                break;
            }

            // ----- LOGNORM.DIST -----
            case 92: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();
                Cell cp4 = cp3.next();

                if (!ctx.checkArgs(3) || !cp4.requireBool(ctx)) {
                    ctx.badArgs(4);
                    break;
                }

                if (cp3.number <= 0.0) {
                    cp1.setError((short) 6);
                    break;
                }
                // the density of ln x is divided by x
                cp1.number = StatisticalFunction.normalDist(Math.log(cp1.number), cp2.number,
                                                             cp3.number, cp4.number != 0.0)
                        / (cp4.number != 0.0 ? 1.0 : cp1.number);
                break;
            }

            // ----- NEGBINOM.DIST -----
            case 93: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();
                Cell cp4 = cp3.next();

                boolean cumulative = cp4.hasValue() && cp4.toBoolean(ctx) && cp4.number != 0.0;
                if (!ctx.checkArgs(3) || !cp4.requireBool(ctx)) {
                    ctx.badArgs(4);
                    break;
                }

                if (cp1.number < 0.0 || cp2.number <= 0.0 || cp3.number <= 0.0 || cp3.number >= 1.0) {
                    cp1.setError((short) 6);
                    break;
                }

                if (cumulative) {
                    double prob = 0.0;
                    for (int i = 0; i <= cp1.number; i++) {
                        prob += StatisticalFunction.negBinomialPmf(i, cp2.number, cp3.number);
                    }
                    cp1.number = prob;
                } else {
                    cp1.number = StatisticalFunction.negBinomialPmf(cp1.number, cp2.number, cp3.number);
                }
                break;
            }

            // ----- PERCENTRANK.EXC -----
            case 95: {
                int col = ctx.cursor.index - (argc - 1);
                if (ctx.valueCollector == null) {
                    ctx.valueCollector = new ValueCollector();
                }
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = (argc < 3) ? null : cp2.next();

                int decimals = 3;
                if (argc == 3) {
                    cp3.evaluate(ctx);
                    if (!cp3.isEmpty()) {
                        if (!cp3.requireNumber(ctx)) {
                            cp1.setError((short) 3);
                            break;
                        }
                        decimals = (int)cp3.number;
                    }
                }

                cp1.clearRange();
                cp1.resetRange();

                boolean hasGrid = cp2.isGrid() || cp2.isGridLike();
                if (!hasGrid && !cp2.requireNumber(ctx)) {
                    cp1.setError((short) 3);
                    break;
                }

                CellGrid grid = null;
                if (hasGrid) {
                    if (cp2.isGrid()) {
                        if (cp2.range == cp2.grid || cp2.grid == null) {
                            cp2.grid = new CellGrid();
                        }
                        cp2.grid.copyFrom(cp2.range);
                    }
                    grid = cp2.grid;
                    for (int r = 0; r < grid.getHeight(); r++) {
                        for (int c = 0; c < grid.getWidth(); c++) {
                            if (!grid.getCell(r, c).resolve(ctx.document.workbook().context())) {
                                cp1.setError((short) 6);
                                return;
                            }
                        }
                    }
                }

                ((ValueCollector)ctx.valueCollector).collectFrom(ctx, ctx.cellStack, col, 1);
                if (cp1.isError()) {
                    break;
                }

                int width = cp1.grid.getWidth();
                if (width > 0) {
                    CellValue[] sorted = cp1.grid.getRow(0);
                    sortCells(sorted, width, false);

                    int r = 0;
                    while (!hasGrid || r < grid.getHeight()) {
                        int c = 0;
                        while (true) {
                            if (hasGrid && c >= grid.getWidth()) {
                                r++;
                                break;
                            }
                            CellValue target = hasGrid ? grid.getCell(r, c) : cp2;
                            double v = target.number;

                            int rank = 0;
                            while (rank < width && sorted[rank].number < v) {
                                rank++;
                            }

                            if (rank >= width || (rank == 0 && sorted[rank].number > v)) {
                                cp1.setError((short) 7);
                                return;
                            }

                            double pct;
                            if (width == 1) {
                                pct = 1.0;
                            } else if (rank == 0) {
                                // the smallest value, which has no value below it to interpolate from
                                pct = 1.0 / (width + 1);
                            } else {
                                pct = 1.0 / (width + 1);
                                double lo = sorted[rank - 1].number;
                                double hi = sorted[rank].number;
                                pct *= rank + (v - lo) / (hi - lo);
                            }

                            if (decimals <= 0) {
                                cp1.setError((short) 6);
                                return;
                            }
                            if (decimals >= 309) {
                                cp1.setError((short) 2);
                                return;
                            }
                            if (decimals > 15) {
                                decimals = 15;
                            }

                            double factor = Math.pow(10.0, decimals);
                            pct = Math.rint(pct * factor) / factor;
                            if (hasGrid) {
                                target.setNumber(pct);
                                c++;
                                continue;
                            }
                            cp1.setNumber(pct);
                            return;
                        }
                    }
                    cp1.ensureGrid();
                    cp1.grid.copyFrom(grid);
                } else if (!cp1.isError()) {
                    cp1.setError((short) 3);
                }
                break;
            }

            // ----- PERMUTATIONA -----
            case 97: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                if (!ctx.checkArgs(2)) {
                    break;
                }
                cp1.number = Math.pow(cp1.number, cp2.number);
                break;
            }

            // ----- Standard normal density -----
            case 98: {
                Cell cp1 = ctx.nextArg();
                if (!ctx.checkArgs(1)) {
                    break;
                }
                cp1.number = StatisticalFunction.normalDist(cp1.number, 0.0, 1.0, false);
                break;
            }

            // ----- RANK.AVG -----
            case 99: {
                if (ctx.valueCollector == null) {
                    ctx.valueCollector = new ValueCollector();
                }
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                int order = 0;
                if (argc == 3) {
                    if (!cp3.requireNumber(ctx)) {
                        ctx.badArgs(argc);
                        break;
                    }
                    order = (cp3.number != 0.0) ? 1 : 0;
                }

                cp2.clearRange();
                boolean hasGrid = cp1.isGrid() || cp1.isGridLike();
                CellGrid grid = null;

                if (!hasGrid && !cp1.requireNumber(ctx)) {
                    if (!cp1.requireNumber(ctx)) {
                        ctx.badArgs(argc);
                        break;
                    }
                } else if (hasGrid) {
                    // an area's cells are read into a grid first
                    cp1.toGrid();
                    if (cp1.isGrid()) {
                        if (cp1.range == cp1.grid || cp1.grid == null) {
                            cp1.grid = new CellGrid();
                        }
                        cp1.grid.copyFrom(cp1.range);
                    }
                    grid = cp1.grid;
                    for (int r = 0; r < grid.getHeight(); r++) {
                        for (int c = 0; c < grid.getWidth(); c++) {
                            if (!grid.getCell(r, c).resolve(ctx.document.workbook().context())) {
                                cp1.setError((short) 6);
                                return;
                            }
                        }
                    }
                    cp1.type = 10;
                } else if (!cp1.isNumber()) {
                    cp1.setError((short) 7);
                    break;
                }

                ((ValueCollector)ctx.valueCollector).collectFrom(ctx, ctx.cellStack, ctx.cursor.index + 1, 1);
                if (cp2.isError()) {
                    cp1.setError((short)(int)cp2.number);
                    break;
                }

                int count = ((ValueCollector)ctx.valueCollector).count;
                if (count > 0) {
                    CellValue[] sorted = cp2.grid.getRow(0);
                    sortCells(sorted, count, order == 0);

                    for (int r = 0; !hasGrid || r < grid.getHeight(); r++) {
                        for (int c = 0; !hasGrid || c < grid.getWidth(); c++) {
                            CellValue target = hasGrid ? grid.getCell(r, c) : cp1;
                            double v = target.number;
                            double rankSum = 0.0;
                            int hits = 0;

                            int idx = 0;
                            while (idx < count) {
                                if (sorted[idx].number == v) {
                                    rankSum += idx + 1;
                                    hits++;
                                }
                                idx++;
                            }

                            double rank = idx + 1;
                            if (hits > 0) {
                                rank = rankSum / hits;
                            }

                            if (hits == 0) {
                                target.setError((short) 7);
                                if (!hasGrid) {
                                    return;
                                }
                            } else {
                                target.setNumber(rank);
                                if (!hasGrid) {
                                    return;
                                }
                            }
                        }
                    }
                } else if (cp2.isError()) {
                    cp1.setError((short)(int)cp2.number);
                } else {
                    cp1.setError((short) 3);
                }
                break;
            }

            // ----- MODE.MULT -----
            case 100: {
                if (ctx.arrayAcc == null) {
                    ctx.arrayAcc = new ArrayAccumulator();
                }

                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();

                ((ArrayAccumulator)ctx.arrayAcc).calculate(ctx, ctx.cellStack, ctx.cursor.index, argc);
                if (cp1.isError()) {
                    break;
                }

                int width = cp1.grid.getWidth();
                if (width > 0) {
                    cp2.ensureGrid().copyFrom(cp1.grid);
                    CellValue[] sorted = cp2.grid.getRow(0);
                    sortCells(sorted, width, false);

                    int run = 0;
                    int topRun = 0;
                    int topCount = 1;
                    double topVal = 0.0;

                    for (int i = 0; i < width; i++) {
                        if (i != 0 && sorted[i].number == sorted[i - 1].number) {
                            run++;
                            if (run == topCount) {
                                topRun++;
                            } else if (run > topCount) {
                                topCount = run;
                                topRun = 1;
                                topVal = sorted[i].number;
                            }
                        } else {
                            run = 1;
                        }
                    }

                    if (topCount > 1) {
                        if (topRun == 1) {
                            cp1.setNumber(topVal);
                        } else {
                            // Several values share the top count: take the one seen first in the input
                            CellValue[] orig = cp1.grid.getRow(0);
                            int col = width - 1;
                            for (int i = 0; i < width; i++) {
                                if (i != 0 && sorted[i].number == topVal) {
                                    run++;
                                    if (run == topCount) {
                                        for (int j = 0; j < width; j++) {
                                            if (orig[j].number == topVal) {
                                                if (j < col) {
                                                    col = j;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    topVal = sorted[i].number;
                                    run = 1;
                                }
                            }
                            cp1.setNumber(cp1.grid.getCell(0, col).number);
                        }
                    }
                } else {
                    cp1.setError((short) 7);
                }
                break;
            }

            // ----- MAXIFS -----
            case 102: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                boolean isRange = cp3.isRangeArg();
                if (isRange && cp3.isGrid()) {
                    if (cp3.range == cp3.grid || cp3.grid == null) {
                        cp3.grid = new CellGrid();
                    }
                    cp3.grid.copyFrom(cp3.range);
                }

                cp3.evaluate(ctx);
                if (!isRange && !cp3.isNumber() && !cp3.isText() && !cp3.isBool() || !cp2.isValidRange() ||
                    argc >= 3 && (!cp1.isValidRange() || cp1.row() + cp1.rowCount() > 1048576 ||
                     cp1.col() + cp1.colCount() > 16384)) {
                    if (!cp1.isError()) {
                        cp1.setError((short) 3);
                    }
                    break;
                } else if (argc < 3) {
                    cp1.assign(cp2);
                }

                CriteriaMatcher matcher = new CriteriaMatcher(ctx.workbook().context());

                for (int r = 0; r < (isRange ? cp3.grid.getHeight() : 1); r++) {
                    nextCell:
                    for (int c = 0; c < (isRange ? cp3.grid.getWidth() : 1); c++) {
                        CellValue target;
                        if (isRange) {
                            cp3.loadValue(target = cp3.grid.getCell(r, c));
                        } else {
                            target = cp1;
                        }
                        cp3.evaluate(ctx);
                        target.setNumber(-1.7976931348623157E308);

                        boolean first = true;
                        if (cp3.isNumber() || cp3.isText() || cp3.isBool()) {
                            ctx.rangeIter.start(cp2.sheet, cp2.row(), cp2.col(), cp2.endRow(), cp2.endCol());
                            if (ctx.rangeIter.next()) {
                                ctx.criteriaMatcher.setCriteria(cp3);
                                nextMatch:
                                do {
                                    if (ctx.criteriaMatcher.matches(ctx.rangeIter.value, ctx.document.caseSensitive)) {
                                        int x = ctx.rangeIter.row - cp2.row();
                                        int y = ctx.rangeIter.col - cp2.col();
                                        int i = argc - 3;

                                        // Every further range/criteria pair must match at the same offset
                                        Cell save = cp3;
                                        while (i > 1) {
                                            i -= 2;
                                            Cell rangeRef = save.next();
                                            save = rangeRef.next();
                                            save.evaluate(ctx);
                                            matcher.setCriteria(save);
                                            CellData rd = rangeRef.sheet.getCell(rangeRef.row() + x, rangeRef.col() + y);
                                            if (rd == null || !matcher.matches(rd, ctx.document.caseSensitive)) {
                                                continue nextMatch;
                                            }
                                        }

                                        CellData ad = cp1.sheet.getCell(cp1.row() + x, cp1.col() + y);
                                        if (ad != null) {
                                            if (ad.isNumber()) {
                                                if (first) {
                                                    target.number = ad.number;
                                                    first = false;
                                                    continue;
                                                }
                                                target.number = Math.max(target.number, ad.number);
                                                continue;
                                            }
                                            if (ad.isError()) {
                                                target.setError(ad.errorCode());
                                                continue nextCell;
                                            }
                                        }
                                    }
                                } while (ctx.rangeIter.hasNext());

                                if (first) {
                                    target.setInt(0);
                                }
                            }
                        }
                    }
                }

                if (isRange) {
                    cp1.resize(cp3.grid.getHeight(), cp3.grid.getWidth());
                    cp1.grid.copyFrom(cp3.grid);
                }
                break;
            }

            // ----- MINIFS -----
            case 103: {
                Cell cp1 = ctx.nextArg();
                Cell cp2 = cp1.next();
                Cell cp3 = cp2.next();

                boolean isRange = cp3.isRangeArg();
                if (isRange && cp3.isGrid()) {
                    if (cp3.range == cp3.grid || cp3.grid == null) {
                        cp3.grid = new CellGrid();
                    }
                    cp3.grid.copyFrom(cp3.range);
                }

                cp3.evaluate(ctx);
                if (!isRange && !cp3.isNumber() && !cp3.isText() && !cp3.isBool() || !cp2.isValidRange() ||
                    argc >= 3 && (!cp1.isValidRange() || cp1.row() + cp1.rowCount() > 1048576 ||
                     cp1.col() + cp1.colCount() > 16384)) {
                    if (!cp1.isError()) {
                        cp1.setError((short) 3);
                    }
                    break;
                } else if (argc < 3) {
                    cp1.assign(cp2);
                }

                CriteriaMatcher matcher = new CriteriaMatcher(ctx.workbook().context());

                for (int r = 0; r < (isRange ? cp3.grid.getHeight() : 1); r++) {
                    nextCell:
                    for (int c = 0; c < (isRange ? cp3.grid.getWidth() : 1); c++) {
                        CellValue target;
                        if (isRange) {
                            cp3.loadValue(target = cp3.grid.getCell(r, c));
                        } else {
                            cp1.evaluate(ctx);
                            target = cp1;
                        }
                        cp3.evaluate(ctx);
                        target.setNumber(Double.MAX_VALUE);

                        boolean first = true;
                        if (cp3.isNumber() || cp3.isText() || cp3.isBool()) {
                            ctx.rangeIter.start(cp2.sheet, cp2.row(), cp2.col(), cp2.endRow(), cp2.endCol());
                            if (ctx.rangeIter.next()) {
                                ctx.criteriaMatcher.setCriteria(cp3);
                                nextMatch:
                                do {
                                    if (ctx.criteriaMatcher.matches(ctx.rangeIter.value, ctx.document.caseSensitive)) {
                                        int x = ctx.rangeIter.row - cp2.row();
                                        int y = ctx.rangeIter.col - cp2.col();
                                        int i = argc - 3;

                                        // Every further range/criteria pair must match at the same offset
                                        Cell save = cp3;
                                        while (i > 1) {
                                            i -= 2;
                                            Cell rangeRef = save.next();
                                            save = rangeRef.next();
                                            save.evaluate(ctx);
                                            matcher.setCriteria(save);
                                            CellData rd = rangeRef.sheet.getCell(rangeRef.row() + x, rangeRef.col() + y);
                                            if (rd == null || !matcher.matches(rd, ctx.document.caseSensitive)) {
                                                continue nextMatch;
                                            }
                                        }

                                        CellData ad = cp1.sheet.getCell(cp1.row() + x, cp1.col() + y);
                                        if (ad != null) {
                                            if (ad.isNumber()) {
                                                if (first) {
                                                    target.number = ad.number;
                                                    first = false;
                                                    continue;
                                                }
                                                target.number = Math.min(target.number, ad.number);
                                                continue;
                                            }
                                            if (ad.isError()) {
                                                target.setError(ad.errorCode());
                                                continue nextCell;
                                            }
                                        }
                                    }
                                } while (ctx.rangeIter.hasNext());

                                if (first) {
                                    target.setInt(0);
                                }
                            }
                        }
                    }
                }

                if (isRange) {
                    cp1.resize(cp3.grid.getHeight(), cp3.grid.getWidth());
                    cp1.grid.copyFrom(cp3.grid);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the holiday dates in a range; blanks, Saturday/Sunday dates
     * and repeated dates are replaced by -1.
     */
    private static short validateDates(EvalContext ctx, Cell cp1, JapaneseDate dd1) {
        CellGrid gr = cp1.range;
        int h = gr.getHeight();
        int w = gr.getWidth();

        for (int r = 0; r < h; r++) {
            CellValue[] row = gr.getRow(r);
            for (int c = 0; c < w; c++) {
                CellValue cv = row[c];
                if (cv.typeCode() == 0) {
                    cv.setNumber(-1.0);
                    continue;
                }
                if (!cv.resolve(ctx.env.context)) {
                    return 3;
                }
                cv.number = Math.floor(cv.number);
                double dateVal = cv.number;
                if (!dd1.decodeSerial(cv.number, 0)) {
                    return 6;
                }
                if (dd1.weekday == 1 || dd1.weekday == 7) {
                    cv.number = -1.0;
                    continue;
                }
                boolean dup = false;
                for (int p = 0; p <= r && !dup; p++) {
                    CellValue[] prev = gr.getRow(p);
                    for (int pc = 0; pc < w; pc++) {
                        if (p == r && pc >= c) break;
                        if (prev[pc].number == dateVal) {
                            cv.number = -1.0;
                            dup = true;
                            break;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Checks the holiday dates in a range and collects the times in
     * milliseconds of those that fall on none of the given weekend days.
     */
    private static short collectHolidays(EvalContext ctx, Cell cp1, JapaneseDate dd1, int[] weekdays, ArrayList holidayList) {
        CellGrid gr = cp1.range;
        int h = gr.getHeight();
        int w = gr.getWidth();

        for (int r = 0; r < h; r++) {
            CellValue[] row = gr.getRow(r);
            for (int c = 0; c < w; c++) {
                CellValue cv = row[c];
                if (cv.typeCode() == 0) {
                    cv.setNumber(-1.0);
                    continue;
                }
                if (!cv.resolve(ctx.env.context)) {
                    return 3;
                }
                cv.number = Math.floor(cv.number);
                if (cv.number == -1.0) {
                    continue;
                }
                if (!dd1.decodeSerial(cv.number, 0)) {
                    return 6;
                }
                boolean isWeekend = false;
                for (int day = 0; day < weekdays.length; day++) {
                    if (dd1.weekday == weekdays[day] + 1) {
                        isWeekend = true;
                        break;
                    }
                }
                if (!isWeekend) {
                    holidayList.add(Long.valueOf(new GregorianCalendar(dd1.year, dd1.month - 1, dd1.day).getTimeInMillis()));
                }
            }
        }
        return 0;
    }

    /**
     * Reads the next argument as digits in the given radix (text, or a number
     * written with those digits) and replaces it by its value. Ten-digit values
     * whose first digit is in the upper half of the radix are negative
     * (radix complement). Values outside [minValue, maxValue] give error 6.
     */
    private static boolean parseRangedNumber(EvalContext ctx, int radix, long minValue, long maxValue) {
        Cell ce1 = ctx.nextArg();
        double power = 1.0;
        int neg = 0;

        if (ce1.isEmpty()) {
            ce1.setError((short) 7);
            return false;
        }

        ce1.evaluate(ctx);

        if (ce1.isNumber()) {
            if (ce1.number < 0.0) {
                ce1.setError((short) 6);
                return false;
            }
            long l1 = (long)ce1.number;
            if (ce1.number != l1) {
                ce1.setError((short) 6);
                return false;
            }
            ce1.number = 0.0;
            int twosComp = ((l1 > (radix / 2) * 1000000000L) ? 1 : 0);
            for (int pos = 0; pos < 10 && l1 > 0L; l1 /= 10L, pos++) {
                long dig = l1 % 10L;
                if (dig >= radix) {
                    ce1.setError((short) 6);
                    return false;
                }
                if (pos == 9 && dig >= radix / 2) {
                    long xd = dig - radix / 2;
                    long yd = radix / 2 - 1 - xd;
                    ce1.number += yd * power;
                    ce1.number = -(ce1.number + 1.0);
                } else if (twosComp != 0) {
                    ce1.number += (radix - 1 - dig) * power;
                } else {
                    ce1.number += dig * power;
                }
                power *= radix;
            }
            if (l1 > 0L || ce1.number < minValue || ce1.number > maxValue) {
                ce1.setError((short) 6);
                return false;
            }
        } else if (ce1.isText()) {
            TextBuffer tb1 = ce1.text;
            int pos = tb1.getSize();
            if (pos > 10 || pos == 0) {
                ce1.setError((short) 6);
                return false;
            }
            char c1 = tb1.buffer[0];
            int firstDigit = "0123456789ABCDEF".indexOf(c1, 0);
            if (firstDigit == -1) {
                firstDigit = "0123456789abcdef".indexOf(c1, 10);
            }
            neg = ((pos == 10 && firstDigit >= radix / 2) ? 1 : 0);
            double dd1 = 0.0;
            while (pos-- > 0) {
                int dig;
                char c2 = tb1.buffer[pos];
                if ((dig = "0123456789ABCDEF".indexOf(c2, 0)) == -1) {
                    dig = "0123456789abcdef".indexOf(c2, 10);
                }
                if (dig == -1 || dig >= radix) {
                    ce1.setError((short) 6);
                    return false;
                }
                if (pos == 0 && tb1.getSize() == 10 && dig >= radix / 2) {
                    int xd = dig - radix / 2;
                    dd1 = -(dd1 + (radix / 2 - 1 - xd) * power + 1.0);
                } else if (neg != 0) {
                    dd1 += (radix - 1 - dig) * power;
                } else {
                    dd1 += dig * power;
                }
                power *= radix;
            }
            if (dd1 < minValue || dd1 > maxValue) {
                ce1.setError((short) 6);
                return false;
            }
            ce1.setNumber(dd1);
        } else if (ce1.isEmpty()) {
            ce1.setNumber(0.0);
        } else {
            if (!ce1.isError()) {
                ce1.setError((short) 3);
                return false;
            }
            if (ce1.isError()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Convert a double to a string of digits in the given base,
     * handling negative values via two's complement in that base.
     */
    private static void writeBaseDigits(Cell ce1, int cp1, int dp1) {
        long l1 = (long)ce1.number;
        int neg;

        if (l1 < 0L) {
            l1 = -(l1 + 1L);
            neg = 1;
            dp1 = 10;
        } else {
            neg = 0;
        }
        int pos;
        if (dp1 > 0) {
            pos = dp1;
        } else {
            pos = 10;
        }
        TextBuffer tb1 = ce1.ensureText(pos);
        tb1.setLength(pos);
        while (pos > 0 && (dp1 > 0 || l1 > 0L || pos == 10)) {
            pos--;
            int dig = (int)(l1 % cp1);
            if (neg != 0) {
                dig = cp1 - 1 - dig;
                if (dp1 == 0) {
                    dig += cp1;
                }
            }
            tb1.buffer[pos] = "0123456789ABCDEF".charAt(dig);
            l1 /= cp1;
        }
        if (l1 > 0L) {
            ce1.setError((short) 6);
        }
        if (dp1 == -1 && pos > 0) {
            tb1.keepTail(10 - pos);
        }
    }

    /**
     * Look up the index of a unit name in the UNIT_NAMES array; -1 if absent.
     */
    private static short findUnitIndex(TextBuffer tb) {
        short idx = 47;
        while (idx >= 0 && !tb.equalsBuffer(UNIT_NAMES[idx])) {
            idx--;
        }
        return idx;
    }
}
