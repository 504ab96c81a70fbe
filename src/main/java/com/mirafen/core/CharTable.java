/*
 * Provides a per-language character table. The subclass fills its tables from a set of character
 * ranges and code lists. The static factories resolve a language id, reuse a table cached in the
 * context, or else load or construct one, initialize it and cache it.
 */
package com.mirafen.core;

public class CharTable extends CharTable2
{
public CharTable()
{
}

/**
 * Registers nine Unicode ranges, from U+0000–U+036F up to U+FF00–U+FFEF, then the code and
 * alternate-code lists.
 */
@Override
protected void initTables()
{
    loadRange('\0', '\u036f', "");
    loadRange('\u1e00', '\u1eff', "");
    loadRange('\u2000', '\u267f', "");
    loadRange('\u2700', '\u27bf', "");
    loadRange('\u2800', '\u28ff', "");
    loadRange('\ufb00', '\ufb4f', "");
    loadRange('\ufe20', '\ufe2f', "");
    loadRange('\ufe50', '\ufe6f', "");
    loadRange('\uff00', '\uffef', "");
    loadCodes("");
    loadAltCodes("");
}

public static CharTable getInstance(CellContext context)
{
    // With a null context the id stays zero, which getOrCreate replaces with the default language
    // id.
    int languageId = 0;
    if (context != null)
    {
        languageId = context.getLanguageId();
    }

    return CharTable.getOrCreate(context, languageId);
}

public static CharTable getOrCreate(CellContext context, int languageId)
{
    CharTable charTable = null;
    // Zero means unspecified, so getInstance(null) arrives here with 0 and takes the default,
    // which the next check can still replace.
    if (languageId == 0)
    {
        languageId = CollationFactory.getDefaultLanguageId();
    }
    // fall back to a fixed language id when the requested one is not supported
    if (!CollationFactory.isSupportedLanguageId(languageId))
    {
        languageId = 1415342;
    }
    if (context != null)
    {
        // The language id serves as both key arguments, and a miss leaves the table null so it is
        // loaded below.
        charTable = (CharTable)context.getCached(CharTable.serial(), languageId, languageId);
    }

    if (charTable == null)
    {
        try
        {
            charTable = (CharTable)com.mirafen.r.format.ResourceLoader.load(com.mirafen.core.CharTable.class, languageId);
        }
        catch (Throwable throwable)
        {
            charTable = new CharTable();
        }

        // Loaded and constructed tables are both initialized here, so only initialized tables are
        // put in the cache.
        charTable.init(languageId);
        if (context != null)
        {
            context.putCached(charTable);
        }
    }

    return charTable;
}
}
