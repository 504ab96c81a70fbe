/*
 * Two flag constants whose bit index comes from one static counter shared by every IdAllocator and
 * advanced on each getBitIndex call.
 */
package com.mirafen.sheet;

import com.mirafen.core.Flagged;

/**
 * Types for shape identification.
 */
public interface ShapeIdType extends Flagged {
    final class IdAllocator extends Flagged.Flag {
        private static int counter = 0;

        @Override
        public int getBitIndex() {
            return counter++;
        }
    }

    IdAllocator ANY_ID = new IdAllocator();
    IdAllocator FIXED_ID = new IdAllocator();
}
