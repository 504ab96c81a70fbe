/*
 * Text editor for cell data that relays document and caret changes to registered
 * SelectionListeners and can paint clipped to a rectangle set by its owner. The first addListener
 * registers the editor as document and caret listener. Removing the last listener, or calling
 * destroy, unregisters it, and attach moves the document registration onto the new document. Each
 * change reaches every listener between onStart and onEnd with an id: 1 changed, 2 insert, 3
 * remove, 4 caret move while focused. When attached to a JTextPane, the editor works through
 * SafeDocument, which forwards to the pane's styled document and passes its events on to its own
 * listener lists.
 */
package com.mirafen.ui;

import com.mirafen.border.Box;
import com.mirafen.ui2.SelectionListener;
import com.mirafen.ui2.TextComponent;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.StyledDocument;

/**
    The TextEditor class provides a text-receptacle for entering cell data (manually).
*/
public class TextEditor extends BaseTextArea implements TextComponent, CaretListener, DocumentListener
{
    /**
     * Clip rectangle from setBoundsWithClip; zero width or height means painting is not clipped.
     */
    private transient Rectangle clipBounds = new Rectangle();

    /**
     * Kept current by processEvent from focus events; it gates caret reports.
     */
    private transient boolean focused;

    private final int rows;

    /**
     * Read only by isDirty.
     */
    private transient boolean editable=true;

    /**
     * Null while no listener is registered; non-null means this editor is registered with the
     * document and the caret.
     */
    private transient Vector listeners;

    @Override
    public char charAt(int offset)
    {
        char c = 0;

        try
        {
            // An offset outside the document raises BadLocationException, so the method returns
            // char 0 instead.
            c=getDocument().getText(offset,1).charAt(0);
        }
        catch (BadLocationException e)
        {

        }

        return c;
    }

    @Override
    public void destroy()
    {
        removeAllListeners();
    }

    @Override
    public void getBounds(Box box)
    {
        // Reports the stored clip rectangle, not the component's own bounds.
        box.setBounds(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
    }

    @Override
    public Insets getInsets()
    {
        Insets insets = super.getInsets();

        // Adds four pixels of left padding to whatever the superclass reports.
        insets.left += 4;

        return insets;
    }

    @Override
    public boolean isFocus()
    {
        return focused;
    }

    @Override
    public void paint(Graphics g)
    {
        Shape clip = null;

        if (clipBounds.width != 0 && clipBounds.height != 0)
        {
            Rectangle bounds = getBounds();

            // Clips only when the clip overlaps the bounds without covering them; otherwise
            // painting is not clipped.
            if (bounds.intersects(clipBounds))
            {
                Rectangle intersection = bounds.intersection(clipBounds);

                if (!intersection.equals(bounds))
                {
                    clip = g.getClip();

                    // Moves the clip into component coordinates, e.g. bounds at 100,50 and a 50x40
                    // clip at 120,50 give setClip(20, 0, 50, 40).
                    g.setClip(
                        clipBounds.x - bounds.x,
                        clipBounds.y - bounds.y,
                        clipBounds.width,
                        clipBounds.height);
                }
            }
        }

        super.paint(g);

        if (clip!=null)
        {
            // Restores the caller's clip after painting.
            g.setClip(clip);
        }
    }

    @Override
    public void replaceSelection(String text)
    {
        super.replaceSelection(text);

        // Collapses the selection so the caret sits just after the inserted text.
        setCaretPosition(getSelectionEnd());
    }

    @Override
    public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        clipBounds.setBounds(clipX, clipY, clipWidth, clipHeight);

        setBounds(x, y, width, height);
    }

    public TextEditor(int rows)
    {
        this.rows=rows;

        setBorder(null);

        setMargin(new Insets(0,0,0,0));

        setRows(getEditorRows());

        setKeyMode(1);

        setCaretMode(2);

        setLineWrap(true);
    }

    /**
        Returns number of rows entered for this editor.
    */
    public int getEditorRows()
    {
        return rows;
    }

    /**
        Out for getting safe versions of event model.
    */
    private Document wrapDocument(JTextComponent jc)
    {
        // Only JTextPane documents are wrapped; other components share their document directly.
        if (jc instanceof JTextPane)
        {
            return new SafeDocument((JTextPane)jc);
        }

        return jc.getDocument();
    }

