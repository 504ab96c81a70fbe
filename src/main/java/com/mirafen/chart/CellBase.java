package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ObjectStore;
import com.mirafen.core.TrialSortedList;
import com.mirafen.core.CellSink;

import java.util.ArrayList;

/**
 * Base for chart cells. The content's type code selects which content class is held, and the
 * plot-state list grows on demand.
 */
public abstract class CellBase extends FormattedCell
{
    public Pattern pattern;
    public DrawingObject fontSet;
    public BandMetrics content;
    public BandBorder rightBorder;
    public BandBorder leftBorder;
    public ChartSubobject topBorder;
    public ChartSubobject bottomBorder;
    private ObjectStore cellList;

    CellRange sheet;
    boolean enabled;


    CellBase(CellRange sheet)
    {
        this.sheet = sheet;
        // This runs before any subclass constructor body, so overrides can rely only on CellBase
        // state such as sheet, set just above.
        initState();
        content.init();
        fontSet = new BandView(getContext());
        pattern = new Pattern(this);
        rightBorder = new BandBorder(this);
        leftBorder = new BandBorder(this);
        topBorder = new ChartSubobject(this);
        bottomBorder = new ChartSubobject(this);
        cellList = new ObjectStore(PlotState.class);

    }

    /**
     * Unlike the other constructor, no parts are built here; copyBase assigns them from the
     * source.
     */
    protected CellBase(CellBase other, EvalContext context)
    {
        super(other, context);
    }

    @Override
    public void copyBase(CellSink value, EvalContext context)
    {
        CellBase source = (CellBase) value;

        // Owned parts go through copyOf. The sheet goes through copyReference, and only after the
        // base copy.
        this.cellList = (ObjectStore) ChartValidator.copyOf(source.cellList, context);
        this.rightBorder = (BandBorder) ChartValidator.copyOf(source.rightBorder, context);
        this.leftBorder = (BandBorder) ChartValidator.copyOf(source.leftBorder, context);
        this.topBorder = (ChartSubobject) ChartValidator.copyOf(source.topBorder, context);
        this.bottomBorder = (ChartSubobject) ChartValidator.copyOf(source.bottomBorder, context);
        this.pattern = (Pattern) ChartValidator.copyOf(source.pattern, context);
        this.fontSet = (BandView) ChartValidator.copyOf(source.fontSet, context);
        this.content = (BandMetrics) ChartValidator.copyOf(source.content, context);
        this.enabled = source.enabled;

        super.copyBase(source, context);
        this.sheet = (CellRange) ChartValidator.copyReference(source.sheet, context);

    }

    public abstract void initState();

    public abstract boolean isFirstStateClear();

    public abstract int isSecondStateClear();

    public abstract double getPrimary(boolean x);

    public abstract double getSecondary(boolean x);

    public abstract short getCellType();

    public abstract boolean isEmpty();

    public boolean hasFormat()
    {
        return getSheetRef().hasFormat();
    }

    public boolean isSheetEnabled()
    {
        return sheet.isEnabled();
    }

    public PlotState getCell(int nIndex)
    {
        return getOrCreateCell(nIndex);
    }

    /**
     * An index past the end grows the list to nIndex + 1, filling new slots with reset PlotStates.
     * With 2 cells, asking for index 4 adds slots 2, 3 and 4.
     */
    public PlotState getOrCreateCell(int nIndex)
    {
        if (nIndex >= getCellCount())
        {
            ensureCellCount(nIndex + 1);
        }
        return (PlotState) cellList.get(nIndex);
    }

    public int getCellCount()
    {
        return cellList.size();
    }

    public void ensureCellCount(int nCount)
    {
        int nOldCount = getCellCount();
        // The fill loop only runs when nCount is above the old count.
        if (nOldCount != nCount)
        {
            cellList.setSize(nCount, true);
            for (int i = nOldCount; i < nCount; i++)
            {
                cellList.add(i, createCell());
            }
        }
    }

    private PlotState createCell()
    {
        PlotState cell = new PlotState(this);
        cell.reset();
        return cell;
    }

    /**
     * Share of the plot the band of this axis takes next to the bands of the other axis groups;
     * every axis takes an equal share.
     */
    private int weight = 1;

    public int getWeight()
    {
        return weight;
    }

    public DrawingObject getFontSet()
    {
        return fontSet;
    }

    public int getLevel()
    {
        return 1;
    }

    public FormattedCell getTopBorder()
    {
        return topBorder;
    }

    public FormattedCell getBottomBorder()
    {
        return bottomBorder;
    }

    public BandBorder getRightBorder()
    {
        return rightBorder;
    }

    public BandBorder getLeftBorder()
    {
        return leftBorder;
    }

    public BandMetrics getContent()
    {
        return content;
    }

