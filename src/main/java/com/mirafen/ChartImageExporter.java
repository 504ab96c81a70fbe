/*
 * Renders a sheet component into an offscreen image, turns the captured pixels into an indexed or
 * direct-color RasterImage, and writes that image in a format chosen by name: GIF, BMP or DIB, raw
 * bytes or RGB triples, EPS at PostScript level 1 or 2, or the AsciiEncoder's output.
 * renderToBuffer picks the palette for the render, draws through the renderer panel, and
 * flushOffscreen leaves the captured pixels in pendingBytes or pendingPixels. Every writer then
 * calls getEncodedImage, which builds the RasterImage once per capture. It does so by mapping
 * pixels onto the chosen palette, by giving colors slots as they appear, or by quantizing and
 * merging colors down to maxColors. Building also sets paletteColors, sourceWidth and
 * sourceHeight, which the BMP, clip-path and PostScript writers read afterwards.
 */
package com.mirafen;

import com.mirafen.chart.CellEnvironment;
import com.mirafen.core.BaseComposite;
import com.mirafen.core.Evaluation;
import com.mirafen.core.NodeArray;
import com.mirafen.core.TrialSortedList;
import com.mirafen.core.CellSink;
import com.mirafen.r.arrays.SortableIntList;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.ImageMap;
import com.mirafen.border.Palette;
import com.mirafen.border.Rect;
import com.mirafen.draw.ColorCollector;
import com.mirafen.image.AsciiEncoder;
import com.mirafen.image.GifEncoder;
import com.mirafen.image.RasterImage;
import com.mirafen.ui.ComponentBase;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds mutable render, capture and encoding state across calls, including the pending pixels, the
 * built image and the ASCII85 accumulator, so calls on one instance must not overlap.
 */
public class ChartImageExporter
{
  /**
   * Assigns palette slots to colors in order of first appearance and counts
   * how often each color is used.
   */
  private static class ColorIndexer
  {
    /**
     * Pairs a color with its palette slot for the sorted lookup list; the field named index holds
     * the color itself, slot holds the palette position, and getIndex returns the slot.
     */
    private static class IndexedEntry extends BaseComposite
    {
      private int index;

      private final int slot;

      /**
       * Orders entries by color only and returns -1, 0 or 1 from comparisons rather than a
       * difference, because color ints span the whole signed range and subtracting a negative from
       * a positive one can overflow.
       */
      @Override
      public final int compare(CellSink other, Evaluation info)
      {
        // The list is created for IndexedEntry only, so the other item is always of this class.
        int otherIndex = ((IndexedEntry)other).index;

        return this.index != otherIndex ? (this.index >= otherIndex ? 1
          : -1) : 0;
      }

      /**
       * Returns the palette slot, not the color stored by setIndex.
       */
      private int getIndex()
      {
        return this.slot;
      }

      /**
       * Called only on the shared lookup key, to load the color being searched for.
       */
      private void setIndex(int index)
      {
        this.index = index;
      }

      private IndexedEntry(int index, int slot)
      {
        this.index = index;
        this.slot = slot;
      }
    }

    /**
     * Creates an empty palette, the color-to-slot list kept in color order, and one reusable
     * lookup key; that key is never added to the list, so its slot of -1 is never read.
     */
    private ColorIndexer()
    {
      palette = new SortableIntList(null, false, false, true);
      colorMap = new TrialSortedList(IndexedEntry.class);
      lookupEntry = new IndexedEntry(-1, -1);
    }

    /**
     * Looks the color up in colorMap through the shared key rather than scanning the palette; a
     * hit raises that slot's use count, which reducePalette later reads as the merge weight, and a
     * miss adds the color to the palette and records the slot addUnique returns.
     */
    private int indexOf(int color)
    {
      // One key object is reused for every pixel instead of allocating a new entry, which is why
      // overlapping indexOf calls would disturb each other.
      lookupEntry.setIndex(color);

      int slot;

      int found = colorMap.findIndex(lookupEntry);
      if (found >= 0)
      {
        slot = ((IndexedEntry)colorMap.itemAt(found)).getIndex();
        palette.incrementCount(slot);
      }
      else
      {
        slot = palette.addUnique(color);

        // The new entry is inserted in color order so later findIndex calls on this color hit it.
        colorMap.addSorted(new IndexedEntry(color, slot));
      }

      return slot;
    }

    private SortableIntList getPalette()
    {
      return palette;
    }

    private int size()
    {
      return palette.size();
    }

    private final SortableIntList palette;

    /**
     * Entries in color order, one for each color added so far, each mapping that color to its
     * slot.
     */
    private final TrialSortedList colorMap;

    private final IndexedEntry lookupEntry;
  }

  /**
   * Sixteen opaque colors that reducePalette and buildPaletteWithBits leave unchanged while
   * useStandardColors is set.
   */
  private static int[] standardPaletteColors = { 0xff000000,
    0xff0000ff, 0xff00ff00, 0xff00ffff, 0xffff0000,
    0xffff00ff, 0xffffff00, 0xffffffff, 0xff000080,
    0xff008000, 0xff008080, 0xff800000, 0xff800080,
    0xff808000, 0xff808080, 0xffc0c0c0 };

  /**
   * Fixed palette used for every render while useFixedPalette is set; getTonePalette wraps it in a
   * list the first time it is needed.
   */
  private static int[] tonePaletteColors = { -1, -52, -103,
    -154, -205, -256, -13057, -13108, -13159, -13210, -13261,
    -13312, -26113, -26164, -26215, -26266, -26317, -26368, -32640,
    -39169, -39220, -39271, -39322, -39373, -39424, -52225, -52276,
    -52327, -52378, -52429, -52480, -65281, -65332, -65383, -65434,
    -65485, -65536, -3342337, -3342388, -3342439, -3342490, -3342541,
    -3342592, -3355393, -3355444, -3355495, -3355546, -3355597, -3355648,
    -3368449, -3368500, -3368551, -3368602, -3368653, -3368704, -3381505,
    -3381556, -3381607, -3381658, -3381709, -3381760, -3394561, -3394612,
    -3394663, -3394714, -3394765, -3394816, -3407617, -3407668, -3407719,
    -3407770, -3407821, -3407872, -4144960, -6684673, -6684724, -6684775,
    -6684826, -6684877, -6684928, -6697729, -6697780, -6697831, -6697882,
    -6697933, -6697984, -6710785, -6710836, -6710887, -6710938, -6710989,
    -6711040, -6723841, -6723892, -6723943, -6723994, -6724045, -6724096,
    -6736897, -6736948, -6736999, -6737050, -6737101, -6737152, -6749953,
    -6750004, -6750055, -6750106, -6750157, -6750208, -6908266, -8355712,
    -8355840, -8388480, -8388608, -10027009, -10027060, -10027111, -10027162,
    -10027213, -10027264, -10040065, -10040116, -10040167, -10040218, -10040269,
    -10040320, -10053121, -10053172, -10053223, -10053274, -10053325, -10053376,
    -10066177, -10066228, -10066279, -10066330, -10066381, -10066432, -10079233,
    -10079284, -10079335, -10079386, -10079437, -10079488, -10092289, -10092340,
    -10092391, -10092442, -10092493, -10092544, -12566464, -13369345, -13369396,
    -13369447, -13369498, -13369549, -13369600, -13382401, -13382452, -13382503,
    -13382554, -13382605, -13382656, -13395457, -13395508, -13395559, -13395610,
    -13395661, -13395712, -13408513, -13408564, -13408615, -13408666, -13408717,
    -13408768, -13421569, -13421620, -13421671, -13421722, -13421773, -13421824,
    -13434625, -13434676, -13434727, -13434778, -13434829, -13434880, -16711681,
    -16711732, -16711783, -16711834, -16711885, -16711936, -16724737, -16724788,
    -16724839, -16724890, -16724941, -16724992, -16737793, -16737844, -16737895,
    -16737946, -16737997, -16738048, -16744320, -16744448, -16750849, -16750900,
    -16750951, -16751002, -16751053, -16751104, -16763905, -16763956, -16764007,
    -16764058, -16764109, -16764160, -16776961, -16777012, -16777063, -16777088,
    -16777114, -16777165, -16777216 };

  /**
   * When non-null, renderToBuffer draws straight into this graphics and captures no pixels.
   */
  private Graphics targetGraphics;

  /**
   * Panel that receives the color collector and canvas events and paints itself via printComponent
   * when a canvas event goes unhandled; renderToBuffer needs it set first.
   */
  private SheetPanel renderer;

  /**
   * When set, its palette replaces the component's as the source palette whose colors are kept
   * unmerged.
   */
  private CellEnvironment book;

  /**
   * When false, a palette collected from the sheet is not used for encoding but only kept as
   * reserved colors.
   */
  private boolean preferPalette;

  /**
   * Color limit for the adaptive indexed encoding; setMaxColors accepts 1 to 256, and resetState
   * leaves -1 until a value is assigned.
   */
  private int maxColors;

  /**
   * Requests a direct-color image whenever no palette was chosen for the render.
   */
  private boolean directColor;

  /**
   * Palette given through setPalette, used in place of a collected one.
   */
  private SortableIntList palette;

  private boolean useFixedPalette;

  private boolean useGrayscale;

  /**
   * Whether the standard colors are reserved from merging and truncation.
   */
  private boolean useStandardColors;

  /**
   * Drives the antialiasing hint for fallback painting and the canvas flag, and stops a collected
   * palette from being used for encoding.
   */
  private boolean antialias;

  /**
   * Lets BMP and EPS output use fewer than 8 bits per pixel for small palettes.
   */
  private boolean usePacking;

  /**
   * Turns on RLE8 bodies for indexed BMP output and the RunLengthDecode filter for PostScript
   * level 2 data.
   */
  private boolean rleCompression;

  /**
   * Rounded horizontal scale, or the canvas's raw pixel extent when no scale is given;
   * writeEpsHeader divides by it to get the width in points.
   */
  private int imageWidth;

  private int imageHeight;

