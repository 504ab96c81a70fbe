package com.mirafen.io.compound;

import com.mirafen.core.Composite;
import com.mirafen.h.ReadWriteStream;
import com.mirafen.h.StorageFolder;

import java.io.IOException;

/** 
 * Implements a storage
 *  It reads and writes the directory tree of the storage.
 */
final class Storage extends Composite implements EntryContainer, DirectoryEntry, StorageFolder {

	CompoundState file;
	Directory headers;
	int startSector;
	boolean ownerReadOnly;
	boolean writable;

	CellSlice tmpEntry;
	EntryContainer parent;
	DirectoryEntry children;
	DirectoryEntry nextSibling;
	int openCount = 1;
    
	Storage(EntryContainer _parent, CompoundState _fileRef, int _startSector, boolean _ownerReadOnly, boolean _writable) throws IOException {
		this.file = _fileRef;
		this.headers = file.directory;
		this.parent = _parent;
               // Parent is retained and linked before the try block so abortOpen can undo both if
               // loading fails.
               parent.retain();
		parent.addChild(this);
		try {
			this.startSector = _startSector;
			this.ownerReadOnly = _ownerReadOnly;
			this.writable = _writable;
			tmpEntry = headers.readEntry(_startSector, tmpEntry);

			// Only directory entries of type 1 or 5 are accepted as storages.
			if(tmpEntry.type != 1 && tmpEntry.type != 5) {
				throwNotStorage();
			}
		} catch (RuntimeException ex) {
			abortOpen();
			throw ex;
		} catch (IOException ex) {
			abortOpen();
			throw ex;
		}
	}

	/**
	 * Undoes the constructor's addChild and retain; openCount is set to 0 so the node counts as
	 * closed.
	 */
	private void abortOpen() throws IOException {
		openCount = 0;
		parent.removeChild(this);
		parent.release();
	}

	
	@Override
	public int retain() {
		return ++openCount;
	}

    @Override
    public int release() throws IOException {
		// The last release flushes if writable, unlinks from the parent, then gives back the
		// parent reference taken in the constructor.
		if(--openCount == 0) {
			if(writable) {
				flushStorage();
			}
			parent.removeChild(this);
			file = null;
			headers = null;
			tmpEntry = null;
			parent.release();
			parent = null;
		}
		return openCount;
	}

	@Override
	public void addChild(DirectoryEntry child) {
		// Children form a singly linked list through nextSibling; new nodes are pushed to the
		// front.
		child.setNextSibling(children);
		children = child;
	}

	public DirectoryEntry firstChild() {
		return children;
	}


	@Override
	public void removeChild(DirectoryEntry child) {
		if (children != child) {
			for (DirectoryEntry old = children, next = null; old != null; old = next) {
				if((next = old.getNextSibling()) == child) {
					// setNextSibling(null) returns the removed child's successor, which becomes
					// old's successor, and leaves the child unlinked.
					old.setNextSibling(next.setNextSibling(null));
					return;		
				}
			}
		} else {
			// A child not in the list is left alone; the loop ends without changes.
			children = children.setNextSibling(null);
		}
	}

	@Override
	public DirectoryEntry getNextSibling() {
		return nextSibling;
	}

	@Override
	public int getStartSector() {
		return startSector;
	}


	@Override
	public DirectoryEntry setNextSibling(DirectoryEntry node) {
		DirectoryEntry oldSibling = nextSibling;
		nextSibling = node;
		return oldSibling;
	}

	/**
	 * Copy all entries of this storage to the specified target
	 * @param target Storage folder entries are copied to
	 * @throws Exception
	 */

	@Override
	public void copyTo(StorageFolder target) throws Exception {
		String[] list = list();
		for (int i = 0; i < list.length; i++) {
			// 1 is the only depth copyEntry accepts.
			copyEntry(list[i], target, list[i], 1); // COPY_RECURSIVE
		}
	}
	
