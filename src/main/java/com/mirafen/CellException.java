package com.mirafen;

/**
 * Root exception of the spreadsheet (unchecked: callers such as PivotTableWriter and ShapeProps
 * call throwing methods without a handler). An instance carries a public error number
 * ({@link #getError()}) and, when built from an error key, the resource class and message id
 * under which its text is looked up.
 */
public class CellException extends RuntimeException {

	/**
	 * An error key: the resource class that owns the message, the message id in that
	 * resource and the public error number (0 when none is given). The callers pass the four
	 * kinds to one another's constructors, so they form one chain, ErrorType the most general.
	 */
	public static class ErrorType {
		private final Class owner;
		private final int id;
		private final short error;

		public ErrorType(Class owner, int id) {
			this(owner, id, (short) 0);
		}

		public ErrorType(Class owner, int id, short error) {
			this.owner = owner;
			this.id = id;
			this.error = error;
		}

		public Class getOwner() {
			return owner;
		}

		public int getId() {
			return id;
		}

		public short getError() {
			return error;
		}

		public String toString() {
			return (owner != null ? owner.getName() : "") + "#0x" + Integer.toHexString(id) + " (" + error + ")";
		}
	}

	/** Error key of the descriptor-built exceptions (CellErrorException, FormulaException...). */
	public static class ErrorInfo extends ErrorType {
		public ErrorInfo(Class owner, int id) {
			super(owner, id);
		}

		public ErrorInfo(Class owner, int id, short error) {
			super(owner, id, error);
		}
	}

	/** Error key of the message-keyed failures (RecordTypes subclasses such as DateFillErrors). */
	public static class ErrorKey extends ErrorInfo {
		public ErrorKey(Class owner, int id) {
			super(owner, id);
		}

		public ErrorKey(Class owner, int id, short error) {
			super(owner, id, error);
		}
	}

	/** Error code of the plain exceptions (FormatException, CopyException...). */
	public static class ErrorCode extends ErrorKey {
		public ErrorCode(Class owner, int id) {
			super(owner, id);
		}

		public ErrorCode(Class owner, int id, short error) {
			super(owner, id, error);
		}
	}

	private final short error;
	private final ErrorType code;

	public CellException() {
		this((short) 0, null, null, null);
	}

	public CellException(short error) {
		this(error, null, null, null);
	}

	public CellException(String message) {
		this((short) 0, message, null, null);
	}

	public CellException(short error, String message) {
		this(error, message, null, null);
	}

	public CellException(Throwable cause) {
		this(cause instanceof CellException ? ((CellException) cause).getError() : 0, null, null, cause);
	}

	public CellException(ErrorType code) {
		this(code.getError(), null, code, null);
	}

	public CellException(ErrorType code, Throwable cause) {
		this(code.getError(), null, code, cause);
	}

	private CellException(short error, String message, ErrorType code, Throwable cause) {
		super(message != null ? message : (cause != null ? cause.toString() : null));
		if (cause != null)
			initCause(cause);
		this.error = error;
		this.code = code;
	}

	/** The public error number, e.g. 2 for an invalid argument; 0 when none was given. */
	public short getError() {
		return error;
	}

	/** The error key this exception was built from, or null. */
	public ErrorType getErrorCode() {
		return code;
	}

	public String getMessage() {
		String m = super.getMessage();
		if (m == null && code != null) {
			return code.toString();
		}
		return m;
	}
}
