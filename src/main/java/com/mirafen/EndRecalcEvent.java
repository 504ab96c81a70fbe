package com.mirafen;

import java.util.EventObject;

/**
 * 
 * This event is thrown by the SSView after the workbook has been recalculated.
 *
 */

public class EndRecalcEvent extends EventObject {

	private boolean interrupted;

    EndRecalcEvent( View view, boolean interrupted ){

	    super( view );

        // Fixed at construction. There is no setter, so listeners can only read it.
        this.interrupted = interrupted;

    }

    public boolean isInterrupted() {
        return interrupted;
    }
}
