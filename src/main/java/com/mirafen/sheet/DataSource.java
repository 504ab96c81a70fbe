package com.mirafen.sheet;

/**
 * Where the data of a pivot cache comes from: a sheet range, a named range, or an external query.
 */
public interface DataSource {

	/** The source as a reference text, e.g. "Sheet1!A1:C10". */
	String getReference();
}
