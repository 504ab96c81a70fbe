/*
 * Drives recalculation for a group of workbooks that share one engine. prepare() does its work
 * only while phase is below 2: it walks every row, cell store and slot to reset formula state and
 * to queue the formula cells. calculate() then steps the context through the queues by stage. The
 * evaluating flag makes evaluate, evaluateAt and calculate return at once if one of them is
 * already running. Each of them takes the engine from the first workbook and releases its context
 * afterwards unless an error occurred. An interrupted pass keeps its context and current cell so
 * that the next call can resume.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.JapaneseDate;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellFormat2;
import com.mirafen.sheet.CellSlot;
import com.mirafen.sheet.CellStore;
import com.mirafen.sheet.FormulaSource;
import com.mirafen.sheet.Row;
import com.mirafen.sheet.Workbook;
import com.mirafen.sheet.WorkbookBase;

///////////////////////////////////////////////////////////////////////////////
// 
// Recalculates the formula cells of all workbooks sharing this calculator.
// prepare() sorts the formula cells into pending, dirty and volatile queues;
// calculate() evaluates the queues in that order and repeats the volatile
// stage while another iteration is requested.
//
///////////////////////////////////////////////////////////////////////////////
public class Recalculator extends WorkbookBase {

	/**
	 * A single shared error cell (code 5) is handed to every slot that has no formula; prepare
	 * creates it on first need.
	 */
	static Cell emptyResult;
	
	/**
	 * A value below 2 means prepare() must rebuild the queues; merge() sets it back to 0, and so
	 * does a version that has reached Short.MAX_VALUE.
	 */
	short phase;
	boolean forceRecalc;
	
  SheetEngine evaluator;
  EvalContext d_ctx;
  boolean evaluating; //prevents re-entrent calc
  /**
   * Holds the version of the last finished pass; when it equals version and phase is 2, calculate
   * has nothing left to do.
   */
  int calculatedVersion;
        
  /**
   * Index into queues of the stage being run: 0 is pending, 1 is dirty and 2 is volatile.
   */
  short stage;
  CellQueue d_pendingQueue;
  CellQueue d_dirtyQueue;
  CellQueue d_volatileQueue;
  CellQueue[] queues;
  /**
   * Cell to resume from; null means the stage starts at the head of its queue.
   */
  Cell2 current;
  int iteration;
  /**
   * When true after a round of stage 2, calculate() runs another round.
   */
  boolean hasPending;
  int cursor;
  int lastIndex;
  double resultA;
  double resultB;
  JapaneseDate timer;
                
  /**
   * Doubly linked list threaded through the cells' own prev and next fields, so a cell can sit in
   * only one queue at a time; each queue stamps its priority on the cells it takes in.
   */
  static class CellQueue {
    Cell2 head;
    Cell2 tail;
    short priority;
    CellQueue( short p ) { 
    	priority = p;
    }
    void append(Cell2 d) {
      d.setPriority( priority);
      if ( tail == null) {
        tail = head = d;
        // Clears links the cell may still carry from an earlier queue.
        head.next = null;
        head.prev = null;
      } else {
         tail.next = d;
         d.prev = tail;
         d.next = null;
         tail = d;
      }
    }
    /**
     * Links add just before after, giving it after's old predecessor; the tail never changes here,
     * because after stays behind add.
     */
    void insertAfter( Cell2 after, Cell2 add ) {
      add.setPriority( priority);
      Cell2 moved = after.prev;
      after.prev = add;
      add.next = after;
      add.prev = moved;
      if ( moved != null) moved.next = add;
      else head = add;
    }
    void remove( Cell2 add ) {
      // Requires add to be in this queue: a cell that is not the head must have a prev, and one
      // that is not the tail must have a next.
      if ( head != add) add.prev.next = add.next;
      else head = add.next;
      if ( tail != add) add.next.prev = add.prev;
      else tail = add.prev;
      add.prev = add.next = null;
    }
    void clear() {
      tail = head = null;
    }

    void add(Cell2 d) {
      append(d);
    }

    /** Puts add where old is; old leaves the queue. */
    void replace(Cell2 old, Cell2 add) {
      if (old == add) return;
      add.priority = priority;
      add.prev = old.prev;
      add.next = old.next;
      if (old.prev != null) old.prev.next = add; else head = add;
      if (old.next != null) old.next.prev = add; else tail = add;
      old.prev = old.next = null;
    }

    int size() {
      int n = 0;
      // Walks the whole list, so the cost grows with the queue length.
      for (Cell2 c = head; c != null; c = c.next) n++;
      return n;
    }
  }

  /** Counts of the formula cells queued for calculation, read by the context's statistics. */
  static class Stats {
    final Recalculator owner;
    int queued;
    int volatileCount;
    double result;

    Stats(Recalculator owner) {
      this.owner = owner;
    }

    void load(com.mirafen.core.CellContext context) {
      queued = 0;
      // The volatile queue is one of the three, so volatileCount never exceeds queued.
      for (CellQueue q : owner.queues) queued += q.size();
      volatileCount = owner.d_volatileQueue.size();
    }

    /** The number of formula cells queued. */
    void computeFirst() {
      result = queued;
    }

    /** The share of the queued cells that are volatile. */
    void computeSecond() {
      // E.g. 8 queued with 2 volatile gives 0.25; an empty set of queues gives 0 rather than
      // dividing by zero.
      result = queued == 0 ? 0 : (double) volatileCount / queued;
    }
  }

  /** Cells whose inputs are all level 0 and 1, and those that wait on deeper inputs. */
  CellQueue activeQueue;
  CellQueue deferredQueue;
  /** Highest level reached by a cell of the current pass. */
  int maxLevel;
  final Stats stats = new Stats(this);
  int firstStamp = -1;
  double firstValue;
  int secondStamp = -1;
  double secondValue;

  public Recalculator(Workbook book) {
  	super(book);
  	// The queue at index i has priority i, which matches the stage number calculate() uses to pick
  	// it.
  	queues = new CellQueue[ 3 ];
  	queues[0] = d_pendingQueue = new CellQueue( (short)0 );
  	queues[1] = d_dirtyQueue = new CellQueue( (short)1 );
  	queues[2] = d_volatileQueue = new CellQueue( (short)2 );
  	activeQueue = d_dirtyQueue;
  	deferredQueue = d_volatileQueue;
  	timer = new JapaneseDate();
  	calculatedVersion = 0;
	// A book that already has an owner is marked dirty, so prepare treats every one of its cells
	// as changed.
	if ( book.owner != null) book.dirty = true;
  }

	/**
	 * Takes over every workbook of book's current calculator. The combined array lists this
	 * calculator's books first, all books are marked dirty and pointed at this calculator, and
	 * phase and calculatedVersion go to 0 so the next prepare rebuilds everything.
	 */
	public void merge(Workbook book) {
  	Workbook[] oldBooks = ((Recalculator)book.owner).books;
  	Workbook[] newBooks = new Workbook[ books.length + oldBooks.length];
  	System.arraycopy(books, 0, newBooks, 0, books.length);
    for ( int i=0; i < books.length; i++) {
      newBooks[i].dirty = true;
    }
  	for ( int i=0; i < oldBooks.length; i++) {
  		Workbook oldBook = oldBooks[i];
  		newBooks[ books.length + i] = oldBook;
  		oldBook.owner = this;
			oldBook.dirty = true;
  	}
  	books = newBooks;
    phase = 0;
		calculatedVersion = 0;
    invalidate();
  }

  public void prepare() throws InterruptedException {

		// Once version reaches Short.MAX_VALUE, the queues are rebuilt, and prepare sets version
		// back to 2.
		if ( version >= Short.MAX_VALUE) phase = 0;
    if ( phase < 2) {
      if ( d_ctx != null) {
        evaluator.releaseContext( d_ctx);
        d_ctx = null;
      }
      current = null;
      // Saved before the reset, because a cell with a revision above it has changed since the last
      // finished pass.
      int lastVersion = calculatedVersion;
			calculatedVersion = 0;
			// Only a forced recalculation checks for interruption during the scan.
			CellContext context = forceRecalc ? evaluator.host : null;
			d_pendingQueue.clear();
      d_dirtyQueue.clear();
      d_volatileQueue.clear();
      stage = 0;

      for ( int j=0; j < books.length; j++) {
        Workbook book = books[j];

        boolean dirty = book.dirty;
        // A dirty book uses -1, so all its cells count as changed; e.g. with lastVersion 7, a
        // clean book marks as pending only the cells with a revision of 8 or more.
        int versionCursor = dirty ? -1 : lastVersion;

        int rowCount = book.rowCount();
        for ( int rowIndex=0; rowIndex < rowCount; rowIndex++) {
          Row row = book.getRow( rowIndex);
          int columnCount = row.count();
          for ( int columnIndex=0; columnIndex < columnCount; columnIndex++) {
						if ( context != null) context.checkInterrupted();
            CellStore cluster = row.getStore( columnIndex);
            if ( cluster == null) continue;
            int cellCount = cluster.size();
            CellData[] cells = cluster.cells;
            for ( int cellIndex=0; cellIndex < cellCount; cellIndex++) {
              CellData data = cells[ cellIndex];
              if ( data == null) continue;
              if ( data.isFormulaCell()) {
                Cell2 cell = (Cell2)data;
                Formula compiled = cell.formula;
                // Sticky formulas are pending whatever their revision.
                boolean pending = cell.getRevision() > versionCursor || compiled.isSticky();
                cell.setLevel( 0);
                cell.setState( pending ? 0xFFFF : 0);

				cell.clearLinks();
								
                if ( compiled.isPending()) {
                  // An unchanged formula in the pending queue gets level 0xFFFF, the same level
                  // resetStage gives the whole pending queue once stage 0 ends.
                  if ( !pending) cell.setLevel( 0xFFFF);
                  d_pendingQueue.append( cell);
                } else {
                  // Volatile formulas are calculated with the dirty ones: the rounds of one queue give
                  // the formulas that read them their new value.
                  d_dirtyQueue.append( cell);
                }
              } else {
                // A plain cell gets state 1 only when its book is clean and its revision is above
                // the cursor.
                data.setState( dirty || data.getRevision() <= versionCursor ? 0 : 1);
              }
            } // for a cluster
          } // for a row
        } // for each row
        
        int slotCount = book.slotCount();
        for ( int i=0; i < slotCount; i++) {
          CellSlot slot = book.getSlot( i);
          Formula statement = (Formula)slot.getFormula();
          slot.setState( statement == null ? 0xFFFF : 0);
          // Flag 0xFFFF marks a slot whose formula changed since the last pass or is sticky; a
          // slot without a formula starts at 0.
          slot.setFlag( statement == null ? 0 : slot.getRevision() > versionCursor || statement.isSticky() ? 0xFFFF : 0);

          if ( statement == null) {
            if ( emptyResult == null) {
              Cell cell = new Cell( null, null);
              cell.setError( (short)5);
              emptyResult = cell;
            }
            // The flag is raised only when a slot switches to the shared error cell, not on every
            // pass.
            if ( slot.cell != emptyResult) {
              slot.cell = emptyResult;
              slot.setFlag( 0xFFFF);
            }
            continue;
          }

          // Formulas with none of the 0x1b3 flag bits keep a reusable result cell, which is
          // replaced when it is missing or holds an error; other formulas have their cell cleared.
          if ( ( statement.flags & 0x1b3) == 0) {
            if ( slot.cell == null || slot.cell.isError()) slot.cell = new Cell(null, null);
          } else {
            slot.cell = null;
          }

        } // for each slot
        book.dirty = false;

      } // for each book

      lastIndex = -1;
      cursor = -1;
			// changed becomes 1 if anything changed after the last finished version, and 0
			// otherwise.
			changed = changed > lastVersion ? 1 : 0;

			// Each prepare restarts versions at 2; calculate() raises the version by one for each
			// extra volatile round.
			version = 2;

      phase = 2;
    }
  }

  /**
   * Evaluates one formula against target at the given offsets, outside the queued pass; it
   * prepares the queues but does not run them, and returns null if a calculation is already
   * running.
   */
  public CellFormat2 evaluate( FormulaSource formula, Row target, int rowOffset, int colOffset, boolean reuse, boolean tracing) {
  	Cell result = null;
  	if ( evaluating) return result;
    boolean error = false;
    try {
      evaluating = true;
      evaluator = (SheetEngine)books[0].getEngine();
      forceRecalc = false;
      prepare();

      if ( d_ctx == null) d_ctx = evaluator.createContext( this);
      d_ctx.tracing = tracing;
      // The result is the context's own resultSlot, not a new cell.
      result = d_ctx.result = d_ctx.resultSlot;
      d_ctx.version = version;
      d_ctx.currentVersion = version;
      d_ctx.evaluate( (Formula)formula, (com.mirafen.sheet.Cell) target, rowOffset, colOffset);
      if ( reuse) result.attach( d_ctx);
    } 
    catch ( Throwable t) {
			// If the failure came before a result slot was taken, a fresh cell carries error code
			// 8.
			if ( result == null) result = new Cell( null, null);
			result.setError( (short)8);
			error = true;
		} finally {
      if ( d_ctx != null) {
        d_ctx.tracing = false;
        if ( !error) evaluator.releaseContext( d_ctx);
        d_ctx =  null;
      }
      evaluator = null;
      evaluating = false;
    }
		return result;
  }

  /**
   * Evaluates a single formula cell in place without calling prepare; any failure writes error
   * code 8 into that cell.
   */
  public void evaluateAt(Row target, int r, int c ) {
    if ( evaluating) return;
    boolean error = false;

    Cell2 cell = (Cell2)target.getCell( r, c);
    evaluating = true;
    try {
      evaluator = (SheetEngine)books[0].getEngine();
      if ( d_ctx == null) d_ctx = evaluator.createContext( this);
      d_ctx.version = version;
      d_ctx.currentVersion = version;
      d_ctx.evaluate( cell);
    } 
    catch ( Throwable t) {
			cell.setError( (short)8);
			error = true;
		} finally {
      if ( d_ctx != null) {
        if ( !error) evaluator.releaseContext( d_ctx);
        d_ctx =  null;
      }
      evaluator = null;
      evaluating = false;
    }
  }

  public void calculate(boolean force, boolean skipClear) throws InterruptedException {
    // Returns when the last finished pass matches the current version and the queues are already
    // prepared.
    if ( calculatedVersion == version && phase >= 2) return;
    if ( evaluating) {
      return;
		}

    boolean restore = false, 
						finished = false,
            error = false;

    try {
      evaluating = true;
      evaluator = (SheetEngine)books[0].getEngine();

			// Caches are cleared from the last book to the first, and a failure in one book does
			// not stop the others.
			int i = books.length;
      while ( i-- > 0) {
        try {
          books[ i].clearCache();
        } catch ( Throwable e) {}
      }

			forceRecalc = force;

      prepare();
			
			// A reset request sends a pass that had reached the volatile stage back to the start
			// of the dirty stage.
			if ( resetPending) {
				if ( stage > 1) {
					stage = 1;
					current = null;
				}
				resetPending = false;
			}

      if ( d_ctx == null) d_ctx = evaluator.createContext( this);
      // A fresh start with no resumed cell begins the iteration count at 1.
      if ( current == null) {
        iteration = 1;
        hasPending = false;
      }

      d_ctx.forced = force;

      for ( ;;) {
        d_ctx.version = version;
        if ( current == null) current = queues[ stage].head;
        d_ctx.stage = stage;
				// While version is still 2 from prepare, stages 0 and 1 run with version 1, and
				// the volatile stage always runs with the real version.
				d_ctx.currentVersion = version <= 2 && stage != 2 ? 1 : version;
        d_ctx.currentCell = (FormulaCell) current;

        d_ctx.calculate();

        current = null;
        // Stage 2 repeats while hasPending was set during the round; each extra round raises
        // iteration and version and gives unfinished volatile cells the new version as their
        // level, e.g. level 3 for the second round after prepare.
        if ( stage >= 2) {
          if ( !hasPending) break;
          hasPending = false;
          iteration++;
          version++;
					for ( Cell2 cell = d_volatileQueue.head; cell != null; cell = cell.next) {
						if ( !cell.isDone()) cell.setLevel( version);
					}
        } else {
          // Stages 0 and 1 each get one call of the context's calculate before the next stage
          // begins.
          resetStage();
          stage++;
        }
      }
      finished = true;
    } 
    catch ( InterruptedException ie) {
      // An interrupt keeps the context and the current cell for resuming, and leaves
      // calculatedVersion alone, so the pass does not count as finished.
      restore = true;
      throw ie;
    }
    catch ( Throwable t) {
      // Any other failure writes error code 8 into the cell being calculated and ends the pass as
      // finished.
      if ( current != null) {
        current.setError( (short)8);
        current = null;
      }
      error = true;
      finished = true;
    } finally {
      if ( restore) {
        // The next call resumes from the context's currentCell.
        current = d_ctx == null ? null : d_ctx.currentCell;
      } else {
        if ( d_ctx != null) {
          if ( !error) evaluator.releaseContext( d_ctx);
          d_ctx =  null;
        }
        if ( finished) calculatedVersion = version;
      }
      // Every book is told the pass ended, whether it finished, was interrupted or failed, and any
      // exception from one book is swallowed.
      for ( int i=books.length; i-- > 0; ) {
        Workbook book = books[i];
        try {
          book.endRecalc( restore, skipClear);
          if ( skipClear) book.setRecalcPending( false);
        } catch ( Throwable t) {}
      }
      interrupted = restore;
      evaluator = null;
      evaluating = false;
    }

  }

  /**
   * Only the end of stage 0 does anything here: every pending cell gets level 0xFFFF.
   */
  private void resetStage() {
    if ( stage == 0) {
      for ( Cell2 cell = d_pendingQueue.head; cell != null; cell = cell.next) {
        cell.setLevel( 0xFFFF);
      }
    } 
  }

}
