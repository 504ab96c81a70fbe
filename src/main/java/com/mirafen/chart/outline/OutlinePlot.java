package com.mirafen.chart.outline;

import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.chart.GridSheet;
import com.mirafen.chart.outline.scene.SceneNode;
import com.mirafen.chart.outline.scene.Vector3;

/**
 * The 3-D plot that owns the axis bands of an outline chart: it knows the plot's walls, its
 * start and end corners, and projects scene points onto the sheet.
 */
public abstract class OutlinePlot {

	/** The sheet the plot and its axis bands are laid out on. */
	public final GridSheet sheet;

	/** Set when the base axis runs on the far side of the plot. */
	public boolean mirrored;

	protected OutlinePlot(GridSheet sheet) {
		this.sheet = sheet;
	}

	/** A scratch point in canvas space. */
	abstract Vector3 getCanvasPoint();

	/** The near and far corners of the plot box. */
	abstract Vector3 getStart();

	abstract Vector3 getEnd();

	/** Fills the box with the plot's bounds on the sheet. */
	abstract void fillBounds(Box box);

	abstract boolean isFirst(AbstractLabel axis);

	abstract boolean isLast(AbstractLabel axis);

	/** True for the axis that runs along the depth of the plot. */
	abstract boolean isBase(AbstractLabel axis);

	abstract int getLevel();

	abstract Wall getFirstWall(AbstractLabel axis);

	abstract Wall getSecondWall(AbstractLabel axis);

	abstract short getOrientation(boolean first);

	abstract boolean hasDepth();

	/** Projects a scene point; the result is a new point. */
	abstract Vector3 project(Vector3 point);

	/** Projects a scene point and stores its sheet position. */
	abstract void projectTo(Vector3 point, Point2 target);

	/** Adds a built shape to the shapes the plot draws. */
	abstract void register(SceneNode shape);

	/** The outline builder the plot's series share. */
	HullBuilder getHullBuilder() {
		return hullBuilder;
	}

	private final HullBuilder hullBuilder = new HullBuilder();
}
