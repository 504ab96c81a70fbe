/*
 * Chart layer for rows of type 12 that draws one connector per position. Each position chooses a
 * section by its primary value, locates a point on that section at its secondary value, records
 * the point as the label anchor, and draws from the section's anchor to it. Sections come from the
 * sheet model's set for seriesIndex, and pooled points are released once the loop ends.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Point2;

class RowBinding extends ChartLayer {

  RowBinding(GridSheet sheet) {
    super(sheet);
  }

  @Override
  public boolean accepts(CellRows type) {
    return type.getType() == 12;
  }

  @Override
  public void render(AbstractCanvas canvas) {
    Point2 pt = pointPool.acquire();
    SectionSet set = getSectionSet();
    CellPositions positions = getPositions();
    for (int r = 0; r < getPositionCount(); r++) {
      CellPosition position = positions.get(r);
      Section section = set.getSection((int) position.getPrimary());
      section.locate(pt, position.getSecondary(), false);
      int xright = pt.column;
      int ybottom = pt.row;
      labels.x[r] = xright;
      labels.y[r] = ybottom;
      getConnector(r).draw(canvas, section.anchor.x, section.anchor.y, xright, ybottom, section.style);
    }
    pointPool.releaseAll();
  }

  @Override
  short getLayerType() {
    return 1;
  }

  SectionModel getSheetModel() {
    return (SectionModel) getModel();
  }

  SectionSet getSectionSet() {
    return getSheetModel().getSectionSet(seriesIndex);
  }

}
