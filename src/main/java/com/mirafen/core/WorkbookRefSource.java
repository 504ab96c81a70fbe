package com.mirafen.core;

/** Something that names a workbook a formula can refer to: an open book or a file name. */
public interface WorkbookRefSource {
    /** The book's name as formulas write it between brackets. */
    String getBookName();

    /** The open book, or null when only its name is known. */
    Object getBook();
}
