package com.mirafen.sheet;

import com.mirafen.CellException;

/**
 * A sheet operation failed (for example a name or a cell that the sheet cannot take).
 */
public class SheetException extends CellException {

	public SheetException() {
		super((short) 2);
	}

	public SheetException(CellException.ErrorType code) {
		super(code);
	}

	public SheetException(String message) {
		super(message);
	}
}
