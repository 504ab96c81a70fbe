/*
 * Wraps a drawing-layer cell model (data) and, for charts, its ChartShape (model), and exposes the
 * object to the sheet through an inner overlay that is also an R-tree item. That overlay holds no
 * geometry of its own: every bound, area and hit query reads the ObjectAnchor held as data's
 * content at the time of the call. Every edit changes that anchor and then notifies data's
 * listeners. setData fixes the object's type code from the model, copies go through duplicate or
 * ObjectCopier, and invalidate marks dirty the records that hold the object's drawn form.
 */
package com.mirafen.sheet;

import com.mirafen.GRChart;
import com.mirafen.GRObject;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatException;
import com.mirafen.core.NotSupportedException;
import com.mirafen.core.Owner;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.ReflectionException;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;
import com.mirafen.border.Rectangle2;
import com.mirafen.border.RTree;
import com.mirafen.core2.CellModel;
import com.mirafen.model.ClientAnchor;

public class EmbeddedObject extends ReferenceObject {

    /**
     * The single overlay of this object; getSelectionHandler hands it out.
     */
    private ObjectSelection selectionHandler = new ObjectSelection();
    /**
     * The last anchor read from data's content, refreshed by getAnchor.
     */
    ObjectAnchor cachedAnchor;
    private GRObject graphicObject;
    short objectType;
    public int index;
    boolean visible;
    boolean locked;
    boolean printable;
    boolean sizeable;

    CellModel data;
    ChartShape model;

    int pendingState;

    /**
     * Cached bytes and the record they belong to, set together by setCache; invalidate marks
     * cachedRef dirty whenever cachedBytes is non-null.
     */
    byte[] cachedBytes;
    CellRecord cachedRef;

    /**
     * Overlay view of the outer object; next links it into a chain of overlays.
     */
    private class ObjectSelection extends Composite implements Overlay {

        private Overlay next;
        final boolean enabled = true;

        EmbeddedObject getOuter() {
            return EmbeddedObject.this;
        }

        @Override
        public Copyable newInstance(EvalContext u) {
            // Makes a new instance of data and returns the overlay reached through that instance's
            // format field.
            return ((CellModel) EmbeddedObject.this.data.newInstance(u)).format.getSelectionHandler();
        }

        @Override
        public void copy(CellSink z, EvalContext u) {
            // Pulls state from the overlay z: its object's data is copied into this data, and
            // model becomes a duplicate of its model, or null when it has none.
            EmbeddedObject twinRef = ((ObjectSelection) z).getOuter();
            EmbeddedObject.this.data.copy(twinRef.data, u);
            EmbeddedObject.this.model = twinRef.model != null
                    ? twinRef.model.duplicate(u) : null;
        }

        @Override
        public Overlay.Options flags() {
            return defaultFlags;
        }

        @Override
        public Overlay copyOverlay(EvalContext u) {
            // A shared copy context reuses this overlay; any other context duplicates data and
            // returns the duplicate's overlay.
            if (u.isShared()) {
                return this;
            } else {
                return EmbeddedObject.this.data.duplicate(u).format
                        .getSelectionHandler();
            }
        }

        @Override
        public Overlay copyOverlayAt(EvalContext u, int row, int col) {
            // Clones this overlay, then shifts the clone by row and col; this overlay is not
            // moved.
            Overlay overlay = (Overlay) this.clone(u);
            overlay.moveBy(row, col);
            return overlay;
        }

        @Override
        public ObjectContainer getOwner() {
            // The chart's container, or null for objects without a chart model.
            return EmbeddedObject.this.model != null
                    ? EmbeddedObject.this.model.getContainer() : null;
        }

        @Override
        public Overlay attachTo(RecordBase p, boolean reentrant) {
            // Always null: this overlay does not attach to records.
            return null;
        }

        @Override
        public void moveBy(int row, int col) {
            // Moves the whole anchor, whereas resizeBy below moves only its end corner; each edit
            // notifies data's listeners after the anchor changes.
            EmbeddedObject.this.getAnchor().offsetBy(row, col);
            EmbeddedObject.this.data.updateListeners();
        }

