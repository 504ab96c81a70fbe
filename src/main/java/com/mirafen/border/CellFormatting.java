/*
 * Declares the query and setter surface of a cell format and its shared constants: five
 * ChangeCounter mode flags, seventeen FormatKind constants for codes 2 to 18, and two
 * SelectionState tags. As interface fields these are static final, so all implementations share
 * the same objects and can compare them by reference.
 */
package com.mirafen.border;

public interface CellFormatting extends com.mirafen.core.Flagged {
    PaletteColor getForeground();

    PaletteColor getBackground();

    CellFormatting.FormatKind getFormatKind();

    boolean isTransparentBackground();

    boolean isNoneState();

    void setBackground(PaletteColor c1);

    void clearFormat();

    ChangeCounter modeDirty = new ChangeCounter();
    ChangeCounter modeForeground = new ChangeCounter();
    ChangeCounter modeBackground = new ChangeCounter();
    ChangeCounter modeFormat = new ChangeCounter();
    ChangeCounter modeFlag = new ChangeCounter();
    FormatKind formatCode18 = new FormatKind((short) 18);
    FormatKind formatCode17 = new FormatKind((short) 17);
    FormatKind formatCode4 = new FormatKind((short) 4);
    FormatKind formatCode16 = new FormatKind((short) 16);
    FormatKind formatCode2 = new FormatKind((short) 2);
    FormatKind formatCode3 = new FormatKind((short) 3);
    FormatKind formatCode7 = new FormatKind((short) 7);
    FormatKind formatCode5 = new FormatKind((short) 5);
    FormatKind formatCode8 = new FormatKind((short) 8);
    FormatKind formatCode6 = new FormatKind((short) 6);
    FormatKind formatCode13 = new FormatKind((short) 13);
    FormatKind formatCode11 = new FormatKind((short) 11);
    FormatKind formatCode14 = new FormatKind((short) 14);
    FormatKind formatCode12 = new FormatKind((short) 12);
    FormatKind formatCode9 = new FormatKind((short) 9);
    FormatKind formatCode15 = new FormatKind((short) 15);
    FormatKind formatCode10 = new FormatKind((short) 10);
    /**
     * These two carry no code and are told apart only by identity.
     */
    SelectionState stateSet = new SelectionState();
    SelectionState stateNone = new SelectionState();

    public static final class FormatKind extends com.mirafen.core.TypeTag {
        public FormatKind(short s1) {
            super(s1);
        }
    }

    public static final class SelectionState extends com.mirafen.core.TypeTag {
    }

    public static final class ChangeCounter extends com.mirafen.core.Flagged.Flag {
        @Override
        public int getBitIndex() {
            // Returns the class-wide count and then increments it, so every call on any
            // ChangeCounter yields a new index: 0, then 1, then 2.
            return count++;
        }

        private static int count = 0;
    }

}