    public short getTypeCode()
    {
        return content.getCellType();
    }

    public ZoomLevel getContentY()
    {
        return (ZoomLevel) content;
    }

    public RangeCell getContentBP()
    {
        return (RangeCell) content;
    }

    public ShapeCell getContentBX()
    {
        return (ShapeCell) content;
    }

    public CharCell getContentCH()
    {
        return (CharCell) content;
    }

    public PatternHolder getPattern()
    {
        return pattern;
    }

    /**
     * Needs both the enabled flag, returned by isEnabled, and a ready format.
     */
    public boolean isRendered()
    {
        return isEnabled() && format.isReady();
    }

    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Shown unless the axis is deleted (c:delete), as the reader keeps it on the axis.
     */
    public boolean isShown()
    {
        return axisModel().isVisible();
    }

    /**
     * The second state as isSecondStateClear gives it; getSizeInto reports it beside the cell type.
     */
    public int getSecondState()
    {
        return isSecondStateClear();
    }

    public boolean isTypeY()
    {
        return getTypeCode() == 0;
    }

    public boolean isTypeBP()
    {
        return getTypeCode() == 3;
    }

    public boolean isTypeBX()
    {
        return getTypeCode() == 2;
    }

    public boolean isTypeCH()
    {
        return getTypeCode() == 1;
    }

    @Override
    public boolean isEnabled()
    {
        return this.enabled;
    }

    @Override
    public void setEnabled(boolean on)
    {
        // Only a real change marks the cell dirty. Turning the flag on also commits a pending
        // format.
        if (this.enabled != on)
        {
            this.enabled = on;
            if (on && format.isPending())
            {
                format.commit();
            }
            setDirty(true);
        }
    }

    public void setType(short nType)
    {
        if (getTypeCode() != nType)
        {
            // Only codes 0, 1, 2 and 3 build new content. Any other code keeps the current content
            // and just re-inits it.
            switch (nType)
            {
                case 0:
                    content = new ZoomLevel(this);
                    break;
                case 1:
                    content = new CharCell(this);
                    break;
                case 2:
                    content = new ShapeCell(this);
                    break;
                case 3:
                    content = new RangeCell(this);
                    break;
            }
            content.init();
        }
    }

    /**
     * The base class rejects level access; only overriding subclasses support levels.
     */
    public int getLevelChecked() throws CellException
    {
        return throwInvalidObjectTypeInt();
    }

    /**
     * The level as getLevelChecked() gives it; a cell without levels gives 0 when quiet is set.
     */
    public int getLevelChecked(boolean quiet)
    {
        try
        {
            return getLevelChecked();
        }
        catch (CellException e)
        {
            if (quiet)
            {
                return 0;
            }
            throw new IllegalStateException(e);
        }
    }

    public void setLevel(int level) throws CellException
    {
        throwInvalidObjectType();
    }

    public void setCellType(short nType) throws CellException
    {
        // Unlike the subclass overrides, this version neither validates the type nor marks the
        // cell dirty.
        if (nType != getTypeCode())
        {
            setType(nType);
        }
    }

    void visitCells(AnchorVisitor visitor)
    {
        int nCount = getCellCount();
        for (int i = 0; i < nCount; i++)
        {
            // The index stays below the count, so the lookup never grows the list.
            visitor.visit(getOrCreateCell(i).handler);
        }
    }

    /**
     * A descending sort order shows the axis reversed.
     */
    void applySortOrder(SortOrder sortOrder)
    {
        this.content.setReversed(sortOrder.isDescending());
    }

    void collectCells(ArrayList lst)
    {
        int nCount = getCellCount();
        for (int i = 0; i < nCount; i++)
        {
            lst.add(getOrCreateCell(i).handler);
        }
    }

    void copyState(TrialSortedList list)
    {
        this.fontSet.collectCell(list);
        this.pattern.copy(list);
    }

    void flushBorders()
    {
        this.fontSet.flush();
        this.pattern.flush();
    }

    @Override
    final CellEnvironment getContext()
    {
        return getSheetRef().context;
    }

    final SheetAccess getSheetSpan()
    {
        return getContext().getSheetAccess();
    }

    final CellStore getSheetRef()
    {
        return sheet.getStore();
    }

    @Override
    void reset()
    {
        this.enabled = true;
        this.format.setPending(false);
        this.fontSet.initialize(true, true);
        this.fontSet.context.setDefault(true);
        this.topBorder.reset();
        this.bottomBorder.reset();
        this.rightBorder.reset();
        this.leftBorder.reset();
        // The list is emptied before initState so no old plot states outlive the reset.
        this.cellList.setSize(0, true);

        this.pattern.resetState(true, true);

        // initState has to run before content.init so the content matches the subclass's type.
        initState();
        this.content.init();
    }

