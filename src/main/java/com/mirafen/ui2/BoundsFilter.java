/*
 * A yes-or-no test on a proposed Box of bounds.
 */
package com.mirafen.ui2;

import com.mirafen.border.Box;

 
public interface BoundsFilter {
    boolean accept(Box rectangle);
}