  /**
   * Target of offscreen rendering and source of the captured pixels.
   */
  private Image offscreenImage;

  /**
   * Palette of the book or component for the current render, resolved on demand into
   * sourcePaletteCache.
   */
  private Palette sourcePalette;

  /**
   * Palette of the most recently built RasterImage, null after a direct-color build; the BMP, EPS
   * and clip-path writers index into it.
   */
  private int[] paletteColors;

  /**
   * Result of getEncodedImage, reused until a new capture is pending.
   */
  private RasterImage encodedImage;

  /**
   * Palette the current render is encoded against; null selects the adaptive or direct-color path
   * in getEncodedImage.
   */
  private SortableIntList currentPalette;

  /**
   * Collected colors that were not used as the render palette; isOutsidePalettes treats them as
   * reserved, so reducePalette keeps them exact.
   */
  private SortableIntList transparentPalette;

  /**
   * Set back to null at each offscreen render so a new source palette is resolved again.
   */
  private SortableIntList sourcePaletteCache;

  private SortableIntList standardPaletteCache;

  private SortableIntList tonePaletteCache;

  /**
   * Color marked transparent in built images, left out of EPS clip paths, kept from merging, and
   * used as background when no backColor is set.
   */
  private Color transparentColor;

  private Color backColor;

  /**
   * Color cache begun at each offscreen render's offset; null disables it.
   */
  private ImageMap colorCache;

  /**
   * Offset handed to the color cache when its map is begun.
   */
  private int offsetX;

  private int offsetY;

  /**
   * Pixel size of the current capture or encoded image, passed to every RasterImage built.
   */
  private int sourceWidth;

  private int sourceHeight;

  /**
   * Encoders are created on first use and kept for later calls.
   */
  private AsciiEncoder asciiEncoder;

  private GifEncoder compressor;

  /**
   * When true, the offscreen image reference is dropped after capture and again before encoding.
   */
  private boolean releaseOffscreen;

  /**
   * Up to four pending ASCII85 input bytes, packed big-endian into the low 32 bits.
   */
  private long bitBuffer;

  /**
   * Number of bytes held in bitBuffer, 0 to 3 between calls.
   */
  private int bitCount;

  /**
   * Sixteen-entry lookup table that writeHexByte indexes by nibble.
   */
  private byte[] hexDigits;

  /**
   * Characters written on the current ASCII85 output line; a line break is inserted once it
   * reaches 80.
   */
  private int lineLength;

  /**
   * Opaque ARGB pixels from the last capture, waiting for getEncodedImage; null once consumed.
   */
  private int[] pendingPixels;

  /**
   * Palette indices from the last capture, set only when the offscreen image supplies them.
   */
  private byte[] pendingBytes;

  /**
   * When false, flushOffscreen clears any pending capture and stores no pixels.
   */
  private boolean captureEnabled;

  /**
   * Fewest bits per channel that buildFallbackPalette tries; a value below 8 selects that fallback
   * in getEncodedImage.
   */
  private int minQuantBits;

  private int screenResolution;

  /**
   * Defaults give an adaptive palette of up to 256 colors, packed small palettes, no RLE and
   * quantization down to 6 bits per channel; imageWidth and imageHeight stay 96 until a render
   * sets them.
   */
  public ChartImageExporter()
  {
    maxColors = 256;
    directColor = false;
    useFixedPalette = false;
    useStandardColors = true;
    usePacking = true;
    rleCompression = false;
    minQuantBits = 6;
    hexDigits = new byte[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65,
      66, 67, 68, 69, 70 };

    releaseOffscreen = false;

    captureEnabled = true;
    // Stays 96 if the toolkit query below throws, as it can with no display.
    screenResolution = 96;
    try
    {
      screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
    }
    catch (Exception e)
    {
      // keep the default resolution
    }
    imageWidth = 96;
    imageHeight = 96;
    preferPalette = true;
  }

  /**
   * Uses none of the exporter's own state: converts the chart's anchor position to a pixel
   * rectangle through the view, then has a chart panel sized to that rectangle export itself with
   * the format name png and the two values 72 into out.
   */
  public void writeChartImage(View view, ChartShape shape,
    OutputStream out) throws Exception
  {
    GRChart chart = (GRChart)shape.grObject;
    Rectangle bounds = new Rectangle();
    GRObjectPos pos = chart.getPos();

    view.objectPosToPixels(pos.getX1(),
      pos.getY1(), pos.getX2(),
      pos.getY2(), bounds);
    SheetPanel.createScaled(chart.getFcChartImpl().getChart(),
      bounds.width, bounds.height)
      .exportPicture("png", null, out, 72, 72);
  }

  /**
   * Returns the palette of the last built image, or null after a direct-color build or before any
   * build; the array returned is the field itself.
   */
  public int[] getPaletteColors()
  {
    return paletteColors;
  }

  public void setAntialias(boolean antialias)
  {
    this.antialias = antialias;
  }

  public void setTransparentColor(Color color)
  {
    transparentColor = color;
  }

  /**
   * Each enable installs a fresh ImageMap, discarding any earlier one; disabling makes applyOffset
   * clear the canvas's current node.
   */
  public void setColorCacheEnabled(boolean enabled)
  {
    colorCache = (enabled ? new ImageMap() : null);
  }

  /**
   * Values outside 1 to 256 are ignored and leave every setting as it was; a valid value first
   * clears the other color modes through resetState.
   */
  public void setMaxColors(int count) throws CellException
  {
    if ((count > 0) && (count <= 256))
    {
      resetState();

      maxColors = count;
    }
  }

  /**
   * Ignored unless 1 to 256 colors are given; otherwise the other modes are cleared and each color
   * gets an opaque alpha byte, so 0x123456 becomes 0xFF123456 and matches the opaque pixels
   * flushOffscreen captures.
   */
  public void setPalette(int[] colors) throws CellException
  {
    if ((colors != null) && (colors.length != 0)
      && (colors.length <= 256))
    {
      resetState();

      palette = new SortableIntList(null, true, false, false);

      for (int i = 0; i < colors.length; i++)
      {
        palette.addUnique(0xFF000000 | colors[i]);
      }
      palette.shrink();
    }
  }

  /**
   * Clears the other color modes, maxColors included, so a render with no palette chosen is built
   * from raw ARGB pixels.
   */
  public void enableDirectColor()
  {
    resetState();
    directColor = true;
  }

  /**
   * Builds the body, meaning info header, palette and rows, in memory first, because the file
   * header needs its length.
   */
  public void writeBmp(OutputStream out) throws IOException,
    CellException
  {
    RasterImage image = getEncodedImage();
    ByteArrayOutputStream body = new ByteArrayOutputStream(
      4096);

    writeBmpBody(body, image);

    body.close();

    // The two signature bytes of the BMP file header.
    writeByte(out, 66);
    writeByte(out, 77);

    // The file size is the 14-byte file header plus the body; body.size() already counts the
    // 40-byte info header.
    writeInt(out, 14 + body.size());

    // Two reserved 16-bit fields, written as zero.
    writeShort(out, 0);
    writeShort(out, 0);

    // Offset of the pixel data: 54 header bytes plus four bytes per palette entry below 24 bits;
    // an 8-bit image with 200 colors starts at 54 + 800 = 854.
    writeInt(out, 54
      + (bitsPerPixel(image) >= 24 ? 0 : paletteColors.length << 2));

    out.write(body.toByteArray(), 0,
      body.size());
  }

  /**
   * Writes the same body as writeBmp without the 14-byte file header.
   */
  public void writeDib(OutputStream out) throws IOException,
    CellException
  {
    writeBmpBody(out, getEncodedImage());
  }

  /**
   * Level 3 goes through writeEpsLevel2, which emits the level 2 output; any other level writes
   * nothing.
   */
  public void writeEpsLevel(OutputStream out, int level)
    throws IOException, CellException
  {
    RasterImage image = getEncodedImage();
    switch (level)
    {
      case 3:
        writeEpsLevel2(out, image);

        break;
      case 2:
        writePostScriptLevel2(out, image);

        break;
      case 1:
        writeEpsRaw(out, image);

        break;
      default:
        break;
    }
  }

  /**
   * Names match case-insensitively; RLEGIF takes the same path as GIF, PDFIMG writes bare RGB
   * triples, and an unknown name writes nothing.
   */
  public void writeFormat(OutputStream out, String format)
    throws IOException, CellException, ClassNotFoundException,
    IllegalAccessException, InstantiationException
  {
    if ((format.equalsIgnoreCase("GIF"))
      || (format.equalsIgnoreCase("image/gif")))
      writeGif(out);
    else if ((format.equalsIgnoreCase("PNG"))
      || (format.equalsIgnoreCase("image/png")))
      writePng(out);
    else if ((format.equalsIgnoreCase("RLEGIF"))
      || (format.equalsIgnoreCase("image/rlegif")))
      writeGif(out);
    else if (format.equalsIgnoreCase("RAW"))
      writeRaw(out);
    else if (format.equalsIgnoreCase("DIB"))
      writeDib(out);
    else if (format.equalsIgnoreCase("BMP"))
      writeBmp(out);
    else if (format.equalsIgnoreCase("EPSIMG1"))
      writeEpsLevel(out, 1);
    else if (format.equalsIgnoreCase("EPSIMG2"))
      writeEpsLevel(out, 2);
    else if (format.equalsIgnoreCase("EPSIMG3"))
      writeEpsLevel(out, 3);
    else if (format.equalsIgnoreCase("PDFIMG"))
      writeRawPixels(out);
  }

  /**
   * Writes whatever bytes the shared AsciiEncoder produces for the encoded image.
   */
  public void writePng(OutputStream out) throws IOException,
    CellException
  {
    RasterImage image = getEncodedImage();
    out.write(getAsciiEncoder().encode(image));
  }

