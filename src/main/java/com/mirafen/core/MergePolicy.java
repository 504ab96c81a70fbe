/*
 * Picks how two values of a member are combined during evaluation. A MergePolicy is one of six
 * fixed singletons built in the static block, and each maps an operation (read, write, insert,
 * remove, or the context-dependent modeFor) to a MergeMode constant. A caller gets a policy from a
 * static accessor and picks the mode for the operation at hand. It then calls that mode's merge,
 * which returns the combined value, or mergeInto or mergeDispatch, which update the second
 * argument in place. Modes differ in whether they return the first or second argument, copy or
 * share the first, release the second or link references, and some throw
 * UnsupportedOperationException for kinds they reject.
 */
package com.mirafen.core;

/**
 * The constructor is private, so the anonymous subclasses in the static block are the only
 * possible instances and callers compare or reuse them as singletons.
 */
public abstract class MergePolicy {
    /**
     * These six fields are assigned once in the static initializer and are read only through the
     * accessors below.
     */
    private static MergePolicy ALWAYS_SHARED;
    private static MergePolicy DEFAULT_POLICY;
    private static MergePolicy BORROWED_POLICY;
    private static MergePolicy COPY_ON_WRITE_POLICY;
    private static MergePolicy NONE_POLICY;
    private static MergePolicy TRANSIENT_POLICY;

