/*
 * Byte-array helpers for password-based encryption. They join arrays, turn a password and salt
 * into a key by repeated SHA-1 hashing, and run a block cipher over a buffer chunk by chunk.
 */
package com.mirafen.encryption;

import java.security.MessageDigest;

public class EncryptionUtil {

	private static String dataSpaceInfoName = "DataSpaceInfo";

	private static String dataSpaceMapName = "DataSpaceMap";

	private static String dataSpacesName = "\006DataSpaces";

	private static String encryptedPackageName = "EncryptedPackage";

	private static String encryptionInfoName = "EncryptionInfo";

	private static String strongEncryptionDataSpaceName = "StrongEncryptionDataSpace";

	private static String strongEncryptionTransformName = "StrongEncryptionTransform";

	private static String transformInfoName = "TransformInfo";

	private static String primaryName = "\006Primary";

	private static String versionName = "Version";

	/**
	 * Returns a new array holding first and then second; neither input is changed.
	 */
	public static byte[] concat(byte[] first, byte[] second) {
		int n1 = first.length;
		int n2 = second.length;

		byte[] result = new byte[n1 + n2];
		System.arraycopy(first, 0, result, 0, n1);
		System.arraycopy(second, 0, result, n1, n2);

		return result;
	}

	/**
	 * Hashes the salt followed by the password, each char stored as two bytes low byte first. It
	 * rehashes 50000 times with a four-byte counter placed before the previous hash, then hashes
	 * once more with a zero counter. That result is XORed into 64 bytes of 0x36 and hashed again,
	 * and the first keySize bytes are kept. Any exception, including a keySize above the 20-byte
	 * SHA-1 digest, prints a stack trace and yields null.
	 */
	public static byte[] deriveKey(String password, byte[] saltValue,
			int keySize) {
		try {
			// convert password to byte format
			byte[] pwBytes = new byte[password.length() * 2]; // 2 because each
			// char is two bytes
			for (int i = 0; i < password.length(); ++i) {
				char ch = password.charAt(i);
				pwBytes[i * 2] = (byte) ch;
				pwBytes[i * 2 + 1] = (byte) (ch >> 8);
			}

			// concatenate saltValue with password bytes
			byte[] concat = new byte[saltValue.length + pwBytes.length];
			System.arraycopy(saltValue, 0, concat, 0, saltValue.length);
			System.arraycopy(pwBytes, 0, concat, saltValue.length, pwBytes.length);

			// hash concat
			MessageDigest md = MessageDigest.getInstance("SHA");
			byte[] prevHash = md.digest(concat);

			// concatenate each iteration with previous hash value
			byte[] concatIterBytes = new byte[prevHash.length + 4];
			int iterations = 50000;
			for (int i = 0; i < iterations; ++i) {
				byte[] iterBytes = ByteUtils.intToBytes(i);
				System.arraycopy(iterBytes, 0, concatIterBytes, 0, iterBytes.length);
				System.arraycopy(prevHash, 0, concatIterBytes, iterBytes.length,
						prevHash.length);

				prevHash = md.digest(concatIterBytes);
			}

			// final one before key buffer
			byte[] iterBytes = ByteUtils.intToBytes(0);
			// The order flips here: the hash comes first and the counter after it.
			System.arraycopy(prevHash, 0, concatIterBytes, 0, prevHash.length);
			System.arraycopy(iterBytes, 0, concatIterBytes, prevHash.length,
					iterBytes.length);
			byte[] prevHashBlockZero = md.digest(concatIterBytes);

			// make key bytes first
			byte[] x1 = new byte[64];
			for (int i = 0; i < 64; ++i) {
				x1[i] = 0x36;
			}
			for (int i = 0, length = prevHashBlockZero.length; i < length; ++i) {
				x1[i] ^= prevHashBlockZero[i];
			}
			byte[] keyBytes = md.digest(x1);

			// make key bytes last
			byte[] x2 = new byte[64];
			for (int i = 0; i < 64; ++i) {
				x2[i] = 0x5c;
			}
			for (int i = 0, length = prevHashBlockZero.length; i < length; ++i) {
				x2[i] ^= prevHashBlockZero[i];
			}
			byte[] keyBytes2 = md.digest(x2);

			if (keySize > keyBytes.length) {
			}

			// clip at keysize
			byte[] key = new byte[keySize];
			System.arraycopy(keyBytes, 0, key, 0, keySize);

			return key;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The output has the same length as the input: for 40 bytes and a blockLength of 16, chunks of
	 * 16, 16 and 8 bytes are processed, and only the first 8 bytes of the last cipher output are
	 * kept.
	 */
	public static byte[] cipherBlocks(byte[] data, boolean encrypting, int blockLength,
			AesCipher cipher) {
		// process data in blockLength sized chunks
		int length = data.length;
		byte[] out = new byte[length];
		byte[] block = new byte[blockLength];
		byte[] encryptedBlock = new byte[blockLength];

		for (int offset = 0; offset < length; offset += blockLength) {
			int l = Math.min(length - offset, blockLength);
			System.arraycopy(data, offset, block, 0, l);

			// encrypting picks the direction, and each chunk is processed on its own, with no
			// chaining between chunks.
			if (encrypting) {
				cipher.encrypt(block, encryptedBlock);
			}
			else {
				cipher.decrypt(block, encryptedBlock);
			}

			System.arraycopy(encryptedBlock, 0, out, offset, l);
		}

		return out;
	}

}
