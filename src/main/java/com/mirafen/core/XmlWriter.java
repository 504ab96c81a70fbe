/*
 * Writes XML text into a StringWriter, one call at a time. After startElement the start tag stays
 * open, so attribute calls append to it; the first content, child element or end call closes it
 * with '>'. Open element names are kept on a chain of ElementNode objects that works as a stack.
 * This lets endElement write the matching end tag, or a self-closing tag when nothing was written
 * inside. The short methods at the end are aliases that forward to these calls.
 */
package com.mirafen.core;

import java.io.StringWriter;
import java.util.Calendar;

public class XmlWriter
{

	// Method declarations
	public XmlWriter(StringWriter writer)
	{
		this.out = writer;
		// The root node stores the name of the first element pushed; current always points at the
		// node that will receive the next name.
		this.current = new ElementNode(null);
		this.inTag = false;
		doubleFormatter = new NumberFormatter();
	}

	public final void writeBooleanIfChanged(String attributeName, boolean newvalue, boolean oldvalue)
	{
		if (newvalue != oldvalue)
			writeBooleanAttribute(attributeName, newvalue);
	}

	public final void writeBooleanAttribute(String attributeName, boolean newvalue)
	{
		out.write(" " + attributeName + "=" + (newvalue ? "\"1\" " : "\"0\""));
	}

	public final void writeStringIfChanged(String attributeName, String newvalue, String oldvalue)
	{
		// A null new value is never written, even when the old value was set, and an equal string
		// is skipped.
		if (newvalue != null && !newvalue.equals(oldvalue))
			writeStringAttribute(attributeName, newvalue);
	}

	public final void writeStringAttribute(String attributeName, String newvalue)
	{
		// Attribute calls belong only between startElement and any content, because they append to
		// the open tag; the value is written as given.
		out.write(" " + attributeName + "=\"" + newvalue + "\"");
	}

	public final void writeIntIfChanged(String attributeName, int newvalue, int oldvalue)
	{
		if (newvalue != oldvalue)
			writeIntAttribute(attributeName, newvalue);
	}

	public final void writeIntAttribute(String attributeName, int newvalue)
	{
		out.write(" " + attributeName + "=\"" + newvalue + "\"");
	}

	public final void writeDoubleAttribute(String attributeName, double newvalue)
	{
		buffer.clear();
		// The shared buffer is cleared first so that each call formats only its own number;
		// because the buffer is reused, calls on one writer must not overlap.
		doubleFormatter.formatScientific(newvalue, buffer(), '.', 14);
		writeBufferAttribute(attributeName, buffer);
	}

	private TextBuffer buffer()
	{
		return buffer;
	}

	public static String formatIso8601(Calendar calendar)
	{
		final TextBuffer result = new TextBuffer();
		Calendar.getInstance();
		result.clear();

		final int year = calendar.get(Calendar.YEAR);
		// Calendar months count from zero, so one is added to give 1 to 12.
		final int month = 1 + calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		final int second = calendar.get(Calendar.SECOND);


		// The year is appended without padding, while the other fields are padded to two digits.
		// No zone offset is written, so the fields are read in the calendar's own zone.
		result.appendInt(year);
		result.appendText("-");
		result.appendBuffer(padNumber(month, 2));
		result.appendText("-");
		result.appendBuffer(padNumber(day, 2));
		result.appendText("T");
		result.appendBuffer(padNumber(hour, 2));
		result.appendText(":");
		result.appendBuffer(padNumber(minute, 2));
		result.appendText(":");
		result.appendBuffer(padNumber(second, 2));

		return result.toString();
	}

	private static TextBuffer padNumber(int value, int length)
	{
		final TextBuffer padded = new TextBuffer();
		padded.appendInt(value);
		// Leading zeros are added until the length is reached: 7 with length 2 gives 07, and 123
		// with length 2 stays 123.
		while (padded.length() < length)
			padded.insert("0", 0);
		return padded;
	}

	public final void writeBufferAttribute(String attributeName, TextBuffer newvalue)
	{
		out.write(" " + attributeName + "=\"" + newvalue.toString() + "\"");
	}

	public final void write(String text)
	{
		out.write(text);
	}

	public final void writeContent(String content, boolean closeStartTag)
	{
		// With closeStartTag false and a tag still open, the content lands inside the tag, after
		// its attributes.
		if (closeStartTag && inTag)
			closeStartTag();
		out.write(content);
	}

	public void writeText(String content)
	{
		// Always closes an open start tag first, so the text becomes element content.
		closeStartTag();
		out.write(content);
	}

