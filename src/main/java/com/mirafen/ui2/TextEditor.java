/*
 * Combines a TextModel with an optional ViewComponent into one editor. Bounds, preferred size,
 * focus and clipped bounds go to the component when one was given and to the model otherwise,
 * while text, selection, caret, visibility and listener calls go to the model. The editor listens
 * to the model and to every view linked by addLinked and copies selections between them. With auto
 * layout on, relayout measures the text on the model's canvas, moves or resizes the editor within
 * its viewport and limit boxes, and scrolls the text to the vertical alignment.
 */
package com.mirafen.ui2;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.CellFormat2;
import com.mirafen.border.FontRuns;
import com.mirafen.border.Rect;
import com.mirafen.border.RichText;
import com.mirafen.border.TextStyle;
import com.mirafen.tool.ComponentHost;
import com.mirafen.ui.TextModel;

import java.awt.Dimension;
import java.util.Vector;

 
public class TextEditor implements TextComponent, SelectionListener {

    private TextModel model;
    private ViewComponent component;
    /**
     * Auto-layout switch: while false, relayout returns at once; applyState and applyHistory clear
     * it for the duration of their edits and restore it after.
     */
    private boolean updating = false;
    /**
     * Area the text may fit in without resizing; with no viewport its size reads as 0, so relayout
     * never takes its fits path.
     */
    private Box viewport;
    /**
     * Box the editor may grow into; with none, relayout stops after the first size step, and a
     * zero width or height falls back to 0x3fffffff.
     */
    private Box limit;
    private ComponentHost adapter;
    private BoundsFilter filter = null;
    private Box lastBounds;
    /**
     * Vertical placement used by relayout: 1 centers the text, 2 moves it to the bottom, other
     * values keep it at the top.
     */
    private int alignment = 0;
    private Vector listeners;
    /**
     * Selection waiting for a linked text to become long enough; -1 in both means none, and one
     * pair serves the model and all linked views.
     */
    private int anchorStart = -1;
    private int anchorLength = -1;
    /**
     * Raised when a selection is applied while the model has more than one font run;
     * consumePendingSelection reads and clears it.
     */
    private boolean selectionPending = false;
    private boolean firing = false;
    private RichText layoutState;
    private Box contentBounds;
    private Rect workRect;
    /**
     * Padded size from the last layout, -1 before the first; relayout compares against it when
     * deciding to shrink or resize.
     */
    private int lastX = -1, lastY = -1;


    /**
     * Registers this editor as a selection listener on the model straight away; detach undoes
     * that. A null component sends geometry calls to the model.
     */
    public TextEditor(ComponentHost adapter, TextModel theModel, ViewComponent theComponent) {
        this.adapter = adapter;
        model = theModel;
        component = theComponent;
        model.addListener(this);
    }

    @Override
    public void onStart() {
        adapter.syncModel();
    }

    @Override
    public void onEnd() {
        adapter.flushSettings();
    }

    @Override
    public char charAt(int index) {
        return model.charAt(index);
    }

    public void setFilter(BoundsFilter filter) {
        this.filter = filter;
    }

    @Override
    public void destroy() {
        model.destroy();
    }

    // model
    public void setCaretOffset(int offset) {
        model.setCaretOffset(offset);
    }

