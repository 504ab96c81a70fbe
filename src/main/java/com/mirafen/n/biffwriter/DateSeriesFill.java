/*
 * Builds and keeps the grouped labels of a date series fill. recalcSeries writes an ordered list
 * of output cells: a start cell, one cell per group for the series type, then an end cell.
 * refillSeries then maps each worksheet row to one of those cells through findCell. The series
 * type chooses the grouping key from a packed date: second, minute, hour, day of year or multi-day
 * bucket, month, quarter, or the field findCell reads as the year. Label lists of a fixed size are
 * cached and reused while the dimension is unchanged. With an end cell, step and direction
 * settings are forwarded to that cell's child range.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Copyable;
import com.mirafen.core.Criteria;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.JapaneseDate;
import com.mirafen.core.NodeArray;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;

/**
 * Series fill that groups date values by the selected period.
 */

public class DateSeriesFill extends SeriesFill {
    protected static final int[] powersOfTwo =
            {1, 2, 4, 8, 16, 32, 64};
    private static final int[] bitIndexTable = {0, 1, 2, 0, 3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            7};
    private static final int[] bitMaskLimits =
            {0, 62, 62, 26, 368, 14, 6, 2};
    /**
     * Days before each month index 1 to 12 in a 366-day year. findCell adds the day of the month,
     * so day 1 of month 1 lands in slot 1, just after the start cell at slot 0, and day 1 of month
     * 3 in slot 61.
     */
    private static final int[] monthStartDays =
            {0, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};
    protected static final int[] dateErrorCodes =
            {0, 0, 1073741861, 1073741862, 1073741863, 1073741864, 1073741865, 1073741866};

    /**
     * Decoded from the source minimum in refillSeries. Its year and serial are the baselines that
     * findCell and lookupCell subtract for year and bucket slots.
     */
    private transient JapaneseDate rangeA = new JapaneseDate();
    /**
     * Scratch value that findCell fills from each packed date before choosing a slot.
     */
    private transient JapaneseDate rangeB = new JapaneseDate();
    /**
     * Single reused value that recalcSeries feeds to each criteria evaluation while producing
     * labels.
     */
    private transient CellValue seriesValue = new CellValue((byte) 1, 0.0);
    /**
     * Set after the first recalcSeries that ends without a fill error, so refillSeries
     * recalculates only once.
     */
    private boolean initialized = false;
    /**
     * Set when the multi-day bucket series is not built inline. refreshIfNeeded then clears it and
     * calls refillSeries.
     */
    private boolean needsRefill = false;
    /**
     * Result of recalcSeries, indexed by findCell: slot 0 is the start cell, then the group cells,
     * and the end cell last.
     */
    private final NodeArray outputCells = new NodeArray(SeriesItem.class);
    /**
     * Per-type caches of group cells. addCells replays them when the dimension has not changed and
     * the cache is not empty.
     */
    private final NodeArray weekCells = new NodeArray(SeriesItem.class);
    private final NodeArray hourCells = new NodeArray(SeriesItem.class);
    private final NodeArray dayOfYearCells = new NodeArray(SeriesItem.class);
    private final NodeArray monthCells = new NodeArray(SeriesItem.class);
    private final NodeArray quarterCells = new NodeArray(SeriesItem.class);

    private int seriesType;
    /**
     * Child range of the end cell, or null when there is none. When set, step and direction calls
     * go to it, and the source bounds and their packed forms are always read from it.
     */
    private final PackedCellRange parentFill;

    public DateSeriesFill(Cell startCell, Cell endCell, int seriesCount, int growth) {
        super(startCell, endCell, seriesCount, growth);
        // The calc context is always linked, but it becomes active only when an end cell is given.
        calcContext().setLinked(true);
        if (endCell != null) {
            parentFill = endCell.getChild();
            calcContext().setActive(true);
        } else {
            parentFill = null;
        }
    }

    @Override
    public Copyable createCopy(EvalContext u) {
        // The copy keeps the series count and passes the worksheet's current row as the growth
        // argument.
        return new DateSeriesFill((Cell) calcContext().copy(u),
                (Cell) otherContext().copy(u),
                getSeriesCount(),
                calcContext().getWorksheet().getCurrentRow());
    }

    @Override
    public void copyBase(CellSink s, EvalContext u) {
        // Only the series type is copied here; all other state goes through super.copyBase.
        seriesType = ((DateSeriesFill) s).seriesType;
        super.copyBase(s, u);
    }

    protected int getSeriesType() {
        return seriesType;
    }

