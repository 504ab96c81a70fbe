package com.mirafen.core;

/**
 * Holds a short type code.
 */
public abstract class TypeTag {
    private final short code;

    /**
     * The code is stored as a short. Callers that cast an int keep only its low 16 bits.
     */
    protected TypeTag(short code) {
        this.code = code;
    }

    /**
     * Constructs a TypeTag with code 0.
     */
    protected TypeTag() {
        this.code = (short) 0;
    }

    public short getCode() {
        return code;
    }

    public String toString() {
        return super.toString();
    }
}
