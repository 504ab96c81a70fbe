/*
 * Holds one column of a Table: its position numbers, name, caption, total and subtotal settings,
 * criteria and filter. getRange works out a reference from the owning table's current range, so it
 * only works while the column has a table.
 */
package com.mirafen.sheet;

import com.mirafen.Marker;
import com.mirafen.RangeRef;

public class TableColumn implements Marker {

    private int index;
    private int columnIndex;
    private Table table;

    private String name;
    private String totalLabel;
    private String footer;
    private String totalFormula;
    private String subtotalFunction;
    private String criteria;
    private ColumnFilter filter;

    public String caption;

    /**
     * The caption argument is stored as name, not in the caption field, and markerId becomes
     * columnIndex; index is kept as given.
     */
    public TableColumn(String caption, int markerId, Table owner, int index) {

        this.name = caption;

        this.columnIndex = markerId;

        this.table = owner;

        this.index = index;
    }//end of TableColumn()

    /**
     * copies every property except the owning table
     *
     * @param that
     */
    public TableColumn(TableColumn that) {

        this.index = that.index;

        this.columnIndex = that.columnIndex;

        this.name = that.name;

        this.totalLabel = that.totalLabel;

        this.footer = that.footer;

        this.totalFormula = that.totalFormula;

        this.subtotalFunction = that.subtotalFunction;

        this.criteria = that.criteria;

        this.filter = that.filter;

        this.caption = that.caption;

    }//end of TableColumn()

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public void setFilter(ColumnFilter filter) {
        this.filter = filter;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTotalLabel() {
        return totalLabel;
    }

    public void setTotalLabel(String totalLabel) {
        this.totalLabel = totalLabel;
    }

    public RangeRef getRange() {

        // Reading the range through Table.getRange also refreshes that table's modified flag.
        CellRange range = table.getRange();

        // The second value is the table range's getTop() plus the 1-based marker id minus one; for
        // example top 3 and id 2 give 4.
        return new RangeRef(range.getRight(), range.getTop() + columnIndex - 1, table.getSheet());

    }

    public String getSubtotalFunction() {
        return subtotalFunction;
    }

    /**
     * Besides storing the value, this calls getRange, which reads the range through the owning
     * table and so refreshes that table's modified flag.
     */
    public void setSubtotalFunction(String value) {

        subtotalFunction = value;

        getRange().getSheet1();

        if (!"None".equals(value)) {
            String classicCommand = "=SUBTOTAL(" + value + ",[" + name + "])";
        }

    }//end of setSubtotalFunction()

    public String getTotalFormula() {
        return totalFormula;
    }

    public void setTotalFormula(String totalFormula) {
        this.totalFormula = totalFormula;
    }

}//end of TableColumn