  /**
   * With image.mode 1 the index bytes go out unchanged; otherwise each pixel goes out as four
   * little-endian bytes, so 0xFF102030 becomes 30 20 10 FF.
   */
  public void writeRaw(OutputStream out) throws IOException,
    CellException
  {
    RasterImage image = getEncodedImage();
    if (image.mode == 1)
    {
      out.write(image.indices);
    }
    else
    {
      for (int i = 0; i < image.pixels.length; i++)
      {
        writeInt(out, image.pixels[i]);
      }
    }
  }

  /**
   * True when direct color was requested and no palette was chosen for the render.
   */
  private boolean isDirectColorOnly()
  {
    return (directColor) && (currentPalette == null);
  }

  /**
   * Writes nothing for a direct-only export or when a palette or limit exceeds 256; a fixed or
   * grayscale palette skips the limit check, and the -1 left by resetState passes it.
   */
  public void writeGif(OutputStream out) throws IOException,
    CellException
  {
    if ((!isDirectColorOnly()) && ((currentPalette == null)
      || (currentPalette.size() <= 256))
      && ((palette == null) || (palette.size() <= 256))
      && ((useFixedPalette) || (useGrayscale) || (maxColors <= 256)))
    {
      RasterImage image = getEncodedImage();
      out.write(getCompressor().encode(image));
    }
  }

  /**
   * Falls back from backColor to transparentColor to white, so with a transparent color set,
   * unpainted areas take that color and are later clipped out of EPS output and marked in built
   * images.
   */
  private Color getBackColor()
  {
    return (backColor == null ? transparentColor == null ? Color.white
      : transparentColor : backColor);
  }

  /**
   * Renders offscreen, choosing a palette and capturing pixels, or straight into targetGraphics;
   * the scale factors apply only when both are positive, and width and height size the offscreen
   * image.
   */
  void renderToBuffer(ComponentBase component, int width,
    int height, double scaleX, double scaleY)
    throws CellException
  {
    if (targetGraphics == null)
    {
      // Each offscreen render starts without a palette so one from an earlier render is not
      // reused.
      currentPalette = null;
      component.reset();

      // The book's palette, when a book is set, wins over the component's.
      sourcePalette = (book != null ? book.getPalette() : component.getPalette());
      // Drops the resolved copy so getSourcePalette rebuilds it from the new source.
      sourcePaletteCache = null;

      // Palette choice in order: the fixed tones, a palette from setPalette, a 256-step gray ramp,
      // or the colors the sheet uses.
      if (useFixedPalette)
      {
        currentPalette = getTonePalette();
      }
      else if (palette != null)
      {
        currentPalette = palette;
      }
      else if (useGrayscale)
      {
        currentPalette = new SortableIntList(null, true, false, false);

        for (int i = 0; i < 256; i++)
        {
          // Entry i has red, green and blue all equal to i, so i = 128 gives 0xFF808080.
          currentPalette.addUnique(0xFF000000 | i << 16 | i << 8 | i);
        }
        currentPalette.shrink();
      }
      else
      {
        // The collector is dispatched through the renderer like a drawing, with the same scale as
        // the real drawing when both factors are positive.
        ColorCollector collector = new ColorCollector(component.getSheet());

        collector.setSkipHidden(false);

        if ((scaleX > 0.0D) && (scaleY > 0.0D))
        {
          collector.setScale(scaleX, scaleY);
        }

        collector.setBackground(component
          .getState().getBackground());

        // If the renderer does not handle the collector, currentPalette stays null and encoding
        // takes the adaptive path.
        if (renderer.dispatchEvent(collector))
        {
          currentPalette = collector.collectColors();

          if (currentPalette != null)
          {
            // Indices are stored as single bytes, so a collected set of more than 256 colors is
            // abandoned.
            if (currentPalette.size() > 256)
            {
              currentPalette = null;
            }
            else
            {
              // The background fills every pixel first, so it needs a slot; if adding it would
              // pass 256 entries the palette is abandoned as well.
              int backRgb = getBackColor().getRGB();
              if (currentPalette.search(backRgb) < 0)
              {
                if (currentPalette.size() >= 256)
                {
                  currentPalette = null;
                }
                else
                {
                  currentPalette.addUnique(backRgb);
                }
              }
              if (currentPalette != null)
              {
                currentPalette.shrink();
              }
            }
          }
        }
        // The collected palette is used for encoding only with preferPalette on and antialiasing
        // off, because antialiased edges blend colors the collector need not report; otherwise it
        // is moved to transparentPalette, whose colors stay exact during reduction.
        if ((currentPalette != null) && ((!preferPalette) || (antialias)))
        {
          transparentPalette = currentPalette;

          transparentPalette.setSorted(true);

          currentPalette = null;
        }
      }
      SortableIntList savedPalette = currentPalette;

      // The offscreen image is created with the render palette's colors when there is one.
      createOffscreen(width, height);

      currentPalette = savedPalette;
      if (offscreenImage != null)
      {
        Graphics graphics = offscreenImage.getGraphics();

        // Fill first so pixels the component leaves unpainted take the background color.
        graphics.setColor(getBackColor());
        graphics.fillRect(0, 0, width, height);

        AbstractCanvas canvas = component
          .createCanvas(graphics);

        canvas.setDirty(true);

        // With a scale, imageWidth and imageHeight become the rounded scale factors, which
        // writeEpsHeader later uses as divisors for the size in points.
        if ((scaleX > 0.0D) && (scaleY > 0.0D))
        {
          canvas.setScale(scaleX, scaleY);

          imageWidth = AbstractCanvas
            .roundToInt(scaleX);
          imageHeight = AbstractCanvas
            .roundToInt(scaleY);
        }
        else
        {
          imageWidth = canvas.getRawXPx();
          imageHeight = canvas.getRawYPx();
        }

        canvas
          .scaleShort(antialias ? (short)1 : (short)0);

        // Begins the color cache map at offsetX and offsetY when the cache is enabled.
        applyOffset(canvas, offsetX, offsetY);

        // dispatchEvent reports whether the renderer drew the canvas itself.
        boolean handled = renderer.dispatchEvent(canvas);

        component.releaseCanvas(canvas);

        // Captures the pixels now; if the fallback below paints, its capture replaces this one.
        flushOffscreen();
        graphics.dispose();

        // Fallback: the panel paints itself into a fresh graphics of the same image, with the
        // antialias hint set when Java2D is available.
        if (!handled)
        {
          Graphics printGraphics = offscreenImage.getGraphics();

          if ((printGraphics instanceof Graphics2D))
          {
            ((Graphics2D)printGraphics).setRenderingHint(
              RenderingHints.KEY_ANTIALIASING, antialias ? RenderingHints.VALUE_ANTIALIAS_ON
                : RenderingHints.VALUE_ANTIALIAS_OFF);
          }

          renderer.printComponent(printGraphics);

          flushOffscreen();
          printGraphics.dispose();
        }
      }
    }
    else
    {
      // Direct path: same scale and fallback rules, but no palette choice, background fill, color
      // cache or capture, so nothing new reaches getEncodedImage.
      AbstractCanvas canvas = component.createCanvas(targetGraphics);

      if ((scaleX > 0.0D) && (scaleY > 0.0D))
      {
        canvas.setScale(scaleX,
          scaleY);

        imageWidth = AbstractCanvas.roundToInt(scaleX);
        imageHeight = AbstractCanvas.roundToInt(scaleY);
      }
      else
      {
        imageWidth = canvas.getRawXPx();
        imageHeight = canvas.getRawYPx();
      }

      canvas.scaleShort(
        antialias ? (short)1 : (short)0);

      boolean handled = renderer.dispatchEvent(canvas);

      component.releaseCanvas(canvas);

      if (!handled)
      {
        if ((targetGraphics instanceof Graphics2D))
        {
          ((Graphics2D)targetGraphics).setRenderingHint(
            RenderingHints.KEY_ANTIALIASING, antialias ? RenderingHints.VALUE_ANTIALIAS_ON
              : RenderingHints.VALUE_ANTIALIAS_OFF);
        }

        renderer.printComponent(targetGraphics);
      }
    }
  }

  /**
   * With a null stream nothing is rendered; otherwise the color cache is renewed, capture switched
   * on, the component rendered and the named format written.
   */
  public void exportChart(ComponentBase component, int width,
    int height, double scaleX, double scaleY,
    String format, OutputStream out)
    throws CellException, ClassNotFoundException, IOException,
    InstantiationException, IllegalAccessException
  {
    if (out == null)
    {
      return;
    }
    setColorCacheEnabled(true);

    // Always true here because a null stream already returned, so this re-enables capture after
    // setExportMode(false).
    captureEnabled = (out != null);

    renderToBuffer(component, width, height, scaleX,
      scaleY);
    if (out != null)
      writeFormat(out, format);
  }

  /**
   * Begins a new map in the color cache at the given offset and makes it the canvas's current
   * node; with the cache disabled the canvas gets a null node.
   */
  protected void applyOffset(AbstractCanvas canvas, int x,
    int y)
  {
    if (colorCache != null)
    {
      colorCache.beginMap(x, y);

      canvas.setCurrentNode(colorCache);
    }
    else
    {
      canvas.setCurrentNode((ImageMap)null);
    }
  }

  /**
   * Fixed at 8: offscreen images hold one byte per pixel, and writeBmpBody compares against this
   * value to copy 8-bit rows unchanged.
   */
  private static int defaultBitDepth()
  {
    return 8;
  }

  /**
   * Records the requested size as the encode size, then creates an image of depth defaultBitDepth
   * carrying the render palette's colors when there is one.
   */
  private void createOffscreen(int width, int height)
  {
    sourceWidth = width;
    sourceHeight = height;

    int[] colors = currentPalette != null ? currentPalette
      .toArray() : null;

    int depth = defaultBitDepth();

    if (depth < 8)
      width = bytesPerRow(depth, width) * (8 / depth);
    offscreenImage = ComponentBase.getInstance().createImage(depth,
      colors, width, height);
  }

