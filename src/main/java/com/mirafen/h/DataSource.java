package com.mirafen.h;

import com.mirafen.core.ReflectionException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an input stream relative to an optional base data source.
 */
public abstract class DataSource {

	/**
	 * Creates a data source for the specified file.
	 */
	public static DataSource fromFile(File file) {
		return new FileDataSource(file);
	}
	
	/**
	 * Creates a data source for the specified stream.
	 */
	public static DataSource fromStream(InputStream stream) {
		return new MemoryDataSource(stream);
	}
	
	/**
	 * Creates a data source for the specified path.
	 */
	public static DataSource fromPath(String path) {
		// Forward slashes are turned into native separators first, so a path such as "a/b.txt"
		// also works on Windows.
		return new FileDataSource(new File(toNativePath(path)));
	}
	
	/**
	 * Returns true if this data source holds a relative path that can be 
	 * resolved against another data source, false if not.
	 */
	public abstract boolean isRooted();
	
	/**
	 * Returns the path name for this data source.
	 */
	public abstract String getPath();
	
	/**
	 * Converts the given data source to one relative to this data source.
	 */
	public abstract DataSource relativize(DataSource dataSource) throws IOException;
	
	/**
	 * Converts the given data source to one resolved relative to this data source.
	 */
	public abstract DataSource resolve(DataSource dataSource) throws IOException;
	
	/**
	 * Opens a stream for reading sequentially from the file for this data source or the stream 
	 * contained within this data source.
	 */
	public abstract InputStream openStream() throws IOException;
	
	/**
	 * Opens a stream for reading sequentially from the file associated with the given 
	 * data source or the stream contained within that data source, relative to this data 
	 * source.
	 */
	public abstract InputStream openStream(DataSource dataSource) throws IOException;
	
	/**
	 * Returns the file associated with the data source, or null in the case of
	 * a non file-based data source.
	 */
	public File getFile() {
		return null;
	}
	
	/**
	 * Opens a reader for reading sequentially from the file for this data source or 
	 * the stream contained within this data source.
	 */
	public RandomAccessInput openReader() throws IOException {
		return new NonSeekableInput(openStream());
	}
	
	/**
	 * Opens a reader for reading sequentially from the file associated with the given 
	 * data source or the stream contained within this data source, relative to this  
	 * data source.
	 */
	public RandomAccessInput openReader(DataSource dataSource) throws IOException {
		return new NonSeekableInput(openStream(dataSource));
	}
	
	/**
	 * Opens a reader for reading randomly from the file for this data source or the  
	 * stream contained within this data source.
	 */
	public RandomAccessInput openRandomAccess() throws IOException {
		return wrap(openReader());
	}
	
	/**
	 * Opens a reader for reading randomly from the file associated with the given 
	 * data source or the stream contained within that data source, relative to this 
	 * data source.
	 */
	public RandomAccessInput openRandomAccess(DataSource dataSource) throws IOException {
		return wrap(openReader(dataSource));
	}
	
	/**
	 * Returns true for an existing resource, false otherwise.
	 */
	public boolean exists() throws IOException {
		return true;
	}
	
	/**
	 * Wraps the given input so that it supports random access, 
	 * if it already doesn't.
	 */
	protected RandomAccessInput wrap(RandomAccessInput input) throws IOException {
		// Input that can't seek is cached in full by reading it to the end. Input that already
		// supports random access is returned unchanged.
		return input.isRandomAccess() ? input : new ChunkedBuffer(input);
	}
	
	/**
	 * Converts the path to use forward slashes, to ensure that 
	 * path name representations are platform neutral.
	 */
	protected static String toForwardSlashes(String path) {
		return path.replace(File.separatorChar, '/');
	}
	
	/**
	 * Converts the path to use native path separator characters, 
	 * to ensure that they work on this platform.
	 */
	protected static String toNativePath(String path) {
		return path.replace('/', File.separatorChar);
	}
	
	/**
	 * A data source holding the contents of a stream in memory.
	 */
	static class MemoryDataSource extends DataSource {
	
		/**
		 * Creates a memory-based data source for the specified stream.
		 */
		MemoryDataSource(InputStream stream) {
			try {
				// The whole stream is read to its end into memory here, during construction. This
				// code does not close the stream, so the caller still owns it.
				buffer = new ChunkedBuffer(stream);
			} catch (IOException e) {
				// A read failure is rethrown unchecked, so fromStream declares no IOException.
				throw new ReflectionException(e);
			}
		}
		
		private final ChunkedBuffer buffer;
		
		@Override
    public boolean isRooted() {
	    return false;
    }

		@Override
    public String getPath() {
			return null;
    }

		@Override
    public DataSource relativize(DataSource dataSource) throws IOException {
			return this; // can't be done in this case, so use as-is
    }

		@Override
    public DataSource resolve(DataSource dataSource) throws IOException {
			return this; // can't be done in this case, so use as-is
    }
		
		@Override
		public InputStream openStream() throws IOException {
			// Each call returns an independent stream over a fresh copy of the data, so several
			// readers never share a position. The cost is one full copy per call.
			return new ByteArrayInputStream(buffer.toByteArray());
		}
		
		@Override
		public InputStream openStream(DataSource dataSource) throws IOException {
			// Since the relative data source can't be used in this case, use 
			// our data to return a new in-memory input stream each time...
			return new ByteArrayInputStream(buffer.toByteArray());
		}
		
	}
	
	/**
	 * A data source backed by a file.
	 */
	static class FileDataSource extends DataSource {
	
