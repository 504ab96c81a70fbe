/*
 * UnsupportedOperationException whose message is the string form of an Info tag. No constructor
 * sets another Info, so every instance reports DEFAULT_INFO.
 */
package com.mirafen.core;

public class UnsupportedException extends UnsupportedOperationException {
    public final static Info DEFAULT_INFO = new Info(1073741830);

    public static class Info extends TypeTag {

        private Info(int code) {
            // Narrows the int code to a short, because TypeTag stores only a short.
            super((short) code);
        }

        public Info() {
        }
    }


    private Info info = DEFAULT_INFO;

    public UnsupportedException() {
    }

    public String getMessage() {
        return info.toString();
    }
}
