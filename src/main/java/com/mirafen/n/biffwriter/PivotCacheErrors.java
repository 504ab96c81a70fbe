/*
 * Formula exception raised for pivot cache problems, built either with no code or with a given
 * error code, and holding three static error codes for the cache, a field and an item, each tied
 * to the PivotMessages class.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.core.FormulaException;

public class PivotCacheErrors extends FormulaException 
{
      public PivotCacheErrors()
      {
            super();
      }
            
      public PivotCacheErrors(CellException.ErrorCode errorcode)
      {
            super(errorcode);
      }
            
      public final static CellException.ErrorCode errorPivotCache =
            new CellException.ErrorCode(PivotMessages.class, 1);

      public final static CellException.ErrorCode errorPivotField = 
            new CellException.ErrorCode(PivotMessages.class, 1);      
      
      public final static CellException.ErrorCode errorPivotItem = 
            new CellException.ErrorCode(PivotMessages.class, 1);
}
