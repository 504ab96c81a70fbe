/*
 * Hashing and AES helpers for password-based decryption. An algId of "SHA512", in any case,
 * selects SHA-512, and any other value selects SHA-1. hashWithIterations stretches a password into
 * a key, deriveIv and hashSalted derive 16-byte values from a key, and decryptData undoes
 * cipher-block chaining with AesCipher. padTo and xorBytes are shared byte helpers, and the digest
 * helpers print the failure and return null when an algorithm is unavailable.
 */
package com.mirafen.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	/**
	 * Hashes the salt then the password, and rehashes once per iteration with a four-byte counter
	 * in front of the previous hash. It then hashes that result followed by blockData and fits the
	 * digest to requiredLength. A 20-byte SHA-1 digest asked for 32 bytes gets twelve 0x36 bytes;
	 * a 64-byte SHA-512 digest asked for 32 is cut to its first 32.
	 */
	public static byte[] hashWithIterations(byte[] pw, byte[] salt, byte[] blockData,
			int iterations, int requiredLength, String algId) {
		// add salt to front

		byte[] concat = EncryptionUtil.concat(salt, pw);

		byte[] prevHash;
		if (algId.equalsIgnoreCase("SHA512")) {
			prevHash = sha512(concat);

			//concatenate each iteration with previous hash value
			for (int i = 0; i < iterations; ++i) {
				byte[] iterBytes = ByteUtils.intToBytes(i);
				byte[] combined = EncryptionUtil.concat(iterBytes, prevHash);

				prevHash = sha512(combined);
			}

			//concatenate block data 
			byte[] combined = EncryptionUtil.concat(prevHash, blockData);
			byte[] finalHash = sha512(combined);

			//clip or pad to key size
			int pad = 0x36;

			return padTo(finalHash, requiredLength, (byte) pad);
		}
		else {
			prevHash = sha1(concat);

			//concatenate each iteration with previous hash value
			for (int i = 0; i < iterations; ++i) {
				byte[] iterBytes = ByteUtils.intToBytes(i);
				byte[] combined = EncryptionUtil.concat(iterBytes, prevHash);

				prevHash = sha1(combined);
			}

			//concatenate block data 
			byte[] combined = EncryptionUtil.concat(prevHash, blockData);
			byte[] finalHash = sha1(combined);

			//clip or pad to key size
			int pad = 0x36;

			return padTo(finalHash, requiredLength, (byte) pad);
		}
	}

	public static byte[] decryptData(byte[] data, byte[] key, byte[] iv,
			int blockSize, int outputLength) {

		byte[] decrypted = new byte[data.length];
		int keySize = 128;
		// Any key length other than 32 is treated as a 128-bit key.
		if (key.length == 32)
			keySize = 256;

		AesCipher aes = new AesCipher(keySize, key);

		//decrypt first block

		byte[] oldCipher = new byte[blockSize];
		System.arraycopy(data, 0, oldCipher, 0, oldCipher.length);
		
		byte[] firstDecrypted = new byte[blockSize];

		aes.decrypt(oldCipher, firstDecrypted);

		//xor result with iv

		byte[] newBlock = xorBytes(firstDecrypted, iv);
		
		System.arraycopy(newBlock, 0, decrypted, 0, newBlock.length);

		//decrypt successive blocks
		int startOfEncryptedBlock = newBlock.length;
		int lengthRemaining = data.length - startOfEncryptedBlock;

		while (startOfEncryptedBlock <= lengthRemaining) {
			byte[] nextCipher = new byte[blockSize];
			System.arraycopy(data, startOfEncryptedBlock, nextCipher, 0, nextCipher.length);

			byte[] nextDecrypted = new byte[blockSize];

			aes.decrypt(nextCipher, nextDecrypted);

			//xor result
			byte[] xorBytes = xorBytes(nextDecrypted, oldCipher);
		
			System.arraycopy(xorBytes, 0, decrypted, startOfEncryptedBlock, xorBytes.length);

			startOfEncryptedBlock += xorBytes.length;

			oldCipher = nextCipher;
		}

		padTo(decrypted, outputLength, (byte) 0);
		return decrypted;
	}

	/**
	 * Hashes secretKey followed by the counter bytes of blockKeyByte and keeps the first 16 bytes
	 * of the digest; hashSalted does the same with a salt in place of the counter.
	 */
	public static byte[] deriveIv(byte[] secretKey, int blockKeyByte, String algId) {
		// derive key first
		byte[] concat = EncryptionUtil
				.concat(secretKey, ByteUtils.intToBytes(blockKeyByte));
		byte[] iv;
		if (algId.equalsIgnoreCase("SHA512")) {
			iv = sha512(concat);

			// clip to 16 bytes
			byte[] impliedKey = new byte[16];
			System.arraycopy(iv, 0, impliedKey, 0, impliedKey.length);

			return impliedKey;
		}
		else {
			iv = sha1(concat);

			// clip to 16 bytes
			byte[] impliedKey = new byte[16];
			System.arraycopy(iv, 0, impliedKey, 0, impliedKey.length);

			return impliedKey;
		}
	}

	public static byte[] hashSalted(byte[] key, byte[] salt, String algId) {
		byte[] concat = EncryptionUtil.concat(key, salt);

		byte[] hash;
		if (algId.equalsIgnoreCase("SHA512")) {
			hash = sha512(concat);
		}
		else {
			hash = sha1(concat);
		}

		// clip to 16 bytes
		byte[] impliedKey = new byte[16];
		System.arraycopy(hash, 0, impliedKey, 0, impliedKey.length);

		return impliedKey;
	}

	public static byte[] digest(String algorithm, byte[] input) {
		try {
			MessageDigest digester = MessageDigest.getInstance(algorithm);
			return digester.digest(input);
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static byte[] sha1(byte[] input) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(input);
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static byte[] sha512(byte[] input) {
		try {
			return MessageDigest.getInstance("SHA-512").digest(input);
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] sha1Quiet(byte[] value) {
		try {
			return HashUtil.sha1(value);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * An exact fit returns orig itself, not a copy. Longer input is cut, so 20 bytes fitted to 16
	 * keep the first 16; shorter input is copied and filled with paddingByte up to requiredLength.
	 */
	public static byte[] padTo(byte[] orig, int requiredLength, byte paddingByte) {
		byte[] result = new byte[requiredLength];
		int diff = requiredLength - orig.length;
		if (diff == 0)
			return orig; // no pad
		if (diff < 0) {
			System.arraycopy(orig, 0, result, 0, result.length);
			return result; // clip
		}

		//pad
		byte[] pad = { paddingByte };

		System.arraycopy(orig, 0, result, 0, orig.length);

		for (int offset = orig.length; offset < requiredLength; offset += pad.length) {
			System.arraycopy(pad, 0, result, offset, pad.length);
		}

		return result;
	}

	/**
	 * The result is as long as bytes1, but only the first min(len1, len2) bytes are XORed and any
	 * further positions stay zero, so 16 bytes against 8 leave eight zero bytes at the end.
	 */
	public static byte[] xorBytes(byte[] bytes1, byte[] bytes2) {
		byte[] result = new byte[bytes1.length];

		for (int i = 0, l = Math.min(bytes1.length, bytes2.length); i < l; ++i) {
			int factor = i;
			if (i > bytes2.length - 1) {
				factor = i - bytes2.length;
			}
			result[i] = (byte) (bytes1[i] ^ bytes2[factor]);
		}

		return result;
	}
}
