package com.mirafen;

import com.mirafen.sheet.SheetHost;
import com.mirafen.sheet.Workbook;
import com.mirafen.ui.ComponentBase;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The Swing component of the sheet beans (View, SheetPanel, GridScrollPanel). It is built around
 * a ComponentBase adapter, which paints it through the connected sheet view.
 */
public class Panel extends JComponent {

	private static final long serialVersionUID = 1L;

	/** The adapter that paints this panel and routes its UI events. */
	protected transient ComponentBase adapter;

	/** The sheet view shown in this panel, once connected. */
	protected transient SheetHost view;

	/** Whether text (and lines) are drawn anti-aliased. */
	protected boolean m_bTextAntialiasing;

	public Panel() {
		this(new ComponentBase());
	}

	public Panel(ComponentBase adapter) {
		init(adapter);
		setOpaque(true);
	}

	/** Makes the adapter this panel's, replacing the previous one. */
	protected void init(ComponentBase adapter) {
		if (this.adapter != null && this.adapter != adapter)
			this.adapter.release();
		this.adapter = adapter;
		adapter.setComponent(this);
	}

	public ComponentBase getAdapter() {
		return adapter;
	}

	/** Locks the adapter's context for the current thread; pair with releaseLock. */
	public void getLock() {
		adapter.getContext().lockCurrent();
	}

	public void releaseLock() {
		adapter.getContext().unlockCurrent();
	}

	/** Releases the adapter; the panel shows nothing afterwards. */
	public void destroy() {
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		view = null;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (adapter != null)
			adapter.paint(g);
	}

	/** Paints the panel for printing or into an image (public for the image exporter). */
	@Override
	public void printComponent(Graphics g) {
		super.printComponent(g);
	}

	/**
	 * Places the panel at x, y with the given size; the clip rectangle (in the parent's
	 * coordinates) limits what is painted.
	 */
	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth,
			int clipHeight) {
		setBounds(x, y, width, height);
		repaint(clipX - x, clipY - y, clipWidth, clipHeight);
	}

	/** The workbook shown in the panel, or null. */
	public Workbook getModelBook() {
		return view != null ? view.getBook() : null;
	}

	public void setTextAntialiasing(boolean b) {
		if (m_bTextAntialiasing != b) {
			m_bTextAntialiasing = b;
			repaint();
		}
	}

	public boolean isTextAntialiasing() {
		return m_bTextAntialiasing;
	}

	/**
	 * Sets how the selection is drawn: the width and RGB colour of its border and the RGB colour
	 * it is tinted with.
	 */
	public void setSelLine(int lineWidth, int lineColor, int fillColor) {
		if (view != null)
			view.setSelLine(lineWidth, lineColor, fillColor);
		repaint();
	}
}
