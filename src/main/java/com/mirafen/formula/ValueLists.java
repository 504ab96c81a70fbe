package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellRange;

import java.util.function.DoubleConsumer;

/**
 * Walks the values of a function argument the way the list functions (SUM, AVERAGE, STDEV, ...)
 * read them: a value given directly counts (text must be a number, TRUE is 1); in references and
 * arrays only numbers count, unless aMode (the ...A functions), where text counts 0 and booleans
 * 1 or 0. Empty cells are always skipped.
 */
final class ValueLists {
    private ValueLists() {
    }

    /** Feeds the numbers of arg to sink; on an error it is copied into result and false returned. */
    static boolean forEach(EvalContext ctx, Cell arg, boolean aMode, DoubleConsumer sink, Cell result) {
        switch (arg.kind) {
            case Cell.VALUE:
                if (arg.isError()) {
                    result.setError(arg.errorCode());
                    return false;
                }
                if (arg.isEmpty()) {
                    sink.accept(0);
                    return true;
                }
                if (arg.isText() && !arg.toNumber(ctx)) {
                    result.setError((short) 3);
                    return false;
                }
                sink.accept(arg.number);
                return true;
            case Cell.CELL:
            case Cell.AREA:
                return forRange(arg.sheet, arg.row, arg.col, arg.endRow, arg.endCol, aMode, sink, result);
            case Cell.AREAS:
                for (int i = 0; i < arg.areas.size(); i++) {
                    CellRange r = arg.areas.getRange(i);
                    if (!forRange(arg.areas.sheet, r.getLeft(), r.getTop(), r.getRight(), r.getBottom(), aMode, sink, result)) {
                        return false;
                    }
                }
                return true;
            case Cell.SHEETS:
                for (int s = arg.firstSheet; s <= arg.lastSheet; s++) {
                    if (!forRange(arg.workbook.getSheet(s), arg.row, arg.col, arg.endRow, arg.endCol, aMode, sink, result)) {
                        return false;
                    }
                }
                return true;
            default: {
                CellGrid grid = arg.getGrid();
                if (grid == null) {
                    result.setError((short) 3);
                    return false;
                }
                for (int r = 0; r < grid.getHeight(); r++) {
                    for (int c = 0; c < grid.getWidth(); c++) {
                        if (!value(grid.getCell(r, c), aMode, sink, result)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
    }

    static boolean forRange(com.mirafen.sheet.Cell sheet, int r1, int c1, int r2, int c2, boolean aMode,
            DoubleConsumer sink, Cell result) {
        if (sheet == null) {
            result.setError((short) 4);
            return false;
        }
        for (int r = r1; r <= r2; r++) {
            for (int c = c1; c <= c2; c++) {
                CellData data = sheet.getCell(r, c);
                if (data != null && !value(data, aMode, sink, result)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One value of a reference or array. */
    static boolean value(CellValue v, boolean aMode, DoubleConsumer sink, Cell result) {
        if (v.isError()) {
            result.setError(v.errorCode());
            return false;
        }
        if (v.isNumber()) {
            sink.accept(v.number);
        } else if (aMode && v.isBool()) {
            sink.accept(v.number != 0 ? 1 : 0);
        } else if (aMode && v.isText()) {
            sink.accept(0);
        }
        return true;
    }

    /** The numbers of count arguments from first, or null with the error in cells[first]. */
    static double[] collect(EvalContext ctx, Cell[] cells, int first, int count, boolean aMode) {
        double[][] buf = {new double[16]};
        int[] n = {0};
        DoubleConsumer sink = v -> {
            if (n[0] == buf[0].length) {
                buf[0] = java.util.Arrays.copyOf(buf[0], n[0] * 2);
            }
            buf[0][n[0]++] = v;
        };
        Cell result = cells[first];
        for (int i = 0; i < count; i++) {
            if (!forEach(ctx, cells[first + i], aMode, sink, result)) {
                return null;
            }
        }
        return java.util.Arrays.copyOf(buf[0], n[0]);
    }
}
