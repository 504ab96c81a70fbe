/*
 * Lets a tool state get and set its Placement.Mode, and supplies two IdCounter flags.
 */
package com.mirafen.sheet;

import com.mirafen.core.Flagged;

public interface ToolState extends Flagged {

	public static final IdCounter FIRST_ID = new IdCounter();

	public static final IdCounter SECOND_ID = new IdCounter();

	Placement.Mode getMode();

	void setMode(Placement.Mode mode);

	public static final class IdCounter extends Flag {

		private static int nextId = 0;

		/**
		 * Every call returns the next number from one static counter shared by all IdCounter
		 * instances, starting at 0.
		 */
		@Override
		public int getBitIndex() {
			return nextId++;
		}
		
	}
	
}//end of ToolState