    @Override
    void onDestroy()
    {
        setDirty(false);
    }

    void setDirty(boolean nFlags)
    {
        setFlags(3, nFlags);
    }

    void setProtected(boolean nFlags)
    {
        setFlags(1536, nFlags);
    }

    /**
     * Dirty sends mode 3 and protected sends 1536 (0x600). A true flag adds 0x800, so
     * setDirty(true) sends 0x803 and setDirty(false) sends 3.
     */
    void setFlags(int nMode, boolean nFlags)
    {
        if (nFlags)
        {
            nMode |= 0x800;
        }
        getContext().markChanged(nMode);
    }

    void detachBorders()
    {
        this.fontSet.detach();
        this.pattern.detach();
    }

    void attachBorders()
    {
        this.fontSet.attach();
        this.pattern.attach();
    }

    @Override
    void applyState(ChartModel chart)
    {
        this.fontSet.apply(chart);
        chart.chartFormat.setVisible(false);
        chart.addEntry(this.content.getHeader());
        chart.addEntry(this.content.getEntry(0));
        super.applyState(chart);

    }

    @Override
    void saveState(ChartModel chart)
    {
        this.fontSet.save(chart);
        super.saveState(chart);
    }

    void refreshBorders(boolean redraw)
    {
        // Does nothing unless redraw is true.
        if (!redraw)
        {
            return;
        }
        // Text cells reset a custom right-border color; other types reset an automatic one.
        if (this.isTypeCH())
        {
            if (this.rightBorder.isCustom())
            {
                this.rightBorder.resetColor();
            }
        }
        else
        {
            if (this.rightBorder.isAuto())
            {
                this.rightBorder.resetColor();
            }
        }
    }

    void onTypeChanged(short oldType, short newType, boolean before)
    {
        // Types 11 and 12 drop the right border's custom color and both side styles. Other types
        // leave the borders as they are.
        switch (newType)
        {
            case 11:
            case 12:
                if (this.rightBorder.isCustom())
                {
                    this.rightBorder.resetColor();
                }
                if (this.rightBorder.hasStyle())
                {
                    this.rightBorder.clearStyle();
                }
                if (this.leftBorder.hasStyle())
                {
                    this.leftBorder.clearStyle();
                }
                break;
            default:
                break;
        }
    }

    public CellRange getOwnerSheet()
    {
        return sheet;
    }

    public void setRightStyle(short style)
    {
        rightBorder.style = style;
    }

    public void setLeftStyle(short style)
    {
        leftBorder.style = style;
    }

    public void setRightAlt(short altStyle)
    {
        rightBorder.altStyle = altStyle;
    }

    public ZoomLevel getZoomLevel()
    {
        return getContentY();
    }

    public RangeCell getRangeCell()
    {
        return getContentBP();
    }

    public ShapeCell getShapeCell()
    {
        return getContentBX();
    }

    public CharCell getCharCell()
    {
        return getContentCH();
    }

    /**
     * null in either override field means no override is set.
     */
    private Boolean lockOverrideField = null;

    public void setVisibleOverride(Boolean value)
    {
        lockOverrideField = value;
    }

    public Boolean getVisibleOverride()
    {
        return lockOverrideField;
    }

    private Boolean visibleOverride = null;

    public void setLockOverride(Boolean value)
    {
        visibleOverride = value;
    }

    public Boolean getLockOverride()
    {
        return visibleOverride;
    }


    private final class CellModeListener extends DrawingObject.CellAction implements CellListener
    {
        public void setMode(short mode)
        {
            CellBase.this.rightBorder.style = mode;
        }

        @Override
        public void activate()
        {
            // Activation sets the right-border style to 2, then toggles a GrayStyle that has no
            // anchor.
            setMode((short) 2);
            CellBase.this.createToggle((CellAnchor) null).apply();
        }

        private CellModeListener(CellAnchor anchor)
        {
            super(fontSet, format, anchor);
        }
    }


    public CellListener createListener(CellAnchor anchor)
    {
        return new CellModeListener(anchor);
    }

    @Override
    public Toggleable createToggle(CellAnchor anchor)
    {
        return new GrayStyle(anchor);
    }

    private class GrayStyle extends FormattedCell.CellAction
    {
        protected GrayStyle(CellAnchor anchor)
        {
            super(anchor);
        }

        /**
         * 8421504 is 0x808080, which is 128 in each of red, green and blue.
         */
        @Override
        protected int getValue()
        {
            // gray as 0xRRGGBB
            return 8421504;
        }
    }

    // ----- the axis settings of an axis cell, kept on the axis its range's reader fills -----

    private Axis axisModel()
    {
        return getOwnerSheet().axisOf(this);
    }

    public ValueAxis getValueAxis()
    {
        return axisModel().getValueScale();
    }

