package com.mirafen.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The number separators of a language, coded with its char table; one shared instance per
 * language.
 */
public final class CharacterContext {

    private static final Map instances = new HashMap();

    public final CharIndex decimalPoint;
    public final CharIndex groupSeparator;

    private CharacterContext(NumberFormatSpec settings) {
        this.decimalPoint = settings.leading;
        this.groupSeparator = settings.trailing;
    }

    /**
     * The language of the calling code: the default language.
     */
    public static int current() {
        return CollationFactory.getDefaultLanguageId();
    }

    /**
     * The separators of a language (0 for the default one); context may be null.
     */
    public static CharacterContext get(CellContext context, int languageId) {
        if (languageId == 0) {
            languageId = current();
        }
        synchronized (instances) {
            Integer key = Integer.valueOf(languageId);
            CharacterContext c = (CharacterContext) instances.get(key);
            if (c == null) {
                c = new CharacterContext(CollationFactory.specFor(context, languageId, languageId));
                instances.put(key, c);
            }
            return c;
        }
    }
}
