/*
 * Marker interface tagging BMP classes; inherits the shared decoder constants.
 */
package com.mirafen.image2;

public interface BmpFormat extends ImageFormats {
}