  /**
   * Resolves each of the Palette.getSize() entries to an opaque ARGB color once per render;
   * returns null when the render has no source palette.
   */
  private SortableIntList getSourcePalette()
  {
    if ((sourcePaletteCache == null) && (sourcePalette != null))
    {
      sourcePaletteCache = new SortableIntList(null, true, false, false);

      for (int i = 0; i < Palette.getSize(); i++)
      {
        sourcePaletteCache.addUnique(0xFF000000
          | sourcePalette.resolve(i));
      }
      sourcePaletteCache.shrink();
    }
    return sourcePaletteCache;
  }

  /**
   * Built once per exporter from the standard colors and kept.
   */
  private SortableIntList getStandardPalette()
  {
    if (standardPaletteCache == null)
    {
      standardPaletteCache = new SortableIntList(standardPaletteColors,
        true, false, false);

      standardPaletteCache.shrink();
    }
    return standardPaletteCache;
  }

  /**
   * Built once per exporter from the tone table and kept.
   */
  private SortableIntList getTonePalette()
  {
    if (tonePaletteCache == null)
    {
      tonePaletteCache = new SortableIntList(tonePaletteColors, true,
        false, false);

      tonePaletteCache.shrink();
    }
    return tonePaletteCache;
  }

  /**
   * The unsigned shift keeps opaque, negative colors in 0 to 255, so 0xFF102030 gives 255.
   */
  private static int alphaOf(int color)
  {
    return color >>> 24 & 0xFF;
  }

  /**
   * The mask drops the sign bits that the signed shift copies in.
   */
  private static int redOf(int color)
  {
    return color >> 16 & 0xFF;
  }

  private static int greenOf(int color)
  {
    return color >> 8 & 0xFF;
  }

  private static int blueOf(int color)
  {
    return color & 0xFF;
  }

  /**
   * Sum of absolute channel differences, alpha ignored, from 0 to 765; 0xFF102030 and 0xFF0F2232
   * differ by 1 + 2 + 2 = 5.
   */
  private static int colorDistance(int color1, int color2)
  {
    return Math.abs(redOf(color1) - redOf(color2))
      + Math.abs(greenOf(color1)
      - greenOf(color2))
      + Math.abs(blueOf(color1) - blueOf(color2));
  }

  /**
   * Returns the position search reports on an exact match; otherwise it scans every entry and
   * keeps the first with the smallest distance. The list must not be empty, and callers cast the
   * result to a byte, so it must hold at most 256 colors.
   */
  private static int findNearestIndex(SortableIntList colors,
    int color)
  {
    int i = colors.search(color);

    if (i >= 0)
      return i;
    int best = colorDistance(color, colors.get(0));
    i = 0;
    for (int k = 1; k < colors.size(); k++)
    {
      int distance = colorDistance(color, colors.get(k));
      if (distance < best)
      {
        best = distance;
        i = k;
      }
    }
    return i;
  }

  /**
   * Divides with rounding half up by working in tenths: 7 / 2 gives (35 + 5) / 10 = 4, and 5 / 3
   * gives (16 + 5) / 10 = 2. The numerator times ten must fit in an int.
   */
  private static int roundedRatio(int numerator, int denominator)
  {
    return (numerator * 10 / denominator + 5) / 10;
  }

  /**
   * Finds the nearest other color among the first count entries; on equal distance the less used
   * one wins. With count 1 there is no candidate and 0 is returned.
   */
  private static int findClosestIndex(
    SortableIntList colors, int count, int index)
  {
    // Starting at the largest int makes the first candidate always taken.
    int best = Integer.MAX_VALUE;
    int j = 0;
    int bestCount = 0;
    int color = colors.get(index);
    for (int n = 0; n < count; n++)
    {
      if (index != n)
      {
        int distance = colorDistance(color, colors.get(n));
        if ((distance < best)
          || ((distance == best) && (bestCount > colors.getCount(n))))
        {
          best = distance;
          j = n;
          bestCount = colors.getCount(n);
        }
      }
    }
    return j;
  }

  /**
   * Merges the closest pairs of colors, weighted by use count, until at most
   * the given number remain. Colors from the reserved palettes are kept as
   * they are.
   */
  private void reducePalette(SortableIntList colors, int limit)
  {
    // A list that already fits is left alone. For example, 300 colors with 20 reserved and a limit
    // of 256 leave 280 candidates merged down to 236, and adding back the 20 gives at most 256.
    if (limit < colors.size())
    {
      SortableIntList reserved = new SortableIntList(null, false,
        true, false);

      // Reserved colors are lifted out and the limit lowered once for each, so merged and reserved
      // colors together come to at most the original limit; walking backwards keeps the remaining
      // indices valid while removing.
      for (int i = colors.size() - 1; i >= 0; i--)
      {
        if (!isOutsidePalettes(colors.get(i)))
        {
          reserved.addUnique(colors.get(i));

          colors.removeAt(i);
          limit--;
        }
      }
      int count = colors.size();

      // Merging writes colors in place out of order, so the list stops claiming to be sorted until
      // the loop is done.
      colors.setSorted(false);

      int[] distances = new int[count];
      int[] nearest = new int[count];
      int forward = 1;
      // Each pass merges one pair, so the loop runs size minus limit times, and every pass
      // recomputes all nearest pairs, which is quadratic in the remaining colors.
      for (; count > limit; count--)
      {
        for (int i = 0; i < count; i++)
        {
          nearest[i] = findClosestIndex(colors, count, i);
          distances[i] = colorDistance(colors.get(i),
            colors.get(nearest[i]));
        }
        int best;
        // The closest pair wins, the less used on ties; the scan direction alternates between
        // passes so ties are not always settled from the same end.
        if (forward != 0)
        {
          int bestDistance = distances[0];
          best = 0;
          int bestCount = colors.getCount(0);
          for (int i = 1; i < count; i++)
          {
            if ((bestDistance > distances[i]) || ((bestDistance == distances[i])
              && (bestCount > colors.getCount(i))))
            {
              bestDistance = distances[i];
              best = i;
              bestCount = colors.getCount(i);
            }
          }
        }
        else
        {
          int bestDistance = distances[count - 1];
          best = count - 1;
          int bestCount = colors.getCount(count - 1);
          for (int i = count - 2; i >= 0; i--)
          {
            if ((bestDistance > distances[i]) || ((bestDistance == distances[i])
              && (bestCount > colors.getCount(i))))
            {
              bestDistance = distances[i];
              best = i;
              bestCount = colors.getCount(i);
            }
          }
        }
        forward = forward == 0 ? 1 : 0;

        // The merge result goes to the lower index and the higher one is removed, so the removal
        // cannot shift the lower position.
        int low = Math.min(best, nearest[best]);
        int high = Math.max(best, nearest[best]);
        int lowColor = colors.get(low);
        int highColor = colors.get(high);

        int lowCount = colors.getCount(low);
        int highCount = colors.getCount(high);
        int total = lowCount + highCount;

        // Each channel, alpha included, becomes the count-weighted average: red 100 used 3 times
        // and red 200 used once give (300 + 200) / 4 = 125.
        colors.set(low,
          roundedRatio(alphaOf(lowColor) * lowCount + alphaOf(highColor) * highCount, total) << 24
          | roundedRatio(redOf(lowColor) * lowCount + redOf(highColor) * highCount, total) << 16
          | roundedRatio(greenOf(lowColor) * lowCount + greenOf(highColor) * highCount, total) << 8
          | roundedRatio(blueOf(lowColor) * lowCount + blueOf(highColor) * highCount, total));
        // The merged entry carries both counts, so it weighs more in later merges.
        colors.setCount(low, total);
        colors.removeAt(high);
      }
      // Sorting is restored before the reserved colors go back in.
      colors.setSorted(true);
      for (int i = 0; i < reserved.size(); i++)
      {
        colors.addUnique(reserved.get(i));
      }
      colors.shrink();
    }
  }

  /**
   * Builds an indexed image from a palette and one index byte per pixel and stores the palette in
   * paletteColors for the writers; the transparent index is the first entry whose RGB matches
   * transparentColor, alpha ignored.
   */
  private RasterImage buildIndexedImage(SortableIntList colors,
    byte[] indices)
  {
    paletteColors = colors.toArray();
    byte[] reds = new byte[paletteColors.length];
    byte[] greens = new byte[paletteColors.length];
    byte[] blues = new byte[paletteColors.length];

    int transparentIndex = -1;
    for (int i = 0; i < paletteColors.length; i++)
    {
      int color = paletteColors[i];

      reds[i] = (byte)redOf(color);
      greens[i] = (byte)greenOf(color);
      blues[i] = (byte)blueOf(color);

      if ((transparentColor != null) && (transparentIndex == -1)
        && (transparentColor.getRed() == redOf(color))
        && (transparentColor.getGreen() == greenOf(color))
        && (transparentColor.getBlue() == blueOf(color)))
      {
        transparentIndex = i;
      }
    }
    // Bits per index follow the palette size: up to 2 colors take 1 bit, up to 4 take 2, up to 16
    // take 4, and more take 8, so 10 colors give 4 bits.
    int bits = 1;
    if (paletteColors.length > 16)
      bits = 8;
    else if (paletteColors.length > 4)
      bits = 4;
    else if (paletteColors.length > 2)
      bits = 2;
    if (transparentIndex != -1)
    {
      return new RasterImage(sourceWidth, sourceHeight, bits, reds,
        greens, blues, transparentIndex, indices);
    }
    return new RasterImage(sourceWidth, sourceHeight, bits, reds,
      greens, blues, null, indices);
  }

  /**
   * Maps each pixel to its nearest palette entry, so colors merged away in reduction still land on
   * a close slot.
   */
  private RasterImage buildImageFromColors(SortableIntList colors,
    int[] pixels)
  {
    byte[] indices = new byte[pixels.length];

    for (int j = 0; j < pixels.length; j++)
    {
      indices[j] = (byte)findNearestIndex(colors,
        pixels[j]);
    }
    return buildIndexedImage(colors, indices);
  }

