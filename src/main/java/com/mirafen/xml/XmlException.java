package com.mirafen.xml;

import javax.xml.stream.XMLStreamException;

/**
 * The checked exception of the XML reader layer: thrown by XmlValueReader and its stream
 * implementation when the underlying StAX reader fails or the input is not well formed.
 */
public class XmlException extends Exception
{
   public XmlException(String message)
   {
      super(message);
   }

   public XmlException(XMLStreamException cause)
   {
      super(cause.getMessage(), cause);
   }

   public XmlException(Throwable cause)
   {
      super(cause);
   }
}
