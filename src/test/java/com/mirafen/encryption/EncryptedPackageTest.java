/*
 * Encrypts a byte stream with a password into a compound-file storage, then reads it back through
 * EncryptedFileReader. It checks password verification, that a failed write of the info stream
 * fails the encryption, and that data handed over 5 bytes per read still comes back whole. It also
 * checks the layout of the transform header and that HashUtil.decryptData undoes JDK AES/CBC.
 * java.lang.reflect.Proxy wrappers sit in front of a StorageFolder and pick out calls by the
 * stream name in their first argument.
 */
package com.mirafen.encryption;

import static org.junit.Assert.*;

import com.mirafen.h.ChunkedBuffer;
import com.mirafen.h.RandomAccessInput;
import com.mirafen.h.ReadWriteStream;
import com.mirafen.h.StorageFolder;
import com.mirafen.io.compound.CompoundFile;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncryptedPackageTest {

    @Test
    public void packageEncryptedWithPasswordIsReadBackAndRefusedWithAnother() throws Exception {
        byte[] plain = new byte[10000];
        for (int i = 0; i < plain.length; i++) {
            // A repeating byte pattern, (i * 7 + 3) cut to a byte, makes any misplaced block show
            // up in the array comparison.
            plain[i] = (byte) (i * 7 + 3);
        }
        ChunkedBuffer file = new ChunkedBuffer();
        StorageFolder root = CompoundFile.create(file, 0x12);
        new EncryptedFileWriter().encryptFile(new ChunkedBuffer(plain), "s3cret", root);
        // The root is released before the buffer's bytes are copied and opened again.
        root.release();

        // The cast makes the call resolve to the open form that takes a RandomAccessInput.
        StorageFolder back = CompoundFile.open((RandomAccessInput) new ChunkedBuffer(file.toByteArray()), 0x10);
        EncryptedFileReader reader = new EncryptedFileReader();
        reader.load(back);
        // A failed verification must leave decrypt throwing IOException rather than returning
        // wrong bytes.
        assertFalse(reader.verifyPassword("secret"));
        try {
            reader.decrypt();
            fail("decrypted with a wrong password");
        } catch (IOException expected) {
        }
        assertTrue(reader.verifyPassword("s3cret"));
        assertArrayEquals(plain, reader.decrypt().toByteArray());
        back.release();
    }

    @Test
    public void aFailedWriteOfTheEncryptionInfoFailsTheEncryption() throws Exception {
        StorageFolder root = CompoundFile.create(new ChunkedBuffer(), 0x12);
        // In this stream any method named write throws IOException, and every other call returns
        // 0.
        ReadWriteStream failing = (ReadWriteStream) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ReadWriteStream.class }, (p, m, a) -> {
                    if (m.getName().equals("write")) throw new IOException("disk full");
                    return 0;
                });
        // Every call is passed to the real root except one whose first argument is EncryptionInfo,
        // which gets the failing stream.
        StorageFolder folder = (StorageFolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { StorageFolder.class }, (p, m, a) -> "EncryptionInfo".equals(a == null ? null : a[0])
                        ? failing : m.invoke(root, a));
        try {
            // encryptFile must let the IOException from the info stream escape.
            new EncryptedFileWriter().encryptFile(new ChunkedBuffer(new byte[100]), "s3cret", folder);
            fail("encrypted without its encryption info");
        } catch (IOException expected) {
        }
    }

    @Test
    public void dataDeliveredInChunksIsEncryptedAndDecryptedWhole() throws Exception {
        byte[] plain = new byte[1000];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 7 + 3);
        }
        ChunkedBuffer file = new ChunkedBuffer();
        StorageFolder root = CompoundFile.create(file, 0x12);
        // Each read hands over at most 5 bytes, so the writer has to keep reading until the input
        // ends.
        new EncryptedFileWriter().encryptFile(new ChunkedBuffer(plain) {
            @Override
            public int read(byte[] b, int offset, int length) throws IOException {
                return super.read(b, offset, Math.min(length, 5));
            }
        }, "s3cret", root);
        root.release();

        StorageFolder back = CompoundFile.open((RandomAccessInput) new ChunkedBuffer(file.toByteArray()), 0x10);
        // For the EncryptedPackage and EncryptionInfo streams, the whole stream is copied into
        // memory, released, and replaced by a buffer that gives at most 5 bytes per read. Results
        // of other calls pass through unchanged.
        StorageFolder chunked = (StorageFolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { StorageFolder.class }, (p, m, a) -> {
                    Object result = m.invoke(back, a);
                    if (!"EncryptedPackage".equals(a == null ? null : a[0]) && !"EncryptionInfo".equals(a == null ? null : a[0])) return result;
                    RandomAccessInput stream = (RandomAccessInput) result;
                    byte[] data = new byte[(int) stream.length()];
                    stream.read(data, 0, data.length);
                    stream.release();
                    return new ChunkedBuffer(data) {
                        @Override
                        public int read(byte[] b, int offset, int length) throws IOException {
                            return super.read(b, offset, Math.min(length, 5));
                        }
                    };
                });
        EncryptedFileReader reader = new EncryptedFileReader();
        reader.load(chunked);
        assertTrue(reader.verifyPassword("s3cret"));
        assertArrayEquals(plain, reader.decrypt().toByteArray());
        back.release();
    }

    @Test
    public void theEncryptionTransformFollowsTheTransformHeaderDirectly() throws Exception {
        ChunkedBuffer file = new ChunkedBuffer();
        StorageFolder root = CompoundFile.create(file, 0x12);
        new EncryptedFileWriter().encryptFile(new ChunkedBuffer(new byte[100]), "s3cret", root);
        root.release();

        StorageFolder back = CompoundFile.open((RandomAccessInput) new ChunkedBuffer(file.toByteArray()), 0x10);
        // Opens the nested folders down to the transform's primary stream.
        StorageFolder dataSpaces = back.createFolder("", 16);
        StorageFolder transformInfo = dataSpaces.createFolder("TransformInfo", 16);
        StorageFolder transform = transformInfo.createFolder("StrongEncryptionTransform", 16);
        RandomAccessInput primary = transform.createOutput("", 16);
        // The EncryptionHeader2 constructor consumes the header from the stream, so the next
        // string read must be the transform's AES128 with nothing in between.
        new EncryptionHeader2(primary);
        assertEquals("AES128", BinaryIo.readString(primary));
        // The stream and folders are released innermost first.
        primary.release();
        transform.release();
        transformInfo.release();
        dataSpaces.release();
        back.release();
    }

    @Test
    public void chainedDecryptionOfTheAgileReaderMatchesCbc() throws Exception {
        // 64 bytes is four 16-byte AES blocks, as NoPadding requires; a 32-byte key selects
        // AES-256.
        byte[] key = new byte[32], iv = new byte[16], plain = new byte[64];
        for (int i = 0; i < 64; i++) {
            plain[i] = (byte) (i * 5);
            if (i < 32) key[i] = (byte) (i + 1);
            if (i < 16) iv[i] = (byte) (100 - i);
        }
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cbc.doFinal(plain);

        // decryptData must reproduce the plaintext from the JDK's CBC output given the same key
        // and IV.
        assertArrayEquals(plain, HashUtil.decryptData(encrypted, key, iv, 16, plain.length));
    }
}