  /**
   * Clearing paletteColors makes bitsPerPixel and getEpsBitDepth treat the image as 24-bit.
   */
  private RasterImage buildDirectImage(int[] pixels)
  {
    paletteColors = null;

    return transparentColor != null ? new RasterImage(sourceWidth, sourceHeight,
      transparentColor.getRGB(), pixels) : new RasterImage(
      sourceWidth, sourceHeight, false, pixels);
  }

  /**
   * Encodes any image through the AsciiEncoder without a render, but overwrites sourceWidth,
   * sourceHeight and paletteColors, which the other writers also read.
   */
  public byte[] encodeImage(Image image)
  {
    Image prepared = ComponentBase.getInstance().prepareImage(image);

    sourceWidth = prepared.getWidth(null);
    sourceHeight = prepared.getHeight(null);

    RasterImage raster;
    // Indexed images keep their own palette and indices.
    if (ComponentBase.getInstance().isIndexed(prepared))
    {
      raster = buildIndexedImage(ComponentBase.getInstance()
        .getIndexedPalette(prepared), ComponentBase.getInstance()
        .getIndexedPixels(prepared));
    }
    else
    {
      int[] pixels = ComponentBase.getInstance().getColorPixels(
        prepared);

      SortableIntList colors = new SortableIntList(null, true,
        false, true);

      // Collection stops once the list grows past 256 entries, which alone decides the
      // direct-color path.
      for (int i = 0; (i < pixels.length)
        && (colors.size() <= 256); i++)
      {
        colors.addUnique(pixels[i]);
      }
      raster = colors.size() > 256 ? buildDirectImage(pixels)
        : buildImageFromColors(colors, pixels);
    }

    return getAsciiEncoder().encode(raster);
  }

  /**
   * Replaces any pending capture with the current offscreen pixels while capture is enabled; with
   * capture off both pending fields end up null.
   */
  private void flushOffscreen()
  {
    pendingBytes = null;
    pendingPixels = null;

    if (captureEnabled)
    {
      // With a render palette, index bytes are taken when the image supplies them, and ARGB pixels
      // otherwise for nearest-color mapping.
      if (currentPalette != null)
      {
        pendingBytes = (offscreenImage != null ? ComponentBase.getInstance()
          .getIndexedPixels(offscreenImage) : null);

        if (pendingBytes == null)
        {
          pendingPixels = (offscreenImage != null ? ComponentBase.getInstance()
            .getColorPixels(offscreenImage) : null);
        }
      }
      else
      {
        pendingPixels = (offscreenImage != null ? ComponentBase.getInstance()
          .getColorPixels(offscreenImage) : null);
      }
      // Alpha is forced to opaque so pixels compare equal to opaque palette entries such as those
      // built by setPalette, the gray ramp and the source palette.
      if (pendingPixels != null)
      {
        for (int i = 0; i < pendingPixels.length; i++)
        {
          pendingPixels[i] |= 0xFF000000;
        }
      }
    }
    // Dropping the reference here lets the image be collected once its pixels are captured.
    if (releaseOffscreen)
    {
      offscreenImage = null;
    }
  }

  public void setRenderer(SheetPanel panel)
  {
    renderer = panel;
  }

  /**
   * The chart whose palette the export uses in place of the component's.
   */
  public void setBook(CellEnvironment chart)
  {
    book = chart;
  }

  /**
   * Whether the rendered pixels are captured for encoding.
   */
  public void setExportMode(boolean export)
  {
    captureEnabled = export;
  }

  /**
   * BMP depth: 24 for direct pixels, a missing palette or direct-color mode; otherwise, when
   * packing, 1 for up to 2 colors and 4 for up to 16, else 8. Only 1, 4, 8 and 24 come out, so 3
   * or 4 colors use 4 bits.
   */
  private int bitsPerPixel(RasterImage image)
  {
    if (((image.pixels != null) && (image.indices == null))
      || (paletteColors == null) || (directColor))
    {
      return 24;
    }
    if (usePacking)
    {
      if (paletteColors.length <= 2)
        return 1;
      if (paletteColors.length <= 16)
        return 4;
    }
    return 8;
  }

  /**
   * Bytes for width pixels at bits each, rounded up: 10 pixels at 1 bit take 2 bytes.
   */
  private static int bytesPerRow(int bits, int width)
  {
    if (bits >= 8)
      return width;
    int perByte = 8 / bits;

    int bytes = width / perByte;
    if (width % perByte != 0)
      bytes++;
    return bytes;
  }

  /**
   * Zero bytes that pad a BMP row to a multiple of four: 10 pixels at 4 bits fill 5 bytes, so 3
   * padding bytes follow.
   */
  private int rowPadding(int bits, int width)
  {
    int padding = bytesPerRow(bits, width) % 4;
    if (padding != 0)
      padding = 4 - padding;
    return padding;
  }

  /**
   * Copies rows whose indices are already one byte each, bottom row first because the header gives
   * a positive height.
   */
  private void writeRowsPacked(OutputStream out,
    RasterImage image, int bits) throws IOException
  {
    int rowBytes = bytesPerRow(bits, image.width);

    int padding = rowPadding(bits, image.width);
    for (int k = image.height - 1; k >= 0; k--)
    {
      out.write(image.indices, k * rowBytes, rowBytes);
      if (padding > 0)
      {
        for (int m = 0; m < padding; m++)
        {
          writeByte(out, 0);
        }
      }
    }
  }

  /**
   * Packs several indices per byte, first pixel in the high bits, so at 4 bits indices 3 and 5
   * become 0x35; a row ending mid-byte writes its partial byte before the padding.
   */
  private void writeRowsBits(OutputStream out,
    RasterImage image, int bits) throws IOException
  {
    int padding = rowPadding(bits, image.width);

    int startShift = 8 - bits;
    for (int k = image.height - 1; k >= 0; k--)
    {
      int pos = k * image.width;

      int shift = startShift;

      int value = 0;
      for (int i = 0; i < image.width; i++)
      {
        value |= (image.indices[(pos++)] & 0xFF) << shift;
        if (shift == 0)
        {
          writeByte(out, value);

          shift = startShift;

          value = 0;
        }
        else
        {
          shift -= bits;
        }
      }
      if (shift != startShift)
      {
        writeByte(out, value);
      }
      if (padding > 0)
      {
        for (int i = 0; i < padding; i++)
        {
          writeByte(out, 0);
        }
      }
    }
  }

  /**
   * Indexed images of 8 bits or fewer switch to writeRleBmp while RLE compression is on.
   */
  private void writeBmpBody(OutputStream out,
    RasterImage image) throws IOException
  {
    int bits = bitsPerPixel(image);

    if ((bits <= 8) && (rleCompression))
    {
      writeRleBmp(out, image);
    }
    else
    {
      // Info header fields in order: header size 40, width, height, one plane, bits per pixel,
      // compression 0, image size 0, then the two resolution fields.
      writeInt(out, 40);
      writeInt(out, image.width);
      writeInt(out, image.height);
      writeShort(out, 1);
      writeShort(out, bits);
      writeInt(out, 0);
      writeInt(out, 0);
      writeInt(out, 2835);
      writeInt(out, 2835);
      if (bits <= 8)
      {
        // Colors used and colors important both give the palette length; each entry follows as
        // blue, green, red and a zero byte.
        writeInt(out, paletteColors.length);
        writeInt(out, paletteColors.length);

        for (int m = 0; m < paletteColors.length; m++)
        {
          int color = paletteColors[m];
          writeByte(out, blueOf(color));
          writeByte(out, greenOf(color));
          writeByte(out, redOf(color));
          writeByte(out, 0);
        }
        if (defaultBitDepth() == bits)
        {
          writeRowsPacked(out, image, bits);
        }
        else
        {
          writeRowsBits(out, image, bits);
        }
      }
      else
      {
        // A 24-bit image has no palette, so both color counts are zero.
        writeInt(out, 0);

        writeInt(out, 0);

        writeRows24(out, image);
      }
    }
  }

  /**
   * Each pixel is written as blue, green and red, and rows are padded to four bytes: 5 pixels fill
   * 15 bytes, so 1 padding byte follows.
   */
  private void writeRows24(OutputStream out,
    RasterImage image) throws IOException
  {
    int padding = image.width * 3 % 4;
    if (padding != 0)
      padding = 4 - padding;
    for (int j = image.height - 1; j >= 0; j--)
    {
      int pos = j * image.width;
      for (int m = 0; m < image.width; m++)
      {
        int color = pixelColor(image, pos++);
        writeByte(out, blueOf(color));
        writeByte(out, greenOf(color));
        writeByte(out, redOf(color));
      }
      if (padding > 0)
      {
        for (int m = 0; m < padding; m++)
        {
          writeByte(out, 0);
        }
      }
    }
  }

  /**
   * Encodes the pixel data first because the header carries its length; it declares 8 bits and
   * compression 1 and reads indices one byte per pixel.
   */
  private void writeRleBmp(OutputStream out,
    RasterImage image) throws IOException
  {
    ByteArrayOutputStream encoded = encodeRle(image);

    writeInt(out, 40);
    writeInt(out, image.width);
    writeInt(out, image.height);
    writeShort(out, 1);
    writeShort(out, 8);
    writeInt(out, 1);
    writeInt(out, encoded.size());
    writeInt(out, 2835);
    writeInt(out, 2835);
    writeInt(out, paletteColors.length);
    writeInt(out, paletteColors.length);

    for (int i = 0; i < paletteColors.length; i++)
    {
      int color = paletteColors[i];
      writeByte(out, blueOf(color));
      writeByte(out, greenOf(color));
      writeByte(out, redOf(color));
      writeByte(out, 0);
    }
    out.write(encoded.toByteArray(), 0,
      encoded.size());
  }

  /**
   * Counts how many bytes from start repeat the first one, never reading past end: 5 5 5 7 from 0
   * to 3 gives 3.
   */
  private static int runLength(byte[] data, int start,
    int end)
  {
    int i = 1;
    byte b = data[(start++)];
    while ((start <= end) && (b == data[(start++)]))
    {
      i++;
    }
    return i;
  }

