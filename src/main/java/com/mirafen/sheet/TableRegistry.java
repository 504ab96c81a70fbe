/*
 * Keeps one sheet's tables in insertion order. Tables are added either by name and range, which
 * builds a new Table, or as an existing Table object. The list can be read by index or gathered
 * into a list and map of names.
 */
package com.mirafen.sheet;

import com.mirafen.RangeRef;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the tables of a sheet.
 */
public class TableRegistry {

    private ArrayList tables = new ArrayList<>();

    Cell sheet;

    public TableRegistry(Cell sheet) {
        this.sheet = sheet;
    }//end of TableRegistry()

    public Table addTable(String name, RangeRef f) {

        // The start row is 2 plus the number of tables already held, so the first table gets 2 and
        // the next gets 3.
        Table table = new Table(name, f, 2 + tables.size());

        table.setName(name);

        // setRange redefines the table's region with the REPLACE policy and clears its title.
        table.setRange(f);

        tables.add(table);

        return table;
    }

    public int getTableCount() {
        return tables.size();
    }

    public void addTable(Table table) {
        tables.add(table);
    }

    public void removeTable(Table table) {
        tables.remove(table);
    }

    public Table getTable(int index) {
        return (Table) tables.get(index);
    }

    /**
     * Appends every name in list order. A repeated name stays twice in the list, but in the map it
     * points to the later table.
     */
    public void collectNames(ArrayList<String> result, HashMap<String,Table> forward) {

        for (int ctr = 0; ctr < this.tables.size(); ctr++) {

            Table t = (Table) tables.get(ctr);

            String name = t.getName();

            result.add(name);

            forward.put(name,t);
        }

    }//end of collectNames()

    private ArrayList pendingTables = new ArrayList<>();

}//end of TableRegistry
