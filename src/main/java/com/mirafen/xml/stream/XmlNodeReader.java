/*
 * Implements XmlValueReader on top of a single XmlCursor, mapping element and attribute names to
 * enum constants through the two EnumMapper instances it holds. The public constructor opens the
 * cursor and owns the stream. createReader returns readers that share the same cursor and stream
 * position but use matchers built for other enum classes and merged namespaces. The value readers
 * take their text from the cursor, which in element mode consumes the element up to its end tag.
 */
package com.mirafen.xml.stream;

import com.mirafen.core.CellContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.TokenScanner;
import com.mirafen.xml.XmlException;
import com.mirafen.xml.EnumMapper;
import com.mirafen.xml.Namespaces;
import com.mirafen.xml.XmlReaderFactory;
import com.mirafen.xml.XmlValueReader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.stream.XMLInputFactory;

/**
 * Parser implementation using StAX.
 */
public final class XmlNodeReader implements XmlValueReader {

    private final XmlReaderFactory context;
    private final EnumMapper elementMatcher;
    private final EnumMapper attributeMatcher;
    private final XmlCursor cursor;
    /**
     * True only for the reader built by the public constructor; readers from createReader share
     * the cursor and must not close it.
     */
    private final boolean ownsStream;
    private final TextBuffer buffer;
    /**
     * Parses integers out of buffer, using the same CellContext as locale.
     */
    private TokenScanner number;
    private CellContext locale;
    private Namespaces options;

    /**
     * Construct a reader for the given document, context, and namespace mappings.
     *
     * @param context the parsing context
     * @param elementMatcher the matcher for element names
     * @param attributeMatcher the matcher for attribute names
     * @param in the input stream to read
     * @param factory the parsing factory
     * @param options the namespace bindings in effect
     * @param locale the context used for number parsing
     * @throws com.mirafen.xml.XmlException failed to read the stream
     */
    public XmlNodeReader(XmlReaderFactory context,
            EnumMapper elementMatcher, EnumMapper attributeMatcher,
            InputStream in, XMLInputFactory factory, Namespaces options, CellContext locale) throws XmlException {
        this(context, elementMatcher, attributeMatcher,
                new XmlCursor(in, factory), true, options, locale);
    }

    private XmlNodeReader(XmlReaderFactory context,
            EnumMapper elementMatcher, EnumMapper attributeMatcher,
            XmlCursor cursor, boolean ownsStream, Namespaces options, CellContext locale) {

        this.buffer = new TextBuffer();
        this.number = new TokenScanner(locale);
        this.locale = locale;
        this.context = context;
        this.elementMatcher = elementMatcher;
        this.attributeMatcher = attributeMatcher;
        this.cursor = cursor;
        this.ownsStream = ownsStream;
        this.options = options;
    }

    @Override
    public XmlValueReader createReader(Namespaces namespaces, Class elementClass, Class attributeClass) throws XmlException {
        // The caller's namespaces are merged with this reader's bindings. The result feeds the new
        // matchers and becomes the base for any reader later created from the new one.
        namespaces = this.options.merge(namespaces);
        return new XmlNodeReader(context,
                context.createEnumMapper(elementClass, namespaces, false),
                context.createEnumMapper(attributeClass, namespaces, true),
                cursor, false, namespaces, locale);
    }

    @Override
    public void advance() throws XmlException {
        // Closes the stream only when this reader created the cursor, so calling this on a nested
        // reader leaves the shared stream open.
        if (ownsStream) {
            cursor.close();
        }
    }

    @Override
    public Iterable getElements() {
        return cursor.childElements(elementMatcher);
    }

    @Override
    public Iterable getRemainingElements() {
        // Names of all remaining direct children, not filtered by elementMatcher.
        return cursor.childNames();
    }

    @Override
    public Iterable childrenOf(Enum name) {
        return cursor.childElementsOf(elementMatcher, name);
    }

    @Override
    public Iterable getEnumElements() {
        // Switches the cursor into attribute mode, so readText and the numeric readers return
        // attribute values while this iteration runs.
        return cursor.attributes(attributeMatcher);
    }

    @Override
    public Iterable attributesOf(Enum name) {
        return cursor.attributesOf(attributeMatcher, name);
    }

    @Override
    public String readText() throws XmlException {
        return cursor.text();
    }

    @Override
    public String describe(Iterator requestedItr, HashMap requestedElems) throws XmlException {

        return cursor.serializeElement(requestedItr, requestedElems);

    }

    @Override
    public int readInt() throws XmlException, NumberFormatException {
        // Reads the text into the shared buffer and parses it with TokenScanner; a parse failure
        // becomes NumberFormatException.
        cursor.readTextInto(this.buffer);
        number.setSource(buffer);
        if (number.parseInt()) {
            return number.intValue;
        }
        throw new NumberFormatException();
    }

    @Override
    public double readDouble() throws XmlException, NumberFormatException {
        // Empty content yields NaN instead of an error. Other text goes to Double.parseDouble,
        // which throws NumberFormatException when it cannot parse it.
        String text = cursor.text();
        if (text.length() == 0) {
            return Double.NaN;
        }
        return Double.parseDouble(text);
    }

    @Override
    public boolean readBoolean() throws XmlException {
        cursor.readTextInto(this.buffer);
        // A single character counts as true only if it is '1', so "0", "t" or "y" are false. The
        // word "true" is true, and any other text is true only when TokenScanner parses it as the
        // integer 1.
        if (buffer.length() == 1) {
            return buffer.charAt(0) == '1';
        } else if (buffer.equalsString("true")) {
            return true;
        } else {
            number.setSource(buffer);
            return number.parseInt() && (number.intValue == 1);
        }
    }
}
