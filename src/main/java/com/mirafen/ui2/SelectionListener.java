/*
 * Callback for typed offset and length changes from a TextComponent, plus start and end signals.
 */
package com.mirafen.ui2;

 
public interface SelectionListener  {
    public void onChange(TextComponent eventSource, int type, int offset, int length);
    public void onStart();
    public void onEnd();
}
