/*
 * Keeps a text's fonts as an array of runs, each a CellRef with a start index and a TextStyle,
 * ordered by start so a character belongs to the last run starting at or before it. Every edit
 * replaces the array with a resized copy. setFontAt changes one character's font by splitting the
 * run around it, restoring the old font after it and merging neighbours with equal fonts;
 * setFontRange repeats it per character. updateFontIfEqual makes equal fonts share one instance,
 * so later identity checks return early.
 */
package com.mirafen.border;

import com.mirafen.core.CopyUtil;
import com.mirafen.core.CellContext;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class FontRuns extends Composite{
	/**
	 * Used in place of a null font by setFont and setFontAt.
	 */
	public static TextStyle defaultFont = new TextStyle((CellContext) null, "SansSerif", 200, false, false);
	private CellRef[] runs;

	public FontRuns(){
	}

	protected FontRuns(FontRuns copyfrom, EvalContext copyinfo){
		super(copyfrom, copyinfo);
	}

	public FontRuns(CellRef[] ranges){
		runs = ranges;
	}

	public Copyable newInstance(EvalContext copyinfo){
		return new FontRuns(this, copyinfo);
	}

	public void copyFrom(FontRuns that){
		copy(that, null);
	}

	public void copy(CellSink copyfrom, EvalContext copyinfo){
		FontRuns that = (FontRuns) copyfrom;
		runs = (CellRef[]) CopyUtil.copyValue(that.runs, copyinfo);
	}

	/* Edit functions */

	public int indexOfRunAt(int index){
		// Returns the run before the first one starting after index; starts 0, 5, 9 and index 6
		// give 1, and an index before the first start gives -1. Needs runs to be non-null.
		for(int i = 0; i < runs.length; i++){
			if(runs[i].index > index){
				return i - 1;
			}
		}
		return runs.length - 1;
	}

	/**
	 * Clears the removed CellRef's format too; later runs shift down one slot.
	 */
	private void removeRun(int index){
		runs[index].format = null;
		runs[index] = null;
		CellRef[] newRuns = new CellRef[runs.length - 1];
		if(index > 0){
			System.arraycopy(runs, 0, newRuns, 0, index);
		}
		index++;
		if(index < runs.length){
			System.arraycopy(runs, index, newRuns, index - 1, runs.length - index);
		}
		runs = newRuns;
	}

	private void insertRun(int index, TextStyle f, int start){
		CellRef[] newRuns = new CellRef[runs.length + 1];
		if(index > 0){
			System.arraycopy(runs, 0, newRuns, 0, index);
		}
		newRuns[index] = new CellRef();
		newRuns[index].format = f;
		newRuns[index].index = start;
		index++;
		if(index < newRuns.length){
			System.arraycopy(runs, index - 1, newRuns, index, newRuns.length - index);
		}
		runs = newRuns;
	}

	/**
	 * On equality the stored reference becomes f, so both sides share one TextStyle instance.
	 */
	private boolean updateFontIfEqual(int index, TextStyle f){
		if(runs[index].format == f){
			return true;
		}
		boolean isEqual = f.equals(runs[index].format);
		if(isEqual){
			runs[index].format = f;
		}
		return isEqual;
	}

	/**
	 * Collapses to one run at index 0; returns false only when that single run already holds an
	 * equal font.
	 */
	public boolean setFont(TextStyle f){
		if(f == null){
			f = defaultFont;
		}
		if(runs != null && runs.length == 1 && runs[0].index == 0 && updateFontIfEqual(0, f)){
			return false;
		}
		if(runs == null || runs.length == 0){
			runs = new CellRef[1];
			runs[0] = new CellRef();
		}else{
			for(int c = runs.length - 1; c > 0; c--){
				removeRun(c);
			}
		}
		runs[0].format = f;
		runs[0].index = 0;
		return true;
	}


	public void appendRun(TextStyle f, int start){
		insertRun(runs.length, f, start);
	}

	/**
	 * Example with text length 10, runs [(A,0)] and setFontAt(B,3): run 0 is found, B is inserted
	 * at 3 and A restored at 4, giving [(A,0),(B,3),(A,4)]. With StarDivision, starts after the
	 * affected run move up by one, as for an inserted character. With no runs, one run at 0 is
	 * created whatever start is.
	 */
	private boolean setFontAt(TextStyle f, int start, int tlen, boolean StarDivision){
		if(f == null){
			f = defaultFont;
		}
		if(runs == null || runs.length == 0){
			runs = new CellRef[1];
			runs[0] = new CellRef();
			runs[0].format = f;
			runs[0].index = 0;
			return true;
		}
		int run = indexOfRunAt(start);
		// Saved before the run is replaced so the old font can resume after the changed character.
		TextStyle footer = getFont(run);
		if(updateFontIfEqual(run, f)){
			if(StarDivision){
				for(int c = run + 1; c < runs.length; c++){
					runs[c].index++;
				}
			}
			return false;
		}
		if(runs[run].index != start){
			run++;
			insertRun(run, f, start);
		}else{
			runs[run].format = f;
		}
		int endIndex = start + 1;
		if(StarDivision){
			for(int c = indexOfRunAt(start) + 1; c < runs.length; c++){
				runs[c].index++;
			}
		}
		run++;
		if(run >= runs.length || runs[run].index != endIndex){
			/* No run starts right after, so restore the old font */
			insertRun(run, footer, endIndex);
		}
		/* Pop out any useless runs */
		for(int c = runs.length - 1; c > 0; c--){
			// Runs at or past tlen cover no text and go, as does any run whose font equals its
			// predecessor's; walking down from the end keeps unvisited indices valid, and run 0
			// always stays.
			if(runs[c].format.equals(runs[c - 1].format) || runs[c].index >= tlen){
				removeRun(c);
			}
		}
		return true;
	}

	/**
	 * Calls setFontAt once per character, each call rescanning and copying the array; len 0
	 * returns false.
	 */
	public boolean setFontRange(TextStyle f, int start, int len, int tlen, boolean StarDivision){
		boolean changed = false;
		for(int c = start; c < start + len; c++){
			if(setFontAt(f, c, tlen, StarDivision)){
				changed = true;
			}
		}
		return changed;
	}

	public boolean setFontRange(TextStyle f, int start, int len, int tlen){
		return setFontRange(f, start, len, tlen, false);
	}

	/**
	 * When the counts differ the array is rebuilt and true is returned even if the content
	 * matches; otherwise runs are updated in place. starts must hold at least f.length entries.
	 */
	public boolean setRuns(TextStyle[] f, int[] start){
		if(runs == null || f.length != runs.length){
			clear();
			runs = new CellRef[f.length];
			for(int c = 0; c < runs.length; c++){
				runs[c] = new CellRef();
				runs[c].format = f[c];
				runs[c].index = start[c];
			}
			return true;
		}
		boolean changed = false;
		for(int c = 0; c < f.length; c++){
			if(!updateFontIfEqual(c, f[c]) || runs[c].index != start[c]){
				runs[c].format = f[c];
				runs[c].index = start[c];
				changed = true;
			}
		}
		return changed;
	}

	/* General functions */

	public boolean sameRuns(FontRuns that){
		if(that == null){
			return false;
		}
		if(runs == null){
			return that.runs == null;
		}
		if(that.runs == null){
			return false;
		}
		if(runs.length != that.runs.length){
			return false;
		}else{
			for(int c = 0; c < runs.length; c++){
				if(!runs[c].isSameAs(that.runs[c])){
					return false;
				}
			}
			return true;
		}
	}

	public boolean equals(CellSink proto){
		return sameRuns((FontRuns) proto);
	}


	public boolean equals(CellSink proto, EvalContext cxt){
		return sameRuns((FontRuns) proto);
	}

	public void clear(){
		if(runs != null){
			for(int c = 0; c < runs.length; c++){
				runs[c].format = null;
				runs[c] = null;
			}
			runs = null;
		}
	}


	public boolean isEmpty(){
		return (runs == null) || runs.length < 1;
	}

	public int getRunCount(){
		return runs != null ? runs.length : 0;
	}

	public int count(){
		return getRunCount();
	}

	public TextStyle getFont(int index){
		return runs[index].format;
	}

	public void setFontAtIndex(int index, TextStyle format){
		runs[index].format = format;
	}

	public int getStart(int index){
		return runs[index].index;
	}


	public String toString(){
		return super.toString();
	}

	/**
	 * Merges adjacent runs with equal fonts, keeping the earlier start; needs non-null runs.
	 */
	public void removeDuplicateRuns(){
		for(int c = runs.length - 1; c > 0; c--){
			if(runs[c].format.equals(runs[c - 1].format)){
				removeRun(c);
			}
		}
	}
}
