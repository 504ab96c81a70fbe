/*
 * Identifies a payload format by a Class and a name, which default to null and "Workbook"; both
 * shared constants use those defaults, so they differ only by identity.
 */
package com.mirafen.tool;

public class DataFormat
{
  public static final DataFormat TEXT_FORMAT = new DataFormat();
  public static final DataFormat BINARY_FORMAT = new DataFormat();

  private Class type;
  private String name;

  public DataFormat()
  {
    this(null);
  }

  public DataFormat(Class type)
  {
    this(type, "Workbook");
  }

  public DataFormat(Class type, String name)
  {
    this.type = type;
    this.name = name;
  }

  public Class getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }
}
