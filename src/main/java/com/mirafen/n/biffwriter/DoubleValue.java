/*
 * Holds a numeric cell value with a flag that says whether it is a whole number. The flag is
 * recomputed each time the number is set. It formats through appendNumber and writes itself with
 * setNumber; type code 1 sets it apart.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;
import com.mirafen.distribution.DoubleCodec;

public class DoubleValue extends Value {

  private double number;
  /**
   * 1 when the number has no fractional part, else 0. IEEEremainder(3.0, 1) is 0, so 3.0 gets 1.
   * IEEEremainder(2.5, 1) is 0.5, so 2.5 gets 0. NaN and the infinities give a NaN remainder and
   * so get 0.
   */
  private int    integral;

  DoubleValue( double d ) {
    number = d;
    integral = ( Math.IEEEremainder( d, 1 ) != 0 ) ? 0 : 1;
  }

  @Override
  public Copyable createInstance( EvalContext context ) {
    return new DoubleValue( number );
  }

  /**
   * Copies both fields so the flag stays in step with the number, then lets the base class copy
   * its own state.
   */
  @Override
  public void copyState( CellSink source, EvalContext context ) {
    DoubleValue that = (DoubleValue) source;
    this.number = that.number;
    this.integral = that.integral;
    super.copyState( source, context );
  }

  @Override
  protected Object asObject() {
    return new Double( number );
  }

  /**
   * Any non-DoubleValue ranks above this one. NaN is neither less than nor greater than anything,
   * so it compares as 0.
   */
  @Override
  public int compare( CellSink other ) {
    if( !( other instanceof DoubleValue ))
      return -1;
    DoubleValue that = (DoubleValue) other;
    return ( this.number < that.number ) ? -1 : (( this.number > that.number ) ? 1 : 0 );
  }

  @Override
  protected boolean isBlank() {
    return true;
  }

  @Override
  protected double getNumber() {
    return number;
  }

  @Override
  protected TextBuffer formatText( CellContext cellContext ) {
    TextBuffer text = new TextBuffer();
    appendNumber( cellContext, text, number );
    return text;
  }

  @Override
  protected void writeTo( CellValue out ) {
    out.setNumber(number);
  }

  @Override
  protected int getTypeCode() {
    return 1;
  }

  @Override
  protected int compareWith( CellContext cellContext, Value s, boolean strict, boolean reverse) {
    DoubleValue that = (DoubleValue) s;
    return DoubleCodec.compare( number, that.number);
  }

  protected void setValue( double d ) {
    this.number = d;
    integral = ( Math.IEEEremainder( d, 1 ) != 0 ) ? 0 : 1;
  }
}
