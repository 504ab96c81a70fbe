package com.mirafen.drawing;

import com.mirafen.border.Rect;
import com.mirafen.sheet.TextObject;
import com.mirafen.ui2.TextEditor;
import com.mirafen.ui2.ViewComponent;

/** Handles the editing of a drawing view: which components and texts it takes, and its editor. */
public interface EditHandler
{
   boolean acceptComponent(ViewComponent component, int flags);

   boolean canAccept(ViewComponent component);

   boolean acceptsText(TextObject text);

   TextEditor getEditor();

   void setActive(boolean active);

   void onBoundsChanged(Rect bounds);

   void onTextBoundsChanged(TextObject text, Rect bounds);
}
