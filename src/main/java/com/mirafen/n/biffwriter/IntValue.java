/*
 * Holds a cell error code. It formats as the text that CellValue.errorFor returns for the code and
 * writes with setErrorCode; type code 4 sets it apart.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.CellData;

public class IntValue extends Value {

  private final int value;

  /**
   * When expand is set, iv is first cut to 16 bits and then passed through CellData.expand.
   * createInstance passes false because the stored value has already been expanded.
   */
  IntValue( int iv, boolean expand ) {
    value = ( expand ) ? CellData.expand( (short) iv ) : iv;
  }

  @Override
  public Copyable createInstance( EvalContext context ) {
    return new IntValue( value, false );
  }

  @Override
  protected Object asObject() {
    return new Integer( value );
  }

  /**
   * A DateTimeValue ranks above an IntValue, and every other non-IntValue ranks below it. Two
   * codes compare by their difference, so 7 against 15 gives -8.
   */
  @Override
  public int compare( CellSink other ) {
    if( !( other instanceof IntValue ))
      return (( other instanceof DateTimeValue ) ? -1 : 1);
    IntValue that = (IntValue) other;
    return this.value - that.value;
  }

  @Override
  protected TextBuffer formatText( CellContext cellContext ) {
    TextBuffer text = new TextBuffer();
    text.setCharArrayRef( CellValue.errorFor( (short) value, cellContext ));
    return text;
  }

  protected int getErrorCode() {
    return value;
  }

  @Override
  protected void writeTo( CellValue out ) {
    out.setErrorCode( value );
  }

  @Override
  protected int getTypeCode() {
    return 4;
  }

  @Override
  protected int compareWith( CellContext cellContext, Value other, boolean strict, boolean reverse) {
    IntValue that = (IntValue) other;
    return (( value != that.value ) ? (( value <= that.value ) ? 1: -1) : 0 );
  }
}
