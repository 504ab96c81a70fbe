package com.mirafen.formula;

import com.mirafen.core.Composite;

/**
 * Common base of the formula engine's copyable objects (contexts, builders, operators). It also
 * holds the payload sizes of the stored formula tokens, which RecordBuffer reads to step over a
 * token: compactSizes by token id (0..127, the class bits included), extendedSizes by the high
 * byte of an extended id. -1 marks a token whose size is read from its payload.
 */
public class Base extends Composite {
    static final int[] compactSizes = new int[128];
    static final int[] extendedSizes = new int[256];

    static {
        int[] sizes = new int[32];
        sizes[0x01] = 4; // tExp
        sizes[0x02] = 4; // tTbl
        sizes[0x17] = -1; // tStr
        sizes[0x18] = -1; // tExtended
        sizes[0x19] = -1; // tAttr
        sizes[0x1C] = 1; // tErr
        sizes[0x1D] = 1; // tBool
        sizes[0x1E] = 2; // tInt
        sizes[0x1F] = 8; // tNum
        System.arraycopy(sizes, 0, compactSizes, 0, 32);
        // operand and function tokens: the same size in the reference, value and array class
        int[] classed = new int[32];
        classed[0x00] = 7; // tArray
        classed[0x01] = 2; // tFunc
        classed[0x02] = 3; // tFuncVar
        classed[0x03] = 4; // tName
        classed[0x04] = 4; // tRef
        classed[0x05] = 8; // tArea
        classed[0x06] = 6; // tMemArea
        classed[0x07] = 6; // tMemErr
        classed[0x08] = 6; // tMemNoMem
        classed[0x09] = 2; // tMemFunc
        classed[0x0A] = 4; // tRefErr
        classed[0x0B] = 8; // tAreaErr
        classed[0x0C] = 4; // tRefN
        classed[0x0D] = 8; // tAreaN
        classed[0x19] = 6; // tNameX
        classed[0x1A] = 6; // tRef3d
        classed[0x1B] = 10; // tArea3d
        classed[0x1C] = 6; // tRefErr3d
        classed[0x1D] = 10; // tAreaErr3d
        for (int cls = 1; cls <= 3; cls++) {
            System.arraycopy(classed, 0, compactSizes, cls * 32, 32);
        }
        java.util.Arrays.fill(extendedSizes, -1);
    }

    /** The array, or a longer copy of it (needed plus extra slots) when it is shorter than needed. */
    protected static Object[] checkSize(Class<?> type, Object[] array, int needed, int extra) {
        if (array.length >= needed) {
            return array;
        }
        Object[] grown = (Object[]) java.lang.reflect.Array.newInstance(type, needed + Math.max(extra, 4));
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }
}
