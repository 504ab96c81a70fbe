package com.mirafen.ui2;

import com.mirafen.border.Box;

import java.awt.Dimension;

/**
 * A component that a ComponentHost shows: its bounds, visibility and focus.
 */
public interface ComponentView {

	void destroy();

	void getBounds(Box bounds);

	Dimension getPreferredSize();

	boolean isFocus();

	boolean isShowing();

	void requestFocus();

	void setBounds(int x, int y, int width, int height);

	void setBoundsWithClip(int x, int y, int width, int height, int cx, int cy, int cw, int ch);

	void setVisible(boolean visible);
}
