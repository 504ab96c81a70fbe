/*
 * Keeps a fixed table of formula operators as a linked list built by the static initializer, each
 * new entry pushed on head, so find walks from the last-declared entry (+, code 3) back to the
 * first. emit turns an operator code into text in the parser's buffer stack, and operandCount
 * reports how many operands an entry takes.
 */
package com.mirafen.formula;

import com.mirafen.core.TextBuffer;

public class Operator extends Base {

   char[] text;
   public short code;
   byte precedence;
   Operator next;
   boolean postfix;
   boolean unary;
   static Operator head;
   boolean separator;
   static {

      (new Operator(":", (short) 17, 0)).separator = true;
      (new Operator(" ", (short) 15, 1)).separator = true;
      (new Operator(",", (short) 16, 2)).separator = true;

      (new Operator("%", (short) 20, 4)).postfix = true;

      (new Operator("-", (short) 19, 3)).unary = true;
      (new Operator("+", (short) 18, 3)).unary = true;

      // Codes are distinct across the table, so find yields one entry per code; - and + appear
      // twice, with codes 19 and 18 marking the unary forms.
      new Operator(">", (short) 13, 9);
      new Operator("<", (short) 9, 9);
      new Operator("<>", (short) 14, 9);
      new Operator(">=", (short) 12, 9);
      new Operator("=", (short) 11, 9);
      new Operator("<=", (short) 10, 9);
      new Operator("&", (short) 8, 8);
      new Operator("^", (short) 7, 5);
      new Operator("/", (short) 6, 6);
      new Operator("*", (short) 5, 6);
      new Operator("-", (short) 4, 7);
      new Operator("+", (short) 3, 7);
   }

   // Returns null when no operator has the code
   public static Operator find(final short code) {
      Operator op = Operator.head;
      // Stops at the first match or when next is null, so op ends null when the list runs out.
      while (op.code != code && (op = op.next) != null) {
      }
      return op;
   }

   /**
    * Separators count as binary here, since only the unary and postfix flags give 1.
    */
   public int operandCount() {
      if (this.unary || this.postfix) {
         return 1;
      }
      return 2;
   }

   public static void emit(final short code, final FormulaParser parser) {
      final Operator op = find(code);
      // Code 16 is the , separator; its text comes from parser.sepBuf instead of the table.
      final char[] text = (code != 16) ? op.text : parser.sepBuf;
      final TextBuffer dst = parser.buffers[parser.bufferTop];
      // Postfix text goes after the operand. Otherwise the text is put in front, and a binary
      // operator then appends the right operand to the left one's buffer and pops bufferTop, giving
      // left op right.
      if (op.postfix) {
         dst.appendChars(text, 0, text.length);
      } else {
         dst.insertCharsAt(text, 0, 0, text.length);
         if (!op.unary) {
            // bufferTop must be at least 1 here, since the pre-decrement picks the left operand's
            // buffer.
            parser.buffers[--parser.bufferTop].appendBuffer(dst);
         }
      }
   }

   /**
    * Pushes each entry onto head, so list order is the reverse of construction order.
    */
   private Operator(final String text, final short code, final int precedence) {
      this.text = text.toCharArray();
      this.code = code;
      this.precedence = (byte)precedence;
      this.next = Operator.head;
      Operator.head = this;
   }
}