    protected void setSeriesType(int type) {
        seriesType = type;
    }

    /**
     * Maps a step value to a group. The step's number is cast to a short position. Types 1 to 3
     * shift it by one past the start cell, and types 5 and 6 use it as is. Type 7 subtracts the
     * baseline year. Other types decode it as a date and use findCell without clamping. For
     * example, type 3 with position 5 gives group 6.
     */
    @Override
    protected SeriesItem lookupCell(CellValue step, CellContext u) {
        short position = (short) step.number;
        SeriesItem grp;
        switch (seriesType) {
            case 1:
            case 2:
            case 3:
                grp = groupAt(position + 1);
                break;
            case 5:
            case 6:
                grp = groupAt(position);
                break;
            case 7:
                grp = groupAt(position + 1 - rangeA.year);
                break;
            default:
                long packed = DateTimeValue.packFromDouble(u, step.number);
                grp = findCell(packed, step.number, false);
                break;
        }
        return grp;
    }

    @Override
    public double getStep() {
        // The step and direction accessors forward to parentFill when it exists, so this fill and
        // the end cell's range read and write the same values; otherwise the superclass holds
        // them.
        if (parentFill != null) {
            return parentFill.getStep();
        }
        return super.getStep();
    }

    @Override
    public void setStepValue(double step) {
        if (parentFill != null) {
            parentFill.setStepValue(step);
        } else {
            super.setStepValue(step);
        }
    }

    @Override
    public boolean isAscending() {
        if (parentFill != null) {
            return parentFill.isAscending();
        }
        return super.isAscending();
    }

    @Override
    public void setAscending(boolean fill) {
        if (parentFill != null) {
            parentFill.setAscending(fill);
        } else {
            super.setAscending(fill);
        }
    }

    @Override
    public boolean isDescending() {
        if (parentFill != null) {
            return parentFill.isDescending();
        }
        return super.isDescending();
    }

    @Override
    public void setDescending(boolean fill) {
        if (parentFill != null) {
            parentFill.setDescending(fill);
        } else {
            super.setDescending(fill);
        }
    }

    @Override
    public double getSourceMin() {
        return parentFill.getSourceMin();
    }

    public long getSourceStartBits() {
        return parentFill.getSourceStartBits();
    }

    @Override
    public void setMinValue(double min) {
    }

    public void applyBounds(int day, int month, int year,
                            int minute, int hour, int second) {
    }

    @Override
    public double getSourceMax() {
        return parentFill.getSourceMax();
    }

    public long getSourceEndBits() {
        return parentFill.getSourceEndBits();
    }

    @Override
    public void setMaxValue(double max) {
    }

    public void resetBounds(int day, int month, int year,
                            int minute, int hour, int second) {
    }

