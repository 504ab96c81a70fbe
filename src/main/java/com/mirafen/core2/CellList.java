package com.mirafen.core2;

import com.mirafen.CellException;
import com.mirafen.core.CellErrorTypes;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.LimitException;
import com.mirafen.core.NodeArray;

/**
 * A list of cell models backed by an array.
 */
public class CellList extends NodeArray
{
   CellModel cells[];
   Book book;

   /**
    * Registers all cells with their parent records.
    */
   public void registerAll() throws CellErrorTypes,CellException
   {
      for (int i=0;i<size();i++)
         cellAt(i).registerWithParent();
   }
   public boolean anyDisplayError()
   {
      for (int i=0;i<size();i++)
         try
         {
            // Returns true as soon as one cell does not report isDisplayOk. An index error stops the scan
            // with false.
            if (!cellAt(i).isDisplayOk())
               return true;
         }
         catch (LimitException le) { return false; }
      return false;
   }
   public CellModel cellAt(int indexRel) throws LimitException
   {
      // Valid indexes are 0 to size() - 1; anything else throws LimitException.
      if (indexRel <0 || indexRel >=size()) throw new LimitException();
      return cells[indexRel];
   }

   public void unlinkAll() throws CellErrorTypes,CellException
   {
      // Cells are unlinked from last to first.
      for (int i = size();i-- >0;)
         cellAt(i).unlinkFromParent();
   }
   @Override
   protected void setItems(Object[] storage)
   {
      super.setItems(storage);
      // cells must alias the storage array, so it is reassigned whenever the storage is replaced.
      cells = (CellModel[])storage;
   }
   public CellList(Book book)
   {
      super(CellModel.class);
      this.book = book;
   }
   public CellList(Selection group) {
      super(CellModel.class);
      this.book = group.book;
      loadFrom(group);
   }
	@Override
	public Copyable newInstance(EvalContext copyinfo) { return new CellList((Book)book.copyFor(copyinfo)); }

	/**
	 * Fills this list from the group, adding its anchor shape last.
	 */
	void loadFrom(Selection group)
	{
	  clear();
	  CellModel topLeft = group.getAnchorShape();
	  for (int i=0; i<group.getCount(); i++)
	  {
		 CellModel cell = group.getShape(i);
		 // The anchor is skipped here so it appears exactly once, at the end.
		 if (cell!= topLeft)
			add((Object) cell);
	  }
	  if (topLeft!=null) add((Object) topLeft);
	}

   /**
    * Moves the book's cells that are in this list into a new group and
    * inserts that group into the book.
    */
   public CellModel collectGroup(DrawAction bounds)
                           throws CellErrorTypes, CellException
   {
      book.getManager().flushPending();
      int lastSaved = book.getShapeCount();
      RecordBase rr = new RecordBase (book);

      for (int i = 0; i<book.getShapeCount();i++)
      {
         CellModel mr = book.getShape(i);
         if (mr!= null && contains(mr))
         {
            lastSaved = i;
            // i-- keeps the index on the shape that moved into the removed slot. The count is
            // re-read on every pass.
            book.getRootGroup().children.removeRange(i--,1);
            rr.addChild(mr,bounds);
         }
      }

      // The group goes where the last match sat after earlier removals. Matches at 1 and 3 of 5
      // give position 2; with no match it is appended at the end.
      book.insertGroup(rr,lastSaved);
      RecordBase res = rr;
      book.repaint();
      return res;
   }

   public void applyAll(DrawAction redraw)
                  throws CellErrorTypes, CellException
   {
      // Walks the whole backing array from the end, not just size(); null slots are skipped.
      for (int i = cells.length;i-- >0;)
      {
         CellModel mr = cells[i];
         if (mr!=null)
         {
            mr.applyRedraw(redraw);
         }
      }
   }
}
