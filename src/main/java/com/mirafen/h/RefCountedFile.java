/*
 * Gives RandomAccessFile the RefCounted and ReadWriteStream contracts, so reads, writes, seek and
 * length come from RandomAccessFile. Instances come only from open, which first creates any
 * missing parent directories. The file closes when release brings the count to zero.
 */
package com.mirafen.h;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RefCountedFile extends RandomAccessFile implements ReadWriteStream {

	private RefCountedFile(File file, String options) throws IOException {
		super(file, options);
	}

	protected int refCount = 1;

	@Override
  public void flush() throws IOException {
	  // No action needed...
  }

	@Override
	public long getPosition() throws IOException {
		// The position is the file pointer.
		return getFilePointer();
	}

	@Override
	public boolean isRandomAccess() {
		return true;
	}

	@Override
	public int retain() {
		refCount++;
		return refCount;
	}

	@Override
	public int release() throws IOException {
		refCount--;
		if (refCount == 0)
			close();
		return refCount;
	}

	public static RefCountedFile open(File file, String options) throws IOException
	{
		if (file != null) {
			File parent = file.getParentFile();
			if (parent != null)	
				parent.mkdirs();
		}
		return new RefCountedFile(file, options);
	}
	
	public static RefCountedFile open(String file, String options) throws IOException {
		return open(new File(file), options);
	}

}
