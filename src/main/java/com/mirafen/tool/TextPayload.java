/*
 * Carries a string as a Composite payload tagged with the shared TEXT_FORMAT; the text is stored
 * and returned unchanged, null included.
 */
package com.mirafen.tool;

import com.mirafen.core.Composite;

public class TextPayload extends Composite implements FormatProvider
{
  private String text;

  public TextPayload()
  {
  }

  @Override
  public DataFormat getFormat()
  {
    return DataFormat.TEXT_FORMAT;
  }

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }
}
