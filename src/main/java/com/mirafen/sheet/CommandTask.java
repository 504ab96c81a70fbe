package com.mirafen.sheet;

import com.mirafen.core.Composite;
import com.mirafen.h.OutputSink;

abstract class CommandTask extends Composite {

	Workbook owner;
	Action action;

    public CommandTask(Workbook owner, Action action) {
        this.owner = owner;
        this.action = action;
    }//end of CommandTask()

	private void flushIfDirty() throws Exception {

        if (owner.hasPendingWrites()) {

            owner.getWriter().flush();

        }//end of if()

	}//end of flushIfDirty()

	/**
	 * Flushes the workbook's pending writes, if any, and always returns false.
	 */
	public boolean isDone() throws Exception{
		flushIfDirty();
		return false;
	}

	public abstract void execute() throws Exception;

	/**
	 * Always builds a RecordType task and passes the action on unchanged.
	 */
	static CommandTask create(Workbook book, OutputSink outRec, Action action) throws Exception {
		return new RecordType(book, outRec, action);
	}//end of create()

}//end of CommandTask
