/*
 * Reads and writes an encryption header laid out as a 32-bit size, the flags, two length-prefixed
 * strings, then the algorithm id, key size and provider type as 32-bit values. write reserves the
 * size field, writes everything else, then seeks back to store the measured length. It then
 * returns to the end, so the sink must support seek and later writes continue after the header.
 */
package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;
import java.io.IOException;

// Specifies the encryption header.
public class EncryptionHeader2 {

	private int flags = 1;

	private String cspName;

	private String algorithmName;

	private int algId = 1;

	private int keySize = 1;

	private int providerType = 1;

	public EncryptionHeader2() {
	}

	public EncryptionHeader2(RandomAccessInput input) throws IOException {
		byte[] buffer = new byte[4];
		// The leading size field is read only to move past it; write recomputes it.
		BinaryIo.readInt32(input, buffer);

		this.flags = BinaryIo.readInt32(input, buffer);
		//flags
		cspName = BinaryIo.readString(input);
		//CSP Name
		this.algorithmName = BinaryIo.readString(input); //algorithm name

		//refer to alg id from binary stream
		algId = BinaryIo.readInt32(input, buffer);

		keySize = BinaryIo.readInt32(input, buffer);

		providerType = BinaryIo.readInt32(input, buffer);

	}

	/**
	 * cspName and algorithmName must be set first, because writeString calls toCharArray on them.
	 * Example: cspName "ab" (4 + 4 bytes) and an empty algorithmName (4 bytes) give 4 + 4 + 8 + 4
	 * + 12 = 32 as the stored size.
	 */
	public void write(OutputSink output) throws IOException {
		long headerPosition = output.getPosition();
		BinaryIo.writeInt32(output, 0);
		BinaryIo.writeInt32(output, flags);

		BinaryIo.writeString(output, this.cspName);
		BinaryIo.writeString(output, this.algorithmName);

		BinaryIo.writeInt32(output, algId);
		BinaryIo.writeInt32(output, keySize);
		BinaryIo.writeInt32(output, providerType);

		//write out header size
		long endHeaderPosition = output.getPosition();
		long headerLength = endHeaderPosition - headerPosition;

		output.seek(headerPosition);
		BinaryIo.writeInt32(output, (int) headerLength);
		output.seek(endHeaderPosition);
	}

	public void setAlgId(int value) {
		algId = value;
	}

	public void setCspName(String value) {
		cspName = value;
	}

	public void setAlgorithmName(String value) {
		algorithmName = value;
	}

	public void setFlags(int value) {
		this.flags = value;
	}

	public void setKeySize(int value) {
		this.keySize = value;
	}

	public void setProviderType(int value) {
		providerType = value;
	}

}
