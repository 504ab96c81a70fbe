package com.mirafen.sheet;

import com.mirafen.core.EncodedText;
import com.mirafen.core.Slot;

/**
 * Makes the slot that an interned key gets in one of the formula engine's lookup lists.
 */
public interface SlotProvider extends com.mirafen.core.Element2 {

	Slot createSlot(EncodedText key);
}
