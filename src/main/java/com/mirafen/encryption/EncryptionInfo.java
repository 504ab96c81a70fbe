/*
 * Holds the encryption description and reads or writes it in one of two layouts, chosen by
 * versionNumber. Both layouts begin with the version and flag integers. For version 0x00040004 the
 * rest is an XML document handled by KeyData, DataIntegrity and KeyEncryptor; for any other
 * version it is a binary EncryptionHeader followed by an EncryptionVerifier. The stream
 * constructor parses an existing description, while the no-argument constructor creates empty
 * parts that must be filled before writeTo.
 */
package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;
import com.mirafen.xml.Namespaces;
import com.mirafen.xml.XmlException;
import com.mirafen.xml.XmlReaderFactory;
import com.mirafen.xml.XmlValueReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class EncryptionInfo
{

	public KeyData			keyData;

	public DataIntegrity	dataIntegrity;

	/**
	 * header and verifier are created in every case, even for the XML layout, which neither reads
	 * nor writes them.
	 */
	public EncryptionHeader	header			= new EncryptionHeader();

	public int				encryptionFlags;

	public int				versionNumber;

	public KeyEncryptor		keyEncryptor;

	public EncryptionVerifier verifier		= new EncryptionVerifier();


	public EncryptionInfo()
	{
		// These instances give the XML branch of writeTo objects to fill in; their byte array
		// fields start out null.
		keyEncryptor = new KeyEncryptor();
		dataIntegrity = new DataIntegrity();
		keyData = new KeyData();
	}


	public EncryptionInfo(RandomAccessInput ri) throws IOException
	{

		byte[] buff = new byte[ 4 ];

		versionNumber = BinaryIo.readInt32(ri, buff);
		encryptionFlags = BinaryIo.readInt32(ri, buff);

		// version 4.4 carries its description as an XML document
		if (versionNumber == 0x00040004)
		{
			ByteArrayOutputStream boxStream = new ByteArrayOutputStream();
			byte[] data = new byte[ 1024 ];
			int len = 0;
			int total = 0;
			// Everything to the end of the input is buffered 1024 bytes at a time, since no length
			// precedes the XML; the loop stops once read returns zero or less.
			while ( ( len = ri.read(data, 0, 1024) ) > 0)
			{
				boxStream.write(data, 0, len);
			}

			try
			{
				parseXml(boxStream.toByteArray());
			}
			catch (XmlException e)
			{
				// Parse errors leave as IOException, so the constructor declares only one checked
				// exception type.
				throw new IOException(e);
			}
		}
		else
		{
			header.readFrom(ri);
			verifier.readFrom(ri);
		}
	}


	private void parseXml(byte[] xmlData) throws XmlException
	{

		ByteArrayInputStream bais = new ByteArrayInputStream(xmlData);
		XmlReaderFactory rf = new XmlReaderFactory();
		// Unprefixed names belong to the encryption namespace and the p prefix to the password key
		// encryptor namespace, matching the declarations in writeTo.
		Namespaces ns = new Namespaces("http://schemas.microsoft.com/office/2006/encryption");

		ns.add("p", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");
		XmlValueReader xml = rf.createReader(ns, Element2.class, Attribute.class, bais, null);

		Iterator iterator = xml.getElements().iterator();
		while (iterator.hasNext())
		{
			// Each recognised top-level element replaces its object with a fresh one before
			// reading. Other elements fall through the switch, and a repeated element keeps only
			// its last occurrence.
			Element2 e2 = (Element2) iterator.next();
			switch (e2)
			{
				case keyData:
					keyData = new KeyData();
					keyData.readXml(xml);
					break;
				case dataIntegrity:
					dataIntegrity = new DataIntegrity();
					dataIntegrity.readXml(xml);
					break;
				case keyEncryptors:
					keyEncryptor = new KeyEncryptor();
					keyEncryptor.readKeyEncryptor(xml);
					break;
			}

		}
	}


	public void writeTo(OutputSink os) throws IOException
	{

		BinaryIo.writeInt32(os, versionNumber);

		BinaryIo.writeInt32(os, encryptionFlags);

		if (versionNumber == 0x00040004)
		{
			XMLStreamWriter w = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				XMLOutputFactory factory = XMLOutputFactory.newInstance();
				XMLStreamWriter writer = factory.createXMLStreamWriter(baos, "UTF-8");
				writer.writeStartDocument();

				writer.writeStartElement("", "encryption", "http://schemas.microsoft.com/office/2006/encryption");
				writer.writeDefaultNamespace("http://schemas.microsoft.com/office/2006/encryption");

				writer.writeNamespace("p", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");

				// keyData and keyEncryptor must be non-null here, while dataIntegrity is optional
				// and is left out when null.
				keyData.writeXml(writer);

				if (dataIntegrity != null)
					dataIntegrity.writeXml(writer);

				// The keyEncryptors wrapper is opened here, and KeyEncryptor.writeXml writes only
				// the keyEncryptor element inside it.
				writer.writeStartElement("keyEncryptors");

				keyEncryptor.writeXml(writer);
				writer.writeEndElement();

				writer.writeEndDocument();
				writer.flush();

				byte[] byteArray = baos.toByteArray();
				os.write(byteArray, 0, byteArray.length);
			}
			catch (Throwable t)
			{
				// Every failure, including XMLStreamException and runtime exceptions, leaves as
				// IOException; an IOException is rethrown without wrapping.
				if (t instanceof IOException)
					throw (IOException) t;
				throw new IOException(t);
			}
		}
		else
		{
			header.writeTo(os);
			verifier.writeTo(os);
		}
	}

	/**
	 * Names the attributes that DataIntegrity, KeyData and KeyEncryptor match while reading;
	 * parseXml hands this class to the reader.
	 */
	public static enum Attribute
	{
		saltSize,

		blockSize,

		keyData,

		keyBits,

		hashSize,

		cipherAlgorithm,

		cipherChaining,

		hashAlgorithm,

		saltValue,

		encryptedHmacKey,

		encryptedHmacValue,

		spinCount,

		encryptedVerifierHashInput,

		encryptedVerifierHashValue,

		encryptedKeyValue,

		dataIntegrity
	}

	/**
	 * Names the elements matched while reading; KeyEncryptor.readEncryptedKey looks for
	 * p_encryptedKey inside each keyEncryptor.
	 */
	public static enum Element2
	{
		keyData,

		dataIntegrity,

		keyEncryptors,

		keyEncryptor,

		p_encryptedKey
	}
}
