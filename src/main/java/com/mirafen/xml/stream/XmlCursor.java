/*
 * Walks a StAX stream one element at a time and hands callers reusable iterators over the direct
 * children or attributes of the element the cursor is on, plus helpers that read an element's text
 * or copy it out as markup. A chain of ParseState objects, one per nesting depth and reused when
 * that depth is entered again, records for each level whether it is still open, its last event and
 * its cached iterators. The state field points at the level of the element being read. All stream
 * movement goes through advance, enterElement and leaveElement, which keep that pointer in step
 * with the reader. Callers must therefore finish with a child before resuming the parent's
 * iteration, or let the parent's iterator skip over it.
 */
package com.mirafen.xml.stream;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.XmlEscaper;
import com.mirafen.xml.XmlException;
import com.mirafen.xml.EnumMapper;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Cursor over a StAX stream that tracks element nesting and iterates child elements and attributes.
 */
class XmlCursor {

    /**
     * One reader is shared by all levels and iterators, so any method that calls next moves every
     * iterator's view of the document.
     */
    private final XMLStreamReader reader;
    /**
     * Current nesting level; enterElement replaces it with its child and leaveElement with its
     * parent.
     */
    private ParseState state;
    /**
     * Scratch buffer reused by every text() call that reads element content.
     */
    private final TextBuffer buffer;

    /**
     * Per-depth bookkeeping. Levels form a doubly linked chain: parent is fixed at creation, and
     * child is created on the first descent and reused for every later element at that depth. The
     * iterators cached here are reused too, which is why each one is reset before use.
     */
    private class ParseState {

        final ParseState parent;
        ParseState child = null;
        /**
         * Last StAX event seen at this level; -1 until one is recorded.
         */
        int event = -1;
        ChildIterator elementIterator = null;
        ChildNameIterator childNameIterator = null;
        boolean nodeAvailable = false;
        AttributeIterator attributeIterator = null;
        AttributeNameIterator attributeNameIterator = null;
        /**
         * While true, text() and readTextInto return the current attribute's value instead of
         * reading element content. AttributeIterator.reset sets it; it is cleared when attribute
         * iteration finds no further match or the level closes.
         */
        boolean attributeMode = false;
        /**
         * Set to false once this level's END_ELEMENT has been consumed; child iterators stop on
         * this flag.
         */
        boolean open = true;

        ParseState(ParseState parent) {
            this.parent = parent;
        }
    }

    /**
     * Skips every event before the first START_ELEMENT, so the root ParseState starts on the
     * document element's start tag, ready for attribute or child iteration.
     */
    XmlCursor(InputStream in, XMLInputFactory factory) throws XmlException {
        try {
            state = new ParseState(null);
            buffer = new TextBuffer();
            reader = factory.createXMLStreamReader(in);
            int event;
            while ((event = reader.next()) != XMLStreamReader.START_ELEMENT) {
                // advance to first START_ELEMENT
            }
            state.event = event;
        } catch (XMLStreamException xex) {
            throw new XmlException(xex);
        }
    }

    /**
     * Closes the StAX reader; by the StAX contract this does not close the underlying InputStream.
     */
    void close() throws XmlException {
        try {
            reader.close();
        } catch (XMLStreamException xex) {
            throw new XmlException(xex);
        }
    }

    /**
     * Same as childElementsOf with no wanted element, so every child the matcher recognises is
     * returned.
     */
    Iterable childElements(EnumMapper matcher) {
        return this.childElementsOf(matcher, null);
    }

    /**
     * Returns the current level's single ChildIterator, reset with the new matcher and filter.
     * Because it is shared, starting a second iteration at the same level replaces the first one's
     * settings. Example: with wanted = X and children A, X, B, only X is yielded.
     */
    Iterable childElementsOf(EnumMapper matcher, Enum element) {
        if (state.elementIterator == null) {
            state.elementIterator = new ChildIterator(state, matcher, element);
        } else {
            state.elementIterator.reset(matcher, element);
        }
        return state.elementIterator;
    }

