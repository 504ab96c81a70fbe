package com.mirafen.opc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something that parts of a package can be read from, by part name.
 */
public interface PartSource
{
	/**
	 * Returns the part's data, or null when there is no such part.
	 */
	InputStream getPart( String partName ) throws IOException;
}