	/**
	 * Copy a specific entry of this storage to the specified target
	 *
	 *@param name Name of entry to copy
	 *@param target Storage which entry is copied to
	 *@param newName Name in which entry will be copied to in the target storage
	 *@param depth only 1 (copy all sub entries, deep copy) is supported
	 */
	@Override
	public void copyEntry(String name, StorageFolder target, String newName, int depth) throws Exception {
		if(depth != 1) throwUnsupported();
		if(findEntry(name) < 0) {
			throwNotFound();
		}
		// findEntry leaves the found entry in tmpEntry, so its type decides the copy; type 2
		// streams are copied whole, type 1 storages recursively, other types are skipped.
		if(tmpEntry.type == 2) {
			ReadWriteStream sourceStream = 
				createOutput(name, 0x10 | 0x0);//read access	

			try {
				ReadWriteStream targetStream = 
					target.openOutput(newName, 0x10 | 0x2);//read-write access
				try {
					//Copy
					byte[] contents = new byte[(int)sourceStream.length()];
					sourceStream.read(contents, 0, contents.length);
					targetStream.write(contents, 0, contents.length);
				} finally {
					targetStream.release();
				}
			} finally {
				sourceStream.release();
			}
		}
		if(tmpEntry.type == 1) {
			StorageFolder sourceFolder = 
				createFolder(name, 0x10 | 0x0); //read access

			try {
				StorageFolder targetFolder =
					target.openFolder(newName, 0x10 | 0x2);//read-write access
				try {
					sourceFolder.copyTo(targetFolder);
				} finally {
					targetFolder.release();
				}
			} finally {
				sourceFolder.release();
			}
		}

	}


   	@Override
   	public StorageFolder openFolder(String name, int openFlags) throws IOException {
		// Bit 0x1 requests write, 0x1 or 0x2 makes the child writable, and 0x10 must always be
		// set.
		boolean _ownerReadOnly = (openFlags & 0x1) == 0;//0 read | 1 write
		boolean _reopenWritable = (openFlags & (0x1 | 0x2)) != 0;//writable if explicitly opened writable
		if((_ownerReadOnly & !ownerReadOnly) || !writable) {
			throwAccessDenied();
		}
   		if ((openFlags & 0x10) == 0) {//Absolutely required to use strict mode
			throwUnsupported();
		}
	
	    // openFolder always creates a new entry; an existing name fails with "Element already
	    // exists".
	    int i = addEntry( name, (byte)1,  openFlags);
	    return new Storage(this, file, i, _ownerReadOnly, _reopenWritable);
   	}


	@Override
	public ReadWriteStream openOutput(String name, int openFlags) throws IOException {
		boolean _ownerReadOnly = (openFlags & 0x1) == 0;
		boolean _reopenWritable = (openFlags & (0x1 | 0x2)) != 0;
		if((_ownerReadOnly && !ownerReadOnly) || !writable) {
			throwAccessDenied();
		}
	  	if ((openFlags & 0x10) == 0) {//Absolutely required to use strict mode
	    	throwUnsupported();
	  	}

		int i = addEntry( name, (byte)2,  openFlags);
		return new StorageStream(this, file, i, _ownerReadOnly, _reopenWritable);
	}

	public void flushStorage() throws IOException {
    	if(!writable) throwAccessDenied();

	    file.flush();//Flush whole file
	}

	@Override
	public void writeBack() throws IOException {
		if(writable) {
			for (DirectoryEntry child = firstChild(); child != null; child = child.getNextSibling()) {
				child.writeBack();
			}
		}
	}

	// Implement StorageFolder
	@Override
	public String[] list() throws IOException {
		String[] result = new String[countEntries()];
		collectNames(result);
		return result;
	}


