/*
 * Declares a reference-counted folder of named entries. It lists names, opens or creates
 * subfolders and read-write streams by name with integer flags, and copies entries, or itself, to
 * another folder.
 */
package com.mirafen.h;

import java.io.IOException;

public interface StorageFolder extends RefCounted {
	
	void copyTo(StorageFolder dest) throws Exception;
	StorageFolder openFolder(String name, int flags) throws IOException;
	ReadWriteStream openOutput(String name, int flags) throws IOException;
	String[] list() throws IOException;
	void copyEntry(String name, StorageFolder target, String targetName, int flags) throws Exception;
	StorageFolder createFolder(String name, int flags) throws IOException;
	ReadWriteStream createOutput(String name, int flags) throws IOException;
}
