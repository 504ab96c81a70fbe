/*
 * Ties one FilterItem to its dropdown. A list selection becomes that item's criteria: row 1 shows
 * all values, a value row sets a text criterion, and the two rows after the values choose blanks
 * or non-blanks. A click either shows a popup of the item's values over the active view selection
 * or activates the owner as a view effect.
 */
package com.mirafen.n.pivot;

import com.mirafen.CellException;
import com.mirafen.core2.SheetView;
import com.mirafen.sheet.DropdownHandler;
import com.mirafen.sheet.ShapeDrawing;
import com.mirafen.sheet.TextShape;
import com.mirafen.core.TextBuffer;

public class FilterAction extends DropdownHandler
{
	private final FilterItem item;

	public FilterAction(FilterItem item, ShapeDrawing.ControlEvent info)
	{
		super(info);

		this.item = item;
	}

	public FilterItem getItem()
	{
		return item;
	}

	private FilterDropdown getDropdown()
	{
		return item.getDropdown();
	}

	protected boolean isActive()
	{
		return item.isActive();
	}

	public void handleSelection()
	{
		super.handleSelection();

		ShapeDrawing.ControlEvent info = getEvent();
		try
		{
			item.setPending(false);

			int type = info.getSource().getSelectedIndex();
			switch (type)
			{
				case 1:
					item.showAll();
					break;

				default:
					TextBuffer v2;
					// With blank entries the last two list rows are the blank and non-blank
					// choices, so last is the index of the final value row. The value text is read
					// at the item's list-state index, not at type.
					int last = getDropdown().getItemCount();
					if (item.hasBlankEntries())
					{
						last -= 2;
					}

					if (type <= last)
					{
						v2 = getDropdown().getItemText(item.getListState().getSelectedIndex(), false);
						// Tildes are doubled only when the text holds * or ?, and each * and ?
						// then gets a ~ prefix, so "a*b~" becomes "a~*b~~".
						if (v2.indexOfChar(0, '*') > -1 ||
								v2.indexOfChar(0, '?') > -1)
						{
							escapeWildcard(v2, '~');
						}
						escapeWildcard(v2, '*');
						escapeWildcard(v2, '?');
						item.setCriteria((short) 2, v2.toString());
					}
					else if (type == last + 1)
					{
						item.setCriteria((short) 2, null);
					}
					else
					{
						item.setCriteria((short) 5, null);
					}
					break;
			}
		}
		catch (CellException ce)
		{
			info.reportError(ce);
		}

		info.getView().repaint();
	}

	private static void escapeWildcard(TextBuffer text, char match)
	{
		// index++ steps past the inserted ~ so the found character is not matched again, which
		// also stops escaping ~ itself from looping.
		int index = -1;
		while ((index = text.indexOfChar(index + 1, match)) > -1)
		{
			text.insertChar('~', index);
			index++;
		}
	}

	public void onClick(int mx, int my)
	{
		boolean done = false;

		SheetView.Selection sel = owner.view.getSelection();

		if (sel.isActive())
		{
			int first = sel.getFirst();
			int last = sel.getLast();

			FilterPopup popup = new FilterPopup(
					owner.view.getContainer(), TextShape.LIST_STYLE, TextShape.LIST_KIND, first, last, owner.getBounds());

			popup.source = item.getSource();
			popup.setValues(item.getValues());
			sel.show(popup);

			if (popup.isConfirmed())
			{
				done = true;
				owner.reset();
			}
		}

		// Without a confirmed popup, an active item registers the owner as an effect only while
		// handle is null; an inactive item resets the owner instead.
		if (!done)
		{
			if (handle == null)
			{
				if (isActive())
				{
					owner.active = true;
					owner.activate();

					handle = owner.view.getEffects().add(owner);
				}
				else
				{
					owner.reset();
				}
			}
		}
	}
}
