/*
 * Extends TextBuffer with a public FontRuns field so characters and their fonts travel together;
 * copy duplicates both. equals and hashCode treat null and empty runs alike, and a StyledString
 * without runs equals a plain TextBuffer with the same characters.
 */
package com.mirafen.border;

import com.mirafen.core.CopyUtil;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;

public class StyledString extends TextBuffer{
	public FontRuns runs;

	public StyledString(){
		super();
	}

	protected StyledString(StyledString copyfrom, EvalContext copyinfo){
		super(copyfrom, copyinfo);
	}

	public StyledString(int size){
		super(size);
	}

	public StyledString(TextBuffer chars, FontRuns formats){
		super(chars);
		runs = formats;
	}

	public Copyable newInstance(EvalContext copyinfo){
		return new StyledString(this, copyinfo);
	}

	public void copy(CellSink copyfrom, EvalContext copyinfo){
		final StyledString that = (StyledString) copyfrom;
		runs = (FontRuns) CopyUtil.copyValue(that.runs, copyinfo);
		super.copy(copyfrom, copyinfo);
	}

	public boolean equalsBuffer(TextBuffer buf){
		return super.equalsBuffer(buf);
	}

	/**
	 * When either side has runs, both must hold matching runs before characters are compared.
	 */
	public boolean equals(Object obj){
		if(obj instanceof StyledString){
			{
				final StyledString that = (StyledString) obj;
				final FontRuns thatRuns = that.ensureSpace();
				if(thatRuns != null && thatRuns.getRunCount() != 0){
					if(this.runs == null || !this.runs.sameRuns(thatRuns)){
						return false;
					}
				}else if(runs != null && runs.getRunCount() != 0){
					return false;
				}
				return super.equalsBuffer(that);
			}
		}else{
			if(obj instanceof TextBuffer && (runs == null || runs.getRunCount() == 0)){
				{
					return super.equalsBuffer((TextBuffer) obj);
				}
			}
			return false;
		}
	}

	public boolean equalsString(String val){
		return super.equalsString(val);
	}

	/* Extended methods */

	public FontRuns ensureSpace(){
		return runs;
	}

	/**
	 * Gives null for anything that is not a StyledString, null included.
	 */
	public static FontRuns runsOf(TextBuffer proto){
		FontRuns r = null;
		if(proto instanceof StyledString){
			r = ((StyledString) proto).ensureSpace();
		}
		return r;
	}

	/**
	 * Only the run count enters the hash, in the top byte: two runs add 2 << 24. Null and empty
	 * runs both add 0, matching equals.
	 */
	public int hashCode(){
		return super.hashCode() ^ (runs != null ? runs.getRunCount() << 24 : 0);
	}

	public void setRuns(FontRuns newRuns){
		this.runs = newRuns;
	}
}