    public DateAxis getDateAxis()
    {
        return axisModel().getDateScale();
    }

    public CategoryAxis getCategoryScale()
    {
        return axisModel().getCategoryScale();
    }

    public FormattedCell getMajorGridlines()
    {
        return axisModel().getMajorGridlines();
    }

    public FormattedCell getMinorGridlines()
    {
        return axisModel().getMinorGridlines();
    }

    public ChartTitle getTitle()
    {
        return axisModel().getTitle();
    }

    /** The labels' text format: font, number format and layout. */
    public DrawingObject getLabelFormat()
    {
        return axisModel().getDrawing();
    }

    public CellAlignment getAlignment()
    {
        return axisModel().getAlignment();
    }

    public CellLabelled resolve(CellAnchor anchor)
    {
        return axisModel().getText(anchor);
    }

    public Axis.Ticks getMajorTicks()
    {
        return axisModel().getMajorTicks();
    }

    public Axis.Ticks getMinorTicks()
    {
        return axisModel().getMinorTicks();
    }

    public Boolean getAuto()
    {
        return axisModel().getAuto();
    }

    public Boolean getNoMultiLevelLabels()
    {
        return axisModel().getNoMultiLevelLabels();
    }

    /** The axis stands upright (c:axPos "l"): value axes of column charts, category axes of bar charts. */
    public boolean isOpposite()
    {
        return axisModel().isVertical();
    }

    // ----- the axis as the chart API edits it -----

    private BandRef bandRef;

    /** The format of the axis as a model to edit through the chart API (see createModel). */
    public ChartModel getModel()
    {
        return createModel();
    }

    /** Takes the format of the axis from an edited model (see saveTo). */
    public void setModel(ChartModel model) throws CellException
    {
        saveTo(model);
    }

    /** The axis is shown: isEnabled reports the enabled state that reset turns on. */
    public boolean getFlag()
    {
        return isEnabled();
    }

    public void setFlag(boolean shown)
    {
        setEnabled(shown);
    }

    /** The kind of scale the axis has (its content type code). */
    public int getIndex()
    {
        return getTypeCode();
    }

    public void setIndex(int type) throws CellException
    {
        setCellType((short) type);
    }

    /** The scale of the axis. */
    public BandMetrics getMetrics()
    {
        return content;
    }

    /** The major gridlines of the axis. */
    public ChartSubobject getPrimaryElement()
    {
        return topBorder;
    }

    /** The minor gridlines of the axis. */
    public ChartSubobject getSecondaryElement()
    {
        return bottomBorder;
    }

    /** The chart model attached to the band of the axis. */
    public BandRef getBandRef()
    {
        if (bandRef == null)
        {
            bandRef = new BandRef();
        }
        return bandRef;
    }

    // ----- the axis while its range updates (see CellRange.setLocked / unlockRange) -----

    /** The lock its range takes while the axis ranges are updated; unlock releases it. */
    public final AxisModel model = new AxisModel();

    public static final class AxisModel
    {
        public final Lock lock = new Lock();

        public void unlock()
        {
            lock.setLocked(false);
        }
    }

    public static final class Lock
    {
        private boolean locked;

        public boolean isLocked()
        {
            return locked;
        }

        public void setLocked(boolean locked)
        {
            this.locked = locked;
        }
    }

    void clearLocks()
    {
        model.unlock();
    }

    /** The scale is worked out again from its current bounds. */
    void rebuild()
    {
        content.refresh();
    }

    /** The scale must be worked out again before it is used. */
    void invalidate()
    {
        content.setValid(false);
    }

    /**
     * The series the axis shows: the first active series of the axis group (range) of this cell,
     * or null when the group has none.
     */
    public CellRows getData()
    {
        ChartPlot plot = sheet.getOwnerSheet();
        for (int i = 0; i < plot.getRowCount(); i++)
        {
            CellRows row = plot.getRow(i);
            if (row.isActive() && row.getRangeIndex() == sheet.getFlags())
            {
                return row;
            }
        }
        return null;
    }

    /** The rgb of the axis format's colour that Band.render fills the band with; white without one. */
    public int getColorIndex()
    {
        com.mirafen.border.PaletteColor color = format.getColor();
        return color == null ? 0xFFFFFF : color.getRgb();
    }

    /**
     * Whether the band of this axis is laid out up the plot (BandFrame: selected / fillsCell): the
     * value axis of an upright chart, or the category and series axes of a horizontal bar chart
     * (chart type 4, which SeriesCollection draws transposed).
     */
    public boolean isHorizontal()
    {
        CellRows data = getData();
        boolean transposed = data != null && data.getChartType() == 4;
        return this == sheet.getYAxis() ? !transposed : transposed;
    }
}