    /**
     * Rebuilds outputCells for the current bounds and series type. With dimensionChanged every
     * label is resolved as new. Otherwise a label is new only when it falls outside the bounds
     * read before the update. Throws DateFillErrors, after releasing the series, when the minimum
     * exceeds the maximum or a bucket series would need more than 32500 slots.
     */
    private void recalcSeries(boolean dimensionChanged) throws DateFillErrors {
        final CellContext context = calcContext().getWorksheet().getDocument();
        com.mirafen.core.NumberFormatTable fmt = context.getFormatter();
        Criteria criteria = new Criteria();
        FormatBuffer converter = new FormatBuffer();
        FormatBuffer converted = new FormatBuffer();
        // Previous bounds, in double and packed form, are captured before any update so that
        // unchanged labels can be told apart from new ones.
        double oldStart = getSourceMin();
        double oldEnd = getSourceMax();
        long previousStart = getSourceStartBits();
        long previousEnd = getSourceEndBits();
        double newStart = Double.MAX_VALUE;
        double newEnd = Double.MIN_VALUE;
        outputCells.clear();
        // With a direction set, all calc cells are scanned for their smallest and largest numbers.
        // For cells 3.7 and 9.2, the values passed below are floor(3.7) = 3 and floor(10.2) = 10.
        if (isAscending() || isDescending()) {
            for (int slot = 0, count = calcContext().getCellCount(); slot < count; slot++) {
                double cell = calcContext().getCell(slot).getNumber();
                if (cell < newStart) {
                    newStart = cell;
                }
                if (cell > newEnd) {
                    newEnd = cell;
                }
            }
        }
        if (isAscending()) {
            setMinValue(Math.floor(newStart));
        }
        if (isDescending()) {
            setMaxValue(Math.floor(newEnd + 1));
        }
        // An empty range first releases the series, which puts the chained cells back on the
        // worksheet, before the error is thrown.
        if (getSourceMin() > getSourceMax()) {
            releaseSeries();
            throw new DateFillErrors(DateFillErrors.errorCode1838);
        }
        // The bounds are read again after this call and compared with the previous ones to decide
        // which labels are new.
        if (dimensionChanged) {
            beginUpdate();
        } else {
            endUpdate();
        }
        newStart = getSourceMin();
        newEnd = getSourceMax();
        long currentStart = getSourceStartBits();
        long currentEnd = getSourceEndBits();
        // build start
        seriesValue.setNumber(newStart);
        // The start label is newStart formatted with pattern 16. It is new when the dimension
        // changed or the packed start differs.
        criteria.parse(context, new TextBuffer(fmt.getFormatPattern((short) 16)),
                null, fmt);
        criteria.evaluate(context, seriesValue, converter);
        outputCells.add((Object) calcContext().resolveCell(converter,
                dimensionChanged || previousStart != currentStart));
        // build middle
        if (seriesType == 7) {
            // One label per value of the high field (bits 48 and up, which findCell reads as the
            // year), from start to end. Each label is new if it lies outside the previous span.
            int lastMonth = (int) ((currentEnd >> 48) & 0xffff);
            int firstMonth = (int) ((currentStart >> 48) & 0xffff);
            int oldLast = (int) ((previousEnd >> 48) & 0xffff);
            int oldFirst = (int) ((previousStart >> 48) & 0xffff);
            for (int month = firstMonth; month <= lastMonth; month++) {
                converter.clear();
                converter.addInt(month);
                outputCells.add((Object) calcContext().resolveCell(converter,
                        dimensionChanged || month < oldFirst || month > oldLast));
            }
        } else if (seriesType == 4 && getStep() > 1) {
            // Buckets longer than one day use workbook criteria 14 to format both ends of each
            // bucket. Non-default criteria defer the work to refreshIfNeeded through needsRefill.
            Criteria holidays = calcContext().getWorksheet().getWorkbook().getCriteria(14);
            if (holidays.isDefault()) {
                // If the start moved by a number of days that is not a multiple of the step, the
                // old buckets no longer line up, so every label is rebuilt.
                if (!dimensionChanged && (((int) newStart - (int) oldStart) % getStep()) != 0) {
                    dimensionChanged = true;
                    flushPending();
                }
                // One slot per bucket plus the start and end cells. Start 0, end 10 and step 3
                // give (10 + 2) / 3 + 2 = 6 slots, with buckets at 0, 3, 6 and 9.
                int size = (int) ((newEnd + (getStep() - 1) - newStart)
                        / getStep() + 2);
                if (size > 32500) {
                    releaseSeries();
                    throw new DateFillErrors(DateFillErrors.errorCode1860);
                } else {
                    reserveSteps(size);
                }
                int last = (int) newEnd;
                int first = (int) newStart;
                int oldLast = (int) oldEnd;
                int oldFirst = (int) oldStart;
                // Each bucket label is the first day, a separator text, then the last day. The
                // last day is clamped to newEnd, so with step 3 and end 10 the bucket at day 9
                // runs from 9 to 10.
                for (int day = first; day <= newEnd; day = (int) (day + getStep())) {
                    seriesValue.number = day;
                    holidays.evaluate(context, seriesValue, converter);
                    converter.addText(com.mirafen.sheet.biffwriter.text.FillText.forContext(context).lookupFormat(1073741862));
                    seriesValue.number = day + (getStep() - 1);
                    if (seriesValue.number > newEnd) {
                        seriesValue.number = (int) newEnd;
                    }
                    holidays.evaluate(context, seriesValue, converted);
                    converter.append(converted);
                    outputCells.add((Object) calcContext().resolveCell(converter,
                            dimensionChanged || day < oldFirst || day > oldLast));
                }
            } else {
                clearSeries();
                needsRefill = true;
            }
        } else {
            // Fixed-size types build their labels once into a cache and, when nothing changed,
            // replay it through addCells.
            seriesValue.setNumber(0);
            switch (seriesType) {
                case 3:
                    criteria.parse(context, new TextBuffer(fmt.getFormatPattern((short) 12)),
                            null, fmt);
                    // Twenty-four labels one hour apart, formatted with pattern 12, starting at
                    // serial 0.
                    double increment = (1.0 / 24.0);
                    seriesValue.number = 0;

                    if (dimensionChanged || hourCells.isEmpty()) {
                        hourCells.clear();
                        for (int slot = 0; slot < 24; slot++) {
                            criteria.evaluate(context, seriesValue, converter);
                            addCell(converter, hourCells);
                            seriesValue.number += increment;
                        }
                    } else {
                        addCells(hourCells);
                    }
                    break;
                case 4:
                    // 366 consecutive day labels formatted with pattern 13, one for each slot that
                    // findCell reaches through monthStartDays.
                    seriesValue.setNumber(35065);
                    criteria.parse(context, new TextBuffer(fmt.getFormatPattern((short) 13)),
                            null, fmt);
                    if (dimensionChanged || dayOfYearCells.isEmpty()) {
                        dayOfYearCells.clear();
                        for (int slot = 0; slot < 366; slot++) {
                            criteria.evaluate(context, seriesValue, converter);
                            addCell(converter, dayOfYearCells);
                            seriesValue.number += 1;
                        }
                    } else {
                        addCells(dayOfYearCells);
                    }
                    break;
                case 5:
                    if (dimensionChanged || monthCells.isEmpty()) {
                        monthCells.clear();
                        // Twelve labels from the formatter's time format entries 1 to 12, matched
                        // by findCell to the month field.
                        for (int slot = 1; slot <= 12; slot++) {
                            converter.addValue(fmt.getTimeFormat(slot));
                            addCell(converter, monthCells);
                        }
                    } else {
                        addCells(monthCells);
                    }
                    break;
                case 6:
                    if (dimensionChanged || quarterCells.isEmpty()) {
                        // Four labels from fixed text lookups. findCell maps months 1 to 3 to the
                        // first and months 10 to 12 to the last.
                        quarterCells.clear();
                        converter.addText(com.mirafen.sheet.biffwriter.text.FillText.forContext(context).lookupFormat(1073741844));
                        addCell(converter, quarterCells);
                        converter.addText(com.mirafen.sheet.biffwriter.text.FillText.forContext(context).lookupFormat(1073741845));
                        addCell(converter, quarterCells);
                        converter.addText(com.mirafen.sheet.biffwriter.text.FillText.forContext(context).lookupFormat(1073741846));
                        addCell(converter, quarterCells);
                        converter.addText(com.mirafen.sheet.biffwriter.text.FillText.forContext(context).lookupFormat(1073741847));
                        addCell(converter, quarterCells);
                    } else {
                        addCells(quarterCells);
                    }
                    break;
                case 1:
                case 2:
                    if (dimensionChanged || weekCells.isEmpty()) {
                        weekCells.clear();
                        // Sixty labels for slots 0 to 59, matching the second and minute fields
                        // that findCell reads for types 1 and 2.
                        for (int slot = 0; slot < 60; slot++) {
                            converter.addValue(fmt.separator);
                            converter.addEntry(slot, 2);
                            addCell(converter, weekCells);
                        }
                    } else {
                        addCells(weekCells);
                    }
                    break;
            }
        }
        // build end
        seriesValue.setNumber(newEnd);
        // The end label is newEnd formatted with pattern 17. It is added last, after every group.
        criteria.parse(context, new TextBuffer(fmt.getFormatPattern((short) 17)),
                null, fmt);
        criteria.evaluate(context, seriesValue, converter);
        outputCells.add((Object) calcContext().resolveCell(converter,
                dimensionChanged || previousEnd != currentEnd));
        // A full rebuild clears stored ranges; otherwise pending changes are flushed.
        if (dimensionChanged) {
            calcContext().clearRanges();
        } else {
            flushPending();
        }
    }

