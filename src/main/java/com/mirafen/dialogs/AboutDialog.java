/*
 * Builds a modal About dialog. It splits the version string at its first line break into two
 * labels stacked in column 0, with the OK button beside them.
 */
package com.mirafen.dialogs;

import com.mirafen.View;
import com.mirafen.palette.LayoutBuilder;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;

public class AboutDialog extends ViewDialog
{
	
	public AboutDialog(View view)
	{
		super(view, "About", true);
		
		String s = View.getVersionString();
		JLabel labels[] = new JLabel[4];
		
		labels[0] = new JLabel(s.substring(0, s.indexOf("\n")));
		// The version string must contain a line break; this label skips the break and the one
		// character after it.
		labels[1] = new JLabel(s.substring(s.indexOf("\n")+2));
		
		LayoutBuilder builder = new LayoutBuilder();
	
	    for (int i = 0; i < 2; i++)
	    	builder.add(this, getContentPane(), labels[i], 0, i, 1, 1, 1, 1, 0, 0, builder.insets[0], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
	    builder.add(this, getContentPane(), okButton, 1, 0, 1, 1, 0, 0, 20, 0, builder.insets[0], GridBagConstraints.NONE, 10);
	}
	
	
	@Override
	protected void initControls()
	{
	}
	
	
}
