package com.mirafen.drawing;

import com.mirafen.image2.DecoderRegistry;
import com.mirafen.image2.ImageInfo;

import java.nio.ByteBuffer;

/**
 * An embedded image: its bytes, the index under which it is written to a package, and its native
 * size in EMU once prepared.
 */
public class ImageData extends Picture {
    public int index = -1;
    public int width;
    public int height;
    private boolean metafile;

    public ImageData(byte[] data) {
        super(data);
    }

    /**
     * Marks the image as a metafile (EMF or WMF) that must be stored as one.
     */
    public void setMetafile(boolean metafile) {
        this.metafile = metafile;
    }

    public boolean needsMetafile() {
        return metafile || format == WMF;
    }

    /**
     * Finds the format from the data, and the native size when the format's reader gives one.
     * Data that no reader accepts keeps the format NONE and size 0.
     */
    public void prepare() {
        if (data == null) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        DecoderRegistry found = DecoderRegistry.findDecoder(buffer);
        if (found == null) {
            return;
        }
        format = found;
        if (width == 0 || height == 0) {
            try {
                ImageInfo info = found.createInfo(ByteBuffer.wrap(data));
                if (info != null) {
                    width = widthEmu = info.getWidthEmu();
                    height = heightEmu = info.getHeightEmu();
                }
            } catch (RuntimeException noReader) {
                // formats without a reader (WMF, DIB) keep an unknown size
            }
        }
    }
}