    /**
     * Resolves a new cell for the label and appends it both to the output and to the cache list,
     * so later rebuilds can reuse it.
     */
    private void addCell(TextBuffer label, NodeArray list) {
        SeriesItem cell = calcContext().resolveCell(label, true);
        outputCells.add((Object) cell);
        list.add((Object) cell);
    }

    /**
     * Replays a cache in order, resetting each cell before it is added to the output.
     */
    private void addCells(NodeArray list) {
        for (int slot = 0, count = list.size(); slot < count; slot++) {
            SeriesItem cell = (SeriesItem) list.get(slot);
            cell.reset();
            outputCells.add((Object) cell);
        }
    }

    @Override
    protected void refreshIfNeeded() {
        if (needsRefill) {
            // The flag is cleared before refilling, so each request triggers one refill.
            needsRefill = false;
            refillSeries();
        }
    }

    /**
     * Recalculates once when not initialized, returning early on fill errors, and links the calc
     * chain if it is not ready. It then maps every row to its group, keeping StubSink rows as they
     * are.
     */
    @Override
    protected void refillSeries() {
        Cell filler;
        // initialized stays false after a fill error, so the next call tries the recalculation
        // again.
        if (!initialized) {
            try {
                recalcSeries(false);
                initialized = true;
            } catch (DateFillErrors deferred) {
                return;
            }
        }
        filler = calcContext();
        if (!filler.isReady()) {
            // An unready context is chained into the parent fill's calc list. It becomes the
            // parent's next calc if the parent has none; otherwise it is attached after the
            // parent's parent calc.
            if (getSourceRange() == null) {
                if (parentFill.getNextCalc() == null) {
                    parentFill.setNextCalc(filler);
                    attachCalc(otherContext());
                } else {
                    attachCalc(parentFill.getParentCalc());
                    parentFill.getParentCalc().getChild().setNextCalc(filler);
                }
            }
            otherContext().getChild().setSource(filler);
        }
        // rangeA must be set from the current minimum before rows are grouped, because findCell
        // subtracts its year and serial.
        rangeA.decodeDateTime(getSourceMin(), 0);
        int seriesCount = filler.getWorksheet().getCurrentRow();
        reserveRows(seriesCount);
        for (int row = 0; row < seriesCount; row++) {
            SeriesItem source = getCell(row);
            if (source instanceof StubSink) {
                putCell(row, source);
            } else {
                DateTimeValue cell = (DateTimeValue) source;
                // Passing true clamps dates below the minimum to the start cell and dates above
                // the maximum to the last slot.
                SeriesItem grp = findCell(cell.getPacked(), cell.getNumber(), true);
                putCell(row, grp);
            }
        }
    }

