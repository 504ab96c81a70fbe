/*
 * Decrypts a package whose key is unlocked by an iterated password hash and whose content is
 * checked by an HMAC before it is decrypted. verifyPassword must run first: derivePasswordKey
 * decrypts two verifier blocks with a password-stretched key, compares them and, on a match,
 * decrypts the stored key into the inherited key field. decrypt then has verifyIntegrity check the
 * HMAC of the whole EncryptedPackage stream and decrypts it in 4096-byte chunks, each with its own
 * IV. SHA-512 or SHA-1 is chosen wherever the descriptor names the hash.
 */
package com.mirafen.encryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.mirafen.h.RandomAccessInput;

public class AgileEncryptedFileReader extends EncryptedFileReader {


	/**
	 * Reads every byte of encryptedPackage, size prefix included, and computes an HMAC over them
	 * keyed by the decrypted encryptedHmacKey. The decrypted encryptedHmacValue, padded to the
	 * HMAC length, must equal it byte for byte: 64 bytes for "SHA512", 20 otherwise. The stream is
	 * left at its end.
	 */
	public boolean verifyIntegrity(RandomAccessInput encryptedPackage,
			byte[] key, byte[] saltValue, byte[] encryptedHmacKey,
			byte[] encryptedHmacValue, String hashAlgorithm) throws IOException {
		byte[] blockKey = deriveBlockKey(encryptedHmacKey, key, saltValue,
				encryptionInfo.keyData.hashSize);
		byte[] hmacKey = new byte[(int)encryptedPackage.length()];
		BinaryIo.readFully(encryptedPackage, hmacKey);
		
		byte[] fprime;
		if (hashAlgorithm.equalsIgnoreCase("SHA512")) {
			fprime = hmacSha512(blockKey, hmacKey);
		}
		else {
			fprime = hmacSha1(blockKey, hmacKey);
		}

		byte[] hgprime = hashKey(encryptedHmacValue, key, saltValue);

		byte[] hgprimeLong = HashUtil.padTo(hgprime, fprime.length, (byte) 0);

		return bytesEqual(hgprimeLong, fprime);
	}

