package com.mirafen;

import com.mirafen.sheet.SheetHost;
import com.mirafen.core.Composite;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TextBuffer;

/**
 * Formats one cell of the host workbook, chosen by cellIndex, to text.
 */
public class CellText extends Composite {
	
	public String getText() {
		NumberFormatSpec normalFormat = workbook.getWorkbook().getContext().getSettings();
		return formatWith(normalFormat);
	}
	
	public short getFormatIndex()
	{
		return formatIndex;
	}
	
	/**
	 * Returns the String representation of a given cell, formatted by the
	 * provided number format.
	 */
	public String formatWith(NumberFormatSpec theFormat) {
		// Format the cell at cellIndex into the shared buffer
		workbook.getWorkbook().getCriteria(this.cellIndex)
			.format(workbook.getWorkbook().getContext(), theFormat, builder);
		// Every call reuses the same builder, so its contents are read out straight away.
		return builder.toString();
	}

	public CellText(SheetHost workbook) {
		this.workbook = workbook;
		// -1 means no cell is selected; cellIndex must be set before formatting.
		this.cellIndex = -1;
	}
	
	public TextBuffer builder = new TextBuffer();
	public SheetHost workbook;
	public int cellIndex;
	public short formatIndex;
}
