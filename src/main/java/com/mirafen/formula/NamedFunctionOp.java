package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.core.CellContext;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.DefinedName;
import com.mirafen.sheet.Workbook;

import java.util.HashMap;

public class NamedFunctionOp extends FormulaToken
	{
	public DefinedName name;
	public boolean cacheResult = false;
	
	/**
	 * Maps a name into the destination of a copy: by index for a local copy, unchanged when no
	 * resolve is needed, otherwise by its text.
	 */
	static DefinedName resolveName(DefinedName name, CopyContext sheetDelta )
		{
		DefinedName resolvedName = name;
		
		if( sheetDelta.isLocal() )
			{
			/* retrieve this name from the destination workbook by index */
			resolvedName = sheetDelta.book().nameById(name.getIndex());
			}
		else if( ! sheetDelta.needsResolve() )
			{
			/* retrieve this name from the same workbook */
			resolvedName = name;
			}
		else
			{
			String resolvedRef = name.getName();
			/* retrieve this name from the target workbook in the correct scope */
			Workbook workbook = sheetDelta.isGlobal() ? sheetDelta.book() : sheetDelta.currentSheet().book;
			// A sheet-level name in the destination is preferred over a global one with the same
			// text.
			resolvedName = workbook.findName(resolvedRef,sheetDelta.currentSheet());
			if(resolvedName==null)  //check global
					resolvedName = workbook.getGlobalName(resolvedRef);
			if( resolvedName == null )
				{
				boolean wasBusy = sheetDelta.isBusy();
				try
					{
					// An unknown name is added as a new global name and then fetched again by
					// text.
					workbook.addName(null,null,0,0,resolvedRef,null,workbook.getNameFactory().flagOf(536870912),true);
					resolvedName = workbook.getGlobalName(resolvedRef);
					// setBusy is given whether the source name was scoped to the current sheet;
					// when it returns true the new name is narrowed to that sheet.
					if( sheetDelta.setBusy(name.scope == sheetDelta.currentSheetId()) )
						resolvedName.scope = sheetDelta.currentSheet();
					
					// The source formula is copied through the same CopyContext.
					if( name.formula!=null)
						resolvedName.formula = name.formula.copy(sheetDelta);								
					}
			  	catch(CellException e)
			  		{
			  		sheetDelta.setBusy(wasBusy);
			  		throw new IllegalStateException(e);
			  		}
				// Restores the busy state after the name was added; a failed add restores it
				// before the exception is passed on.
				sheetDelta.setBusy(wasBusy);
				}
			}
		
		return resolvedName;
		}

	@Override
	public FormulaToken copy(CopyContext sheetDelta)
		{
		// A LET's own name is none of the book's names: the copy keeps it.
		boolean inBook = name.getWorkbook().nameById(name.getIndex()) == name;
		NamedFunctionOp op = new NamedFunctionOp(inBook ? resolveName(name,sheetDelta) : name,getType(),getAux());
		op.cacheResult = cacheResult;
		return op;
		}

	@Override
	public boolean equalTo(FormulaToken token)
		{
		if( !super.equalTo(token) )
			return false;
		NamedFunctionOp op = (NamedFunctionOp)token;
		// Names compare by identity, not by text.
		return name == op.name;
		}
	
	
	/**
	 * Construct a function reference node for the named opcode
	 * 
	 *  name is the name of the function
	 */
	public NamedFunctionOp(DefinedName name,short op,int offset)
		{
		super(op,offset);
		this.name = name;
		}

	/**
	 * Looks up the function by name and places it in the result cell,
	 * or else resolves the named reference.
	 *
	 * @param context		EvalContext
	 * @throws InterruptedException 
	 */
	@Override
	public void evaluate(EvalContext context) throws InterruptedException
		{
		// Set first, so every return below continues at the following token.
		context.currentToken = after;
		
		DefinedName name = this.name;
		
		
		String s = name.getName();
		if(s.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
			int h = 0;
			h++;
		}
		// A built-in function of that name wins over the cache and the name itself.
		BaseFunction function = SortedFunctionTable.lookup(context.workbook,s);
		if( function != null  )
			{
			function.initialize();
			function.finish();
			Cell outputCell = context.resultCell();
			outputCell.setFunction(function);
			return;
			}
		else  //check caching named ranges
			{
			HashMap cache = context.namedCache;
			// In caching mode a pushed cell gets the name text and the stack cell above it, where
			// the next argument's value lands, is stored under it. Keys keep the text's case, so
			// "Rate" and "RATE" are cached apart, unlike the case-insensitive checks below.
			if (cacheResult)
				{
				if (cache == null)
					cache = context.namedCache = new HashMap();
				Cell thisResult = context.result();
				thisResult.setText(s);
				cache.put(s, thisResult.next);
				return;
				}
			else if (cache != null && cache.containsKey(s))
				{
				// A cached entry is pushed directly instead of resolving the name again.
				Cell cachedValue = (Cell) cache.get(s);
				Cell thisResult = context.result();
				thisResult.setCell(cachedValue);
				return;
				}
			else if (s.equalsIgnoreCase("IFERROR") || s.equalsIgnoreCase("_xlfn.IFERROR"))
				{
				// Both the plain and the _xlfn-prefixed spellings arrive here. The lookup tries
				// the function table, then the numeric id, then builds a new instance; a built
				// instance is not kept, so it is made again on each evaluation that reaches it.
				function = findFunction(context, "IFERROR");
				if (function == null) {
					function = BaseFunction.findById(480);
					if (function == null) {
						function = new IfErrorFunction((byte) 0, "IFERROR", 1073742167, 2, 2);
						function.initialize();
						function.finish();
					}
				}
				Cell thisResult = context.resultCell();
				thisResult.setFunction(function);
				return;		
				}
			else if (s.equalsIgnoreCase("COUNTIFS") || s.equalsIgnoreCase("_xlfn.COUNTIFS"))
				{
				// Same three-step fallback as IFERROR, with the table searched under this
				// spelling.
				function = findFunction(context, "CountIFS");
				if (function == null) {
					function = BaseFunction.findById(481);
					if (function == null) {
						function = new CountIfsFunction((byte) 0, "CountIFS", 1073742170, 2, 255);
						function.initialize();
						function.finish();
					}
				}
				Cell thisResult = context.resultCell();
				thisResult.setFunction(function);
				return;				
				}
			else if (s.equalsIgnoreCase("SUMIFS") || s.equalsIgnoreCase("_xlfn.SUMIFS"))
				{
				function = findFunction(context, "SumIFS");
				if (function == null) {
					function = BaseFunction.findById(482);
					if (function == null) {
						function = new SumIfsFunction((byte) 0, "SumIFS", 1073742169, 3, 255);
						function.initialize();
						function.finish();
					}
				}
				Cell thisResult = context.resultCell();
				thisResult.setFunction(function);
				return;				
				}
			else if (s.equalsIgnoreCase("AVERAGEIF") || s.equalsIgnoreCase("_xlfn.AVERAGEIF"))	
				{
				function = findFunction(context, "AverageIF");
				if (function == null) {
					function = BaseFunction.findById(483);
					if (function == null) {
						function = new AverageIfFunction((byte) 0, "AverageIF", 1073742168, 2, 3);
						function.initialize();
						function.finish();
					}
				}
				Cell thisResult = context.resultCell();
				thisResult.setFunction(function);
				return;				
				}
			else if (s.equalsIgnoreCase("AVERAGEIFS") || s.equalsIgnoreCase("_xlfn.AVERAGEIFS"))	
				{
				function = findFunction(context, "AverageIFS");
				if (function == null) {
					function = BaseFunction.findById(484);
					if (function == null) {
						function = new AverageIfsFunction((byte) 0, "AverageIFS", 1073742171, 3, 255);
						function.initialize();
						function.finish();
					}
				}
				Cell thisResult = context.resultCell();
				thisResult.setFunction(function);
				return;				
				}
			}

		/*
         * Resolve the named reference in the current context unless it is
         * already resolved or has no formula.
         */
		
		
		if (context.isResolved(name) || name.getFormula() == null)
			{
			// A name already resolved here, or one without a formula, sets error status 5 and
			// still tries a function of the same name.
			context.setErrorStatus((short) 5);
			pushNamedCall(context,name);

			}
		else
			{
			// Otherwise the name's formula is resolved against the default sheet at this token's
			// offset.
			context.resolveName(name,context.defaultSheet,getOffset());
			}
		}

	/**
	 * When no function matches, the result cell is left as it is and only the error status
	 * remains.
	 */
	private void pushNamedCall(EvalContext context, DefinedName definedName) {
		final CellContext cellContext = context.engine.host;
		SortedFunctionTable table = SortedFunctionTable.getOrCreate(cellContext);
		BaseFunction function = BaseFunction.findInTable(table,definedName.getName(),cellContext);
		if( function != null  )
			{
			Cell outputCell = context.resultCell();
			outputCell.setFunction(function);
			}
		
	}
	
	
	private BaseFunction findFunction(EvalContext context,String function) {
		final CellContext cellContext = context.engine.host;
		SortedFunctionTable table = SortedFunctionTable.getOrCreate(cellContext);
		return BaseFunction.findInTable(table,function,cellContext);
	}

	@Override
	public int getFlags()
		{
		return 256;
		}

	@Override
	public int getDepth()
		{
		int depth = super.getDepth();
		// Only a volatile name with code 17, followed by another token and at depth 0, is raised
		// to depth 1.
		if (depth==0 && after!=null && this.name!=null && this.name.isVolatile() && this.getTokenId() == 17)
			return depth + 1;
		return depth;
		}
	
	@Override
	public void hashInto(Formula formula)
		{
		super.hashInto(formula);	
		// Equal tokens share one name object, so they hash alike.
		formula.addHash(name.hashCode());
		}

	@Override
	public boolean isFunctionCall()
		{
		return true;
		}

	@Override
	public void evaluateNamed(EvalContext context) throws InterruptedException
		{
		// Records the continuation in savedNext and leaves nextToken alone.
		context.savedNext = after;
		DefinedName name = this.name;
		
		if( name.getFormula()!=null && ! context.isResolved(name) )
			{
			context.resolveName(name,context.defaultSheet,getOffset());
			}
		else
			{
			/* update the highest dependency level of this name */
			if( name.getLevel() > context.nameLevel )
				{
				// Example: levels 3 then 5 leave nameLevel at 5, and a later 2 does not lower it.
				context.nameLevel = name.getLevel();
				/* level 0xffff falls back to the default level */
				if( context.nameLevel == 0xffff )
					context.nameLevel = context.defaultLevel;
				}
			}
		}

	@Override
	public boolean isCacheable(CopyContext context) {
		// Cacheable only under a global copy context.
		return context.isGlobal();
	}
	
	@Override
	public void release()
		{
		name.free();
		}

	@Override
	public void render(FormulaParser context)
		{
		context.buffers[++context.bufferTop].appendString(name.getName());
		}

	@Override
	public void serialize(RecordBuffer formula)
		{
		formula.writeTokenIdCopy(this.getType());
		// The index is stored one higher, so index 0 is written as 1.
		formula.writeShort(name.getIndex()+1);
		formula.writeShort(0);
		// Only the narrow form carries padding after the two shorts.
		if( !formula.wide )
			formula.writePadding(10);
		}
	
	}
