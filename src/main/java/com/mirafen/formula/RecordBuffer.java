/*
 * Holds a growable little-endian byte array with one cursor, pos, that every read, write, peek and
 * skip moves or addresses relative to. It encodes formula tokens: one- or two-byte ids, strings,
 * doubles via DoubleCodec, cell and area references, and array constants. Reference layout depends
 * on version, the masks, relColBit, relRowBit, flags and the colOffset and rowOffset bases, which
 * must be set before writeRefBody or readArea. addRef reserves two-byte slots in the refs table,
 * and removeRef later fills each with a distance to the current pos.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.TextBuffer;
import com.mirafen.distribution.DoubleCodec;
import com.mirafen.sheet.Workbook;

/**
 * Variable buffer for compiled formula token sequences
 */
public class RecordBuffer extends Base {

  // Buffer contents
  byte[] data;

  // Read/write position
  int pos;

  // Set when a written reference was out of range
  boolean overflowed;

  // Related objects
  RecordBuffer parent;
  Workbook strings;

  // Table of pending references
  FormulaToken[] refs;
  /**
   * Buffer position of each slot reserved by addRef, matched by index with refs and refSlots.
   */
  int[] refPositions;
  /**
   * Slot value passed to addRef, added into the distance removeRef writes.
   */
  int[] refSlots;
  /**
   * Number of live entries; the arrays may be longer.
   */
  int refCount;

  // Format flags
  boolean wide = true;
  /**
   * When true, ids above 127 are stored as low byte then high byte; when false, as escape byte 24
   * plus an index from mapCodeToIndex.
   */
  boolean shortIds = true;
  boolean compact = false;
  /**
   * 3 selects 32-bit columns; 2 and 5 keep relative flags in the row words; any other value keeps
   * them in the column word with one-byte rows.
   */
  short version;

  // Dimension values
  int flags;
  /**
   * Largest valid column index, also used as the bit mask for stored columns; rowMask does the
   * same for rows.
   */
  int colMask;
  int rowMask;
  /**
   * Sign bit of a masked relative column; readArea turns values with it set into negatives.
   * relRowBit does the same for rows.
   */
  int relColBit;
  int relRowBit;

  // Relative offset bases
  int colOffset;
  /**
   * Base added to relative rows when writing and subtracted when reading, as colOffset is for
   * columns.
   */
  int rowOffset;

  // Coordinate values
  int firstCol;
  /**
   * Coordinates and relative flags shared by writeArea, writeAreaRange, writeRefBody and readArea;
   * readArea leaves them masked to 20-bit columns and 14-bit rows.
   */
  int firstRow;
  int secondCol;
  int secondRow;

  // Relative flags
  boolean relFirstCol;
  boolean relFirstRow;
  boolean relSecondCol;
  boolean relSecondRow;

  RecordBuffer() {}

  /**
   * Wraps the array as given, with pos at 0.
   */
  RecordBuffer(final byte[] data) {
    this.data = data;
  }

  /**
   * Grows when pos + bytes reaches the length, to at least double: length 16, pos 14, bytes 2
   * gives 32. The write methods do no checking themselves, so room must be reserved first, as
   * writeString and writeGrid do.
   */
  void ensureCapacity(final int bytes) {
    final int n = this.data.length;
    if (this.pos + bytes >= n) {
      int desired = this.pos + bytes;
      if (desired < n * 2) desired = n * 2;
      final byte[] resized = new byte[desired];
      System.arraycopy(this.data, 0, resized, 0, this.data.length);
      this.data = resized;
    }
  }

  /**
   * Unsigned 0..255; the peek and At variants take an offset from pos and leave pos unchanged.
   */
  final int readByte() {
    return this.data[this.pos++] & 0xFF;
  }

  final int peekByte(final int offset) {
    return this.data[offset + this.pos] & 0xFF;
  }

  public void writeByte(final int b) {
    this.data[this.pos++] = (byte) b;
  }

