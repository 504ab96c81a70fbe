/*
 * Marker interface tagging GIF classes; inherits the shared decoder constants.
 */
package com.mirafen.image2;

public interface GifFormat extends ImageFormats {
}
