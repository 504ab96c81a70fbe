package com.mirafen;

import com.mirafen.chart.CellEnvironment;
import com.mirafen.chart.WorkbookFacade;
import com.mirafen.chart.ChartSheetView;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.ui.BasePanelComponent;
import com.mirafen.ui.EditorBase;
import com.mirafen.core.CellContext;
import com.mirafen.core.CollationFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.OutputStream;

/**
 * The SheetPanel is the control that can be added to a container to display the contents of a Cell View.
 */
public class SheetPanel extends Panel {
	
	/**
	 * Lazily created exporter used by {@link #exportPicture}.
	 */
	private ChartImageExporter exporter = null;
	
	/**
	 * Constructs a SheetPanel with default cell environment and cell context
	 */
	public SheetPanel() {
		// The cast picks the CellContext constructor; a bare null would match both this one and
		// the WorkbookFacade constructor and not compile.
		this((CellContext) null);
	}

	/**
	 * Constructs a SheetPanel with specified cell context and default local cell environment. 
	 */
	public SheetPanel(CellContext sharedProperties) {
		// A null environment is passed on to the facade unchanged.
		this(null, sharedProperties);
	}

	/**
	 * Constructs a SheetPanel with specified cell environment and cell context
	 */
	public SheetPanel(CellEnvironment environment, CellContext sharedProperties) {
		super(new EditorBase());
		CollationFactory.initialize();
		model = new WorkbookFacade(environment, sharedProperties, adapter);
		view = model.getSheetView();
		setOpaque(false);
		// Runs last, after model and view are set, so the listener is attached to a fully built
		// panel.
		registerListener();
	}

	/**
	 * Constructs a SheetPanel with the provided workbook facade.
	 */
	public SheetPanel(WorkbookFacade excelChart) {
		this.model = excelChart;
		view = model.getSheetView();
		registerListener();
	}


	/**
	 * Unregisters the view listener and drops the workbook model.
	 */
	@Override
	public void destroy() {
		// The listener is removed while the model is still set, before the model is cleared and
		// the base panel is torn down.
		unregisterListener();
		model = null;
		super.destroy(); 
	}

	/**
	 * Returns the underlying workbook model
	 */
	public WorkbookFacade getModel() {
		return model;
	}

	/**
	 * Creates a panel at 50% zoom, sized in hundredths of an inch at screen resolution.
	 * @param width width in hundredths of an inch
	 * @param height height in hundredths of an inch
	 * @return the new panel, or null if the zoom could not be set
	 */
	public static SheetPanel createScaled(CellEnvironment environment, int width, int height) {
		SheetPanel view = new SheetPanel(environment, environment.getCellContext());
		int resolution = view.adapter.getResolution();
		// Converts hundredths of an inch to pixels, multiplying before dividing so integer
		// division does not lose small sizes; at 96 dpi a width of 500 gives 96*500/100 = 480
		// pixels.
		Dimension size = new Dimension(resolution*width/100, resolution*height/100);
		view.setPreferredSize(size);
		view.setSize(size);
		// The context stays locked while zoom and display flags change; the finally block unlocks
		// it on every path, including the null return.
		environment.getCellContext().lockCurrent();
		try {
			view.setZoom(50);
			view.getModel().setShowScrollBars(false);
			view.getModel().setShowTabs(false);
			return view;
		} catch (CellException e) {
			// A CellException from setZoom yields null, and the half-configured panel is dropped.
			return null;
		}
		finally {
			environment.getCellContext().unlockCurrent();
		}
	}

	/**
	 * Sets the origin of the view to given coordinates on next paint. Use this
	 * to programmatically scroll the view to a new location.
	 */
	public void setOrigin(int upperLeftRow, int upperLeftCol) {
		this.getCellView().setOrigin(upperLeftRow, upperLeftCol);
	}
	
	/**
	 * Sets the zoom of this view.
	 */
	public void setZoom(int zoom) throws CellException {
		this.getCellView().setZoom(zoom);
	}
	
	/** Gets the cell view */
	private ChartSheetView getCellView() {
		return view;
	}

	/**
	 * Registers the view event listener with the adapter; failures are ignored.
	 */
	private void registerListener() {
		try {
			Object[] args = new Object[] {this};
			listener = new ViewEventHandler(this);
			this.getAdapter().addListener(listener);
		}
		catch (Exception e) {}
	}

	private void unregisterListener() {
		// Null check makes a second call, or a call after registration failed, do nothing.
		if (listener != null) {
			this.getAdapter().removeListener(listener);
			listener.dispose();
			listener = null;
		}
	}