	/**
	 * Returns a proxy of an existing folder that resides on this storage
	 */
	@Override
	public StorageFolder createFolder(String name, int createFlags) throws IOException {
   				  //0 read | 1 write
		boolean _ownerReadOnly = (createFlags & 0x1) == 0;	
		boolean _reopenWritable = (createFlags & (0x1 | 0x2)) != 0;


		// Unlike openFolder, this opens an existing entry and needs this storage writable only
		// when write access is requested.
		if ((_ownerReadOnly & !ownerReadOnly) || (_reopenWritable && !writable)) {
			throwAccessDenied();
		}

   		if ((createFlags & 0x10) == 0) {//Absolutely required to use strict mode
			throwUnsupported();
		}

		int _startSector = findEntry(name);
		if (_startSector < 0) {
			throwNotFound();
		}
		// An entry already open as a child of this storage cannot be opened a second time.
		if (hasChildWithStart(_startSector)) {
			throwAccessDenied();
		}
		return new Storage(this, file, _startSector, _ownerReadOnly,_reopenWritable);
	}


	@Override
	public ReadWriteStream createOutput(String name, int createFlags) throws IOException {
		boolean _ownerReadOnly = (createFlags & 0x1) == 0;
		boolean _reopenWritable = (createFlags & (0x1 | 0x2)) != 0;

   		if((_ownerReadOnly && !ownerReadOnly) || (_reopenWritable && !writable)) {
   			throwAccessDenied();
   		}

   		if ((createFlags & 0x10) == 0) { //Absolutely required to use strict mode
   			throwUnsupported();
		}

   		int _startSector = findEntry(name);
   		if (_startSector < 0) {
			throwNotFound();
		}
		
		if (hasChildWithStart(_startSector)) {
			throwAccessDenied();
		}

		return new StorageStream(this, file, _startSector, _ownerReadOnly, _reopenWritable);
   }



	private void throwNotStorage() throws IOException {
		throw new IOException("Not a storage");
	}


	/**
	 * Throw exception to indicate requested operation is not supported
	 *
	 */
	private void throwUnsupported() throws IOException{
		throw new IOException("Unsupported feature");
	}

	/**
	 * Throws exception to indicate access is denied
	 *
	 */
	private void throwAccessDenied() throws IOException {
		throw new IOException("Access denied");
	}

	/**
	 * Throws exception to indicate entry already exists
	 *
	 */
	private void throwAlreadyExists() throws IOException {
		throw new IOException("Element already exists");
	}


	private void throwNameTooLong() throws IOException {
		throw new IOException("Name too long");
	}


	private void throwNotFound() throws IOException {
		throw new IOException("Element not found");
	}

	/**
	 * Add new storage entry to this Storage
	 * @param name Name of the new entry
	 * @param entryType Type of the new entry
	 * @param flags Open flags; 0x1000 is not supported
	 * @return Index of the new directory entry
	 */
	private int addEntry(String name,
                  byte  entryType,
                  int flags) throws IOException {

		int entryIndex, parentIndex;


   		if ((flags & (0x1000)) != 0) {
			throwUnsupported();
		}

   		// Names longer than 31 characters are rejected.
   		if (name.length() > 31) {
			throwNameTooLong();
		}

		//Locate
		parentIndex = startSector;
		// The children of this storage form a binary search tree rooted at its child link; a new
		// entry is attached as a leaf.
		tmpEntry = headers.readEntry(parentIndex, tmpEntry);

		//Update
		entryIndex = tmpEntry.child;
    	if (entryIndex < 0) {
			entryIndex = headers.findFreeEntry();
      		tmpEntry.child = entryIndex;
    	} else {
			int nodeCompareResult = 0;
			// An index of 0 or below ends the descent; parentIndex trails one step behind as the
			// parent of the new leaf.
			for (;entryIndex > 0;) {
				tmpEntry = headers.readEntry(entryIndex, tmpEntry);
				nodeCompareResult = compareNames(tmpEntry.name, name);
				if (nodeCompareResult == 0) {
					throwAlreadyExists();
				}
				parentIndex = entryIndex;
				entryIndex = (nodeCompareResult > 0) ? tmpEntry.leftSibling : tmpEntry.rightSibling;
			}
			entryIndex = headers.findFreeEntry();
			// The last comparison picks the side of the parent the new entry hangs from.
			if (nodeCompareResult > 0) {
				tmpEntry.leftSibling = entryIndex;
			} else {
				tmpEntry.rightSibling = entryIndex;
			}
    	}
    	// The parent is stored before tmpEntry is reused to build the new entry, since both are
    	// the same object.
    	headers.writeEntry(parentIndex, tmpEntry);
    	tmpEntry.name.size = 0;
    	tmpEntry.name.appendString(name);
    	tmpEntry.type = entryType;
    	// New nodes get color 1 and no links; no rebalancing is done here.
    	tmpEntry.color = 1;
    	tmpEntry.rightSibling = tmpEntry.leftSibling = tmpEntry.child = -1; //no entry
    	tmpEntry.clsid.clear();//Set all 0

    	tmpEntry.stateBits = 0;
    	// The new entry has no data chain yet and size 0.
    	tmpEntry.startSector = file.endOfChain;//ENDOFCHAIN = -2;
    	tmpEntry.size = 0;

    	headers.writeEntry(entryIndex, tmpEntry);

    	return entryIndex;
    }

