package com.mirafen.palette;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Lays out dialog contents on a GridBagLayout. Each add call puts one component into one cell;
 * the container is given a GridBagLayout on first use.
 */
public class LayoutBuilder {

	/** Preset margins: [0] the usual dialog spacing, [1] none, [2] a button column's left gap. */
	public Insets[] insets = { new Insets(5, 5, 5, 5), new Insets(0, 0, 0, 0), new Insets(0, 10, 5, 5) };

	/** Margins of the same size on every side. */
	public Insets getInsets(int gap) {
		return new Insets(gap, gap, gap, gap);
	}

	/** One of the preset margins. */
	public Insets alignment(int preset) {
		return (Insets) insets[preset].clone();
	}

	/** Adds a component that fills its cells and takes the spare room. */
	public void add(Component owner, Container pane, Component comp, int x, int y, int width, int height) {
		add(owner, pane, comp, x, y, width, height, 1, 1, 0, 0, insets[0], GridBagConstraints.BOTH,
				GridBagConstraints.CENTER);
	}

	/** Adds a component with every constraint given. */
	public void add(Component owner, Container pane, Component comp, int x, int y, int width, int height,
			double weightx, double weighty, int ipadx, int ipady, Insets margin, int fill, int anchor) {
		if (!(pane.getLayout() instanceof GridBagLayout))
			pane.setLayout(new GridBagLayout());
		if (owner != null)
			comp.applyComponentOrientation(owner.getComponentOrientation());
		GridBagConstraints c = new GridBagConstraints(x, y, width, height, weightx, weighty, anchor, fill,
				margin, ipadx, ipady);
		pane.add(comp, c);
	}

	public void addConstrained(Component owner, Container pane, Component comp, int x, int y, int width,
			int height, double weightx, double weighty, int ipadx, int ipady, Insets margin, int fill, int anchor) {
		add(owner, pane, comp, x, y, width, height, weightx, weighty, ipadx, ipady, margin, fill, anchor);
	}

	public void addWithInsets(Component owner, Container pane, Component comp, int x, int y, int width,
			int height, double weightx, double weighty, int ipadx, int ipady, Insets margin, int fill, int anchor) {
		add(owner, pane, comp, x, y, width, height, weightx, weighty, ipadx, ipady, margin, fill, anchor);
	}

	/** Adds a button-like component in one cell, stretched to the column's width, at the top. */
	public void addAt(Component owner, Container pane, Component comp, int x, int y) {
		add(owner, pane, comp, x, y, 1, 1, 0, 0, 0, 0, alignment(2), GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTH);
	}

	/** Adds a label at its natural size, on the left of its cell. */
	public void addLabel(Component owner, Container pane, Component comp, int x, int y) {
		add(owner, pane, comp, x, y, 1, 1, 0, 0, 0, 0, insets[0], GridBagConstraints.NONE,
				GridBagConstraints.WEST);
	}

	/** Adds an input component that takes the row's spare width. */
	public void addComponent(Component owner, Container pane, Component comp, int x, int y) {
		add(owner, pane, comp, x, y, 1, 1, 1, 0, 0, 0, insets[0], GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST);
	}
}
