package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import java.io.IOException;

/**
 * Writes the data space version: the name "Microsoft.Container.DataSpaces"
 * followed by three version numbers.
 */
public class DataSpaceVersion {

	private int versionMajor = 1;

	private int versionMinor = 1;

	private int reserved = 1;

	private String containerName = "Microsoft.Container.DataSpaces";

	public DataSpaceVersion() {
	}

	/**
	 * Writes the name as a length-prefixed two-byte string padded to four bytes, then three 32-bit
	 * values, each 1.
	 */
	public void write(OutputSink output) throws IOException {

		BinaryIo.writeString(output, containerName);
		BinaryIo.writeInt32(output, versionMajor);
		BinaryIo.writeInt32(output, versionMinor);
		BinaryIo.writeInt32(output, reserved);
	}
}
