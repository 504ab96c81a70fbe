/*
 * Image metadata that can also act as a registry reader.
 */
package com.mirafen.image2;

public interface ImageReader extends ImageInfo {
}
