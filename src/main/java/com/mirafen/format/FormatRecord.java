package com.mirafen.format;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

/**
 * The complex properties of a format record, each a little-endian byte buffer under its short
 * property id.
 */
public class FormatRecord {
    private final TreeMap<Short, ByteBuffer> properties = new TreeMap<Short, ByteBuffer>();

    public boolean hasProperty(short id) {
        return properties.containsKey(id);
    }

    /**
     * The buffer stored under id, or null.
     */
    public ByteBuffer getProperty(short id) {
        return properties.get(id);
    }

    /**
     * A new little-endian buffer of size bytes for property id; it is stored by putProperty.
     */
    public ByteBuffer allocate(short id, int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void putProperty(short id, ByteBuffer data) {
        properties.put(id, data);
    }
}
