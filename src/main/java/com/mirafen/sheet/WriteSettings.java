package com.mirafen.sheet;

/**
 * How a workbook is written: the file type (View's FileExcel97, FileXLSX, FileTabbedText), the
 * sheet to write for single-sheet formats, the password to encrypt with (null for none), the
 * character set of text formats (null for the default) and which sheets to write (2: all).
 */
public class WriteSettings {

	public final short fileType;
	public final int sheetIndex;
	public final String password;
	public final String charset;
	public final short scope;

	public WriteSettings(short fileType, int sheetIndex, String password, String charset, short scope) {
		this.fileType = fileType;
		this.sheetIndex = sheetIndex;
		this.password = password;
		this.charset = charset;
		this.scope = scope;
	}

	public boolean isEncrypted() {
		return password != null && password.length() > 0;
	}
}