    private SeriesItem cellAt(int index) {
        return (SeriesItem) outputCells.get(index);
    }

    /**
     * Chooses the output slot for a packed date. With binary set, values outside the floored
     * source bounds go to the first or last slot. Otherwise the packed fields are split into
     * rangeB, and the series type picks which field indexes outputCells, with slot 0 kept for the
     * start cell. Types without a case give null.
     */
    private SeriesItem findCell(long packed, double serial, boolean binary) {
        if (binary) {
            if (Math.floor(serial) < Math.floor(getSourceMin())) {
                return cellAt(0);
            }
            if (Math.floor(serial) > Math.floor(getSourceMax())) {
                return cellAt(getSeriesCount() - 1);
            }
        }
        // split the packed date parts
        rangeB.second = (short) (packed & 0xff);
        rangeB.minute = (short) ((packed & 0xff00) >> 8);
        rangeB.hour = (short) ((packed & 0xff0000) >> 16);
        rangeB.day = (short) ((packed & 0xff000000L) >> 24);
        rangeB.month = (short) ((packed & 0xff00000000L) >> 32);
        rangeB.year = (short) ((packed & 0x7fff000000000000L) >> 48);
        rangeB.serial = serial;
        switch (seriesType) {
            case 7:
                // Years count from the baseline year in rangeA, so the baseline year is slot 1.
                return cellAt(rangeB.year + 1 - rangeA.year);
            case 1:
                return cellAt(rangeB.second + 1);
            case 2:
                return cellAt(rangeB.minute + 1);
            case 3:
                return cellAt(rangeB.hour + 1);
            case 4:
                // A one-day step indexes by day of year. Longer steps count whole buckets from the
                // minimum: minimum serial 100, step 7 and serial 115 give 15 / 7 = 2, so slot 3.
                if (getStep() <= 1) {
                    return cellAt(rangeB.day + monthStartDays[rangeB.month]);
                }
                return cellAt((int) ((Math.floor(rangeB.serial) - Math.floor(rangeA.serial))
                        / getStep()) + 1);
            case 5:
                return cellAt(rangeB.month);
            case 6:
                // Quarter from month: months 1, 4, 7 and 10 give 1, 2, 3 and 4.
                return cellAt((rangeB.month + 2) / 3);
        }
        return null;
    }

    @Override
    protected void releaseSeries() {
        // Works on the forward context, or on the other one when not forward. Each cell chained
        // after it through getNextCalc is put back on the worksheet, then the context is unlinked,
        // hidden and left without an owner.
        Cell filler = (isForward()) ? calcContext() : otherContext();
        Worksheet sheet = filler.getWorksheet();
        filler.clearRanges();
        Cell remnant = filler.getChild().getNextCalc();
        while (remnant != null) {
            sheet.insertCell(remnant);
            remnant = remnant.getChild().getNextCalc();
        }
        filler.setLinked(false);
        filler.setVisible(false);
        filler.setOwner(null);
    }
}