	/**
	 * Prints the stack trace and returns null instead of throwing when the provider lacks
	 * HmacSHA512 or rejects the key; hmacSha1 has the same contract.
	 */
	private static byte[] hmacSha512(byte[] keyBytes, byte[] data) {
		try {
			SecretKeySpec key = new SecretKeySpec(keyBytes, "HmacSHA512");
			Mac mac = Mac.getInstance("HmacSHA512");
			mac.init(key);
			return mac.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] hmacSha1(byte[] keyBytes, byte[] data) {
		try {
			SecretKeySpec key = new SecretKeySpec(keyBytes, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			return mac.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null key means the decrypted verifier hash did not match, so decrypt must not follow a
	 * false result.
	 */
	@Override
	public boolean verifyPassword(String password) {
		
		key = derivePasswordKey(password, encryptionInfo.keyEncryptor);
		return key != null;
	
	}

	@Override
	public ByteArrayOutputStream decrypt() throws IOException {
		int blockSize = encryptionInfo.keyEncryptor.defaultBlockSize;

		RandomAccessInput encryptedPackage = rootStorage
				.createOutput("EncryptedPackage", 16);

		// The check runs over the still-encrypted bytes, so a wrong key or altered package is
		// rejected before any chunk is decrypted.
		if (!verifyIntegrity(encryptedPackage, key,
				encryptionInfo.keyData.saltValue,
				encryptionInfo.dataIntegrity.encryptedHmacKey,
				encryptionInfo.dataIntegrity.encryptedHmacValue,
				encryptionInfo.keyData.hashAlgorithm))
			throw new IOException("Not a valid encrypted file.");

		// verifyIntegrity read the stream to its end; rewinding lets the 8-byte size prefix be
		// read.
		encryptedPackage.seek(0L);

		byte[] sizeBytes = new byte[8];
		BinaryIo.readFully(encryptedPackage, sizeBytes);
		int decryptedSize = ByteUtils.bytesToInt(sizeBytes, 0);
		int maxChunkSize = 4096;
		byte[] encryptedBytes = new byte[(int) (encryptedPackage.length() - 8L)];
		BinaryIo.readFully(encryptedPackage, encryptedBytes);

		// The plaintext cannot be longer than the ciphertext after the prefix, so a negative or
		// larger size marks a malformed package.
		if (decryptedSize < 0 || decryptedSize > encryptedBytes.length)
			throw new IOException("Not a valid encrypted file.");

		// Break the encrypted message into chunks
		int chunkSize = maxChunkSize;
		int encryptedSize = encryptedBytes.length;
		int split = encryptedSize / chunkSize;
		int remainder = encryptedSize % chunkSize;

		// Rounds up to whole chunks: with 10000 bytes, split is 2 and remainder 1808, so a new
		// 12288-byte array takes the data, its last 2288 bytes stay zero, and split becomes 3.
		if (remainder > 0) {
			byte[] encryptedBytesLong = new byte[encryptedSize + chunkSize
					- remainder];
			System.arraycopy(encryptedBytes, 0, encryptedBytesLong, 0,
					encryptedBytes.length);
			HashUtil.padTo(encryptedBytesLong,
					encryptedBytesLong.length, (byte) 0);
			encryptedBytes = encryptedBytesLong;
			split++;
		}

		byte[] fullDecryptedMessage = new byte[encryptedBytes.length];
		byte[] encrypted = new byte[maxChunkSize];
		int index = 0;
		// index is the offset of chunk i, i times 4096, in both the encrypted and the decrypted
		// array.
		for (int i = 0; i < split; i++) {
			System.arraycopy(encryptedBytes, index, encrypted, 0,
					encrypted.length);
			// each chunk uses its own IV derived from the salt and the chunk index
			byte[] blockIV = HashUtil.deriveIv(
					encryptionInfo.keyData.saltValue, i,
					encryptionInfo.keyData.hashAlgorithm);
			byte[] decrypted = HashUtil.decryptData(encrypted, key, blockIV,
					16, chunkSize);
			System.arraycopy(decrypted, 0, fullDecryptedMessage, index,
					decrypted.length);
			index += chunkSize;
		}

		ByteArrayOutputStream actualDecrypted = new ByteArrayOutputStream();
		// The result is sized by HashUtil.padTo to decryptedSize, the length from the prefix.
		actualDecrypted.write(HashUtil.padTo(fullDecryptedMessage,
				decryptedSize, (byte) 0));
		return actualDecrypted;
	}

	/**
	 * Decrypts blockBytes with key, passing a hash of salt alone where decrypt passes its chunk
	 * IV, then pads to resultLength; verifyIntegrity passes keyData.hashSize to get the HMAC key.
	 */
	public byte[] deriveBlockKey(byte[] blockBytes, byte[] key, byte[] salt,
			int resultLength) {

		byte[] blockKey = HashUtil.hashSalted(salt, new byte[] {},
				encryptionInfo.keyData.hashAlgorithm);
		return HashUtil.padTo(HashUtil.decryptData(blockBytes, key, blockKey,
				blockKey.length, key.length), resultLength, (byte) 0);
	}

	/**
	 * Same decryption as deriveBlockKey without the resizing; verifyIntegrity pads the result
	 * afterwards.
	 */
	public byte[] hashKey(byte[] encryptedHmacValue, byte[] key, byte[] salt) {

		byte[] blockKey = HashUtil.hashSalted(salt, new byte[] {},
				encryptionInfo.keyData.hashAlgorithm);
		return HashUtil.decryptData(encryptedHmacValue, key, blockKey,
				blockKey.length, key.length);
	}

	/**
	 * Decrypts encryptedKeyValue with a key stretched from the password bytes by spinCount hash
	 * iterations to keySize bytes, with the salt as IV; derivePasswordKey uses it to recover the
	 * package key.
	 */
	public byte[] encryptWithKey(byte[] encryptedKeyValue, byte[] bytesValue,
			byte[] saltValue, int spinCount, int keySize) {
		return HashUtil.decryptData(encryptedKeyValue, HashUtil
				.hashWithIterations(bytesValue, saltValue, new byte[] {},
						spinCount, keySize,
						encryptionInfo.keyEncryptor.hashAlgorithm),
				saltValue, saltValue.length,
				encryptionInfo.keyEncryptor.defaultBlockSize);
	}

	private byte[] encryptWithKeyAndSize(byte[] encryptedKeyValue,
			byte[] bytesValue, byte[] saltValue, int spinCount, int keySize,
			int blockSize) {
		return HashUtil.decryptData(encryptedKeyValue, HashUtil
				.hashWithIterations(bytesValue, saltValue, new byte[] {},
						spinCount, keySize,
						encryptionInfo.keyEncryptor.hashAlgorithm),
				saltValue, saltValue.length, blockSize);
	}

	private byte[] encryptWithSha1Key(byte[] encryptedKeyValue,
			byte[] bytesValue, byte[] saltValue, int spinCount, int keySize) {
		return HashUtil.decryptData(encryptedKeyValue, HashUtil
				.hashWithIterations(bytesValue, saltValue, new byte[] {},
						spinCount, keySize,
						encryptionInfo.keyEncryptor.hashAlgorithm),
				saltValue, saltValue.length,
				encryptionInfo.keyEncryptor.defaultBlockSize);
	}

	/**
	 * Returns the decrypted package key, or null when the password fails. Both verifier blocks are
	 * decrypted with the same stretched key, and the hash of the decrypted input block must match
	 * the start of the decrypted value block.
	 */
	private byte[] derivePasswordKey(String password, KeyEncryptor encryptor) {
		byte[] salt = encryptor.saltValue;
		byte[] key = null;

		// password as UTF-16LE bytes
		byte[] bytesValue = new byte[password.length() * 2];

		// 'A' (0x0041) becomes 0x41, 0x00; a surrogate pair counts as two chars and so gives four
		// bytes.
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			bytesValue[i * 2] = (byte) c;
			bytesValue[i * 2 + 1] = (byte) (c >> 8);
		}

		byte[] hashInputBlock = encryptWithKeyAndSize(
				encryptor.encryptedVerifierHashInput, bytesValue, salt,
				encryptor.spinCount, encryptor.keyBits / 8,
				encryptor.defaultBlockSize);
		byte[] hashValueBlock = encryptWithSha1Key(
				encryptor.encryptedVerifierHashValue, bytesValue, salt,
				encryptor.spinCount, encryptor.keyBits / 8);

		byte[] hashFinal = null;
		if (encryptionInfo.keyEncryptor.hashAlgorithm.equalsIgnoreCase("SHA512")) {
			hashFinal = HashUtil.sha512(hashInputBlock);
		} else {
			hashFinal = HashUtil.sha1Quiet(hashInputBlock);
		}

		// Compares hashFinal.length bytes, 64 or 20, and fails when hashValueBlock is shorter;
		// longer decrypted blocks still match on their prefix.
		if (regionEquals(hashFinal, 0, hashValueBlock, 0, hashFinal.length)) {
			key = encryptWithKey(encryptor.encryptedKeyValue, bytesValue, salt,
					encryptor.spinCount, encryptor.keyBits / 8);
		}

		return key;
	}

}
