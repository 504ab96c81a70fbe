package com.mirafen.core;

import com.mirafen.CellException;

/**
 * Root of the copyable value classes (Composite, EncodedText, RangeBase...). By default a value
 * is equal only to itself, is never empty and holds nothing to dispose of; subclasses with state
 * override these.
 */
public abstract class BaseComposite implements CellSink, Cloneable {

	/**
	 * A view of the enclosing value under another type: the CellSink operations go to the
	 * enclosing value, and values it returns are wrapped as views again.
	 */
	protected abstract class BaseView implements CellSink {

		protected BaseView() {
		}

		/**
		 * The view of the given value of the enclosing kind; null stays null.
		 */
		protected abstract Object wrap(Object value);

		private BaseComposite outer() {
			return BaseComposite.this;
		}

		private CellSink unwrap(CellSink value) {
			return value instanceof BaseView ? ((BaseView) value).outer() : value;
		}

		public CellSink clone(EvalContext context) {
			return (CellSink) wrap(BaseComposite.this.clone(context));
		}

		public int compare(CellSink obj) {
			return BaseComposite.this.compare(unwrap(obj));
		}

		public int compare(CellSink obj, Evaluation eval) {
			return BaseComposite.this.compare(unwrap(obj), eval);
		}

		public boolean equals(CellSink obj) {
			return BaseComposite.this.equals(unwrap(obj));
		}

		public boolean equals(CellSink obj, EvalContext context) {
			return BaseComposite.this.equals(unwrap(obj), context);
		}

		public boolean isEmpty() {
			return BaseComposite.this.isEmpty();
		}

		public void dispose() {
			BaseComposite.this.dispose();
		}
	}

	public BaseComposite() {
	}

	/**
	 * Copy constructor of the subclasses; the base holds no state of its own.
	 */
	protected BaseComposite(BaseComposite from, EvalContext context) {
	}

	/**
	 * A field-by-field copy; subclasses holding copyable members override this.
	 */
	public CellSink clone(EvalContext context) {
		try {
			return (CellSink) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public int compare(CellSink obj) {
		return compare(obj, (EvalContext) null);
	}

	public int compare(CellSink obj, Evaluation eval) {
		return compare(obj, (EvalContext) null);
	}

	/**
	 * 0 for an equal value, otherwise 1 (values of this base have no order); subclasses with
	 * state compare it here.
	 */
	public int compare(CellSink obj, EvalContext context) {
		return equals(obj) ? 0 : 1;
	}

	public boolean equals(CellSink obj) {
		return obj == this;
	}

	public boolean equals(CellSink obj, EvalContext context) {
		return equals(obj);
	}

	public boolean isEmpty() {
		return false;
	}

	/**
	 * Nothing is held at this level; subclasses release their members.
	 */
	public void dispose() {
	}

	/**
	 * Copies len chars (or other elements) between arrays, as System.arraycopy.
	 */
	protected static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}

	/**
	 * Whether text matches pattern, where '*' stands for any run of chars and '?' for one char;
	 * case is ignored.
	 */
	public static boolean strMatch(String pattern, String text) {
		return matchFrom(pattern.toLowerCase(), 0, text.toLowerCase(), 0);
	}

	private static boolean matchFrom(String p, int pi, String s, int si) {
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == '*') {
				// collapse runs of '*', then try every split of the rest
				while (pi < p.length() && p.charAt(pi) == '*')
					pi++;
				if (pi == p.length())
					return true;
				for (int k = si; k <= s.length(); k++) {
					if (matchFrom(p, pi, s, k))
						return true;
				}
				return false;
			}
			if (si >= s.length() || (c != '?' && c != s.charAt(si)))
				return false;
			pi++;
			si++;
		}
		return si == s.length();
	}

	/**
	 * Reports an argument the operation does not accept.
	 */
	public static void throwBadArgument() throws FormatException {
		throw new FormatException(CellErrorTypes.INVALID_ARGUMENT);
	}

	/**
	 * Reports an operation that the current selection does not allow.
	 */
	public static void throwInvalidSelection() throws CellException {
		throw new FormulaException(FormulaException.SELECTION_ERROR);
	}

	/**
	 * Reports an operation that the object's type does not support.
	 */
	public static void throwInvalidObjectType() throws CellException {
		throw new CellException(CellErrorTypes.UNSUPPORTED);
	}

	/**
	 * As throwInvalidObjectType, for callers that return an int; it never returns.
	 */
	public static int throwInvalidObjectTypeInt() throws CellException {
		throwInvalidObjectType();
		return 0;
	}
}
