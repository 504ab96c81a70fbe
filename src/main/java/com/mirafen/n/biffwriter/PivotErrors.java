/*
 * Pivot error type extending DateFillErrors, built only from an error code, and holding three
 * static codes for an invalid cache, field and item, each tied to the PivotMessages class with its
 * own number.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;

public class PivotErrors extends DateFillErrors 
{
      public PivotErrors(CellException.ErrorCode errorcode)
      {
            super(errorcode);
      }
      
      public final static CellException.ErrorCode errorInvalidCache =
            new CellException.ErrorCode(PivotMessages.class, 0x40000008);

      public final static CellException.ErrorCode errorInvalidField = 
            new CellException.ErrorCode(PivotMessages.class, 0x40000007);      
      
      public final static CellException.ErrorCode errorInvalidItem = 
            new CellException.ErrorCode(PivotMessages.class, 0x40000009);
}
