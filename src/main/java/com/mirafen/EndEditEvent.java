/*
 * An event carrying the text of a finished edit in a view, letting listeners read or rewrite that
 * text and flag the edit as canceled.
 */
package com.mirafen;

import com.mirafen.core.TextBuffer;

import java.util.EventObject;

public class EndEditEvent extends EventObject{
	
    /**
     * Kept as given, so setEditString changes the buffer the creator passed in.
     */
    private TextBuffer editBuffer;
    /**
     * Starts false until a listener sets it.
     */
    private boolean canceled = false;
	
	EndEditEvent(View sheetView, TextBuffer editBuffer ){
	    
	   super(sheetView );
       this.editBuffer = editBuffer;
	   	   
	}
	
    public String getEditString() { 

        return editBuffer.toString();

    }
    
    public boolean isCanceled() {
        
        return canceled;
        
    }
    
    public void setCanceled(boolean value) {
        
        canceled = value;
        
    }
    
    public void setEditString(String value) {

        editBuffer.setString(value);
        
    }
    
}
