/*
 * Defines keying, keystream skipping, in-place encryption and decryption, flushing and cloning for
 * stream ciphers such as RC4Cipher.
 */
package com.mirafen.encryption;

/** Stream cipher interface. */

public interface StreamCipher
{

	void setKey(byte[] key, int keyLength);

	void skip(int offset);

	void encrypt(byte[] data, int offset, int end);

	void decrypt(byte[] data, int offset, int end);

	void flush(int pos);

	Object clone();
}
