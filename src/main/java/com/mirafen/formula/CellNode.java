package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.ElementList;
import com.mirafen.core.Slot;
import com.mirafen.sheet.Spreadsheet;
import com.mirafen.sheet.Workbook;

import java.util.ArrayList;

/**
 * A workbook as formulas refer to it: the book itself when it is open (or only its name for an
 * external book), its sheets by name, the names used from it, and the books whose formulas refer
 * to it.
 */
public class CellNode extends Slot {
    final SheetEngine engine;
    public Workbook book;
    /** The book that owns the recalculation currently running over this node. */
    public Workbook owner;
    public boolean internal;
    public ElementList entries = new ElementList(SheetEntry.class);
    final ElementList names = new ElementList(NameEntry.class);
    final ArrayList<Workbook> books = new ArrayList<>();
    String name;
    boolean owned;
    Spreadsheet pendingRanges;

    public CellNode(SheetEngine engine) {
        this.engine = engine;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Workbook getWorkbook() { return book; }

    /** Same book (or, for a closed external book, same name) and same kind. */
    public boolean matches(Workbook book, boolean internal, String name) {
        if (this.internal != internal) {
            return false;
        }
        if (book != null && this.book != null) {
            return book == this.book;
        }
        return name != null && this.name != null && name.equalsIgnoreCase(this.name);
    }

    /** Records a book whose formulas use this node; false when it was already known. */
    public boolean addBook(Workbook dependent) {
        if (dependent == null || books.contains(dependent)) {
            return false;
        }
        books.add(dependent);
        return true;
    }

    public void removeBook(Workbook dependent) { books.remove(dependent); }
    public int getBookCount() { return books.size(); }
    public Workbook getBook(int index) { return books.get(index); }

    public int getSheetCount() { return entries.size(); }
    public SheetEntry getSheetEntry(int index) { return (SheetEntry) entries.get(index); }

    /** Index of the sheet with the given name, added at the end when unknown. */
    public int indexOfSheet(String sheetName) {
        for (int i = 0; i < entries.size(); i++) {
            if (getSheetEntry(i).name.equalsIgnoreCase(sheetName)) {
                return i;
            }
        }
        SheetEntry entry = new SheetEntry(sheetName);
        entry.setSlot(entries.size());
        entries.add(entry);
        return entries.size() - 1;
    }

    /** The entry for a name of this book, added when new. */
    public NameEntry findEntry(String nameText, String scope, int sheetIndex) {
        for (int i = 0; i < names.size(); i++) {
            NameEntry e = (NameEntry) names.get(i);
            if (e.matches(nameText, scope, sheetIndex)) {
                return e;
            }
        }
        NameEntry e = new NameEntry(nameText, scope, sheetIndex);
        e.setSlot(names.size());
        names.add(e);
        return e;
    }

    /** Refreshes the sheet list from the open book. */
    public void update(CellContext context) {
        if (book == null) {
            return;
        }
        int count = book.getSheetCount();
        for (int i = 0; i < count; i++) {
            String sheetName = book.getSheet(i).getName();
            if (i < entries.size()) {
                getSheetEntry(i).name = sheetName;
            } else {
                indexOfSheet(sheetName);
            }
        }
    }

    /** Forgets the state of the last recalculation task. */
    public void reset() {
        this.owned = false;
        this.pendingRanges = null;
    }

    /** Whether the running recalculation belongs to this node's book. */
    public void setOwned(boolean owned) {
        this.owned = owned;
        this.pendingRanges = null;
    }

    /** Like setOwned, and remembers the ranges that the recalculation is limited to. */
    public void apply(boolean owned, Spreadsheet ranges) {
        this.owned = owned;
        this.pendingRanges = owned ? ranges : null;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CellNode)) {
            return false;
        }
        CellNode node = (CellNode) other;
        return node.internal == internal && (book != null ? node.book == book
            : node.book == null && name != null && name.equalsIgnoreCase(node.name));
    }

    @Override
    public int hashCode() {
        return book != null ? System.identityHashCode(book) : name == null ? 0 : name.toUpperCase().hashCode();
    }
}
