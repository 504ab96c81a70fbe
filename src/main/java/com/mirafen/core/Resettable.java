package com.mirafen.core;

public interface Resettable extends Owner, Copyable {
    public static class ResettableStrategy extends OwnerStrategy implements NodeArray.ArrayCopyHandler {

        /**
         * Fills dest with copies of the elements of src: shared copies when the context is shared,
         * otherwise new instances where dest does not already hold the element's copy.
         *
         * @param src       the source array
         * @param dest      the destination array
         * @param len       the length of the arrays
         * @param stor      the object store helper array
         * @param start     the first node to copy
         * @param copyinfo  information about the copy itself
         */
        public void allocateElements(Object[] src, Object[] dest, int len, ObjectStore stor, int start, EvalContext copyinfo) {
            Resettable[] srcr = (Resettable[]) src;
            Resettable[] destr = (Resettable[]) dest;
            // Shared contexts replace every slot with a shared copy. The destination's current
            // contents are not consulted.
            if (copyinfo != null && copyinfo.isShared()) {
                for (int i = 0; i < len; i++) {
                    dest[i] = CopyUtil.sharedCopy(srcr[i], copyinfo);
                }
            } else {
                for (int i = 0; i < len; ++i) {
                    Resettable n = srcr[i];
                    if (n == null) {
                        destr[i] = null;
                    } else {
                        // A new instance is made only when dest does not already hold the
                        // element's copyFor result; an existing match is kept.
                        if (destr[i] != n.copyFor(copyinfo)) {
                            dest[i] = n.newInstance(copyinfo);
                        }
                    }
                }
            }
        }

        // Creates the copies, then copies each element's contents into them.
        public void copyElements(Object[] src, Object[] dest, int len, ObjectStore stor, int start, EvalContext copyinfo) {
            // Must run first: the loop below calls copy on the destination slots it fills. Null
            // source slots are skipped there.
            allocateElements(src, dest, len, stor, start, copyinfo);
            Resettable[] srcr = (Resettable[]) src;
            Resettable[] destr = (Resettable[]) dest;
            for (int i = 0; i < len; ++i) {
                Resettable n = srcr[i];
                if (n != null) {
                    destr[i].copy(n, copyinfo);
                }
            }
        }
    }

    static ResettableStrategy s_arrayStrategy = new ResettableStrategy();
}