	private void closeStartTag()
	{
		// Does nothing when no tag is open, so calling it twice writes only one '>'.
		if (inTag) {
			out.write(">");
			inTag = false;
		}
	}

	public void writeTextElement(String name, String content)
	{
		startElement(name);
		writeText(content);
		endElement();
	}

	public void writeElement(String name, String attrname, String attrvalue)
	{
		startElement(name);
		// Produces an empty element such as <name attr="value" />, since no content follows.
		writeStringAttribute(attrname, attrvalue);
		endElement();
	}

	public void startElement(String name)
	{
		// Closes the parent's start tag first, so this element is nested inside the parent's
		// content.
		closeStartTag();
		pushElement(name);
		out.write("<");
		out.write(name);
		inTag = true;
	}

	public void endElement()
	{
		// A tag that is still open means nothing was written inside, so it becomes self-closing;
		// otherwise a full end tag is written with the popped name.
		if (inTag) {
			popElement();
			out.write(" />");
			inTag = false;
		}
		else {
			out.write("</");
			out.write(popElement());
			out.write(">");
		}
	}

	private void pushElement(String name)
	{
		// Child nodes are created once and reused for later elements at the same depth.
		if (current.child == null) {
			current.child = new ElementNode(current);
		}

		// Names the node at the current depth and then steps down, which leaves current at a node
		// whose name is null.
		current.name = name;
		if (current.pending != null)
			throw new AssertionError("Element name has a value when pushing an element token.");
		current = current.child;
	}

	private String popElement()
	{
		// Requires at least one open element, meaning current must be an unnamed node with a
		// parent; otherwise it throws AssertionError. It moves up, takes that node's name and
		// clears the node for reuse.
		if (current.name == null && current.parent != null) {
			current = current.parent;
			final String name = current.name;
			current.name = null;
			current.pending = null;
			return(name);
		}
		throw new AssertionError();
	}

	public void openElement(String name)
	{
		startElement(name);
	}

	public void closeElement()
	{
		endElement();
	}



	// Class declarations
	private class ElementNode
	{

		// Method declarations
		ElementNode(ElementNode prev)
		{
			parent = prev;
		}

		/**
		 * The parent is fixed at creation, while child, name and pending change as elements open
		 * and close.
		 */
		final ElementNode parent;
		ElementNode child;
		String name;
		String pending;
	}


	// Instance variables
	private StringWriter out;

	private final TextBuffer buffer = new TextBuffer();
	private boolean inTag;
	private ElementNode current;
	private final NumberFormatter doubleFormatter;

	public void writeTextRaw(String string)
	{
		writeContent(string, true);
	}

	/** Writes "prefix:localname" attribute, simplifying as appropriate. */
	public void writeNamespacedAttribute(String prefix, String localName, Object unused, String value)
	{
		// A null localName makes the prefix the whole name. For example, ("xmlns", null) writes
		// xmlns and ("w", "val") writes w:val, while a null prefix leaves the local name as it is.
		// The third argument is not used.
		if (localName == null) {
			localName = prefix;
			prefix = null;
		}
		if (prefix != null)
			localName = prefix + ":" + localName;
		writeStringAttribute(localName, value);
	}


	// Shorter names the drawing writers use for the calls above.

	public void attribute(String name, String value)
	{
		writeStringAttribute(name, value);
	}

	public void attribute(String name, int value)
	{
		writeIntAttribute(name, value);
	}

	public void attribute(String name, boolean value)
	{
		// Booleans are written as a quoted 1 or 0 through the string attribute path.
		writeStringAttribute(name, value ? "1" : "0");
	}

	/** Leaves the attribute out when it has its default value. */
	public void attributeWithDefault(String name, String value, String defaultValue)
	{
		// A null value is left out, and so is a value equal to the default.
		if (value != null && !value.equals(defaultValue))
			writeStringAttribute(name, value);
	}

	public void textElement(String name, String content)
	{
		writeTextElement(name, content);
	}

	/** Markup written as it is, after the pending start tag is closed. */
	public void writeRaw(String markup)
	{
		writeTextRaw(markup);
	}

	public void writeRawXml(String markup, boolean closeStartTag)
	{
		writeContent(markup, closeStartTag);
	}

	public void openBlock(String name)
	{
		startElement(name);
	}

	public void closeBlock()
	{
		endElement();
	}

	public void namespaceAttribute(String prefix, String localName, Object unused, String value)
	{
		writeNamespacedAttribute(prefix, localName, unused, value);
	}
}
