package com.mirafen.core;

/**
 * A resizable text buffer.
 */
public class TextBuffer extends Composite implements CharSequence {
  /**
   * The buffer of characters
   */
  public char[] buffer;

  /**
   * The number of characters currently in the buffer.
   */
  public int size;

  /**
   * An empty instance of <code>TextBuffer</code>.
   */
  public static final TextBuffer EMPTY = new TextBuffer();

  /**
   * Nibble table used by hashCode, indexed by values 0 to 15. Changing any entry changes every
   * hash value.
   */
  protected static int hashTable[] = {
      0x0000,
      0xCC01,
      0xD801,
      0x1400,
      0xF001,
      0x3C00,
      0x2800,
      0xE401,
      0xA001,
      0x6C00,
      0x7800,
      0xB401,
      0x5000,
      0x9C01,
      0x8801, 0x4400 };

  /**
   * <code>TextBuffer</code> constructor.
   *
   * @param str The string to wrap in the buffer.
   */
  public
  TextBuffer (String str)
  {
    this(str == null ? 0 : str.length());

    setString(str);
  }

  /**
   * <code>TextBuffer</code> constructor.
   *
   * @param buf The buffer to wrap in the buffer.
   */
  public
  TextBuffer (TextBuffer buf)
  {
    this(buf.size);

    assignFrom(buf);
  }

  /**
   * <code>TextBuffer</code> constructor.
   */
  public
  TextBuffer (char buf[], int start, int length)
  {
    this(length);

    setChars(buf, start, length);
  }

  /**
   * <code>TextBuffer</code> constructor.
   */
  public
  TextBuffer ()
  {
    this(0);
  }

  /**
   * <code>TextBuffer</code> constructor.
   */
  public
  TextBuffer (int len)
  {
    buffer = new char[len];
  }

  public
  TextBuffer (char ch)
  {
    this(1);
    buffer[0] = ch;
    size = 1;
  }

  /**
   * Construct a copy of a <code>TextBuffer<code> using a deep copy.
   *
   * @param orig the original <code>TextBuffer</code> being copied.
   * @param copyInfo the copy information package.
   */
  protected TextBuffer(TextBuffer orig, EvalContext copyInfo) {
    super(orig, copyInfo);
  }

  // From Composite
  public Copyable newInstance(EvalContext copyinfo) {
    return new TextBuffer(this, copyinfo);
  }

  /**
   * Remove non printable characters from the <code>TextBuffer</code>.
   */
  public final void
  removeNonPrintable ()
  {
    int j = 0;
    for (int i = 0; i < size; i++) {
      if (isPrintable(buffer[i])) {
        // Compaction happens in place. j never passes i, so no character is overwritten before it
        // is read.
        buffer[j++] = buffer[i];
      }
    }
    size = j;
  }

  /**
   * Clear the <code>TextBuffer</code>
   */
  public void
  clear ()
  {
    size = 0;
  }

  /**
   * Compare two string lexicographically.
   */
  public int
  compare (CellSink s2, Evaluation collateInfo)
  {
    // Without collation info, the default collator is used with length significant.
    if (collateInfo == null) {
      return compareWith((TextBuffer)s2);
    }
    return compareLocale(collateInfo.node, (TextBuffer)s2, collateInfo.active);
  }

  /**
   * Compare two string lexicographically.
   */
  public int
  compareWith (TextBuffer s2)
  {
    return CollationFactory.getDefault().compare(
        buffer,
        size,
        s2.buffer,
        s2.size,
        true);
  }

  private static Collator
  collatorFor (CellContext cellContext)
  {
    return cellContext != null
        ? cellContext.getTypeTable()
        : CollationFactory.getDefault();
  }

  /**
   * Compare two string allowing for wildcard matching.
   *
   * @param cellContext the cell context used to determine formats.
   */
  public int
  compareWildcard (CellContext cellContext, TextBuffer str2)
  {
    String s1 = toString();
    String s2 = str2.toString();
    // Wildcards are tried in both directions, so either side may hold the pattern.
    if (s2.indexOf('*') != -1 || s2.indexOf('?') != -1) {
      if (BaseComposite.strMatch(s2, s1)) {
        return 0;
      }
    }
    if (s1.indexOf('*') != -1 || s1.indexOf('?') != -1) {
      if (BaseComposite.strMatch(s1, s2)) {
        return 0;
      }
    }
    // A full collator compare is used only when either side has a character above 0xFF. Otherwise
    // a case-insensitive String compare is enough.
    if (hasWideChars() || str2.hasWideChars()) {
      return collatorFor(cellContext).compare(
          buffer,
          size,
          str2.buffer,
          str2.size,
          true);
    }
    return toString().compareToIgnoreCase(str2.toString());
  }

  /**
   * Compare two string using the default collator.
   */
  public int
  compare (TextBuffer s2, boolean lengthSignificant)
  {
    return compareRaw(s2, lengthSignificant);
  }

  /**
   * Compare two string using the default collator.
   */
  public int
  compareRaw (TextBuffer s2, boolean lengthSignificant)
  {
    return CollationFactory.getDefault().compare(
        buffer,
        size,
        s2.buffer,
        s2.size,
        lengthSignificant);
  }

  /**
   * Compare two string, treating a wildcard expression in <code>s2</code>
   * that matches this string as equal.
   * @param ctx the context used to determine the collator.
   * @param s2 the string to compare with.
   * @param lengthSignificant whether to compare the length of the strings.
   */
  public int
  compareLocale (CellContext ctx, TextBuffer s2, boolean lengthSignificant)
  {
    String str1 = toString();
    String str2 = s2.toString();

    if (str2.indexOf('*') != -1 || str2.indexOf('?') != -1) {
      if (BaseComposite.strMatch(str2, str1)) {
        return 0;
      }
    }

    Collator collator = ctx != null ? ctx.getTypeTable() :
        CollationFactory.getDefault();

    return collator.compare(buffer, size, s2.buffer, s2.size, lengthSignificant);
  }

