/*
 * Declares a failure type for cell records together with a set of shared error-type constants.
 * Each constant is built once in the static initializer from a source class, a code and, for most
 * of them, a short value. The no-argument constructor uses DEFAULT_RECORD; the other constructor
 * accepts any of these types and passes it on to CellFailure.
 */
package com.mirafen.core;

import com.mirafen.CellException;
import com.mirafen.sheet.ErrorSource;

public class RecordTypes extends CellFailure {
   public static final CellException.ErrorType DEFAULT_RECORD;
   public static final CellException.ErrorType FORMULA_RECORD;
   public static final CellException.ErrorType NUMBER_RECORD;
   public static final CellException.ErrorType STRING_RECORD;
   public static final CellException.ErrorType BOOLEAN_RECORD;
   public static final CellException.ErrorType ERROR_RECORD;
   public static final CellException.ErrorType BLANK_RECORD;
   public static final CellException.ErrorType ARRAY_RECORD;

   public RecordTypes() {
      this(DEFAULT_RECORD);
   }

   public RecordTypes(CellException.ErrorType type) {
      super(type);
   }

   static {
      // DEFAULT_RECORD is the only constant built with ErrorFactory as its source class; the rest
      // use ErrorSource.
      DEFAULT_RECORD = new CellException.ErrorType(ErrorFactory.class, 1073741828, (short)35);
      FORMULA_RECORD = new CellException.ErrorType(ErrorSource.class, 1073741838, (short)53);
      NUMBER_RECORD = new CellException.ErrorType(ErrorSource.class, 1073741842, (short)13);
      STRING_RECORD = new CellException.ErrorType(ErrorSource.class, 1073741839, (short)49);
      BOOLEAN_RECORD = new CellException.ErrorType(ErrorSource.class, 1073741844, (short)28);
      // ERROR_RECORD and BLANK_RECORD use the two-argument constructor and supply no short value.
      ERROR_RECORD = new CellException.ErrorType(ErrorSource.class, 1073741845);
      BLANK_RECORD = new CellException.ErrorType(ErrorSource.class, 1073741835);
      ARRAY_RECORD = new CellException.ErrorType(ErrorSource.class, 1073741855, (short)37);
   }
}