  /**
   * Called with dst -1 right after the low byte of an id is written: it overwrites that byte with
   * escape 24 and returns the table index in the high byte, so the next high-byte write emits the
   * index. Code 416 becomes bytes 24, 2; codes missing from the table give index 0.
   */
  final short mapCodeToIndex(final int dst, final short code) {
    this.data[dst + this.pos] = 24;
    int index;

    switch (code) {
      case 128:  index = 1;  break;
      case 416:  index = 2;  break;
      case 448:  index = 6;  break;
      case 672:  index = 3;  break;
      case 704:  index = 7;  break;
      case 928:  index = 10; break;
      case 1184: index = 11; break;
      case 1440: index = 12; break;
      case 1472: index = 14; break;
      case 1696: index = 13; break;
      case 1728: index = 15; break;
      case 1920: index = 16; break;
      case 2176: index = 29; break;
      default:   index = 0; break;
    }

    return (short)((index & 0xFF) << 8);
  }

  /**
   * Ids up to 127 take one byte, larger ids two: with shortIds set, 416 becomes 0xA0, 0x01.
   */
  public void writeTokenId(int id) {
    this.data[this.pos++] = (byte) id;
    if (id > 127) {
      if (!this.shortIds) {
        id = this.mapCodeToIndex(-1, (short) id) & 0xFFFF;
      }
      this.data[this.pos++] = (byte) (id >>> 8);
    }
  }

  /**
   * Same encoding as writeTokenId.
   */
  public void writeTokenIdCopy(int id) {
    this.data[this.pos++] = (byte) id;
    if (id > 127) {
      if (!this.shortIds) {
        id = this.mapCodeToIndex(-1, (short) id) & 0xFFFF;
      }
      this.data[this.pos++] = (byte) (id >>> 8);
    }
  }

  void writeByteAt(final int b, final int dst) {
    this.data[dst + this.pos] = (byte) b;
  }

  /**
   * Little-endian: bytes 0x34, 0x12 read as 0x1234.
   */
  final int readUnsignedShort() {
    int v = (this.data[this.pos] & 0xFF) | ((this.data[this.pos + 1] & 0xFF) << 8);
    this.pos += 2;
    return v;
  }

  final int peekUnsignedShort(final int offset) {
    int pos = offset + this.pos;
    return (this.data[pos++] & 0xFF) | ((this.data[pos] & 0xFF) << 8);
  }

  public void writeUnsignedShort(final int v) {
    this.data[this.pos] = (byte) v;
    this.data[this.pos + 1] = (byte) (v >> 8);
    this.pos += 2;
  }

  /**
   * dst is relative to pos; removeRef passes an absolute position minus pos.
   */
  void writeShortAt(final int v, final int dst) {
    int pos = dst + this.pos;
    this.data[pos] = (byte) v;
    this.data[pos + 1] = (byte) (v >> 8);
  }

  /**
   * Eight bytes through DoubleCodec, in the layout writeDouble produces.
   */
  final double readDouble() {
    final double v = DoubleCodec.read(this.data, this.pos);
    this.pos += 8;
    return v;
  }

  public void writeDouble(final double v) {
    DoubleCodec.write(v, this.data, this.pos);
    this.pos += 8;
  }

  /**
   * Four bytes, lowest first, as writeInt stores them.
   */
  final int readInt() {
    final int v = (this.data[this.pos] & 0xFF) | ((this.data[this.pos + 1] & 0xFF) << 8)
            | ((this.data[this.pos + 2] & 0xFF) << 16) | ((this.data[this.pos + 3] & 0xFF) << 24);
    this.pos += 4;
    return v;
  }

  final int peekInt(final int offset) {
    int pos = offset + this.pos;
    return (this.data[pos++] & 0xFF) | ((this.data[pos++] & 0xFF) << 8) | ((this.data[pos++] & 0xFF) << 16) | ((this.data[pos++] & 0xFF) << 24);
  }

  /**
   * Sign-extends: bytes 0xFF, 0xFF give -1, where readUnsignedShort gives 65535.
   */
  final short readShort() {
    final short v = (short) ((this.data[this.pos] & 0xFF) | ((this.data[this.pos + 1] & 0xFF) << 8));
    this.pos += 2;
    return v;
  }

  /**
   * Returns an int that is still sign-extended through the short cast.
   */
  final int peekShort(final int offset) {
    int pos = offset + this.pos;
    return (short) ((this.data[pos++] & 0xFF) | ((this.data[pos++] & 0xFF) << 8));
  }

  void writeInt(final int v) {
    this.data[this.pos] = (byte) v;
    this.data[this.pos + 1] = (byte) (v >> 8);
    this.data[this.pos + 2] = (byte) (v >> 16);
    this.data[this.pos + 3] = (byte) (v >> 24);
    this.pos += 4;
  }

