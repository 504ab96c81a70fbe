package com.mirafen.sheet;

import com.mirafen.h.OutputSink;

/**
 * The CommandTask that CommandTask.create builds: runs its action against the workbook with the
 * given output sink, then flushes the sink.
 */
class RecordType extends CommandTask {

	private final OutputSink out;

	RecordType(Workbook owner, OutputSink out, Action action) {
		super(owner, action);
		this.out = out;
	}

	@Override
	public void execute() throws Exception {
		action.run(owner, out);
		if (out != null)
			out.flush();
	}
}
