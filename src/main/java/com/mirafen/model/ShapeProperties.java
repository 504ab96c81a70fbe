package com.mirafen.model;

/** Numbered integer properties of a drawing object, as a text object reads and writes them. */
public interface ShapeProperties
{
   void setProperty(short id, int value);

   int getProperty(short id);
}