    /**
     * Iterates the names of all direct children regardless of any matcher; the cached iterator is
     * reset, not recreated.
     */
    Iterable childNames() {
        if (state.childNameIterator == null) {
            state.childNameIterator = new ChildNameIterator(state);
        } else {
            state.childNameIterator.reset();
        }
        return state.childNameIterator;
    }

    Iterable attributes(EnumMapper matcher) {
        return attributesOf(matcher, null);
    }

    /**
     * Resetting also switches the level into attribute mode, so text() returns attribute values
     * until the iteration ends. The reader must still be on this element's START_ELEMENT, because
     * StAX only exposes attributes there.
     */
    Iterable attributesOf(EnumMapper matcher, Enum element) {
        if (state.attributeIterator == null) {
            state.attributeIterator = new AttributeIterator(state, matcher, element);
        } else {
            state.attributeIterator.reset(matcher, element);
        }
        return state.attributeIterator;
    }

    /**
     * In element mode this consumes the element through its END_ELEMENT and moves the cursor back
     * to the parent level.
     */
    String text() throws XmlException {
        if (state.attributeMode) {
            return state.attributeIterator.currentValue();
        } else {
            readTextInto(buffer);
            return buffer.toString();
        }
    }

    /**
     * Copies the current element and all its descendants as markup text, starting on its
     * START_ELEMENT. Nested elements are tracked only by the depth counter, not by ParseState, so
     * the cursor state changes once, at the closing tag. If the stream fails, an XmlException is
     * thrown.
     */
    String serializeElement(Iterator requestedItr, HashMap requestedElems) throws XmlException {
        HashMap prefixMap = new HashMap();
        String name = reader.getLocalName();
        String ns = reader.getNamespaceURI();
        String prefix = reader.getPrefix();
        TextBuffer text = new TextBuffer();

        // The opening tag is written before the loop, which is why count starts at 1.
        writeStartTag(text, prefixMap, requestedElems);

        int count = 1;
        int event;

        try {
            // count is the number of open tags in the copy. Example for <a><b/>x</a>: it starts at
            // 1, START b makes it 2, END b makes it 1, CHARACTERS x is appended, and END a makes
            // it 0, which ends the loop.
            while (reader.hasNext() && count > 0)
            {
                event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {

                    count++;
                    writeStartTag(text, prefixMap, requestedElems);
                }

                // Only CHARACTERS events are copied. Text is trimmed and whitespace-only runs are
                // dropped, so indentation between tags disappears, and CDATA, comments and
                // processing instructions are not written.
                if (event == XMLStreamConstants.CHARACTERS) {

                    String content = reader.getText().trim();
                    if (!content.equals("")) {
                        text.appendString(XmlEscaper.escape(content));

                    }
                }
                if (event == XMLStreamConstants.END_ELEMENT) {
                    count--;
                    String endTag = reader.getLocalName();
                    // The end tag is rebuilt from the reader's own prefix and local name, matching
                    // the start tag written for that element.
                    prefix = reader.getPrefix();
                    if ((prefix != null) && (prefix.length() > 0)) {
                        endTag = prefix + ":" + endTag;
                    }

                    text.appendString("</" + endTag + ">");
                    // Only the outermost end tag updates ParseState. leaveElement closes this
                    // level and returns the cursor to its parent, so iteration there resumes after
                    // the copied element.
                    if (count == 0) {
                        leaveElement(XMLStreamConstants.END_ELEMENT);
                        break;
                    }
                }

            }
        } catch (XMLStreamException xex) {
            throw new XmlException(xex);
        }
        return text.toString();
    }

