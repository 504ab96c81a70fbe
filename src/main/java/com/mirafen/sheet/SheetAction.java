package com.mirafen.sheet;

/**
 * What a part of a sheet control (a drop-down button, a filter button) does when it is used; the
 * concrete actions (such as the filter drop-downs) are told apart by their classes.
 */
public interface SheetAction {
}
