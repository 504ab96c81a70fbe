/*
 * Lists 60 table style names as constants: Medium 28 down to 1, Light 21 down to 1, and Dark 11
 * down to 1. Each constant's name is the style name itself, so name() and valueOf work on the
 * names directly.
 */
package com.mirafen;

public enum TableStyle {
	TableStyleMedium28,
	TableStyleMedium27,
	TableStyleMedium26,
	TableStyleMedium25,
	TableStyleMedium24,
	TableStyleMedium23,
	TableStyleMedium22,
	TableStyleMedium21,
	TableStyleMedium20,
	TableStyleMedium19,
	TableStyleMedium18,
	TableStyleMedium17,
	TableStyleMedium16,
	TableStyleMedium15,
	TableStyleMedium14,
	TableStyleMedium13,
	TableStyleMedium12,
	TableStyleMedium11,
	TableStyleMedium10,
	TableStyleMedium9,
	TableStyleMedium8,
	TableStyleMedium7,
	TableStyleMedium6,
	TableStyleMedium5,
	TableStyleMedium4,
	TableStyleMedium3,
	TableStyleMedium2,
	TableStyleMedium1,
	TableStyleLight21,
	TableStyleLight20,
	TableStyleLight19,
	TableStyleLight18,
	TableStyleLight17,
	TableStyleLight16,
	TableStyleLight15,
	TableStyleLight14,
	TableStyleLight13,
	TableStyleLight12,
	TableStyleLight11,
	TableStyleLight10,
	TableStyleLight9,
	TableStyleLight8,
	TableStyleLight7,
	TableStyleLight6,
	TableStyleLight5,
	TableStyleLight4,
	TableStyleLight3,
	TableStyleLight2,
	TableStyleLight1,
	TableStyleDark11,
	TableStyleDark10,
	TableStyleDark9,
	TableStyleDark8,
	TableStyleDark7,
	TableStyleDark6,
	TableStyleDark5,
	TableStyleDark4,
	TableStyleDark3,
	TableStyleDark2,
	TableStyleDark1;

	/**
	 * Compares the name exactly against every constant, so matching is case-sensitive; null or any
	 * unknown name returns false.
	 */
	public static boolean isStyleName(String styleName) {

		for (TableStyle style : TableStyle.values()) {
			if (style.name().equals(styleName))
				return true;
		}
		return false;
	}
}
