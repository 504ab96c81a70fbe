/*
 * Carries the cipher, hash, key and salt settings of the keyData element. The defaults are AES
 * with CBC chaining, SHA1, 16-byte blocks and salt, 20-byte hashes and 128-bit keys. readXml
 * overwrites only the attributes that appear, so absent ones keep these defaults, and writeXml
 * emits all eight as a single keyData element.
 */
package com.mirafen.encryption;

import com.mirafen.core.R;
import com.mirafen.encryption.EncryptionInfo.Attribute;
import com.mirafen.xml.XmlException;
import com.mirafen.xml.XmlValueReader;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class KeyData
{

	public String	cipherAlgorithm	= "AES";

	public String	cipherChaining	= "ChainingModeCBC";

	public String	hashAlgorithm	= "SHA1";

	public int		blockSize		= 16;

	public int		hashSize		= 20;

	public int		keyBits			= 128;

	public int		saltSize		= 16;

	/**
	 * saltValue has no default and stays null until it is read or assigned; writeXml passes it to
	 * R.encode as it is.
	 */
	public byte[]	saltValue;

	public void readXml(XmlValueReader xml) throws XmlException
	{

		// Only the attributes matched below are read; encryptedHmacKey and the other Attribute
		// constants fall through the switch and change nothing.
		Iterator iterator = xml.getEnumElements().iterator();
		while (iterator.hasNext())
		{
			Attribute a = (Attribute) iterator.next();

			switch (a)
			{
				case saltValue:
					saltValue = R.decode(xml.readText());
					break;
				case saltSize:
					saltSize = xml.readInt();
					break;
				case cipherAlgorithm:
					cipherAlgorithm = xml.readText();
					break;
				case cipherChaining:
					cipherChaining = xml.readText();
					break;
				case blockSize:
					blockSize = xml.readInt();
					break;
				case hashAlgorithm:
					hashAlgorithm = xml.readText();
					break;
				case hashSize:
					hashSize = xml.readInt();
					break;
				case keyBits:
					keyBits = xml.readInt();
					break;
			}

		}

	}

	public void writeXml(XMLStreamWriter xml) throws XMLStreamException
	{
		xml.writeStartElement("keyData");

		// Numbers are written as decimal strings, which readXml reads back with readInt.
		xml.writeAttribute("saltSize", String.valueOf(saltSize));

		xml.writeAttribute("blockSize", String.valueOf(blockSize));

		xml.writeAttribute("keyBits", String.valueOf(keyBits));

		xml.writeAttribute("hashSize", String.valueOf(hashSize));

		xml.writeAttribute("cipherAlgorithm", String.valueOf(cipherAlgorithm));

		xml.writeAttribute("cipherChaining", String.valueOf(cipherChaining));

		xml.writeAttribute("hashAlgorithm", String.valueOf(hashAlgorithm));

		xml.writeAttribute("saltValue", R.encode(saltValue));

		xml.writeEndElement();
	}
}
