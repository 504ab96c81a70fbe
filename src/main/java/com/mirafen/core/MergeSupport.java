package com.mirafen.core;

/**
 * The operations of the merge modes of MergePolicy on single members.
 */
public final class MergeSupport {

    private MergeSupport() {
    }

    /**
     * The first value is taken over as it is, so both owners share one instance.
     */
    public static CellValue share(CellValue first, EvalContext context) {
        return first;
    }

    /**
     * Releases a member that a merge dropped.
     */
    public static void release(CellResource dropped, EvalContext context) {
        CopyUtil.release(dropped, context);
    }

    public static void link(CellRef first, CellRef second, EvalContext context) {
        if (first != null) {
            first.link(second, context);
        }
    }

    /**
     * Copies first into second; a missing second is made by cloning first, and a missing first
     * clears second.
     */
    public static CellNode copy(CellNode first, CellNode second, EvalContext context) {
        if (second == null) {
            return first != null ? (CellNode) first.clone(context) : null;
        }
        if (first == null) {
            second.clear();
        } else {
            second.copy(first, context);
        }
        return second;
    }

    /**
     * A copy of the reference that is not linked to the original.
     */
    public static CellRef detach(CellRef first, EvalContext context) {
        return first != null ? (CellRef) first.clone(context) : null;
    }

    public static int[] copyArray(int[] array) {
        return array != null ? (int[]) array.clone() : null;
    }
}