  void writeShort(final int v) {
    this.data[this.pos] = (byte) v;
    this.data[this.pos + 1] = (byte) (v >> 8);
    this.pos += 2;
  }

  /**
   * With shortIds, a first byte above 127 takes the next byte as its high byte. A first byte of 24
   * always reads the next byte as a table index, undoing mapCodeToIndex: 24, 2 gives 416; an index
   * outside the table goes into the high half instead, so 24, 0 gives 24.
   */
  final short readToken() {
    short id = (short) (this.data[this.pos++] & 0xFF);
    if ((id > 127) && this.shortIds) {
      id |= (short) ((this.data[this.pos++] & 0xFF) << 8);
    } else if (id == 24) {
      switch (this.data[this.pos++]) {
        case 1: return 128;
        case 2: return 416;
        case 3: return 672;
        case 6: return 448;
        case 7: return 704;
        case 10: return 928;
        case 11: return 1184;
        case 12: return 1440;
        case 13: return 1696;
        case 14: return 1472;
        case 15: return 1728;
        case 16: return 1920;
        case 29: return 2176;
        default:
          id |= ((this.data[this.pos - 1] & 0xFF) << 8);
          break;
      }
    }

    return id;
  }

  /**
   * Same encoding as writeTokenId, for a short id.
   */
  void writeTokenShort(short id) {
    this.data[this.pos++] = (byte) id;
    if (id > 127) {
      if (!this.shortIds) {
        id = this.mapCodeToIndex(-1, id);
      }
      this.data[this.pos++] = (byte) ((id & 0xFFFF) >>> 8);
    }
  }

  void writeBytes(final byte[] src, final int count) {
    System.arraycopy(src, 0, this.data, this.pos, count);
    this.pos += count;
  }

  /**
   * Keeps only the low 8 bits of each char.
   */
  void writeChars(final char[] chars, int i, final int count) {
    for (int j = 0; j < count; ++j) this.data[this.pos++] = (byte) chars[i++];
  }

  /**
   * Two little-endian bytes per char.
   */
  void writeWideChars(final char[] chars, int i, final int count) {
    for (int j = 0; j < count; ++j) this.writeUnsignedShort(chars[i++]);
  }

  void writePadding(int count) {
    while (count-- > 0) this.data[this.pos++] = 0;
  }

  /**
   * Sizes come from Base.extendedSizes, indexed by the high byte, or from Base.compactSizes; -1
   * marks a variable size read from the bytes at pos, which must therefore sit just after the id.
   */
  final int sizeOfToken(final short id) {
    int size;

    if (id > 127) {
      size = Base.extendedSizes[(id & 0xFFFF) >>> 8];
    } else {
       size = Base.compactSizes[id];
    }

    if (size == -1) {
      // Id 23 is a count byte and a flag byte whose bit 0 doubles the count, plus 2: count 5 with
      // the bit set gives 12, the layout writeString produces with withNull false in wide mode.
      if (id == 23) {
        size = this.peekByte(0);
        if ((this.peekByte(1) & 1) != 0) {
          size *= 2;
        }
        size += 2;
      } else {
        // Otherwise a flags byte and a two-byte count make 3 bytes, plus (count + 1) * 2 when flag
        // 0x04 is set: count 3 gives 11.
        size = 3;
        final int flags = this.peekByte(0);
        final int count = this.peekUnsignedShort(1);
        if ((flags & 0x04) != 0) {
          size += (count + 1) * 2;
        }
      }
    }

    return size;
  }

  /**
   * Moves pos without reading; readStringInto uses it after handing narrow bytes to a TextBuffer.
   */
  final void skip(final int bytes) {
    this.pos += bytes;
  }

  public void writeString(final char[] text, final boolean withNull) {
    final int len = text.length;
    // Worst case: two length bytes, a flag byte and two bytes per char.
    this.ensureCapacity(len * 2 + 3);
    // Only the low 8 bits of the length go here; withNull adds the high byte in wide mode.
    this.writeByte(len);
    int wide = 0;
    // In wide mode a flag byte follows, 1 when any char exceeds 0xFF, which switches every char to
    // two bytes; "ab" with withNull false writes 2, 0, 0x61, 0x62. Without wide mode only the
    // length byte and single-byte chars are written.
    if (this.wide) {
      if (withNull) this.writeByte(len >> 8);
      for (int i = 0; i < len; ++i) {
        if (text[i] > 0xFF) {
          wide = 1;
          break;
        }
      }
      this.writeByte((wide != 0) ? 1 : 0);
    }
    if (wide != 0) {
      this.writeWideChars(text, 0, len);
    } else {
      this.writeChars(text, 0, len);
    }
  }

