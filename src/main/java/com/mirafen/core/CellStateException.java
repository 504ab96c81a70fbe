/*
 * An IllegalStateException whose message is the text of its ErrorCode, a TypeTag subtype. Every
 * instance starts with the shared DEFAULT_ERROR code.
 */
package com.mirafen.core;

public class CellStateException extends IllegalStateException
{
  public static final ErrorCode DEFAULT_ERROR = new ErrorCode(1073741832);

  private ErrorCode error = DEFAULT_ERROR;

  @Override
  public String getMessage()
  {
    return error.toString();
  }

  public static class ErrorCode extends TypeTag
  {
    public ErrorCode()
    {
    }

    private ErrorCode(int code)
    {
      super((short)code);
    }
  }
}
