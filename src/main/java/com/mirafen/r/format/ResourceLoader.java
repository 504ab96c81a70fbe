package com.mirafen.r.format;

/**
 * Loads the localized variant of a resource table. A table for language id N is the class named
 * like the base class with the suffix "_N" (decimal); the caller falls back to the base table when
 * the variant cannot be loaded.
 */
public final class ResourceLoader {

	private ResourceLoader() {
	}

	/**
	 * @throws ClassNotFoundException if no variant exists for the language
	 * @throws ClassCastException if the variant does not extend base
	 */
	public static Object load(Class base, int languageId) throws Exception {
		Class variant = Class.forName(base.getName() + "_" + languageId, true, base.getClassLoader());
		if (!base.isAssignableFrom(variant)) {
			throw new ClassCastException(variant.getName() + " does not extend " + base.getName());
		}
		return variant.getDeclaredConstructor().newInstance();
	}
}
