/*
 * Holds the two byte arrays of the dataIntegrity element, filling them from the attributes an
 * XmlValueReader yields and writing them back as one dataIntegrity element.
 */
package com.mirafen.encryption;

import com.mirafen.core.R;
import com.mirafen.encryption.EncryptionInfo.Attribute;
import com.mirafen.xml.XmlException;
import com.mirafen.xml.XmlValueReader;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class DataIntegrity
{

	public byte[]	encryptedHmacKey;

	public byte[]	encryptedHmacValue;

	public void readXml(XmlValueReader xml) throws XmlException
	{

		// Attributes other than these two are skipped, and a missing attribute leaves its field
		// unchanged, which is null on a new object.
		Iterator iterator = xml.getEnumElements().iterator();
		while (iterator.hasNext())
		{
			Attribute a = (Attribute) iterator.next();

			switch (a)
			{
				case encryptedHmacKey:
					encryptedHmacKey = R.decode(xml.readText());
					break;
				case encryptedHmacValue:
					encryptedHmacValue = R.decode(xml.readText());
					break;
			}

		}

	}

	public void writeXml(XMLStreamWriter xml) throws XMLStreamException
	{
		// The enclosing element must already be open; EncryptionInfo.writeTo calls this between
		// keyData and keyEncryptors.
		xml.writeStartElement("dataIntegrity");

		xml.writeAttribute("encryptedHmacKey", R.encode(encryptedHmacKey));

		xml.writeAttribute("encryptedHmacValue", R.encode(encryptedHmacValue));

		xml.writeEndElement();
	}
}
