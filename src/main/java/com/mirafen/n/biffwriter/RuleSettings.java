/*
 * Keeps a sheet record's formatting kind and the rule object built for it, plus changed, visible
 * and text settings. Every call to setKind replaces the rule with a new layer object chosen by the
 * kind, so rule and kind stay in step. The constructor starts at kind 0 through reset, so a rule
 * is present from the start. Most mode queries are derived from the kind or read straight from the
 * sheet record.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;
import com.mirafen.n.layers.BorderLayerOne;
import com.mirafen.n.layers.BorderLayerTwo;
import com.mirafen.n.layers.BorderedLayer;
import com.mirafen.n.layers.ItemLayer;
import com.mirafen.sheet.biffwriter.layers.Kind11Layer;
import com.mirafen.sheet.biffwriter.layers.Kind12Layer;
import com.mirafen.sheet.biffwriter.layers.Kind13Layer;
import com.mirafen.sheet.biffwriter.layers.Kind14Layer;
import com.mirafen.sheet.biffwriter.layers.Kind15Layer;
import com.mirafen.sheet.biffwriter.layers.Kind16Layer;
import com.mirafen.sheet.biffwriter.layers.Kind17Layer;
import com.mirafen.sheet.biffwriter.layers.Kind18Layer;
import com.mirafen.sheet.biffwriter.layers.Kind19Layer;
import com.mirafen.sheet.biffwriter.layers.Kind20Layer;
import com.mirafen.sheet.biffwriter.layers.Kind2Layer;
import com.mirafen.sheet.biffwriter.layers.Kind3Layer;
import com.mirafen.sheet.biffwriter.layers.Kind4Layer;
import com.mirafen.sheet.biffwriter.layers.Kind5Layer;
import com.mirafen.sheet.biffwriter.layers.Kind6Layer;
import com.mirafen.sheet.biffwriter.layers.Kind7Layer;
import com.mirafen.sheet.biffwriter.layers.Kind8Layer;
import com.mirafen.sheet.biffwriter.layers.Kind9Layer;
import com.mirafen.n.layers.SimpleGridLayer;
import com.mirafen.sheet.biffwriter.layers.TextOptionLayer;

/**
 * Holds the rule kind of a sheet record and the rule object made for it.
 * Kinds 1 to 10 and 11 to 20 form two groups, 21 is the custom kind and
 * any other value selects the default rule.
 */
