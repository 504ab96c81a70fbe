/*
 * Hosts a single in-place text editor control over a TextObject on the sheet panel. startEditing
 * first commits any edit that is running, then creates the control through the panel adapter,
 * formats it, makes it the panel's active editor, adds the host as its listener, adds it to the
 * panel and sizes it. finishEditing undoes those steps in turn and can first store the edited text
 * back into the owner. editorControl doubles as the active flag, so it and owner are set together
 * and cleared together.
 */
package com.mirafen.sheet;

import com.mirafen.data.SheetEvent;
import com.mirafen.border.Box;
import com.mirafen.border.Rect;
import com.mirafen.tool.SizeListener;
import com.mirafen.ui2.EditorListener;
import com.mirafen.ui2.ModelEvent;
import com.mirafen.ui2.TextEditor;
import com.mirafen.ui2.ViewComponent;

public class InPlaceEditor implements SizeListener, FocusEditor {

    private TextEditor editorControl;
    private TextObject owner;
    private Rect bounds = new Rect();
    private EditHost host;

    InPlaceEditor(EditHost adapter) {
        host = adapter;
    }

    @Override
    public TextEditor getComponent() {
        return editorControl;
    }

    @Override
    public void onSize(int w, int h) {
        if (host.getEventSink().isListening()) {
            Box viewport = new Box();
            editorControl.getBounds(viewport);
            host.getEventSink().post(new SheetEvent(null, ModelEvent.BOUNDS,
                    SheetEvent.DEFAULT_SOURCE, 
                    viewport.originX + w,
                    viewport.originY + h,
                    new Rect(viewport)));
        }
    }

    @Override
    public boolean isTransient() {
        return false;
    }

    public void finishEditing(boolean apply) {
        // Returns at once when no edit is running, which lets startEditing call this
        // unconditionally.
        if (!isActive()) {
            return;
        }

        if (apply) {
            // With apply, the owner's style history is captured first. The host's active cell
            // content is then copied into the owner, and the view state is cleared afterwards.
            editorControl.captureHistory(owner.textStyle);
            EditHost.ViewState viewState = getViewState();
            owner.setContent(viewState.content);
            viewState.clear();
        }

        // Teardown mirrors startEditing: the host stops listening, the control leaves the panel,
        // and focus and the active-editor slot return to the panel.
        SheetHost target = getOwnerPanel();
        editorControl.removeListener(host);
        target.removeComponent(editorControl.getComponent(), true);
        target.requestFocus();
        target.setActiveEditor((FocusEditor) null);

        // These fields are cleared last, so isActive stays true until the teardown above has
        // finished.
        editorControl = null;
        owner = null;
    }

    public boolean isActive() {
        return editorControl != null;
    }

    public boolean isEditing(TextObject text) {
        return isActive() && owner == text;
    }

    public boolean isEditingIn(ViewComponent target) {
        return isActive() && target == editorControl.getComponent();
    }

    /**
     * Does nothing while idle. Otherwise the control gets the caller's clip together with the
     * bounds read from host region 127.
     */
    public void applyBounds(Rect clip) {
        if (isActive()) {
            host.getRegion(127).getBounds(bounds);
            editorControl.setBoundsWithClip(
                    clip.left,
                    clip.top,
                    clip.getWidth(),
                    clip.getHeight(),
                    bounds.left,
                    bounds.top,
                    bounds.getWidth(),
                    bounds.getHeight());
        }
    }

    public void startEditing(TextObject text, Rect clip) {
        // Commits any edit already in progress, with apply true, before the owner is replaced.
        finishEditing(true);

        owner = text;
        int mode = 1;
        SheetHost target = getOwnerPanel();
        editorControl = target.getAdapter().createDragger(this, mode, true);
        editorControl.reset();
        editorControl.applyFormat(host.getFormats().getDefaultFormat());
        editorControl.setEditable(true);
        editorControl.applyHistory(owner.textStyle);

        // The caret is placed at the end of the selection that applyHistory restored from the
        // owner's style.
        int position = editorControl.getSelectionEnd();
        editorControl.setCaretPosition(position);

        target.setActiveEditor(this);
        editorControl.addListener((EditorListener) host);
        target.addComponent(editorControl.getComponent(), true, 3);
        applyBounds(clip);
        editorControl.requestFocus();
    }

    private final EditHost.ViewState getViewState() {
        return host.getActiveCell();
    }

    private final SheetHost getOwnerPanel() {
        return host.sheetHost;
    }
}
