package com.mirafen.sheet;

import java.util.ArrayList;

/** The formulas an object (for example a drawing) holds, each in an entry that can be rewritten. */
public class FormulaList {
    /** One formula of the list. */
    public static class Entry {
        private FormulaHandle formula;

        public Entry(FormulaHandle formula) {
            this.formula = formula;
        }

        public FormulaHandle getFormula() {
            return formula;
        }

        public void setFormula(FormulaHandle formula) {
            this.formula = formula;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();

    public int size() {
        return entries.size();
    }

    public FormulaHandle get(int index) {
        return entries.get(index).getFormula();
    }

    public Entry entryAt(int index) {
        return entries.get(index);
    }

    public Entry add(FormulaHandle formula) {
        Entry e = new Entry(formula);
        entries.add(e);
        return e;
    }

    public void remove(int index) {
        entries.remove(index);
    }
}
