package com.mirafen.core;

import java.util.Base64;

/**
 * Base64 text of binary values, as the encryption XML stores them.
 */
public final class R {

    private R() {
    }

    public static String encode(byte[] data) {
        return data != null ? Base64.getEncoder().encodeToString(data) : null;
    }

    /**
     * @throws IllegalArgumentException if text is not Base64
     */
    public static byte[] decode(String text) {
        return text != null ? Base64.getMimeDecoder().decode(text.trim()) : null;
    }
}
