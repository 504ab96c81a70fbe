package com.mirafen.encryption;

import static org.junit.Assert.*;

import com.mirafen.h.ChunkedBuffer;
import com.mirafen.h.RandomAccessInput;
import com.mirafen.h.StorageFolder;
import com.mirafen.io.compound.CompoundFile;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncryptedPackageTest {

    @Test
    public void packageEncryptedWithPasswordIsReadBackAndRefusedWithAnother() throws Exception {
        byte[] plain = new byte[10000];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 7 + 3);
        }
        ChunkedBuffer file = new ChunkedBuffer();
        StorageFolder root = CompoundFile.create(file, 0x12);
        new EncryptedFileWriter().encryptFile(new ChunkedBuffer(plain), "s3cret", root);
        root.release();

        StorageFolder back = CompoundFile.open((RandomAccessInput) new ChunkedBuffer(file.toByteArray()), 0x10);
        EncryptedFileReader reader = new EncryptedFileReader();
        reader.load(back);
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
    public void theEncryptionTransformFollowsTheTransformHeaderDirectly() throws Exception {
        ChunkedBuffer file = new ChunkedBuffer();
        StorageFolder root = CompoundFile.create(file, 0x12);
        new EncryptedFileWriter().encryptFile(new ChunkedBuffer(new byte[100]), "s3cret", root);
        root.release();

        StorageFolder back = CompoundFile.open((RandomAccessInput) new ChunkedBuffer(file.toByteArray()), 0x10);
        StorageFolder dataSpaces = back.createFolder("", 16);
        StorageFolder transformInfo = dataSpaces.createFolder("TransformInfo", 16);
        StorageFolder transform = transformInfo.createFolder("StrongEncryptionTransform", 16);
        RandomAccessInput primary = transform.createOutput("", 16);
        new EncryptionHeader2(primary);
        assertEquals("AES128", BinaryIo.readString(primary));
        primary.release();
        transform.release();
        transformInfo.release();
        dataSpaces.release();
        back.release();
    }

    @Test
    public void chainedDecryptionOfTheAgileReaderMatchesCbc() throws Exception {
        byte[] key = new byte[32], iv = new byte[16], plain = new byte[64];
        for (int i = 0; i < 64; i++) {
            plain[i] = (byte) (i * 5);
            if (i < 32) key[i] = (byte) (i + 1);
            if (i < 16) iv[i] = (byte) (100 - i);
        }
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cbc.doFinal(plain);

        assertArrayEquals(plain, HashUtil.decryptData(encrypted, key, iv, 16, plain.length));
    }
}
