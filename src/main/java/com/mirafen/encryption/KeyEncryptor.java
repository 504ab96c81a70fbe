/*
 * Holds the password key encryptor settings and the encrypted key material, and maps them to and
 * from a keyEncryptor element with a p:encryptedKey child. Reading goes down three levels.
 * readKeyEncryptor walks the children of keyEncryptors, readEncryptedKey walks those of each
 * keyEncryptor, and readEncryptedKeyAttributes copies the attributes of each p_encryptedKey.
 * Settings missing from the XML keep their initial values.
 */
package com.mirafen.encryption;

import com.mirafen.core.R;
import com.mirafen.encryption.EncryptionInfo.Attribute;
import com.mirafen.encryption.EncryptionInfo.Element2;
import com.mirafen.xml.XmlException;
import com.mirafen.xml.XmlValueReader;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class KeyEncryptor
{

	public String	cipherAlgorithm				= "AES";

	public String	cipherChaining				= "ChainingModeCBC";

	public String	hashAlgorithm				= "SHA1";

	public int		hashSize					= 20;

	public int		keyBits						= 128;

	public int		saltSize					= 16;

	/**
	 * saltValue and the three encrypted arrays below are null until read or assigned, and writeXml
	 * passes them to R.encode unchanged.
	 */
	public byte[]	saltValue;

	public int		spinCount					= 100000;

	public byte[]	encryptedKeyValue;

	public byte[]	encryptedVerifierHashInput;

	public byte[]	encryptedVerifierHashValue;

	public String	defaultCipherAlgorithm		= "AES";

	public String	defaultCipherChaining		= "ChainingModeCBC";

	public String	defaultHashAlgorithm		= "SHA1";

	public int		defaultHashSize				= 20;

	public int		defaultKeyBits				= 128;

	public int		defaultSpinCount			= 100000;

	/**
	 * Unlike the other settings, the blockSize attribute is read into and written from this
	 * default-named field.
	 */
	public int		defaultBlockSize			= 16;

	public void readKeyEncryptor(XmlValueReader xml) throws XmlException
	{

		// Elements other than keyEncryptor are skipped; several keyEncryptor children are read in
		// order, and later values overwrite earlier ones.
		Iterator iterator = xml.getElements().iterator();
		while (iterator.hasNext())
		{
			Element2 e2 = (Element2) iterator.next();
			switch (e2)
			{
				case keyEncryptor:
					readEncryptedKey(xml);
					break;
			}

		}

	}

	public void readEncryptedKey(XmlValueReader xml) throws XmlException
	{

		// Only p_encryptedKey children are handled, and each one overwrites the fields set by the
		// one before.
		Iterator iterator = xml.getElements().iterator();
		while (iterator.hasNext())
		{
			Element2 e2 = (Element2) iterator.next();
			switch (e2)
			{
				case p_encryptedKey:
					readEncryptedKeyAttributes(xml);
					break;
			}

		}

	}

	public void readEncryptedKeyAttributes(XmlValueReader xml) throws XmlException
	{

		// Each recognised attribute replaces its field; the salt and the three encrypted values
		// are stored as the bytes that R.decode returns.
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
					defaultBlockSize = xml.readInt();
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
				case spinCount:
					spinCount = xml.readInt();
					break;
				case encryptedVerifierHashInput:
					encryptedVerifierHashInput = R.decode(xml.readText());
					break;
				case encryptedVerifierHashValue:
					encryptedVerifierHashValue = R.decode(xml.readText());
					break;
				case encryptedKeyValue:
					encryptedKeyValue = R.decode(xml.readText());
					break;
			}

		}

	}

	public void writeXml(XMLStreamWriter xml) throws XMLStreamException
	{
		// The caller must have opened keyEncryptors; the uri attribute names the same namespace
		// that EncryptionInfo.writeTo binds to the p prefix.
		xml.writeStartElement("keyEncryptor");

		xml.writeAttribute("uri", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");

		xml.writeStartElement("p", "encryptedKey", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");

		xml.writeAttribute("spinCount", String.valueOf(spinCount));

		xml.writeAttribute("saltSize", String.valueOf(saltSize));

		xml.writeAttribute("blockSize", String.valueOf(defaultBlockSize));

		xml.writeAttribute("keyBits", String.valueOf(keyBits));

		xml.writeAttribute("hashSize", String.valueOf(hashSize));

		xml.writeAttribute("cipherAlgorithm", String.valueOf(cipherAlgorithm));

		xml.writeAttribute("cipherChaining", String.valueOf(cipherChaining));

		xml.writeAttribute("hashAlgorithm", String.valueOf(hashAlgorithm));

		xml.writeAttribute("saltValue", R.encode(saltValue));

		xml.writeAttribute("encryptedVerifierHashInput", R.encode(encryptedVerifierHashInput));

		xml.writeAttribute("encryptedVerifierHashValue", R.encode(encryptedVerifierHashValue));

		xml.writeAttribute("encryptedKeyValue", R.encode(encryptedKeyValue));

		// The first end call closes p:encryptedKey and the second closes keyEncryptor.
		xml.writeEndElement();

		xml.writeEndElement();
	}
}