  /**
   * Counts the bytes before the first pair of equal neighbors, or the whole span if there is none:
   * 1 2 3 3 gives 2, leaving 3 3 as a run, and 1 2 3 gives 3.
   */
  private static int differLength(byte[] data, int start,
    int end)
  {
    int i = 0;
    byte b = data[start];
    while (start < end)
    {
      byte previous = b;
      b = data[(++start)];
      if (previous == b)
        return i;
      i++;
    }
    return i + 1;
  }

  /**
   * Writes one row in BMP RLE8 form; every row but the one at offset 0 ends
   * with an end-of-line marker.
   */
  private void writeRleBytes(ByteArrayOutputStream out,
    byte[] data, int offset, int length) throws IOException
  {
    // encodeRle writes rows bottom-up, so the row at offset 0 comes last; it gets no end-of-line
    // marker because the end-of-bitmap marker follows it.
    boolean endOfLine = offset != 0;
    int end = offset + length - 1;
    do
    {
      int run = runLength(data, offset, end);
      if (run > 1)
      {
        byte b = data[offset];

        // A run count fits in one byte, so longer runs are split: 300 becomes 255 and then 45.
        while (run > 255)
        {
          writeByte(out, 255);
          writeByte(out, b);
          offset += 255;
          run -= 255;
        }
        if (run > 0)
        {
          writeByte(out, run);
          writeByte(out, b);
          offset += run;
        }
      }
      else
      {
        int k = differLength(data, offset, end);
        // An absolute block needs at least 3 bytes, since counts 0 to 2 after a zero byte are
        // escape codes, so one or two differing bytes are written as runs of one.
        if (k <= 2)
        {
          for (int m = 0; m < k; m++)
          {
            writeByte(out, 1);
            writeByte(out, data[(offset++)]);
          }

        }
        else
        {
          // Absolute blocks are padded to an even length; 255 is odd, so each full block is
          // followed by one zero byte.
          while (k > 255)
          {
            writeByte(out, 0);
            writeByte(out, 255);
            out
              .write(data, offset, 255);
            writeByte(out, 0);
            offset += 255;
            k -= 255;
          }
          if (k > 0)
          {
            writeByte(out, 0);
            writeByte(out, k);
            out.write(data, offset, k);
            if (k % 2 != 0)
            {
              writeByte(out, 0);
            }
            offset += k;
          }
        }
      }
    }
    while (offset <= end);
    if (endOfLine)
    {
      writeByte(out, 0);
      writeByte(out, 0);
    }
  }

  /**
   * Encodes every row, bottom row first, then appends the end-of-bitmap marker.
   */
  private ByteArrayOutputStream encodeRle(RasterImage image)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(
      4096);
    for (int i = image.height - 1; i >= 0; i--)
    {
      writeRleBytes(out,
        image.indices, i * image.width,
        image.width);
    }
    writeByte(out, 0);
    writeByte(out, 1);

