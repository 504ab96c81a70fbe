/*
 * Swatch that shows a base color with a lightened partner and tracks a three-way state; applyState
 * picks the background and pattern from that state.
 */
package com.mirafen.dialogs;

import java.awt.Color;

class ColorSwatch extends SwatchBase
{
	private short state = -1;
	private Color baseColor, lightColor;

	ColorSwatch(Color baseColor, Color lightColor, int track,
		int thick)
	{
		super((short)0, lightColor, track, thick);
		setBaseColor(baseColor);
		setMode((short)1);
		setStyle((short)3);
	}

	short getState()
	{
		return state;
	}

	Color getLightColor()
	{
		return lightColor;
	}

	void setBaseColor(Color baseColor)
	{
		// Identity check: an equal but distinct Color still recomputes; base (100, 50, 0) gives
		// light (255, 242, 192).
		if (this.baseColor != baseColor)
		{
			this.baseColor = baseColor;
			
			final int inc = 192;
			// Each channel is clamped to 255: red 100 becomes 255.
			lightColor = new Color(
				Math.min(baseColor.getRed() + inc, 255),
				Math.min(baseColor.getGreen() + inc, 255),
				Math.min(baseColor.getBlue() + inc, 255)
			);
			this.repaint();
		}
	}

	/**
         * The resulting state is 0=off, 1=on or 2=indeterminate.
         */
	void applyState(boolean isMixed, short state, Color c)
	{
		if (!isMixed)
		{
			this.state = (state != 0 ? (short)1 : (short)0);
			setBackground(baseColor);
			// Only when on does the caller's state value pass through as the pattern; off clears
			// it.
			setPattern(this.state != 1 ? (short)0 : state);
			setPatternColor(c);
		}
		else
		{
			this.state = 2;
			setBackground(lightColor);
			setPattern((short)0);
		}
	}
}
