/*
 * Turns resize drags on a sheet view into undoable ResizeOperations while the input state tested
 * by isPending holds, and otherwise only refreshes the view. Each operation covers the owner's
 * selection and is clipped to the owner's full bounds. The clip rectangle is reused for every drag
 * and reset just before each operation is built. The begin and finish callbacks do nothing.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.border.Rect;
import com.mirafen.sheet.ResizeListener;
import com.mirafen.sheet.SheetPane;
import com.mirafen.sheet.TextShape;
import com.mirafen.undo.UndoSupport;

public class ResizeHandler implements ResizeListener {
    final CellSource context;
    final SheetPane.View view;
    final Rect clip;

    public ResizeHandler(final CellSource context, final SheetPane.View view) {
        this.clip = new Rect();
        this.context = context;
        this.view = view;
    }

    private boolean isPending() {
        return this.view.host.input.isPressed(8192);
    }

    public void onBegin() {
    }

    public void onFinish() {
    }

    public void onDrag(final int dx, final int dy) {
        if (this.isPending()) {
            // The view is deactivated before the undo session is checked, so this also happens
            // when the session is disabled and nothing gets pushed.
            this.view.active = false;
            if (this.view.owner.getSession().isEnabled()) {
                final UndoSupport.Session session = this.view.owner.getSession();
                if (session.isEnabled()) {
                    this.clip.setBounds(0, 0, this.view.owner.getBounds().getWidth(), this.view.owner.getBounds().getHeight());
                    final ResizeOperation operation = new ResizeOperation(this.view.owner.getSelectionRange(), TextShape.RESIZE_KIND, TextShape.RESIZE_MODE, dx, dy, this.clip);
                    operation.bind(this.context);
                    session.push(operation);
                }
            }
        } else {
            this.view.refresh();
        }
    }
}
