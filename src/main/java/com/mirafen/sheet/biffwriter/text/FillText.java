package com.mirafen.sheet.biffwriter.text;

import com.mirafen.core.CellContext;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.ReferenceList;
import com.mirafen.core.Resource;
import com.mirafen.core.Version;
import com.mirafen.r.format.ResourceLoader;

/**
 * Labels of the date series fill (quarter names, the range separator), looked up by message id
 * (0x4000xxxx, the low 16 bits index the table). One instance per language, shared through a pool
 * and the context cache.
 */
public class FillText extends Resource implements Resource.StringSource {

	/** Label texts by index; the shipped texts are blank. */
	protected static final String[] messages = new String[0x27];
	static {
		java.util.Arrays.fill(messages, "");
	}

	private static int bundleId = nextSerial();
	private static ReferenceList pool = new ReferenceList(4);

	public FillText() {
		super(bundleId);
	}

	@Override
	public String getMessage(int id) {
		int index = lookupIndex(id, 0x40000000);
		return index >= 0 && index < messages.length ? messages[index] : null;
	}

	/** The label with the given id; an unknown id gives an empty label. */
	public String lookupFormat(int id) {
		String text = getMessage(id);
		return text != null ? text : "";
	}

	public static FillText forContext(CellContext context) {
		int languageId = context != null ? context.getLanguageId() : 0;
		if (languageId == 0)
			languageId = CollationFactory.getDefaultLanguageId();
		Version cached = context != null ? context.getCached(bundleId, 0, languageId) : null;
		if (cached != null)
			return (FillText) cached;
		FillText instance;
		synchronized (pool) {
			instance = (FillText) pool.findByPosition(0, languageId);
			if (instance == null) {
				try {
					instance = (FillText) ResourceLoader.load(FillText.class, languageId);
				} catch (Throwable e) {
					instance = new FillText();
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
