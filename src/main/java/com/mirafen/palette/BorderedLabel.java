/*
 * Paints a panel with a sunken etched frame, whose top edge sits 2 pixels below the panel's top,
 * and one line of text inside it; the text starts as a string from ResourceStrings. setText
 * replaces the text and schedules a repaint only when it differs, and paint redraws frame and text
 * from the current size on each call.
 */
package com.mirafen.palette;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JPanel;

public class BorderedLabel extends JPanel
{

    public BorderedLabel()
    {
        setBackground(SystemColor.control);
        setFont(new Font("SansSerif", 0, 12));
        text = ResourceStrings.getString(32);
    }

    public void setText(String s)
    {
        if(!s.equals(text))
        {
            text = s;
            repaint();
        }
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(20, 20);
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        Dimension dimension = getSize();
        int i = g.getFontMetrics().getAscent();
        int j = dimension.width - 1;
        int k = dimension.height - 1;
        // Shadow on the top and left edges and highlight on the bottom and right edges give the
        // frame its sunken look.
        g.setColor(SystemColor.controlShadow);
        g.drawLine(0, 2, j, 2);
        g.drawLine(0, 2, 0, k);
        g.setColor(SystemColor.controlLtHighlight);
        g.drawLine(0, k, j, k);
        g.drawLine(j, 2, j, k);
        g.setColor(SystemColor.controlText);
        // Puts the baseline half the ascent below mid-height, e.g. height 20 and ascent 12 give
        // baseline 16.
        g.drawString(text, 5, dimension.height / 2 + i / 2);
    }

    private String text;
}