public class RuleSettings
    extends Composite
{
    /**
     * Never null after construction, and replaced on every setKind call.
     */
    private FormatBase rule;
    private boolean changed;
    private boolean locked;
    private boolean visible;
    private short kind;
    /**
     * True only for kind 0; other unknown kinds still get the default rule but leave this false.
     */
    private boolean isDefaultKind;
    private String text;
    private final SheetRecord sheet;

    RuleSettings(SheetRecord sheet)
    {
        this.sheet = sheet;
        changed = false;
        locked = false;
        visible = true;
        text = null;

        // Sets kind 0, which also builds the default rule, so methods that read the rule can be
        // called straight away.
        reset();
    }

    @Override
    public Copyable newInstance(EvalContext copyinfo)
    {
        // The copy is tied to the copied sheet record obtained through the copy context.
        return new RuleSettings((SheetRecord)sheet.getCopy(copyinfo));
    }

    @Override
    public void copy(CellSink source, EvalContext copyinfo)
    {
        RuleSettings other = (RuleSettings)source;
        changed = other.changed;
        locked = other.locked;
        visible = other.visible;
        // setKind builds a new rule for the source's kind instead of taking over the source's rule
        // object.
        setKind(other.kind);
        isDefaultKind = other.isDefaultKind;
        text = other.text;
        super.copy(source, copyinfo);
    }

    public SheetRecord getSheet()
    {
        return sheet;
    }

    public int getRowCount()
    {
        return sheet.getRowCount();
    }

    public PivotField getCell(int col)
    {
        return sheet.getField(col);
    }

    public boolean isCellLocked(int col)
    {
        return sheet.getField(col).isLocked();
    }

    protected boolean isRuleValid()
    {
        // Delegates to the current rule, which reset has already created.
        return rule.isValid();
    }

    protected boolean isRuleComplete()
    {
        return rule.isComplete();
    }

    protected FormatBase.Placement getRuleOptions()
    {
        return rule.getPlacement();
    }

    protected void setChanged(boolean changed)
    {
        this.changed = changed;
    }

    protected void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    protected boolean isLocked()
    {
        return locked;
    }

    protected boolean isVisible()
    {
        return visible;
    }

    protected void setKind(short aConditionType)
    {
        kind = aConditionType;
        // Kind 0 is the only value that marks the default. For example, kind 22 or -1 picks the
        // default rule through the default branch, but isDefault stays false.
        isDefaultKind = (kind == 0);

        // Each kind from 1 to 21 has its own factory, and any other value falls to
        // createDefaultRule.
        switch (kind)
        {
            case 1:
                rule = createKind1Rule();
                break;

            case 2:
                rule = createKind2Rule();
                break;

            case 3:
                rule = createKind3Rule();
                break;

            case 4:
                rule = createKind4Rule();
                break;

            case 5:
                rule = createKind5Rule();
                break;

            case 6:
                rule = createKind6Rule();
                break;

            case 7:
                rule = createKind7Rule();
                break;
            case 8:
                rule = createKind8Rule();
                break;

            case 9:
                rule = createKind9Rule();
                break;

            case 10:
                rule = createKind10Rule();
                break;

            case 11:
                rule = createKind11Rule();
                break;

            case 12:
                rule = createKind12Rule();
                break;

            case 13:
                rule = createKind13Rule();
                break;

            case 14:
                rule = createKind14Rule();
                break;

            case 15:
                rule = createKind15Rule();
                break;

            case 16:
                rule = createKind16Rule();
                break;

            case 17:
                rule = createKind17Rule();
                break;

            case 18:
                rule = createKind18Rule();
                break;

            case 19:
                rule = createKind19Rule();
                break;

            case 20:
                rule = createKind20Rule();
                break;

            case 21:
                rule = createCustomRule();
                break;

            default:
                rule = createDefaultRule();
                break;
        }
    }

    protected short getKind()
    {
        return kind;
    }

    protected void reset()
    {
        setKind((short)0);
    }

    public boolean isDefault()
    {
        return isDefaultKind;
    }

    protected boolean isCustomKind()
    {
        return (kind == 21);
    }

    protected boolean isDateKind()
    {
        // Kinds 11 to 20 inclusive. isNumberKind covers 1 to 10, so the two never overlap, and
        // both are false for 0 and 21.
        return (kind >= 11) &&
            (kind <= 20);
    }

    protected boolean isNumberKind()
    {
        return (kind >= 1) &&
            (kind <= 10);
    }

    /** Table formats (kinds 11 to 20) draw a grid; report formats (1 to 10) an outline. */
    public boolean isGridMode()
    {
        return isDateKind();
    }

    public boolean isOutlineMode()
    {
        // Covers kinds 1 to 10, so it is never true at the same time as grid mode.
        return isNumberKind();
    }

    /** The default kind formats nothing. */
    public boolean isPlainMode()
    {
        return isDefaultKind;
    }

    public boolean isNoAutoFormat()
    {
        // Same test as isPlainMode.
        return isDefaultKind;
    }

    public int getAutoFormatIndex()
    {
        // The raw kind widened from short, where 0 stands for the default kind.
        return kind;
    }

    public boolean hasCustomFormat()
    {
        return isCustomKind();
    }

    /** Field or item labels repeat on printed pages. */
    public boolean isPrintTitles()
    {
        return sheet.isFieldPrintTitles() || sheet.isItemPrintTitles();
    }

    /** Items are laid out in outline form. */
    public boolean isLineMode()
    {
        return sheet.isOutline();
    }

    public String getGrandTotalName()
    {
        return sheet.getGrandTotalCaption();
    }

    protected void setText(String keyword)
    {
        text = keyword;
    }

    protected String getText()
    {
        return text;
    }

    protected StyleBase getRule()
    {
        // The field is declared as FormatBase and is returned here as its StyleBase supertype.
        return rule;
    }

    protected StyleBase createFormatOption()
    {
        // Each call builds a new layer over the sheet's format table and layout; nothing is
        // cached.
        return new BorderedLayer(this, sheet.getFormatTable(),
            sheet.getLayout());
    }

    protected StyleBase createTextOption()
    {
        // Builds a new layer on every call, as createFormatOption does.
        return new TextOptionLayer(this);
    }

    private FormatBase createDefaultRule()
    {
        return new ItemLayer(this);
    }

    private FormatBase createCustomRule()
    {
        return new SimpleGridLayer(this);
    }

    /**
     * Kinds 1 and 10 use the BorderLayer classes, while kinds 2 to 9 and 11 to 20 use the matching
     * KindN layer classes.
     */
    private FormatBase createKind1Rule()
    {
        return new BorderLayerOne(this);
    }

    private FormatBase createKind2Rule()
    {
        return new Kind2Layer(this);
    }

    private FormatBase createKind3Rule()
    {
        return new Kind3Layer(this);
    }

    private FormatBase createKind4Rule()
    {
        return new Kind4Layer(this);
    }

    private FormatBase createKind5Rule()
    {
        return new Kind5Layer(this);
    }

    private FormatBase createKind6Rule()
    {
        return new Kind6Layer(this);
    }

    private FormatBase createKind7Rule()
    {
        return new Kind7Layer(this);
    }

    private FormatBase createKind8Rule()
    {
        return new Kind8Layer(this);
    }

    private FormatBase createKind9Rule()
    {
        return new Kind9Layer(this);
    }

    private FormatBase createKind10Rule()
    {
        return new BorderLayerTwo(this);
    }

    private FormatBase createKind11Rule()
    {
        return new Kind11Layer(this);
    }

    private FormatBase createKind12Rule()
    {
        return new Kind12Layer(this);
    }

    private FormatBase createKind13Rule()
    {
        return new Kind13Layer(this);
    }

    private FormatBase createKind14Rule()
    {
        return new Kind14Layer(this);
    }

    private FormatBase createKind15Rule()
    {
        return new Kind15Layer(this);
    }

    private FormatBase createKind16Rule()
    {
        return new Kind16Layer(this);
    }

    private FormatBase createKind17Rule()
    {
        return new Kind17Layer(this);
    }

    private FormatBase createKind18Rule()
    {
        return new Kind18Layer(this);
    }

    private FormatBase createKind19Rule()
    {
        return new Kind19Layer(this);
    }

    private FormatBase createKind20Rule()
    {
        return new Kind20Layer(this);
    }
}
