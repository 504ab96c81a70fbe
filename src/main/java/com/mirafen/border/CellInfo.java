package com.mirafen.border;

import com.mirafen.core.Copier;

/**
 * Inherits Copier unchanged. CellRef uses its copyOf to duplicate formats.
 */
public class CellInfo extends Copier
{
}
