/*
 * Declares retain and release, each returning the new count. Several implementations free their
 * resource when release reaches zero.
 */
package com.mirafen.h;

import java.io.IOException;

public interface RefCounted {
	
	int retain();
	int release() throws IOException;

}
