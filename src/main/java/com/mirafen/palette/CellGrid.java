/*
 * Lays out a columns-by-rows grid of equal cells separated by gaps, with optional full-width
 * header and footer label slots above and below it, and leaves painting each cell to a subclass
 * through paintCell. Positions are slot indices: the header, when present, is slot 0, cells
 * follow, and the footer, when present, is the last slot. Moving the mouse previews a selection, a
 * press moves both the selection and the committed hover index, and a release inside a slot
 * commits it and notifies the registered ActionListeners. Repaints go to eventSource, the
 * component that delivered the last mouse event.
 */
package com.mirafen.palette;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;

public abstract class CellGrid extends JPanel implements MouseListener, MouseMotionListener {
  /**
   * getCellBounds reuses this on every call, so a returned rectangle holds only until the next
   * lookup, and callers may change it in place.
   */
  private Rectangle scratchRect = new Rectangle();

  private Component eventSource = this;

  private int columns;

  private int rows;

  /**
   * Number of real cells, which may be fewer than columns * rows, leaving trailing grid positions
   * empty.
   */
  private int cellCount;

  private int cellWidth;

  private int cellHeight;

  private int gapX, halfGapX, gapY, halfGapY;

  /**
   * Distance from one cell's origin to the next: cell size plus one gap.
   */
  private int pitchX, pitchY;

  private Dimension size;

  protected String header;

  protected String footer;

  /**
   * Both are slot indices, so with a header the first cell is slot 1; both start at 0.
   */
  private int selectedIndex, hoverIndex;

  /**
   * Built once, on the first addListener call, and reused for every notification, so its source
   * and command come from that first registration.
   */
  ActionEvent actionEvent;

  Vector listeners;

  Rectangle cellRect = new Rectangle();

  public CellGrid (int columns, int rows, int cellSize, int gap) {
    this(columns, rows, cellSize, cellSize, gap, gap, null, null);
  }

  public CellGrid (int columns, int rows, int cellWidth, int cellHeight, int gapX,
      int gapY, String header, String footer) {
    this(columns, rows, columns * rows, cellWidth, cellHeight, gapX, gapY, header, footer);
  }

