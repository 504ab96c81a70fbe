package com.mirafen.core;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Language ids and the per-language services built on them: collators, number settings, code
 * pages, fonts. A language id packs two-letter codes as 5-bit letters ('a' = 1, first letter in
 * the high half): the language in bits 0-9, a script variant in bit 10 (e.g. traditional
 * Chinese) and the country in bits 11-20. "ja" is 321, "fr" 210, "en_US" 1415342.
 */
public final class CollationFactory {

	/**
	 * Four option flags of a kind of locale resource, in the order given.
	 */
	public static class FlagSet {
		private final boolean[] options;

		public FlagSet(boolean first, boolean second, boolean third, boolean fourth) {
			options = new boolean[] { first, second, third, fourth };
		}

		/** Option 0 to 3. */
		public final boolean isSet(int option) {
			return options[option];
		}
	}

	/** The most rows a sheet has. */
	private static final int MAX_ROWS = 1048576;

	private static int defaultId;
	private static boolean initialized;
	private static final Map collators = new HashMap();

	private CollationFactory() {
	}

	/**
	 * Takes the default language from the JVM's default locale, once.
	 */
	public static synchronized void initialize() {
		if (!initialized) {
			Locale locale = Locale.getDefault();
			int id = idFor(locale.getLanguage(), locale.getCountry(), (short) 0);
			defaultId = isValidId(id) ? id : idFor("en", "US", (short) 0);
			initialized = true;
		}
	}

	private static int letters(String code) {
		if (code == null || code.length() < 2) {
			return 0;
		}
		int a = Character.toLowerCase(code.charAt(0)) - 'a' + 1;
		int b = Character.toLowerCase(code.charAt(1)) - 'a' + 1;
		if (a < 1 || a > 26 || b < 1 || b > 26) {
			return 0;
		}
		return a << 5 | b;
	}

	private static String code(int letters) {
		int a = letters >> 5 & 31;
		int b = letters & 31;
		if (a < 1 || a > 26 || b < 1 || b > 26) {
			return "";
		}
		return new String(new char[] { (char) ('a' + a - 1), (char) ('a' + b - 1) });
	}

	/**
	 * The id of a language and country; a nonzero variant sets the script variant bit.
	 */
	public static int idFor(String language, String country, short variant) {
		return letters(language) | (variant != 0 ? 1 << 10 : 0) | letters(country) << 11;
	}

	/** The two-letter language code of an id, "" if it has none. */
	public static String languageCode(int id) {
		return code(id & 0x3ff);
	}

	/** The two-letter country code (upper case) of an id, "" if it has none. */
	public static String countryCode(int id) {
		return code(id >> 11 & 0x3ff).toUpperCase(Locale.ROOT);
	}

	private static Locale localeOf(int id) {
		return new Locale(languageCode(id), countryCode(id));
	}

	public static int defaultId() {
		initialize();
		return defaultId;
	}

	public static int getDefaultLanguageId() {
		return defaultId();
	}

	public static int defaultLanguageId() {
		return defaultId();
	}

	/** The default format flags: those of the default language. */
	public static int defaultFlags() {
		return defaultId();
	}

	public static boolean isDefault(int id) {
		return id == 0 || id == defaultId();
	}

