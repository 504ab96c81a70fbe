package com.mirafen.xml;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Reader over XML whose element and attribute names are enum constants; input errors surface as
 * CellSlice.
 */
public interface XmlValueReader
{
   public XmlValueReader createReader(Namespaces namespaces, Class elemClass, Class attrClass) throws CellSlice;

   public void advance() throws CellSlice;

   public Iterable getElements();

   public Iterable childrenOf(Enum elemType);

   public Iterable getEnumElements();

   public Iterable attributesOf(Enum elemType);

   public String readText() throws CellSlice;

   /**
    * Also throws NumberFormatException when the text is not a number.
    */
   public int readInt() throws CellSlice, NumberFormatException;

   public double readDouble() throws CellSlice, NumberFormatException;

   public boolean readBoolean() throws CellSlice;
   
   public Iterable getRemainingElements();

   String describe(Iterator iterator, HashMap map) throws CellSlice;
}
