/*
 * Named relative calendar ranges; only the constants and their order are defined here.
 */
package com.mirafen.types;

public enum DateRange {
	Today,
	Yesterday, 
	Tomorrow, 
	Last7Days, 
	ThisMonth, 
	LastMonth, 
	NextMonth, 
	ThisWeek, 
	LastWeek, 
	NextWeek
}
