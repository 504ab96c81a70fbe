package com.mirafen.chart;

import com.mirafen.border.CellContent;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

/**
 * Area format of a chart element (the frame/fill of FormattedCell.format): automatic, hidden or
 * custom; a custom format has a shade code, a colour, a level (0, 15, 30, 45) and a raised flag.
 * It also carries the edit state of the element's text while it is being edited: pending changes
 * are committed on commit(), edits in progress are kept in editText until finishEdit().
 */
public class CellAlignment extends Composite {

    /** Mode values. */
    static final int AUTOMATIC = 0;
    static final int HIDDEN = 1;
    static final int CUSTOM = 2;

    private int mode = AUTOMATIC;
    private short shadeCode = 1;
    private PaletteColor color = new PaletteColor(0);
    int level;
    private boolean raised;
    private int pattern;
    private boolean defined;
    private boolean enabled = true;

    private boolean pending;
    private int pendingMode = -1;
    private boolean valid = true;
    private boolean edits;
    private String editText;
    private CellContent content;

    public CellAlignment() {
        super();
    }

    protected CellAlignment(CellAlignment source, EvalContext context) {
        super(source, context);
    }

    @Override
    public Copyable newInstance(EvalContext context) {
        return new CellAlignment(this, context);
    }

    @Override
    public void copy(CellSink source, EvalContext context) {
        super.copy(source, context);
        copyFrom((CellAlignment) source);
    }

    /**
     * Takes over the format; the edit state is not copied.
     */
    public void copyFrom(CellAlignment other) {
        this.mode = other.mode;
        this.shadeCode = other.shadeCode;
        this.color = other.color != null ? new PaletteColor(other.color) : null;
        this.level = other.level;
        this.raised = other.raised;
        this.pattern = other.pattern;
        this.defined = other.defined;
        this.enabled = other.enabled;
        this.shapeLine = other.shapeLine;
        this.effectsXml = other.effectsXml;
    }

    public boolean isAutomatic() {
        return mode == AUTOMATIC;
    }

    public void setAutomatic() {
        setMode(AUTOMATIC);
    }

    /**
     * false switches to a custom format keeping the current values; true is setAutomatic().
     */
    public void setAutomatic(boolean automatic) {
        setMode(automatic ? AUTOMATIC : CUSTOM);
    }

    public boolean isHidden() {
        return mode == HIDDEN;
    }

    public void setHidden() {
        setMode(HIDDEN);
    }

    /**
     * A hidden format counts as disabled, as does one whose element is disabled.
     */
    public boolean isDisabled() {
        return mode == HIDDEN || !enabled;
    }

    private void setMode(int newMode) {
        if (pending) {
            pendingMode = newMode;
        } else {
            mode = newMode;
        }
        defined = true;
    }

    public short getShadeCode() {
        return shadeCode;
    }

    public void setShadeCode(short code) {
        this.shadeCode = code;
        this.pattern = code;
        setAutomatic(false);
    }

    public int getPattern() {
        return mode == CUSTOM ? pattern : 0;
    }

    public PaletteColor getColor() {
        return color;
    }

    public void setColor(PaletteColor color) {
        this.color = color;
        setAutomatic(false);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
        defined = true;
    }

    public boolean isRaised() {
        return raised;
    }

    public void setRaised(boolean raised) {
        this.raised = raised;
        defined = true;
    }

    /**
     * Resets to the automatic default; with keep false the element is also marked undefined.
     */
    public void setDefault(boolean keep) {
        this.mode = AUTOMATIC;
        this.shadeCode = 1;
        this.pattern = 0;
        this.level = 0;
        this.raised = false;
        this.color = new PaletteColor(0);
        this.defined = keep && defined;
    }

    public boolean isDefined() {
        return defined;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // ----- pending changes -----

    /**
     * While pending, mode changes are held back until commit().
     */
    public void setPending(boolean pending) {
        if (!pending) {
            this.pendingMode = -1;
        }
        this.pending = pending;
    }

    public boolean isPending() {
        return pending && pendingMode != -1;
    }

    public void commit() {
        if (pendingMode != -1) {
            mode = pendingMode;
            pendingMode = -1;
        }
        pending = false;
    }

    /**
     * Ready when nothing is waiting to be committed and the format is valid.
     */
    public boolean isReady() {
        return valid && !isPending();
    }

    // ----- edit state -----

    public CellContent getContent() {
        return content;
    }

    public void setContent(CellContent content) {
        this.content = content;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean hasEdits() {
        return edits;
    }

    public void setHasEdits(boolean edits) {
        this.edits = edits;
        if (!edits) {
            this.editText = null;
        }
    }

    public String getEditText() {
        return editText;
    }

    public void setEditText(String text) {
        this.editText = text;
        this.edits = true;
    }

    /**
     * Ends the edit: pending changes are committed and the edit text dropped.
     */
    public void finishEdit() {
        commit();
        this.edits = false;
        this.editText = null;
    }

    // ----- line and shadow as chart XML reads and writes them -----

    private com.mirafen.format.LineFormat shapeLine = new com.mirafen.format.LineFormat();
    private String effectsXml;

    public com.mirafen.format.LineFormat getShapeLine() {
        return shapeLine;
    }

    /** Back to the automatic line, without shadow, that an element has before any XML is read. */
    public void resetShapeLine() {
        shapeLine = new com.mirafen.format.LineFormat();
        raised = false;
        effectsXml = null;
    }

    public String getEffectsXml() {
        return effectsXml;
    }

    public void setEffectsXml(String effectsXml) {
        this.effectsXml = effectsXml;
    }
}
