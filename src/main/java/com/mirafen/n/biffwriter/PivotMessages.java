/*
 * Supplies pivot-table message texts per language, keeping one shared instance per language id.
 * getInstance resolves a language id, tries the caller's CellContext cache, then a static pool
 * guarded by its own lock, and finally loads the resource through ResourceLoader, falling back to
 * a plain instance when loading throws. Each instance carries the class-wide bundleId and its
 * patch value, and both caches look it up under these. getMessage maps a key index through
 * lookupIndex into messageIds, and getString turns a missing message into empty text.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.ReferenceList;
import com.mirafen.core.Resource;
import com.mirafen.core.Version;

/**
 * <code>PivotTable</code> resource.
 *
 */
public class PivotMessages extends Resource implements Resource.StringSource  {
	
	
	/** The message with the given id; an id without message gives an empty text. */
	public String getString(int keyIndex) {
		String message = getMessage(keyIndex);
		return message != null ? message : "";
	}

@Override
	public String getMessage(int keyIndex) {
		// A negative index from lookupIndex means the key has no message, which becomes null here;
		// callers that always want text use getString.
		int index = lookupIndex( keyIndex, 0x40000000 );
		return index >= 0 ? messageIds[index] : null;
	}


	/** List of available message keys. */
    protected final static String[] messages = {
	    	"rscPivot",                   
	    	"rscDefaultName",   
	    	"rscPartialChange",                   
	    	"rscNoNullName",   
	    	"rscNoFormulasAllowed",                   
	    	"rscCannotChangeThisPart",   
	    	"",                   
	    	"rscCannotMoveDataToPage",   
	    	"rscIllegalPivot",                   
	    	"rscDataFieldNotAvailable",   
	    	"rscDuplicateFieldName",                   
	    	"rscDuplicateItemName",   
	    	"rscInvalidFieldName",                   
	    	"rscInvalidItemName",   
	    	"rscEndingLessThanStart",                   
	    	"rscIncrementNotPositive",   
	    	"rscMustBeFieldGrid",                   
	    	"rscAllItemsHidden",   
	    	"rscPageWrapCountInvalid",                   
	    	"rscDuplicateName",   
	    	"rscInvalidName",                   
	    	"rscErrorMustUngroup",   
	    	"rscDuplicateCalcName",                   
	    	"",   
	    	"rscNoCustomTotalsAndCalcItems",                   
	    	"rscNoComplexSummariesAndCalcItems",   
	    	"rscTwiceEnteredFieldsAndCalcItems",                   
	    	"rscNoMultipleFields",   
	    	"rscFieldRequired",                   
	    	"rscInvalidF1DataSource",   
	    	"rscExternalQueryFailed",                   
	    	"rscCannotGroup",   
	    	"rscCannotUngroup",                   
	    	"rscCannotShowHideDetail",   
	    	"rscCannotReorder",                   
	    	"rscCannotHide",   
	    	"rscTooManyItems",                   
	    	"rscTooManyColumnItems",   
	    	"rscDateRangeSeparator",                   
	    	"rscCannotAddCalcItems",   
	    	"rscCannotUseCustomSubtotals",                   
	    	"rscFieldUsedMultipleTimes",   
	    	"rscInvalidPivotRange",                   
	    	"rscTooManyRowsColumns",   
	    	"rscCircularFields",                   
	    	"rscItemFormulaWithIndexName",   
	    	"rscFieldNotInPageArea",                   
	    	"rscFieldNotCalcField",   
	    	"rscFieldNotCalcItem",                   
	    	"rscInvalidSourceReference",   
	    	"rscPivotRangesOverlap",                   
	    	"rscNotOverwritingValues",   
	    	"rscCantMoveItemsWhenSorting",                   
	    	"rscCannotSummarizeCalcField",   
	    	"rscPageAreaCursor",                   
	    	"rscRowAreaCursor",   
	    	"rscColumnAreaCursor",                   
	    	"rscDataAreaCursor",   
	    	"rscDeleteFieldCursor",                   
	    	"rscDragFieldCursor",   
	    	"rscPageAllItemsTitle",                   
	    	"rscPageMultipleItemsTitle",   
	    	"rscDateTypeTitles",   
	    	"rscBaseItemPrevious",   
	    	"rscBaseItemNext",   
	    	"rscDropRowFields",   
	    	"rscDropColumnFields",   
	    	"rscDropPageFields",   
	    	"rscDropDataItems",   
        };
    
    /** Null messages. */
    protected final static String[] noMessages = new String[ 0 ];
        
    /** Message texts returned by getMessage. */
    private final static String[] messageIds = {
		"",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
		"",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
		"",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
		"",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
		"",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
		"",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
		"",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "", };    
    
    /**
     * One id for the whole class, drawn once when the class loads; every instance passes it to the
     * Resource constructor, and the context cache is searched under it.
     */
    private static int bundleId = nextSerial();
	/**
	 * Instances shared across all contexts, at most one added per language id; every read and add
	 * in getInstance happens while holding this list's monitor.
	 */
	private static ReferenceList pool = new ReferenceList( 4 );

    
	/** Resource constructor. */
	public PivotMessages()  {
		super( bundleId );
	}
	
	public static PivotMessages getInstance( CellContext context ) {
		// A null context gives language id 0, which the two-argument overload replaces with the
		// default language.
		return getInstance( context, context != null ? context.getLanguageId() : 0 );
		}
	
	public static PivotMessages getInstance( CellContext context, int patch ) {
		// Zero stands for no language, so the default language id is used; the chosen value keys
		// both the context cache and the pool.
		if( patch == 0 )
			patch = CollationFactory.getDefaultLanguageId();
		PivotMessages instance = null;
		// The context cache is checked first without locking; without a context the lookup goes
		// straight to the pool.
		Version res = context != null ? context.getCached( bundleId, 0, patch ) : null;
		if( res == null ) {
			// Lookup and add happen under one lock, so two threads missing at the same time do not
			// both add an instance for the same language.
			synchronized( pool ) {
				instance = (PivotMessages)pool.findByPosition( 0, patch );					
		 		if( instance == null ) {
					try {
						// Any Throwable from loading, errors included, falls back to a fresh
						// default-constructed instance.
						instance = (PivotMessages)com.mirafen.r.format.ResourceLoader.load( PivotMessages.class, patch); 
					} catch( Throwable e ) {
						instance = new PivotMessages();
 					}
 					// patch is recorded before the instance enters the pool, in both the loaded
 					// and the fallback case.
 					instance.patch = patch;
 					pool.add( instance );	
				}
			}
			// Stored in the context even when it came from the pool, so later calls with this
			// context skip the lock.
			if( context != null )
				context.putCached( instance );
		} else
			instance = (PivotMessages)res;
		return instance;	
		}
	
	
} // eof class PivotMessages
