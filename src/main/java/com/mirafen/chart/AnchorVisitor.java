package com.mirafen.chart;

import java.util.ArrayList;

/**
 * Visits the summary pages (handlers) of the cells of a chart cell, collecting the pages that are
 * active.
 */
public class AnchorVisitor {

    private final ArrayList<SummaryPage> visited = new ArrayList<SummaryPage>();
    private final boolean activeOnly;

    public AnchorVisitor(boolean activeOnly) {
        this.activeOnly = activeOnly;
    }

    public void visit(SummaryPage page) {
        if (page != null && (!activeOnly || page.isActive())) {
            visited.add(page);
        }
    }

    public int getCount() {
        return visited.size();
    }

    public SummaryPage get(int index) {
        return visited.get(index);
    }
}
