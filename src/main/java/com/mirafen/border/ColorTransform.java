/*
 * Transform kinds keyed in TransformColor's map. Their declaration order sets the XML write order.
 */
package com.mirafen.border;

public enum ColorTransform
{
	alpha, alphaMod, alphaOff, blue, blueMod, blueOff, comp, gamma, gray, green, greenMod, greenOff, hue, hueMod, hueOff, inv, invGamma, lum, lumMod, lumOff, red, redMod, redOff, sat, satMod, satOff, shade, tint
}
