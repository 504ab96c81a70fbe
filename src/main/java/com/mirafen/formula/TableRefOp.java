/*
 * A structured table reference inside a sheet area: it keeps the table index, the part and section
 * bits and the first and last column indexes alongside the inherited area bounds. Rendering looks
 * up the table and its column names to build text such as Name[[#Headers],[A]:[B]]. Serialization
 * writes a fixed header, the book slot, an options byte, a flags byte, the table index and the two
 * columns. Evaluation, reference collection, hashing and named evaluation defer to the area
 * reference.
 */
package com.mirafen.formula;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.Table;
import com.mirafen.sheet.TableNames;
import com.mirafen.sheet.Workbook;

public class TableRefOp extends SheetAreaRef
	{
	/**
	 * Index of the referenced table.
	 */
	int tableIndex;
	
	/**
	 * Targeted part of table.
	 * 
	 * 0=no column
	 * 2=column range
	 * otherwise a single column
	 * 
	 */
	int part;
	
	/**
	 * Index of first column to target 
	 */
	int firstColumn;
	
	/**
	 * Index of second column to target
	 */
	int lastColumn;
	
	/**
	 * Selection section of table
	 * 0x0 No bit set.
	 * 0x1 #All
	 * 0x2 #Headers
	 * 0x4 #Data
	 * 0x8 #Totals
	 * 0x10 #This Row
	*/
	int section;

	public TableRefOp(SheetRef book,
			int index, int part, int section, 
			int firstColumn, int lastColumn,
			int firstRow, int firstCol, int lastRow, int lastCol, 
			boolean absFirstRow, boolean absFirstCol, boolean absLastRow, boolean absLastCol, 
			short opType, int offset)
		{
		super( book, firstRow, firstCol, lastRow, lastCol, absFirstRow, absFirstCol, absLastRow, absLastCol, opType, offset );
		tableIndex = index;
		this.part = part;
		this.section = section;
		this.firstColumn = firstColumn;
		this.lastColumn = lastColumn;
		}

	@Override
	public FormulaToken copy(CopyContext cellDelta)
		{
		// bookFor(cellDelta) picks the book for the destination, while table index, part, section,
		// columns and area bounds are carried over unchanged.
		return new TableRefOp(bookFor(cellDelta),tableIndex,part,section,firstColumn,lastColumn,row1,col1,row2,col2,row1Relative,col1Relative,row2Relative,col2Relative,getType(),getAux());
		}

	@Override
	public void render(FormulaParser context)
		{
		TextBuffer b = context.buffers[++context.bufferTop];
		Workbook workbook = getSheet();
		TableNames names = new TableNames(workbook);
		Table table = names.lookupTable(tableIndex);
		String name = table.getName();
		String firstColumnName = names.columnName(table, firstColumn);
		String secondColumnName = names.columnName(table, lastColumn);

		String section = "";
		// Part 2 renders both columns as a range, e.g. [Qty]:[Price]; any other part renders the
		// first column alone.
		String columns = (part == 2) ? "["+firstColumnName+"]:["+secondColumnName+"]" : "["+firstColumnName+"]";
		
		// Sections combine bits: 6 is Headers plus Data and 12 is Data plus Totals; section 0 and
		// Data alone (4) write no section word, so Data is implied.
		switch (this.section)
			{
			case 0:
				{
				section = (part == 0) ? "" : columns;
				break;				
				}
			case 1:   //#All
				{
				section = (part == 0) ? "[#All]" : "[#All],"+columns;
				break;
				}
			case 2:  //#Headers
				{
				section = (part == 0) ? "[#Headers]" :  "[#Headers],"+columns;
				break;
				}
			case 4:  
				{
				section = (part == 0) ? "" : columns;				
				break;				
				}
			case 6:   //#Headers,#Data
				{				
				section = (part == 0) ? "[#Headers],[#Data]" : "[#Headers],[#Data],"+columns;
				break;				
				}
			case 8:
				{
				section = (part == 0) ? "[#Totals]" : "[#Totals],"+columns;
				break;
				}
			case 12:
				{
				section = (part == 0) ? "[#Data],[#Totals]" : "[#Data],[#Totals],"+columns;
				break;
				}
			case 16:
				{
				section = (part == 0) ? "[#This Row]" : "[#This Row],"+columns;
				break;				
				}
			// Any other bit mix, such as 3 or 10, renders as This Row.
			default:
				{
				section = (part == 0) ? "[#This Row]" : "[#This Row],"+columns;
				break;
				}
			}

		// Example: table Sales, section 2, part 2, columns Qty and Price gives
		// Sales[[#Headers],[Qty]:[Price]].
		String result = name + "["+section+"]";
		b.appendString(result);
		names.close();		
		}
	
	@Override
	public void serialize(RecordBuffer buffer)
		{
		int bookIndex = sheetRef.getSlot();
		
		int flags = 0;

		int flag1 = (flags & 1) != 0 ? 1 : 0;
		int flag2 = (flags & 2) != 0 ? 1 : 0;

		int flagBits = (flags >> 2) & 0x3;
		
		int flag16 = (flags & 0x10) != 0 ? 1 : 0;
		int flag32 = (flags & 0x20) != 0 ? 1 : 0;
		
		// Options pack the section above the two low part bits: section 8 and part 2 give 8<<2|2 =
		// 34.
		int options = (section << 2) | part;
		
		buffer.writeUnsignedShort(0x1918);
		buffer.writeUnsignedShort(bookIndex);
		buffer.writeByte(options);
		buffer.writeByte(flags);
		buffer.writeInt(tableIndex);
		buffer.writeUnsignedShort(firstColumn);
		buffer.writeUnsignedShort(lastColumn);
		}
	
	@Override
	public boolean equalTo(FormulaToken token)
		{
		if( ! super.equalTo(token))
			return false;
		TableRefOp op = (TableRefOp)token;
		// Two tokens match only if the area matches too and every table field agrees.
		return tableIndex == op.tableIndex
			&& this.part == op.part
			&& this.section == op.section
			&& this.firstColumn == op.firstColumn
			&& this.lastColumn == op.lastColumn;
		}

	@Override
	public void evaluate(EvalContext context) throws InterruptedException
		{
		super.evaluate(context);
		}

	@Override
	public void collectReferences(ReferenceSet refs)
		{
		super.collectReferences(refs);
		}

	@Override
	public int getFlags()
		{
		return super.getFlags();
		}

	@Override
	public void hashInto(Formula formula)
		{
		super.hashInto(formula);
		}

	@Override
	public void evaluateNamed(EvalContext context) throws InterruptedException
		{
		super.evaluateNamed(context);
		}

	@Override
	public void setType(short type)
		{
		super.setType(type);
		}

	@Override
	SheetRef getBook()
		{
		return sheetRef;
		}

	@Override
	boolean usesBook()
		{
		// usesBook, isReference and isArea all return true, and getBook and setBook work directly
		// on the inherited sheetRef.
		return true;
		}

	@Override
	public boolean isReference()
		{
		return true;
		}

	@Override
	public boolean isArea()
		{
		return true;
		}

	@Override
	void setBook(SheetRef book)
		{
		this.sheetRef = book;
		}
	}
