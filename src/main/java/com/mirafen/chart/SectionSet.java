/*
 * Keeps a resizable list of Section objects beside a single SectionCache and passes each step
 * (bounds, prepare, layout, fill, border and text painting) to the cache and then to every
 * section. updateSections sizes the list to the point count of the plot's first layer and
 * refreshes each section from the changed cell. drawSections then assigns each section an angle
 * around a circle starting at -90 degrees.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.core.ObjectStore;

class SectionSet {

  GridSheet context;

  /** The bounds within which the sections are placed. */
  Box bounds;

  private ObjectStore sections;

  private SectionCache sectionCache;

  SectionSet(GridSheet context) {
    this.context = context;
    this.sections = new ObjectStore(Section.class);
    this.bounds = new Box();
    this.sectionCache = new SectionCache(this);
  }

  /**
   * Applies the bounds to the cache and to every section.
   */
  void applyBounds(Box bounds) {
    this.sectionCache.applyBounds(bounds);
    int c = getSectionCount();
    for (int r = 0; r < c; r++) {
      getSection(r).applyBounds(bounds);
    }
  }

  void paintSections(AbstractCanvas canvas, BandVisitor toUseCircle) {
    int c = getSectionCount();
    for (int r = 0; r < c; r++) {
      getSection(r).paint(canvas, toUseCircle);
    }
  }

  void paintSectionBorders(AbstractCanvas canvas, BandVisitor toUseCircle) {
    int c = getSectionCount();
    for (int r = 0; r < c; r++) {
      getSection(r).paintBorder(canvas, toUseCircle);
    }
  }

  void paintSectionText(AbstractCanvas canvas, BandVisitor toUseCircle) {
    sectionCache.paintText(canvas, toUseCircle);
    int c = getSectionCount();
    for (int r = 0; r < c; r++) {
      getSection(r).paintText(canvas, toUseCircle);
    }
  }

  SectionCache getCache() {
    return sectionCache;
  }

  Section getSection(int index) {
    return (Section) sections.get(index);
  }

  int getSectionCount() {
    return sections.size();
  }

  int indexOfSection(Section section) {
    return sections.indexOf(section);
  }

  Section getFirstSection() {
    return getSection(0);
  }

  Section getNextSection(Section section) {
    // Wraps around: with four sections, the one after index 3 is index 0.
    int index = indexOfSection(section) + 1;
    if (index == getSectionCount()) {
      index = 0;
    }
    return getSection(index);
  }

  ChartPlot getOwnerSheet() {
    return context.getPlot();
  }

  SectionModel getSectionModel() {
    return (SectionModel) context.getModel();
  }

  void updateSections(CellBase changedCell) {
    // without layers of its own, the sections follow the cell they are updated from
    CellBase foundationLayer = getOwnerSheet().getLayer(0) != null ? getOwnerSheet().getLayer(0) : changedCell;
    int showSectionsOfSize = foundationLayer.getData().getPointCount();
    int sectionCount = getSectionCount();

    // The cache is updated before the sections so it reflects the same foundation layer.
    sectionCache.update(foundationLayer);
    sectionCache.updateLayout();

    // one section per point of the first layer
    if (sectionCount != showSectionsOfSize) {
      // When the list grows, only the new slots get fresh sections; when it shrinks, nothing new
      // is made. For example, going from 2 to 5 points creates sections 2, 3 and 4.
      sections.setSize(showSectionsOfSize, true);

      for (int s = sectionCount; s < showSectionsOfSize; s++) {
        sections.set(s, new Section(this));
      }
    }

    for (int i = 0; i < showSectionsOfSize; i++) {
      Section section = getSection(i);
      section.update(changedCell);
      section.updateLayout();
    }
  }

  boolean hasSectionModel() {
    return getSectionModel().owns(this);
  }

  boolean isFirstSection(Section section) {
    return section == getFirstSection();
  }

  boolean hasSections() {
    // Needs at least one section whose first section holds values; an empty list short-circuits
    // before getFirstSection.
    return getSectionCount() > 0 && getFirstSection().getValueCount() > 0;
  }

  void layoutSections(AbstractCanvas canvas) {
    // The cache is prepared before any section, in the same order used for painting.
    sectionCache.prepare(canvas);
    int c = getSectionCount();
    for (int r = 0; r < c; r++) {
      getSection(r).prepare(canvas);
    }
  }

  /** Lays the sections out from -90 degrees on, each with an equal share of the circle. */
  void drawSections(AbstractCanvas canvas) {
    sectionCache.layout(canvas);
    SectionModel model = getSectionModel();
    if (hasSectionModel()) {
      model.applyTo(sectionCache);
    }
    // The model's width and height are reduced by one before adjustBounds adjusts the box.
    bounds.setBounds(model.left, model.top, model.width - 1, model.height - 1);
    GridSheet.adjustBounds(bounds);
    double labelangle = -90;
    int c = getSectionCount();
    // With four sections the sweep is 90, giving angles -90, 0, 90 and 180; with none the loop
    // never runs.
    double sweep = 360.0 / c;
    for (int r = 0; r < c; r++) {
      Section section = getSection(r);
      section.setAngle(labelangle);
      // Only the first section computes a full layout, and every later one reuses it.
      if (r == 0) {
        section.layout(canvas);
      }
      else {
        section.reuseLayout();
      }
      labelangle += sweep;
    }
  }

}
