/*
 * Adds nothing to CopyUtil; CellRef calls copyOf through it.
 */
package com.mirafen.border;

import com.mirafen.core.CopyUtil;

public class CellInfo extends CopyUtil
{
}