	/**
	 * Whether the id names an ISO 639 language.
	 */
	public static boolean isValidId(int id) {
		String language = languageCode(id);
		if (language.length() != 2) {
			return false;
		}
		String[] known = Locale.getISOLanguages();
		for (int i = 0; i < known.length; i++) {
			if (known[i].equals(language)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSupportedLanguageId(int id) {
		return isValidId(id);
	}

	public static boolean isSupported(int id) {
		return isValidId(id);
	}

	/**
	 * The collator of a language (the default one for 0), shared per language.
	 */
	public static Collator create(CellContext context, int localeId, int languageId) {
		int id = languageId != 0 ? languageId : (localeId != 0 ? localeId : defaultId());
		synchronized (collators) {
			Integer key = Integer.valueOf(id);
			Collator c = (Collator) collators.get(key);
			if (c == null) {
				c = new Collator(localeOf(id));
				collators.put(key, c);
			}
			return c;
		}
	}

	public static Collator getDefault() {
		return create(null, 0, 0);
	}

	public static Collator collatorFor(CellContext context) {
		return create(context, 0, context.getLanguageId());
	}

	public static Collator forDocument(CellContext document) {
		return document != null ? collatorFor(document) : getDefault();
	}

	/**
	 * The writing direction kind of a language: 4 right to left, 0 left to right.
	 */
	public static int getKind(int id) {
		String language = languageCode(id);
		if ("ar".equals(language) || "he".equals(language) || "fa".equals(language) || "ur".equals(language)
				|| "yi".equals(language)) {
			return 4;
		}
		return 0;
	}

	/**
	 * The first (high 16 bits) and last (low 16 bits) char of the main script block of a
	 * language, 0 for languages written with the chars below 0x370.
	 */
	public static int charRange(int id) {
		String language = languageCode(id);
		if ("ja".equals(language) || "zh".equals(language)) {
			return 0x4e00 << 16 | 0x9fff;
		}
		if ("ko".equals(language)) {
			return 0xac00 << 16 | 0xd7a3;
		}
		return 0;
	}

	/**
	 * The Windows code page of a language.
	 */
	public static short codePageFor(int id) {
		String l = languageCode(id);
		if (l.equals("ja"))
			return 932;
		if (l.equals("zh"))
			return (short) ((id & 1 << 10) != 0 ? 950 : 936);
		if (l.equals("ko"))
			return 949;
		if (l.equals("th"))
			return 874;
		if (l.equals("ru") || l.equals("uk") || l.equals("bg") || l.equals("be") || l.equals("mk") || l.equals("sr"))
			return 1251;
		if (l.equals("el"))
			return 1253;
		if (l.equals("tr") || l.equals("az"))
			return 1254;
		if (l.equals("he") || l.equals("yi"))
			return 1255;
		if (l.equals("ar") || l.equals("fa") || l.equals("ur"))
			return 1256;
		if (l.equals("lt") || l.equals("lv") || l.equals("et"))
			return 1257;
		if (l.equals("vi"))
			return 1258;
		if (l.equals("pl") || l.equals("cs") || l.equals("sk") || l.equals("hu") || l.equals("hr") || l.equals("sl")
				|| l.equals("ro") || l.equals("sq"))
			return 1250;
		return 1252;
	}

	public static int getCodePage(int id) {
		return codePageFor(id);
	}

	/**
	 * The Windows font charset of a code page.
	 */
	public static int getCharset(int codePage) {
		switch (codePage) {
		case 932: return 128;
		case 949: return 129;
		case 936: return 134;
		case 950: return 136;
		case 1253: return 161;
		case 1254: return 162;
		case 1258: return 163;
		case 1255: return 177;
		case 1256: return 178;
		case 1257: return 186;
		case 1251: return 204;
		case 874: return 222;
		case 1250: return 238;
		default: return 0;
		}
	}

	/**
	 * The scale of the default font size; the default fonts of all languages use the same one.
	 */
	public static double getFontScale(int id) {
		return 1.0;
	}

	/**
	 * The default font of the East Asian languages.
	 */
	public static String getDefaultFontName(int id) {
		String l = languageCode(id);
		if (l.equals("ja"))
			return "MS Gothic";
		if (l.equals("ko"))
			return "Gulim";
		if (l.equals("zh"))
			return (id & 1 << 10) != 0 ? "PMingLiU" : "SimSun";
		return "SansSerif";
	}

	public static boolean isNullOrEmpty(Object text) {
		if (text == null)
			return true;
		if (text instanceof CharIndex)
			return ((CharIndex) text).ch == 0;
		if (text instanceof CharSequence)
			return ((CharSequence) text).length() == 0;
		if (text instanceof EncodedText)
			return ((EncodedText) text).chars == null || ((EncodedText) text).chars.length == 0;
		if (text instanceof char[])
			return ((char[]) text).length == 0;
		return false;
	}

	/**
	 * The number settings of a locale: decimal separator (leading) and grouping separator
	 * (trailing), coded with the language's char table.
	 */
	public static NumberFormatSpec specFor(CellContext context, int localeId, int languageId) {
		NumberFormatSpec spec = new NumberFormatSpec(localeId, languageId);
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(localeOf(localeId != 0 ? localeId : defaultId()));
		CharTable table = CharTable.getOrCreate(context, languageId);
		spec.leading = new CharIndex(table, symbols.getDecimalSeparator());
		spec.trailing = new CharIndex(table, symbols.getGroupingSeparator());
		spec.decimalSep = spec.leading;
		spec.groupSep = spec.trailing;
		spec.listSeparator = new CharIndex(table, symbols.getDecimalSeparator() == ',' ? ';' : ',');
		spec.dateSep = new CharIndex(table, dateSeparator(localeOf(localeId != 0 ? localeId : defaultId())));
		spec.timeSep = new CharIndex(table, ':');
		// a locale without a country has no currency of its own (Java gives the generic sign '\u00a4'): '$' as for none
		String currency = symbols.getCurrencySymbol().equals("\u00a4") ? "$" : symbols.getCurrencySymbol();
		spec.currencySymbol = new CharIndex(table, currency.length() > 0 ? currency.charAt(0) : '$');
		spec.escapeMark = new CharIndex(table, '\\');
		spec.collationId = languageId != 0 ? languageId : defaultId();
		// the format code chars of the number parts: '#' integer digit, 'E' exponent, '/'
		// between numerator and denominator
		spec.integerPart = new CharIndex(table, '#');
		spec.exponent = new CharIndex(table, 'E');
		spec.numerator = new CharIndex(table, '/');
		spec.denominator = new CharIndex(table, '/');
		// the currency symbol as text, and the AM/PM designators of the locale
		spec.separator = new EncodedText(table, currency);
		String[] ampm = new java.text.DateFormatSymbols(localeOf(localeId != 0 ? localeId : defaultId())).getAmPmStrings();
		spec.trailer = new EncodedText(table, ampm[0] + "/" + ampm[1]);
		return spec;
	}

	public static NumberFormatSpec createSpec(CellContext context, int id) {
		return specFor(context, id, id);
	}

	public static NumberFormatSpec colorScheme() {
		return specFor(null, defaultId(), defaultId());
	}

	public static int rowCount() {
		return MAX_ROWS;
	}

	private static String datePattern(Locale locale) {
		DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		return f instanceof SimpleDateFormat ? ((SimpleDateFormat) f).toPattern() : "M/d/yy";
	}

	/** The first char between the date parts of the locale's short date pattern. */
	private static char dateSeparator(Locale locale) {
		String p = datePattern(locale);
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (!Character.isLetter(c) && c != '\'') {
				return c;
			}
		}
		return '/';
	}

	/** The built-in number formats by index; the locale-specific ones are left general. */
	private static final String[] BUILTIN_FORMATS = new String[59];

	static {
		String[] known = { "General", "0", "0.00", "#,##0", "#,##0.00", "\"$\"#,##0_);(\"$\"#,##0)",
				"\"$\"#,##0_);[Red](\"$\"#,##0)", "\"$\"#,##0.00_);(\"$\"#,##0.00)",
				"\"$\"#,##0.00_);[Red](\"$\"#,##0.00)", "0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??", "m/d/yyyy",
				"d-mmm-yy", "d-mmm", "mmm-yy", "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss", "m/d/yyyy h:mm" };
		System.arraycopy(known, 0, BUILTIN_FORMATS, 0, known.length);
		for (int i = known.length; i < BUILTIN_FORMATS.length; i++) {
			BUILTIN_FORMATS[i] = "General";
		}
		BUILTIN_FORMATS[37] = "#,##0_);(#,##0)";
		BUILTIN_FORMATS[38] = "#,##0_);[Red](#,##0)";
		BUILTIN_FORMATS[39] = "#,##0.00_);(#,##0.00)";
		BUILTIN_FORMATS[40] = "#,##0.00_);[Red](#,##0.00)";
		BUILTIN_FORMATS[45] = "mm:ss";
		BUILTIN_FORMATS[46] = "[h]:mm:ss";
		BUILTIN_FORMATS[47] = "mm:ss.0";
		BUILTIN_FORMATS[48] = "##0.0E+0";
		BUILTIN_FORMATS[49] = "@";
	}

	/**
	 * The format table of a locale: separators, currency symbol, clock and the built-in formats.
	 */
	public static NumberFormatTable tableFor(CellContext context, int localeId, int languageId) {
		Locale locale = localeOf(localeId != 0 ? localeId : defaultId());
		NumberFormatTable table = new NumberFormatTable(localeId, languageId);
		NumberFormatSpec spec = specFor(context, localeId, languageId);
		table.leading = spec.leading;
		table.trailing = spec.trailing;
		table.decimalSep = spec.decimalSep;
		table.groupSep = spec.groupSep;
		table.dateSep = spec.dateSep;
		table.timeSep = spec.timeSep;
		table.escapeMark = spec.escapeMark;
		table.collationId = spec.collationId;
		table.integerPart = spec.integerPart;
		table.exponent = spec.exponent;
		table.numerator = spec.numerator;
		table.denominator = spec.denominator;
		table.separator = spec.separator;
		table.trailer = spec.trailer;
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
		table.decimalSeparator = String.valueOf(symbols.getDecimalSeparator());
		table.thousandsSeparator = String.valueOf(symbols.getGroupingSeparator());
		table.currencySymbol = spec.separator.toString(); // the currency text of specFor
		DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
		String timePattern = time instanceof SimpleDateFormat ? ((SimpleDateFormat) time).toPattern() : "h:mm a";
		table.is24Hour = timePattern.indexOf('H') >= 0 || timePattern.indexOf('k') >= 0;
		table.hasAmPm = timePattern.indexOf('a') >= 0;
		table.yearDigitCount = 4;
		CharTable chars = CharTable.getOrCreate(context, languageId);
		String datePattern = datePattern(locale);
		int y = datePattern.indexOf('y');
		int m = datePattern.indexOf('M');
		int d = datePattern.indexOf('d');
		table.dateOrder = (y >= 0 && y < m && y < d) ? 2 : (d >= 0 && d < m ? 1 : 0);
		table.dateSeparator = new CharIndex(chars, dateSeparator(locale));
		table.timeSeparator = new CharIndex(chars, ':');
		table.decimalSymbol = new CharIndex(chars, symbols.getDecimalSeparator());
		String[] ampm = new java.text.DateFormatSymbols(locale).getAmPmStrings();
		table.amSymbol = new CharIndex(chars, ampm[0].length() > 0 ? ampm[0].charAt(0) : 'A');
		table.pmSymbol = new CharIndex(chars, ampm[1].length() > 0 ? ampm[1].charAt(0) : 'P');
		table.builtinFormats = (String[]) BUILTIN_FORMATS.clone();
		return table;
	}
}
