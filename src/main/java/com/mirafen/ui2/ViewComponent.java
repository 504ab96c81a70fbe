/*
 * Basic contract for an on-screen element: bounds, preferred size, visibility, focus and disposal.
 * getBounds fills a Box supplied by the caller, and setBoundsWithClip also passes a clip
 * rectangle.
 */
package com.mirafen.ui2;

import com.mirafen.border.Box;

import java.awt.Dimension;

 
public interface ViewComponent {

    void destroy();

    void getBounds(Box rectangle);

    Dimension getPreferredSize();

    /* Returns true if this Container is showing on the
        screen.
    */
    boolean isShowing();

    void requestFocus();

    void setBounds(int x, int y, int width, int height);

    void setBoundsWithClip(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH);

    void setVisible(boolean b);

    boolean isFocus();
}