    return out;
  }

  /**
   * Writes two characters from hexDigits, high nibble first; value must lie in 0 to 255.
   */
  private void writeHexByte(OutputStream out, int value)
    throws IOException
  {
    out.write(hexDigits[(value >> 4)]);
    out.write(hexDigits[(value % 16)]);
  }

  /**
   * EPS bits per sample: 1, 2 or 4 for small palettes when packing, 8 for up to 256 colors, and 24
   * when there is no palette.
   */
  private int getEpsBitDepth()
  {
    if (paletteColors != null)
    {
      if (usePacking)
      {
        if (paletteColors.length <= 2)
          return 1;
        if (paletteColors.length <= 4)
          return 2;
        if (paletteColors.length <= 16)
          return 4;
      }
      if (paletteColors.length <= 256)
        return 8;
    }
    return 24;
  }

  /**
   * Scales the packed 24-bit RGB value linearly into 0 to 2^bits - 1 with rounding, so red, the
   * high byte, weighs most; at 8 bits 0xFFFFFFFF gives 255 and 0xFF000000 gives 0.
   */
  private static int scaleColor(int color, int bits)
  {
    return (int)((double)((1 << bits) - 1) * (color & 0xFFFFFF)
      / 16777215.0D + 0.5D);
  }

  /**
   * Replaces the last character with code 44 by a period and leaves strings without it unchanged.
   */
  private static String formatDouble(double value)
  {
    String str = Double.toString(value);
    int i = str.lastIndexOf(44);

    if (i >= 0)
      str = str.substring(0, i) + "." + str.substring(i + 1);
    return str;
  }

  /**
   * The image size in points is pixels times 72 over imageWidth or imageHeight, so 192 pixels with
   * imageWidth 96 give 144; the scale maps the unit square onto that size, and the image matrices
   * map the pixel grid into that square.
   */
  private void writeEpsHeader(OutputStream out,
    RasterImage image, String header) throws IOException
  {
    writeString(out, header);

    double d1 = image.width * 72.0D / imageWidth;
    double d2 = image.height * 72.0D / imageHeight;

    writeString(out, "%%BoundingBox: 0 0 " + (int)(d1 + 0.5D)
      + " " + (int)(d2 + 0.5D) + "\n");

    writeString(out, "gsave\n");
    writeString(out, formatDouble(d1) + " " + formatDouble(d2)
      + " scale\n");

    // Follows the scale, since the clip path is drawn in unit-square coordinates.
    writeClipPath(out, image);
  }

  /**
   * Level 1 output through the image operator with hex sample data, one line per pixel row.
   */
  private void writeEpsRaw(OutputStream out,
    RasterImage image) throws IOException
  {
    writeEpsHeader(out, image,
      "%!PS-Adobe-1.0 EPSF-1.2\n");

    writeString(out, "/picstr " + image.width
      + " string def\n");

    int bits = getEpsBitDepth();

    // Depths above 8 are declared as 8, and the matrix flips rows so the first data row is drawn
    // at the top.
    writeString(out, image.width + " "
      + image.height + " " + (bits <= 8 ? bits : 8) + " ["
      + image.width + " 0 0 -" + image.height + " 0 "
      + image.height + "]\n");

    writeString(out, "{currentfile picstr readhexstring pop}\n");

    writeString(out, "image\n");

    // Without a palette each pixel becomes one level from scaleColor.
    if (bits == 24)
    {
      for (int j = 0; j < image.height; j++)
      {
        int pos = j * image.width;
        for (int k = 0; k < image.width; k++)
        {
          writeHexByte(
            out,
            scaleColor(image.pixels[(pos++)], 8));
        }

        out.write(10);
      }

    }
    else
    {
      // Palette entries are turned into levels once, and pixels then look their level up by index.
      int[] levels = new int[paletteColors.length];
      for (int j = 0; j < levels.length; j++)
      {
        levels[j] = scaleColor(paletteColors[j], bits);
      }
      if (bits == 8)
      {
        for (int j = 0; j < image.height; j++)
        {
          int pos = j * image.width;
          for (int k = 0; k < image.width; k++)
          {
            writeHexByte(
              out,
              levels[(image.indices[(pos++)] & 0xFF)]);
          }

          out.write(10);
        }

      }
      else
      {
        // Levels are packed high bits first, as in BMP rows, with a partial byte flushed at the
        // end of each row.
        int startShift = 8 - bits;
        for (int m = 0; m < image.height; m++)
        {
          int pos = m * image.width;
          int shift = startShift;
          int value = 0;
          for (int i2 = 0; i2 < image.width; i2++)
          {
            value |= levels[(image.indices[(pos++)] & 0xFF)] << shift;
            if (shift == 0)
            {
              writeHexByte(out, value);

              shift = startShift;

              value = 0;
            }
            else
            {
              shift -= bits;
            }
          }
          if (shift != startShift)
          {
            writeHexByte(out, value);
          }
          out.write(10);
        }
      }
    }
    writeString(out, "grestore\n");
  }

  /** Collects bytes into groups of four for ASCII85 output. */
  private void writeAscii85Byte(OutputStream out, byte value)
    throws IOException
  {
    long l = value & 0xFF;

    switch (bitCount)
    {
      case 0:
        // The first byte assigns the buffer rather than OR-ing into it, clearing the previous
        // group, so the unused low bytes of a partial group are zero.
        bitBuffer = l << 24;
        bitCount = 1;

        break;
      case 1:
        bitBuffer |= l << 16;
        bitCount = 2;

        break;
      case 2:
        bitBuffer |= l << 8;
        bitCount = 3;

        break;
      case 3:
        bitBuffer |= l;
        // The fourth byte completes a 32-bit group, which is written as five digits.
        writeAscii85Group(out, bitBuffer, 5);

        bitCount = 0;

        break;
      default:
        break;
    }
  }

  /**
   * Flushes a partial group and writes the two-character end-of-data marker; writeAscii85Data
   * calls it after every block, so each block is a complete stream.
   */
  public void finishAscii85(OutputStream out)
    throws IOException
  {
    if (bitCount > 0)
    {
      // A partial group of n bytes is written as its first n + 1 base-85 digits.
      writeAscii85Group(out, bitBuffer, bitCount + 1);

      bitCount = 0;
    }
    writeAscii85Char(out, 126);
    writeAscii85Char(out, 62);
  }

  /** Writes the first count of the group's five base-85 digits. */
  private void writeAscii85Group(OutputStream out, long group, int count)
    throws IOException
  {
    // Digits come from dividing by powers of 85 (85^4 = 52200625, 85^3 = 614125, 85^2 = 7225),
    // each offset by 33; a group of value 85 gives 33, 33, 33, 34, 33.
    int i = (int)(group / 52200625L + 33L);
    long rest = group % 52200625L;

    int j = (int)(rest / 614125L + 33L);
    rest %= 614125L;

    int k = (int)(rest / 7225L + 33L);
    rest %= 7225L;

    int m = (int)(rest / 85L + 33L);
    int n = (int)(rest % 85L + 33L);

    // Under ASCII85 an all-zero group of four bytes can be written as the single character 'z'.
    // This is done only for a whole group.
    if ((count == 5) && (i == 33) && (j == 33) && (k == 33) && (m == 33)
      && (n == 33))
    {
      writeAscii85Char(out, 122);
    }
    else
    {
      int[] digits = { i, j, k, m, n };
      for (int d = 0; d < count; d++)
      {
        writeAscii85Char(out, digits[d]);
      }
    }
  }

  /**
   * The break comes before the 81st character, so no line holds more than 80.
   */
  private void writeAscii85Char(OutputStream out, int value)
    throws IOException
  {
    if (lineLength >= 80)
    {
      lineLength = 0;
      writeByte(out, 10);
    }
    lineLength += 1;

    writeByte(out, value);
  }

  /**
   * OutputStream.write keeps the low eight bits of each char, so only characters up to 255 come
   * through unchanged.
   */
  private static void writeString(OutputStream out,
    String text) throws IOException
  {
    int length = text.length();
    for (int i = 0; i < length; i++)
    {
      out.write(text.charAt(i));
    }
  }

  /**
   * Level 2 output with ASCII85 data, optionally run-length encoded: colorimage with three channel
   * reads for direct color, or an Indexed DeviceRGB color space and an image dictionary for
   * palettes.
   */
  private void writePostScriptLevel2(OutputStream out,
    RasterImage image) throws IOException
  {
    // Line wrapping starts fresh for each document.
    lineLength = 0;

    writeEpsHeader(out, image,
      "%!PS-Adobe-2.0 EPSF-2.0\n");

    int bits = getEpsBitDepth();
    if (bits == 24)
    {
      writeString(out, "/redstring " + image.width
        + " string def\n");

      writeString(out, "/greenstring " + image.width
        + " string def\n");

      writeString(out, "/bluestring " + image.width
        + " string def\n");

      writeString(out, image.width + " "
        + image.height + " 8 [" + image.width + " 0 0 -"
        + image.height + " 0 " + image.height + "]\n");

      // Each procedure opens a new decode filter on currentfile on every call, so each channel of
      // each row is written below as its own terminated ASCII85 block.
      writeString(
        out,
        "{currentfile /ASCII85Decode filter"
          + (rleCompression ? " /RunLengthDecode filter" : "")
          + " redstring readstring pop}\n");

      writeString(
        out,
        "{currentfile /ASCII85Decode filter"
          + (rleCompression ? " /RunLengthDecode filter" : "")
          + " greenstring readstring pop}\n");

      writeString(
        out,
        "{currentfile /ASCII85Decode filter"
          + (rleCompression ? " /RunLengthDecode filter" : "")
          + " bluestring readstring pop}\n");

      writeString(out, "true 3 colorimage\n");

      byte[] reds = new byte[image.width];
      byte[] greens = new byte[image.width];
      byte[] blues = new byte[image.width];

      int k = 0;
      for (int m = 0; m < image.height; m++)
      {
        for (int i = 0; i < image.width; i++)
        {
          int color = image.pixels[(k++)];

          reds[i] = ((byte)redOf(color));

          greens[i] = ((byte)greenOf(color));

          blues[i] = ((byte)blueOf(color));
        }

        // Red, green and blue per row match the order in which colorimage calls the three
        // procedures.
        writeAscii85Data(out, reds, 0,
          reds.length);

        writeAscii85Data(out, greens, 0,
          reds.length);

        writeAscii85Data(out, blues, 0,
          reds.length);
      }

    }
    else
    {
      // The table holds (1 << bits) entries; those past the palette are filled with 255 in every
      // channel, and entries are space separated with a line break before every tenth.
      writeString(out, "[/Indexed /DeviceRGB "
        + ((1 << bits) - 1) + "\n <");

      for (int i = 0; i < 1 << bits; i++)
      {
        if (i != 0)
        {
          out.write(i % 10 != 0 ? 32 : 10);
        }
        if (i < paletteColors.length)
        {
          int color = paletteColors[i];
          writeHexByte(out, redOf(color));
          writeHexByte(out, greenOf(color));
          writeHexByte(out, blueOf(color));
        }
        else
        {
          writeHexByte(out, 255);
          writeHexByte(out, 255);
          writeHexByte(out, 255);
        }
      }
      writeString(out, ">\n] setcolorspace\n");

      writeString(out, "<<\n");

      writeString(out, "/ImageType 1\n");

      writeString(out, "/Width " + image.width + "\n");

      writeString(out, "/Height " + image.height
        + "\n");

      writeString(out, "/BitsPerComponent " + bits + "\n");

      writeString(out, "/MultipleDataSources false\n");

      // Decode [0 hival] makes each sample value the palette index itself.
      writeString(out, "/Decode [0 " + ((1 << bits) - 1) + "]\n");

      writeString(out, "/ImageMatrix ["
        + image.width + " 0 0 -" + image.height + " 0 "
        + image.height + "]\n");

      writeString(out, "/DataSource currentfile /ASCII85Decode filter");

      if (rleCompression)
      {
        writeString(out, " /RunLengthDecode filter");
      }

      writeString(out, "\n");
      writeString(out, ">>\n");
      writeString(out, "image\n");

      if (bits == 8)
      {
        writeAscii85Data(out, image.indices, 0,
          image.width * image.height);
      }
      else
      {
        // Lower depths pack indices high bits first, each row starting on a new byte: 5 pixels at
        // 2 bits take 2 bytes per row.
        int perByte = 8 / bits;

        int rowBytes = image.width / perByte;
        if (image.width % perByte != 0)
        {
          rowBytes++;
        }
        byte[] packed = new byte[rowBytes * image.height];

        int pos = 0;

        int outPos = 0;

        for (int row = 0; row < image.height; row++)
        {
          int shift = 8 - bits;

          int value = 0;
          for (int col = 0; col < image.width; col++)
          {
            value |= (image.indices[(pos++)] & 0xFF) << shift;
            if (shift == 0)
            {
              packed[(outPos++)] = ((byte)value);

              shift = 8 - bits;

              value = 0;
            }
            else
            {
              shift -= bits;
            }
          }

          if (shift != 8 - bits)
          {
            packed[(outPos++)] = ((byte)value);
          }
        }

        writeAscii85Data(out, packed, 0,
          packed.length);
      }
    }
    writeString(out, "\ngrestore\n");
  }

  private void writeEpsLevel2(OutputStream out,
    RasterImage image) throws IOException
  {
    writePostScriptLevel2(out, image);
  }

  /**
   * Writes bytes as ASCII85, run-length encoded first when RLE compression
   * is enabled.
   */
  private void writeAscii85Data(OutputStream out,
    byte[] data, int offset, int length) throws IOException
  {
    // Resets the accumulator so each block starts with an empty group.
    bitCount = 0;
    bitBuffer = 0L;

    int end = offset + length - 1;
    if (rleCompression)
    {
      do
      {
        // A run of n bytes becomes the count byte 257 - n and the byte, at most 128 per chunk
        // (count byte 129); other stretches become n - 1 followed by n literal bytes, at most 128
        // at a time. A run of 5 gives 252 and the byte.
        int run = runLength(data, offset, end);
        if (run > 1)
        {
          byte b = data[offset];

          offset += run;

          while (run > 128)
          {
            writeAscii85Byte(out, (byte)-127);
            writeAscii85Byte(out, b);
            run -= 128;
          }
          if (run > 0)
          {
            writeAscii85Byte(out, (byte)(257 - run));
            writeAscii85Byte(out, b);
          }
        }
        else
        {
          int k = differLength(data, offset, end);
          while (k > 128)
          {
            writeAscii85Byte(out, (byte)127);
            for (int i = 0; i < 128; i++)
            {
              writeAscii85Byte(out,
                data[(offset++)]);
            }
            k -= 128;
          }
          if (k > 0)
          {
            writeAscii85Byte(out, (byte)(k - 1));
            for (int i = 0; i < k; i++)
            {
              writeAscii85Byte(out,
                data[(offset++)]);
            }
          }
        }
      }
      while (offset <= end);
      writeAscii85Byte(out, (byte)0);
      writeAscii85Byte(out, (byte)-128);
    }
    else
    {
      for (int i = offset; i <= end; i++)
      {
        writeAscii85Byte(out, data[i]);
      }

    }

    finishAscii85(out);
  }

  /**
   * Clips to the spans of non-transparent pixels, merging equal spans of
   * adjacent rows.
   */
  private void writeClipPath(OutputStream out,
    RasterImage image) throws IOException
  {
    // A clip path is written only when some pixel has the transparent color.
    if (hasTransparentPixel(image))
    {
      NodeArray runs = new NodeArray(
        Rect.class);

      int pos = 0;
      if (image.pixels != null)
      {
        int rgb = transparentColor.getRGB() | 0xFF000000;
        for (int row = 0; row < image.height; row++)
        {
          // inside tracks whether the scan is in a transparent stretch; a span of other pixels is
          // recorded when a transparent pixel or the row end closes it. A row O T T O O yields
          // spans 0 to 1 and 3 to 5.
          boolean inside = image.pixels[(pos++)] == rgb;
          int start = 0;
          for (int col = 1; col < image.width; col++)
          {
            if (image.pixels[(pos++)] == rgb)
            {
              if (!inside)
              {
                addRun(runs, row, start, col);

                inside = true;
              }
            }
            else if (inside)
            {
              inside = false;
              start = col;
            }
          }

          if (!inside)
          {
            addRun(runs, row, start, image.width);
          }

        }

      }
      else
      {
        // The same scan over index bytes, compared with the palette index of the transparent
        // color.
        int index = findTransparentIndex();
        for (int row = 0; row < image.height; row++)
        {
          boolean inside = (image.indices[(pos++)] & 0xFF) == index;
          int start = 0;
          for (int col = 1; col < image.width; col++)
          {
            if ((image.indices[(pos++)] & 0xFF) == index)
            {
              if (!inside)
              {
                addRun(runs, row, start, col);

                inside = true;
              }
            }
            else if (inside)
            {
              inside = false;
              start = col;
            }
          }

          if (!inside)
          {
            addRun(runs, row, start, image.width);
          }

        }

      }

      writeString(out, "newpath\n");
      int count = runs.size();
      // Rectangles are mapped into the unit square with y flipped, since the PostScript y axis
      // points up, each traced as its own subpath.
      double dx = 1.0D / image.width;
      double dy = 1.0D / image.height;
      for (int i = 0; i < count; i++)
      {
        Rect run = (Rect)runs.get(i);

        double left = run.left * dx;
        double right = run.right * dx;
        double top = (image.height - run.top) * dy;

        double bottom = (image.height - run.bottom) * dy;

        writeString(out, left + " " + bottom + " moveto ");
        writeString(out, right + " " + bottom + " lineto ");
        writeString(out, right + " " + top + " lineto ");
        writeString(out, left + " " + top + " lineto ");
        writeString(out, left + " " + bottom + " lineto\n");
      }

      writeString(out, "0 0 moveto\nclosepath\nclip\n");
    }
  }

  /**
   * Extends a rectangle that ends at this row and has the same left and right by one row, or else
   * adds a one-row rectangle, so identical spans in consecutive rows merge into one box.
   */
  private static void addRun(NodeArray runs, int row,
    int start, int end)
  {
    for (int i = runs.size() - 1; i >= 0; i--)
    {
      Rect rect = (Rect)runs.get(i);

      if ((rect.bottom == row)
        && (rect.left == start)
        && (rect.right == end))
      {
        rect.bottom += 1;

        return;
      }
    }

    runs.add((Object)new Rect(start, row, end,
      row + 1));
  }

  /**
   * Direct pixels are read as stored; indices are read unsigned and looked up in paletteColors.
   */
  private int pixelColor(RasterImage image, int index)
  {
    return image.pixels != null ? image.pixels[index]
      : paletteColors[(image.indices[index] & 0xFF)];
  }

  /**
   * Three bytes per pixel in red, green, blue order, rows top to bottom, with no header or
   * padding.
   */
  private void writeRawPixels(OutputStream out)
    throws IOException, CellException
  {
    RasterImage image = getEncodedImage();

    int i = 0;
    for (int j = 0; j < image.height; j++)
    {
      for (int k = 0; k < image.width; k++)
      {
        int color = pixelColor(image, i++);
        writeByte(out, redOf(color));
        writeByte(out, greenOf(color));
        writeByte(out, blueOf(color));
      }
    }
  }

  /**
   * Builds the image once per capture and consumes the pending arrays; with nothing pending the
   * cached image, possibly null, is returned.
   */
  private RasterImage getEncodedImage()
  {
    if ((pendingBytes != null) || (pendingPixels != null)
      || (encodedImage == null))
    {
      if (releaseOffscreen)
      {
        offscreenImage = null;
      }
      encodedImage = null;

      byte[] indices = pendingBytes;
      int[] pixels = pendingPixels;
      if ((indices != null) || (pixels != null))
      {
        pendingBytes = null;

        pendingPixels = null;
        if (currentPalette != null)
        {
          encodedImage = (indices != null ? buildIndexedImage(
            currentPalette, indices) : buildImageFromColors(
            currentPalette, pixels));
        }
        else
        {
          if (directColor)
          {
            encodedImage = buildDirectImage(pixels);
          }
          else
          {
            // Adaptive path: slots are given as colors appear, stopping once more than maxColors
            // exist, which leaves j just past the pixel that overflowed.
            ColorIndexer indexer = new ColorIndexer();

            byte[] mapped = new byte[pixels.length];
            int j;
            for (j = 0; (j < pixels.length) && (indexer.size() <= maxColors); j++)
            {
              mapped[j] = ((byte)indexer
                .indexOf(pixels[j]));
            }

            // Every color fit, so mapped already holds each pixel's slot.
            if (indexer.size() <= maxColors)
            {
              encodedImage = buildIndexedImage(indexer.getPalette(),
                mapped);
              return encodedImage;
            }

            // Too many colors: with minQuantBits below 8, 6 by default, channel bits are truncated
            // first; otherwise the colors of the remaining pixels are collected and merged down to
            // maxColors.
            if (minQuantBits < 8)
            {
              encodedImage = buildFallbackPalette(pixels);
            }
            else
            {
              SortableIntList colors = indexer.getPalette();
              colors.setSorted(true);
              while (j < pixels.length)
              {
                colors.addUnique(pixels[(j++)]);
              }
              reducePalette(colors, maxColors);
              encodedImage = buildImageFromColors(colors, pixels);
            }
          }
        }
      }
    }
    return encodedImage;
  }

  /**
   * Clears every color-mode choice so the setter calling it selects one mode alone; maxColors
   * stays -1 until setMaxColors assigns a value.
   */
  private void resetState()
  {
    directColor = false;
    useFixedPalette = false;
    maxColors = -1;
    palette = null;
    useGrayscale = false;
  }

  /**
   * OutputStream.write keeps only the low eight bits, so larger values wrap.
   */
  private static void writeByte(OutputStream out, int value)
    throws IOException
  {
    out.write((byte)value);
  }

  /**
   * Low byte first, as the little-endian BMP header fields need.
   */
  private static void writeShort(OutputStream out, int value)
    throws IOException
  {
    out.write((byte)value);

    out.write((byte)(value >> 8));
  }

  /**
   * Four bytes, low byte first, as the little-endian BMP header fields need.
   */
  private static void writeInt(OutputStream out, int value)
    throws IOException
  {
    out.write((byte)value);

    out.write((byte)(value >> 8));

    out.write((byte)(value >> 16));

    out.write((byte)(value >>> 24));
  }

  /**
   * Standard colors count as reserved only while useStandardColors is set.
   */
  private boolean inStandardPalette(int color)
  {
    return (useStandardColors) && (getStandardPalette().search(color) >= 0);
  }

  private boolean inSourcePalette(int color)
  {
    SortableIntList colors = getSourcePalette();
    return (colors != null)
      && (colors.search(color) >= 0);
  }

  private boolean inTransparentPalette(int color)
  {
    return (transparentPalette != null)
      && (transparentPalette.search(color) >= 0);
  }

  private boolean isTransparent(int color)
  {
    return (transparentColor != null)
      && (transparentColor.getRGB() == color);
  }

  /**
   * True for colors that reducePalette and buildPaletteWithBits may change: not the transparent
   * color and not in the standard, source or transparentPalette lists.
   */
  private boolean isOutsidePalettes(int color)
  {
    return (!isTransparent(color))
      && (!inStandardPalette(color))
      && (!inSourcePalette(color)) && (!inTransparentPalette(color));
  }

  /**
   * Truncates each color channel to the given number of bits (except colors
   * from the reserved palettes) and collects the resulting colors.
   */
  private SortableIntList buildPaletteWithBits(int[] pixels,
    int bits)
  {
    SortableIntList colors = new SortableIntList(null, true, false,
      true);

    // Keeps the top bits of a channel: 6 bits give (255 >> 2) << 2 = 252.
    int channelMask = (255 >> 8 - bits << 8 - bits);

    int mask = 0xFF000000 | channelMask << 16 | channelMask << 8 | channelMask;

    for (int i = 0; i < pixels.length; i++)
    {
      int color = pixels[i];
      if (isOutsidePalettes(color))
      {
        color &= mask;
        // Pixels are truncated in place, so the later mapping sees the quantized values; the masks
        // nest, so truncating again to fewer bits equals truncating the original.
        pixels[i] = color;
      }
      colors.addUnique(color);
    }

    return colors;
  }

  /**
   * Tries 7 bits per channel down to minQuantBits and encodes with the first color set that fits
   * maxColors; if none fits, the coarsest set is merged by reducePalette. Callers arrive only with
   * minQuantBits below 8, so the loop runs at least once and colors is set before the merge.
   */
  private RasterImage buildFallbackPalette(int[] pixels)
  {
    SortableIntList colors = null;
    for (int i = 7; i >= minQuantBits; i--)
    {
      colors = buildPaletteWithBits(pixels, i);

      if (colors.size() <= maxColors)
      {
        return buildImageFromColors(colors, pixels);
      }
    }
    reducePalette(colors, maxColors);

    return buildImageFromColors(colors, pixels);
  }

  /**
   * Returns the first palette position equal to the opaque transparent color, or -1; paletteColors
   * must be set.
   */
  private int findTransparentIndex()
  {
    if (transparentColor == null)
    {
      return -1;
    }
    int rgb = transparentColor.getRGB() | 0xFF000000;
    for (int i = 0; i < paletteColors.length; i++)
    {
      if (paletteColors[i] == rgb)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Compares with alpha forced opaque, matching the opaque captured pixels; an indexed image whose
   * palette lacks the color has no transparent pixel.
   */
  private boolean hasTransparentPixel(RasterImage image)
  {
    if (transparentColor == null)
      return false;
    int total = image.width * image.height;

    int rgb = transparentColor.getRGB() | 0xFF000000;
    if (image.pixels != null)
    {
      for (int i = 0; i < total; i++)
      {
        if (image.pixels[i] == rgb)
        {
          return true;
        }
      }
    }
    else
    {
      if (image.indices != null)
      {
        int index = findTransparentIndex();
        if (index < 0)
          return false;
        for (int i = 0; i < total; i++)
        {
          if ((image.indices[i] & 0xFF) == index)
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  public void setReleaseOffscreen(boolean release)
  {
    releaseOffscreen = release;
  }

  /**
   * Affects only BMP and EPS writes made after the change.
   */
  public void setPackBits(boolean pack)
  {
    usePacking = pack;
  }

  /**
   * Affects only BMP and PostScript writes made after the change.
   */
  public void setRleCompression(boolean compress)
  {
    rleCompression = compress;
  }

  /**
   * Created on first use and reused for every later encode.
   */
  private AsciiEncoder getAsciiEncoder()
  {
    if (asciiEncoder == null)
    {
      asciiEncoder = new AsciiEncoder();
    }
    return asciiEncoder;
  }

  private GifEncoder getCompressor()
  {
    if (compressor == null)
    {
      compressor = new GifEncoder();
    }
    return compressor;
  }
}
