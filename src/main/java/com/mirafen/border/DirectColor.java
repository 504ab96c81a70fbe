/*
 * Base for colours stored as one packed int and equal by that int alone, so two different
 * subclasses holding the same rgba are equal and hash alike.
 */
package com.mirafen.border;

public abstract class DirectColor {
    protected final int rgba;

    protected DirectColor(int rgba) {
        this.rgba = rgba;
    }

    @Override
    public boolean equals(Object o1) {
        return o1 instanceof DirectColor && rgba == ((DirectColor) o1).rgba;
    }

    @Override
    public int hashCode() {
        return rgba;
    }

    @Override
    public String toString() {
        return "DirectColor(m_rgba=0x" + HexFormat.toUnsignedHex(rgba) + ") : ";
    }
}