		/**
		 * Creates a data source for the specified file.
		 */
		FileDataSource(File file) {
			this.file = file;
		}
		
		final File file;
		private boolean rootChecked;
		private boolean rooted;
		
		/**
		 * The result is computed once and cached. An absolute file is never rooted. A relative
		 * file is rooted when its topmost ancestor has a non-empty name: "a/b.txt" has ancestor
		 * "a" and is rooted, while an empty path is not.
		 */
		private void resolveRootState() {
			if (!rootChecked) {
				if (file.isAbsolute()) {
					rooted = false;
				} else {
					// Walk up to the topmost parent...
					File f = file;
					File p;
					while ((p = f.getParentFile()) != null)
						f = p;
					String rootName = f.getName();
					rooted = rootName != null && rootName.length() > 0;
				}
				rootChecked = true;
			}
		}
			
		@Override
    public boolean isRooted() {
			resolveRootState();
			return rooted;
    }

		@Override
    public String getPath() {
			// Always uses forward slashes, so paths compare and join the same way on every
			// platform.
			return toForwardSlashes(file.getPath());
    }
		
		/**
		 * A directory, or a file with an empty name, serves as the base itself; any other file is
		 * replaced by its parent.
		 */
		private boolean isEmptyName(File file) {
			if (file.isDirectory())
				return true;
			String name = file.getName();
			return name == null || name.length() == 0;
		}
		
		/**
		 * Walks up from target until it reaches base, adding a separator after each ancestor. For
		 * base /x and target /x/y/z.txt the result is "y/z.txt". If base is never reached, the
		 * full path from the file system root comes back.
		 */
		private String buildRelativePath(File base, File target, boolean hasParent) {
			if (target.equals(base))
				return ""; // No parts to this... we are the same thing...
			File parent = target.getParentFile();
			if (parent == null) {
				String p = target.getPath();
				if (p == null)
					return "";
				// A root such as "/" already ends in a separator; any other top path gets one
				// added.
				if (p.length() > 0 && p.charAt(p.length() - 1) != File.separatorChar) // add a terminator in this case
					p += File.separatorChar;
				return p;
			}
			// hasParent is true for every ancestor level. At the top call it is the target's
			// directory flag, so a directory keeps a trailing separator.
			return buildRelativePath(base, parent, true) + target.getName() + (hasParent ? File.separator : "");
    }
		
		@Override
    public DataSource relativize(DataSource dataSource) throws IOException {
			// Safer to use canonical path for this calculation...
						
			if (dataSource instanceof FileDataSource) {
				File baseFile = isEmptyName(file) ? file : file.getParentFile();
				// Canonical forms remove ".." parts and symlinks so that the equals() test in
				// buildRelativePath can match the base.
				File base = baseFile.getCanonicalFile();
				File file = ((FileDataSource) dataSource).file.getCanonicalFile();
				return new FileDataSource(new File(buildRelativePath(base, file, file.isDirectory()))); // this adds separators
			}
			
			// A non-file source has no path to make relative.
			return dataSource; // can't be done in this case, so use as-is
    }
		
		private File dirOf(File f) {
			return f.isDirectory() ? f : f.getParentFile();
		}
				
		private File resolveFile(DataSource dataSource) {
			// Joins the other source's path to this source's directory. For /docs/book.xls and
			// "img/a.png" the result is /docs/img/a.png.
			return new File(dirOf(file), toNativePath(dataSource.getPath()));		
		}
		
		@Override
    public DataSource resolve(DataSource dataSource) throws IOException {
			// Only rooted (relative) sources are resolved against this one; absolute or in-memory
			// sources are used as given.
			if (dataSource.isRooted())
				return new FileDataSource(resolveFile(dataSource));
			else
				return dataSource;
    }
		
		@Override
		public InputStream openStream() throws IOException {
			return new FileInputStream(file);
		}
		
		@Override
		public InputStream openStream(DataSource dataSource) throws IOException {
			if (dataSource.isRooted())
				return new FileInputStream(resolveFile(dataSource));
			else
				return dataSource.openStream();
		}
		
		@Override
		public File getFile() {
			return file;
		}
		
		@Override
		public RandomAccessInput openRandomAccess() throws IOException {
			// A file can seek on its own, so it is opened directly instead of being cached in a
			// ChunkedBuffer.
			return RefCountedFile.open(file, "r");
		}
		
		@Override
		public RandomAccessInput openRandomAccess(DataSource dataSource) throws IOException {
			if (dataSource.isRooted())
				return RefCountedFile.open(resolveFile(dataSource), "r");
			else
				return dataSource.openRandomAccess();
		}
		
		@Override
    public boolean exists() throws IOException {
			return file.exists();
    }
		
		@Override
		public String toString() {
			return getClass().getName() + '@' + file.toString();
		}
		
	}
	
	/**
	 * Opens and returns a stream for reading the resource within 
	 * the given data source relative to the given base data source.
	 */
	public static InputStream openStream(DataSource base, DataSource dataSource) throws IOException {
		// With a null base, the source is opened on its own.
		return base != null 
			? base.openStream(dataSource) 
			: dataSource.openStream();
	}
	
	/**
	 * Opens and returns reader for reading the resource within 
	 * the given data source relative to the given base data source.
	 */
	public static RandomAccessInput openReader(DataSource base, DataSource dataSource) throws IOException {
		// Unlike openStream, this always returns input that supports random access.
		return base != null 
			? base.openRandomAccess(dataSource) 
			: dataSource.openRandomAccess();
	}
	
	private boolean marked = false;
	
	public boolean isMarked() {
		return marked;
	}
	
}