    /**
     * Writes the reader's current START_ELEMENT as an opening tag, with its namespace declaration
     * and attributes; requestedElems collects the relationship ids found on its attributes.
     */
    void writeStartTag(TextBuffer text, HashMap prefixMap, HashMap requestedElems) {

        String name = reader.getLocalName();
        String ns = reader.getNamespaceURI();
        String prefix = reader.getPrefix();

        // The reader can report "no prefix" as an empty string; turning that into null leaves a
        // single check for unprefixed names.
        if ((prefix != null) && (prefix.length() == 0)) {
            prefix = null;
        }

        if (prefix != null) {
            name = prefix + ":" + name;
        }
        text.appendString("<" + name);

        // Each prefixed start tag redeclares its own namespace, so the copied fragment resolves
        // without the document's outer declarations; prefixMap records the bindings declared on the
        // current tag.
        prefixMap.clear();
        // An unprefixed element gets no namespace declaration in the copy.
        if (prefix != null) {
            text.appendString(" xmlns:" + prefix + "=\"" + ns + "\"");
            prefixMap.put(prefix, ns);
        }
        writeAttributes(text, prefixMap, requestedElems);

        text.appendString(">");
    }

    /**
     * Appends each attribute as prefix:name="value" with the value escaped. A prefixed attribute
     * declares its namespace only if the tag has not already declared that prefix. Example:
     * element w:p with attribute w:val gets a single xmlns:w, while an attribute with a different
     * prefix adds a second declaration.
     */
    void writeAttributes(TextBuffer text, HashMap prefixMap, HashMap requestedElems) {
        int count = reader.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String prefix = reader.getAttributePrefix(i);
            if ((prefix != null) && (prefix.length() == 0)) {
                prefix = null;
            }
            String locName = reader.getAttributeLocalName(i);
            String val = reader.getAttributeValue(i);
            String ns = reader.getAttributeNamespace(i);

            if (prefix != null) {
                if (!prefixMap.containsKey(prefix)) {
                    text.appendString(" xmlns:" + prefix + "=\"" + ns + "\"");
                    prefixMap.put(prefix, ns);
                }
                locName = prefix + ":" + locName;
            }

            // remember every referenced relationship id
            if (locName.equalsIgnoreCase("r:id")) {
                requestedElems.put(val, val);
            }

            text.appendString(" " + locName + "=\"" + XmlEscaper.escape(val) + "\"");

        }
    }

    /**
     * Collects the element's text content into text, consuming everything up to its END_ELEMENT
     * and then leaving the level. Comments and processing instructions are skipped, while a child
     * element or end of document fails. Because the reader must start on START_ELEMENT, this works
     * once per element. In attribute mode it copies the current attribute's value instead and does
     * not move the reader.
     */
    void readTextInto(TextBuffer text) throws XmlException {
        try {
            if (!state.attributeMode) {
                if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
                    int event;
                    // The buffer is cleared only after the position check, so a call rejected for
                    // position leaves it unchanged.
                    text.clear();

                    while (true) {
                        switch (event = reader.next()) {
                            case XMLStreamConstants.END_ELEMENT:
                                leaveElement(event);
                                return;

                            case XMLStreamReader.COMMENT:
                            case XMLStreamReader.PROCESSING_INSTRUCTION:
                                continue;

                            case XMLStreamReader.START_ELEMENT:
                                throw new XMLStreamException("element text content may not contain START_ELEMENT", reader.getLocation());

                            case XMLStreamReader.END_DOCUMENT:
                                throw new XMLStreamException("unexpected end of document when reading element text content", reader.getLocation());

                            case XMLStreamReader.CHARACTERS:
                            case XMLStreamReader.CDATA:
                            case XMLStreamReader.SPACE:
                            case XMLStreamReader.ENTITY_REFERENCE:
                                // A parser can split one text node into several events, so text is
                                // appended piece by piece. The returned char array is only valid
                                // until the next call to next, so it is copied now.
                                text.appendChars(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                                continue;

                            default:
                                throw new XMLStreamException("Unexpected event type " + event, reader.getLocation());
                        }
                    }
                } else {
                    throw new XMLStreamException("parser must be on START_ELEMENT to read next text", reader.getLocation());
                }
            } else {
                text.setString(state.attributeIterator.currentValue());
            }
        } catch (XMLStreamException xex) {
            throw new XmlException(xex);
        }
    }

    /**
     * Iterates the names of the direct children of its level, whatever their namespace. A prefixed
     * name is joined with an underscore, so x:row is returned as x_row. It advances the same way
     * as ChildIterator, letting deeper events pass until a START_ELEMENT returns this level.
     */
    private class ChildNameIterator implements Iterable, Iterator {

        private boolean fetched;
        private final ParseState state;
        String name;

        void reset() {
            fetched = false;
        }

        @Override
        public boolean hasNext() {
            try {
                // fetched keeps repeated hasNext calls from advancing the stream again; nextName
                // clears it.
                if (!fetched) {
                    while (state.open) {
                        if (advance() == state) {
                            if ((state.event == XMLStreamConstants.START_ELEMENT) && (name = reader.getLocalName()) != null) {
                                break;
                            }
                        }
                    }

                    String prefix = reader.getPrefix();
                    if ((prefix != null) && (prefix.length() > 0)) {
                        name = prefix + "_" + name;
                    }

                }
                fetched = true;
                if (!state.open) {
                    state.nodeAvailable = false;
                }
                return state.open;
            } catch (XMLStreamException xex) {
                // Iterator methods cannot throw checked exceptions, so the XmlException is carried
                // out inside an unchecked wrapper.
                throw new UndeclaredThrowableException(new XmlException(xex));

            }

        }

        public String nextName() {
            if (this.hasNext()) {
                this.fetched = false;
                return name;
            }
            throw new NoSuchElementException();
        }

        @Override
        public Object next() {
            return nextName();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator iterator() {
            return this;
        }

        ChildNameIterator(ParseState state) {
            super();
            this.state = state;
            reset();
        }
    }

    /**
     * Steps through the attribute local names of the current START_ELEMENT, starting after index.
     * When it finds none it switches the level out of attribute mode and reports false.
     */
    private class AttributeNameIterator implements Iterable, Iterator {

        protected boolean fetched;
        ParseState state;
        int index;
        String name;

        @Override
        public boolean hasNext() {

            if (!fetched) {
                name = null;
                while (++index < reader.getAttributeCount()) {
                    if ((name = reader.getAttributeLocalName(index)) != null) {
                        break;
                    }
                }
                fetched = true;
            }
            if (name == null) {
                state.attributeMode = false;
            }
            // Returns the mode flag rather than name != null, so a level already left by
            // leaveElement reports no more attributes.
            return state.attributeMode;

        }

        public String nextName() {
            if (this.hasNext()) {
                this.fetched = false;
                return name;
            }
            throw new NoSuchElementException();
        }

        @Override
        public Object next() {
            return nextName();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator iterator() {
            return this;
        }

    }

    /**
     * Iterates the attributes of the reader's current START_ELEMENT that the matcher maps to an
     * enum constant, optionally limited to one wanted constant. index holds the position of the
     * last match, and text() reads that position through currentValue.
     */
    private class AttributeIterator implements Iterable, Iterator {

        private EnumMapper matcher;
        private boolean fetched;
        private Enum wanted;
        private final ParseState state;
        private int index;
        private Enum current;

        void reset(EnumMapper matcher, Enum wanted) {
            state.attributeMode = true;
            fetched = false;
            this.matcher = matcher;
            this.wanted = wanted;
            // index starts at -1 so that the first pre-increment in hasNext examines attribute 0.
            index = -1;
            current = null;
        }

        /**
         * Meaningful only after a match and while the reader is still on the element's start tag.
         */
        String currentValue() {
            return reader.getAttributeValue(index);
        }

        @Override
        public boolean hasNext() {
            if (!fetched) {
                current = null;
                // Example: for attributes (id, foo, ref) where the matcher knows id and ref and
                // wanted is ref, index 0 maps to id but is not wanted, index 1 maps to null, and
                // index 2 matches, so the loop stops with index 2.
                while (++index < reader.getAttributeCount()) {
                    if (((current = matcher.lookup(reader.getAttributeNamespace(index),
                            reader.getAttributeLocalName(index))) != null) && ((wanted == null) || (current == wanted))) {
                        break;
                    }
                }
                fetched = true;
            }
            // When the scan leaves current null, attribute mode ends and text() goes back to
            // reading element content.
            if (current == null) {
                state.attributeMode = false;
            }
            return state.attributeMode;
        }

        public Enum nextMatch() {
            if (this.hasNext()) {
                this.fetched = false;
                return current;
            }
            throw new NoSuchElementException();
        }

        @Override
        public Object next() {
            return nextMatch();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator iterator() {
            return this;
        }

        AttributeIterator(ParseState state, EnumMapper matcher, Enum wanted) {
            super();
            this.state = state;
            reset(matcher, wanted);
        }
    }

    /**
     * Yields the enum constant for each direct child of its level that the matcher recognises and
     * that equals wanted when wanted is set. After a match the cursor has already entered the
     * child, so the caller reads the child next. If the caller does not, the following hasNext
     * advances through the child's events, which belong to deeper levels and are ignored.
     */
    private class ChildIterator implements Iterable, Iterator {

        private EnumMapper matcher;
        private boolean fetched;
        private Enum wanted;
        private final ParseState state;
        Enum current;

        void reset(EnumMapper matcher, Enum wanted) {
            fetched = false;
            this.matcher = matcher;
            this.wanted = wanted;
        }

        @Override
        public boolean hasNext() {
            try {
                if (!fetched) {
                    while (state.open) {
                        // enterElement returns the level that was current before descending, so
                        // equality with state means the new element is a direct child. This
                        // level's own END_ELEMENT also returns state, but it closes the level,
                        // which ends the loop.
                        if (advance() == state) {
                            if ((state.event == XMLStreamConstants.START_ELEMENT)
                                    && ((current = matcher.lookup(reader.getNamespaceURI(), reader.getLocalName())) != null)
                                    && ((wanted == null) || (current == wanted))) {
                                break;
                            }
                        }
                    }
                }
                fetched = true;
                if (!state.open) {
                    state.nodeAvailable = false;
                }
                return state.open;
            } catch (XMLStreamException xex) {
                throw new UndeclaredThrowableException(new XmlException(xex));

            }

        }

        public Enum nextMatch() {
            if (this.hasNext()) {
                this.fetched = false;
                return current;
            }
            throw new NoSuchElementException();
        }

        @Override
        public Object next() {
            return nextMatch();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator iterator() {
            return this;
        }

        ChildIterator(ParseState state, EnumMapper matcher, Enum wanted) {
            super();
            this.state = state;
            reset(matcher, wanted);
        }
    }

    /**
     * Reads one event and keeps state in step: a START_ELEMENT descends, an END_ELEMENT ascends,
     * and anything else is recorded on the current level. The returned level is the one the event
     * belongs to, which the iterators compare with their own.
     */
    private ParseState advance() throws XMLStreamException {
        int event = reader.next();
        switch (event) {
            case XMLStreamConstants.START_ELEMENT:
                return enterElement(event);

            case XMLStreamConstants.END_ELEMENT:
                return leaveElement(event);

            default:
                state.event = event;
                return state;
        }
    }

    /**
     * Records the start event on the parent level, then moves to the reused or new child level and
     * reopens it. Returning the parent lets a child iterator recognise its direct children.
     */
    private ParseState enterElement(int event) {
        ParseState last = state;
        last.event = event;

        if (state.child == null) {
            state.child = new ParseState(state);
        }
        state = state.child;
        // A reused child level was closed when its previous element ended, so it must be reopened
        // here.
        state.open = true;
        return last;

    }

    /**
     * Closes the current level, clears its text and attribute flags so that a reused level starts
     * clean, and moves to the parent. The closed level is returned, so an iterator on that level
     * sees its own END_ELEMENT and stops.
     */
    private ParseState leaveElement(int event) {
        ParseState last = state;
        state.open = false;
        state.event = event;
        state.nodeAvailable = false;
        state.attributeMode = false;
        state = state.parent;
        return last;
    }
}
