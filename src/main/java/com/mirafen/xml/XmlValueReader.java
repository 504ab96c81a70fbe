/*
 * Declares the reading contract over enum-named XML. It covers creating readers for another
 * namespace set and enum pair, advancing through input, iterating elements, children and
 * attributes per enum constant, and reading text as strings, numbers or booleans.
 */
package com.mirafen.xml;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Reader over XML whose element and attribute names are enum constants; input errors surface as
 * XmlException.
 */
public interface XmlValueReader
{
   public XmlValueReader createReader(Namespaces namespaces, Class elemClass, Class attrClass) throws XmlException;

   public void advance() throws XmlException;

   public Iterable getElements();

   public Iterable childrenOf(Enum elemType);

   public Iterable getEnumElements();

   public Iterable attributesOf(Enum elemType);

   public String readText() throws XmlException;

   /**
    * A malformed number surfaces as NumberFormatException instead of XmlException.
    */
   public int readInt() throws XmlException, NumberFormatException;

   public double readDouble() throws XmlException, NumberFormatException;

   public boolean readBoolean() throws XmlException;
   
   public Iterable getRemainingElements();

   String describe(Iterator iterator, HashMap map) throws XmlException;
}