    @Override
    public void getBounds(Box rectangle) {
        if (component == null) {
            model.getBounds(rectangle);
        }
        else {
            component.getBounds(rectangle);
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        if (component == null) {
            model.setBounds(x, y, width, height);
        }
        else {
            component.setBounds(x, y, width, height);
        }
    }

    /**
     * Returns true only when a filter is set, the rectangle differs from the last one seen, and
     * the filter accepts it; the box as the filter left it is then written back as edges. The same
     * rectangle twice in a row asks the filter once, and a rejection resets lastBounds so filter
     * edits are dropped.
     */
    private boolean applyFilter(Rect rectangle) {
        if (filter != null) {
            if (lastBounds == null) {
                lastBounds = new Box();
            }
            else if (rectangle.left == lastBounds.originX &&
                rectangle.top == lastBounds.originY &&
                rectangle.getWidth() == lastBounds.width &&
                rectangle.getHeight() == lastBounds.height) {
                return false;
            }

            lastBounds.setBounds(rectangle.left, rectangle.top,
                    rectangle.getWidth(), rectangle.getHeight());


            if (filter.accept(lastBounds)) {
                rectangle.setBounds(lastBounds.originX, lastBounds.originY,
                        lastBounds.originX + lastBounds.width, lastBounds.originY + lastBounds.height);
                return true;
            }

            lastBounds.setBounds(rectangle.left, rectangle.top,
                    rectangle.getWidth(), rectangle.getHeight());
        }
        return false;
    }

    // model
    @Override
    public int getSelectionEnd() {
        return model.getSelectionEnd();
    }

    // model
    @Override
    public int getSelectionStart() {
        return model.getSelectionStart();
    }

    // model
    @Override
    public void setCaretPosition(int loc) {
        model.setCaretPosition(loc);
    }

    @Override
    public Dimension getPreferredSize() {
        return component != null ? component.getPreferredSize() :
                model.getPreferredSize();
    }

    @Override
    public void requestFocus() {
        if (component == null) {
            model.requestFocus();
        }
        else {
            component.requestFocus();
        }
    }

    // model
    @Override
    public void setVisible(boolean b) {
        model.setVisible(b);
    }

    // model
    @Override
    public boolean isShowing() {
        return model.isShowing();
    }

    // model
    @Override
    public void select(int selectionStart, int selectionEnd) {
        model.select(selectionStart, selectionEnd);
    }

    // model
    @Override
    public boolean isFocus() {
        return model.isFocus();
    }

    // model
    @Override
    public void replaceSelection(String text) {
        model.replaceSelection(text);
    }

    @Override
    public void setBoundsWithClip(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        if (component == null) {
            model.setBoundsWithClip(x, y, w, h, clipX, clipY, clipW, clipH);
        }
        else {
            component.setBoundsWithClip(x, y, w, h, clipX, clipY, clipW, clipH);
        }
    }

    // model
    public boolean replaceText(String text) {
        return model.replaceText(text, null);
    }

    // model
    /** Empties the editor's text. */
    public void reset() {
        model.replaceText("", null);
    }

    // model
    /** Gives the whole text the font of a cell format record. */
    public void applyFormat(com.mirafen.sheet.ShapeRecord format) {
        model.replaceText(getText(), format.getFont());
    }

    // model
    public boolean applyEdit(TextStyle style, int startIndex, int endIndex) {
        return model.applyEdit(style, startIndex, endIndex);
    }

    // model
    public boolean moveCaret(int position) {
        return model.moveCaret(position);
    }

    // model
    public void setEditable(boolean b) {
        model.setEditable(b);
    }

    // model
    @Override
    public boolean isDirty() {
        return model.isDirty();
    }

    // model
    @Override
    public String getText() {
        return model.getPlainText();
    }

    /**
     * Returns true and lays out again only on an actual change; relayout itself does nothing while
     * auto layout is off.
     */
    public boolean setAlignment(int alignment) {
        if (this.alignment != alignment) {
            this.alignment = alignment;
            relayout();
            return true;
        }
        return false;
    }

    // Apply a formatting state to the editor
    public boolean applyState(CellFormat2 cellFormat) {
        // Auto layout is off while caret, alignment and font runs are applied, so setAlignment and
        // the model callbacks do not lay out after each step; one relayout runs at the end if
        // anything changed and auto layout was on before.
        boolean state = updating;
        updating = false;
        boolean result = moveCaret(cellFormat.getPattern());

        if (setAlignment(cellFormat.getVertical())) {
            result = true;
        }

        // Run i spans its start up to the next run's start, and the last run reaches the end of
        // the text: starts 0 and 5 over 12 characters edit 0..5 and 5..12. A font count of 0 edits
        // nothing.
        int runs = cellFormat.getFontCount();
        for (int run = 0; run < runs; run++) {
            int end = run >= runs - 1 ? getText().length() : cellFormat.getFontStart(run + 1);
            int start = cellFormat.getFontStart(run);
            if (applyEdit(cellFormat.getFont(run), start, end)) {
                result = true;
            }
        }
        updating = state;

        if (result) {
            relayout();
        }

        return result;
    }

    // Apply a text snippet with its formatting to the editor
    public boolean applyHistory(RichText history) {
        // The format is applied even when replaceText reports no change; the result is true when
        // either the text or the format changed.
        boolean state = updating;
        // Since updating is already false when applyState runs, its closing relayout does nothing
        // and only the one below runs.
        updating = false;
        boolean result = replaceText(history.getPlainText().toString()) |
                applyState(history.getFormat());
        updating = state;
        if (result) {
            relayout();
        }
        return result;
    }

    // Save formatting state to a cell format
    public void saveState(CellFormat2 state) {
        state.setFont(model.getFont());
        state.setVertical(alignment);
        state.setRuns(model.getFontRuns());
    }

    public FontRuns getSelectionInfo() {
        return model.getFontRuns();
    }

    // Save formatting state to a text snippet
    public void captureHistory(RichText history) {
        history.setPlainText(getText());
        saveState(history.getFormat());
    }

    @Override
    public void setTextIfChanged(String text) {
        // An equal string causes no model write; text must not be null.
        if (!text.equals(getText())) {
            replaceText(text);
        }
    }

    /**
     * Links a view both ways: this editor becomes one of its selection listeners and is attached
     * to it, and the view is kept so selections get copied onto it and removeListeners can
     * unregister it. Linking the same view twice stores it twice.
     */
    public void addLinked(TextComponent view) {
        if (listeners == null) {
            listeners = new Vector();
        }
        view.addListener(this);
        view.attach(this);
        listeners.addElement(view);
    }

    /**
     * Unregisters from every linked view and sets listeners back to null, after which selections
     * are copied only to the model.
     */
    public void removeListeners() {
        if (listeners != null) {
            for (int index = 0; index < listeners.size(); index++) {
                ((TextComponent)listeners.elementAt(index)).removeListener(this);
            }
            listeners.removeAllElements();
            listeners = null;
        }
    }

    public void detach() {
        removeListeners();
        model.removeListener(this);
    }

    /**
     * The flag rises only when the model has more than one font run and stays up until
     * consumePendingSelection clears it.
     */
    private void markSelectionChanged(int offset, int length) {
        if (!selectionPending) {
            FontRuns runs = model.getFontRuns();
            if (runs.getRunCount() > 1) {
                selectionPending =  true;
            }
        }
    }

    public boolean consumePendingSelection() {
        boolean pending = selectionPending;
        selectionPending = false;
        return pending;
    }

    /**
     * Copies a selection onto one listener other than the source. For type 4 the range is selected
     * if it fits that listener's text, otherwise kept in the anchor fields, and a later event of
     * another type retries it. Example: offset 3, length 4 on 5 characters is kept, then selected
     * as 3..7 once that text has 7 characters.
     */
    private void propagateSelection(TextComponent eventSource, TextComponent listener,
            int type, int offset, int length) {

        if (eventSource != listener) {
            String str1 = listener.getText();

            if (type == 4) {
                int len = str1.length();
                int selectionEnd = offset + length;
                if (offset <= len && selectionEnd <= len) {
                    anchorStart = -1;
                    anchorLength = -1;
                    listener.select(offset, selectionEnd);
                    markSelectionChanged(offset, selectionEnd);
                }
                else {
                    // Remember the selection until the linked text is long enough
                    anchorStart = offset;
                    anchorLength = length;
                }
            }
            else if (anchorStart != -1) {
                int len = listener.getText().length();
                if (anchorStart <= len && anchorStart + anchorLength <= len) {
                    listener.select(anchorStart, anchorStart + anchorLength);
                    markSelectionChanged(anchorStart, anchorStart + anchorLength);
                    anchorStart = -1;
                    anchorLength = -1;
                }
            }
        }
        else {
            // The source itself receives nothing; with no linked views a type 4 event from it
            // still marks the selection pending.
            if (listeners == null && type == 4) {
                markSelectionChanged(0, 0);
            }
        }
    }

    // Listener to model and its linked views; nested calls are ignored
    @Override
    public void onChange(TextComponent eventSource, int type, int offset, int length) {
        if (!firing) {
            firing = true;

            // The model goes first, then each linked view in link order; events other than type 4
            // also lay out again when auto layout is on.
            propagateSelection(eventSource, model, type, offset, length);

            if (listeners != null) {
                for (int index = 0; index < listeners.size(); index++) {
                    propagateSelection(eventSource, (TextComponent)listeners.elementAt(index),  type, offset, length);
                }
            }
            if (updating && type != 4) {
                relayout();
            }

            firing = false;
        }
    }

    public void setAutoLayout(boolean active) {
        updating = active;
        relayout();
    }

    public void setViewportBounds(int left, int top, int right, int bottom) {
        if (viewport == null) {
            viewport = new Box();
        }
        // Edges come in and origin plus size are stored: 10, 20, 110, 70 gives a 100 by 50 box at
        // 10, 20. setLimitBounds does the same for the limit.
        viewport.setBounds(left, top, right - left, bottom - top);
    }

    public void setLimitBounds(int left, int top, int right, int bottom) {
        if (limit == null) {
            limit = new Box();
        }
        limit.setBounds(left, top, right - left, bottom - top);
    }

    private int getViewportWidth() {
        return viewport != null ? viewport.width : 0;
    }

    private int getViewportHeight() {
        return viewport != null ? viewport.height : 0;
    }

    private int getLimitWidth() {
        // With no limit or a zero width the constant 0x3fffffff stands in; right and bottom fall
        // back the same way, while left and top fall back to 0 only with no limit.
        return limit != null && limit.width != 0 ? limit.width : 0x3fffffff;
    }

    private int getLimitHeight() {
        return limit != null && limit.height != 0 ? limit.height : 0x3fffffff;
    }

    private int getLimitLeft() {
        return limit != null ? limit.originX : 0;
    }

    private int getLimitTop() {
        return limit != null ? limit.originY : 0;
    }

    private int getLimitRight() {
        return limit != null && limit.width != 0 ? limit.originX + limit.width : 0x3fffffff;
    }

    private int getLimitBottom() {
        return limit != null && limit.height != 0 ? limit.originY + limit.height : 0x3fffffff;
    }

    @Override
    public void addListener(SelectionListener handler) {
        // Handlers are registered on the model itself, so they hear the model's events directly
        // rather than through this editor.
        model.addListener(handler);
    }

    @Override
    public void removeListener(SelectionListener handler) {
        model.removeListener(handler);
    }

    public void addObserver(Object observer) {
        model.addObserver(observer);
    }

    public void removeObserver(Object observer) {
        model.removeObserver(observer);
    }

    public void dispatch(Object event) {
        model.dispatch(event);
    }

    public TextComponent getTextComponent() {
        return model;
    }

    public ViewComponent getComponent() {
        return component != null ? component : model;
    }

// Shift the text up/down within the viewport
    public void setScrollOffset(int y) {
        model.setScrollOffset(y);
    }

    public Rect getCaretBounds() {
        return model.getCaretBounds();
    }

    public void repaint() {
        model.repaint();
    }

    @Override
    public void attach(TextComponent peer) {
        model.attach(peer);
    }

    @Override
    public Object getData() {
        return model.getData();
    }

    /**
     * Sets the editor's bounds to fit its text. It measures the text and stops if the text fits
     * the viewport. Otherwise it grows or shrinks the current bounds, horizontally by the format
     * pattern and vertically by alignment, and clips them against the limit with at most one
     * re-measure per axis. It then filters, scrolls and applies the result.
     */
    private void relayout() {
        if (!updating) {
            return;
        }

        if (contentBounds == null) {
            contentBounds = new Box();
        }

        getBounds(contentBounds);

        if (contentBounds.width <= 0 || contentBounds.height <= 0) {
            return;
        }

        if (layoutState == null) {
            layoutState = new RichText();
        }

        // Text and format are copied into the scratch RichText with word and character wrapping on
        // before measuring.
        captureHistory(layoutState);
        layoutState.setWordWrap(true);
        layoutState.setCharWrap(true);

        if (workRect == null) {
            workRect = new Rect();
        }

        // Measure required size and adjust rectangle to fit
        AbstractCanvas canvas = model.getCanvas();

        // The first measurement uses the full limit size; workRect's width and height are read
        // afterwards as the text's size.
        workRect.setBounds(0, 0, getLimitWidth(), getLimitHeight());
        canvas.drawBlock(layoutState, workRect, 2560L);
        adapter.draw(canvas);

        // The caret bounds' left plus right and top plus bottom serve as padding on the measured
        // width and height.
        int delta = getCaretBounds().left + getCaretBounds().right;
        int deltaY = getCaretBounds().top + getCaretBounds().bottom;
        int requiredWidth = workRect.getWidth() + delta;
        int requiredHeight = workRect.getHeight() + deltaY;
        boolean widthLimited = false;
        boolean heightLimited = false;
        int descent = canvas.getDescent();

        for (;;) {
            // The text fits when the viewport has positive size and holds the padded size; only
            // the scroll offset changes then. Example: viewport height 100, required 60, descent 4
            // leave 36, so alignment 1 scrolls 18, alignment 2 scrolls 36 and others scroll -4.
            boolean fits = getViewportWidth() > 0 && requiredWidth <= getViewportWidth() &&
                    getViewportHeight() > 0 && requiredHeight <= getViewportHeight();

            if (fits) {
                int delta2 = getViewportHeight() - requiredHeight - descent;
                switch (alignment) {
                case 1:
                    setScrollOffset(delta2 / 2);
                    break;
                case 2:
                    setScrollOffset(delta2);
                    break;
                default:
                    setScrollOffset(- descent);
                    break;
                }
                lastX = requiredWidth;
                lastY = requiredHeight;
                return;
            }

            // Sizes are capped at the limit, and if the capped size equals the current bounds
            // nothing changes.
            if (getLimitWidth() > 0 && requiredWidth > getLimitWidth()) {
                requiredWidth = getLimitWidth();
            }

            if (getLimitHeight() > 0 && requiredHeight > getLimitHeight()) {
                requiredHeight = getLimitHeight();
            }

            if (requiredWidth == contentBounds.width && requiredHeight == contentBounds.height) {
                return;
            }

            boolean shiftLeft = false;
            boolean shiftTop = false;
            boolean extendRight = false;
            boolean extendBottom = false;

            workRect.setBounds(contentBounds.originX, contentBounds.originY,
                    contentBounds.originX + contentBounds.width, contentBounds.originY + contentBounds.height);

            // Width changes when the text needs more room than the bounds or less than last time.
            // Pattern 2 grows around the center, 3 keeps the right edge, and others keep the left
            // edge. Example: 100 wide at x 50, required 140, pattern 2 gives left 30, right 170.
            if (requiredWidth > contentBounds.width || requiredWidth < lastX) {
                switch (layoutState.getFormat().getPattern()) {
                case 2:
                    workRect.left -= (requiredWidth - contentBounds.width) / 2;
                    extendRight = true;
                    shiftLeft = true;
                    break;
                case 3:
                    workRect.left -= requiredWidth - contentBounds.width;
                    shiftLeft = true;
                    break;
                default:
                    extendRight = true;
                    break;
                }
                workRect.right = workRect.left + requiredWidth;
            }

            // Height changes unless it equals the current height or the last required one;
            // alignment 1 grows about the middle, 2 keeps the bottom edge and moves the top, and
            // others keep the top.
            if (requiredHeight != contentBounds.height && requiredHeight != lastY) {
                switch (alignment) {
                case 1:
                    workRect.top -= (requiredHeight - contentBounds.height) / 2;
                    workRect.bottom = workRect.top + requiredHeight;
                    extendBottom = true;
                    shiftTop = true;
                    break;
                case 2:
                    workRect.top -= requiredHeight - contentBounds.height;
                    shiftTop = true;
                    break;
                default:
                    workRect.bottom = workRect.top + requiredHeight;
                    extendBottom = true;
                    break;
                }
            }

            if (limit == null) {
                break;
            }

            // The allowed span is the limit widened to include the current bounds. A left edge
            // past it is pinned, and a growing right side moves in by the same amount, up to the
            // span. A right edge past it is pinned, and a box growing at both sides moves its left
            // edge in by the overflow. Example: span 0..200, bounds 20..120, pattern 2, required
            // 180 give -20..160, then 0..140.
            if (!widthLimited && (shiftLeft || extendRight)) {
                int min = Math.min(getLimitLeft(), contentBounds.originX);
                int max = Math.max(getLimitRight(), contentBounds.originX + contentBounds.width);

                if (shiftLeft && workRect.left < min) {
                    widthLimited =  true;
                    if (extendRight){
                        if (workRect.right > max) {
                            workRect.right = max;
                        }
                        else {
                            workRect.right -= min - workRect.left;
                        }
                    }
                    workRect.left = min;
                }
                else if (extendRight && workRect.right > max) {
                    widthLimited =  true;
                    if (shiftLeft) {
                        workRect.left += workRect.right - max;
                    }
                    workRect.right = max;
                }

                // The text is measured again at the clipped width minus padding and the loop
                // restarts; widthLimited keeps this from happening twice.
                if (widthLimited) {
                    // Re-measure with the clipped width
                    workRect.setBounds(0, 0, workRect.getWidth() - delta, getLimitHeight());
                    AbstractCanvas canvas2 = model.getCanvas();
                    canvas2.drawBlock(layoutState, workRect, 32768L);
                    adapter.draw(canvas2);

                    requiredWidth = workRect.getWidth() + delta;
                    requiredHeight = workRect.getHeight() + deltaY;
                    continue;
                }
            }

            if (heightLimited || !shiftTop && !extendBottom) {
                break;
            }

            int min = Math.min(getLimitTop(), contentBounds.originY);
            int max = Math.max(getLimitBottom(), contentBounds.originY + contentBounds.height);

            if (shiftTop && workRect.top < min) {
                heightLimited =  true;
                if (extendBottom) {
                    if (workRect.bottom > max) {
                        workRect.bottom = max;
                    }
                    else {
                        workRect.bottom -= min - workRect.top;
                    }
                }
                workRect.top = min;
            }
            else if (extendBottom && workRect.bottom > max) {
                heightLimited = true;
                if (shiftTop) {
                    workRect.top += workRect.bottom - max;
                }
                workRect.bottom = max;
            }

            // A height clip re-measures only when the width was never clipped; if both were, the
            // loop ends with the rectangle as it stands.
            if (!heightLimited || widthLimited) {
                break;
            }

            // Re-measure with the clipped height
            workRect.setBounds(0, 0, getLimitWidth(), workRect.getHeight() - deltaY);
            AbstractCanvas canvas2 = model.getCanvas();
            canvas2.drawBlock(layoutState, workRect, 8192L);
            adapter.draw(canvas2);

            requiredWidth = workRect.getWidth() + delta;
            requiredHeight = workRect.getHeight() + deltaY;
        }

        // The filter may swap in the box it accepts; a repeated or rejected rectangle leaves
        // workRect as it is.
        applyFilter(workRect);

        // Position the text vertically when the final bounds are taller than needed
        if (requiredHeight < workRect.getHeight()) {
            // The slack below the text is split by alignment as in the fits case; text that fills
            // or overflows the final height gets offset 0.
            int delta2 = workRect.getHeight() - requiredHeight - descent;
            switch (alignment) {
            case 1:
                setScrollOffset(delta2 / 2);
                break;
            case 2:
                setScrollOffset(delta2);
                break;
            default:
                setScrollOffset(- descent);
                break;
            }
        }
        else {
            setScrollOffset(0);
        }

        // setBounds sends the result to the component when there is one; the measured size is kept
        // for the next pass's comparisons.
        setBounds(workRect.left, workRect.top, workRect.getWidth(), workRect.getHeight());
        lastX = requiredWidth;
        lastY = requiredHeight;
    }

}
