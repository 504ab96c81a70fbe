/*
 * Collects a formula's reference tokens and the sheet parts they use, each kept once in the order
 * first seen; size and get read only the tokens.
 */
package com.mirafen.formula;

import java.util.ArrayList;

/** The reference tokens of a formula, with the sheet parts they use. */
public class ReferenceSet {
    final ArrayList<FormulaToken> tokens = new ArrayList<>();
    final ArrayList<SheetRef> sheets = new ArrayList<>();

    public void add(FormulaToken token) {
        // Tokens that are not references are dropped, and duplicates are found through equals.
        if (token.isReference() && !tokens.contains(token)) {
            tokens.add(token);
        }
    }

    public void addSheets(SheetRef ref) {
        // Null sheet parts are ignored; SheetRef equality needs the same node object and both
        // indices.
        if (ref != null && !sheets.contains(ref)) {
            sheets.add(ref);
        }
    }

    public int size() {
        return tokens.size();
    }

    public FormulaToken get(int index) {
        return tokens.get(index);
    }
}