    @Override
    public void attach(TextComponent jtc)
    {
        // The registration on the old document has to move, or changes to the new document would
        // not reach the SelectionListeners.
        if (listeners != null)
        {
            getDocument().removeDocumentListener(this);
        }

        // Null gives a fresh default document; otherwise the target's getData must be a
        // JTextComponent.
        setDocument(jtc != null ? wrapDocument((JTextComponent)jtc.getData()) : createDefaultModel());

        if (listeners != null)
        {
            getDocument().addDocumentListener(this);
        }
    }

    /**
     * Document facade over a JTextPane's styled document. Every method first checks that the pane
     * still holds the document captured at construction, and throws AssertionError once the pane
     * holds another one. The facade is registered with the styled document only while it has
     * listeners of the matching kind.
     */
    private class SafeDocument implements DocumentListener, UndoableEditListener, Document
    {
        private final Vector documentListeners=new Vector(); // Vector of DocumentListener

        private final Vector undoListeners=new Vector(); // Vector of UndoableListener

        private final JTextPane pane;

        private final StyledDocument styledDoc;

        @Override
        public int getLength()
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }
            return styledDoc.getLength();
        }

        @Override
        public void addDocumentListener(DocumentListener listener)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            documentListeners.add(listener);

            // Registers with the styled document on the first listener only, so each event arrives
            // once however many listeners there are.
            if (documentListeners.size()==1)
            {
                styledDoc.addDocumentListener(this);
            }
        }

        @Override
        public void removeDocumentListener(DocumentListener listener)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            // Unregisters only when the sole remaining listener is removed. For example, if A is
            // added twice and removed once, A is still listed, so the second removal unregisters.
            if (documentListeners.size()==1 && documentListeners.get(0) == listener)
            {
                styledDoc.removeDocumentListener(this);
            }

            documentListeners.remove(listener);
        }

        @Override
        public void addUndoableEditListener(UndoableEditListener listener)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            undoListeners.add(listener);

            // As with document listeners, one registration serves all undo listeners.
            if (undoListeners.size()==1)
            {
                styledDoc.addUndoableEditListener(this);
            }
        }

        @Override
        public void removeUndoableEditListener(UndoableEditListener listener)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            if (undoListeners.size()==1 && undoListeners.get(0) == listener)
            {
                styledDoc.removeUndoableEditListener(this);
            }

            undoListeners.remove(listener);
        }

        @Override
        public Object getProperty(Object key)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }
            return styledDoc.getProperty(key);
        }

        @Override
        public void putProperty(Object key,Object value)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }
            styledDoc.putProperty(key,value);
        }

        @Override
        public void remove(int offs,int len) throws BadLocationException
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            styledDoc.remove(offs, len);
        }

        // Inserts with the pane's input attributes instead of the given ones.
        @Override
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            styledDoc.insertString(offset,str,pane.getInputAttributes());
        }

        @Override
        public String getText(int offset,int length) throws BadLocationException
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            return styledDoc.getText(offset, length);
        }

        @Override
        public void getText(int offset,int length, Segment txt) throws BadLocationException
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            styledDoc.getText(offset,length,txt);
        }

        @Override
        public Position getStartPosition()
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            return styledDoc.getStartPosition();
        }

        @Override
        public Position getEndPosition()
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            return styledDoc.getEndPosition();
        }

        @Override
        public Position createPosition(int offs) throws BadLocationException
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            return styledDoc.createPosition(offs);
        }

        @Override
        public Element[] getRootElements()
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            return styledDoc.getRootElements();
        }

        @Override
        public Element getDefaultRootElement()
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            return styledDoc.getDefaultRootElement();
        }

        @Override
        public void render(Runnable r)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            styledDoc.render(r);
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            // Dispatches in reverse order of registration; counting down means a listener that
            // removes itself does not make the loop skip another listener.
            for (int i=documentListeners.size();i-->0 ;)
            {
                ((DocumentListener)documentListeners.get(i)).insertUpdate(e);
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            for (int i = documentListeners.size(); i-- > 0; )
            {
                ((DocumentListener)documentListeners.get(i)).removeUpdate(e);
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            for (int i = documentListeners.size(); i-- > 0; )
            {
                ((DocumentListener)documentListeners.get(i)).changedUpdate(e);
            }
        }

        @Override
        public void undoableEditHappened(UndoableEditEvent e)
        {
            if (styledDoc!=pane.getStyledDocument())
            {
                throw new AssertionError();
            }

            for (int i = undoListeners.size(); i-- > 0; )
            {
                ((UndoableEditListener)undoListeners.get(i)).undoableEditHappened(e);
            }
        }

        SafeDocument(JTextPane jtp)
        {
            pane=jtp;

            styledDoc = jtp.getStyledDocument();
        }
    }

    @Override
    public Object getData()
    {
        // Returns the editor itself as the component that attach reads a document from.
        return this;
    }

    @Override
    protected void processEvent(AWTEvent e)
    {
        // Focus state is set before the superclass dispatches, so listeners reached from that
        // dispatch see the new state.
        switch (e.getID())
        {
        case FocusEvent.FOCUS_GAINED:
          focused = true;
          break;
        case FocusEvent.FOCUS_LOST:
          focused = false;
          break;
        }

        super.processEvent(e);
    }

    @Override
    public boolean isManagingFocus()
    {
        // Returning true makes Swing deliver Tab keys to the editor instead of using them to move
        // focus.
        return true;
    }

    @Override
    public boolean isDirty()
    {
        return editable;
    }

    @Override
    public void setTextIfChanged(String message)
    {
        // Carriage returns are stripped first, so "a\r\nb" matches a document holding "a\nb", and
        // then no setText and no document events occur.
        message = message.replaceAll("\r", "");

        if (!getText().equals(message))
        {
            setText(message);
        }
    }

    private int indexOfListener(SelectionListener listener)
    {
        if (listeners != null)
        {
            for (int i=0;i<listeners.size();i++)
            {
                // Compares by identity, so equal but distinct listeners count separately.
                if (listener==listeners.elementAt(i))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void addListener(SelectionListener listener)
    {
        // A listener that is already registered is ignored.
        if (indexOfListener(listener)<0)
        {
            if (listeners == null)
            {
                // Document and caret registration happens once, with the first listener.
                getDocument().addDocumentListener(this);

                addCaretListener(this);

                listeners = new Vector();
            }

            listeners.addElement(listener);
        }
    }

    @Override
    public void removeListener(SelectionListener listener)
    {
        if (indexOfListener(listener)>=0)
        {
            listeners.removeElement(listener);

            // After the last removal the editor unregisters and listeners returns to null, keeping
            // the rule that null means unregistered.
            if (listeners.size()<1)
            {
                getDocument().removeDocumentListener(this);

                removeCaretListener(this);

                listeners = null;
            }
        }
    }

    public void removeAllListeners()
    {
        if (listeners!=null)
        {
            // destroy calls this to drop every listener and both registrations at once.
            while (listeners.size()>0)
            {
                listeners.removeElementAt(0);
            }

            getDocument().removeDocumentListener(this);

            removeCaretListener(this);

            listeners = null;
        }
    }

    private void fireEvent(int id,int offset,int length)
    {
        if (listeners != null)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                SelectionListener sl = (SelectionListener)listeners.elementAt(i);

                // onEnd runs even when onChange throws; the exception then stops delivery to any
                // later listeners.
                sl.onStart();
                try
                {
                    sl.onChange(this, id, offset, length);
                }
                finally
                {
                    sl.onEnd();
                }
            }
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        fireEvent(1, e.getOffset(), e.getLength());
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        fireEvent(2, e.getOffset(), e.getLength());
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        fireEvent(3, e.getOffset(), e.getLength());
    }

    @Override
    public void caretUpdate(CaretEvent e)
    {
        // Caret moves are reported only while the editor has focus, so moves in an unfocused
        // editor produce no event.
        if (isFocus())
        {
            // The length is mark minus dot and is negative when the mark comes before the dot,
            // e.g. dot 7 and mark 3 give -4.
            fireEvent(4, e.getDot(), e.getMark() - e.getDot());
        }
    }
    
    @Override
    public void select(int start,int end)
    {
      // Reversed bounds are swapped, so select(8, 3) selects from 3 to 8.
      if (start>end)
      {
        int temp;
        
        temp=start;
        
        start=end;
        
        end=temp;
      }
      
      super.select(start,end);
    }
}
