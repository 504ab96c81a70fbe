package com.mirafen.designer;

import com.mirafen.palette.BorderedLabel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The designer's main panel: the view in the centre and a status bar at the bottom. Tool bars show
 * their hints in the status bar; statusMessage, when set, is shown for the "ready" state.
 */
public class DesignerPanel extends JPanel {

	/** The status bar at the bottom of the panel. */
	public static class StatusBar extends BorderedLabel {
		public void setMessage(String message) {
			setText(message != null ? message : "");
		}
	}

	public final StatusBar statusBar = new StatusBar();

	/** Text shown instead of the ready message, or null. */
	public String statusMessage;

	public DesignerPanel() {
		super(new BorderLayout());
		add(statusBar, BorderLayout.SOUTH);
	}
}
