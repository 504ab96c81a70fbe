/*
 * Supplies a per-language Resource of format names and shares instances by language. obtain turns
 * language 0 into the default language. It then checks the owner's cache, then the static pool,
 * and only then loads an instance, falling back to a plain one if loading fails. A new instance is
 * tagged with its language, pooled and cached on the owner. getName maps an id through lookupIndex
 * to an entry of LABELS.
 */
package com.mirafen.r.format;

import com.mirafen.core.CellContext;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.ReferenceList;
import com.mirafen.core.Resource;
import com.mirafen.core.Version;

public class FormatNames extends Resource implements Resource.Named {
	protected static final String[] FORMAT_KEYS = {
			"rscDocFontSerif",
			"rscDocFontSansSerif",
			"",
			"rscFormatDigit",
			"rscFormatDigitIfNeeded",
			"rscFormatDigitOrSpace",
			"rscFormatScientific",
			"rscFormatPercent",
			"rscFormatFraction",
			"rscFormatChar",
			"rscFormatString",
			"rscFormatText",
			"rscFormatFill",
			"rscFormatSkip",
			"rscFormatLBracket",
			"rscFormatRBracket",
			"rscFormatYear",
			"rscFormatMonth",
			"rscFormatDay",
			"rscFormatHour",
			"rscFormatMinute",
			"rscFormatSecond",
			"rscFormatEraName",
			"rscFormatEraYear",
			"rscFormatFarEastDay",
			"rscFormatThaiNumber",
			"rscFormatBhuddistYear",
			"rscFormatThaiMonth",
			"rscFormatThaiDay",
			"rscFormatThaiYear",
			"rscFormatThaiHour",
			"rscFormatThaiMinute",
			"rscFormatThaiSecond",
			"rscFormatFarEastDigits",
			"rscFormatArabicCalendar",
			"rscFormatGeneral",
			"rscFormatBlack",
			"rscFormatBlue",
			"rscFormatCyan",
			"rscFormatGreen",
			"rscFormatMagenta",
			"rscFormatRed",
			"rscFormatWhite",
			"rscFormatYellow",
			"rscFormatColor",
			"rscFormatSeparator",
			"rscValueTrue",
			"rscValueFalse",
			"rscValueErrorNull",
			"rscValueErrorDiv0",
			"rscValueErrorValue",
			"rscValueErrorRef",
			"rscValueErrorName",
			"rscValueErrorNum",
			"rscValueErrorNA"
	};
	protected static final String[] EMPTY = new String[]{};
	/**
	 * Holds as many entries as FORMAT_KEYS, 55.
	 */
	private static final String[] LABELS = {
		"", "",
		"", "", "", "",
		"", "", "", "", "",
		"", "", "", "", "",
		"", "", "", "", "",
		"", "", "", "", "",
		"", "", "", "", "",
		"", "", "", "", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "", "",
		"", "", ""
	};
	/**
	 * Taken once from nextSerial when the class loads; it is the type given to every instance and
	 * the key for the owner's cache lookup.
	 */
	private static int typeId = nextSerial();
	private static ReferenceList sharedPool = new ReferenceList(4);

	@Override
	public String getName(int id) {
		int index = lookupIndex(id, 1 << 30);
		return index >= 0 ? LABELS[index] : null;
	}

	public FormatNames() {
		super(typeId);
	}

	public static FormatNames forOwner(CellContext owner) {
		// A null owner gets language 0, which obtain replaces with the default.
		int languageId = owner != null ? owner.getLanguageId() : 0;
		return obtain(owner, languageId);
	}

	public static FormatNames forLanguage(CellContext owner, int languageId) {
		return obtain(owner, languageId);
	}

	public static FormatNames obtain(CellContext owner, int languageId) {
		languageId = languageId != 0 ? languageId : CollationFactory.getDefaultLanguageId();
		FormatNames container = null;
		Version value = owner != null ? owner.getCached(typeId, 0, languageId) : null;
		if (value == null) {
			// The pool lookup and the add happen under one lock, so threads cannot interleave
			// between the check and the insertion.
			synchronized (sharedPool) {
				value = sharedPool.findByPosition(0, languageId);
				if (value == null) {
					// fall back to the built-in names when no localized instance can be loaded
					try {
						container = (FormatNames)ResourceLoader.load(FormatNames.class, languageId);
					} catch (Throwable exception) {
						container = new FormatNames();
					}
					// The language is recorded on the instance before it becomes visible in the
					// pool.
					container.patch = languageId;
					sharedPool.add(container);
				} else {
					container = (FormatNames)value;
				}
			}
			// The owner cache is filled outside the pool lock, whether the instance was found or
			// newly loaded.
			if (owner != null) {
				owner.putCached(container);
			}
		} else {
			container = (FormatNames)value;
		}
		return container;
	}
}