  /**
   * Reverses writeString: longLength matches withNull, and narrow text goes to buf.setBytes as raw
   * bytes before being skipped.
   */
  void readStringInto(final TextBuffer buf, final boolean longLength) {
    int count = this.readByte();
    if (longLength && this.wide) {
      count |= (this.readByte() << 8);
    }
    if (this.wide && (this.readByte() & 0x01) != 0) {
      while (count-- > 0) {
        buf.appendChar((char)this.readUnsignedShort());
      }
    } else {
      buf.setBytes(this.data, this.pos, count);
      this.skip(count);
    }
  }

  // Writes a single cell reference
  void writeArea(final int col, final int row, final boolean relCol, final boolean relRow, final int tokenOffset, final short fallbackCode) {
    this.firstCol = col;
    this.firstRow = row;
    this.relFirstCol = relCol;
    this.relFirstRow = relRow;
    this.writeRefBody(false, tokenOffset, fallbackCode);
  }

  // Writes an area reference
  void writeAreaRange(final int col1, final int row1, final int col2, final int row2, final boolean relCol1, final boolean relRow1, final boolean relCol2, final boolean relRow2, final int tokenOffset, final short fallbackCode) {
    this.firstCol = col1;
    this.firstRow = row1;
    this.secondCol = col2;
    this.secondRow = row2;
    this.relFirstCol = relCol1;
    this.relFirstRow = relRow1;
    this.relSecondCol = relCol2;
    this.relSecondRow = relRow2;
    this.writeRefBody(true, tokenOffset, fallbackCode);
  }

