package com.mirafen.sheet;

import com.mirafen.core.CellContext;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.ReferenceList;
import com.mirafen.core.Resource;
import com.mirafen.core.Version;
import com.mirafen.r.format.ResourceLoader;

/**
 * Message table of the sheet errors and prompts, looked up by message id (0x4000xxxx, the low 16
 * bits index the table). One instance per language, shared through a pool and the context cache.
 */
public class ErrorSource extends Resource implements Resource.StringSource {

	/** Message texts; those the product does not ship are absent, and getMessage gives null. */
	protected static final String[] messages = {};

	private static int bundleId = nextSerial();
	private static ReferenceList pool = new ReferenceList(4);

	public ErrorSource() {
		super(bundleId);
	}

	@Override
	public String getMessage(int id) {
		int index = lookupIndex(id, 0x40000000);
		return index >= 0 && index < messages.length ? messages[index] : null;
	}

	public static ErrorSource forContext(CellContext context) {
		return getInstance(context, context != null ? context.getLanguageId() : 0);
	}

	public static ErrorSource forSettings(CellContext settings) {
		return forContext(settings);
	}

	public static ErrorSource getInstance(CellContext context, int languageId) {
		if (languageId == 0)
			languageId = CollationFactory.getDefaultLanguageId();
		Version cached = context != null ? context.getCached(bundleId, 0, languageId) : null;
		if (cached != null)
			return (ErrorSource) cached;
		ErrorSource instance;
		synchronized (pool) {
			instance = (ErrorSource) pool.findByPosition(0, languageId);
			if (instance == null) {
				try {
					instance = (ErrorSource) ResourceLoader.load(ErrorSource.class, languageId);
				} catch (Throwable e) {
					instance = new ErrorSource();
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
