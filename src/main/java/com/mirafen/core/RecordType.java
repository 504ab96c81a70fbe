package com.mirafen.core;

import com.mirafen.r.format.ResourceLoader;

/**
 * Message table of the record operation errors (CellOperationException), looked up by message
 * id (0x4000xxxx, the low 16 bits index the table). One instance per language, shared through a
 * pool and the context cache.
 */
public class RecordType extends Resource implements Resource.StringSource {

	/** Message texts; those the product does not ship are absent, and getMessage gives null. */
	protected static final String[] messages = {};

	private static int bundleId = nextSerial();
	private static ReferenceList pool = new ReferenceList(4);

	public RecordType() {
		super(bundleId);
	}

	@Override
	public String getMessage(int id) {
		int index = lookupIndex(id, 0x40000000);
		return index >= 0 && index < messages.length ? messages[index] : null;
	}

	public static RecordType getInstance(CellContext context, int languageId) {
		if (languageId == 0)
			languageId = CollationFactory.getDefaultLanguageId();
		Version cached = context != null ? context.getCached(bundleId, 0, languageId) : null;
		if (cached != null)
			return (RecordType) cached;
		RecordType instance;
		synchronized (pool) {
			instance = (RecordType) pool.findByPosition(0, languageId);
			if (instance == null) {
				try {
					instance = (RecordType) ResourceLoader.load(RecordType.class, languageId);
				} catch (Throwable e) {
					instance = new RecordType();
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
