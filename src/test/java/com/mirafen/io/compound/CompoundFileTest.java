/*
 * Round-trip tests for the compound file format. Each test builds a file, either through
 * CompoundFile.create or as a hand-made byte image, and writes streams and storages through
 * StorageFolder. It then reopens the bytes read-only and compares every stream with the data()
 * pattern it was written from. The write and read helpers each open, transfer and release one
 * stream, so a folder is never released with one of their streams still open. A ChunkedBuffer cast
 * to RandomAccessInput selects the read-only open, and a cast to ReadWriteStream selects the one
 * that allows changes.
 */
package com.mirafen.io.compound;

import static org.junit.Assert.*;

import com.mirafen.h.ChunkedBuffer;
import com.mirafen.h.RandomAccessInput;
import com.mirafen.h.ReadWriteStream;
import com.mirafen.h.StorageFolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class CompoundFileTest {
    /**
     * CREATE and READ_WRITE share one value; READ is passed wherever a file or folder is only read
     * back.
     */
    private static final int CREATE = 0x12, READ = 0x10, READ_WRITE = 0x12;

    /**
     * Byte i is the low eight bits of i * 31 + seed; for example i = 9 and seed = 0 give 279,
     * stored as 23. A different seed per stream makes a mix-up between streams show in the
     * comparison.
     */
    private static byte[] data(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 31 + seed);
        }
        return bytes;
    }

    /**
     * Writes the whole stream in one call and releases it before returning.
     */
    private static void write(StorageFolder folder, String name, byte[] bytes) throws Exception {
        ReadWriteStream stream = folder.openOutput(name, READ_WRITE);
        stream.write(bytes, 0, bytes.length);
        stream.release();
    }

    private static byte[] read(StorageFolder folder, String name) throws Exception {
        ReadWriteStream stream = folder.createOutput(name, READ);
        // The buffer is sized from the stream's stored length, so a zero-length stream gives an
        // empty array.
        byte[] bytes = new byte[(int) stream.length()];
        stream.read(bytes, 0, bytes.length);
        stream.release();
        return bytes;
    }

    @Test
    public void streamsAndStoragesAreWrittenAndReadBack() throws Exception {
        ChunkedBuffer file = new ChunkedBuffer();
        StorageFolder root = CompoundFile.create(file, CREATE);
        // Below the 4096-byte cutoff streams live in the mini stream, from it on in sectors.
        int[] sizes = {0, 100, 4095, 4096, 70000};
        for (int i = 0; i < sizes.length; i++) {
            write(root, "S" + i, data(sizes[i], i));
        }
        StorageFolder sub = root.openFolder("Sub", READ_WRITE);
        write(sub, "Inner", data(300, 7));
        sub.release();
        // The sub-folder is released before the root, and toByteArray is called only after both.
        root.release();

        byte[] bytes = file.toByteArray();
        // The written bytes must pass the signature check before they are parsed.
        assertTrue(CompoundFile.matchesSignature(bytes, 8));
        StorageFolder back = CompoundFile.open((RandomAccessInput) new ChunkedBuffer(bytes), READ);
        String[] names = back.list();
        // Sorted so the assertion does not depend on directory order; the storage Sub is listed
        // beside the streams.
        Arrays.sort(names);
        assertEquals(Arrays.asList("S0", "S1", "S2", "S3", "S4", "Sub"), Arrays.asList(names));
        for (int i = 0; i < sizes.length; i++) {
            // The lowercase name must find the stream written as "S" + i, so this passes only if
            // name lookup ignores case.
            assertArrayEquals("S" + i, data(sizes[i], i), read(back, "s" + i));
        }
        // createFolder with READ on an existing storage must open it rather than replace it, since
        // Inner is read from it next.
        StorageFolder subBack = back.createFolder("Sub", READ);
        assertArrayEquals(data(300, 7), read(subBack, "Inner"));
        subBack.release();
        back.release();
    }

    /** A version 4 file: header sector, FAT in sector 0, directory in sector 1, content in 2 and 3. */
    private static byte[] versionFourFile(byte[] content) {
        // Five 4096-byte blocks: the header block, then sectors 0 to 3. Sector n starts at byte (n
        // + 1) * 4096, so sector 2 is at 12288.
        ByteBuffer b = ByteBuffer.allocate(5 * 4096).order(ByteOrder.LITTLE_ENDIAN);
        b.put(CompoundFile.SIGNATURES[0]).position(24);
        // At offset 24 the header takes minor version, major version 4, byte order mark, sector
        // shift 12 (2^12 = 4096) and mini sector shift 6.
        b.putShort((short) 0x3E).putShort((short) 4).putShort((short) 0xFFFE).putShort((short) 12).putShort((short) 6);
        b.position(40);
        // From offset 40: one directory sector, one FAT sector, and the directory at sector 1.
        // Then a zero field, mini stream cutoff 4096, no mini FAT (-2, count 0) and no DIFAT
        // sectors. Last comes the first header DIFAT entry, which places the FAT at sector 0.
        b.putInt(1).putInt(1).putInt(1).putInt(0).putInt(4096).putInt(-2).putInt(0).putInt(-2).putInt(0).putInt(0);
        // The other 108 of the 109 header DIFAT slots are free (-1), which ends the header at 76 +
        // 109 * 4 = 512 bytes.
        for (int i = 1; i < 109; i++) {
            b.putInt(-1);
        }
        b.position(4096);
        // Sector 0 is marked -3 as the FAT itself, and the directory in sector 1 ends its chain at
        // once (-2). The content chain runs 2 -> 3 -> end.
        b.putInt(-3).putInt(-2).putInt(3).putInt(-2);
        for (int i = 4; i < 1024; i++) {
            b.putInt(-1);
        }
        String[] names = {"Root Entry", "Data"};
        // For each entry: object type (5 root, 2 stream), child id, start sector and size. The
        // root's child is Data, and the root has no mini stream (-2, 0). Data starts at sector 2
        // with 5000 bytes, at or above the cutoff, so it lives in full sectors.
        int[][] fields = {{5, 1, -2, 0}, {2, -1, 2, 5000}};
        // All 32 slots of the 4096-byte directory sector (4096 / 128) get -1 as left and right
        // sibling, and unused slots also get -1 as child.
        for (int e = 0; e < 32; e++) {
            int at = 8192 + e * 128;
            b.position(at + 68);
            b.putInt(-1).putInt(-1).putInt(e < 2 ? fields[e][1] : -1);
            if (e < 2) {
                b.position(at);
                for (char c : names[e].toCharArray()) {
                    // In little-endian order putChar stores the name as UTF-16LE.
                    b.putChar(c);
                }
                b.position(at + 64);
                // The name length counts bytes including the terminating null: "Data" gives 4 * 2
                // + 2 = 10.
                b.putShort((short) (names[e].length() * 2 + 2)).put((byte) fields[e][0]).put((byte) 1);
                b.position(at + 116);
                b.putInt(fields[e][2]).putInt(fields[e][3]);
            }
        }
        b.position(3 * 4096);
        // 5000 bytes fill sector 2 and 904 bytes of sector 3, matching the FAT chain.
        b.put(content);
        return b.array();
    }

    @Test
    public void versionFourFileWith4096ByteSectorsIsRead() throws Exception {
        byte[] content = data(5000, 5);
        StorageFolder root = CompoundFile.open((RandomAccessInput) new ChunkedBuffer(versionFourFile(content)), READ);
        assertEquals(Arrays.asList("Data"), Arrays.asList(root.list()));
        assertArrayEquals(content, read(root, "Data"));
        root.release();
    }

    @Test
    public void versionFourFileIsWrittenBackAsVersionFour() throws Exception {
        ChunkedBuffer file = new ChunkedBuffer(versionFourFile(data(5000, 5)));
        // The ReadWriteStream cast opens the image for writing, so changes land in the same
        // ChunkedBuffer whose bytes are taken below.
        StorageFolder root = CompoundFile.open((ReadWriteStream) file, READ_WRITE);
        write(root, "More", data(100, 3));
        root.release();

        byte[] bytes = file.toByteArray();
        // In the header, offset 26 holds the major version and offset 30 the sector shift.
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // 4096-byte sectors (shift 12) are only valid with major version 4.
        assertEquals(12, header.getShort(30));
        assertEquals(4, header.getShort(26));
        StorageFolder back = CompoundFile.open((RandomAccessInput) new ChunkedBuffer(bytes), READ);
        assertArrayEquals(data(5000, 5), read(back, "Data"));
        assertArrayEquals(data(100, 3), read(back, "More"));
        back.release();
    }

    @Test
    public void flushAfterAFailedFlushWritesTheFile() throws Exception {
        // A one-element array, so the anonymous subclass and the test can both change the flag.
        boolean[] failing = {false};
        ChunkedBuffer file = new ChunkedBuffer() {
            @Override
            public void seek(long position) throws IOException {
                // Only the first seek after the flag is set fails, and that seek clears the flag,
                // so the retry sees a working buffer.
                if (failing[0]) {
                    failing[0] = false;
                    throw new IOException("write failed");
                }
                super.seek(position);
            }
        };
        StorageFolder root = CompoundFile.create(file, CREATE);
        ReadWriteStream stream = root.openOutput("S", READ_WRITE);
        stream.write(data(100, 1), 0, 100);
        failing[0] = true;
        try {
            stream.flush();
            fail("the first flush fails");
        } catch (IOException expected) {
        }
        // The retry alone must produce a complete file, because the bytes are copied while the
        // stream and root are still open.
        stream.flush();

        StorageFolder back = CompoundFile.open((RandomAccessInput) new ChunkedBuffer(file.toByteArray()), READ);
        assertArrayEquals(data(100, 1), read(back, "S"));
        back.release();
        stream.release();
        root.release();
    }

    @Test
    public void reopenedFileWithFullDirectorySectorTakesANewEntry() throws Exception {
        ChunkedBuffer file = new ChunkedBuffer();
        StorageFolder root = CompoundFile.create(file, CREATE);
        // The root and three streams fill the first 512-byte directory sector.
        for (int i = 0; i < 3; i++) {
            write(root, "S" + i, data(10, i));
        }
        root.release();

        ChunkedBuffer reopened = new ChunkedBuffer(file.toByteArray());
        // Reopened for writing from the saved bytes, so the new entry T needs room beyond the full
        // first directory sector.
        StorageFolder again = CompoundFile.open((ReadWriteStream) reopened, READ_WRITE);
        write(again, "T", data(20, 9));
        again.release();

        StorageFolder back = CompoundFile.open((RandomAccessInput) new ChunkedBuffer(reopened.toByteArray()), READ);
        assertEquals(4, back.list().length);
        // S2, the last entry of the first directory sector, must survive the directory growing.
        assertArrayEquals(data(10, 2), read(back, "S2"));
        assertArrayEquals(data(20, 9), read(back, "T"));
        back.release();
    }
}
