package com.mirafen.sheet;

import com.mirafen.h.OutputSink;

/**
 * A unit of work that a CommandTask runs against a workbook, writing what it produces to a sink.
 */
interface Action {

	void run(Workbook book, OutputSink out) throws Exception;
}
