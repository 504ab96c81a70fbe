/*
 * Gives flat getters and setters over a CellEnvironment. Targets are addressed by (kind, index)
 * for cells and their metrics, by (series, point) for series and their labels, by row index, or
 * through the current selection and layout state. Most calls take the environment's lock, resolve
 * the target with a private navigator, read or write one property, and release the lock in
 * finally, so a failed lookup still unlocks. Selection targets come from the sheet view and are
 * checked against a type code. Arguments that have a ChartValidator check are tested before
 * locking.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.core.BaseComposite;
import com.mirafen.core.CellContext;
import com.mirafen.core.FormatException;
import com.mirafen.core.NodeArray;
import com.mirafen.tool.ComponentHost;

public class WorkbookFacade
{
	/**
	 * workbook is assigned only in the constructor. sheetView may be replaced through setSheetView
	 * or created lazily by getSheetView.
	 */
	private CellEnvironment workbook;
	private ChartSheetView sheetView;

	/**
	 * A non-null environment is used as given, and context is then ignored. With null, a
	 * new environment is built with a DefaultEditContext, over a new CellContext when none is
	 * passed, and made active.
	 */
	public WorkbookFacade(CellEnvironment environment, CellContext context)
	{
		this.workbook = environment;
		if (environment != null)
			return;
		// Assigns the local parameter too, so the calls below configure the same new environment
		// that the field holds.
		this.workbook = (environment = new CellEnvironment());
		if (context == null)
			context = new CellContext();
		// The edit context is attached before setActive(true), so the environment is activated
		// only after it has one.
		environment.setEditContext(new DefaultEditContext(environment, context));
		environment.setActive(true);
	}

	/**
	 * Also builds the SheetView for host, which must be non-null because bind is
	 * called on it. The RejectAllFilter never matches, so batch dispatch gives exactly what the
	 * base dispatcher decides.
	 */
	public WorkbookFacade(CellEnvironment environment, CellContext context, ComponentHost host)
	{
		this(environment, context);
		// Built on this.workbook rather than the parameter, so a null environment gets the one
		// made by the other constructor.
		this.sheetView = new ChartSheetView(this.workbook, host);
		// The factory and event handler are set on the view before host.bind receives the view and
		// handler, so the host is handed a configured pair.
		this.sheetView.setFactory(new ObjectFactory());
		SheetEventHandler handler = new SheetEventHandler(this.sheetView);
		handler.addListener(new RejectAllFilter());
		this.sheetView.setEventHandler(handler);
		host.bind(this.sheetView, handler);
	}

	/**
	 * Reads the cell's own model, the value setCellModel writes; getCellModel reads the cell's
	 * BandRef instead.
	 */
	public ChartModel getModel(short kind, int index)
		throws CellException
	{
		// lock is called before try, so the unlock in finally pairs only with a lock that
		// succeeded. The locked accessors below follow the same shape.
		lock();
		try
		{
			return cellAt(kind, index).getModel();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Passes which and value to the metrics unchanged.
	 */
	public void setMetric(short kind, int index, short which, int value)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setMetric(which, value);
		}
		finally
		{
			unlock();
		}
	}

	public void setMetricPair(short kind, int index, short first, short second)
		throws CellException
	{
		lock();
		try
		{
			BandMetrics metrics = metricsAt(kind, index);
			// Only metrics that are a MetricsPair take the pair. For any other kind the call does
			// nothing and reports no error.
			if ((metrics instanceof MetricsPair))
				((MetricsPair)metrics).setPair(first, second);
		}
		finally
		{
			unlock();
		}
	}

	public void setMetricValue(short kind, int index, short which, int value)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setValue(which, value);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads getValue with no selector, whereas setMetricValue takes a which code.
	 */
	public double getMetricValue(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).getValue();
		}
		finally
		{
			unlock();
		}
	}

	public int getActiveSheetIndex()
		throws CellException
	{
		lock();
		try
		{
			// Reads the index of the selected CellBase, which setActiveIndex writes;
			// getActiveIndex reads the layout state instead.
			return activeSheet().getIndex();
		}
		finally
		{
			unlock();
		}
	}

	public int getCellIndex(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return cellAt(kind, index).getIndex();
		}
		finally
		{
			unlock();
		}
	}

	public double getMetricAmount(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).getAmount();
		}
		finally
		{
			unlock();
		}
	}

	public double getMetricScale(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).getScale();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the type of the selected sheet's metrics, whereas setActiveType writes the type on the
	 * sheet item itself.
	 */
	public short getActiveType()
		throws CellException
	{
		lock();
		try
		{
			return activeContent().getType();
		}
		finally
		{
			unlock();
		}
	}

	public short getMetricType(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).getType();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the model of the cell's BandRef, the value setBandModel writes.
	 */
	public ChartModel getCellModel(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return bandAt(kind, index).getModel();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the layout state's index, which is not the selected sheet index read by
	 * getActiveSheetIndex.
	 */
	public int getActiveIndex()
	{
		lock();
		try
		{
			return activeLayout().getIndex();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Read straight from the environment, which setActiveModel also writes.
	 */
	public ChartModel getActiveModel()
	{
		lock();
		try
		{
			return this.workbook.getActiveModel();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Goes through the environment's BandRef, which setLayoutModel also writes, not through the
	 * LayoutState.
	 */
	public ChartModel getActiveLayoutModel()
	{
		lock();
		try
		{
			return activeBand().getModel();
		}
		finally
		{
			unlock();
		}
	}

	public short getState()
	{
		lock();
		try
		{
			return this.workbook.getState();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Not locked. When no view was built or set, it creates one with a null host, without the
	 * setFactory and setEventHandler calls made by the three-argument constructor, and keeps it so
	 * later selection lookups reuse it.
	 */
	public ChartSheetView getSheetView()
	{
		if (this.sheetView == null)
			this.sheetView = new ChartSheetView(this.workbook, null);
		return this.sheetView;
	}

	/**
	 * Reads the model of the label attached to the rows at index, not of the CellRows itself;
	 * setRowsModel writes the latter.
	 */
	public ChartModel getRowModel(int index)
		throws CellException
	{
		lock();
		try
		{
			return labelAtRow(index).getModel();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the label of the series at (series, point), the value setCellModelAt writes;
	 * getCellModelAt reads the series itself.
	 */
	public ChartModel getCellAt(int series, int point)
		throws CellException
	{
		lock();
		try
		{
			return labelAt(series, point).getModel();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the caption text of the label; setCellText writes the caption through its editor.
	 */
	public String getText(int series, int point)
		throws CellException
	{
		lock();
		try
		{
			return labelAt(series, point).getCaption().getText();
		}
		finally
		{
			unlock();
		}
	}

	public int getRowIndex(int index)
		throws CellException
	{
		lock();
		try
		{
			return rowsAt(index).getIndex();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns the series' flags as an int, not a boolean like the other flag getters.
	 */
	public int getCellFlag(int series, int point)
		throws CellException
	{
		lock();
		try
		{
			return seriesAt(series, point).getFlags();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the series' own model, which setSeriesModel writes.
	 */
	public ChartModel getCellModelAt(int series, int point)
		throws CellException
	{
		lock();
		try
		{
			return seriesAt(series, point).getModel();
		}
		finally
		{
			unlock();
		}
	}

	public EditContext getEditContext()
	{
		lock();
		try
		{
			return this.workbook.getEditContext();
		}
		finally
		{
			unlock();
		}
	}

	public ChartModel getActiveChartModel()
	{
		lock();
		try
		{
			// With no active label, the environment's default model is returned instead of
			// failing.
			LabelEntry label = activeLayout().getActiveLabel();
			return label == null ? this.workbook.defaultModel() : label.getElement().getModel();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Public together with unlock, exposing the environment's lock that the accessors here take
	 * around each call. Each lock needs a matching unlock.
	 */
	public void lock()
	{
		this.workbook.acquireLock();
	}

	/**
	 * Selected here means the environment's GroupDrawingObject, not the sheet view's selection.
	 */
	public ChartModel getSelectedModel()
	{
		lock();
		try
		{
			return activeGroup().getModel();
		}
		finally
		{
			unlock();
		}
	}

	public short getSelectedType()
	{
		lock();
		try
		{
			return activeGroup().getType();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the model of the cell's primary element, written by setCellStyle(short, int,
	 * ChartModel).
	 */
	public ChartModel getCellStyle(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return cellAt(kind, index).getPrimaryElement().getModel();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the secondary element's model, written by setCellLabel.
	 */
	public ChartModel getCellAltModel(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return cellAt(kind, index).getSecondaryElement().getModel();
		}
		finally
		{
			unlock();
		}
	}

	public short getActiveMode()
	{
		lock();
		try
		{
			return activeLayout().getMode();
		}
		finally
		{
			unlock();
		}
	}

	public ChartModel getActiveItemModel()
	{
		lock();
		try
		{
			return activeLayout().getItemModel();
		}
		finally
		{
			unlock();
		}
	}

	public int getActiveCount()
	{
		lock();
		try
		{
			return activeLayout().getCount();
		}
		finally
		{
			unlock();
		}
	}

	public int getActiveGroupIndex()
	{
		lock();
		try
		{
			return activeLayout().getGroupIndex();
		}
		finally
		{
			unlock();
		}
	}

	public ChartModel getRowStyle(int index)
		throws CellException
	{
		lock();
		try
		{
			return rowsAt(index).getStyleModel();
		}
		finally
		{
			unlock();
		}
	}

	public short getPreferredType()
		throws CellException
	{
		lock();
		try
		{
			return activeRows().getType();
		}
		catch (CellException notRows)
		{
			// Not a row selection: try a series, then a label.
			try
			{
				return activeCell().getType();
			}
			catch (CellException notSeries)
			{
				// If the selection fits none of the three kinds, the CellException from
				// activeChart propagates out of the inner catch, and the outer finally still
				// unlocks once.
				return activeChart().getType();
			}
		}
		finally
		{
			unlock();
		}
	}

	public short getRowType(int index)
		throws CellException
	{
		lock();
		try
		{
			return rowsAt(index).getType();
		}
		finally
		{
			unlock();
		}
	}

	public int getLayoutIndex()
	{
		lock();
		try
		{
			return activeLayout().getLayoutIndex();
		}
		finally
		{
			unlock();
		}
	}

	public int getMetricKind(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).getKind();
		}
		finally
		{
			unlock();
		}
	}

	public int getMetricSize(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).getSize();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the shade code of the cell's alignment; setCellAlign writes the same field.
	 */
	public short getCellAlign(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return cellAt(kind, index).getAlignment().getShadeCode();
		}
		finally
		{
			unlock();
		}
	}

	public int getBandCount()
	{
		lock();
		try
		{
			return activeLayout().getBandCount();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isActiveCollapsed()
	{
		lock();
		try
		{
			return activeLayout().isCollapsed();
		}
		finally
		{
			unlock();
		}
	}

	public boolean hasHeader()
	{
		lock();
		try
		{
			return this.workbook.hasHeader();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isMetricFlag(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).isFlag();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isMetricLocked(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).isLocked();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isMetricVisible(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).isVisible();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isMetricEnabled(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).isEnabled();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isMetricSet(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).isSet();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isMetricPrinted(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).isPrinted();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the selected sheet's own flag, written by setActiveSheetFlag.
	 */
	public boolean isActiveSheetFlag()
		throws CellException
	{
		lock();
		try
		{
			return activeSheet().getFlag();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the cell's own flag, which setCellPrinted writes, not the metrics mark that
	 * setCellFlag sets.
	 */
	public boolean isCellFlag(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return cellAt(kind, index).getFlag();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isActiveHasModel()
	{
		lock();
		try
		{
			LabelEntry label = activeLayout().getActiveLabel();
			// No active label yields false rather than an exception.
			return label == null ? false : label.getElement().getFlag();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isSelectionFlag()
	{
		lock();
		try
		{
			return activeGroup().isFlag();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isMetricDirty(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return metricsAt(kind, index).isDirty();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Locked and hidden, for sheets and for cells, map to the primary and secondary element flags.
	 * setSheetLocked and setCellLocked write the primary ones.
	 */
	public boolean isSheetLocked()
		throws CellException
	{
		lock();
		try
		{
			return activeSheet().getPrimaryElement().getFlag();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isCellLocked(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return cellAt(kind, index).getPrimaryElement().getFlag();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads the secondary element flag, which setSheetHidden writes.
	 */
	public boolean isSheetHidden()
		throws CellException
	{
		lock();
		try
		{
			return activeSheet().getSecondaryElement().getFlag();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isCellHidden(short kind, int index)
		throws CellException
	{
		lock();
		try
		{
			return cellAt(kind, index).getSecondaryElement().getFlag();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isLayoutFlag()
	{
		lock();
		try
		{
			return activeLayout().isFlag();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isLayoutEnabled()
	{
		lock();
		try
		{
			return activeLayout().isEnabled();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Takes the lock here and again inside getEditContext. It reads the edit context's visibility
	 * rather than the flag hasHeader reports.
	 */
	public boolean isHeaderVisible()
	{
		lock();
		try
		{
			return getEditContext().isVisible();
		}
		finally
		{
			unlock();
		}
	}

	public boolean isActiveLayoutFlag()
	{
		lock();
		try
		{
			return activeLayout().isActiveFlag();
		}
		finally
		{
			unlock();
		}
	}

	public void unlock()
	{
		this.workbook.releaseLock();
	}

	public void setLayoutFlag(boolean flag)
	{
		lock();
		try
		{
			activeLayout().setFlag(flag, true);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Writes through setHeader on the environment, the counterpart of hasHeader.
	 */
	public void setHeaderFlag(boolean header)
	{
		lock();
		try
		{
			this.workbook.setHeader(header);
		}
		finally
		{
			unlock();
		}
	}

	public void setFooterFlag(boolean footer)
	{
		lock();
		try
		{
			this.workbook.setFooter(footer);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets the metrics flag read by isMetricFlag; setCellFlag instead calls setMarked on the same
	 * metrics.
	 */
	public void setMetricFlag(short kind, int index, boolean on)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setFlag(on);
		}
		finally
		{
			unlock();
		}
	}

	public void setMetricVisible(short kind, int index, boolean on)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setVisible(on);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellModel(short kind, int index, ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			cellAt(kind, index).setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * auto is handed to setAmount unchanged; setMetricAmountRaw calls setAmountRaw without it.
	 */
	public void setMetricAmount(short kind, int index, double amount, boolean auto)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setAmount(amount, auto);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Writes the index of the selected CellBase (type code 5), the value getActiveSheetIndex
	 * reads.
	 */
	public void setActiveIndex(int type)
		throws CellException
	{
		lock();
		try
		{
			activeSheet().setIndex(type);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellIndex(short kind, int index, int type)
		throws CellException
	{
		lock();
		try
		{
			cellAt(kind, index).setIndex(type);
		}
		finally
		{
			unlock();
		}
	}

	public void setMetricScale(short kind, int index, double scale)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setScale(scale);
		}
		finally
		{
			unlock();
		}
	}

	public void setMetricAmountRaw(short kind, int index, double amount)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setAmountRaw(amount);
		}
		finally
		{
			unlock();
		}
	}

	public void setMetricRange(short kind, int index, double min, double max)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setRange(min, max);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Marks the cell's metrics through setMarked rather than setting the cell's own flag.
	 * setCellEnabled, setCellVisible and setCellSelected likewise act on the metrics.
	 */
	public void setCellFlag(short kind, int index, boolean on)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setMarked(on);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellEnabled(short kind, int index, boolean on)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setEnabled(on);
		}
		finally
		{
			unlock();
		}
	}

	public void setMetricLocked(short kind, int index, boolean on)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setLocked(on);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellVisible(short kind, int index, boolean on)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setShown(on);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellSelected(short kind, int index, boolean on)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setSelected(on);
		}
		finally
		{
			unlock();
		}
	}

	public void setBandModel(short kind, int index, ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			bandAt(kind, index).setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	public void setActiveSheetFlag(boolean shown)
		throws CellException
	{
		lock();
		try
		{
			activeSheet().setFlag(shown);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Writes the cell's own flag, the one isCellFlag reads, not the metrics' printed state set by
	 * setMetricPrinted.
	 */
	public void setCellPrinted(short kind, int index, boolean shown)
		throws CellException
	{
		lock();
		try
		{
			cellAt(kind, index).setFlag(shown);
		}
		finally
		{
			unlock();
		}
	}

	public void setLayoutMode(int mode)
		throws CellException
	{
		// Validation runs before the lock is taken, so a rejected mode is reported without locking
		// the environment.
		if (!ChartValidator.isValidScale(mode))
			throwBadArgument();
		lock();
		try
		{
			activeLayout().setMode(mode);
		}
		finally
		{
			unlock();
		}
	}

	public void setActiveModel(ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			this.workbook.setActiveModel(model);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Writes the environment's BandRef model, read by getActiveLayoutModel; setLayoutStateModel
	 * writes the LayoutState instead.
	 */
	public void setLayoutModel(ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			activeBand().setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	public void setActiveStyle(short style)
		throws FormatException
	{
		if (!ChartValidator.isValidKind(style))
			throwBadArgument();
		// Checked by isValidKind before locking.
		lock();
		try
		{
			this.workbook.applyStyle(style, true, true);
		}
		finally
		{
			unlock();
		}
	}

	/** Whether the panel that shows the chart shows scroll bars. */
	private boolean showScrollBars = true;

	/** Whether the panel that shows the chart shows sheet tabs. */
	private boolean showTabs = true;

	public void setShowScrollBars(boolean show)
	{
		showScrollBars = show;
	}

	public void setShowTabs(boolean show)
	{
		showTabs = show;
	}

	/**
	 * The environment this facade works on; not taken under the lock.
	 */
	public CellEnvironment getBook()
	{
		return this.workbook;
	}

	/**
	 * Replaces the view that selection-based accessors read. Passing null makes the next
	 * getSheetView build a host-less view.
	 */
	public void setSheetView(ChartSheetView view)
	{
		this.sheetView = view;
	}

	public void setRowModel(int index, ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			labelAtRow(index).setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellModelAt(int series, int point, ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			labelAt(series, point).setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellText(int series, int point, String text, boolean formula)
		throws CellException
	{
		lock();
		try
		{
			labelAt(series, point).getCaptionEditor().setText(text, formula);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Checked with isValidIndex before locking. The style then goes to the series at (series,
	 * point), not to its label.
	 */
	public void setCellStyle(int series, int point, int style)
		throws CellException
	{
		if (!ChartValidator.isValidIndex(style))
			throwBadArgument();
		lock();
		try
		{
			seriesAt(series, point).setStyle(style);
		}
		finally
		{
			unlock();
		}
	}

	public void setSeriesModel(int series, int point, ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			seriesAt(series, point).setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	public void setAllModels(ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			// Applies the model to the element of each label in the active layout, in index order,
			// casting each entry to LabelEntry. With no labels, nothing changes.
			NodeArray labels = activeLayout().getLabels();
			for (int i = 0; i < labels.size(); i++)
			{
				LabelEntry label = (LabelEntry)labels.get(i);
				label.getElement().setModel(model);
			}
		}
		finally
		{
			unlock();
		}
	}

	public void setAllFlags(boolean shown)
	{
		lock();
		try
		{
			// Same walk as setAllModels, setting each label element's flag.
			NodeArray labels = activeLayout().getLabels();
			for (int i = 0; i < labels.size(); i++)
			{
				LabelEntry label = (LabelEntry)labels.get(i);
				label.getElement().setFlag(shown);
			}
		}
		finally
		{
			unlock();
		}
	}

	public void setSelectedModel(ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			activeGroup().setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Checked with isValidMarker before locking, then applied to the environment's group object.
	 */
	public void setSelectedType(short type)
		throws CellException
	{
		if (!ChartValidator.isValidMarker(type))
			throwBadArgument();
		lock();
		try
		{
			activeGroup().setType(type);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Makes no validation or selection check; writes the group flag that isSelectionFlag reads.
	 */
	public void setSelectedFlag(boolean flag)
	{
		lock();
		try
		{
			activeGroup().setFlag(flag);
		}
		finally
		{
			unlock();
		}
	}

	public void setMetricPrinted(short kind, int index, boolean on)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setPrinted(on);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Overload of setCellStyle(int, int, int), chosen by argument types: this one sets the cell's
	 * primary element model, and the other sets a series style.
	 */
	public void setCellStyle(short kind, int index, ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			cellAt(kind, index).getPrimaryElement().setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Requires the selection to carry type code 5; writes the primary element flag.
	 */
	public void setSheetLocked(boolean shown)
		throws CellException
	{
		lock();
		try
		{
			activeSheet().getPrimaryElement().setFlag(shown);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellLocked(short kind, int index, boolean shown)
		throws CellException
	{
		lock();
		try
		{
			cellAt(kind, index).getPrimaryElement().setFlag(shown);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets the secondary element's model, read by getCellAltModel.
	 */
	public void setCellLabel(short kind, int index, ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			cellAt(kind, index).getSecondaryElement().setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	public void setSheetHidden(boolean shown)
		throws CellException
	{
		lock();
		try
		{
			activeSheet().getSecondaryElement().setFlag(shown);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellHidden(short kind, int index, boolean shown)
		throws CellException
	{
		lock();
		try
		{
			cellAt(kind, index).getSecondaryElement().setFlag(shown);
		}
		finally
		{
			unlock();
		}
	}

	public void setLayoutOption(boolean option)
	{
		lock();
		try
		{
			activeLayout().setOption(option);
		}
		finally
		{
			unlock();
		}
	}

	public void setLayoutStateModel(ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			activeLayout().setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	public void setLayoutEnabled(boolean enabled)
	{
		lock();
		try
		{
			activeLayout().setEnabled(enabled);
		}
		finally
		{
			unlock();
		}
	}

	public void setLayoutIndex(int index)
		throws CellException
	{
		if (!ChartValidator.isValidLevel(index))
			throwBadArgument();
		lock();
		try
		{
			activeLayout().setLayoutIndex(index);
		}
		finally
		{
			unlock();
		}
	}

	public void setRowsModel(int index, ChartModel model)
		throws CellException
	{
		lock();
		try
		{
			rowsAt(index).setModel(model);
		}
		finally
		{
			unlock();
		}
	}

	public void setRowsType(short type)
		throws CellException
	{
		lock();
		try
		{
			CellRows rows = activeRows();
			// Unlike the ChartValidator checks, this type is validated inside the lock because the
			// check needs the CellRows instance. A rejected type throws before setType, and
			// finally still unlocks.
			if (!rows.isValidType(type))
				throwBadArgument();
			rows.setType(type);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Same check as setRowsType, on the rows at index instead of the selection.
	 */
	public void setRowType(int index, short type)
		throws CellException
	{
		lock();
		try
		{
			CellRows rows = rowsAt(index);
			if (!rows.isValidType(type))
				throwBadArgument();
			rows.setType(type);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * count is passed through as given, unlike the ChartValidator-checked setters.
	 */
	public void setRowCount(int index, int count)
		throws CellException
	{
		lock();
		try
		{
			rowsAt(index).setCount(count);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * isValidDegrees is the check applied to the band index before locking.
	 */
	public void setBandIndex(int index)
		throws CellException
	{
		if (!ChartValidator.isValidDegrees(index))
			throwBadArgument();
		lock();
		try
		{
			activeLayout().setBandIndex(index);
		}
		finally
		{
			unlock();
		}
	}

	public void setMetricCount(short kind, int index, int count)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setCount(count);
		}
		finally
		{
			unlock();
		}
	}

	public void setMetricSize(short kind, int index, int size)
		throws CellException
	{
		lock();
		try
		{
			metricsAt(kind, index).setSize(size);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Writes the selected sheet item's type, not the metrics type that getActiveType reads.
	 */
	public void setActiveType(short type)
		throws CellException
	{
		lock();
		try
		{
			activeSheet().setType(type);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellType(short kind, int index, short type)
		throws CellException
	{
		lock();
		try
		{
			cellAt(kind, index).setType(type);
		}
		finally
		{
			unlock();
		}
	}

	public void setCellAlign(short kind, int index, short shadeCode)
		throws CellException
	{
		lock();
		try
		{
			cellAt(kind, index).getAlignment().setShadeCode(shadeCode);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Takes a percent, checked with isValidPercentScale before locking, and passes it to
	 * setScalePercent. setLayoutCollapsed is the separate boolean toggle.
	 */
	public void setBandCollapsed(int percent)
		throws CellException
	{
		if (!ChartValidator.isValidPercentScale(percent))
			throwBadArgument();
		lock();
		try
		{
			activeLayout().setScalePercent(percent, true);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Boolean counterpart read by isActiveCollapsed.
	 */
	public void setLayoutCollapsed(boolean collapsed)
	{
		lock();
		try
		{
			activeLayout().setCollapsed(collapsed);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Takes the sheet view's selection and casts its item to CellBase after checking that its type
	 * code equals 5. Any other code goes to throwInvalidSelection.
	 */
	private CellBase activeSheet()
		throws CellException
	{
		BandVisitor selection = activeSelection();
		if (selection.getTypeCode() != 5)
			throwInvalidSelection();
		return (CellBase)selection.getItem();
	}

	/**
	 * Accepts two type codes, 12 and 10, and casts both to DataLabel.
	 */
	private DataLabel activeChart()
		throws CellException
	{
		BandVisitor selection = activeSelection();
		short typeCode = selection.getTypeCode();
		if ((typeCode != 12) && (typeCode != 10))
			throwInvalidSelection();
		return (DataLabel)selection.getItem();
	}

	/**
	 * Type code 11 selects a ChartSeries.
	 */
	private ChartSeries activeCell()
		throws CellException
	{
		BandVisitor selection = activeSelection();
		if (selection.getTypeCode() != 11)
			throwInvalidSelection();
		return (ChartSeries)selection.getItem();
	}

	/**
	 * Goes through activeSheet's type code check before reading the metrics.
	 */
	private BandMetrics activeContent()
		throws CellException
	{
		return activeSheet().getMetrics();
	}

	/**
	 * Type code 9 selects CellRows.
	 */
	private CellRows activeRows()
		throws CellException
	{
		BandVisitor selection = activeSelection();
		if (selection.getTypeCode() != 9)
			throwInvalidSelection();
		return (CellRows)selection.getItem();
	}

	/**
	 * Every (kind, index) accessor resolves its target through this lookup, directly or via
	 * metricsAt and bandAt.
	 */
	private CellBase cellAt(short kind, int index)
		throws CellException
	{
		return this.workbook.getCell(kind, index);
	}

	private BandRef bandAt(short kind, int index)
		throws CellException
	{
		return cellAt(kind, index).getBandRef();
	}

	private DataLabel labelAtRow(int index)
		throws CellException
	{
		return rowsAt(index).getLabel();
	}

	private DataLabel labelAt(int series, int point)
		throws CellException
	{
		return seriesAt(series, point).getLabel();
	}

	/**
	 * Every (series, point) accessor goes through here, directly or via labelAt.
	 */
	private ChartSeries seriesAt(int series, int point)
		throws CellException
	{
		return this.workbook.getSeries(series, point);
	}

	/**
	 * Reads the environment's group directly, independent of the sheet view's selection.
	 */
	private GroupDrawingObject activeGroup()
	{
		return this.workbook.getGroup();
	}

	private LayoutState activeLayout()
	{
		return this.workbook.getLayoutState();
	}

	private BandMetrics metricsAt(short kind, int index)
		throws CellException
	{
		return cellAt(kind, index).getMetrics();
	}

	/**
	 * Goes through getSheetView, so a selection accessor called with no view creates the host-less
	 * view first.
	 */
	private BandVisitor activeSelection()
	{
		return getSheetView().getSelection();
	}

	/**
	 * Looks rows up by index, unlike activeRows, which needs type code 9 in the selection.
	 */
	private CellRows rowsAt(int index)
		throws CellException
	{
		return this.workbook.getRows(index);
	}

	/**
	 * The environment's own BandRef, unlike bandAt, which reads one from a cell.
	 */
	private BandRef activeBand()
	{
		return this.workbook.getBandRef();
	}

	private static void throwBadArgument()
		throws FormatException
	{
		BaseComposite.throwBadArgument();
	}

	private static void throwInvalidSelection()
		throws CellException
	{
		BaseComposite.throwInvalidSelection();
	}
}