  // Writes the current reference fields; an out-of-range reference replaces the token code at tokenOffset
  void writeRefBody(final boolean isRange, final int tokenOffset, final short fallbackCode) {
    int firstCol = this.firstCol;
    int secondCol = this.secondCol;
    int firstRow = this.firstRow;
    int secondRow = this.secondRow;

    // Write the reference
    if (this.version == 3) {

      // Version 3 refs have a special format
      if (this.relFirstCol) {
        // Version 3 sets bit 31 of a column and bit 15 of a row for relative parts and writes
        // col1, [col2], row1, [row2] as 4, 4, 2, 2 bytes: 12 for a range, 6 for a cell, the sizes
        // readArea returns. No offsets, masks or range checks apply here.
        firstCol |= 0x80000000;
      }
      if (this.relFirstRow) {
        firstRow |= 0x8000;
      }
      this.writeInt(firstCol);
      if (isRange) {
        if (this.relSecondCol) {
          secondCol |= 0x80000000;
        }
        this.writeInt(secondCol);
        this.writeUnsignedShort(firstRow);
        if (this.relSecondRow) {
          secondRow |= 0x8000;
        }
        this.writeUnsignedShort(secondRow);
      } else {
        this.writeUnsignedShort(firstRow);
      }
    } else {
      // Apply the relative offsets
      if (this.relFirstCol) {
        // The offsets turn relative coordinates into absolute ones before the range check.
        firstCol += this.colOffset;
      }
      if (this.relSecondCol) {
        secondCol += this.colOffset;
      }
      if (this.relFirstRow) {
        firstRow += this.rowOffset;
      }
      if (this.relSecondRow) {
        secondRow += this.rowOffset;
      }

      // Mask to the column and row field widths
      int col1 = firstCol & 0xFFFFF;
      // Masking to 20-bit columns and 14-bit rows wraps negative results, e.g. a column of -1
      // becomes 0xFFFFF.
      int col2 = secondCol & 0xFFFFF;
      int row1 = firstRow & 0x3FFF;
      int row2 = secondRow & 0x3FFF;

      // Detect unbounded references
      if ((col1 == 0) && (col2 == 0xFFFFF)) {
        // 0 through 0xFFFFF is the open-ended column span and is narrowed to 0 through colMask;
        // readArea maps it back.
        col2 = this.colMask;
      } else {
        // Strip spurious high-order bits
        if ((col1 > this.colMask)
                && this.relFirstCol && ((col1 & ~this.colMask) == (0xFFFFF & ~this.colMask))) {
          // A relative value above colMask with every bit above the mask set is a small negative
          // wrapped within 20 bits: with colMask 0xFF, -1 arrives as 0xFFFFF and folds to 0xFF.
          col1 &= this.colMask;
        }
        if ((col2 > this.colMask)
                && this.relSecondCol && ((col2 & ~this.colMask) == (0xFFFFF & ~this.colMask))) {
          col2 &= this.colMask;
        }
      }
      if ((row1 == 0) && (row2 == 0x3FFF)) {
        // Rows get the same open-ended handling with 0x3FFF and rowMask.
        row2 = this.rowMask;
      } else {
        // Strip spurious high-order bits
        if ((row1 > this.rowMask)
                && this.relFirstRow && ((row1 & ~this.rowMask) == (0x3FFF & ~this.rowMask))) {
          row1 &= this.rowMask;
        }
        if ((row2 > this.rowMask)
                && this.relSecondRow && ((row2 & ~this.rowMask) == (0x3FFF & ~this.rowMask))) {
          row2 &= this.rowMask;
        }
      }

      // Check for overflow
      if ((col1 < 0) || (col1 > this.colMask) || (row1 < 0) || (row1 > this.rowMask)
              || (isRange && ((col2 < 0) || (col2 > this.colMask) || (row2 < 0)
              || (row2 > this.rowMask)))) {
        // Replace the token code
        this.writeByteAt(fallbackCode, tokenOffset);
        // tokenOffset is relative to pos, so a negative value reaches bytes already written; the
        // reference bytes are still written after this.
        this.overflowed = true;
      }

      // Apply the offsets again unless flag 0x2000 is set
      if ((this.flags & 0x2000) == 0) {
        if (this.relFirstCol) {
          col1 += this.colOffset;
        }
        if (this.relFirstRow) {
          row1 += this.rowOffset;
        }
        if (this.relSecondCol) {
          col2 += this.colOffset;
        }
        if (this.relSecondRow) {
          row2 += this.rowOffset;
        }
      }
      // Final masking keeps every written coordinate within colMask and rowMask, whatever the
      // second offset step added.
      int outCol1 = col1 & this.colMask;
      int outRow1 = row1 & this.rowMask;
      int outCol2 = col2 & this.colMask;
      int outRow2 = row2 & this.rowMask;

      // Write the reference
      if ((this.version == 2) || (this.version == 5)) {
        // Versions 2 and 5 put the column's relative flag in bit 15 and the row's in bit 14 of the
        // row word, so with both set, row 5 is written as 0xC005; the layout is col1, [col2],
        // row1, [row2], two bytes each.
        if (this.relFirstCol) {
          outRow1 |= 0x8000;
        }
        if (this.relSecondCol) {
          outRow2 |= 0x8000;
        }
        if (this.relFirstRow) {
          outRow1 |= 0x4000;
        }
        if (this.relSecondRow) {
          outRow2 |= 0x4000;
        }
        this.writeUnsignedShort(outCol1);
        if (isRange) {
          this.writeUnsignedShort(outCol2);
          this.writeUnsignedShort(outRow1);
          this.writeUnsignedShort(outRow2);
        } else {
          this.writeUnsignedShort(outRow1);
        }
      } else {
        // Other versions put the flags in bits 15 and 14 of the column word and write rows as
        // single bytes after the columns: 6 bytes for a range, 3 for a cell.
        if (this.relFirstCol) {
          outCol1 |= 0x8000;
        }
        if (this.relSecondCol) {
          outCol2 |= 0x8000;
        }
        if (this.relFirstRow) {
          outCol1 |= 0x4000;
        }
        if (this.relSecondRow) {
          outCol2 |= 0x4000;
        }
        this.writeUnsignedShort(outCol1);
        if (isRange) {
          this.writeUnsignedShort(outCol2);
          this.writeByte(outRow1);
          this.writeByte(outRow2);
        } else {
          this.writeByte(outRow1);
        }
      }
    }
  }

