package com.mirafen.model;

import com.mirafen.core2.CellModel;

/** Walks the drawing objects of a group tree (CellModel.accept). */
public interface Visitor
{
   void visit(CellModel shape);
}
