/*
 * Checks the language ids CollationFactory packs and unpacks, and that the default Collator
 * compares and hashes text without regard to case and accepts a wildcard pattern.
 */
package com.mirafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollationFactoryTest {

    @Test
    public void languageIdsPackTheCodesTheTablesTestFor() {
        // CharTable2 and TextStyle test the low 11 bits: 321 is Japanese, 840 Chinese
        assertEquals(321, CollationFactory.idFor("ja", "JP", (short) 0) & 0x7ff);
        // The mask keeps the low 11 bits only, so higher bits of the id don't affect the check.
        assertEquals(840, CollationFactory.idFor("zh", "CN", (short) 0) & 0x7ff);
        // the fixed fallback id of CellContext and CharTable
        assertEquals("en", CollationFactory.languageCode(1415342));
        assertEquals("US", CollationFactory.countryCode(1415342));
        assertTrue(CollationFactory.isValidId(1415342));
    }

    @Test
    public void theDefaultCollatorIgnoresCaseAndHashesEqualTextsAlike() {
        Collator c = CollationFactory.getDefault();
        char[] a = "Apple".toCharArray();
        char[] b = "apple".toCharArray();
        // Lengths are passed beside the arrays; texts that compare equal must also hash alike.
        assertEquals(0, c.compare(a, 5, b, 5, true));
        assertEquals(c.hash(a, 5), c.hash(b, 5));
        // apple sorts before apricot at the third letter.
        assertTrue(c.compare("apple".toCharArray(), 5, "apricot".toCharArray(), 7, true) < 0);
        assertTrue(c.compile("ap*".toCharArray(), 3, true));
        assertEquals(0, c.compareText(b, 5, true));
    }
}
