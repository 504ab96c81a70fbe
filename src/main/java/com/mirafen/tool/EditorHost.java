/*
 * Declares context access, begin and end edit calls, and row get and set.
 */
package com.mirafen.tool;

import com.mirafen.core.CellContext;

public interface EditorHost {
    
    public CellContext getEditorSheet();
    public void beginEdit();
    public void endEdit();    
    public void setRow(int i);    
    public int getRow();

}