        @Override
        public void resizeBy(int row, int col) {
            // ObjectAnchor.moveBy shifts only the last column and row, so the object grows or
            // shrinks while its start stays put.
            EmbeddedObject.this.getAnchor().moveBy(row, col);
            EmbeddedObject.this.data.updateListeners();
        }

        @Override
        public void setLeft(int col) {
            EmbeddedObject.this.getAnchor().setStartColumn(col);
            EmbeddedObject.this.data.updateListeners();
        }

        @Override
        public void setTop(int row) {
            EmbeddedObject.this.getAnchor().setStartRow(row);
            EmbeddedObject.this.data.updateListeners();
        }

        @Override
        public void setRight(int col) {
            // setEndColumn stores col + 1 with a zero offset, so the object ends on the border
            // after col.
            EmbeddedObject.this.getAnchor().setEndColumn(col);
            EmbeddedObject.this.data.updateListeners();
        }

        @Override
        public void setBottom(int row) {
            EmbeddedObject.this.getAnchor().setEndRow(row);
            EmbeddedObject.this.data.updateListeners();
        }

        @Override
        public void setBounds(int l, int t, int r, int b) {
            // Setting all four bounds at once throws NotSupportedException, as does refresh below.
            throw new NotSupportedException();
        }

        @Override
        public void refresh() {
            throw new NotSupportedException();
        }

        @Override
        public boolean overlapsBox(int l, int t, int r, int b) {
            // True when the anchor overlaps the box at all.
            return EmbeddedObject.this.getAnchor().intersectsBox(l, t, r, b);
        }

        @Override
        public boolean intersects(int l, int t, int r, int b) {
            // True only when the anchor lies wholly inside the box.
            return EmbeddedObject.this.getAnchor().containsBox(l, t, r, b);
        }

        @Override
        public int getLeft() {
            return EmbeddedObject.this.getAnchor().getFirstColumn();
        }

        @Override
        public int getTop() {
            return EmbeddedObject.this.getAnchor().getFirstRow();
        }

        @Override
        public int getRight() {
            return EmbeddedObject.this.getAnchor().getLastColumn();
        }

        @Override
        public int getBottom() {
            return EmbeddedObject.this.getAnchor().getLastRow();
        }

        public CellRange getList() {
            // The cells the object covers, as the overlay tree indexes them.
            ObjectAnchor a = EmbeddedObject.this.getAnchor();
            CellRange range = new CellRange();
            range.setBounds(a.getFirstColumn(), a.getFirstRow(), a.getLastColumn(), a.getLastRow());
            return range;
        }

        public AnchorBounds getRegion() {
            return EmbeddedObject.this.getAnchor();
        }

