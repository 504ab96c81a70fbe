/*
 * Holds a text box's content as rich text, together with the cell model it is attached to and a
 * set of state flags. It maps horizontal alignment to and from shape property 139 and remaps its
 * font styles onto a workbook's styles.
 */
package com.mirafen.sheet;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.CellSink;
import com.mirafen.border.FontRuns;
import com.mirafen.border.RichText;
import com.mirafen.border.TextStyle;
import com.mirafen.model.ShapeProperties;

public class TextObject extends ReferenceObject {
   RichText textStyle = new RichText();
   boolean autoSize;
   int lineCount;

   TextObject() {
      // A new box is empty, auto-sized, wraps by word and by character, anchors to the top and has
      // a format indent of 20.
      this.autoSize = true;
      this.textStyle.setPlainText("");
      this.textStyle.setWordWrap(true);
      this.textStyle.setCharWrap(true);
      this.textStyle.setTopAnchored(true);
      this.textStyle.getFormat().setIndent(20);
   }

   protected TextObject(TextObject source, EvalContext context) {
      super(source, context);
   }

   @Override
   protected Copyable createCopy(EvalContext context) {
      return new TextObject(this, context);
   }

   @Override
   protected void copyBase(CellSink source, EvalContext context) {
      // Takes autoSize and the rich text from the source; lineCount, owner and state are left as
      // they are.
      TextObject other = (TextObject)source;
      this.autoSize = other.autoSize;
      this.textStyle.copy(other.textStyle, context);
      super.copyBase(source, context);
   }

   private com.mirafen.core2.CellModel owner;

   /** Flags of the text box's state; flag 1 marks text set through the object's control. */
   private final State state = new State();

   public State getState() {
      return state;
   }

   public static class State {
      private int flags;

      public void setFlag(int flag) {
         // Bits are only ever added; nothing in this class clears them.
         flags |= flag;
      }
   }

   /** The text is being edited or shown for the given object. */
   public void attach(com.mirafen.core2.CellModel model) {
      this.owner = model;
   }

   /** The given object lets go of the text; another object's hold stays. */
   public void detach(com.mirafen.core2.CellModel model) {
      // Only the current owner can detach, so a detach from another model leaves the current hold
      // in place.
      if (this.owner == model) {
         this.owner = null;
      }
   }

   public void detachFrom(com.mirafen.core2.CellModel model) {
      detach(model);
   }

   /** The object the text is attached to, or null. */
   public com.mirafen.core2.CellModel getOwner() {
      return this.owner;
   }

   public RichText getTextStyle() {
      return this.textStyle;
   }

   public String getText() {
      return this.textStyle.getPlainText();
   }

   public void setText(String text) {
      this.textStyle.setPlainText(text);
   }

   /** Takes the given rich text as the box's text and formats; null leaves the text as it is. */
   public void setContent(RichText content) {
      if (content != null) {
         this.textStyle.copy(content, null);
      }
   }

   public void writeAlignment(ShapeProperties properties) {
      int alignment;
      // alignH 1, 2 and anything else are written as 0, 1 and 2, and readAlignment maps 0 to 1, 1
      // to 2 and anything else to 0. So alignH 3 is written as 2 and read back as 0.
      switch(this.textStyle.getAlignH()) {
      case 1:
         alignment = 0;
         break;
      case 2:
         alignment = 1;
         break;
      default:
         alignment = 2;
      }

      properties.setProperty((short)139, alignment);
   }

   public void readAlignment(ShapeProperties properties) {
      int alignment;
      switch(properties.getProperty((short)139)) {
      case 0:
         alignment = 1;
         break;
      case 1:
         alignment = 2;
         break;
      default:
         alignment = 0;
      }

      this.textStyle.setAlignH(alignment);
   }

   public void refreshLines() {
      FontRuns runs = this.textStyle.getRuns();
      int count = runs.getRunCount();

      for(int i = 0; i < count; ++i) {
         // Marks the font of every run as changed; the text itself is untouched.
         runs.getFont(i).markChanged();
      }

   }

   void resolveItems(Workbook workbook) {
      FontRuns runs = this.textStyle.getRuns();

      for(int i = 0; i < runs.getRunCount(); ++i) {
         // Each run's font is swapped for the workbook's resolved style.
         runs.setFontAtIndex(i, this.remapReference(workbook, runs.getFont(i)));
      }

   }

   void resolveText(Workbook workbook) {
      // The base font becomes the workbook's default style, resolved the same way.
      this.textStyle.setFont(this.remapReference(workbook, workbook.getDefaultStyle()));
   }

   private TextStyle remapReference(Workbook workbook, TextStyle style) {
      return workbook.resolveStyle(style);
   }
}