  /**
   * Empty header or footer strings count as absent. The size reserves a gap on both sides of each
   * row and column plus one pitch per label, e.g. 4 columns, 2 rows, 10-pixel cells and 2-pixel
   * gaps give 50 by 26, or 50 by 38 with a header.
   */
  public CellGrid (int columns, int rows, int cellCount, int cellWidth, int cellHeight,
      int gapX, int gapY, String header, String footer) {
    super();
    this.header = (header != null && header.length() > 0) ? header : null;
    this.footer = (footer != null && footer.length() > 0) ? footer : null;
    this.columns = columns;
    this.rows = rows;
    this.cellCount = cellCount;

    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.gapX = gapX;
    halfGapX = gapX / 2;
    this.gapY = gapY;
    halfGapY = gapY / 2;

    pitchX = cellWidth + gapX;
    pitchY = cellHeight + gapY;
    size = new Dimension(columns * cellWidth + (columns + 1) * gapX, rows * cellHeight
        + (rows + 1) * gapY);
    if (this.header != null)
      size.height += pitchY;
    if (this.footer != null)
      size.height += pitchY;

    setOpaque(true);
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  public void addChooserListener (ActionListener l) {
    addListener(this, l, "chooserChanged");
  }

  public void addChooserListener (ActionListener l, String command) {
    addListener(this, l, command);
  }

  public void addListener (Object src, ActionListener l, String actionEventName) {
    if (listeners == null) {
      listeners = new Vector(1);
      actionEvent = new ActionEvent(src, ActionEvent.ACTION_PERFORMED, actionEventName);
    }
    listeners.addElement(l);
  }

  private void fireChooserChanged () {
    int i;
    if (listeners != null && listeners.size() > 0) {
      for (i = 0; i < listeners.size(); i++) {
        if (listeners.elementAt(i) != null)
          ((ActionListener)listeners.elementAt(i)).actionPerformed(actionEvent);
      }
    }
  }

  // Returns the shared scratch rectangle, or null for an index outside the slots.
  private Rectangle getCellBounds (int index) {
    int slotCount = getSlotCount();
    if (index < 0 || index >= slotCount)
      return null;

    // The header spans the whole row: columns * pitchX - gapX, e.g. 4 * 12 - 2 = 46 wide from x 2,
    // so it ends at 48, the same as the last cell's right edge.
    if (index == 0 && header != null) {
      scratchRect.setBounds(gapX, gapY, columns * pitchX - gapX, cellHeight);
    } else {
      int dy = 0;
      if (header != null)
        dy = pitchY;
      // The footer sits below all rows even when cellCount leaves the last row partly empty.
      if (index >= slotCount - 1 && footer != null) {
        scratchRect.setBounds(gapX, dy + gapY + rows * pitchY, columns * pitchX - gapX,
            cellHeight);
      } else {
        // Converts the slot index to a cell index, e.g. with a header and 4 columns slot 5 becomes
        // cell 4, at column 0, row 1.
        if (header != null)
          index--;
        scratchRect.setBounds(gapX + (index % columns) * pitchX, dy + gapY
            + (index / columns) * pitchY, cellWidth, cellHeight);
      }
    }

    return scratchRect;
  }

  /**
   * Scans every slot in order and returns the slot under the point, or -1 when the point falls in
   * a gap.
   */
  protected int cellAt (int x, int y) {
    int slotCount = getSlotCount();
    for (int ii = 0; ii < slotCount; ii++) {
      if (getCellBounds(ii).contains(x, y))
        return ii;
    }
    return -1;
  }

  public Dimension getMinimumSize () {
    return size;
  }

  protected int getSlotCount () {
    int rtn = cellCount;
    if (header != null)
      rtn++;
    if (footer != null)
      rtn++;
    return rtn;
  }

  /**
   * At least 40 pixels, or the widest label text plus 20; a single-column grid also needs its full
   * laid-out width.
   */
  public int getRequiredWidth () {
    int width = 40;
    if (header != null || footer != null) {
      FontMetrics fm = getFontMetrics(getFont());
      if (header != null)
        width = Math.max(width, 20 + fm.stringWidth(header));
      if (footer != null)
        width = Math.max(width, 20 + fm.stringWidth(footer));
    }
    if (columns == 1)
      width = Math.max(width, size.width);
    return width;
  }

  public Dimension getPreferredSize () {
    return size;
  }

  public int getSelectedIndex () {
    return selectedIndex;
  }

  public abstract void paintCell (Graphics g, int n, int x, int y, int width, int height);

  /**
   * Paints the current selection into the given rectangle: a header or footer label without its
   * outline, otherwise the cell through paintCell, with the slot index shifted back to a cell
   * index.
   */
  public void paintSlot (Graphics g, int x, int y, int width, int height) {
    if (header != null && selectedIndex == 0) {
      scratchRect.setBounds(x, y, width, height);
      drawLabel(g, header, scratchRect, false);
      return;
    }
    if (footer != null && selectedIndex >= getSlotCount() - 1) {
      scratchRect.setBounds(x, y, width, height);
      drawLabel(g, footer, scratchRect, false);
      return;
    }
    int index = selectedIndex;
    if (header != null)
      index--;
    if (index >= 0 && index < cellCount)
      paintCell(g, index, x, y, width, height);
  }

  public void mouseClicked (MouseEvent e) {
  }

  public void mouseDragged (MouseEvent e) {
  }

  public void mouseEntered (MouseEvent e) {
  }

  /**
   * Leaving the grid drops the preview left by mouseMoved and returns the selection to the
   * committed hover index.
   */
  public void mouseExited (MouseEvent e) {
    if (isEnabled()) {
      eventSource = e.getComponent();
      select(hoverIndex, false);
    }
  }

  /**
   * Only previews: the selection follows the pointer, but no listener is notified.
   */
  public void mouseMoved (MouseEvent e) {
    if (isEnabled()) {
      eventSource = e.getComponent();
      int index = cellAt(e.getX(), e.getY());
      if (index != -1)
        select(index, false);
    }
  }

  /**
   * Takes focus only when the grid itself received the event, and moves hover and selection to the
   * pressed slot without notifying listeners.
   */
  public void mousePressed (MouseEvent e) {
    if (isEnabled()) {
      eventSource = e.getComponent();
      if (eventSource == this)
        requestFocus();
      int index = cellAt(e.getX(), e.getY());
      if (index != -1) {
        if (index != hoverIndex) {
          int oldIndex = hoverIndex;
          hoverIndex = index;
          repaintCell(oldIndex);
        }
        if (index != selectedIndex) {
          int oldIndex = selectedIndex;
          selectedIndex = index;
          repaintCell(oldIndex);
        }
        // Repainted even when nothing changed, because its frame style depends on whether hover
        // equals selection.
        repaintCell(index);
      }
    }
  }

  /**
   * Released outside every slot, the selection returns to the committed hover index; inside, that
   * slot becomes both hover and selection, and listeners are notified even if it was already
   * selected.
   */
  public void mouseReleased (MouseEvent e) {
    if (isEnabled()) {
      eventSource = e.getComponent();
      int index = cellAt(e.getX(), e.getY());
      if (index == -1) {
        select(hoverIndex, false);
        return;
      }
      if (index != hoverIndex) {
        int oldIndex = hoverIndex;
        hoverIndex = index;
        repaintCell(oldIndex);
      }
      select(index, true);
    }
  }

  public void paint (Graphics g) {
    super.paint(g);
    Rectangle clip = g.getClipBounds();

    int dy = 0;
    if (header != null) {
      dy = pitchY;
      Rectangle r = getCellBounds(0);
      if (clip.intersects(r))
        drawLabel(g, header, r, true);
    }
    int y = dy + gapY;

    int count = 0;
    for (int row = 0; row < rows; row++) {
      int x = gapX;
      for (int column = 0; column < columns; column++) {
        cellRect.setBounds(x - 1, y - 1, cellWidth + 2, cellHeight + 2);

        // Positions at or past cellCount are skipped but still counted, so the empty positions
        // keep their place in the grid.
        if (count < cellCount && cellRect.intersects(clip))
          paintCell(g, count, x, y, cellWidth, cellHeight);
        x += pitchX;
        count++;
      }
      y += pitchY;
    }

    if (footer != null) {
      Rectangle r = getCellBounds(getSlotCount() - 1);
      if (clip.intersects(r))
        drawLabel(g, footer, r, true);
    }

    // The selected slot gets a frame grown by half a gap on each side, raised while it differs
    // from the committed hover slot and sunken when the two agree.
    if (selectedIndex >= 0) {
      Rectangle r = getCellBounds(selectedIndex);
      if (r != null) {
        r.x -= halfGapX;
        r.y -= halfGapY;
        r.width += gapX;
        r.height += gapY;
        if (clip.intersects(r)) {
          g.setColor(getBackground());
          g.draw3DRect(r.x, r.y, r.width - 1, r.height - 1, hoverIndex != selectedIndex);
        }
      }
    }
    // While a preview is showing, the committed hover slot keeps its own sunken frame, so both
    // slots stay marked.
    if (hoverIndex != selectedIndex && hoverIndex >= 0) {
      Rectangle r = getCellBounds(hoverIndex);
      if (r != null) {
        r.x -= halfGapX;
        r.y -= halfGapY;
        r.width += gapX;
        r.height += gapY;
        if (clip.intersects(r)) {
          g.setColor(getBackground());
          g.draw3DRect(r.x, r.y, r.width - 1, r.height - 1, false);
        }
      }
    }
  }

  /**
   * flGrid adds a shadow outline, and the text is centred, e.g. a 10-pixel-high box at y 2 with
   * font height 12 and descent 3 puts the baseline at 2 + 11 - 3 = 10.
   */
  private void drawLabel (Graphics g, String text, Rectangle rectangle, boolean flGrid) {
    if (flGrid) {
      g.setColor(SystemColor.controlShadow);
      g.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    g.setColor(isEnabled() ? SystemColor.controlText : SystemColor.textInactiveText);
    g.setFont(getFont());
    FontMetrics fm = g.getFontMetrics();

    int x = rectangle.x + (rectangle.width - fm.stringWidth(text)) / 2;
    int y = rectangle.y + (rectangle.height + fm.getHeight()) / 2 - fm.getDescent();
    g.drawString(text, x, y);
  }

  public void removeChooserListener (ActionListener l) {
    listeners.removeElement(l);
  }

  /**
   * Repaints the slot plus half a gap around it, the same area the frames in paint cover, through
   * the component that delivered the last mouse event.
   */
  private void repaintCell (int index) {
    if (index >= 0) {
      Rectangle r = getCellBounds(index);
      if (r != null)
        eventSource.repaint(0, r.x - halfGapX, r.y - halfGapY, r.width + gapX, r.height
            + gapY);
    }
  }

  /**
   * Repaints the old and new slots only when the selection changes; when fl is true, listeners are
   * notified either way.
   */
  public void select (int index, boolean fl) {
    if (index != selectedIndex) {
      int oldIndex = selectedIndex;
      selectedIndex = index;
      if (oldIndex >= 0)
        repaintCell(oldIndex);
      repaintCell(index);
    }
    if (fl)
      fireChooserChanged();
  }

  public void setEnabled (boolean flag) {
    super.setEnabled(flag);
    repaint();
  }

  /**
   * Commits index as both hover and selection without notifying listeners.
   */
  public void setHoverIndex (int index) {
    hoverIndex = index;
    select(index, false);
  }
}
