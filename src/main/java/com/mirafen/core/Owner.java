package com.mirafen.core;

public interface Owner extends CellSink {
    static OwnerStrategy s_arrayStrategy = new OwnerStrategy();

    public boolean hasValue(EvalContext ctx);

    Owner copyFor(EvalContext info);

    /**
     * Same as copyFor; implementors that keep their own resolve override it.
     */
    default Owner resolve(EvalContext info) {
        return copyFor(info);
    }

    void assignFrom(Owner owner, EvalContext info);

    public static class OwnerStrategy extends ValueArray.DefaultDisposeFilter {

        /**
         * Copies each element with copyFor; null elements stay null.
         *
         * @param src   The source array.
         * @param dest  The destination array.
         * @param len   The number of elements in the array.
         * @param stor  An object storage helper array.
         * @param start The first element to copy.
         * @param ctx   Information about the copy operation.
         */
        public void copyElements(Object[] src, Object[] dest, int len, ObjectStore stor, int start, EvalContext ctx) {
            // src must be an Owner[] at runtime. stor and start are not consulted; copying always
            // begins at index 0.
            Owner[] sv = (Owner[]) src;
            for (int i = 0; i < len; i++) {
                Owner v = sv[i];
                // Null stays null; every other element is replaced by its copyFor result for ctx.
                dest[i] = (v == null) ? null : v.copyFor(ctx);
            }
        }
    }
}
