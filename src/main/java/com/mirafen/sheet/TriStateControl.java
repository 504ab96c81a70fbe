package com.mirafen.sheet;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FlagSet;
import com.mirafen.core.Flagged;
import com.mirafen.core.FormatException;
import com.mirafen.core.CellSink;
import com.mirafen.core2.CellModel;
import com.mirafen.model.FlagHost;

/**
 * Holds a placement mode and a saved format flag (print the object) for a cell model. dirtyMask guards the mode and
 * valueMask guards the flag.
 */
public class TriStateControl extends FlagSet implements ToolState {
  protected Placement.Mode mode;

  protected boolean savedFlag;

  /** The flag that marks the mode, and the one that marks the saved format flag. */
  private static final Flagged.Flag dirtyMask = ToolState.FIRST_ID;
  private static final Flagged.Flag valueMask = ToolState.SECOND_ID;

  public TriStateControl(FlagHost host) {
    super(host);
  }

  @Override
  public Copyable newInstance(EvalContext copyinfo) {
    // Copying is not supported.
    throw new java.lang.UnsupportedOperationException();
  }

  @Override
  public void copy(CellSink source, EvalContext copyinfo) {
    throw new java.lang.UnsupportedOperationException();
  }

  @Override
  public Placement.Mode getMode() {
    return mode;
  }

  @Override
  public void setMode(Placement.Mode mode_) {
    mode = mode_;
    // Setting a mode always marks it for applyState's comparison in syncState.
    applyFlag(dirtyMask, true);
  }

  @Override
  public void setHorizontal(Flagged.Flag flag) throws FormatException {
    // Only IdCounter flags are accepted; anything else throws FormatException.
    if (flag instanceof ToolState.IdCounter == false) {
      throw new FormatException();
    }
  }

  public void applyState(CellModel cellnode) {
    ObjectAnchor anchor = (ObjectAnchor) cellnode.getContentRef();
    // NONE clears both anchor fields, MOVE anchors without fixing, MOVE_AND_SIZE anchors and
    // fixes. Any other mode leaves the anchor as it is.
    // The mode is written back only while dirtyMask is set.
    if (isDirtyMask(dirtyMask)) {
      if (mode == Placement.NONE) {
        anchor.hasAnchor = false;
        anchor.fixedPosition = false;
      } else if (mode == Placement.MOVE) {
        anchor.hasAnchor = true;
        anchor.fixedPosition = false;
      } else if (mode == Placement.MOVE_AND_SIZE) {
        anchor.fixedPosition = true;
        anchor.hasAnchor = true;
      }
    }

    cellnode.refreshNow();

    // The saved flag is written back only while valueMask is set.
    if (isDirtyMask(valueMask)) {
      cellnode.format.printable = savedFlag;
    }
  }

  public void loadState(CellModel cellnode) {
    applyFlag(dirtyMask, cellnode.isTopLevel());
    applyFlag(valueMask, true);
    ObjectAnchor anchor = (ObjectAnchor) cellnode.getContent();

    // A model that is not top level always reads as NONE, whatever its anchor says.
    if ((cellnode.isTopLevel() == false) || anchor.hasAnchor == false) {
      mode = Placement.NONE;
    } else if (anchor.fixedPosition) {
      mode = Placement.MOVE_AND_SIZE;
    } else {
      mode = Placement.MOVE;
    }
    savedFlag = cellnode.format.printable;
  }

  public void syncState(CellModel cellnode) {
    if (isDirtyMask(dirtyMask)) {
      ObjectAnchor anchor = (ObjectAnchor) cellnode.getContent();
      Placement.Mode modelMode;

      if ((cellnode.isTopLevel() == false) || anchor.hasAnchor == false) {
        modelMode = Placement.NONE;
      } else if (anchor.fixedPosition) {
        modelMode = Placement.MOVE_AND_SIZE;
      } else {
        modelMode = Placement.MOVE;
      }
      // The mark stays set only while the held mode still matches what the model gives. Once they
      // differ it is cleared and later calls skip the check.
      applyFlag(dirtyMask, mode == modelMode);
    }
    if (isDirtyMask(valueMask)) {
      applyFlag(valueMask, savedFlag == cellnode.format.printable);
    }
  }
}
