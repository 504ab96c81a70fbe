/*
 * Hosts a word-wrapping text editor for a cell inside a scroll pane and forwards every
 * TextComponent call to that editor. Whenever the editor gains or loses focus, the whole sheet
 * range is selected. The pane's SheetScrollPaneLayout reads the line height measured here, so the
 * viewport stays a whole number of lines tall.
 */
package com.mirafen.ui;

import com.mirafen.border.Box;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.CellContext;
import com.mirafen.sheet.EditListener;
import com.mirafen.sheet.Cell;
import com.mirafen.tool.ComponentHost;
import com.mirafen.ui2.SelectionListener;
import com.mirafen.ui2.TextComponent;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class CellEditorScrollPane extends JScrollPane implements TextComponent {
   private class EditorTextArea extends TextEditor implements EditorMarker {
      EditorTextArea() {
         super(1);
      }

      @Override
	protected void processEvent(AWTEvent e) {
      	// Normal event handling runs first, and only focus events, whether gained or lost,
      	// continue to the selection below.
      	super.processEvent(e);
         if (!(e instanceof FocusEvent))         
         	return;
         
         // beginUpdate and endUpdate bracket the selection change, and the finally block makes
         // endUpdate run even if setSelection throws.
         try {
	         sheet.beginUpdate();
	         
	         // Selects from the first cell to the last row and last column of the sheet.
	         sheet.setSelection(0, 0, Cell.MAX_ROWS - 1, Cell.MAX_COLUMNS - 1);
         }
         finally {
         	sheet.endUpdate();
         }
      }
   }

   private final TextEditor editor = new EditorTextArea();
	private boolean ready = false;
   private boolean editing = false;
   private transient EditListener listener;
   private final int lineHeight;
   private final Rectangle tempBounds = new Rectangle();
   private final Cell sheet;

   public CellEditorScrollPane(CellContext cellContext, Cell aSheet) {
      setCursor(Cursor.getDefaultCursor());
      sheet = aSheet;

      editor.setLineWrap(true);
      editor.setWrapStyleWord(true);
      
      // An 11 point font, scaled by the factor for the context's language.
      editor.setFont(editor.getFont().deriveFont((float)(11.0 * CollationFactory.getFontScale(cellContext.getLanguageId()))));

      setBorder(null);
      setViewportView(editor);
      // SheetScrollPaneLayout asserts this policy and never places a horizontal bar.
      setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      // This layout supports only the viewport, the vertical bar and the upper-right corner.
      setLayout(new SheetScrollPaneLayout());
 		// Measured after the font is set, so the height reflects the scaled size.
 		lineHeight = editor.getPreferredSize().height;
 		// Copied from the editor so that any viewport area the editor leaves uncovered matches it.
 		setBackground(editor.getBackground());
   }

	@Override
	public void destroy() {
		editor.destroy();
		listener = null;
	}

  	@Override
	public void getBounds(Box rectangle) {
  		editor.getBounds(rectangle);
  	}

  	@Override
	public boolean isFocus() {    
  		return editor.isFocus();
   }

    @Override
	public void requestFocus() {   	
	    editor.requestFocus();  
    }

  	public void setEditable(boolean flag) {
    }   

   @Override
	public void setBoundsWithClip(int x, int y, int w, int h,
   		int maxClipLeft, int maxClipRight, int maxClipTop, int maxClipBottom) {
		
		editor.setBoundsWithClip(x, y, w, h, maxClipLeft, maxClipRight, maxClipTop, maxClipBottom);
   }
   
   @Override
   public char charAt(int pos) {
   	return editor.charAt(pos);
   }
   
   @Override
	public int getSelectionEnd() {
   	return editor.getSelectionEnd();
   }
   
   @Override
	public int getSelectionStart() {
   	return editor.getSelectionStart();
   }
   
   @Override
	public String getText() {
   	return editor.getText();
   }
   
   @Override
	public void replaceSelection(String content) {
   	editor.replaceSelection(content);
   }
   
   @Override
	public void select(int selectionStart, int selectionEnd) {
   	editor.select(selectionStart, selectionEnd);
   }
   
   @Override
	public void setCaretPosition(int position) {
   	editor.setCaretPosition(position);
   }
   
   @Override
	public void setTextIfChanged(String content) {
   	// Content is ignored while the editor is disabled.
   	if (editor.isEnabled())
   		editor.setTextIfChanged(content);
   }

   public void setReady(boolean flag) {
      ready = flag;
   }

   @Override
	public boolean isDirty() {
   	return editor.isDirty();
   }

   public boolean isEditorEnabled() {
   	return editor.isEnabled();
   }

   @Override
	public void addListener(SelectionListener aListener) {
   	editor.addListener(aListener);
   }

   @Override
	public void removeListener(SelectionListener aListener) {
   	editor.removeListener(aListener);
   }

   public int getCaretOffset() {
   	return editor.getCaretOffset();
   }

   @Override
	public void attach(TextComponent component) {
   	editor.attach(component);
   }

   @Override
	public Object getData() {
   	return editor.getData();
   }

   public void setListener(EditListener listener) {
      this.listener = listener;
   }
   
   /**
    * SheetScrollPaneLayout calls this to round the viewport height down to whole lines.
    */
   int getLineHeight() {
   	return lineHeight;
   }
}
