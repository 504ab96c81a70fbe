/*
 * Helpers for turning package parts into DOM trees and reading values out of them. Streams can be
 * read whole as UTF-8 text and passed through an XmlRepairer before parsing. Parsing uses one
 * lazily created DocumentBuilderFactory shared by all callers, with external entity and DTD
 * loading switched off where the parser allows it. The remaining methods walk direct children,
 * read attributes as text, numbers, hex, booleans or dates, and read the first text content of a
 * node. The numeric getters hand the attribute string straight to the JDK parse methods, so a
 * missing attribute throws rather than giving a default.
 */
package com.mirafen.opc;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellRefParser;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.XmlEscape;
import com.mirafen.core.TokenScanner;
import com.mirafen.xml.XmlException;
import com.mirafen.xml.XmlRepairer;
import com.mirafen.xml.XmlValueReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtils 
{
	/**
	 * Reads the contents of a stream as a string.
	 * 
	 * @param in Data come from here.
	 */
	public static String readString( InputStream in ) throws IOException
	{
		// Reads up to 1024 chars per call and decodes as UTF-8 whatever the XML declares; read
		// returns a negative count at end of stream, which ends the loop. The stream is not closed
		// here.
		int kBytes = 1024;
		char[] buffer = new char[ kBytes ];
		StringBuilder bb = new StringBuilder();
						
		Reader r = new InputStreamReader( in, "UTF-8");

		for( ; ; )
		{
			int count = r.read(buffer, 0, buffer.length);
			if( count < 0 )
				break;			
			bb.append(buffer, 0, count);
		}

		return bb.toString();
	}

	public static InputStream processStream( InputStream in ) throws IOException
	{
		//read the whole string
		String xml = readString( in );
		
		//pass the xml through the repairer
		XmlRepairer repairer = new XmlRepairer();
		
		// A null result from the repairer makes this method return null instead of a stream.
		xml = repairer.repair( xml );
		
		//return a stream from the string
		if( xml != null )
			return new ByteArrayInputStream( xml.getBytes( "UTF-8" ) );
			
		return null;		
	}
	
	/**
	 * Shared by every parse call; it is created once under the class lock in parseDocument.
	 */
	static DocumentBuilderFactory documentBuilderFactory = null;
	
	/**
	 * Parse the Xml into a Document
	 */
	public static Document parseDocument( InputStream in ) 
		throws org.xml.sax.SAXException, IOException, ParserConfigurationException
	{
		if( in == null )
			return null;
		
		// The one-argument overload wraps the stream, calls prepare on the wrapper, then reads it
		// with the UTF8 charset name.
		EncodingInputStream encodedIn = new EncodingInputStream(in, "utf-8");
		encodedIn.prepare();		

		return parseDocument( encodedIn, "UTF8" );
	}
				
	/**
	 * Parse the Xml into a Document
	 */
	public static Document parseDocument( InputStream in, String encoding ) 
		throws org.xml.sax.SAXException, IOException, ParserConfigurationException
	{
		// Only creation of the factory is locked; the option setters below run outside the lock on
		// the shared instance at every call.
		synchronized( XmlUtils.class )
		{
			if( documentBuilderFactory == null )
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
		}
		
		//setup options for document builder
		documentBuilderFactory.setNamespaceAware( true );
		documentBuilderFactory.setValidating(false);
		documentBuilderFactory.setIgnoringElementContentWhitespace(true);
		// A parser lacking any of these three features throws ParserConfigurationException, which
		// is ignored; parsing then goes on with that parser's defaults.
		try
		{
			// do not resolve external entities or load external DTDs
			documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			documentBuilderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		}
		catch( ParserConfigurationException e )
		{
			// the parser does not support these features
		}
		javax.xml.parsers.DocumentBuilder b = documentBuilderFactory.newDocumentBuilder();			

		// Because the InputSource gets a character stream, the parser reads characters already
		// decoded with the given encoding and not the raw bytes.
		BufferedReader r = new BufferedReader( new InputStreamReader( in, encoding ) );
	    InputSource source = new InputSource( r );
		
		return b.parse( source );
	}
		
	public static Element getChildElement( Element parent, String elementName )
	{
		// Only direct children are checked, by full node name including any prefix; the first
		// match is returned, else null.
		NodeList nl = parent.getChildNodes();
		for( int i = 0; i < nl.getLength(); i++ )
		{
			Node node = nl.item( i );
			if( node instanceof Element && elementName.equals( node.getNodeName() ) )
				return (Element)node;
		}
		return null;
	}

	/**
	 * Matches the namespace-free local name, so "x:row" and "row" both match "row".
	 */
	public static Element getChildElementByLocalName( Element parent, String localName )
	{
		NodeList nl = parent.getChildNodes();
		for( int i = 0; i < nl.getLength(); i++ )
		{
			Node node = nl.item( i );
			if( node instanceof Element && localName.equals( node.getLocalName() ) )
				return (Element)node;
		}
		return null;
	}

	
	public static NodeList getChildElements( Element parent, String elementName )
	{
		NodeList nl = parent.getChildNodes();
		int length = nl.getLength();
		// With no children the original empty NodeList is returned unchanged.
		if( length <= 0 )
			return nl;
			
		// NodeList backed by a Vector sized to the child count; item delegates to
		// Vector.elementAt, so an index out of range throws.
		class ElementList implements NodeList
		{
			@Override
			public int getLength()
			{
				return elements.size();
			}
		
			@Override
			public Node item(int i)
			{
				return (Node) elements.elementAt( i );
			}
			
			public void add( Node node )
			{
				elements.addElement( node );
			}
			
			Vector elements = new Vector( length );
		}		

		ElementList list = new ElementList();
		for( int i = 0; i < length; i++ )
		{
			if( nl.item( i ) instanceof Element )
			{
				Element element = (Element)nl.item( i );
				if( element.getTagName().equals( elementName ) )
					list.add( element );
			}
		}
		
		return list;
	}

	/**
	 * A present attribute with an empty value still counts as present.
	 */
	public static boolean hasAttribute( Element element, String attributeName )
	{
		return element.getAttributeNode( attributeName ) != null;
	}
		
	public static boolean hasAttributeNS( Element element, String localName, String uri )
	{
		return element.getAttributeNodeNS( uri, localName ) != null;
	}	
	
	public static String getAttribute( Element element, String attributeName )
	{
		Attr a = element.getAttributeNode( attributeName );
		return a != null ? a.getValue() : null;
	}

	public static String getAttributeNS( Element element, String localName, String uri)
	{
		Attr a = element.getAttributeNodeNS( uri, localName );
		return a != null ? a.getValue() : null;
	}

	public static double getDoubleAttribute( Element element, String attributeName )
	{
		return Double.parseDouble( getAttribute( element, attributeName ) );
	}

	/**
	 * The attribute is read as hex by parseHex and cast to short, so "FFFF" gives 65535 and then
	 * -1.
	 */
	public static short getShortAttribute(Element element, String attributeName)
	{
	    String hex = getAttribute( element, attributeName );
	    return (short) parseHex(hex);
	}
	
	/**
	 * Hex parsing here goes through CellRefParser.parseHex, not the parseHex method below.
	 */
	public static int getIntAttribute(Element element, String attributeName )
	{
		String hex = getAttribute( element, attributeName );
		return CellRefParser.parseHex( hex );
	}
	
	/**
	 * Each hex digit shifts the total left one hex place; other characters are skipped. Trace
	 * "0x1A": '0' gives 0, 'x' is skipped, '1' gives 1, 'A' gives 1*16+10 = 26. An empty string
	 * gives 0, and more than eight digits wrap in int arithmetic.
	 */
	public static int parseHex( String hex )
	{
		TextBuffer buffer = new TextBuffer(hex);
	    int number = 0;
	    for( int i = 0; i < buffer.length(); ++i )
	    {
	        char c = buffer.charAt(i);
	        
	        if( c <= '9' && c >= '0' ) 
	        	number = number * 16 + c - '0';
	        else if( c <= 'F' && c >= 'A' ) 
	        	number = number * 16 + c - 'A' + 10;
	        else if( c <= 'f' && c >= 'a' ) 
	        	number = number * 16 + c - 'a' + 10;
	    }
        		
		return number;
	}

	public static int getIntegerAttribute(Element element, String attributeName)
	{
	    return Integer.parseInt( getAttribute( element, attributeName ) );
	}
	
	public static long getLongAttribute( Element element, String attributeName )
	{
		return Long.parseLong( getAttribute( element, attributeName ) );
	}

	public static boolean getBooleanAttribute( Element element, String attributeName )
	{
		String boolAttribute = getAttribute( element, attributeName );
		// True only for "1" or "true" in any case; a missing attribute or any other value gives
		// false.
		return boolAttribute != null && ( boolAttribute.equalsIgnoreCase( "1" ) || boolAttribute.equalsIgnoreCase( "true" ) );
	}

	public static double getDoubleValue( Node parent )
	{
		return Double.parseDouble( getTextValue( parent ) );		
	}
	
	static private Hashtable entityMap = new Hashtable();
	
	/**
	 * The first row holds entity strings and the second the text each maps to at the same index;
	 * the static block below loads them pairwise into entityMap.
	 */
	private static String[][] entityTable = 
	{
		{"&amp;", "&lt;", "&gt;", "&quot;", "&#RE;", "&#RS;"},
		{     "&",     "<",     ">",     "\"",          "\r",         "\n"}
	};
	static
	{
		for (int i = 0; i < entityTable[0].length; i++)
			entityMap.put(entityTable[0][i], entityTable[1][i]);
	}
	
	public static String getTextValue( Node parent )
	{
		if( parent == null )
			return null;

		// Stays empty when no text, CDATA or known entity child exists, so a node without text
		// yields the unescaped empty string.
		String xmlString = "";
		
		// Wir gehen nur auf den ersten Textknoten.
		NodeList nl = parent.getChildNodes();
		int length = nl.getLength();
		for( int i = 0; i < length; i++ )
		{
			// The loop stops at the first text or CDATA child. A mapped entity reference sets the
			// value, but the loop goes on, so a later text child replaces it: children &amp; then
			// "x" give "x".
			Node textNode = nl.item( i );
			if( textNode.getNodeType() == Node.TEXT_NODE )
			{
			    // the node value of a text node is the text.
				xmlString = textNode.getNodeValue();
				break;
			}
			else if( textNode.getNodeType() == Node.CDATA_SECTION_NODE )
			{
			    // CDATA are special nodes which contain raw text.
				xmlString = textNode.getNodeValue();
				break;
			}
			else if(textNode.getNodeType() ==  Node.ENTITY_REFERENCE_NODE)
			{
				// entity references are mapped through the entity table.
				String entity = "&"+textNode.getNodeName()+";";
				String entityValue = (String)entityMap.get( entity );
				if( entityValue != null )
				    xmlString = entityValue;
			}
		}

		if( xmlString == null )
			return null;
		
		// The chosen string is passed through XmlEscape.unescape before it is returned.
		return XmlEscape.unescape(xmlString);
	}

	public static Calendar getDateAttribute( Element element, String attributeName )
	{
		String date = getAttribute( element, attributeName );
		return parseDateTime( date ); 
	}
	
	/**
	 * Expects exactly 19 characters laid out as four year digits, '-', two month digits, '-', two
	 * day digits, 'T', then hour, minute and second as two digits each, separated by ':'.
	 * Separators wrong in place throw IllegalArgumentException, and a month outside 1 to 12 throws
	 * AssertionError. Null or empty input gives null.
	 */
	public static Calendar parseDateTime(String date)
	{
		if( date == null || date.length() == 0 )
			return null;
		
		TextBuffer dateTime = new TextBuffer(date);
		TextBuffer buffer = new TextBuffer();
		// One scanner is reused for every field; setSource points it at the current substring and
		// intValue holds the result after parseInt.
		TokenScanner scanner = new TokenScanner( (CellContext) null );
		
		// the value must have the form yyyy-MM-ddTHH:mm:ss
		if( dateTime.size != 19 )
		    throw new IllegalArgumentException();
		
		int i = 0;
		
		// handle year
		buffer.setBuffer( dateTime.substring( i, i + 4 ) );
		i += 4;
		
		scanner.setSource( buffer );
		scanner.parseInt();	
		int year = scanner.intValue;
		
		// validate year
		if( year < 0 )
		    throw new AssertionError();	

		// handle dash
		buffer.setBuffer( dateTime.substring( i, i + 1 ) );
		i += 1;

		if( buffer.charAtUnchecked( 0 ) != '-' )
		    throw new IllegalArgumentException();	
		
		// handle month
		buffer.setBuffer( dateTime.substring( i, i+2 ) );
		i += 2;
		
		scanner.setSource( buffer);
		scanner.parseInt();	
		if( scanner.intValue < 1 )
			throw new AssertionError();
		if(scanner.intValue > 12)
			throw new AssertionError();
		
		// Calendar months start at 0, so "03" becomes 2.
		int month = scanner.intValue - 1; // month counts from 0
		
		// handle dash
		buffer.setBuffer( dateTime.substring( i, i + 1 ) );
		i += 1;

		if( buffer.charAtUnchecked( 0 ) != '-' )
		    throw new IllegalArgumentException();	
		
		// handle day
		buffer.setBuffer( dateTime.substring( i, i + 2 ) );
		i += 2;
		
		scanner.setSource( buffer );
		scanner.parseInt();	
		int day = scanner.intValue;
		
		// validate day
		if( day < 0 )
		    throw new AssertionError();	
		
		// handle time
		
		// handle capitel T
		buffer.setBuffer( dateTime.substring( i, i + 1 ) );
		i += 1;

		if( buffer.charAtUnchecked( 0 ) != 'T' )
		    throw new IllegalArgumentException();	
		
		// hour of day
		buffer.setBuffer( dateTime.substring( i, i + 2 ) );
		i += 2;
		
		scanner.setSource( buffer );
		scanner.parseInt();	
		int hour = scanner.intValue;
		
		// validate hour
		if( hour < 0 )
		    throw new AssertionError();	
		
		// handle :
		buffer.setBuffer( dateTime.substring( i, i + 1 ) );
		i += 1;

		if( buffer.charAtUnchecked( 0 ) != ':' )
		    throw new IllegalArgumentException();	
		
		// handle minute
		buffer.setBuffer( dateTime.substring( i, i + 2 ) );
		i += 2;
		
		scanner.setSource( buffer );
		scanner.parseInt();	
		int minute = scanner.intValue;
		
		// validate minute
		if( minute < 0 )
		    throw new AssertionError();	

		// handle :
		buffer.setBuffer( dateTime.substring( i, i + 1 ) );
		i += 1;

		if( buffer.charAtUnchecked( 0 ) != ':' )
		    throw new IllegalArgumentException();	
		
		// handle seconds
		buffer.setBuffer( dateTime.substring( i, i + 2 ) );
		i += 2;
		
		scanner.setSource( buffer );
		scanner.parseInt();	
		int second = scanner.intValue;
		
		// validate seconds
		if( second < 0 )
		    throw new AssertionError();	
		
		
		//convert to calendar
		
		Calendar calendar = Calendar.getInstance();
		// Calendar.getInstance uses the default time zone, and a lenient calendar rolls values
		// over: an hour of 25 becomes 01 on the next day, since only negative day and time values
		// are rejected above.
		calendar.set( year, month, day, hour, minute, second );
		// set with six fields leaves the milliseconds from the current time, so they are cleared
		// to make equal strings give equal calendars.
		calendar.set( Calendar.MILLISECOND, 0 );
		
		return calendar;
	}

	
	/**
	 * Returns null when the reader lists no attributes for the token. When it lists some, the
	 * first must be the token itself or an AssertionError is thrown; the reader's text is returned
	 * after that.
	 */
	public static String getFirstValue( XmlValueReader values, Enum token ) throws XmlException
	{
	    Iterator it = values.attributesOf(token).iterator();
		if( ! it.hasNext() )
		    return null;
		
	    Enum firstToken = (Enum) it.next();	    
		
	    if( firstToken != token )
	        throw new AssertionError();
	    
	    return values.readText();
	}
}
