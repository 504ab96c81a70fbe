package com.mirafen.model;

import com.mirafen.chart.CellEnvironment;

/** The bindings an edit context keeps for the chart document it edits. */
public class Bindings
{
   private final CellEnvironment document;

   public Bindings(CellEnvironment document)
   {
      this.document = document;
   }

   public CellEnvironment getDocument() { return document; }
}
