/*
 * Checks the bytes ImageRecord writes for a PNG. ImageIO makes a real PNG, ImageRecord writes it
 * through RecordWriter, and the output is inspected at fixed little-endian offsets.
 */
package com.mirafen.model;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageRecordTest
{
   /**
    * A PNG picture is written as a PNG blip (type 0xF01E, instance 0x6E0): GUID, tag byte, then
    * the picture itself.
    */
   @Test
   public void pngIsWrittenAsPngBlip() throws Exception
   {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
      byte[] bytes = png.toByteArray();

      RecordWriter writer = new RecordWriter();
      new ImageRecord(bytes).write(writer);

      ByteBuffer out = ByteBuffer.wrap(writer.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
      // Six bytes come before the blip header, which then holds version and instance at 6, type at
      // 8 and length at 10.
      assertEquals(0x186, out.getShort(0));
      // The instance sits in the top 12 bits with version 0 below it: 0x6E0 << 4 = 0x6E00.
      assertEquals(0x6E0 << 4, out.getShort(6) & 0xFFFF);
      // Cast because 0xF01E read as a signed short is negative.
      assertEquals((short) 0xF01E, out.getShort(8));
      // The length covers 16 GUID bytes, the tag byte and the picture; a 100-byte PNG would give
      // 117.
      assertEquals(16 + 1 + bytes.length, out.getInt(10));
      // The picture must be the last bytes of the output.
      byte[] tail = Arrays.copyOfRange(writer.toByteArray(), writer.toByteArray().length - bytes.length,
                                       writer.toByteArray().length);
      assertArrayEquals(bytes, tail);
   }
}