  // Reads a reference at the given offset into the coordinate fields and returns its size
  int readArea(final int offset, final boolean isRange, final boolean stale) {
    int size;
    int firstCol;
    int secondCol;
    int firstRow;
    int secondRow;
    boolean relFirstCol;
    boolean relSecondCol;
    boolean relFirstRow;
    boolean relSecondRow;

    // Parse the reference
    if (this.version == 3) {
      // For a single cell the second coordinates copy the first, so the full-span checks below
      // compare a value with itself.
      firstCol = secondCol = this.peekInt(offset);
      if (isRange) {
        secondCol = this.peekInt(offset + 4);
        firstRow = this.peekUnsignedShort(offset + 8);
        secondRow = this.peekUnsignedShort(offset + 10);
        size = 12;
      } else {
        firstRow = secondRow = this.peekUnsignedShort(offset + 4);
        size = 6;
      }
      // Version 3 flags come from bit 31 and bit 15; the final masks to 20 and 14 bits drop them,
      // and no offsets apply.
      relFirstCol = ((firstCol & 0x80000000) != 0);
      relFirstRow = ((firstRow & 0x8000) != 0);
      relSecondCol = ((secondCol & 0x80000000) != 0);
      relSecondRow = ((secondRow & 0x8000) != 0);
    } else {
      if ((this.version == 2) || (this.version == 5)) {
        firstCol = secondCol = this.peekUnsignedShort(offset);
        if (isRange) {
          secondCol = this.peekUnsignedShort(offset + 2);
          firstRow = this.peekUnsignedShort(offset + 4);
          secondRow = this.peekUnsignedShort(offset + 6);
          size = 8;
        } else {
          firstRow = secondRow = this.peekUnsignedShort(offset + 2);
          size = 4;
        }
        // Flags sit where writeRefBody put them: bits 15 and 14 of the row word here, of the
        // column word in the branch below.
        relFirstCol = ((firstRow & 0x8000) != 0);
        relFirstRow = ((firstRow & 0x4000) != 0);
        relSecondCol = ((secondRow & 0x8000) != 0);
        relSecondRow = ((secondRow & 0x4000) != 0);
      } else {
        firstCol = secondCol = this.peekUnsignedShort(offset);
        if (isRange) {
          secondCol = this.peekUnsignedShort(offset + 2);
          firstRow = this.peekByte(offset + 4);
          secondRow = this.peekByte(offset + 5);
          size = 6;
        } else {
          firstRow = secondRow = this.peekByte(offset + 2);
          size = 3;
        }
        relFirstCol = ((firstCol & 0x8000) != 0);
        relFirstRow = ((firstCol & 0x4000) != 0);
        relSecondCol = ((secondCol & 0x8000) != 0);
        relSecondRow = ((secondCol & 0x4000) != 0);
      }

      // Apply the relative offsets
      if (stale) {
        if (relFirstCol) {
          firstCol += this.colOffset;
        }
        if (relFirstRow) {
          firstRow += this.rowOffset;
        }
        if (relSecondCol) {
          secondCol += this.colOffset;
        }
        if (relSecondRow) {
          secondRow += this.rowOffset;
        }
      }

      // Extract the real column/row values
      firstCol &= this.colMask;
      firstRow &= this.rowMask;
      secondCol &= this.colMask;
      secondRow &= this.rowMask;

      // Propagate the relative bits unless flag 0x2000 is set
      if ((this.flags & 0x2000) == 0) {
        if (relFirstCol) {
          // A set relColBit marks a negative relative value: with colMask 0xFF and relColBit 0x80,
          // a stored 0xFE becomes -2 before colOffset is subtracted.
          if ((firstCol & this.relColBit) != 0) {
            firstCol |= ~this.colMask;
          }
        }
        if (relSecondCol) {
          if ((secondCol & this.relColBit) != 0) {
            secondCol |= ~this.colMask;
          }
        }
        if (relFirstRow) {
          if ((firstRow & this.relRowBit) != 0) {
            firstRow |= ~this.rowMask;
          }
        }
        if (relSecondRow) {
          if ((secondRow & this.relRowBit) != 0) {
            secondRow |= ~this.rowMask;
          }
        }
      }

      // Remove the relative offsets
      if (relFirstCol) {
        // Subtracting the bases turns coordinates back into offsets from colOffset and rowOffset.
        firstCol -= this.colOffset;
      }
      if (relSecondCol) {
        secondCol -= this.colOffset;
      }
      if (relFirstRow) {
        firstRow -= this.rowOffset;
      }
      if (relSecondRow) {
        secondRow -= this.rowOffset;
      }
    }

    // Map full-span ranges to the open-ended form
    if ((firstCol == 0) && (secondCol == this.colMask)) {
      secondCol = 0xFFFFF;
    }
    if ((firstRow == 0) && (secondRow == this.rowMask)) {
      secondRow = 0x3FFF;
    }

    // Store the results
    this.firstCol = firstCol & 0xFFFFF;
    this.firstRow = firstRow & 0x3FFF;
    this.secondCol = secondCol & 0xFFFFF;
    this.secondRow = secondRow & 0x3FFF;
    this.relFirstCol = relFirstCol;
    this.relFirstRow = relFirstRow;
    this.relSecondCol = relSecondCol;
    this.relSecondRow = relSecondRow;

    // Size is 12 or 6 bytes in version 3, 8 or 4 in versions 2 and 5, and 6 or 3 otherwise.
    return size;
  }

