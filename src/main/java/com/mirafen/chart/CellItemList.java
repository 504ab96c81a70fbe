/*
 * Keeps a resizable store of Span items that are drawn with the host FormattedCell's format and
 * are visible only while the host is. Callers size the list with setItemCount and fill each span
 * with updateItem. When tracking is on, updateItem also appends end points to a polyline, which
 * drawItems then draws in place of the separate spans. Without a canvas, drawItems collects or
 * hit-tests instead and reports resolveDelegate. Description and type code come from the default
 * delegate when one is set, otherwise from the owner's text at textIndex and the stored typeCode.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Polyline;
import com.mirafen.border.Rect;
import com.mirafen.border.Region;
import com.mirafen.border.Span;
import com.mirafen.core.ObjectStore;

/**
 * A list of items drawn with the format of a host element.
 */
public class CellItemList implements Drawable {

	public GridSheet owner;

	/**
	 * setHost must run before painting, hit testing or isEnabled, since these read the host's
	 * format or visibility.
	 */
	private FormattedCell host;

	/**
	 * delegate only answers getIndices. defaultDelegate supplies the description and type code and
	 * is the object reported to visitors.
	 */
	private Drawable delegate;
	private Drawable defaultDelegate;
	private short typeCode;
	protected boolean drawBorder;
	protected boolean drawFill;
	private int textIndex;

	protected ObjectStore items;
	private Polyline extentBounds;

	/**
	 * getItem casts to Span, so itemClass must produce Span instances.
	 */
	public CellItemList(GridSheet owner, Class itemClass) {
		this.owner = owner;
		this.items = new ObjectStore(itemClass);
	}

	public CellItemList(GridSheet owner) {
		this(owner, Span.class);
	}

	public CellItemList(GridSheet host, Class itemClass,
			int textIndex, short typeCode,
			boolean drawBorder, boolean drawFill) {
		this(host, itemClass);

		this.textIndex = textIndex;
		this.typeCode = typeCode;
		this.drawBorder = drawBorder;
		this.drawFill = drawFill;

	}

	public CellItemList(GridSheet host, int textIndex,
			short typeCode, boolean drawBorder, boolean drawFill) {
		this(host, Span.class, textIndex, typeCode, drawBorder, drawFill);
	}

	public Span getItem(int index) {
		return (Span) items.get(index);
	}

	public void beginPaint(AbstractCanvas canvas) {
		canvas.applyFormat(getHost().getFormat());
	}

	public int getItemCount() {
		return items.size();
	}

	public void clearItems() {
		items.clear();
	}

	/** True when the list has items to draw. */
	public boolean hasObjects() {
		return getItemCount() > 0;
	}

	/** Draws the items that overlap clip. */
	public void paint(AbstractCanvas canvas, Rect clip) {
		if (hasObjects() && isVisible()) {
			beginPaint(canvas);

			int max = getItemCount();
			for (int i = 0; i < max; i++) {
				Span t = getItem(i);
				// Spans whose min and max corners fall outside the clip are skipped.
				if (clip.overlaps(t.getMinX(), t.getMinY(), t.getMaxX(), t.getMaxY()))
					canvas.drawPointV(t);
			}
		}
	}

	void dispatchEvent(BandVisitor j) {
		j.collect(resolveDelegate());
	}

	/**
	 * Draws the items on <code>canvas</code>, or, without a canvas, passes
	 * the visitor on to the item it hits.
	 */
	void drawItems(AbstractCanvas canvas, BandVisitor j) {
		if (canvas == null) {

			if (j.isCollecting())
				dispatchEvent(j);
			else if (isVisible()) {
				int max = getItemCount();
				for (int i = 0; i < max; i++) {
					Span t = getItem(i);
					// The search stops at the first span containing the point, lowest index first.
					if (t.containsPoint(j.x, j.y)) {
						j.setTarget(resolveDelegate());
						break;
					}
				}
			}
		} else if (isVisible()) {
			beginPaint(canvas);

			// With tracking on, one polyline of extentBounds.count points replaces per-span
			// drawing.
			if (hasTracking())
				canvas.drawPolyline(extentBounds.xs, extentBounds.ys,
						extentBounds.count);
			else {
				int max = getItemCount();
				for (int i = 0; i < max; i++) {
					Span t = getItem(i);
					canvas.drawPointV(t);
				}
			}
		}
	}

	FormattedCell getHost() {
		return host;
	}

	/**
	 * Sets the delegate used when reporting events; unless
	 * <code>transient_</code> is set it also becomes the default delegate.
	 */
	void setDelegate(Drawable newValue, boolean transient_) {
		delegate = newValue;
		// A transient delegate changes only the getIndices answer.
		if (!transient_)
			defaultDelegate = newValue;
	}

	void setHost(FormattedCell host) {
		this.host = host;
	}

	void setItemCount(int count) {
		int c = getItemCount();

		if (c != count) {
			// Slots from the old count up to the new count get fresh Spans. Shrinking adds none.
			items.setSize(count, true);

			for (int i = c; i < count; i++)
				items.set(i, new Span());
		}

		// The tracking polyline is emptied on every call, even when the size is unchanged, so
		// every item must be passed to updateItem again.
		if (hasTracking())
			extentBounds.count = 0;
	}

	boolean isVisible() {
		return getHost().isVisible();
	}

	void updateItem(int index, int startAt, int y1, int endAt, int y2) {
		Span t = getItem(index);
		t.setCorners(startAt, y1, endAt, y2);

		if (hasTracking()) {
			// Index 0 also adds its start point, so n items in order give n + 1 points. For
			// example, three items give start0, end0, end1 and end2.
			if(index == 0)
				extentBounds.addPoint(startAt, y1);
			extentBounds.addPoint(endAt, y2);
		}
	}

	/**
	 * Enables tracking of the item end points, which are then drawn as one
	 * polyline.
	 */
	protected void setTracking(boolean permit) {
		// Turning tracking off drops the polyline. Turning it on keeps an existing polyline and
		// its points.
		if (permit) {
			if (extentBounds == null)
				extentBounds = new Polyline();
		} else
			extentBounds = null;
	}

	private final boolean hasTracking() {
		return extentBounds != null;
	}

	protected Drawable resolveDelegate() {
		return defaultDelegate != null ? defaultDelegate
				: this;
	}

	@Override
	public DragListener createDragListener(DelayedTask h) {
		return null;
	}

	@Override
	public void getIndices(int[] ia) {
		if (delegate != null)
			delegate.getIndices(ia);
	}

	@Override
	public void addToRegion(Region region) {

		// Spans are added from the last to the first.
		for (int i = getItemCount(); i-- > 0;)
			BandVisitor.addSpan(region, getItem(i), drawBorder, drawFill);
	}

	@Override
	public Object getTarget() {
		return getHost();
	}

	@Override
	public String getDescription() {
		return defaultDelegate != null ? defaultDelegate.getDescription()
				: owner.getText(textIndex);
	}

	@Override
	public short getTypeCode() {
		return defaultDelegate != null ? defaultDelegate.getTypeCode()
				: typeCode;
	}

	@Override
	public boolean isMovable() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return isVisible();
	}

}
