package com.mirafen.core;

import com.mirafen.r.format.ResourceLoader;

/**
 * Message table of the core errors (the exception codes of this package) and locale texts,
 * looked up by message id (0x4000xxxx, the low 16 bits index the table). One instance per language, shared through a pool and the context cache.
 */
public class ErrorFactory extends Resource implements Resource.StringSource {

	/** Message texts; those the product does not ship are absent, and getMessage gives null. */
	protected static final String[] messages = {};

	private static int bundleId = nextSerial();
	private static ReferenceList pool = new ReferenceList(4);

	public ErrorFactory() {
		super(bundleId);
	}

	@Override
	public String getMessage(int id) {
		int index = lookupIndex(id, 0x40000000);
		return index >= 0 && index < messages.length ? messages[index] : null;
	}

	/** The text of a message id, e.g. the locale name (0x400000DD). */
	public String text(int id) {
		return getMessage(id);
	}

	public static ErrorFactory forContext(CellContext context, int languageId) {
		return getInstance(context, languageId);
	}

	public static ErrorFactory forContext(CellContext context) {
		return getInstance(context, context != null ? context.getLanguageId() : 0);
	}

	public static ErrorFactory getInstance(CellContext context, int languageId) {
		if (languageId == 0)
			languageId = CollationFactory.getDefaultLanguageId();
		Version cached = context != null ? context.getCached(bundleId, 0, languageId) : null;
		if (cached != null)
			return (ErrorFactory) cached;
		ErrorFactory instance;
		synchronized (pool) {
			instance = (ErrorFactory) pool.findByPosition(0, languageId);
			if (instance == null) {
				try {
					instance = (ErrorFactory) ResourceLoader.load(ErrorFactory.class, languageId);
				} catch (Throwable e) {
					instance = new ErrorFactory();
				}
				instance.patch = languageId;
				pool.add(instance);
			}
		}
		if (context != null)
			context.putCached(instance);
		return instance;
	}
}