	/**
	 * Returns the image exporter, creating and attaching it to this panel on first use.
	 */
	public ChartImageExporter getExporter() {
		// Created on first use and reused after that, with this panel as its source.
		if (exporter == null) {
			exporter = new ChartImageExporter();
			exporter.setRenderer(this);
		}
		return exporter;
	}
	
	/**
	 * Exports a picture of this view to a stream. The view is set to 100% zoom.
	 * @param format the export format; the following option substrings are recognised
	 * and removed before the rest is passed to the exporter:
	 * <UL>
	 * <LI>24 - no palette.
	 * <LI>PACK - Color packing.
	 * <LI>RLE - Run length encoding.
	 * <LI>TRANSPARENT - Transparency.
	 * </UL>
	 * @param palette the palette to use, or null for a 256 entry palette; ignored with "24".
	 * @param os the output stream
	 * @return the int array reported by the exporter, or null if there is no stream or exporter
	 */
	public int[] exportPicture(
			String format
			, int[] palette
			, OutputStream os
			, int theRowWidth
			, int theColumnWidth
			) throws Exception {
		if (os == null) {
			return null;
		}
		// The lock covers the zoom change, option parsing and export, and is released in finally
		// even when an exception is thrown.
		this.getLock();
		try {
			ChartImageExporter newExporter = this.getExporter();
			if (newExporter == null) {
				return null;
			}
			// Zoom is forced to 100 for the export and is not restored afterwards.
			this.setZoom(100);
			// Prepare the bitmap
			newExporter.setExportMode(true);
			newExporter.setBook(model.getBook());
			// Parse some options
			String upperCaseFormat = format.toUpperCase();
			// Options are matched case-insensitively, and only their first occurrence is cut out,
			// so just the rest reaches export; "png24pack" leaves "PNG". A null format throws
			// here.
			int pos = upperCaseFormat.indexOf("24");
			if (pos >= 0) {
				upperCaseFormat = upperCaseFormat.substring(0,pos) + upperCaseFormat.substring(pos+2);
				newExporter.enableDirectColor();
			}
			else {
				// The palette is only used when "24" is absent.
				if (palette == null) {
					newExporter.setMaxColors(256);
				}
				else {
					newExporter.setPalette(palette);
				}
			}
			pos = upperCaseFormat.indexOf("PACK");
			if (pos >= 0) {
				upperCaseFormat = upperCaseFormat.substring(0,pos) + upperCaseFormat.substring(pos+4);
				newExporter.setPackBits(true);
			}
			else {
				newExporter.setPackBits(false);
			}
			pos = upperCaseFormat.indexOf("RLE");
			if (pos >= 0) {
				newExporter.setRleCompression(true);
				upperCaseFormat = upperCaseFormat.substring(0,pos) + upperCaseFormat.substring(pos+3);
			}
			else {
				newExporter.setRleCompression(false);
			}
			pos = upperCaseFormat.indexOf("TRANSPARENT");
			if (pos >= 0) {
				upperCaseFormat = upperCaseFormat.substring(0,pos) + upperCaseFormat.substring(pos+11);
				// Transparency is keyed to the colour 255,255,254.
				newExporter.setTransparentColor(new java.awt.Color(0xff,0xff,0xfe));
			}
			else {
				newExporter.setTransparentColor((Color) null);
			}
			// The row and column arguments set the origin and are passed to export as well.
			this.setOrigin(theRowWidth, theColumnWidth);
			newExporter.exportChart(this.getAdapter(), this.getWidth(), this.getHeight(), theRowWidth, theColumnWidth, upperCaseFormat, os);

			return newExporter.getPaletteColors();
		}
		finally {
			this.releaseLock();
		}
	}

	/**
	 * Dispatches event into the object.
	 */
	public boolean dispatchEvent(AbstractCanvas event, int width, int height) {
		// Always reports the event as handled.
		this.getCellView().dispatch(event, width, height);
		return true;
	}

	/**
	 * Dispatches event into the object.
	 */
	public boolean dispatchEvent(AbstractCanvas event) {
		return this.dispatchEvent(event, this.getWidth(), this.getHeight());
	}
	
	/**
	 * Does not paint anything; always returns false.
	 */
	public boolean paintPicture(java.awt.Graphics g) {
		return false;
	}

	// Private
	private transient WorkbookFacade model;

	/** The chart view shown (the panel's sheet view is not used by a chart panel). */
	private transient ChartSheetView view;
	private transient BasePanelComponent listener;
}
