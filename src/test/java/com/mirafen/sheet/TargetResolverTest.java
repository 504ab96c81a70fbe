/*
 * Checks TargetResolver.resolve on part targets: "../" climbs to /xl, "./" segments drop out, and
 * a null target gives null.
 */
package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TargetResolverTest {

    @Test
    public void chartRelativeTargetsResolveFromThePackageRoot() {
        assertEquals("/xl/drawings/drawing2.xml", TargetResolver.resolve("../drawings/drawing2.xml"));
        assertEquals("/xl/media/image1.png", TargetResolver.resolve("/xl/./media/image1.png"));
        // Resolving against the relative base "xl/drawings/" gives a path without the leading
        // slash.
        assertEquals("xl/media/image1.png", PathUtil.resolve("xl/drawings/", TargetResolver.resolve("../media/image1.png")));
        assertNull(TargetResolver.resolve(null));
    }
}
