/*
 * Wraps one boolean cell result: it copies itself, ranks itself against other values, formats
 * itself as boolean text and writes itself out with setBool. Type code 3 sets it apart from the
 * sibling Value types.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;

public class BoolValue extends Value {

  private final boolean value;

  BoolValue( boolean bv ) {
    value = bv;
  }

  @Override
  public Copyable createInstance( EvalContext context ) {
    return new BoolValue( value );
  }

  @Override
  protected Object asObject() {
    return null;
  }

  /**
   * Values of a different kind are ordered by kind alone. A boolean sorts after a DoubleValue or
   * TextValue and before any other non-boolean. Between two booleans, true ranks above false, so
   * true against false gives 1 and equal flags give 0.
   */
  @Override
  public int compare( CellSink other ) {
    if( !( other instanceof BoolValue )) {
      if(( other instanceof DoubleValue ) || ( other instanceof TextValue ))
        return 1;
      return -1;
    }
    BoolValue that = (BoolValue) other;
    return (( value != that.value ) ? (( value ) ? 1 : -1 ) : 0 );
  }

  protected boolean getBoolean() {
    return value;
  }

  @Override
  protected TextBuffer formatText( CellContext cellContext ) {
    TextBuffer text = new TextBuffer();
    text.appendBooleanText( value, cellContext );
    return text;
  }

  @Override
  protected void writeTo( CellValue out ) {
    out.setBool( value );
  }

  @Override
  protected int getTypeCode() {
    return 3;
  }

  /**
   * The cast expects another BoolValue, and any other Value throws ClassCastException. strict and
   * reverse are not read.
   */
  @Override
  protected int compareWith( CellContext cellContext, Value other, boolean strict, boolean reverse ) {
    BoolValue that = (BoolValue) other;
    return (( value != that.value ) ? (( value ) ? 1 : -1 ) : 0 );
  }
}