    /**
     * A MergeMode is a fixed strategy object with one merge overload per value kind. The
     * constructor is private, so the constants declared here are the complete set.
     */
    public abstract static class MergeMode {
        /**
         * When true, the inherited primitive and Object merges return the first argument (an int
         * array is copied first); when false they return the second. Only COPY_DEEP and KEEP_FIRST
         * set it.
         */
        private final boolean borrowed;
        /**
         *Merge mode that takes the first parameter as the result.
         */
        static final MergeMode SHARE_FIRST = new MergeMode(false) {
            @Override
            public CellValue merge(CellValue first, CellValue second, EvalContext context) {
                // The second value is handed to release before the shared first one is returned,
                // so the caller must not keep using the second after this call.
                MergeSupport.release((CellResource) second, context);
                return MergeSupport.share(first, context);
            }

            @Override
            public CellRef merge(CellRef first, CellRef second, EvalContext context) {
                // CellRef members cannot be merged by sharing, so this kind is rejected outright.
                throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
            }

            @Override
            public CellNode merge(CellNode first, CellNode second, EvalContext context) {
                MergeSupport.release((CellResource) second, context);
                return (CellNode) MergeSupport.share((CellValue) first, context);
            }

            @Override
            public SharedObjectOps merge(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                // The result is always the second object when it exists, filled in from the first.
                // When second is null a fresh copy of first is made; when first is null, second is
                // emptied and returned. Null with null gives null.
                if (second == null) {
                    second = first != null ? (SharedObjectOps) first.newCopy(context) : null;
                } else if (first == null) {
                    second.clear();
                } else {
                    // copyInto writes first's contents into the existing second object, so callers
                    // holding a reference to second see the update.
                    second.copyInto(first, context);
                }
                return second;
            }

            @Override
            public void mergeInto(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                // When first is non-null the code calls second.copyInto directly, so second must
                // not be null in that case. When both are null nothing happens.
                if (first != null) {
                    second.copyInto(first, context);
                } else if (second != null) {
                    second.clear();
                }
            }

            @Override
            public void mergeDispatch(CellSlice first, CellSlice second, EvalContext context) {
                // The slice is cast to SharedObjectOps, so a CellSlice that is not also a
                // SharedObjectOps fails here with a ClassCastException.
                this.mergeInto((SharedObjectOps) first, (SharedObjectOps) second, context);
            }
        };
        /**
         *Merge mode that always take the second parameter as the result.
         */
        static final MergeMode TAKE_SECOND = new MergeMode(false) {
            @Override
            public CellValue merge(CellValue first, CellValue second, EvalContext context) {
                return second;
            }

            @Override
            public CellRef merge(CellRef first, CellRef second, EvalContext context) {
                throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
            }

            @Override
            public CellNode merge(CellNode first, CellNode second, EvalContext context) {
                // Links the first reference to the second before returning the second. Both nodes
                // are cast to CellRef, so a node that is not also a CellRef fails here.
                MergeSupport.link((CellRef) first, (CellRef) second, context);
                return second;
            }

            @Override
            public SharedObjectOps merge(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                return second;
            }

            // The in-place variant is a no-op: taking the second value means the second already
            // holds the result.
            @Override
            public void mergeInto(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
            }

            @Override
            public void mergeDispatch(CellSlice first, CellSlice second, EvalContext context) {
                // Unlike merge, the dispatch path links only when first exists. A null first
                // leaves second untouched.
                if (first != null) {
                    first.link(second, context);
                }
            }
        };
        /**
         * borrowed is true here, so inherited primitive merges keep the first value. For example,
         * merge(3, 7) gives 3, and an int array argument comes back as a copy from
         * MergeSupport.copyArray rather than the same array.
         */
        static final MergeMode COPY_DEEP = new MergeMode(true) {
            @Override
            public CellValue merge(CellValue first, CellValue second, EvalContext context) {
                // copy fills the existing second value from first. A null second stays null and is
                // returned, and first is not copied anywhere.
                if (second != null) {
                    second.copy(first, context);
                }
                return second;
            }

            @Override
            public CellRef merge(CellRef first, CellRef second, EvalContext context) {
                throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
            }

            @Override
            public CellNode merge(CellNode first, CellNode second, EvalContext context) {
                return MergeSupport.copy(first, second, context);
            }

            @Override
            public SharedObjectOps merge(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                if (second == null) {
                    // Uses clone where SHARE_FIRST uses newCopy. Otherwise the same three cases
                    // apply: create from first, clear second, or fill second from first.
                    second = first != null ? (SharedObjectOps) first.clone(context) : null;
                } else if (first == null) {
                    second.clear();
                } else {
                    second.copy(first, context);
                }
                return second;
            }

            @Override
            public void mergeInto(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                if (first != null) {
                    second.copy(first, context);
                } else if (second != null) {
                    second.clear();
                }
            }

            @Override
            public void mergeDispatch(CellSlice first, CellSlice second, EvalContext context) {
                this.mergeInto((SharedObjectOps) first, (SharedObjectOps) second, context);
            }

            public void mergeInto(CellValue first, CellValue second, EvalContext context) {
                // The base CellValue mergeInto does nothing, so this call has no effect before the
                // copy below.
                super.mergeInto(first, second, context);
                if (first != null) {
                    second.copy(first, context);
                } else if (second != null) {
                    second.clear();
                }
            }

            public void mergeInto(CellRef first, CellRef second, EvalContext context) {
                // Falls through to the base behaviour, which links first to second when first is
                // non-null.
                super.mergeInto(first, second, context);
            }

            public void mergeInto(CellNode first, CellNode second, EvalContext context) {
                // The base CellNode mergeInto runs first, so the node is linked to second and then
                // second's contents are overwritten by copy. Swapping these steps would change
                // which state the link observes.
                super.mergeInto(first, second, context);
                if (first != null) {
                    second.copy(first, context);
                } else if (second != null) {
                    second.clear();
                }
            }
        };
        /**
         * Every primitive, Object, CellValue and in-place value, ref and node merge throws here.
         * Only reference detaching and the SharedObjectOps paths do work.
         */
        static final MergeMode DISPATCH_ONLY = new MergeMode(false) {
            public Object merge(Object first, Object second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            public boolean merge(boolean first, boolean second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            public short merge(short first, short second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            public int merge(int first, int second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            public double merge(double first, double second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            public int[] merge(int[] first, int[] second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            public CellValue merge(CellValue first, CellValue second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            public CellRef merge(CellRef first, CellRef second, EvalContext context) {
                // Returns a detached form of first and ignores second completely.
                return MergeSupport.detach(first, context);
            }

            public CellNode merge(CellNode first, CellNode second, EvalContext context) {
                // The node is treated as a CellRef and the detached result is cast back to
                // CellNode. Both casts must hold for the call to succeed.
                return (CellNode) MergeSupport.detach((CellRef) first, context);
            }

            public SharedObjectOps merge(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                if (second == null) {
                    // Same three cases as the other SharedObjectOps merges, but built on
                    // createDetached and assignFrom.
                    second = first != null ? (SharedObjectOps) first.createDetached(context) : null;
                } else if (first == null) {
                    second.clear();
                } else {
                    second.assignFrom(first, context);
                }
                return second;
            }

            public void mergeInto(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                if (first != null) {
                    second.assignFrom(first, context);
                } else if (second != null) {
                    second.clear();
                }
            }

            public void mergeDispatch(CellSlice first, CellSlice second, EvalContext context) {
                this.mergeInto((SharedObjectOps) first, (SharedObjectOps) second, context);
            }

            public void mergeInto(CellValue first, CellValue second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            public void mergeInto(CellRef first, CellRef second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            public void mergeInto(CellNode first, CellNode second, EvalContext context) {
                throw new UnsupportedOperationException();
            }
        };
        /**
         * borrowed is true, and merge(int[]) is overridden to return first itself rather than a
         * copy. The first value wins for every kind, and the second is released where it is a
         * resource.
         */
        static final MergeMode KEEP_FIRST = new MergeMode(true) {
            @Override
            public int[] merge(int[] first, int[] second, EvalContext context) {
                return first;
            }

            @Override
            public CellValue merge(CellValue first, CellValue second, EvalContext context) {
                // The discarded second value is released before first is returned, so ownership of
                // second ends here.
                MergeSupport.release((CellResource) second, context);
                return first;
            }

            @Override
            public CellRef merge(CellRef first, CellRef second, EvalContext context) {
                MergeSupport.release((CellResource) second, context);
                return first;
            }

            @Override
            public CellNode merge(CellNode first, CellNode second, EvalContext context) {
                MergeSupport.release((CellResource) second, context);
                return first;
            }

            @Override
            public SharedObjectOps merge(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                if (second == null) {
                    // With no second object the first object itself becomes the result, with no
                    // copy made, so both slots share one instance afterwards.
                    second = first;
                } else if (first == null) {
                    second.clear();
                } else {
                    // mergeFrom combines first into the existing second rather than overwriting
                    // it, unlike copy or assignFrom in the other modes.
                    second.mergeFrom(first, context);
                }
                return second;
            }

            @Override
            public void mergeInto(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                if (first != null) {
                    second.mergeFrom(first, context);
                } else if (second != null) {
                    second.clear();
                }
            }

            @Override
            public void mergeDispatch(CellSlice first, CellSlice second, EvalContext context) {
                this.mergeInto((SharedObjectOps) first, (SharedObjectOps) second, context);
            }

            // These in-place overloads are empty and override the base linking behaviour. Keeping
            // the first value needs no change to the second.
            public void mergeInto(CellValue first, CellValue second, EvalContext context) {
            }

            public void mergeInto(CellRef first, CellRef second, EvalContext context) {
            }

            public void mergeInto(CellNode first, CellNode second, EvalContext context) {
            }
        };
        /**
         * Returns the second value for every kind without releasing anything. In-place merges on
         * objects and values do nothing.
         */
        static final MergeMode KEEP_SECOND = new MergeMode(false) {
            @Override
            public CellValue merge(CellValue first, CellValue second, EvalContext context) {
                return second;
            }

            @Override
            public CellRef merge(CellRef first, CellRef second, EvalContext context) {
                return second;
            }

            @Override
            public CellNode merge(CellNode first, CellNode second, EvalContext context) {
                return second;
            }

            @Override
            public SharedObjectOps merge(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                return second;
            }

            @Override
            public void mergeInto(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
            }

            @Override
            public void mergeDispatch(CellSlice first, CellSlice second, EvalContext context) {
                // Only the dispatch path acts: the two slices are cast to CellRef and linked
                // through MergeSupport.
                MergeSupport.link((CellRef) first, (CellRef) second, context);
            }

            public void mergeInto(CellValue first, CellValue second, EvalContext context) {
            }

            public void mergeInto(CellRef first, CellRef second, EvalContext context) {
            }

            public void mergeInto(CellNode first, CellNode second, EvalContext context) {
            }
        };
        /**
         * A full no-op mode. Each merge returns the second argument unchanged, and each in-place
         * variant and dispatch leaves both arguments alone.
         */
        static final MergeMode IGNORE = new MergeMode(false) {
            @Override
            public CellValue merge(CellValue first, CellValue second, EvalContext context) {
                return second;
            }

            @Override
            public CellRef merge(CellRef first, CellRef second, EvalContext context) {
                return second;
            }

            @Override
            public CellNode merge(CellNode first, CellNode second, EvalContext context) {
                return second;
            }

            @Override
            public SharedObjectOps merge(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                return second;
            }

            @Override
            public void mergeInto(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
            }

            @Override
            public void mergeDispatch(CellSlice first, CellSlice second, EvalContext context) {
            }

            public void mergeInto(CellValue first, CellValue second, EvalContext context) {
            }

            public void mergeInto(CellRef first, CellRef second, EvalContext context) {
            }

            public void mergeInto(CellNode first, CellNode second, EvalContext context) {
            }
        };
        /**
         * Every returning merge, plus the SharedObjectOps in-place merge and dispatch, throws
         * UnsupportedOperationException. The value, ref and node in-place overloads below are the
         * exceptions.
         */
        static final MergeMode FORBID = new MergeMode(false) {
            @Override
            public CellValue merge(CellValue first, CellValue second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            @Override
            public CellRef merge(CellRef first, CellRef second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            @Override
            public CellNode merge(CellNode first, CellNode second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            @Override
            public SharedObjectOps merge(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void mergeInto(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void mergeDispatch(CellSlice first, CellSlice second, EvalContext context) {
                throw new UnsupportedOperationException();
            }

            // The in-place CellValue merge is allowed here and does nothing.
            public void mergeInto(CellValue first, CellValue second, EvalContext context) {
            }

            public void mergeInto(CellRef first, CellRef second, EvalContext context) {
                // Links only a reference that exists and is not yet linked, so a second call with
                // a different target keeps the first link.
                if (first != null && !first.isLinked(context)) {
                    first.link(second, context);
                }

            }

            public void mergeInto(CellNode first, CellNode second, EvalContext context) {
                // Nodes are handled as references. The cast requires the node to also be a
                // CellRef.
                this.mergeInto((CellRef) first, (CellRef) second, context);
            }
        };
        /**
         * Returns the second value for every kind. Most paths also pass the second value to
         * release, but the CellRef merge and CellRef mergeInto do not.
         */
        static final MergeMode SHARE_SECOND = new MergeMode(false) {
            @Override
            public CellValue merge(CellValue first, CellValue second, EvalContext context) {
                MergeSupport.release((CellResource) second, context);
                return second;
            }

            @Override
            public CellRef merge(CellRef first, CellRef second, EvalContext context) {
                return second;
            }

            @Override
            public CellNode merge(CellNode first, CellNode second, EvalContext context) {
                MergeSupport.release((CellResource) second, context);
                return second;
            }

            @Override
            public SharedObjectOps merge(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                MergeSupport.release((CellResource) second, context);
                return second;
            }

            @Override
            public void mergeInto(SharedObjectOps first, SharedObjectOps second, EvalContext context) {
                MergeSupport.release((CellResource) second, context);
            }

            @Override
            public void mergeDispatch(CellSlice first, CellSlice second, EvalContext context) {
                MergeSupport.release((CellResource) second, context);
            }

            public void mergeInto(CellValue first, CellValue second, EvalContext context) {
                MergeSupport.release((CellResource) second, context);
            }

            public void mergeInto(CellRef first, CellRef second, EvalContext context) {
            }

            public void mergeInto(CellNode first, CellNode second, EvalContext context) {
                MergeSupport.release((CellResource) second, context);
            }
        };

        /**
         * Fallback for any kind without its own overload. The borrowed flag picks the result, for
         * example an IGNORE merge of A and B gives B, while KEEP_FIRST gives A.
         */
        public Object merge(Object obj1, Object obj2, EvalContext context) {
            return this.borrowed ? obj1 : obj2;
        }

        public boolean merge(boolean b1, boolean b2, EvalContext context) {
            return this.borrowed ? b1 : b2;
        }

        public short merge(short n1, short n2, EvalContext context) {
            return this.borrowed ? n1 : n2;
        }

        public int merge(int n1, int n2, EvalContext context) {
            return this.borrowed ? n1 : n2;
        }

        public double merge(double d1, double d2, EvalContext context) {
            return this.borrowed ? d1 : d2;
        }

        /**
         * When borrowed, the result is a separate array from MergeSupport.copyArray, so later
         * writes to the result do not reach array1. Otherwise array2 is returned as is.
         */
        public int[] merge(int[] array1, int[] array2, EvalContext context) {
            return this.borrowed ? MergeSupport.copyArray(array1) : array2;
        }

        /**
         * Every mode must decide these four returning merges itself; there is no borrowed-based
         * default for them.
         */
        public abstract CellValue merge(CellValue first, CellValue second, EvalContext context);

        public abstract CellRef merge(CellRef first, CellRef second, EvalContext context);

        public abstract CellNode merge(CellNode first, CellNode second, EvalContext context);

        public abstract SharedObjectOps merge(SharedObjectOps first, SharedObjectOps second, EvalContext context);

        /**
         * In-place variant: it returns nothing and must leave the merged state in second.
         */
        public abstract void mergeInto(SharedObjectOps first, SharedObjectOps second, EvalContext context);

        /**
         * Entry point for slices. Several modes cast the slices to SharedObjectOps and delegate to
         * mergeInto, while others link, release or ignore them.
         */
        public abstract void mergeDispatch(CellSlice first, CellSlice second, EvalContext context);

        /**
         * By default an in-place value merge does nothing. COPY_DEEP, DISPATCH_ONLY and
         * SHARE_SECOND override it.
         */
        public void mergeInto(CellValue a, CellValue b, EvalContext ctx) {
        }

        /**
         * By default a reference is merged in place by linking a to b. A null a is skipped, and b
         * may be null as far as this code checks.
         */
        public void mergeInto(CellRef a, CellRef b, EvalContext ctx) {
            if (a != null) {
                a.link(b, ctx);
            }

        }

        public void mergeInto(CellNode a, CellNode b, EvalContext ctx) {
            if (a != null) {
                a.link(b, ctx);
            }

        }

        /**
         * Members of no mergeable kind (a book, a listener set) keep their own instance, so the
         * in-place merge leaves b as it is.
         */
        public void mergeInto(Object a, Object b, EvalContext ctx) {
        }

        /**
         * Only the constants above call this, each fixing whether the primitive fallbacks favour
         * the first or the second argument.
         */
        private MergeMode(boolean borrowed) {
            this.borrowed = borrowed;
        }
    }

    static {
        // Reports isShared true. Every mode it returns is the same as in DEFAULT_POLICY, so the
        // two differ only in that flag.
        ALWAYS_SHARED = new MergePolicy() {
            public boolean isShared() {
                return true;
            }

            public MergeMode getReadMode() {
                return MergeMode.TAKE_SECOND;
            }

            public MergeMode modeFor(EvalContext context) {
                // The mode depends on the context at call time. In copy mode values are shared
                // from the first argument, otherwise the second is taken, so the same policy can
                // yield different modes for the same member.
                return context.isCopyMode() ? MergeMode.SHARE_FIRST : MergeMode.TAKE_SECOND;
            }

            public MergeMode getInsertMode() {
                return MergeMode.SHARE_FIRST;
            }

            public MergeMode getRemoveMode() {
                return MergeMode.IGNORE;
            }

            public MergeMode getWriteMode() {
                // Writes are refused through FORBID in this policy, as they are in DEFAULT_POLICY,
                // BORROWED_POLICY and COPY_ON_WRITE_POLICY.
                return MergeMode.FORBID;
            }
        };
        DEFAULT_POLICY = new MergePolicy() {
            public MergeMode getReadMode() {
                return MergeMode.TAKE_SECOND;
            }

            public MergeMode modeFor(EvalContext context) {
                return context.isCopyMode() ? MergeMode.SHARE_FIRST : MergeMode.TAKE_SECOND;
            }

            public MergeMode getInsertMode() {
                return MergeMode.SHARE_FIRST;
            }

            public MergeMode getRemoveMode() {
                return MergeMode.IGNORE;
            }

            public MergeMode getWriteMode() {
                return MergeMode.FORBID;
            }
        };
        // Reports isBorrowed true. modeFor ignores the context and always gives TAKE_SECOND, and
        // removal uses KEEP_SECOND, which links slices.
        BORROWED_POLICY = new MergePolicy() {
            public boolean isBorrowed() {
                return true;
            }

            public MergeMode getReadMode() {
                return MergeMode.TAKE_SECOND;
            }

            public MergeMode modeFor(EvalContext context) {
                return MergeMode.TAKE_SECOND;
            }

            public MergeMode getInsertMode() {
                return MergeMode.TAKE_SECOND;
            }

            public MergeMode getRemoveMode() {
                return MergeMode.KEEP_SECOND;
            }

            public MergeMode getWriteMode() {
                return MergeMode.FORBID;
            }
        };
        // Reports isCopied true. In copy mode and on insert, values are deep-copied through
        // COPY_DEEP, and removal goes through DISPATCH_ONLY, which detaches references.
        COPY_ON_WRITE_POLICY = new MergePolicy() {
            public boolean isCopied() {
                return true;
            }

            public MergeMode getReadMode() {
                return MergeMode.TAKE_SECOND;
            }

            public MergeMode modeFor(EvalContext context) {
                return context.isCopyMode() ? MergeMode.COPY_DEEP : MergeMode.TAKE_SECOND;
            }

            public MergeMode getInsertMode() {
                return MergeMode.COPY_DEEP;
            }

            public MergeMode getRemoveMode() {
                return MergeMode.DISPATCH_ONLY;
            }

            public MergeMode getWriteMode() {
                return MergeMode.FORBID;
            }
        };
        // Keeps the first value for read, insert, remove and modeFor alike, and ignores writes.
        // None of the four flags is overridden.
        NONE_POLICY = new MergePolicy() {
            public MergeMode getReadMode() {
                return MergeMode.KEEP_FIRST;
            }

            public MergeMode modeFor(EvalContext context) {
                return MergeMode.KEEP_FIRST;
            }

            public MergeMode getInsertMode() {
                return MergeMode.KEEP_FIRST;
            }

            public MergeMode getRemoveMode() {
                return MergeMode.KEEP_FIRST;
            }

            public MergeMode getWriteMode() {
                return MergeMode.IGNORE;
            }
        };
        // Reports isTransient true. Reads, removals and writes use IGNORE, while modeFor and
        // insert use SHARE_SECOND, which releases the second value.
        TRANSIENT_POLICY = new MergePolicy() {
            public boolean isTransient() {
                return true;
            }

            public MergeMode getReadMode() {
                return MergeMode.IGNORE;
            }

            public MergeMode modeFor(EvalContext context) {
                return MergeMode.SHARE_SECOND;
            }

            public MergeMode getInsertMode() {
                return MergeMode.SHARE_SECOND;
            }

            public MergeMode getRemoveMode() {
                return MergeMode.IGNORE;
            }

            public MergeMode getWriteMode() {
                return MergeMode.IGNORE;
            }
        };
    }

    /**
     * Restricts subclasses to this class's own body, so the six instances built in the static
     * block are all the policies that can exist.
     */
    private MergePolicy() {
    }

    /**
     * All four flags default to false, and each policy instance overrides at most one of them to
     * return true.
     */
    public boolean isShared() {
        return false;
    }

    public boolean isBorrowed() {
        return false;
    }

    public boolean isCopied() {
        return false;
    }

    public boolean isTransient() {
        return false;
    }

    public abstract MergeMode getReadMode();

    public abstract MergeMode getWriteMode();

    /**
     * Unlike the other getters, the result can vary with the context, as the copy-mode checks in
     * several policies show.
     */
    public abstract MergeMode modeFor(EvalContext context);

    public abstract MergeMode getInsertMode();

    public abstract MergeMode getRemoveMode();

    /**
     * Each accessor returns the same shared instance on every call, so the result can be compared
     * by identity.
     */
    public static MergePolicy alwaysShared() {
        return ALWAYS_SHARED;
    }

    public static MergePolicy defaultPolicy() {
        return DEFAULT_POLICY;
    }

    public static MergePolicy borrowedPolicy() {
        return BORROWED_POLICY;
    }

    public static MergePolicy copyOnWritePolicy() {
        return COPY_ON_WRITE_POLICY;
    }

    public static MergePolicy transientPolicy() {
        return TRANSIENT_POLICY;
    }
}
