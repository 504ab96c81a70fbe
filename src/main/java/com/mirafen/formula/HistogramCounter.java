/*
 * Counts values into bins whose upper bounds come from a second range, and writes the counts as
 * one column in the order the bounds were given, plus a last row for values above every bound.
 * setup turns the bounds range's grid into four working rows, sorts one copy of the bounds and
 * attaches itself to the context. accumulate then bins each value, and writeResult maps the counts
 * of the sorted bins back to input order. reset clears only the sample count, not the bin counts.
 */
package com.mirafen.formula;

import com.mirafen.core.CellValue;

/**
 * Counts values into bins.
 * <p>
 * The second argument supplies the bin upper bounds. Each value is counted in
 * the first bin whose bound covers it; values above every bound are counted in
 * an extra last bin.
 */
class HistogramCounter extends Accumulator2
{
    ValueCollector accumulator = new ValueCollector();
    int sampleCount;
    int binCount;
    Cell startBr;
    Cell endBr;
    CellValue[] binCounts;
    CellValue[] binUpperBounds;
    /**
     * Keeps the bounds in their input order, while binUpperBounds is sorted, so results can be
     * placed back by value.
     */
    CellValue[] binKeys;
    CellValue[] binResults;
    /**
     * Initializes the object instance.
     */
    public void setup
                (EvalContext context, Cell[] ranges, int start)
    {
        startBr = ranges[start];
        endBr = ranges[start + 1];
        endBr.prepare();
        accumulator.collectFrom(context, ranges, start + 1, 1);
        binCount = endBr.grid.getWidth();
        if (binCount > 0)
        {
            // Each row gets binCount+1 columns, the last column being the overflow bin; rows 0 to
            // 3 hold counts, sorted bounds, input-order bounds and results.
            endBr.grid.resize(4, binCount + 1);
            endBr.grid.resize(2, binCount + 1);
            binCounts = endBr.grid.getRow(0);
            binUpperBounds = endBr.grid.getRow(1);
            binKeys = endBr.grid.getRow(2);
            binResults = endBr.grid.getRow(3);
            for (int i = 0; i < binCount; i++)
            {
                // Row 0 still holds the bounds as read, so they are copied out before it is zeroed
                // for counting.
                binUpperBounds[i].setNumber(binCounts[i].number);
                binKeys[i].number = binCounts[i].number;
                binCounts[i].number = 0.0;
                binResults[i].number = 0.0;
            }
            binCounts[binCount].number = 0.0;
            binResults[binCount].number = 0.0;
            BaseFunction.sortValues(endBr.grid.getRow(1), binCount, 
                    false);
            context.attach(this, 1, start);
        }
    }

    @Override
    void reset()
    {
        sampleCount = 0;
    }

    @Override
    void accumulate(double value)
    {
        sampleCount++;
        int bin = 0;
        while (bin < binCount)
        {
            // Takes the first bound the value does not exceed, so the result depends on the order
            // sortValues leaves in row 1.
            if (value <= binUpperBounds[bin].number)
            {
                binCounts[bin].number += 1.0;
                break;
            }
            bin++;
        }
        if (bin == binCount)
        {
            // use the last bin as default
            binCounts[bin].number += 1.0;
        }
    }

    @Override
    void writeResult(Cell result)
    {
        if (!result.isError())
        {
            if (sampleCount <= 0)
            {
                // Error code 6 is set when no value was accumulated.
                result.setError((short) 6);
            }
            else
            {
                // Example: bounds 5,2 sort to 2,5 while keys stay 5,2; values 1,4,9 count once in
                // bin 2, once in bin 5 and once in overflow, so results become 1 at key 5, 1 at
                // key 2 and 1 overflow.
                for (int i = 0; i < binCount; i++)
                {
                    if (binCounts[i].number <= 0.0)
                        continue;
                    double num =
                        binUpperBounds[i].number;
                    for (int j = 0; j < binCount; j++)
                    {
                        if (binKeys[j].number == num)
                        {
                            binResults[j].number =
                                binCounts[i].number;
                            break;
                        }
                    }
                }
                binResults[binCount].number = binCounts[binCount].number;
                result.resize(binCount + 1, 1);
                for (int i = 0; i <= binCount; i++)
                {
                    result.grid.getCell(i, 0).setNumber(binResults[i].number);
                }
            }
        }
    }
}
