/*
 * Builds XmlValueReader instances on top of a StAX input factory. createReader makes two
 * EnumMappers over the same namespaces. The element mapper keeps the default namespace URI on
 * unprefixed names, and the attribute mapper gives them an empty URI. Both mappers, the stream and
 * the namespaces go to XmlNodeReader, together with a new input factory that has external entity
 * support switched off.
 */
package com.mirafen.xml;

import com.mirafen.core.CellContext;
import com.mirafen.xml.stream.XmlNodeReader;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;

public class XmlReaderFactory
{
   public XmlValueReader createReader(Namespaces namespaces, Class elemClass, Class attrClass, InputStream is, CellContext cxt) throws XmlException
   {
      EnumMapper eMapper = createEnumMapper(elemClass, namespaces, false);
      EnumMapper aMapper = createEnumMapper(attrClass, namespaces, true);
      return newStreamReader(eMapper, aMapper, is, namespaces, cxt);
   }

   private XMLInputFactory createInputFactory()
   {
      XMLInputFactory factory;
      try
      {
         factory = XMLInputFactory.newInstance();
      }
      catch (Throwable e)
      {
         // If the default provider lookup throws, the lookup is retried with the factory id and
         // this class's loader.
         factory = XMLInputFactory.newInstance("javax.xml.stream.XMLInputFactory",
                                               getClass().getClassLoader());
      }
      // Do not resolve external entities
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      return factory;
   }

   public XmlValueReader newStreamReader(EnumMapper eMapper, EnumMapper aMapper, InputStream is, Namespaces namespaces, CellContext cxt)
         throws XmlException
   {
      return new XmlNodeReader(this, eMapper, aMapper, is, createInputFactory(), namespaces, cxt);
   }

   public EnumMapper createEnumMapper(Class enumClass, Namespaces namespaces, boolean omitDefaultNs)
   {
      return new EnumMapper(enumClass, namespaces, omitDefaultNs);
   }
}