        @Override
        public boolean handlesKey(boolean moving, boolean sizing, int left,
                int top) {
            // Checks whether a move (moving, against column left) or a size change (sizing,
            // against row top) reaches this object. It does if its last column or row is at or
            // past that line, or if the object is bound on that axis and starts no more than one
            // before the line. Example: moving with left 5 and columns 2..4, not column-bound,
            // gives false. When the object is reached, a move is begun on data and the anchor's
            // absolute offsets are captured for handleKey.
            ObjectAnchor a = EmbeddedObject.this.getAnchor();
            if (moving && a.getLastColumn() >= left
                    || sizing && a.getLastRow() >= top
                    || moving && a.isColumnBound()
                    && a.getFirstColumn() >= left - 1
                    || sizing && a.isRowBound()
                    && a.getFirstRow() >= top - 1) {

                EmbeddedObject.this.data.beginMove();
                a.captureBounds(Cell.of(EmbeddedObject.this.data.workbook.getOwnerBook()));
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void handleKey(boolean moving, boolean sizing, int left,
                             int top) {
            // Reapplies the captured offsets only when the object's end reaches the line; objects
            // taken only through the bound test are not reapplied here.
            ObjectAnchor a = EmbeddedObject.this.getAnchor();
            if (moving && a.getLastColumn() >= left || sizing && a.getLastRow() >= top) {
                a.applyBounds(Cell.of(EmbeddedObject.this.data.workbook.getOwnerBook()));
                EmbeddedObject.this.data.updateListeners();
            }

        }

        @Override
        public boolean isVisible() {
            // Visible unless the anchor has a fixed position, and movable only while it has no
            // anchor; resizing, selecting, editing and printing are always refused.
            return !EmbeddedObject.this.getAnchor().fixedPosition;
        }

        @Override
        public boolean canMove(boolean user) {
            return !EmbeddedObject.this.getAnchor().hasAnchor;
        }

        @Override
        public boolean canResize(boolean user) {
            return false;
        }

        @Override
        public boolean canSelect(boolean user) {
            return false;
        }

        @Override
        public boolean canEdit(boolean user) {
            return false;
        }

        @Override
        public boolean canPrint(boolean user) {
            return false;
        }

        @Override
        public boolean canRotate(short user) {
            // An object whose value text equals "delete" cannot rotate; otherwise rotation needs
            // user code 7, an unlocked object and a non-fixed anchor.
            TextBuffer buffer = new TextBuffer(EmbeddedObject.this.data
                    .getValueText());
            if (buffer != null && buffer.equalsString("delete")) {
                return false;
            } else {
                ObjectAnchor a = EmbeddedObject.this.getAnchor();
                return user == 7 && !EmbeddedObject.this.locked
                        && !a.fixedPosition;
            }
        }

        @Override
        public boolean isLocked() {
            ObjectAnchor a = EmbeddedObject.this.getAnchor();
            // Locked unless the anchor is fixed and has no anchor.
            return !a.fixedPosition || a.hasAnchor;
        }

        @Override
        public boolean canFlip(short user) {
            TextBuffer buffer = new TextBuffer(EmbeddedObject.this.data
                    .getValueText());
            if (buffer != null && buffer.equalsString("delete")) {
                return false;
            } else {
                // Connector drawings never flip; other objects flip only for user code 7.
                return EmbeddedObject.this.data instanceof ShapeDrawing
                        && ((ShapeDrawing) EmbeddedObject.this.data).isConnector()
                        ? false : user == 7;
            }
        }

        @Override
        public boolean isFrozen() {
            return false;
        }

        @Override
        public boolean isAttachedTo(RecordBase ref) {
            return false;
        }

        public boolean isEmpty8() {
            // Like any overlay: an object is never an empty placeholder.
            return false;
        }

        public boolean isRestricted() {
            // Restricted when the context Cell's isAllowed(1) is false.
            return !EmbeddedObject.this.getContext().isAllowed(1);
        }

        @Override
        public void onEdit(Overlay.Edit resources) {
        }

        @Override
        public void onMove(Overlay.Edit resources) {
        }

        @Override
        public void onResize(Overlay.Edit resources) {
        }

        @Override
        public void onDelete(Overlay.Edit resources) {
        }

        @Override
        public void onRotate(Overlay.Edit resources) {
        }

        @Override
        public void onFlip(Overlay.Edit resources) {
        }

        @Override
        public void onFormat(Overlay.Edit resources) {
        }

        @Override
        public void onStyle(Overlay.Edit resources) {
        }

        @Override
        public void onUndo(Overlay.Edit resources) {
        }

        // unlinks the whole chain of following overlays
        @Override
        public final void release() {
            // Walks the chain, reading each link's next before clearing it, so every overlay after
            // this one is unlinked from its successor, not only this one.
            Overlay following;
            for (Overlay current = this.next; current != null; current = following) {
                following = current.getNext();
                current.setNext((Overlay) null);
            }

            this.next = null;
        }

        @Override
        public void setNext(Overlay overlay) {
            this.next = overlay;
        }

        @Override
        public Overlay getNext() {
            return this.next;
        }

        @Override
        public void attach(Cell model, boolean track) {
            // With tracking, the overlay goes into the sheet model's object tree; without it, data
            // is registered with the workbook instead. detach below mirrors this.
            if (track) {
                model.objectTree.insert((RTree.Item) this);
            } else {
                EmbeddedObject.this.data.workbook.addObject(EmbeddedObject.this.data);
            }

        }

        @Override
        public void detach(Cell model, boolean track) {
            if (track) {
                model.objectTree.remove(this);
            } else {
                // A FormatException from the workbook is rethrown wrapped in ReflectionException.
                try {
                    EmbeddedObject.this.data.workbook.removeObject(EmbeddedObject.this.data);
                } catch (FormatException e) {
                    throw new ReflectionException(e);
                }
            }

        }

        @Override
        public void onAttach(RTree tree) {
        }

        @Override
        public void onDetach(RTree tree) {
        }

        @Override
        public RTree.Node2 asNode() {
            return null;
        }

        @Override
        public RTree.Item.Tag tag() {
            // The R-tree tag is the overlay's flags.
            return this.flags();
        }

        @Override
        public long unionAreaWith(RTree.Item item) {
            // The R-tree area, overlap and containment methods from here down are answered by the
            // current anchor.
            return EmbeddedObject.this.getAnchor().unionAreaWith(item);
        }

        @Override
        public long overlapArea(RTree.Item item) {
            return EmbeddedObject.this.getAnchor().overlapArea(item);
        }

        @Override
        public long area() {
            return EmbeddedObject.this.getAnchor().area();
        }

        @Override
        public void visitWith(Rectangle2 rectangle) {
            EmbeddedObject.this.getAnchor().visitWith(rectangle);
        }

        @Override
        public long unionAreaRect(Rectangle2 rectangle) {
            return EmbeddedObject.this.getAnchor().unionAreaRect(rectangle);
        }

        @Override
        public void addTo(Rectangle2 rectangle) {
            EmbeddedObject.this.getAnchor().addTo(rectangle);
        }

        @Override
        public boolean intersects(Rectangle2 rectangle) {
            return EmbeddedObject.this.getAnchor().intersects(rectangle);
        }

        @Override
        public boolean containsRect(Rectangle2 rectangle) {
            return EmbeddedObject.this.getAnchor().containsRect(rectangle);
        }
    }

    EmbeddedObject() {
        // A new object has no index (-1) and is visible, printable, sizeable and unlocked.
        this.index = -1;
        this.sizeable = true;
        this.printable = true;
        this.visible = true;
        this.locked = false;
    }

    EmbeddedObject(CellModel data) {
        this();
        this.setData(data);
    }

    protected EmbeddedObject(EmbeddedObject object, EvalContext u) {
        super(object, u);
        // Deep copy: data is duplicated, and model too when present.
        this.data = object.data.duplicate(u);
        this.model = object.model != null ? object.model.duplicate(u) : null;
    }

    @Override
    protected Copyable createCopy(EvalContext u) {
        return new EmbeddedObject(this, u);
    }

    Overlay getSelectionHandler() {
        return this.selectionHandler;
    }

    @Override
    protected void copyBase(CellSink u, EvalContext c) {
        // Copies the flags from u and maps its data and model through ObjectCopier for context c,
        // rather than duplicating them.
        EmbeddedObject object = (EmbeddedObject) u;
        this.objectType = object.objectType;
        this.index = object.index;
        this.visible = object.visible;
        this.locked = object.locked;
        this.printable = object.printable;
        this.sizeable = object.sizeable;
        this.data = (CellModel) ObjectCopier.resolve((Owner) object.data, c);
        this.model = (ChartShape) ObjectCopier.resolve((Owner) object.model, c);
    }

    public GRObject getGraphicObject() {
        // Created on the first call and kept: a chart wrapper when model is a BookContext,
        // otherwise a plain object over data. Later changes to model or data do not replace it.
        if (this.graphicObject == null) {
            if (this.model != null && this.model instanceof BookContext) {
                this.graphicObject = new GRChart((BookContext) this.model);
            } else {
                this.graphicObject = new GRObject(this.data);
            }
        }

        return this.graphicObject;
    }

    final Cell getContext() {
        return Cell.of(this.data.workbook.getOwnerBook());
    }

    public int getIndex() {
        return this.index;
    }

    public CellRecord getCellRecord(int offset) {
        // Point records and styles come from the chart model; without one they are null and the
        // count is zero.
        return this.model != null ? this.model.getRecord(offset) : null;
    }

    public CellStyleRecord getCellStyle(int offset) {
        return this.model != null ? this.model.getStyleRecord(offset) : null;
    }

    public int getPointCount() {
        return this.model != null ? this.model.getRecordCount() : 0;
    }

    public void setLocked(boolean flag) {
        this.locked = flag;
    }

    public boolean isMoveable() {
        return this.data.getFlag((short) 959);
    }

    public void setMoveable(boolean flag) {
        this.data.setFlag((short) 959, flag);
    }

    /**
     * Derives objectType from cellType, and for cellType 1 from status as well, keeping 30 when no
     * case matches. Example: cellType 1 with status 3 gives 6. cellType 2 sets model only for a
     * ChartShape and takes its chartType; model is not cleared for other types.
     */
    public void setData(CellModel source) {
        this.data = source;
        this.objectType = 30;
        switch (source.cellType) {
        case 1:
            switch (source.status) {
            case 0:
                this.objectType = 2;
                break;
            case 1:
                this.objectType = 3;
                break;
            case 2:
                this.objectType = 1;
                break;
            case 3:
                this.objectType = 6;
                break;
            case 4:
                this.objectType = 25;
                break;
            case 9:
                this.objectType = 9;
                break;
            case 19:
                this.objectType = 4;
            }
            break;
        case 2:
            if (source instanceof ChartShape) {
                this.model = (ChartShape) source;
                this.objectType = this.model.chartType;
            }
            break;
        case 3:
            this.objectType = 8;
            break;
        case 4:
            this.objectType = 0;
        }

    }

    ObjectAnchor getAnchor() {
        // data's content must be an ObjectAnchor or the cast fails; the cache follows the content
        // when it is replaced.
        ClientAnchor r = (ClientAnchor) this.data.getContent();
        if (this.cachedAnchor != r) {
            this.cachedAnchor = (ObjectAnchor) r;
        }

        return this.cachedAnchor;
    }

    void refreshChart() {
        if (this.model != null) {
            this.model.rebuild();
        }

    }

    void flushUpdates() {
        this.data.flushNote();
    }

    void invalidate(short group) {
        // Groups invalidate each child's format; other objects mark every point record dirty, from
        // the last to the first.
        if (this.data.isSpecialType()) {
            com.mirafen.core2.RecordBase shapes = (com.mirafen.core2.RecordBase) this.data;

            for (int i = 0; i < shapes.childCount(); ++i) {
                shapes.getChild(i).format.invalidate(group);
            }
        } else {
            int pointCount = this.getPointCount();

            while (pointCount-- > 0) {
                this.getCellRecord(pointCount).markDirty();
            }
        }

        // A cached form also invalidates the sheet layout and marks its record dirty, and data's
        // raw record is marked dirty if there is one.
        if (this.cachedBytes != null) {
            this.getContext().invalidateLayout();
            this.cachedRef.markDirty();
        }

        CellRecord r1 = this.data.getRawRecord();
        if (r1 != null) {
            r1.markDirty();
        }

    }

    /**
     * bytes and r go together: invalidate marks r dirty whenever bytes is non-null, so r must not
     * be null then.
     */
    void setCache(byte[] bytes, CellRecord r) {
        this.cachedBytes = bytes;
        this.cachedRef = r;
    }

    byte[] getCachedBytes() {
        return this.cachedBytes;
    }

    CellRecord getCachedRef() {
        return this.cachedRef;
    }
}
