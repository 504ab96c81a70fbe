/*
 * Shows a checklist of one column's unique values, with an "All" entry at row 0, and applies the
 * checked set to a FilterModel when OK is pressed. The constructor fills the list from the model
 * and pre-checks rows from the model's shown items. actionPerformed keeps the "All" box and the
 * value boxes in step, and the updating flag keeps this syncing out of the dialog's own
 * programmatic changes. On confirm, a checked "All" clears the filter; otherwise the checked rows,
 * shifted down by one to model indices, are applied while the owning View's lock is held.
 */
package com.mirafen;

import com.mirafen.palette.LayoutBuilder;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class FilterDialog extends OkCancelDialog
{

	private final FilterModel model;

	private CheckBoxListPane checkList;

	/**
	 * Upper bound on rows shown at once; the constructor lowers it for short lists.
	 */
	private int visibleRows = 11;

	/**
	 * True while clicks should be synced; cleared around programmatic selection changes so
	 * actionPerformed skips its syncing logic during them.
	 */
	private boolean updating = true;

	public FilterDialog(View owner, FilterModel model)
	{

		super(owner, "", true);
		if (model == null)
		{
			throw new AssertionError();
		}
		this.model = model;
		// Example: 4 unique values gives min(11, 5) = 5 rows, enough for every value plus "All"
		// without empty space.
		visibleRows = Math.min(visibleRows, model.getUniqueCount() + 1);//+1 for (all) item

		checkList = new CheckBoxListPane();

		checkList.setPageSize(visibleRows);
		checkList.addActionListener(this);

		populateItems();

		Container pane = getContentPane();
		LayoutBuilder builder = new LayoutBuilder();
		builder.add(this, pane, checkList, 0, 0, 1, 2);
		builder.addWithInsets(this, pane, okButton, 2, 0, 1, 1, 0, 0, 0, 0, builder.alignment(2), 2, 10);
		builder.addAt(this, pane, cancelButton, 2, 1);

	}

	@Override
	protected JComponent getDefaultButton()
	{

		return checkList;
	}

	public void actionPerformed(ActionEvent evt)
	{

		if (updating)
		{
			if (evt.getSource() instanceof JCheckBox)
			{
				// Row 0 is "All", so toggling it pushes its state onto every value row.
				if (evt.getSource() == checkList.getItem(0))
				{
					updating = false;
					boolean select = checkList.isItemSelected(0);
					int count = checkList.getItemCount();
					for (int i = 1; i < count; i++)
					{
						checkList.setItemSelected(i, select);
					}
					updating = true;
				}
				else
				{
					updating = false;
					// A single value row changed, so "All" must be rechecked against the full set.
					syncAllItem();
					updating = true;
				}
			}
		}
		// Always passed on so the OK and Cancel buttons still reach confirm and cancel.
		super.actionPerformed(evt);
	}

	@Override
	protected void confirm()
	{

		// Disposes the dialog first; the checkboxes are still read afterwards.
		super.confirm();

		int selectedCount = 0;
		int count = checkList.getItemCount();
		for (int i = 1; i < count; i++)
		{
			if (checkList.isItemSelected(i))
			{
				selectedCount++;
			}
		}
		int[] indices = new int[selectedCount];

		int indexIndices = 0;
		for (int i = 1; i < count; i++)
		{
			if (checkList.isItemSelected(i))
			{
				// List row i maps to model index i - 1 because of the "All" row.
				indices[indexIndices++] = i - 1;
			}
		}

		try
		{
			((View) owner).getLock();

			// "All" checked clears the filter instead of applying a list that names every value.
			if (checkList.isItemSelected(0))
			{
				model.clearFilter();
			}
			else
			{
				model.applyShownItems(indices);
			}

		}
		catch (CellException ex)
		{
			ex.printStackTrace();
		}

		finally
		{
			((View) owner).releaseLock();
		}
	}

	private void populateItems()
	{

		updating = false;

		String[] labels = buildItemLabels();
		for (int i = 0; i < labels.length; i++)
		{
			checkList.addItem(labels[i]);
			// Row 0 asks about index -1, which is true only when the model has no shown list;
			// syncAllItem then sets row 0 from the value rows anyway.
			checkList.setItemSelected(i, isItemChecked(i - 1));
		}

		syncAllItem();

		checkList.updateItems();
		updating = true;

	}

	// --------------------------------------

	public boolean isItemChecked(int index)
	{

		// A null shown list means the column is unfiltered, so every item counts as checked; an
		// empty one (every item unchecked and applied) checks none.
		int[] shown = model.getShownItems();
		if (shown == null)
		{
			return true;
		}
		for (int i = 0; i < shown.length; i++)
		{
			if (shown[i] == index)
			{
				return true;
			}
		}

		return false;
	}

	private String[] buildItemLabels()
	{

		int count = model.getUniqueCount();
		String[] labels = new String[count + 1];
		labels[0] = "All";
		for (int i = 1; i < count + 1; i++)
		{
			labels[i] = model.getUniqueValue(i - 1);
		}
		return labels;
	}

	private void syncAllItem()
	{

		int count = checkList.getItemCount();

		// Counts from 1 to include the "All" row and stops at the first unchecked value. Example:
		// All plus 3 values, all checked, gives n = 4 = count, so "All" is checked. With no
		// values, count is 1 and "All" ends up checked.
		int n = 1;
		for (int i = 1; i < count; i++)
		{
			if (checkList.isItemSelected(i))
			{
				n += 1;
			}
			else
			{
				break;
			}
		}
		checkList.setItemSelected(0, (n == count));

	}
}
