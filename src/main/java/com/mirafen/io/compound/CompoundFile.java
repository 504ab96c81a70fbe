/*
 * Opens, creates and recognizes compound documents. Each open path builds a CompoundState from the
 * given streams and mode bits. It then wraps that state's directory in a root Storage and drops
 * the state's starting reference. Recognition compares the leading bytes of the input against two
 * accepted signatures.
 */
package com.mirafen.io.compound;

import com.mirafen.core.Composite;
import com.mirafen.h.RandomAccessInput;
import com.mirafen.h.ReadWriteStream;
import com.mirafen.h.StorageFolder;

import java.io.IOException;

/**
 * CompoundFile provides access to compound documents.
 */
public final class CompoundFile extends Composite {
    /**
     * Two accepted header signatures; matchesSignature tries them in this order.
     */
    static final byte[][] SIGNATURES = {{(byte)0xD0, (byte)0xCF, (byte)0x11, (byte)0xE0, (byte)0xA1, (byte)0xB1, 0x1A, (byte)0xE1},
                                        {(byte)0x0E, (byte)0x11, (byte)0xFC, (byte)0x0D, (byte)0xD0, (byte)0xCF, (byte)0x11, (byte)0xE0}};

    public static StorageFolder open(ReadWriteStream stream, int mode) throws IOException {
        return open(new CompoundState(stream, stream, mode));
    }

    public static StorageFolder open(RandomAccessInput input, int mode) throws IOException {
        return open(new CompoundState(input, null, mode));
    }

    public static StorageFolder create(ReadWriteStream stream, int mode) throws IOException {
        final int MODE_CREATE = 0x1000;
        // Same as open, with the create bit added, so CompoundState lays out a fresh header, fat
        // and directory instead of parsing them.
        return open(new CompoundState(stream, stream, mode | MODE_CREATE));
    }

    private static StorageFolder open(CompoundState state) throws IOException {
        Storage root = new Storage(state.directory, state, 0, state.readable, state.writable);
        // CompoundState starts with a count of one, and this call drops it. If the count reaches
        // zero on a writable state, release flushes everything.
        state.release();
        return root;
    }

    /**
     * Compares only the first bytesInBuffer bytes, so a count of 0 matches. A mismatch against the
     * first signature restarts the scan at j = 0 with the second, and a mismatch there returns
     * false.
     */
    public static boolean matchesSignature(byte[] buffer, int bytesInBuffer) {
        for (int i = 0;;) {
            for (int j = 0;; ++j) {
                if (j == bytesInBuffer) {
                    return true;
                }
                if (SIGNATURES[i][j] != buffer[j]) {
                    // Try the second signature, give up after it.
                    if (i++ > 0) {
                        return false;
                    } else {
                        break;
                    }
                }
            }
        }
    }

    public static boolean isCompoundFile(RandomAccessInput input) throws IOException {
        // Only six bytes are compared; a read returning fewer fails the check.
        byte[] buffer = new byte[6];

        // Read the first bytes of the header.
        int bytesInBuffer = input.read(buffer, 0, 6);

        // Rewind the input if it supports seeking.
        if (input.isRandomAccess()) {
            input.seek(0);
        }

        if (bytesInBuffer != 6 || !matchesSignature(buffer, bytesInBuffer)) {
            return false;
        }

        return true;
    }
}
