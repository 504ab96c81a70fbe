package com.mirafen.palette;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the palette's status and label texts by numeric id in the resource bundle
 * com.mirafen.palette.ResourceStrings; an id without a text gives "".
 */
public final class ResourceStrings {

	private static ResourceBundle bundle;
	private static boolean loaded;

	private ResourceStrings() {
	}

	private static synchronized ResourceBundle getBundle() {
		if (!loaded) {
			loaded = true;
			try {
				bundle = ResourceBundle.getBundle(ResourceStrings.class.getName());
			} catch (MissingResourceException e) {
				bundle = null;
			}
		}
		return bundle;
	}

	public static String getString(int id) {
		ResourceBundle b = getBundle();
		if (b == null)
			return "";
		try {
			return b.getString(Integer.toString(id));
		} catch (MissingResourceException e) {
			return "";
		}
	}
}
