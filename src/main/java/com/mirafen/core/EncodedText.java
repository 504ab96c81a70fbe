/*
 * Holds text both as its characters and as the short codes a character table gives for them.
 * Hashing and equality use only the codes, so two texts whose characters map to the same codes
 * compare equal. The hash is computed once from the codes at construction. The copy made by clone
 * shares both arrays with its source.
 */
package com.mirafen.core;

public final class EncodedText extends BaseComposite {
   protected final int hash;
   public final char[] chars;
   public final short[] codes;

   protected EncodedText(EncodedText that, EvalContext target) {
      super(that, target);
      this.chars = that.chars;
      this.codes = that.codes;
      this.hash = that.hash;
   }

   public EncodedText(CellContext ctx, String str) {
      this(CharTable.getInstance(ctx), str != null ? str.toCharArray() : null);
   }

   public EncodedText(CharTable2 charTable, String str) {
      this(charTable, str != null ? str.toCharArray() : null);
   }

   public EncodedText(CharTable2 charTable, char firstChar) {
      this.chars = new char[1];
      this.codes = new short[1];
      this.chars[0] = firstChar;
      this.codes[0] = charTable.shortCodeOf(firstChar);
      this.hash = computeHash(this.codes);
   }

   public EncodedText(CharTable2 charTable, char[] chars) {
      this.chars = chars;
      this.codes = charTable.toShortCodes(chars);
      this.hash = computeHash(this.codes);
   }

   /**
    * The fourth argument is added to start, so it acts as a length: "  ab c" with 1 and 4 takes "
    * ab " and trims it to "ab".
    */
   public EncodedText(CharTable2 charTable, String str, int start, int end) {
      this(charTable, str != null ? str.substring(start, start + end).trim().toCharArray() : null);
   }

   @Override
   public CellSink clone(EvalContext target) {
      return new EncodedText(this, target);
   }

   public boolean sameCodes(short[] other) {
      if (this.codes.length != other.length) {
         return false;
      } else {
         int i = this.codes.length;

         while(i-- > 0) {
            if (this.codes[i] != other[i]) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Walks the codes from last to first, rotating the value left four bits and XOR-ing in each
    * code as an unsigned 16-bit value. For codes {1, 2} the value becomes 2, then 2 is rotated to
    * 32 and XOR 1 gives 33. A null array hashes to 0.
    */
   private static int computeHash(short[] codes) {
      int retVal = 0;
      if (codes != null) {
         int i = codes.length;

         while(i-- > 0) {
            retVal = retVal << 4 | retVal >>> 28;
            retVal ^= codes[i] & '\uffff';
         }
      }

      return retVal;
   }

   @Override
   public int hashCode() {
      return this.hash;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof EncodedText)) {
         return false;
      }
      EncodedText that = (EncodedText)other;
      // The cheap hash check runs first; only equal hashes go on to the element-by-element
      // comparison.
      return that == this || this.hash == that.hash && this.sameCodes(that.codes);
   }

   @Override
   public boolean equals(CellSink other) {
      EncodedText that = (EncodedText)other;
      return that == this || this.hash == that.hash && this.sameCodes(that.codes);
   }

   @Override
   public String toString() {
      return new String(this.chars);
   }
}
