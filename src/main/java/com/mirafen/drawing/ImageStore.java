package com.mirafen.drawing;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The images a workbook holds itself (chart fills, chart pictures): one instance per distinct
 * content, so equal images are stored and written once.
 */
public class ImageStore
{
   private final List<ImageData> images = new ArrayList<>();
   private final HashMap<ByteBuffer, ImageData> byContent = new HashMap<>();

   /** The stored image with the same bytes, or the given one, stored now. */
   public ImageData intern(ImageData image)
   {
      byte[] data = image.getData();
      if (data == null) throw new IllegalArgumentException("image without data");
      ByteBuffer key = ByteBuffer.wrap(data);
      ImageData known = byContent.get(key);
      if (known != null) return known;
      byContent.put(key, image);
      images.add(image);
      return image;
   }

   public int count() { return images.size(); }

   public ImageData get(int index) { return images.get(index); }
}
