/*
 * Single-method callback that receives a ModelEvent.
 */
package com.mirafen.ui2;

 
public interface EventHandler  {
    void handle(ModelEvent e);
}
