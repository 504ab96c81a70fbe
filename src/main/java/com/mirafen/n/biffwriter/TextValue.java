/*
 * Holds a cell value made of its own TextBuffer, built from the caller's, plus a flag that
 * copyState carries across. Against another TextValue, the result of compare comes from the
 * buffers. Against any other value, text sorts after a DoubleValue and before every other kind.
 * ValueMap is a Hashtable-backed map whose TextBuffer keys are wrapped in CollatedKey, so lookups
 * hash and test equality through a Collator rather than by raw characters.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Collator;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TextBuffer;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class TextValue extends Value {
    private final TextBuffer text;
    private boolean flagged;

    public boolean isFlagged() {
        return this.flagged;
    }

    protected void setFlagged(final boolean flagged) {
        this.flagged = flagged;
    }

    protected TextBuffer getText() {
        return this.text;
    }

    protected TextBuffer formatText(final CellContext format) {
        return this.text;
    }

    protected int compareWith(final CellContext settings, final Value other, final boolean text, final boolean gregorian) {
        // other is cast to TextValue without a check, so callers may pass only text values. The
        // text argument is not consulted, and gregorian is passed on to compareLocale.
        return this.text.compareLocale(settings, ((TextValue) other).text, gregorian);
    }

    protected Object asObject() {
        return this.text;
    }

    protected void writeTo(final CellValue out) {
        out.setSharedText(this.text);
    }

    protected int getTypeCode() {
        return 2;
    }

    @Override
    public int compare(final com.mirafen.core.CellSink value) {
        if (value instanceof TextValue) {
            final TextValue other = (TextValue) value;
            return this.text.compareWith(other.text);
        }
        // Example: against a DoubleValue this returns 1, so the text comes after the number.
        // Against a BoolValue it returns -1.
        return (!(value instanceof DoubleValue)) ? -1 : 1;
    }

    TextValue(final TextBuffer text) {
        // A new TextBuffer is built from the argument rather than keeping the caller's instance.
        // flagged starts false.
        this.text = new TextBuffer(text);
        this.flagged = false;
    }

    TextValue(final TextValue source, final EvalContext context) {
        super(source, context);
        // flagged is not set here. copyState reads it from the source before delegating to the
        // base.
        this.text = new TextBuffer(source.text);
    }

    @Override
    public com.mirafen.core.Copyable createInstance(final EvalContext context) {
        return new TextValue(this, context);
    }

    @Override
    public void copyState(final com.mirafen.core.CellSink source, final EvalContext context) {
        this.flagged = ((TextValue) source).flagged;
        super.copyState(source, context);
    }

    /**
     * A Hashtable key whose equality is collator equality. The hash is computed once, through the
     * same collator, so keys that collate equal must get equal hashes for Hashtable lookups to
     * find them.
     */
    private static class CollatedKey {
        private final TextBuffer text;
        private final int hash;
        private final Collator collator;

        public boolean equals(final Object o) {
            final CollatedKey other = (CollatedKey) o;
            return this.collator.compare(this.text.buffer, this.text.size, other.text.buffer, other.text.size, true) == 0;
        }

        public int hashCode() {
            return this.hash;
        }

        protected CollatedKey(final TextBuffer text, final Collator collator) {
            this.text = new TextBuffer(text);
            this.collator = collator;
            this.hash = collator.hash(this.text.buffer, this.text.size);
        }
    }

    /**
     * get, put, containsKey and remove wrap their key in a CollatedKey before touching the table.
     * keySet and entrySet therefore expose the wrapped keys. containsValue, values and putAll work
     * on the table directly.
     */
    public static class ValueMap implements Map {
        private final Hashtable table;
        private final Collator collator;

        private Object wrapKey(final Object o) {
            // Every key must be a TextBuffer, or the cast fails. A new wrapper, with its hash, is
            // built on each call.
            return new CollatedKey((TextBuffer) o, this.collator);
        }

        public void clear() {
            this.table.clear();
        }

        public boolean containsKey(final Object key) {
            return this.table.containsKey(this.wrapKey(key));
        }

        public boolean containsValue(final Object value) {
            return this.table.containsValue(value);
        }

        public Set entrySet() {
            return this.table.entrySet();
        }

        public Object get(final Object key) {
            return this.table.get(this.wrapKey(key));
        }

        public boolean isEmpty() {
            return this.table.isEmpty();
        }

        public Set keySet() {
            return this.table.keySet();
        }

        public Object put(final Object key, final Object value) {
            return this.table.put(this.wrapKey(key), value);
        }

        public void putAll(final Map map) {
            this.table.putAll(map);
        }

        public Object remove(final Object key) {
            return this.table.remove(this.wrapKey(key));
        }

        public int size() {
            return this.table.size();
        }

        public Collection values() {
            return this.table.values();
        }

        ValueMap(final Collator collator, final int size) {
            this.collator = collator;
            // size is only the Hashtable's initial capacity, not a limit.
            this.table = new Hashtable(size);
        }
    }
}
