/*
 * Color source kinds. writeTo writes only schemeClr by name and the others as RGB.
 */
package com.mirafen.border;

public enum ColorType
{
	schemeClr, srgbClr, sysClr, prstClr, hslClr, scrgbClr
}
