/*
 * Popup menu for one column's filter that offers fixed commands plus one item per unique value.
 * actionPerformed turns each command's text into FilterModel calls while the View's lock is held,
 * and "Display" prints the model's state to standard output. The menu is built lazily on show and
 * dropped when it becomes invisible, so the next show rebuilds it from the model's current unique
 * values.
 */
package com.mirafen;

import com.mirafen.core.Composite;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class FilterMenu extends Composite implements ActionListener, PopupMenuListener
{

	private View view;

	private FilterModel filter;

	private JPopupMenu popupMenu;

	public FilterMenu(View view, FilterModel filter)
	{

		this.view = view;
		this.filter = filter;
	}

	public void actionPerformed(ActionEvent e)
	{

		String cd = e.getActionCommand();
		try
		{
			// The lock is taken before any command and released in finally, even when a
			// CellException is thrown and printed.
			view.getLock();
			if (cd.equals("Filter selected..."))
			{
				String columnName = filter.getColumnName();
				// "Filter selected..." applies a preset chosen by the column's name; other column
				// names do nothing.
				if (columnName.equals("Division"))
				{
					int[] shownItems = new int[]{0};
					filter.applyShownItems(shownItems);
				}
				else if (columnName.equals("Name"))
				{
					int[] shownItems = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
					// Operator None with an empty second value makes this a single-condition
					// filter; the number filters below follow the same pattern.
					filter.applyTextFilter(FilterModel.ComparisonOperator.NotEqual, "",
							FilterModel.ComparisonOperator.None, "", false);
				}
				else if (columnName.equals("Expenses"))
				{
					int[] shownItems = new int[]{5, 6};
					filter.applyNumberFilter(FilterModel.ComparisonOperator.Equal, 5000,
							FilterModel.ComparisonOperator.None, 0, false);
				}
				else if (columnName.equals("# of new customers"))
				{
					int[] shownItems = new int[]{5, 6};
					filter.applyNumberFilter(FilterModel.ComparisonOperator.Equal, 5,
							FilterModel.ComparisonOperator.None, 0, false);
				}
				else if (columnName.equals("Week"))
				{
					int[] shownItems = new int[]{5, 6};
					filter.applyPeriodFilter(0);
				}
			}
			else if (cd.equals("Filter numbers..."))
			{
				// top 10 values...
				filter.applyNumberFilter(FilterModel.ComparisonOperator.GreaterThanOrEqual, 5000,
						FilterModel.ComparisonOperator.LessThanOrEqual, 11000, true);
				// Per FilterModel's documentation, true, 10, false requests the top 10 items
				// rather than the top 10 percent.
				filter.applyTopItems(true, 10, false);
				// Reads back the filter values after both filters above have been applied.
				String cd1 = filter.getFilterValue1();
				String cd2 = filter.getFilterValue2();
				System.out.println("cd1 (" + cd1 + ") cd2 (" + cd2 + ")");
			}
			else if (cd.equals("All"))
			{
				filter.clearFilter();
				System.out.println("showAll!");
			}
			else if (cd.equals("Sort"))
			{

				filter.sortItems(false);
				System.out.println("Sort!");

			}
			else if (cd.equals("Display"))
			{
				dumpState();
			}
		}
		catch (CellException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			view.releaseLock();
		}

	}

	private JMenuItem createMenuItem(String name)
	{

		JMenuItem item = new JMenuItem(name);
		item.addActionListener(this);
		return item;
	}

	private void buildPopupMenu()
	{

		popupMenu = new JPopupMenu();
		popupMenu.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

		popupMenu.add(createMenuItem("Filter selected..."));
		popupMenu.add(createMenuItem("Filter numbers..."));
		popupMenu.add(createMenuItem("All"));
		popupMenu.add(createMenuItem("Sort"));
		popupMenu.add(new JSeparator());

		popupMenu.add(createMenuItem("Display"));
		popupMenu.add(new JSeparator());

		// one item per unique value
		int uniqueCount = filter.getUniqueCount();
		// Each value item's action command is its own text, so it passes through the same string
		// comparisons in actionPerformed.
		for (int i = 0; i < uniqueCount; i++)
		{
			String uV = filter.getUniqueValue(i);
			popupMenu.add(createMenuItem(uV));
		}
	}

	public void show(int x, int y)
	{

		if (!view.isShowContextMenus())
		{
			return;
		}
		// Built on first show and after each hide, because hidePopupMenu discards the menu.
		if (popupMenu == null)
		{
			buildPopupMenu();
		}
		popupMenu.show(view, x, y);
		// Registered so that hiding the menu calls hidePopupMenu, which removes this listener
		// again.
		popupMenu.addPopupMenuListener(this);
		dumpState();

	}

	private void dumpState()
	{

		StringBuilder sb = new StringBuilder();
		sb.append("--- Display [" + filter.getColumnName() + "] ---\n");
		int uniqueCount = filter.getUniqueCount();
		sb.append("NumUniqueValues :: " + uniqueCount + "\n");
		String[] values = new String[uniqueCount];
		sb.append("UniqueValues    :: ");
		for (int i = 0; i < uniqueCount; i++)
		{
			values[i] = filter.getUniqueValue(i);
			sb.append(values[i] + " ");
		}
		sb.append("\n getShowItems    :: ");
		int[] showItemsIndices = filter.getShownItems();
		// A null shown list is printed as no items; FilterDialog reads null as an unfiltered
		// column.
		if (showItemsIndices != null)
		{
			for (int i = 0; i < showItemsIndices.length; i++)
			{
				// Shown items are indices into the unique values, so each must lie in
				// 0..uniqueCount-1.
				String item = values[showItemsIndices[i]];
				sb.append(item + " ");
			}
		}
		sb.append("\n fill colors ");
		// fill colors
		int fillColorCount = filter.getFillColorCount();
		for (int i = 0; i < fillColorCount; i++)
		{
			int fillColor = filter.getFillColor(i);
			sb.append(fillColor + " ");
		}
		sb.append("\n font colors ");
		// font colors
		int fontColorCount = filter.getFontColorCount();
		for (int i = 0; i < fontColorCount; i++)
		{
			int fontColor = filter.getFontColor(i);
			sb.append(fontColor + " ");
		}

		sb.append("\n getFilterColor :: ");
		int filterColor = filter.getFilterColor();
		sb.append(filterColor + " " + "\n");

		sb.append("getFilterType :: ");
		int filterType = filter.getFilterType();
		sb.append(filterType + " " + "\n");

		sb.append("isFilterNumber : ");
		boolean isFilterNumber = filter.isFilterNumber();
		sb.append(isFilterNumber + " " + "\n");

		sb.append("filter Average Value : ");
		double filterAverage = filter.getFilterAverage();
		sb.append(filterAverage + " " + "\n");

		System.out.println("display!" + sb.toString());

	}

	public void popupMenuCanceled(PopupMenuEvent e)
	{
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{

		hidePopupMenu();
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
	}

	/**
	 * Removes the listener and the menu together, so the next show builds a fresh menu and
	 * registers once more.
	 */
	public void hidePopupMenu()
	{

		if (popupMenu != null)
		{
			popupMenu.removePopupMenuListener(this);
			popupMenu = null;
		}
	}
}
