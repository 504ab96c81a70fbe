package com.mirafen.model;

import com.mirafen.core.Copyable;

/**
 * Cell anchor of a drawing object as the sheet's object index sees it: it tests cell boxes and
 * takes over another anchor's bounds when an update of its own is skipped.
 */
public interface ClientAnchor extends Copyable
{
   void skipped(ClientAnchor anchor);

   boolean intersectsBox(int left, int top, int right, int bottom);

   boolean containsBox(int left, int top, int right, int bottom);
}