  /**
   * Compare this string with a character array.
   * @param ctx the context.
   * @param ary the char array.
   * @param lengthSignificant whether to use the length in the comparison.
   */
  public int
  compareCharArray (CellContext ctx, EncodedText ary, boolean lengthSignificant)
  {
    Collator collator = ctx != null ?
        ctx.getTypeTable() :
        CollationFactory.getDefault();

    return collator.compare(
                            buffer,
                            size,
                            ary.chars,
                            ary.chars.length,
                            lengthSignificant);
  }

  /**
   * Compare two string from a certain index.
   *
   * @param from The index to compare from.
   * @param ctx The context to use to determin order.
   * @param s2 The string to compare with.
   * @param lengthSignificant the string must be of the same length.
   */
  public int
  compareFrom (int from, CellContext ctx, TextBuffer s2, boolean lengthSignificant)
  {
    Collator collator = ctx != null ?
        ctx.getTypeTable() :
        CollationFactory.getDefault();

    return collator.compare(
        from,
        buffer,
        size,
        s2.buffer,
        s2.size,
        lengthSignificant);
  }

  public void
  shiftDigits (int from, char key)
  {
    int delta = key - '0';
    for (int i = from; i < size; i++) {
      char ch = buffer[i];
      if (ch <= '9' && ch >= '0') {
        buffer[i] += delta;
      }
    }
  }

  /**
   * Deep copy this TextBuffer from the incoming one src.
   *
   * @param src TextBuffer to copy from.
   */
  public void
  copy (CellSink src, EvalContext copyinfo)
  {
    TextBuffer tinfo = (TextBuffer)src;
    // The buffer is copied, so the two instances never share an array.
    buffer = (char[])ArrayUtil.cloneArray(tinfo.buffer);
    size = tinfo.size;

    super.copy(src, copyinfo);
  }

  /**
   * Assign the value of one <code>TextBuffer</code>
   * to this <code>TextBuffer</code>.
   * @param src the source <code>TextBuffer</code>.
   */
  public void
  assignFrom (TextBuffer src)
  {
    int count = src.size;
    setLength(count);
    if (count != 0) {
      arraycopy(src.buffer, 0, buffer, 0, count);
    }
  }

  /**
   * Move a range of text out of another buffer into this one.
   *
   * @param src The buffer to take the text from.
   * @param from The index of the text in <code>src</code>.
   * @param destIndex The index in this TextBuffer to insert the text at.
   * @param length The length of the text to move.
   */
  public void
  moveFrom (TextBuffer src, int from, int destIndex, int length)
  {
    // Text is copied in before it is removed from src, because removal shifts src's content.
    insertCharsAt(src.buffer, from, destIndex, length);
    src.removeRange(from, length);
  }

  /**
   * Remove a range of text from the <code>TextBuffer</code>.
   *
   * @param from The starting index of the range.
   * @param length The length of the range.
   */
  public void
  removeRange (int from, int length)
  {
    // The tail is moved only when characters follow the removed range.
    if (size > from + length) {
      arraycopy(buffer, from + length, buffer, from, size - from - length);
    }
    size -= length;
  }

  /**
   * Remove the last character from the buffer.
   */
  public void
  removeLast ()
  {
    size--;
  }

  /**
   * Test whether the TextBuffer is equal to another.
   */
  public final boolean
  equalsText (TextBuffer str)
  {
    return equalsBuffer(str);
  }

