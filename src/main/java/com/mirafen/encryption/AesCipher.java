package com.mirafen.encryption;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block cipher on the JDK's javax.crypto, used without chaining or padding: the Standard
 * reader and writer cipher each block on its own (ECB), the Agile reader chains the blocks itself
 * (see HashUtil.decryptData).
 */
public class AesCipher {

	/** Takes the key size from the length of the key (16, 24 or 32 bytes). */
	public static final int DEFAULT_MODE = 0;

	public static final int BLOCK_SIZE = 16;

	private final Cipher encryptor;

	private final Cipher decryptor;

	/**
	 * @param keySize key size in bits (128, 192 or 256), or DEFAULT_MODE; a longer key is cut to
	 *            this size
	 */
	public AesCipher(int keySize, byte[] key) {
		int keyBytes = keySize == DEFAULT_MODE ? key.length : keySize / 8;
		if ((keyBytes != 16 && keyBytes != 24 && keyBytes != 32) || key.length < keyBytes) {
			throw new IllegalArgumentException("Invalid AES key size");
		}
		SecretKeySpec spec = new SecretKeySpec(key, 0, keyBytes, "AES");
		try {
			encryptor = Cipher.getInstance("AES/ECB/NoPadding");
			encryptor.init(Cipher.ENCRYPT_MODE, spec);
			decryptor = Cipher.getInstance("AES/ECB/NoPadding");
			decryptor.init(Cipher.DECRYPT_MODE, spec);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Encrypts the whole 16-byte blocks of input into output. */
	public void encrypt(byte[] input, byte[] output) {
		cipher(encryptor, input, input.length - input.length % BLOCK_SIZE, output);
	}

	/** Encrypts the first 16-byte block of input into output. */
	public void encryptBlock(byte[] input, byte[] output) {
		cipher(encryptor, input, BLOCK_SIZE, output);
	}

	/** Decrypts the whole 16-byte blocks of input into output. */
	public void decrypt(byte[] input, byte[] output) {
		cipher(decryptor, input, input.length - input.length % BLOCK_SIZE, output);
	}

	private static void cipher(Cipher cipher, byte[] input, int length, byte[] output) {
		try {
			cipher.doFinal(input, 0, length, output, 0);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