  /**
   * Reserves two bytes at pos without writing them, recording the token, that position and slot i;
   * the three arrays grow together by 10 entries when full.
   */
  void addRef(final FormulaToken token, final int i) {
    final int len = this.refCount;
    if ((this.refs == null) || (len == this.refs.length)) {
      final FormulaToken[] newTokens = new FormulaToken[len + 10];
      final int[] newPositions = new int[len + 10];
      final int[] newSlots = new int[len + 10];
      if (len > 0) {
        System.arraycopy(this.refs, 0, newTokens, 0, len);
        System.arraycopy(this.refPositions, 0, newPositions, 0, len);
        System.arraycopy(this.refSlots, 0, newSlots, 0, len);
      }
      this.refs = newTokens;
      this.refPositions = newPositions;
      this.refSlots = newSlots;
    }
    this.refs[len] = token;
    this.refPositions[len] = this.pos;
    this.refSlots[len] = i;
    ++this.refCount;
    this.pos += 2;
  }

  /**
   * For every entry whose token matches, writes into its reserved bytes the distance from their
   * end to the current pos plus its slot: reserved at 10, pos 30 and slot 0 gives 18.
   */
  void removeRef(final FormulaToken token) {
    int i = this.refCount;
    // Scanning from the end keeps lower indices valid while later entries shift down.
    while (--i >= 0) {
      if (this.refs[i] == token) {
        // Passing refPositions[i] - pos as the offset lands the write at the absolute reserved
        // position.
        this.writeShortAt(this.pos - this.refPositions[i] + this.refSlots[i] - 2, this.refPositions[i] - this.pos);
        if (i < --this.refCount) {
          System.arraycopy(this.refs, i + 1, this.refs, i, this.refCount - i);
          System.arraycopy(this.refPositions, i + 1, this.refPositions, i, this.refCount - i);
          System.arraycopy(this.refSlots, i + 1, this.refSlots, i, this.refCount - i);
        }
      }
    }
  }

  /**
   * Writes an array constant: a 3-byte size header, then each cell row by row.
   */
  void writeGrid(final CellGrid grid) {
    CellValue value;
    final int row = grid.getHeight();
    final int column = grid.getWidth();
    this.ensureCapacity(3);

    //
    // Write the size
    //
    if (this.wide) {
      // Wide mode stores counts minus one: a 2-row, 3-column grid writes 2, then 1 as two bytes.
      this.writeByte(column - 1);
      this.writeUnsignedShort(row - 1);
    } else {
      this.writeByte(column);
      this.writeUnsignedShort(row);
    }

    //
    // Write each cell
    //
    for (int i = 0; i < row; i++) {
      for (int j = 0; j < column; j++) {
        value = grid.getCell(i, j);
        switch (value.type) {
          // Type 2 writes marker 2 and the string with withNull set; every other type takes 9
          // bytes, a marker byte and 8 bytes of payload.
          case 2:
            this.ensureCapacity(3 + value.text.getSize() * 2);
            this.writeByte(2);
            this.writeString(value.text.buffer, true);
            break;
          case 3:
            this.ensureCapacity(9);
            // Type 3 stores 1 or 0 from isNonZero, padded to 8 bytes.
            this.writeByte(4);
            this.writeByte(value.isNonZero() ? 1 : 0);
            this.writePadding(7);
            break;
          case 4:
            this.ensureCapacity(9);
            this.writeByte(16);
            // Type 4 stores Cell.codeOf of the number as one byte, padded like type 3.
            this.writeByte(Cell.codeOf((short) value.number));
            this.writePadding(7);
            break;
          default:
            this.ensureCapacity(9);
            // Any other type is written as marker 1 and the double.
            this.writeByte(1);
            this.writeDouble(value.number);
            break;
        }
      }
    }
  }
}