  /**
   * Test whether the TextBuffer is equal to another.
   */
  public boolean
  equalsBuffer (TextBuffer str)
  {
    if (str == null || size != str.size) {
      return false;
    }

    for (int i = 0; i < size; i++) {
      if (buffer[i] != str.buffer[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Determine whether an object is equal to this one.
   */
  public boolean
  equals (Object s2)
  {
    if (s2 == null) {
      return false;
    }
    if (s2.getClass() != TextBuffer.class) {
      // For any other class the argument decides equality, so subclasses keep their own rules.
      return s2.equals(this);
    }
    return equalsBuffer((TextBuffer)s2);
  }

  /**
   * Equals a basic Java string.
   */
  public boolean
  equalsString (String str)
  {
    if (size != str.length()) {
      return false;
    }
    for (int i = 0; i < size; i++) {
      if (buffer[i] != str.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Test whether the TextBuffer is equal to another by comparing to the case
   * of the letters. 'a' would be equal to 'A'.
   */
  public boolean
  equalsIgnoreCase (TextBuffer str)
  {
    if (size != str.size) {
      return false;
    }

    for (int i = 0; i < size; i++) {
      if (Character.toUpperCase(buffer[i]) !=
          Character.toUpperCase(str.buffer[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Equals a basic Java string by comparing to the case
   * of the letters. 'a' would be equal to 'A'.
   */
  public boolean
  equalsIgnoreCaseString (String str)
  {
    if (size != str.length()) {
      return false;
    }
    for (int i = 0; i < size; i++) {
      if (Character.toUpperCase(buffer[i]) != Character.toUpperCase(str.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Get the index at which a <code>TextBuffer<code> occurs in this
   * <code>TextBuffer<code>.
   * @param from the index from which to start searching.
   * @param str the string to search for.
   * @return -1 if the string is not found, the index of the match otherwise.
   */
  public int
  indexOfBuffer (int from, TextBuffer str)
  {
    int lengthOfSearchString = str.getSize();
    // An empty search string matches at from whenever from is not past size.
    for (int start = from; start + lengthOfSearchString <= getSize(); start++) {
      // The start is a potential match
      boolean match = true;
      for (int i = 0; i < lengthOfSearchString; i++) {
        if (buffer[start + i] != str.buffer[i]) {
          match = false;
          break;
        }
      }
      if (match == true) {
        return start;
      }
    }
    return -1;
  }

  /**
   * Get the index at which a character occurs in this
   * <code>TextBuffer<code>.
   * @param from the index from which to start searching.
   * @param c the character to search for.
   * @return -1 if the string is not found, the index of the match otherwise.
   */
  public int
  indexOfChar (int from, char c)
  {
    for (int start = from; start < size; start++) {
      if (buffer[start] == c) {
        return start;
      }
    }
    return -1;
  }

  /**
   * index of a newline (the first of a carrage
   * return, line feed pair).
   */
  public int
  indexOfNewline (int from)
  {
    for (int start = from; start < size; start++) {
      char c = buffer[start];
      // The c <= 0x0D test rejects most characters before the two equality checks.
      if (c <= 0x0D && (c == 0x0A || c == 0x0D))
        return start;
    }
    return -1;
  }

  /**
   * Remove all new lines from the <code>TextBuffer<code>.
   */
  public void
  removeNewlines ()
  {
    int index = 0;
    // index is not advanced, because removing a character shifts the next one into the same
    // position.
    while ((index = indexOfNewline(index)) != -1) {
      removeRange(index, 1);
    }
  }

  /**
   * Match a wildcard expression.
   * @param matchstr the wildcard expression.
   * @param str the string to match.
   * @param mp the index at which to start searching the expression.
   * @param sp the index at which to start searching the string.
   * @param cellContext the cell context used to determine the wildcard text.
   * @param last accept a match when the expression ends before the string.
   */
  public int
  matchWildcard (TextBuffer matchstr, TextBuffer str,
                   int mp, int sp, CellContext cellContext, boolean last)
  {
    CharTable table = cellContext.getStrings();

    int jx, pos, px, c1, c2;
    boolean star = true;
    int mlen = matchstr.size;
    int slen = str.size;

    // An empty pattern matches only an empty string. A non-empty pattern against an empty string
    // returns 1.
    if (mlen == 0) {
      return (slen != 0) ? -1 : 0;
    }

    if (slen == 0) {
      return 1;
    }

    int bitmap = CharTable.computeFlags(true, false);

    while(true) {
      c1 = table.codeOf(matchstr.buffer[mp]) & bitmap;
      c2 = table.codeOf(str.buffer[sp]) & bitmap;
      char mch = (char)c1;

      // A '~' before '?' or '*' makes that wildcard literal. Clearing star stops the next branch
      // from treating it as a wildcard.
      if (mch == '~' && mp < mlen - 1 && (matchstr.buffer[mp + 1] == '?' || matchstr.buffer[mp + 1] == '*')) {
        // escaped character
        mp++;
        star =  false;
      }
      else if (mch == '~' && mp < mlen - 1 && matchstr.buffer[mp + 1] != '?' &&
        matchstr.buffer[mp + 1] != '*' && matchstr.buffer[mp + 1] != '~') {
        // escaped ~
        mp++;
      }
      else if (mch == '?' && star != false) {
        // wildcard
        mp++;
        sp++;
      }
      else if (mch == '*' && star != false) {// star, use recursion
        // '?' characters directly after a '*' each consume one string character before the star is
        // expanded.
        while (mp < mlen - 1 && matchstr.buffer[mp + 1] == '?') {
          mp++;
          sp++;
        }
        // A trailing '*' matches whatever remains.
        if (mp == mlen - 1) {
          return 0;
        }

        jx = table.codeOf(matchstr.buffer[mp + 1]) & bitmap;
        // Recursion is tried only at positions where the next pattern character matches, or at
        // every position when that character is '~'. 0 means a match; otherwise the star fails
        // with 1.
        for (pos = sp; pos < slen; pos++) {
          if (
            (jx == (table.codeOf(str.buffer[pos]) & bitmap)) ||
            matchstr.buffer[mp + 1] == '~') {
            if (matchWildcard(matchstr, str, mp + 1, pos, cellContext, last) == 0) {
              return 0;
            }
          }
        }
        return 1;
      }
      else if (c1 == c2) {
        star = true;
        if (mch == '~' && mp < mlen - 1 && matchstr.buffer[mp + 1] == '~') {
          mp++;
        }
        mp++;
        sp++;
      }
      else {
        // A mismatch orders by the masked character codes, giving -1 or 1.
        return (c1 <= c2) ? -1 : 1;
      }

      // test string empty?
      if (mp == mlen) {
        // When last is set, a pattern that ends before the string still counts as a match.
        return sp == slen || last ? 0 : -1;
      }

      if (sp == slen) {
        // test string empty?

        if (mp == mlen - 1) {
          // match string empty?
          px = table.codeOf(matchstr.buffer[mp]) & bitmap;

          // last compare is a star?

          if (((char)px) == '*') {
            if (star != false) {
              return 0;
            } 
            else {
              return 1;
            }
          }
        }
        return 1;
      }
    }
  }

  /**
   * match at a specified position.
   * @return the index at which the match starts, or -1 if there is none.
   * When <code>length</code> is given, its first element receives the length
   * of the matched text.
   */
  public int
  matchAt (CharTable table, int from, TextBuffer searchStr,
    int start, boolean keepcase,
    boolean keeptilde, int []length)
  {
    int bitmap = CharTable2.computeFlags(keepcase, keeptilde);
    int pos = from;
    int mlen = getSize();
    int sp = start;
    int slen = searchStr.getSize();
    // Stays -1 unless the whole expression matches. It then holds the start index, which moves
    // forward with each retry.
    int pattern = -1;

    for ( ;; ) {
      if (sp >= slen) {
        pattern = from;
        break;
      }

      // ?

      if (table.shortCodeOf(searchStr.buffer[sp]) == '?') {
        if (pos < mlen) {
          pos++;
          sp++;
          continue;
        }
      }
      else if (table.shortCodeOf(searchStr.buffer[sp]) == '*') {
        // *

        if (sp >= slen - 1) {
          pattern = from;
        }
        else if (matchAt(table, pos, searchStr, sp + 1, keepcase, keeptilde,
                    length) >= 0) {
          pattern = from;
          if (length != null) {
            pos += length[0];
          }
        }
        else if (pos < mlen) {
          // retry the whole expression one character further on
          from++;
          pos = from;
          sp = start;
          continue;
        }
      }
      else {
        // ~

        if (table.shortCodeOf(searchStr.buffer[sp]) == '~') {
          if (sp >= slen - 1) {
            break;
          }
          sp++;
        }

        if (pos < mlen) {
          if ((table.codeOf(searchStr.buffer[sp]) & bitmap) ==
              (table.codeOf(buffer[pos]) & bitmap)) {
            pos++;
            sp++;
            continue;
          }

          // retry the whole expression one character further on
          from++;
          pos = from;
          sp = start;
          continue;
        }
      }
      break;
    }

    if (length != null) {
      // The matched length is the end position minus the start. It is not meaningful when pattern
      // is -1.
      length[0] = pos - pattern;
    }

    return pattern;
  }

  /**
   * Get a character.
   */
  public final char
  charAtUnchecked (int index)
  {
    return buffer[index];
  }

  /**
   * Array of characters.
   * @return a copy of the internal buffer contained in the <code>TextBuffer<code>.
   */
  public char[] toCharArray() {
    char[] result = new char[size];
    arraycopy(buffer, 0, result, 0, size);
    return result;
  }

  /**
   * The last character.
   */
  public char lastChar () {
    // Returns 0 rather than throwing when the buffer is empty.
    return size <= 0 ? (char)0 : buffer[size - 1];
  }

  /**
   * Get the size of the buffer.
   */
  public final int getSize()
  {
    return size;
  }

  /**
   * Ensure that at least a certain number of characters are available.
   * @param bytes the number of extra characters required.
   */
  public final void ensureCapacity (int bytes)
  {
    int required = bytes + size;
    if (required > buffer.length) {
      // With size 100 this gives 406. grow treats that figure as extra room beyond the current
      // size.
      int spareCapacity = size + (size / 2) + 256;
      grow(required > spareCapacity ? required : spareCapacity);
    }
  }

  /**
   * Make room for <code>newcount</code> more characters.
   */
  public final void
  grow (int newcount)
  {
    // newcount is the number of extra characters wanted beyond size, not a total capacity. With
    // size 10, capacity 12 and grow(5), a 15-character array is allocated. The existing content is
    // kept.
    if (newcount + size > buffer.length) {
      char newbuf[] = new char[newcount + size];

      if (size > 0) {
        arraycopy(buffer, 0, newbuf, 0, size);
      }
      buffer = newbuf;
    }
  }

  /**
   * Compute the hashcode for this TextBuffer.
   */
  public int
  hashCode ()
  {
    // Each character is fed in as two bytes, high byte first. Each byte goes in as two nibbles
    // through hashTable, low nibble first. The hash stays within 16 bits, and the size is ORed in
    // above it, so a size of 3 adds 0x30000.
    int hash = 0, high1, high2, x;

    for (int i = 0; i < size; i++) {
      int ch = buffer[i] ;
      high1 = (ch >> 8) & 0xFF ;
      for (int j = 0; j < 2 ; j++) {
        x = (hash >> 4) & 0x0FFF;
        x = x ^ hashTable[hash & 15] ^ hashTable[high1 & 15];
        hash = (x >> 4) & 0x0FFF;
        hash = hash ^ hashTable[x & 15] ^  hashTable[(high1 >> 4) & 15];
        high1 = ch & 0x000000FF;
      }
    }
   return (hash | (size << 16));
  }

  /**
   * Set the bytes of the buffer to the ones pointed to by <code>bytes</code>
   */
  public final void
  setBytes (byte[] bytes, int offset, int length)
  {
    size = 0;
    appendBytes(bytes, offset, length);
  }

  /**
   * Set the character of the <codeTextBuffer<code> to <code>single<code>.
   */
  public final void
  setChar (char single)
  {
    setLength(1);
    buffer[0] = single;
  }

  /**
   * Set the buffer to an array of characters.
   */
  public final void setChars (char text[], int offset, int size)
  {
    setLength(size);
    if (size != 0) {
      arraycopy(text, offset, buffer, 0, size);
    }
  }

  /**
   * Set the buffer to the characters held in this buffer.
   */
  public final void setBuffer (TextBuffer text)
  {
    setChars(text.buffer, 0, text.size);
  }

  /**
   * Set the buffer to the buffer held in a <code>EncodedText</code> class.
   */
  public final void setCharArrayRef (EncodedText text)
  {
    setChars(text.chars, 0, text.chars.length);
  }

  /**
   * Set the buffer to a string.
   */
  public final TextBuffer
  setString (String s)
  {
    int count = s == null ? 0 : s.length();
    setLength(count);
    if (count != 0) {
      s.getChars(0, count, buffer, 0);
    }

    return this;
  }

  /**
   * Insert a repeating symbol.
   */
  public final void
  insertRepeated (char ch, int at, int rep)
  {
    grow(rep);
    if (at < size) {
      arraycopy(buffer, at, buffer, at + rep, size - at);
    }
    size += rep;

    while (rep-- > 0) {
      buffer[at++] = ch;
    }
  }

  /**
   * Insert a single character.
   */
  public final void
  insertChar (char ch, int at)
  {
    ensureSpace();
    if (at < size) {
      arraycopy(buffer, at, buffer, at + 1, size - at);
    }

    buffer[at] = ch;
    size++;
  }


  /**
   * Insert a String to the TextBuffer.
   */
  public final void
  insertString (String s, int at)
  {
    int rep = s.length();

    grow(rep);
    if (at < size) {
      arraycopy(buffer, at, buffer, at + rep, size - at);
    }
    s.getChars(0, rep, buffer, at);
    size += rep;
  }

  /**
   * Insert chars to the TextBuffer.
   */
  public final void insertCharsAt (char text[], int offset, int insertat,
                                   int chars)
  {
    grow(chars);
    if (insertat < size) {
      arraycopy(buffer, insertat, buffer, insertat + chars, size - insertat);
    }
    arraycopy(text, offset, buffer, insertat, chars);
    size += chars;
  }

  /**
   * Test whether the buffer is empty.
   * @return true if the buffer is empty, false otherwise.
   */
  public boolean
  isEmpty ()
  {
    return length() == 0;
  }

  /**
   * Is <code>ch</code> printable?
   * @param ch the character to test.
   * @return true if the character is printable, false otherwise.
   */
  public static boolean
  isPrintable (char ch)
  {
    // Keeps tab through CR, printable ASCII, and 0xA0 to 0xFFFD. DEL, other control characters,
    // 0xFFFE and 0xFFFF are removed.
    return (ch >= 0x09 && ch <= 0x0D) ||
           (ch >= 0x20 && ch <= 0x7E) ||
           (ch >= 0xA0 && ch <= 0xFFFD);
  }

  /**
   * Truncate the size of the TextBuffer to <code>newlen</code>.
   */
  public final void truncate (int newlen)
  {
    if (newlen < size) {
      size = newlen;
    }
  }

  public final int
  length ()
  {
    return getSize();
  }

  public final void
  setLength (int length)
  {

    // When the length exceeds capacity, a fresh array is allocated without copying, so the old
    // content is lost. Callers must overwrite the first length characters afterwards.
    size = length;
    if (length > buffer.length) {
      buffer = new char[length];
    }
  }


  public final void keepRange (int offset, int size)
  {
    int l;

    // offset and size are clamped so the kept range never passes the current content.
    if (offset > this.size) offset = this.size;

    l = offset + size;
    if (l > this.size) size = this.size - offset;
    if (size > 0) arraycopy(buffer, offset, buffer, 0, size);
    this.size = size;
  }

  public final void capitalizeWords()
  {
    boolean cap = false;
    for (int i = 0; i < size; i++) {
      if (cap) {
        buffer[i] = Character.toLowerCase(buffer[i]);
      }
      else {
        buffer[i] = Character.toUpperCase(buffer[i]);
      }
      // A character following a letter is lowercased, and any other character is uppercased.
      // "hello-WORLD" becomes "Hello-World", and "3rd" becomes "3Rd".
      cap = Character.isLetter(buffer[i]);
    }
  }

  public final void
  insertRepeated (char ch, int rep)
  {
    grow(rep);
    while (rep-- > 0) {
      buffer[size++] = ch;
    }
  }

  public final void
  insertPadding (char ch, int at, int rep)
  {
    grow(rep);
    if (at < size) arraycopy(buffer, at, buffer, at + rep, size - at);
    size += rep;

    while (rep-- > 0) {
      buffer[at++] = ch;
    }
  }

  public final void
  appendRepeatedSymbol (CharIndex ch, int rep)
  {
    grow(rep);
    while (rep-- > 0) {
      buffer[size++] = ch.ch;
    }
  }

  /**
   * Replace an existing part of the buffer with a new buffer.
   */
  public final void
  replaceRange (char text[], int myoffset, int newsize, int myindex, int oldsize)
  {
    int deltasize = newsize - oldsize;
    if (deltasize != 0) {
      grow(deltasize);
      // The tail is moved before the new text is copied in, and arraycopy handles the overlapping
      // ranges. The source text must not be this buffer's own array if the shift would overwrite
      // it.
      arraycopy(buffer, myindex + oldsize, buffer, myindex + newsize, size - (myindex + oldsize));
      size += deltasize;
    }
    arraycopy(text, myoffset, buffer, myindex, newsize);
  }

  /**
   * Replace a range of the TextBuffer with the contents of another buffer.
   */
  public final void copyRangeTo (int offset, int size, TextBuffer buffer)
  {
    // offset and size are clamped to the current content before the range is replaced.
    if (offset > this.size)
      offset = this.size;
    if (offset + size > this.size)
      size = this.size - offset;

    replaceRange(buffer.buffer, 0, buffer.getSize(), offset, size);
  }

  /**
   * Reverse a range of the TextBuffer. The character at <code>at + rep - 1</code>
   * gets swapped with the character at <code>at</code> etc.
   *
   * @param at The starting index.
   * @param rep The length of the range.
   */
  public final void reverseRange (int at, int rep)
  {
    int end = at + rep;
    // For at 2 and rep 4, positions 2 and 5 swap, then 3 and 4.
    while (--end > at) {
      char tmp = buffer[at];
      buffer[at++] = buffer[end];
      buffer[end] = tmp;
    }
  }

  /**
   * Truncate the beginning of the TextBuffer to the size specified.
   * @param newlen The position from the end to cut the TextBuffer.
   */
  public final void
  keepTail (int newlen)
  {
    if (newlen < size) {
      // Moves the last newlen characters to the front.
      arraycopy(buffer, size - newlen, buffer, 0, newlen);
      size = newlen;
    }
  }

  /**
   * Shrink the buffer to it's minimum possible size.
   */
  public void shrink ()
  {
    if (size != buffer.length) {
      char newbuf[] = new char[size];
      System.arraycopy(buffer, 0, newbuf, 0, size);
      buffer = newbuf;
    }
  }

  /**
   * Replace occurrences of from with to within a <code>TextBuffer<code>.
   * @param from the buffer to search for.
   * @param to the replacement buffer.
   * @param max 0 to replace every occurrence, otherwise the number of the
   * single occurrence to replace.
   * @return the number of occurrences of from that were replaced.
   */
  public final int
  replaceOccurrences (
                       TextBuffer from,
                       TextBuffer to,
                       int max
                       )
{
    int count = 0, pos = 0;

    while (true) {
      pos = indexOfBuffer(pos, from);

      if (pos < 0) {
        return count;
      }

      // While max > 1, occurrences are skipped and counted down, so max 2 skips the first match
      // and replaces the second. With max 0 every match is replaced.
      if (max > 1) {
        pos += from.getSize();
        max--;
      }
      else {
        copyRangeTo(pos, from.getSize(),  to);
        count++;

        if (max != 0) {
          break;
        }

        // Scanning resumes after the inserted text, so the replacement text is never matched
        // again.
        pos += to.getSize();
      }
    }
    return count;
  }

  /**
   * Chop out a substring of the <code>TextBuffer<code>.
   */
  public final TextBuffer substring (int start, int end)
  {
    TextBuffer result = new TextBuffer();
    // An invalid or empty range gives an empty buffer, unlike subSequence, which throws.
    if (start >= 0 && end <= length() && start < end) {
      result.setChars(buffer, start, end - start);
    }
    return result;
  }

  /**
   * Convert to lower case.
   */
  public final void toLowerCase ()
  {
    for (int i = 0; i < size; i++) {
      buffer[i] = Character.toLowerCase(buffer[i]);
    }
  }

  public String
  toString ()
  {
    return new String(buffer, 0, size);
  }

  /**
   * Convert to upper case.
   */
  public final void toUpperCase ()
  {
    for (int i = 0; i < size; i++) {
      buffer[i] = Character.toUpperCase(buffer[i]);
    }
  }

  /**
   * Replace all consecutive spaces (including ideographic spaces)
   * with a single space and drop leading and trailing spaces.
   */
  public final void collapseWhitespace ()
  {
    int to = 0;
    // Starting with space set drops leading spaces. The decrement after the loop drops one
    // trailing space. "  a  b " becomes "a b".
    boolean space = true;
    int len = size;
    for (int from = 0; from < len; from++) {
      buffer[to] = buffer[from];
      if (buffer[to] == 0x20 || buffer[to] == 0x3000)	{
        if (!space) {
          to++;
          space = true;
        }
      }
      else {
        to++;
        space = false;
      }
    }
    if (space && to > 0) to--;
    size = to;
  }

  public TextBuffer truncateTo (int maxLength)
  {
    if (size > maxLength) {
      size = maxLength;
    }
    return this;
  }

  public final TextBuffer trimTrailingWhitespace ()
  {
    // lastChar returns 0 on an empty buffer, and 0 is not whitespace, so the loop stops once the
    // buffer is empty.
    while (Character.isWhitespace(lastChar())) {
      removeLast();
    }
    return this;
  }

  public final boolean
  hasWideChars ()
  {
    for (int i = 0; i < size; i++) {
      // True when any character lies outside 0x00 to 0xFF.
      if ((buffer[i] & 0xFF00) != 0) {

        return true;
      }
    }
    return false;
  }

  private static final char
  hexDigit (int n)
  {
    n &= 15;

    if (n < 0) {
      n = -n;
    }

    if (n < 10) {
      return (char)('0' + n);
    }
    else {
      return (char)('A' + (n - 10));
    }
  }

  /**
   * Append a <code>String<code> to the <code>TextBuffer<code>,
   * and ensure that any quotes are doubled.
   * @param str the string to append.
   */
  public final void
  appendQuoted (CharTable ct, String str, boolean full)
  {
    int size = str.length();

    for (int i = 0; i < size; i++) {
      char ch = str.charAt(i);
      appendChar(ch);
      if (ct.shortCodeOf(ch) == '\'') {
        appendChar(ch);
      }
    }
  }

  public final void
  appendQuotedBuffer (CharTable ct, TextBuffer str, boolean full)
  {
    int size = str.size;

    for (int i = 0; i < size; i++) {
      char ch = str.charAt(i);
      appendChar(ch);
      if (ct.shortCodeOf(ch) == '\'') {
        appendChar(ch);
      }
    }
  }

  /**
   * Initialize the bits in the string buffer to nil;
   * @param bits the number of bits in the string to be initialized;
   */
  public void resetBits(int bits) {
    // Bits are packed 16 per char, so 20 bits need 2 chars. size is reset to 0, so the bit chars
    // are not counted as text.
    int numShorts = (bits + 15) / 16;
    size = 0;
    grow(numShorts);
    for (int i = 0; i < numShorts; i++) {
      buffer[i] = 0;
    }
  }

  /**
   * Set a bit in the TextBuffer.
   * @param number the number to set the bit for.
   */
  public void setBit(int number, boolean state) {
    if (state) {
      // Bit n lives in char n/16 at position n%16.
      buffer[number / 16] |= (1 << (number % 16));
    }
    else {
      buffer[number / 16] &= ~(1 << (number % 16));
    }
  }

  /**
   * Get the bit from the TextBuffer.
   * @param number the number to get the bit for.
   * @return the state of the bit.
   */
  public boolean getBit(int number) {
    return (buffer[number / 16] & (1 << (number % 16))) != 0;
  }

  /**
   * Ensures that the the <code>TextBuffer<code> can accomodate an
   * extra character.
   */
  private final void ensureSpace()
  {
    if (size >= buffer.length) {
      // A full buffer grows by 8 spare characters.
      grow(8);
    }
  }

  /**
   * Append a character to the buffer.
   */
  public final void
  appendChar (char ch)
  {
    ensureSpace();

    buffer[size++] = ch;
  }

  /**
   * Same as appendChar.
   */
  public final void
  append (char ch)
  {
    appendChar(ch);
  }

  /**
   * Same as appendString.
   */
  public final void
  appendText (String str)
  {
    appendString(str);
  }

  /**
   * Same as insertString.
   */
  public final void
  insert (String s, int at)
  {
    insertString(s, at);
  }

  /**
   * Replaces the char at index, which must be below the size.
   */
  public final void
  putChar (int index, char ch)
  {
    if (index < 0 || index >= size)
      throw new StringIndexOutOfBoundsException(index);
    buffer[index] = ch;
  }

  /**
   * Appends the text of a coded symbol of several chars.
   */
  public final void
  appendSymbol (EncodedText text)
  {
    appendCharArrayRef(text);
  }

  /**
   * Same as appendSymbol.
   */
  public final void
  append (CharIndex ch)
  {
    appendSymbol(ch);
  }

  /**
   * Same as appendCharArrayRef.
   */
  public final void
  append (EncodedText text)
  {
    appendCharArrayRef(text);
  }

  /**
   * Same as appendSubstring.
   */
  public final void
  append (String str, int start, int length)
  {
    appendSubstring(str, start, length);
  }

  /**
   * Same as appendByteSource.
   */
  public final void
  append (TokenScanner reader, int rep)
  {
    appendByteSource(reader, rep);
  }

  /**
   * Same as appendBuffer.
   */
  public final void
  append (TextBuffer str)
  {
    appendBuffer(str);
  }

  /**
   * Same as appendString.
   */
  public final void
  append (String str)
  {
    appendString(str);
  }

  /**
   * Append chars to the TextBuffer.
   */
  public final void
  appendChars (char text[], int offset, int rep)
  {
    grow(rep);
    arraycopy(text, offset, buffer, size, rep);
    size += rep;
  }

  /**
   * Append a TextBuffer.
   */
  public final void
  appendBuffer (TextBuffer str)
  {
    appendChars(str.buffer, 0, str.size);
  }

  /**
   * Append a symbol to the buffer.
   */
  public final void
  appendSymbol (CharIndex ch)
  {
    ensureSpace();

    buffer[size++] = ch.ch;
  }

  /**
   * Append a certain number of characters from a <code>TokenScanner</code>
   * to the TextBuffer.
   */
  public final void
  appendByteSource (TokenScanner reader, int rep)
  {
    grow(rep);
    arraycopy(reader.chars, reader.pos, buffer, size, rep);
    reader.pos += rep;
    size += rep;
  }

  /**
   * Append bytes to the buffer.
   */
  public final void
  appendBytes (byte bytes[], int offset, int rep)
  {
    grow(rep);
    for (int i = 0; i < rep; i++) {
      // Each byte is widened as unsigned, giving chars 0 to 255.
      buffer[size++] = (char)(bytes[offset++] & 0xFF);
    }
  }

  /**
   * Append an array of characters to the buffer.
   */
  public final void
  appendCharArray (char chars[])
  {
    int rep = chars.length;

    grow(rep);
    arraycopy(chars, 0, buffer, size, rep);
    size += rep;
  }

  /**
   * Append an integer.
   */
  public final void
  appendInt (int val)
  {
    // Room for a sign and 10 digits.
    grow(11);

    if (val < 0) {
      val = -val;
      appendChar('-');
    }

    if (val == 0) {
      appendChar('0');
    }
    else {
      int start = size;
      // Digits come out least significant first, so 123 is written as "321" and reversed below.
      while (val != 0) {
        buffer[size++] = (char)('0' + (val % 10));
        val /= 10;
      }

      reverseRange(start, size - start);
    }
  }

  /**
   * Append a long.
   */
  public final void
  appendLong (long val)
  {
    int v = (int)val;

    // Values that fit in an int take the shorter int path.
    if (v == val) {
      appendInt(v);
    }
    else {
      // Room for a sign and 19 digits.
      grow(20);

      if (val < 0) {
        val = -val;
        appendChar('-');
      }

      int p = 100000000;
      // Values of 10^18 or more have one leading digit above the two 9-digit blocks. Here val has
      // already been negated, so it is non-negative.
      int x = (int)(val / 1000000000000000000L);
      if (x > 0) {
        buffer[size++] = (char)((x) + '0');
        val %= 1000000000000000000L;
        v = (int)(val / 1000000000L);
      }
      else {
        v = (int)(val / 1000000000L);
        // Without a leading digit, the zeros in front of the middle block are skipped. For
        // 12345678901 the middle block is 12, so p drops to 10 and "12" is written.
        while ((v / p) == 0) {
          p /= 10;
        }
      }

      for (;p > 0; p /= 10) {
        buffer[size++] = (char)((v / p) + '0');
        v %= p;
      }

      // The low 9 digits are always written zero-padded. In the example they give "345678901".
      v = (int)(val % 1000000000L);

      p = 100000000;
      for (;p > 0; p /= 10) {
        buffer[size++] = (char)((v / p) + '0');
        v %= p;
      }
    }
  }

  /**
   * Append a <code>String<code> to the <code>TextBuffer<code>.
   */
  public final void
  appendString (String str)
  {
    int rep = str.length();

    grow(rep);
    str.getChars(0, rep, buffer, size);
    size += rep;
  }

  /**
   * Append a substring of a new <code>String<code>.
   */
  public final void
  appendSubstring (String str, int start, int length)
  {
    grow(length);
    str.getChars(start, start + length, buffer, size);
    size += length;
  }

          /**
           * Append a range of the characters in a <code>EncodedText</code>.
           */
          public final void
          appendCharArrayRange (EncodedText ary, int start, int length)
          {
            grow(length);
            System.arraycopy(ary.chars, start, buffer, size, length);
            size += length;
          }

          /**
           * Append all the characters in a <code>EncodedText</code> to
           * the <code>TextBuffer<code>.
           */
          public final void
          appendCharArrayRef (EncodedText ary)
          {
            int length = ary.chars.length;
            grow(length);
            System.arraycopy(ary.chars, 0, buffer, size, length);
            size += length;
          }

          /**
           * Append a <code>boolean<code> to a <code>TextBuffer<code>.
           * @param booleanValue the value to append.
           * @param cellContext the cell context used to determine the text value.
           */
          public final void appendBooleanText (boolean booleanValue,
                                               CellContext cellContext) {
            // true appends ampmText and false appends apText.
            appendCharArrayRef(booleanValue ? cellContext.ampmText : cellContext.apText);
          }

          /**
           * Append a number to the <code>TextBuffer</code>.
           */
          public final void
          appendNumber (
                           double number,
                           boolean group,
                           int decimalPlaces,
                           CellContext ctx
                           )
        {
            if (number < 0) {
                appendChar('-');
                number = -number;
            }

      NumberFormatter fs = ctx.formatSpec;
      fs.computeDigits(number, decimalPlaces, -1, 14, false, 0);

      NumberFormatSpec settings = ctx.getSettings();
      int hashes;

            if (fs.intDigits.size == 0) {
                appendChar('0');
            }
            else {
                if (!group) {
                    appendBuffer(fs.intDigits);
                }
          else {
                    // The loop leaves hashes at the size of the first group, from 1 to 3. Seven
                    // digits give 1, then groups of 3, so "1" then "234" then "567", separated by
                    // settings.trailing.
                    for (hashes = fs.intDigits.size; hashes > 3; hashes -= 3) {
                    }
                    appendChars(fs.intDigits.buffer, 0, hashes);
                    while (hashes < fs.intDigits.size) {
                        appendChar(settings.trailing.ch);
                        appendChars(fs.intDigits.buffer, hashes, 3);
                        hashes += 3;
                    }
                }
            }

            if (decimalPlaces == 0) {
                return;
            }

            //
            // decimal point and fractional part
            //
            appendChar(settings.leading.ch);

            appendBuffer(fs.fracDigits);

            hashes = fs.fracDigits.size;

            // pad with zeros

            while (hashes < decimalPlaces) {
                appendChar('0');
                hashes++;
            }

            return;
        }

        /**
         * Append the bits of a double as 13 BASE32 characters followed by '='.
         */
        public final void appendBase32(double d)
        {
            // Room for 13 digits plus the trailing '='.
            grow(14);

            long x = Double.doubleToLongBits(d);
            int mask = 0x1F;
            int ch;
            // Thirteen 5-bit groups cover 65 bits, so all 64 bits of the double fit. The buffer is
            // filled right to left, so the lowest 5 bits land in the last of the 13 characters.
            // Values 0 to 25 map to 'A' to 'Z', and 26 to 31 map to '2' to '7'.
            for (int i = size + 12; i >= size; i--) {
                ch = (int)x;
                ch &= mask;
                x >>>= 5;
                buffer[i] = (char)((ch < 26) ? ch + 'A' : ch - 26 + '2');
            }
            size += 13;

            buffer[size++] = '=';
        }

        /**
         * Append a range to the TextBuffer.
         */
        public final void
        appendOwnRange (int start, int length)
        {
            grow(length);
            arraycopy(buffer, start, buffer, size, length);
            size += length;
        }

        /**
         * Append a hex value to the TextBuffer.
         */
        public final void
        appendHex (int xx)
        {
                        ensureSpace();
            int index = size, x = xx;

            buffer[size++] = hexDigit(x);

            // The unsigned shift lets the loop end for negative input, after at most 8 digits.
            // Each higher digit is inserted in front, so the most significant digit comes first.
            x >>>= 4;

            while (x != 0) {
                insertChar(hexDigit(x), index);
                x >>>= 4;
            }
        }

        /**
         * Append a padded Hex value containing at least <code>width</code>
         * digits to the <code>TextBuffer</code>.
         */
        public final void
        appendHexPadded (int x, int width)
        {
            grow(width);

            int start = size;
            // Exactly width digits are written, filled from the right. 0x1A with width 4 gives
            // "001A", and digits above width are dropped.
            int end = (size += width);

            char[] chars = buffer;

            while (end-- > start) {
                chars[end] = hexDigit(x);
                x >>>= 4;
            }
        }

        /**
         * Append a padded int containing at least <code>width</code> digits to the <code>TextBuffer</code>.
         */
        public final void
        appendIntPadded (int value, int totalSize)
        {
            // Covers the sign and the first digit; insertChar grows the buffer for the rest.
            grow(2);

            if (value < 0) {
                value = -value;
                buffer[size++] = '-';
            }

            int start = size;
            buffer[size++] = (char)('0' + (value % 10));
            // totalSize counts digits only, so the zeros go after the sign. -7 with width 3 gives
            // "-007".
            totalSize--;
            value /= 10;
            while (value != 0) {
                insertChar((char)('0' + (value % 10)), start);
                totalSize--;
                value /= 10;
            }
            if (totalSize > 0) insertPadding('0', start, totalSize);
        }





  /**
   * Returns a character of the <code>TextBuffer<code>.
   */
  public final char
  charAt (int at)
  {
    // Indexes at or past size return 0 instead of throwing. Negative indexes still reach the
    // array.
    return at >= size ? 0 : buffer[at];
  }

  /**
   * Returns a character sequence of characters from <code>start<code>
   * to <code>end<code>;
   */
  public CharSequence
  subSequence (int start, int end)
  {
    if (start >= 0 && end <= length() && start <= end) {
      // The returned sequence has its own copy of the characters.
      return new TextBuffer(buffer, start, end - start);
    }
    else {
      throw new IndexOutOfBoundsException();
    }
  }
}
