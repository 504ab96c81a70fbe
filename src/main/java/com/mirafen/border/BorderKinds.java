/*
 * Declares shared border constants: twelve BorderCounter flags for sides, diagonals and side
 * groups, and three LineKind tags with codes 0, 1 and 2 for thin, medium and thick lines. As
 * interface fields they are static final, so every implementer sees the same objects.
 */
package com.mirafen.border;

public interface BorderKinds extends com.mirafen.core.Flagged {

    BorderCounter borderTop = new BorderCounter();
    BorderCounter borderLeft = new BorderCounter();
    BorderCounter borderBottom = new BorderCounter();
    BorderCounter borderRight = new BorderCounter();
    BorderCounter borderDiagonal = new BorderCounter();
    BorderCounter borderDiagonalUp = new BorderCounter();
    BorderCounter borderDiagonalDown = new BorderCounter();
    BorderCounter borderHorizontal = new BorderCounter();
    BorderCounter borderVertical = new BorderCounter();
    BorderCounter borderOuter = new BorderCounter();
    BorderCounter borderInner = new BorderCounter();
    BorderCounter borderAll = new BorderCounter();
    LineKind lineThin = new LineKind((short) 0);
    LineKind lineMedium = new LineKind((short) 1);
    LineKind lineThick = new LineKind((short) 2);

    public static final class LineKind extends com.mirafen.core.TypeTag {

        public LineKind(short word0) {
            super(word0);
        }
    }

    public static final class BorderCounter extends com.mirafen.core.Flagged.Flag {

        @Override
        public int getBitIndex() {
            // Returns the class-wide count and then increments it, so each call on any instance
            // gives the next integer: 0, then 1, then 2.
            return count++;
        }

        private static int count = 0;

    }

}