   private boolean hasChildWithStart(int start) {
      for (DirectoryEntry child = firstChild(); child != null; child = child.getNextSibling()) {
		  if (child.getStartSector() == start) {
			  return true;
		  }
	  }
	  return false;
   }

   /**
    * The array is sized by countEntries beforehand; names are filled in preorder.
    */
   private void collectNames(String[] names) throws IOException {
   	int dirID = startSector;
      	tmpEntry = headers.readEntry(dirID, tmpEntry);
      	collectNamesFrom(tmpEntry.child, names, 0);
   	}

   private int collectNamesFrom(int start, String[] names, int count) throws IOException {
      int result = count;
      if (start > 0) {
       	tmpEntry = headers.readEntry(start, tmpEntry);
       	names[result++] = tmpEntry.name.toString();
       	// Saved before recursing, because the recursive loads overwrite tmpEntry.
       	final int greater = tmpEntry.leftSibling;
       	result = collectNamesFrom(tmpEntry.rightSibling, names, result);
       	result = collectNamesFrom(greater, names, result);
      }
      return result;
   }

   private int countEntries() throws IOException {
   	int dirID = startSector;
      	tmpEntry = headers.readEntry(dirID, tmpEntry);
      	return countEntriesFrom(tmpEntry.child);
   	}

   private int countEntriesFrom(int start) throws IOException {
      int result = 0;
      if(start > 0) {
      	tmpEntry = headers.readEntry(start, tmpEntry);
        // Both links are copied first, because each recursive call reloads tmpEntry.
        final int greater = tmpEntry.leftSibling;
        final int lesser = tmpEntry.rightSibling;
        result = 1 + countEntriesFrom(greater) + countEntriesFrom(lesser);
      }
      return result;
    }

    /**
     * Returns the entry index and leaves that entry in tmpEntry, or returns -1 if absent.
     */
    private int findEntry(String name) throws IOException {
		int startingNode = startSector;
		int compareResult = 0;
		
		tmpEntry = headers.readEntry(startingNode, tmpEntry);
	    //Start with child
		for(startingNode = tmpEntry.child; startingNode > 0; startingNode = compareResult > 0 ? tmpEntry.leftSibling : tmpEntry.rightSibling) {    
			tmpEntry = headers.readEntry(startingNode, tmpEntry);

			compareResult = compareNames(tmpEntry.name, name);
			if (compareResult == 0) {
				return startingNode;
   			}
    	}
    	return -1;

	}

	/**
	 * Shorter names sort first; equal lengths compare case-insensitively, so "ABC" equals "abc"
	 * and "AB" sorts before "abc".
	 */
	private int compareNames(com.mirafen.core.TextBuffer left, String right) {
		int leftLength = left.size;
		int rightLength = right.length();
		int compare = leftLength - rightLength;
		for (int i = 0; compare == 0 && i < leftLength; ++i) {
				compare = Character.toUpperCase(left.charAt(i)) -
			  		Character.toUpperCase(right.charAt(i));
		}
		return compare;

    }

}
