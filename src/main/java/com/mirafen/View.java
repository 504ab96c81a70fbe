package com.mirafen;

import com.mirafen.chart.ViewEvent;
import com.mirafen.chart.ViewEventListener;
import com.mirafen.drawing.ChartAutomation;
import com.mirafen.drawing.CommentModel;
import com.mirafen.drawing.ObjectShape;
import com.mirafen.core2.CellModel;
import com.mirafen.border.Palette;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.TextStyle;
import com.mirafen.sheet.Workbook;
import com.mirafen.sheet.BookModel;
import com.mirafen.sheet.BookViewInfo;
import com.mirafen.sheet.ConditionFormatRecord;
import com.mirafen.sheet.SheetController;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.DataValidationRecord;
import com.mirafen.sheet.DrawingLayer;
import com.mirafen.sheet.ObjectAnchor;
import com.mirafen.sheet.HyperlinkRecord;
import com.mirafen.sheet.BookContext;
import com.mirafen.sheet.ExportSettings;
import com.mirafen.sheet.ErrorSource;
import com.mirafen.sheet.SheetHost;
import com.mirafen.sheet.Command;
import com.mirafen.sheet.Placement;
import com.mirafen.sheet.FloatingObject;
import com.mirafen.sheet.NoOpListener;
import com.mirafen.sheet.ViewOptions;
import com.mirafen.sheet.WriteSettings;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.SheetViewInfo;
import com.mirafen.sheet.CommandController;
import com.mirafen.sheet.MergeInfo;
import com.mirafen.n.pivot.Refreshable;
import com.mirafen.ui.ComponentBase;
import com.mirafen.ui.PopupListener;
import com.mirafen.ui.StateEvent;
import com.mirafen.ui2.EventHandler;
import com.mirafen.core.CellContext;
import com.mirafen.core.FormatException;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.TextBuffer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Locale;
import java.util.Vector;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class View extends Panel implements ViewEventListener, 
                                           Serializable {
	
	public static final short CANCEL =2;
	public static final short NO =8;
	public static final short OK =1;
	public static final short YES =4;	

	//Constant Definitions
	public static final short CopyAll = 7;
	public static final short CopyFormats = 4;
	public static final short CopyFormulas = 1;
	public static final short CopyValues = 2;

	public static final short ClearDlg = 0;
	public static final short ClearFormats = 1;
	public static final short ClearCellValues = 2;
	public static final short ClearAll = CopyAll;

	public static final short ShowAutomatic = 2;
	public static final short ShowOff =0;
	
	public static final short ShowOn =1;
	public static final short SheetStateShown = 0; 
	public static final short SheetStateHidden = 1;
	
	public static final short SheetStateVeryHidden = 2;
	public static final short ShiftHorizontal = 1;

	public static final short ShiftVertical = 2;
	public static final short ShiftRows = 3;
	public static final short ShiftColumns = 4;
	
	/** sheet protection flag - allow nothing */
	public static final int sheetProtectionAllowNone = 0;
	
	/** sheet protection flag - allow editing of objects */
	public static final int sheetProtectionAllowEditObjects = 0x00000001;
	
	/** sheet protection flag - allow editing of scenarios */
	public static final int sheetProtectionAllowEditScenarios = 0x00000002;
	
	/** sheet protection flag - allow formatting of cells */
	public static final int sheetProtectionAllowFormatCells = 0x00000004;
	
	/** sheet protection flag - allow formatting of columns */
	public static final int sheetProtectionAllowFormatColumns = 0x00000008;
	
	/** sheet protection flag - allow formatting of rows */
	public static final int sheetProtectionAllowFormatRows = 0x00000010;
	
	/** sheet protection flag - allow insertion of columns */
	public static final int sheetProtectionAllowInsertColumns = 0x00000020;
	
	/** sheet protection flag - allow insertion of rows */
	public static final int sheetProtectionAllowInsertRows = 0x00000040;
	
	/** sheet protection flag - allow insertion of hyperlinks */
	public static final int sheetProtectionAllowInsertHyperlinks = 0x00000080;
	
	/** sheet protection flag - allow deletion of columns */
	public static final int sheetProtectionAllowDeleteColumns = 0x00000100;
	
	/** sheet protection flag - allow deletion of rows */
	public static final int sheetProtectionAllowDeleteRows = 0x00000200;
	
	/** sheet protection flag - allow selection of locked cells */
	public static final int sheetProtectionAllowSelectLocked = 0x00000400;
	
	/** sheet protection flag - allow sorting */
	public static final int sheetProtectionAllowSort = 0x00000800;
	
	/** sheet protection flag - allow use of AutoFilter */
	public static final int sheetProtectionAllowUseAutoFilter = 0x00001000;
	
	/** sheet protection flag - allow use of pivot ranges */
	public static final int sheetProtectionAllowUsePivotRanges = 0x00002000;
	
	/** sheet protection flag - allow selection of unlocked cells */
	public static final int sheetProtectionAllowSelectUnlocked = 0x00004000;
	
	/** all flags for default sheet protection */
	public static final int sheetProtectionAllowDefault 
		= sheetProtectionAllowSelectLocked 
		| sheetProtectionAllowSelectUnlocked ;

	/** sheet protection flag - allow in-cell edit of locked cells */
	public static final int sheetProtectionAllowLockedInCellEdit = 0x08000000;
	
	/** sheet protection flag - allow edit focus on locked cells */
	public static final int sheetProtectionAllowLockedEditFocus = 0x04000000;
	
	/** sheet protection flag - allow changing of locked cells */
	public static final int sheetProtectionAllowChangeLocked = 0x10000000;

	/** sheet protection flag - allow changing of unlocked cells */
	public static final int sheetProtectionAllowChangeUnlocked = 0x20000000;
		
	/** sheet protection flag - allow use of outlining */
	public static final int sheetProtectionAllowUseOutlining = 0x40000000;
	
	/** sheet protection flag - allow everything */
	public static final int sheetProtectionAllowEverything = 0x80000000 ;

	/** Flag - structure of workbook is to be protected */
	public static final int bookProtectStructure = 0x80000000;
	
	/** Flag - window of book is protected */
	public static final int bookProtectWindow = 0x40000000;
	
	/** Displays the sheet tabs on the bottom. */
	public static final short TabsBottom = 1;
	
	/** Hides the sheet tabs. */
	public static final short TabsOff = 0;
	
	/** Displays the sheet tabs on the top. */
	public static final short TabsTop = 2;
	
	/** Tab delimited text file type. */
	public static final short FileTabbedText = 3;
	
	/** Excel 97 file type. */
	public static final short FileExcel97 = 11;
	
	/** XLSX file type. */
	public static final short FileXLSX = 15;

	/** Excel 2007 file type, same as XLSX. */
	public static final short FileExcel2007 = 15;
	
	public static final short TypeEmpty = 0;
	public static final short TypeNumber = 1;
	public static final short TypeText = 2;
	public static final short TypeLogical = 3;
	public static final short TypeError = 4;
	
	public static final short ColWidthUnitsNormal = 0;
	public static final short ColWidthUnitsTwips = 1;

	public static final long serialVersionUID = 1L;
	
	protected transient SheetHost  m_ssView;	
	protected transient SheetController m_ssController;

	private transient ViewEventHandler defaultUIListener;
	private transient ViewEventHandler secondaryUIListener;
	private transient boolean uiListenerEnabled = true;

	// Listener collections, one per event type.
    transient Vector startEditListeners;
    transient Vector endEditListeners;
    transient Vector cancelEditListeners;
    transient Vector validationFailedListeners;
    transient Vector selectionChangedListeners;

    transient Vector startRecalcListeners;
    transient Vector endRecalcListeners;    
    transient Vector viewChangedListeners;
    transient Vector modifiedListeners;
    transient Vector objectListeners;
    transient Vector updateListeners;

    transient Vector componentListeners;
    transient Vector hyperlinkListeners;	
    
    /** stores start cell modify listeners */
    transient Vector startCellModifyListeners;
    
    /** stores end cell modify listeners */
	transient Vector endCellModifyListeners;
    
	protected BookModel	m_bookModel;
	
	protected transient ListenerAdapter m_listenerAdapter;

	/** forwards model notifications to the listeners registered on this View */
	protected class ListenerAdapter extends NoOpListener {
		public ListenerAdapter(){}

		/** returns the part after the last '#', or null */
		private String getAnchor(String hyperlink1) {
			int k = hyperlink1.lastIndexOf("#");
			if (k < 0)
				return null;

			String anchor = hyperlink1.substring(k + 1);
			return (anchor.length() >= 1 ? anchor : null);
		}

		/** returns the part before the last '#' */
		private String getFilePart(String hyperlink) {			
			int k = hyperlink.lastIndexOf("#");
			if (k < 0)
				return hyperlink;

			String filePart = hyperlink.substring(0, k);

			return (filePart.length() >= 1 ? filePart : null);
		}

		/** selects the given range and scrolls it into view */
		private void navigateToRange(String anchor, View view) throws CellException {
			if (anchor == null || anchor.equals(""))
				return;

			// a sheet named before '!' becomes the active sheet
			int bang = anchor.lastIndexOf('!');
			if (bang > 0) {
				String name = anchor.substring(0, bang);
				if (name.length() > 1 && name.charAt(0) == '\'')
					name = name.substring(1, name.length() - 1).replace("''", "'");
				Cell sheet = view.getModelBook().sheetByName(name);
				if (sheet != null)
					view.setSheet(sheet.getIndex());
			}

			view.setSelection(anchor);

			RangeRef rangeRef = null;

			rangeRef = view.formulaToRangeRef(anchor);
			if (rangeRef != null) {
				if (rangeRef.getRow1() != rangeRef.getRow2() || rangeRef.getCol1() != rangeRef.getCol2()) {
					view.setActiveCell(rangeRef.getRow2(), rangeRef.getCol2());
					view.showActiveCell();
					view.setActiveCell(rangeRef.getRow1(), rangeRef.getCol1());
				}
			}
			view.showActiveCell();
		}

		/** returns the file name without its directory */
		private String getFileNameOnly(String fileName) {
			if (fileName == null)
				return null;

			int i = fileName.lastIndexOf(File.separator);
			if (i > -1) {
				return fileName.substring(i + 1);
			} 
			return fileName;
		}

		/** returns the parent directory of an existing file, or null */
		private String getParentDir(String fileName) {
			if (fileName == null)
				return null;
			File f = new File(fileName);
			if (!f.exists()) {
				return null;
			}
			return f.getParent();
		}

		/** tries each way of following a link until one succeeds */
		private void openLink(String link) {
			View view = View.this;

			if (link == null)
				return;

			final String thisFileName = m_bookModel.getBook().getFileName();
			final String thisFileNoLoc = getFileNameOnly(thisFileName);
			final String thisDir = getParentDir(thisFileName);

			if ((thisFileNoLoc != null) && (thisFileNoLoc.equalsIgnoreCase(link))) {
				try {
					view.attach(link);					

					return;
				} catch (Exception ex) {
				}
			}

			if (link.lastIndexOf(".xls") >= 0) {
				String filePart = getFilePart(link);

				final int lastIndex = filePart.length() - 4;

				if (filePart.lastIndexOf(".xls") == lastIndex) {
					try {
						String dir = getParentDir(filePart);
						if ((dir == null) && (thisDir != null))
							filePart = thisDir + File.separator + filePart;
						boolean wasThisFile = (thisFileNoLoc != null && thisFileNoLoc.equalsIgnoreCase(link));

						view.attach(filePart);	

						if (view != null) {
							String anchor = getAnchor(link);
							if (anchor != null)
								navigateToRange(anchor, view);
						}
						if (view != null)
							return;
					} catch (Exception ex1) {
					}
				}
			}

			try {

				Applet applet = findApplet(view);

				if (applet != null) {
					AppletContext context = applet.getAppletContext();
					if (context != null) {
						String target = link.startsWith("www.") ? "http://" + link : link;
						context.showDocument(new URL(applet.getDocumentBase(), target));
						return;
					}
				}
			} // end try for hyperlinks in applets
			catch (Exception ex2) {
			}

			try {
				String bracketSheetName = getBracketSheetName(link);
				if (link.startsWith("#")) {
					bracketSheetName = thisFileNoLoc;
					link = link.substring(1);
				}
				if (bracketSheetName != null) {
					String dir = getParentDir(bracketSheetName);
					if ((dir == null) && (thisDir != null))
						bracketSheetName = thisDir + File.separator + bracketSheetName;
					boolean wasThisFile = (thisFileName != null && thisFileName.equalsIgnoreCase(bracketSheetName));

					view.attach(bracketSheetName);	
					if (view != null) {
						String anchor = stripBracketPrefix(link);
						navigateToRange(anchor, view);
						return;
					}
				}
			}
			catch (Exception ex2) {
			}

			try {
				final Runtime rt = Runtime.getRuntime();
				if (rt != null && !isProgramLink(link)) {
					rt.exec(new String[] { "HyperlinkHelper", link });
					return;
				}
			} catch (Exception ex3) {
			}

			try {
				final Runtime rt = Runtime.getRuntime();
				if (rt != null && !isProgramLink(link))
					rt.exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", getFilePart(link) });
			} catch (Exception ex4) {
			}

		}//end private

		/** file types that the system starts as a program when a link names them */
		private final String[] programTypes = { ".exe", ".com", ".bat", ".cmd", ".pif", ".scr", ".cpl", ".msi", ".msc",
				".hta", ".jar", ".js", ".jse", ".vbs", ".vbe", ".wsf", ".wsh", ".ps1", ".lnk", ".reg", ".inf", ".url",
				".sh", ".command", ".app", ".desktop" };

		/**
		 * returns true if the link would start a local program: a scheme other than a web, mail or
		 * file one, a program file, or a file without a type that is no folder
		 */
		private boolean isProgramLink(String link) {
			String s = link.trim().toLowerCase(Locale.ROOT);
			if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("ftp://")
					|| s.startsWith("mailto:") || s.startsWith("www."))
				return false;
			if (s.startsWith("file:"))
				s = s.substring(5);
			else if (String.valueOf(getFilePart(s)).indexOf(':') > 1)
				return true;
			final String file = getFilePart(s);
			if (file == null)
				return false;
			final String name = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1)
					.replaceAll("[. ]+$", "");
			if (name.indexOf('.') < 0)
				return name.length() > 0 && !new File(file).isDirectory();
			for (int i = 0; i < programTypes.length; i++)
				if (name.endsWith(programTypes[i]))
					return true;
			return false;
		}

		/** returns the name between '[' and ']', or null */
		private String getBracketSheetName(String link) {
			int i = link.indexOf("[");
			if (i < 0)
				return null;

			int j = link.indexOf("]");

			return ((j >= 0 && (j - i > 1)) ? link.substring(i + 1, j) : null);
		}

		/** returns the link without its bracketed prefix */
		private String stripBracketPrefix(String link) {
			return ((getBracketSheetName(link) != null) ? link.substring(link.indexOf("]") + 1) : link);
		}

		@Override
		public boolean onHyperlink(String strHref, int type) {
			View view = View.this;
			if (hyperlinkListeners != null) {
				final FilterEvent event = new FilterEvent(view, strHref, type);
				for (int i = hyperlinkListeners.size() - 1; i >= 0; i--) {
					if (((FilterEventListener) hyperlinkListeners.elementAt(i)).accept(event)) {
						return true;
					}
				}
			}

			// a bracketed workbook name makes the link local
			if ((type < 0) && ((getBracketSheetName(strHref) != null))) {
				type = 0;
			}

			switch (type) {
			case 0:
				// links to a range, optionally in another workbook given in brackets
				try {
					String bracketSheetName = getBracketSheetName(strHref);
					if (bracketSheetName != null) {
						strHref = stripBracketPrefix(strHref);
						view.attach(bracketSheetName);
					}
					if (view != null)
						navigateToRange(strHref, view);
				} catch (Exception ex) {
				}
				break;
			default:
				openLink(strHref);
				break;
			}
			return true;
		}

		@Override
		public boolean fireStartCellModify(CellModifyEvent.ModifyAction action, int row1, int col1, int row2, int col2,
				int oldRow1, int oldCol1, int oldRow2, int oldCol2, int movedRow, int movedCol) {
			// notify cell modify Listener if any
			if (startCellModifyListeners != null) {
				CellModifyEvent cme = new CellModifyEvent(View.this, action, row1, col1, row2, col2, oldRow1, oldCol1,
						oldRow2, oldCol2, movedRow, movedCol);
				for (int i = 0; i < startCellModifyListeners.size(); i++) {
					((CellModifyListener) startCellModifyListeners.elementAt(i)).modified(cme);
				}
				return cme.isCanceled();
			}
			return false;
		}

		@Override
		public void fireEndCellModify(CellModifyEvent.ModifyAction action, int row1, int col1, int row2, int col2,
				int oldRow1, int oldCol1, int oldRow2, int oldCol2, int movedRow, int movedCol) {
			// notify cell modify Listener if any
			if (endCellModifyListeners != null) {
				CellModifyEvent e = new CellModifyEvent(View.this, action, row1, col1, row2, col2, oldRow1, oldCol1,
						oldRow2, oldCol2, movedRow, movedCol);
				for (int i = 0; i < endCellModifyListeners.size(); i++) {
					((CellModifyListener) endCellModifyListeners.elementAt(i)).modified(e);
				}
			}
		}

		@Override
		public void fireCancelEdit() {
			if (cancelEditListeners != null) {
				CancelEditEvent cee = new CancelEditEvent(View.this);
				for (int i = 0; i < cancelEditListeners.size(); i++) {
					((CancelEditListener) cancelEditListeners.elementAt(i)).cancelEdit(cee);
				}
			}
		}

		@Override
		public boolean fireEndEdit(TextBuffer entry, boolean canceled) {
			// notify end edit Listener if any
			if (endEditListeners != null) {
				EndEditEvent eee = new EndEditEvent(View.this, entry);
				for (int i = 0; i < endEditListeners.size(); i++) {
					((EndEditListener) endEditListeners.elementAt(i)).endEdit(eee);
				}
				canceled = eee.isCanceled();
			}
			return canceled;
		}

		@Override
		public void fireEndRecalc(boolean interrupted) {
			// notify end recalc Listener if any
			if (endRecalcListeners != null) {
				EndRecalcEvent ere = new EndRecalcEvent(View.this, interrupted);
				for (int i = 0; i < endRecalcListeners.size(); i++) {
					((EndRecalcListener) endRecalcListeners.elementAt(i)).endRecalc(ere);
				}
			}
		}

		@Override
		public void onAttach() {
			// notify modified Listener if any
			if (modifiedListeners != null) {
				ModifiedEvent me = new ModifiedEvent(View.this);
				for (int i = 0; i < modifiedListeners.size(); i++) {
					((ModifiedListener) modifiedListeners.elementAt(i)).modified(me);
				}
			}
		}

		@Override
		public void onCellRecalc() {
			View.this.m_bookModel.notifyRecalc();
		}

		private Applet findApplet(Component c) {
			Applet applet = null;
			while (c != null) {
				if (c instanceof Applet)
					return ((Applet) c);
				c = c.getParent();
			}// end while-loop

			return applet;
		}

		@Override
		public void onDetach() {
			// notify SelectionChanged Listener if any
			if (selectionChangedListeners != null) {
				SelectionChangedEvent sce = new SelectionChangedEvent(View.this);
				for (int i = 0; i < selectionChangedListeners.size(); i++) {
					((SelectionChangedListener) selectionChangedListeners.elementAt(i)).selectionChanged(sce);
				}
			}
		}

		@Override
		public boolean fireStartEdit(TextBuffer entry, boolean canceled) {
			// notify start edit Listener if any
			if (startEditListeners != null) {
				StartEditEvent sec = new StartEditEvent(View.this, entry);
				for (int i = 0; i < startEditListeners.size(); i++) {
					((StartEditListener) startEditListeners.elementAt(i)).startEdit(sec);
				}
				canceled = sec.isCanceled();
			}
			return canceled;
		}

		@Override
		public void fireObjectClicked(GRObject obj) {
			// notify Object Listener if any
			if (objectListeners != null) {
				ObjectEvent oe = new ObjectEvent(View.this, obj);
				for (int i = 0; i < objectListeners.size(); i++) {
					((ObjectListener) objectListeners.elementAt(i)).objectClicked(oe);
				}
			}
		}

		@Override
		public void fireStartRecalc() {
			// notify startRecalc Listener if any
			if (startRecalcListeners != null) {
				StartRecalcEvent sre = new StartRecalcEvent(View.this);
				for (int i = 0; i < startRecalcListeners.size(); i++) {
					((StartRecalcListener) startRecalcListeners.elementAt(i)).startRecalc(sre);
				}
			}
		}

		@Override
		public short fireValidationFailed(Cell sheet, int row, int col, short action, TextBuffer entry,
				TextBuffer message) {
			// notify Validation filter if any
			if (validationFailedListeners != null) {
				final ValidationFailedEvent vfe = new ValidationFailedEvent(View.this, entry, sheet.getIndex(), row, col,
						message, action);
				for (int i = 0; i < validationFailedListeners.size(); i++) {
					((ValidationFailedListener) validationFailedListeners.elementAt(i)).validationFailed(vfe);
				}
				action = vfe.getAction();
			}
			return action;
		}

		@Override
		public void onResize() {
			// notify ViewChanged Listeners if any
			if (viewChangedListeners != null) {
				ViewChangedEvent vce = new ViewChangedEvent(View.this);
				for (int i = 0; i < viewChangedListeners.size(); i++) {
					((ViewChangedListener) viewChangedListeners.elementAt(i)).viewChanged(vce);
				}
			}
		}

		@Override
		public void onMove() {
			// notify update Listener if any
			if (updateListeners != null) {
				final UpdateEvent ue = new UpdateEvent(View.this);
				for (int i = 0; i < updateListeners.size(); i++) {
					((UpdateListener) updateListeners.elementAt(i)).update(ue);
				}
			}
		}

		@Override
		public Object getBookModelObject() {
			return m_bookModel;
		}

	} // end inner class

	/**
	 * Creates a View, initialised to an empty workbook.
	 */
	public View()
	{
		this(null, null);
		this.getLock();
		try {
			this.setShowEditBar(false);
		} finally{
			this.releaseLock();
		}
	}

	/**
	 * Creates a View, initialised to an empty workbook using the given locale.
	 * @param locale
	 */
	public View(Locale locale)
	{
		this(null, new CellContext(locale, locale));
		this.getLock();
		try {
			this.setShowEditBar(false);
		} finally{
			this.releaseLock();
		}
	}

	/** Creates a View, based on another View's workbook */
	public View(View view1)
	{
		this(view1 != null ? view1.getModelBook() : null, null);
	}

	/** Creates a View on the given workbook and context */
	public View(final Workbook ssBook, final CellContext cc)
	{
		super(new CellArray());

		try {
			CollationFactory.initialize();
			this.init(ssBook, cc, false);
			return;
		} catch (IOException ex) {
			throw new UndeclaredThrowableException(ex);
		}
		
	}//end ctor


	protected void init(Workbook ssBook, CellContext cc, boolean bDummyHost) throws IOException {
		if (ssBook == null)
			ssBook = new Workbook(cc);
		ssBook.beginInit();

		try {
			if (bDummyHost)
				super.init(new CellArray());// dummy adapter
	
			else if (!ssBook.isInitialized())
	        {
	            ssBook.prepare();
	            ssBook.initialize();
	        }
			
			view = m_ssView = new SheetHost(ssBook, adapter);
	
			//Initialize Controller
			m_ssController = new SheetController(m_ssView);
	
			//Connect the view to the controller
			view.setController(m_ssController);
	
			adapter.setView(this);
	
			adapter.connect(m_ssView, m_ssController);
	
			//Assign listener to view, controller and book
			m_ssView.addListener(m_listenerAdapter = createListenerAdapter());
			m_ssController.addListener(m_listenerAdapter);
			this.book().addListener(m_listenerAdapter);
	
			//create the BookModel object
			this.m_bookModel = new BookModel(m_ssView, m_ssController);
	
			//create default UI listener
			addDefaultUIListener();
		}
		finally{
			ssBook.endInit();
		}
	}

	protected ListenerAdapter createListenerAdapter(){return new ListenerAdapter();}

	final protected Workbook book(){
		return this.m_ssView.getBook();
	}

	//--- Listener and Event Methods -------------------------------------//
	/**
	 * Adds an event listener that will be called when the user cancels editing
	 * in a cell.
	 */
	public void addCancelEditListener(CancelEditListener l) {
		this.getLock();

		try
		{
			this.cancelEditListeners = addToListeners(cancelEditListeners, l);
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Adds a column page break.
	 */
	public void addColPageBreak(int rc) throws CellException {
		this.m_bookModel.addColPageBreak(rc);
	}

	/**
	 * Adds an event listener that will be called when the user commits the
	 * modifications made to a cell.
	 */
	public void addEndEditListener(EndEditListener l) {
		this.getLock();

		try {
			this.endEditListeners = addToListeners(endEditListeners, l);
		} finally {
			this.releaseLock();
		}
	}

	/*
	 * Adds an EndRecalcListener.
	 */
	public void addEndRecalcListener(EndRecalcListener l) {
		this.getLock();
		try {
			this.endRecalcListeners = addToListeners(endRecalcListeners, l);
		} finally {
			this.releaseLock();
		}
	}

	Vector addToListeners(Vector listeners, EventListener el) {
		this.getLock();

		try {
			if (listeners == null)
				listeners = new Vector(1);
			//add new listener to existing collection
			listeners.addElement(el);

			return listeners;
		} finally {
			this.releaseLock();
		}//end try
	}

	/**
	 * Adds a listener that is called when the user clicks a hyperlink.
	 */
	public void addHyperlinkListener (FilterEventListener l) {
		this.getLock();

		try {
			this.hyperlinkListeners = addToListeners(hyperlinkListeners, l);
		} finally {
			this.releaseLock();
		}
	}//end method
	
	/** adds a listener called before cells are modified */
	public void addStartCellModifyListener(
			CellModifyListener cellModifyListener) {
		this.getLock();

		try {
			this.startCellModifyListeners = this.addToListeners(
					this.startCellModifyListeners, cellModifyListener);
		} finally {
			this.releaseLock();
		}
	}

	/** adds a listener called after cells are modified */
	public void addEndCellModifyListener(CellModifyListener cellModifyListener) {
		this.getLock();

		try {
			this.endCellModifyListeners = this.addToListeners(this.endCellModifyListeners, cellModifyListener);
		} finally {
			this.releaseLock();
		}
	}//end method

	/**
	 * Adds an event listener that will be called when the user makes changes to
	 * the workbook.
	 */
	public void addModifiedListener(ModifiedListener l) {
		this.getLock();

		try {
			this.flushModifiedEvents();

			this.modifiedListeners = addToListeners(modifiedListeners, l);
		} finally {
			this.releaseLock();
		}

	}

	/**
	 * Creates a graphic object of a given shape type.
	 */
	public GRObject addObject(short shapetype, double x1, double y1, double x2,
			double y2) throws CellException {
		return this.m_bookModel.addObject(shapetype, x1, y1, x2, y2);
	}

	/*
	 * Add an ObjectListener to this view.
	 */
	public void addObjectListener(ObjectListener l) {
		this.getLock();

		try {
			this.objectListeners = addToListeners(objectListeners, l);
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Adds a page break at the active cell.
	 */
	public void addPageBreak() throws CellException {
		this.m_bookModel.addPageBreak();

	}

	/**
	 * Creates a picture object from a URL.
	 */
	protected GRObject addPicture(double x1, double y1, double x2, double y2, URL url)
		throws CellException {
		return this.m_bookModel.addPicture(x1, y1, x2, y2, url);
	}

	/**
	 * Creates a picture object from a file.
	 */
	public GRObject addPicture(double x1, double y1, double x2, double y2, String fileName) throws CellException {
		return this.m_bookModel.addPicture(x1, y1, x2, y2, fileName);
	}

	/*
	 * Creates a picture object from image data.
	 */
	protected GRObject addPictureX(double x1, double y1, double x2, double y2, byte[] pictureData) throws CellException {
		return this.m_bookModel.addPicture(x1, y1, x2, y2, pictureData);
	}

	/**
	 * Adds a graphic object to the current selection.
	 */
	public void addSelection(GRObject object) {
		this.m_bookModel.addSelection(object);
	}

	/**
	 * Returns the first graphic object of the list of graphic objects.
	 */
	public GRObject getFirstObject() {
		return this.m_bookModel.getFirstObject();
	}

	/**
	 * Returns the graphic object specified by a given id.
	 */
	protected GRObject getObject(int id) {
		return m_bookModel.getObject(id);
	}

	/**
	 * Returns the graphic object specified by a given name.
	 */
	protected GRObject getObject(String name) {
		return m_bookModel.getObject(name);
	}

	/**
	 * Returns the selected graphic object at a given index.
	 */
	public GRObject getSelectedObject(int index) throws CellException {
		return m_bookModel.getSelectedObject(index);
	}

	public void removeObject(GRObject obj) throws CellException {
		m_bookModel.removeObject(obj);
	}

	/**
	 * Returns the number of graphic objects currently selected.
	 */
	public int getSelectedObjectCount() {
		return m_bookModel.getSelectedObjectCount();
	}

	/**
	 * Returns the selected ranges as a string.
	 */
	protected String getSelectionX() {
		return m_bookModel.getSelectionString();
	}

	/**
	 * Returns an array of RangeRef objects representing merged
	 * regions in the current sheet.
	 * 
	 * @return the merged cells in the current sheet, or null if there are none.
	 */
	public RangeRef[] getMergedCells() {
		ArrayList vec = null;
		RangeRef[] mca = null;
		int i, nCells;
		Cell xwk = m_bookModel.getActiveSheet();

		vec = new ArrayList();
		// the sheet keeps its merged areas in its merge list (its overlay tree holds drawn objects)
		for (i = 0; i < xwk.getMergeCount(); i++){
			MergeInfo mc = xwk.getMerge(i);
			vec.add (new RangeRef(mc.getRow(), mc.getCol(), mc.getEndRow(), mc.getEndCol()));
		}

		nCells = vec.size();

		if (nCells == 0)
			return null;

		mca = new RangeRef[nCells];
		for (i = 0; i < nCells; i++) {
			mca[i] = (RangeRef) vec.get(i);
		}

		return mca;
	}//end method

	/*
	 * Selects the given graphic object.
	 */
	protected void setSelection(GRObject obj) {
		m_bookModel.setSelection(obj);
	}

	/**
	 * Adds a row page break.
	 */
	public void addRowPageBreak(int row) throws CellException {
		m_bookModel.addRowPageBreak(row);
	}

	/**
	 * Adds a range to the current selection.
	 */
	public void addSelection(int row1, int col1, int row2, int col2)
			throws CellException {
		m_bookModel.addSelection(row1, col1, row2, col2);
	}

	/**
	 * Adds a listener to be called when the selection changes.
	 */
	public void addSelectionChangedListener(SelectionChangedListener l) {
		this.getLock();

		try {
			this.selectionChangedListeners = addToListeners(
				selectionChangedListeners, l);
		} finally {
			this.releaseLock();
		}

	}

	/**
	 * Adds an event listener to be called when the user begins to change the
	 * contents of a cell.
	 */
	public void addStartEditListener(StartEditListener l) {
		this.getLock();

		try {
			this.startEditListeners = addToListeners(startEditListeners, l);
		} finally {
			this.releaseLock();
		}
	}

	/*
	 * Adds a StartRecalcListener.
	 */
	public void addStartRecalcListener(StartRecalcListener l) {
		this.getLock();

		try {
			this.startRecalcListeners = addToListeners(startRecalcListeners, l);
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Adds an event listener that will be called when the view updates itself.
	 */
	public void addUpdateListener(UpdateListener l) {
		this.getLock();

		try {
			this.updateListeners = addToListeners(updateListeners, l);
		} finally {
			this.releaseLock();
		}
	}

	/*
	 * Adds a ValidationFailedListener.
	 */
	public void addValidationFailedListener(
			ValidationFailedListener l) {
		this.getLock();

		try {
			this.validationFailedListeners = addToListeners(
				validationFailedListeners, l);
		} finally {
			this.releaseLock();
		}
	}

	/*
	 * Adds a ViewChangedListener.
	 */
	public void addViewChangedListener(ViewChangedListener l) {
		this.getLock();
		
		try {
			this.viewChangedListeners = addToListeners(viewChangedListeners, l);
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Attach to a workbook.
	 */
	public void attach(Workbook book) {
		m_bookModel.attach(book);
	}//end method

	/**
	 * Attach to the workbook of another view.
	 */
	public void attach(View view) {
		m_bookModel.attach(view.getBookModel());
	} // end method

	/**
	 * Attach to the workbook with the given name.
	 */
	public void attach(String path) throws CellException {
		m_bookModel.attach(path);
	}//end method

	/**
	 * Cancels the changes currently being made to the cell entry.
	 */
	public void cancelEdit() {
		m_bookModel.cancelEdit();
	}

	/**
	 * Converts a width in characters to twips.
	 */
	public int charWidthToTwips(int nCharWidth) {
		return m_bookModel.charWidthToTwips (nCharWidth);
	}

	/**
	 * Recalculates the cells that need it.
	 */
	public void checkRecalc() {
		m_bookModel.checkRecalc();
	}

	/** converts a color to an RGB value
	@param clr color to convert */
	public static int color2RGB(final Color clr)
	{
		return clr.getRed() << 16 | clr.getGreen() << 8 | clr.getBlue();
	}//end method

	@Override
	public void childIsActive() {
		this.getLock();
		try{
			this.getAdapter().activateChild();
		}finally{
			this.releaseLock();
		}
	}//end method

	/**
	 * Clears the specified range.
	 * 
	 * @param what one of ClearAll, ClearFormats or ClearCellValues
	 */
	public void clearRange(int row1, int col1, int row2, int col2, short what)
		throws CellException {
		m_bookModel.clearRange(row1, col1, row2, col2, what);
	}

	/** Creates a new View on the same workbook */
	@Override
	public Object clone()
	{
		return new View(this);
	}//end method

	/**
	 * Copies the contents of another View into the current View.
	 */
	public void copyAll(final View view)
			throws CellException {
		getLock();

		try {
			m_ssView.copyAll(view.getBookModel().getSSView());
		} finally {
			releaseLock();
		}
	}

	public void copyAllToBook(Workbook toBook) throws CellException {
		m_bookModel.copyAllToBook(toBook);
	}

	public void copyDataFromArray(int iSheet, int r1, int c1, int r2, int c2, double[][] data) throws CellException {
		m_bookModel.copyDataFromArray(iSheet, r1, c1, r2, c2, data);
	}//end method

	/**
	 * Copies data from a spreadsheet range into an array.
	 */
	public void copyDataToArray(int iSheet, int row1, int col1, int row2, int col2, double[][] data)
		throws CellException {
		m_bookModel.copyDataToArray(iSheet, row1, col1, row2, col2, data);
	}//end method

	/**
	 * Copies a range from a sheet of another View, copying everything.
	 */
	public void copyRange(int dstSheet, int dstRow1, int dstCol1, int dstRow2,
			int dstCol2, View srcView, int srcSheet, int srcRow1, int srcCol1,
			int srcRow2, int srcCol2) throws CellException {
		m_bookModel.copyRange(dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
			srcView.getBookModel(), srcSheet, srcRow1, srcCol1, srcRow2, srcCol2,
			CopyAll);
	}

	/**
	 * Copies a range from a sheet of another View.
	 * 
	 * @param what one of CopyAll, CopyFormats, CopyFormulas or CopyValues
	 */
	public void copyRange(int dstSheet, int dstRow1, int dstCol1, int dstRow2,
			int dstCol2, View srcView, int srcSheet, int srcRow1, int srcCol1,
			int srcRow2, int srcCol2, short what) throws CellException {
		m_bookModel.copyRange(dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
			srcView.getBookModel(), srcSheet, srcRow1, srcCol1, srcRow2, srcCol2, what);
	}

	/**
	 * Copies a range from the current sheet of another View, copying everything.
	 */
	public void copyRange(int dstRow1, int dstCol1, int dstRow2, int dstCol2,
			View srcView, int srcRow1, int srcCol1, int srcRow2, int srcCol2)
		throws CellException {
		m_bookModel.copyRange(dstRow1, dstCol1, dstRow2, dstCol2, srcView.getBookModel(),
			srcRow1, srcCol1, srcRow2, srcCol2, CopyAll);
	}

	/**
	 * Copies a range from the current sheet of another View.
	 * 
	 * @param what one of CopyAll, CopyFormats, CopyFormulas or CopyValues
	 */
	public void copyRange(int dstRow1, int dstCol1, int dstRow2, int dstCol2,
			View srcView, int srcRow1, int srcCol1, int srcRow2, int srcCol2, short what)
			throws CellException {
		m_bookModel.copyRange(dstRow1, dstCol1, dstRow2, dstCol2, srcView.getBookModel(),
			srcRow1, srcCol1, srcRow2, srcCol2, what);
	}

	/**
	 * Deletes an item from the AutoFill list.
	 */
	public void deleteAutoFillItems(int item) throws CellException {
		m_bookModel.deleteAutoFillItems(item);
	}

	/** Removes a defined name.
	@param  nameString the name to delete
	 */
	public void deleteDefinedName (String nameString) throws CellException{
		m_bookModel.deleteDefinedName(nameString);
	}//end method

	/** Deletes the specified range.
	@param what one of ShiftHorizontal, ShiftVertical, ShiftRows or ShiftColumns
	*/
	public void deleteRange(int row1, int col1, int row2, int col2, short what) throws CellException
	{
		m_bookModel.deleteRange(row1,col1,row2,col2,what);
	}//end method
	
	/**
	 * Deletes one or more sheets.
	 */
	public void deleteSheets(int delIndex, int n) throws CellException {
		m_bookModel.deleteSheets(delIndex, n);
	}

	@Override
	public void destroy() {
		if ((m_ssView == null) || (m_ssView.getOwner()) == null) {
			super.destroy();
			return;
		}
		
		m_ssView.removeListener(m_listenerAdapter);
		m_ssController.removeListener(m_listenerAdapter);
		
		this.m_bookModel.getListenerBook().removeListener(m_listenerAdapter);

		removeUIListeners();
		super.destroy();
	}

	/*
	 * adds the default UI listener
	 */
	private void addDefaultUIListener() {
		if (uiListenerEnabled) {
			try {
				defaultUIListener = new ViewEventHandler(this);
				addUIListener(defaultUIListener);

			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Adds a UI event listener.
	 */
	public void addUIListener(EventHandler uiEventHandler) {
		this.getAdapter().addUIListener(uiEventHandler);
	}

	/**
	 * Removes and disposes the UI listeners.
	 */
	private void removeUIListeners() {

		if (secondaryUIListener != null) {
			removeUIListener(secondaryUIListener);
			secondaryUIListener.dispose();
			secondaryUIListener = null;
		}

		if (defaultUIListener != null) {
			removeUIListener(defaultUIListener);
			defaultUIListener.dispose();
			defaultUIListener = null;
		}
	}

	protected void removeUIListener(
			EventHandler uieventHandler) {
		this.getAdapter().removeUIListener(uieventHandler);
	}

	/**
	 * Draws the content of the View into a region of the graphics context.
	 * 
	 * @param g where to draw the worksheet.
	 * @param x X position of drawing region.
	 * @param y Y position of drawing region.
	 * @param cx Width of drawing region.
	 * @param cy Height of drawing region.
	 * @param row Top row.
	 * @param col Left column.
	 * @param rowheight Pixel height of rows.
	 * @param colwidth Pixel width of columns.
	 * @param freezeRow1 Freeze panes top row.
	 * @param freezeRows Freeze panes height.
	 * @param freezeCol1 Freeze panes left column.
	 * @param freezeCols Freeze panes width.
	 */
	public void draw(Graphics g, int x, int y, int cx, int cy, int row, int col,
			int[] rowheight, int[] colwidth, int freezeRow1, int freezeRows,
			int freezeCol1, int freezeCols) throws CellException {
		
		this.getLock();
		try
		{
			final AbstractCanvas canvas = this.adapter.createCanvas(g);
			if (canvas == null)
				this.throwCellError((short) 1);
			try {
	
			final ViewOptions ci = this.m_bookModel.getHost().getViewOptions();
	
			// Load options
			m_ssView.loadOptions();
			m_ssView.draw(
				canvas,
				x,
				y,
				cx,
				cy,
				row,
				col,
				rowheight,
				colwidth,
				freezeRow1,
				freezeRows,
				freezeCol1,
				freezeCols,
				true,
				true,
				ci.isShowGridLines(),
				ci.isShowHeadings(),
				ci.isSeparatorOnTop(),
				ci.isHideObjects(),
				m_bookModel.getFixedRows() + m_bookModel.getFixedCols() > 0 || ci.isSplit());
			} finally {
				this.adapter.releaseCanvas(canvas);
			}
		}finally{
			this.releaseLock();
		}//end try
	}

	final void throwCellError(short errno) throws CellException
	{
		throw new CellException(errno);
	}	

	/**
	 * Clears the current selection.
	 * @see #ClearDlg
	 */
	public void editClear (short flags) throws CellException 
	{
		this.applyClear(flags,true);//batch
	}//end method
	
	void applyClear (short flags,boolean batch) throws CellException 
	{
		this.getLock();

		try
		{
			if ((flags & (short) 7) == 0){
				final ErrorSource errSrc =
					ErrorSource.forContext(this.m_bookModel.getBook().getContext());
	
				//If no selection, continue
				if (this.m_bookModel.getSelectionCount() == 0)
					return;
	
				final int retVal =
					messageBox (
						errSrc.getMessage(1073741887),
						errSrc.getMessage(1073741888),
						(short) 12);
	
				if (retVal == YES){
					applyClear (ClearAll,batch);
				}
				return;
			}//end if
	
			try
			{
				//reject unknown bits in flags
				if ((flags & (short) ~7) != 0)
					throwCellError((short) 2);
	
				this.getCommandController().beginBatch((batch?(short) 15:(short) 14));
				for (int i = 0; i < m_bookModel.getSelectionCount(); i++) {
					this.getCommandController().applyEdit(
						this.getSheetView().getRange(i),
						false,
						(short) 6,
						flags,
						true);
				}
			}
			catch (RuntimeException e)
			{
				throw new CellException(e);
			}
		}//end try
		finally{
			this.getCommandController().endBatch();
			this.releaseLock();
		}//end try
	}//end method
	
	CommandController getCommandController()
	{
		return this.m_ssController.getCommandController();
	}//end method

	Command getSheetView()
	{
		return this.m_ssView.getSheetView();
	}//end method

	Palette getColorTable()
	{
		return m_ssView.getColorTable();
	}//end method

	SheetViewInfo getFormatInfo()
	{
		return this.m_ssView.getFormatInfo();
	}//end method

	/**
	 * Copies the current selection to the clipboard.
	 */
	public void editCopy() throws CellException {
		m_bookModel.editCopy();
	}

	/**
	 * Copies the current selection down.
	 */
	public void editCopyDown() throws CellException {
		m_bookModel.editCopyDown();
	}

	/**
	 * Copies the current selection right.
	 */
	public void editCopyRight() throws CellException {
		m_bookModel.editCopyRight();
	}

	/**
	 * Cuts the current selection to the clipboard.
	 */
	public void editCut() throws CellException {
		m_bookModel.editCut();
	}

	/**
	 * Deletes the current selection.
	 */
	public void editDelete(short shift) throws CellException {
		m_bookModel.editDelete(shift);
	}

	/**
	 * Deletes the selected sheets.
	 */
	public void editDeleteSheets() throws CellException {
		m_bookModel.editDeleteSheets();
	}

	/**
	 * Inserts cells at the current selection.
	 */
	public void editInsert(short shift) throws CellException {
		m_bookModel.editInsert (shift);
	}

	/**
	 * Inserts sheets.
	 */
	public void editInsertSheets() throws CellException {
		m_bookModel.editInsertSheets();
	}

	/**
	 * Pastes the content of the clipboard.
	 */
	public void editPaste() throws CellException {
		m_bookModel.editPaste();
	}

	/**
	 * Pastes the given parts of the clipboard.
	 */
	public void editPaste(short what) throws CellException {
		m_bookModel.editPaste(what);
	}

	/**
	 * Paste Special
	 * 
	 * @param what
	 *            What to copy.
	 */
	public void editPasteSpecial(short what) throws CellException {
		//reject unknown bits in flags
		if ((what & (short) ~7) != 0)
			throwCellError((short) 2);

		editPaste(what);
	}

	/**
	 * Commits the changes currently being made to the cell entry.
	 */
	public void endEdit() throws CellException {
		m_bookModel.endEdit();
	}

	/**
	 * Set the text for an error number.
	 */
	public void setErrorText(int errno, String sCustomMessage)throws CellException{
		m_bookModel.setErrorText(errno, sCustomMessage);
	}//end method

	/**
	 * Gets the text of an error number.
	 */
	public String errorNumberToText(int err)
		throws CellException {
		return m_bookModel.errorNumberToText(err);
	}//end method

	/**
	 * Set the text for a custom message.
	 */
	public void setCustomMessage(final int customMsgNo,
			final String sCustomMessage) throws CellException {
		m_bookModel.setCustomMessage(customMsgNo, sCustomMessage);
	}//end method

	/**
	 * Writes the current View to a PDF file.
	 */
	public void exportPDF(String fileName) throws CellException, IOException {
		final FileOutputStream fos = new FileOutputStream(fileName);
		try {
			this.exportPDF(fos,true);
		} finally {
			fos.close();
		}
	}//end method
	
	/**
	 * Writes the current View as PDF to a stream.
	 * 
	 * @param stream
	 *            stream to which to write the PDF data.
	 * @param isPrint
	 *            true for the current sheet only, false for the whole workbook.
	 */
	public void exportPDF(final OutputStream stream, final boolean isPrint) throws CellException
	{
		final PrintOptions po = new PrintOptions();
		final PdfPrinterJob psj = new PdfPrinterJob(stream, po);

		new ViewPrinter(this,
										psj,
										isPrint?0:1).print((PrintRequestAttributeSet) null);
	}//end method

	/**
	 * Writes the current sheet as PDF to a stream.
	 */
	public void exportPDF(final OutputStream stm) throws CellException {
		this.exportPDF(stm, true);
	}//end method

	/**
	 * Prints the workbook.
	 */
	public void filePrint (boolean quiet) throws CellException{
		this.filePrint(quiet, null);
		new ViewPrinter (this, PrinterJob.getPrinterJob(), 0);
	}//end method

	/**
	 * Prints the workbook with the given PrinterJob.
	 */
	public void filePrint (boolean quiet, Object printJob) throws CellException{
		this.m_bookModel.filePrint(quiet, (PrinterJob)printJob);
	}//end method


	/**
	 * Starts a find in the given range over several sheets.
	 */
	public FindReplaceInfo findFirst(int firstSheet, int firstRow1,
			int firstCol1, int lastSheet, int lastRow2, int lastCol2,
			String Find, int lookInAll) throws CellException {
		return m_bookModel.findFirst(firstSheet, firstRow1, firstCol1, lastSheet,
			lastRow2, lastCol2, Find, lookInAll);
	}

	/**
	 * Starts a find in the given range of the current sheet.
	 */
	public FindReplaceInfo findFirst(int firstRow1, int firstCol1,
			int lastRow2, int lastCol2, String Find, int lookInAll)
			throws CellException {
		return m_bookModel.findFirst(firstRow1, firstCol1, lastRow2,
			lastCol2, Find, lookInAll);
	}

	/**
	 * Starts a find.
	 */
	public FindReplaceInfo findFirst(String Find, int lookInAll)
			throws CellException {
		return m_bookModel.findFirst(Find, lookInAll);
	}

	/**
	 * Finds the next occurrence of the text.
	 */
	public FindReplaceInfo findNext(String Find, int lookInAll)
			throws CellException {
		return m_bookModel.findNext(Find, lookInAll);

	}

	/**
	 * Continues a previous find.
	 */
	public FindReplaceInfo findNext(String Find, int lookInAll,
			FindReplaceInfo frif) {
		return m_bookModel.findNext(Find, lookInAll, frif);

	}

	/**
	 * Flush any pending modified events.
	 */
	public void flushModifiedEvents() {
		m_bookModel.flushModifiedEvents();
	}

	/**
	 * Returns the reference string for a range.
	 */
	public String formatRCNr(int row1, int col1, int row2, int col2,
			boolean fAbsolute) throws CellException {
		getLock();

		try {
			if ((row1 == row2) && (col1 == col2))
				return formatRCNr(row1, col1, fAbsolute);

			return formatRCNr(row1, col1, fAbsolute) + ':'
					+ formatRCNr(row2, col2, fAbsolute);
		}//end try
		finally{
			this.releaseLock();
		}
	}//end method

	/**
	 * Returns the reference string for a cell.
	 */
	public String formatRCNr(int row, int col, boolean fAbsolute)
			throws CellException {
		return m_bookModel.formatRCNr(row, col, fAbsolute);
	}//end method

	/**
	 * Converts a formula to a range reference.
	 */
	public RangeRef formulaToRangeRef(String strFormula) throws CellException {
		return m_bookModel.formulaToRangeRef(strFormula);
	}

	/**
	 * Converts a localized formula to a range reference.
	 */
	public RangeRef formulaToRangeRefLocal(String strFormula) throws CellException {
		return m_bookModel.formulaToRangeRefLocal(strFormula);
	}//end method

	/**
	 * Gets the active cell.
	 */
	public CellRef getActiveCell() throws CellException {
		return m_bookModel.getActiveCell();
	}

	/**
	 * Gets the column of the active cell.
	 */
	public int getActiveCol() {
		return m_bookModel.getActiveCol();
	}

	/**
	 * Gets the row of the active cell.
	 */
	public int getActiveRow() {
		return m_bookModel.getActiveRow();
	}

	/**
	 * Gets an AutoFill item.
	 */
	public String getAutoFillItems(int item) throws CellException {
		return m_bookModel.getAutoFillItems(item);
	}

	/**
	 * Gets the number of items in the AutoFill list.
	 */
	public int getAutoFillItemsCount() {
		return m_bookModel.getAutoFillItemsCount();
	}

	/**
 	 * Gets the background color for the current selection.
	 * @see #getBackColorIndex
 	 */		
	 public Color getBackGroundColor(){
		return colorFromIndex(this.getFormatInfo().getBackColor());
	}//end method	
	
	/**
	 * Gets the background color for the current selection as a palette index.
	 * @see #getBackGroundColor
 	 */				 
	public int getBackColorIndex(){
		return this.getFormatInfo().getBackColor();
	}//end method
	 
	/**
	 * Gets the CellFormat of the current selection.
	 */
	public CellFormat getCellFormat() {
		return new CellFormat(m_bookModel.getCellFormat());
	}

	/**
	 * Gets the CellFormat of the given range.
	 */
	public CellFormat getCellFormat(int row1, int col1, int row2, int col2)
			throws CellException {
		return new CellFormat(m_bookModel.getCellFormat(row1, col1,
			row2, col2));
	}

	/**
	 * Gets the CellFormat of the given range over several sheets.
	 */
	public CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2,
			int col2) throws CellException {
		return new CellFormat(m_bookModel.getCellFormat(sheet1, row1, col1,
			sheet2, row2, col2));
	}

	/**
	 * Fills the given CellFormat from the current selection.
	 */
	public void getCellFormat(CellFormat format) {
		m_bookModel.getCellFormat(format.getFormat());
	}

	/**
	 * Fills the given CellFormat from the given range.
	 */
	public void getCellFormat(CellFormat format, int row1, int col1, int row2,
			int col2) throws CellException {
		m_bookModel.getCellFormat(format.getFormat(), row1, col1, row2, col2);
	}

	/**
	 * Fills the given CellFormat from the given range over several sheets.
	 */
	public void getCellFormat(CellFormat format, int sheet1, int row1,
		int col1, int sheet2, int row2, int col2) throws CellException {
		m_bookModel.getCellFormat(format.getFormat(), sheet1, row1, col1,
			sheet2, row2, col2);
	}

	/**
	 * Gets the text of the current selection as clipboard text.
	 */
	public String getClip()throws CellException {
		return m_bookModel.getClip();
	}

	/**
	 * Gets the values of the current selection as clipboard text.
	 */
	public String getClipValues()throws CellException {
		return m_bookModel.getClipValues();
	}

	public static Clipboard getClipboard() {
		return ComponentBase.clipboardSupport.getClipboard();
	}

	/**
	 * Gets the current column.
	 */
	public int getCol() throws CellException  {
		return m_bookModel.getCol();
	}

	/**
	 * Gets the header text of a column.
	 */
	public String getColText(int zex) throws CellException {
		return m_bookModel.getColText(zex);
	}

	/**
	 * Gets the width of a column.
	 */
	public int getColWidth(int zex) throws CellException {
		return m_bookModel.getColWidth(zex);
	}

	/**
	 * Gets the width of a column in twips.
	 */
	public int getColWidthTwips(int zex) throws CellException {
		return m_bookModel.getColWidthTwips(zex);
	}

	/**
	 * Returns the units of the column width methods.
	 */
	public short getColWidthUnits() {
		return m_bookModel.getColWidthUnits();
	}

	/**
	 * Returns the default column width.
	 */
	public int getDefaultColWidth() {
		return m_bookModel.getDefaultColWidth();
	}

	/**
	 * Sets the outline level of a range of columns.
	 */
	public void setColOutlineLevel(int col1, int col2, int level,
										boolean collapsed) throws CellException
	{
		this.m_bookModel.setColOutlineLevel(col1,col2,level,collapsed);			
	}//end method
	
	/**
	 * Returns the outline level of a column.
	 */
	public int getColOutlineLevel(int col) throws CellException
	{
		return this.m_bookModel.getColOutlineLevel(col);
	}//end method

	/** sets whether summary columns come before detail columns */
	public void setSummaryColsBeforeDetail(boolean summaryColsBeforeDetail)
	{
		this.m_bookModel.setSummaryColsBeforeDetail(summaryColsBeforeDetail);
	}//end method
	
	/** @return true if summary columns come before detail columns */
	public boolean isSummaryColsBeforeDetail()
	{
		return this.m_bookModel.isSummaryColsBeforeDetail();
	}//end method
	
	/**
	 * Gets the default font name.
	 */
	public String getDefaultFontName() {
		return m_bookModel.getDefaultFontName();
	}

	/**
	 * Gets the default font size.
	 */
	public int getDefaultFontSize() {
		return m_bookModel.getDefaultFontSize();
	}

	/**
	 * Gets the default row height.
	 */
	public int getDefaultRowHeight() {
		return m_bookModel.getDefaultRowHeight();
	}

	/**
	 * Returns the defined name with the given index.
	 */
	public String getDefinedName(int zex0) throws CellException {
		return m_bookModel.getDefinedName(zex0);
	}

	/** Checks whether the defined name with the given index is hidden.
	@see #getDefinedNameCount
	*/
	public boolean isHiddenDefinedName(int zex) throws CellException
	{
		return this.m_bookModel.getWorkbook().getDefinedNameRecord(zex).isHidden();
	}//end method
	
	/**
	 * Returns the definition of a defined name.
	 */
	public String getDefinedName(String nameString) throws CellException {
		return this.m_bookModel.getDefinedName(nameString);
	}//end method

	/**
	 * Returns the number of defined names.
	 */
	public int getDefinedNameCount() {
		return this.m_bookModel.getDefinedNameCount();
	}//end method

	/**
	 * Returns the localized definition of a defined name.
	 */
	public String getDefinedNameLocal(String nameString)
			throws CellException {
		return this.m_bookModel.getDefinedNameLocal(nameString);
	}//end method

	/**
	 * Gets the entry of the active cell.
	 */
	public String getEntry()throws CellException {
		return m_bookModel.getEntry(this.getActiveRow(), this.getActiveCol());
	}

	/**
	 * Gets the entry of a cell.
	 */
	public String getEntry(int row, int col) throws CellException {
		return m_bookModel.getEntry(row, col);
	}

	/**
	 * Gets the entry of a cell on a given sheet.
	 */
	public String getEntry(int sheetNo, int row, int col)
		throws CellException {
		return m_bookModel.getEntry(sheetNo, row, col);
	}

	/**
	 * Gets the entry at a location.
	 */
	public String getEntry(String location) throws CellException {
		return m_bookModel.getEntry(location);
	}

	/**
	 * Returns the extra color of the current selection.
	 * @see #getExtraColorIndex
	 */
	public Color getExtraColor() {
		return colorFromIndex(this.getFormatInfo().getExtraColor());
	}

	/**
	 * Returns the extra color of the current selection as a palette index.
	 * @see #getExtraColor
	 */
	public int getExtraColorIndex() {
		return this.getFormatInfo().getExtraColor();
	}

	/**
	 * Returns the file name.
	 */
	public String getFileName() {
		return m_bookModel.getFileName();
	}

	/**
	 * Returns the first number format of the current selection.
	 */
	public NumberFormatInfo getFirstNumberFormat() throws CellException {
		return m_bookModel.getFirstNumberFormat();
	}

	/**
	 * Gets the first fixed column.
	 */
	public int getFixedCol() {
		return m_bookModel.getFixedCol();
	}

	/**
	 * Returns the number of fixed columns.
	 */
	public int getFixedCols() {
		return this.m_bookModel.getFixedCols();
	}//end method

	/**
	 * Gets the first fixed row.
	 */
	public int getFixedRow() {
		return m_bookModel.getFixedRow();
	}

	/**
	 * Returns the number of fixed rows.
	 */
	public int getFixedRows() {
		return this.m_bookModel.getFixedRows();
	}//end method

	/**
	 * Gets the formatted text of the active cell.
	 */
	public String getFormattedText()throws CellException {
		return m_bookModel.getFormattedText(this.getActiveRow(),this.getActiveCol());
	}

	/**
	 * Gets the formatted text of a cell.
	 */
	public String getFormattedText(int row, int col) throws CellException {
		return m_bookModel.getFormattedText(row, col);
	}

	/**
	 * Gets the formatted text of a cell on a given sheet.
	 */
	public String getFormattedText(int sheetNo, int row, int col)
		throws CellException {
		return m_bookModel.getFormattedText(sheetNo, row, col);
	}

	/**
	 * Gets the formula of the active cell.
	 */
	public String getFormula() throws CellException {
		return m_bookModel.getFormula(this.getActiveRow(), this.getActiveCol());

	}

	/**
	 * Gets the formula of a cell.
	 */
	public String getFormula(int row1, int col1) throws CellException {
		return m_bookModel.getFormula(row1, col1);
	}

	/**
	 * Gets the formula of a cell on a given sheet.
	 */
	public String getFormula(int sheet, int row1, int col1) throws CellException {
		return m_bookModel.getFormula(sheet, row1, col1);
	}

	/**
	 * Gets the localized formula of the active cell.
	 */
	public String getFormulaLocal() throws CellException {
		return m_bookModel.getFormulaLocal(this.getActiveRow(), this.getActiveCol());
	}

	/**
	 * Gets the localized formula of a cell.
	 */
	public String getFormulaLocal(int row1, int col1) throws CellException {
		return m_bookModel.getFormulaLocal(row1, col1);
	}

	/**
	 * Gets the localized formula of a cell on a given sheet.
	 */
	public String getFormulaLocal(int sheet, int row1, int col1)
			throws CellException {
		return m_bookModel.getFormulaLocal(sheet, row1, col1);
	}

	/**
	 * Sets the group name.
	 */
	public void setGroup(String strGroup)
			throws CellException {
		m_bookModel.setGroup(strGroup);
	}//end method

	/**
	 * Gets the group name.
	 */
	public String getGroup() {
		return m_bookModel.getGroup();
	}

	/**
	 * Gets the height of the headers.
	 */
	public int getHeaderHeight() {
		return m_bookModel.getHeaderHeight();
	}

	/**
	 * Gets the width of the headers.
	 */
	public int getHeaderWidth() {
		return m_bookModel.getHeaderWidth();
	}

	/**
	 * Gets the iteration maximum.
	 */
	public int getIterationMax() {
		return m_bookModel.getIterationMax();
	}

	/**
	 * Gets the iteration maximum change.
	 */
	public double getIterationMaxChange() {
		return m_bookModel.getIterationMaxChange();
	}

	/**
	 * Gets the last column of the current sheet.
	 */
	public int getLastCol() {
		return m_bookModel.getLastCol();
	}

	/**
	 * Gets the last used column in a row.
	 */
	public int getLastColForRow(int zexRow) throws CellException {
		return m_bookModel.getLastColForRow(zexRow);
	}

	/**
	 * Gets the last row of the current sheet.
	 */
	public int getLastRow() {
		return m_bookModel.getLastRow();
	}

	/**
	 * Gets the leftmost visible column.
	 */
	public int getLeftCol() throws CellException {
		return m_bookModel.getLeftCol();
	}

	@Override
	public void getLock() {
		m_bookModel.getLock();
	}

	/**
	 * Gets the maximum column.
	 */
	public int getMaxCol() {
		return m_bookModel.getMaxCol();
	}

	/**
	 * Gets the maximum row.
	 */
	public int getMaxRow() {
		return m_bookModel.getMaxRow();
	}

	/**
	 * Gets the minimum column.
	 */
	public int getMinCol() {
		return m_bookModel.getMinCol();
	}

	/**
	 * Gets the minimum row.
	 */
	public int getMinRow() {
		return m_bookModel.getMinRow();
	}

	/**
	 * Gets the mode.
	 */
	public short getMode() {
		return m_bookModel.getMode();
	}

	/**
	 * Gets the next column page break after the given column.
	 */
	public int getNextColPageBreak(int col) throws CellException {
		return m_bookModel.getNextColPageBreak(col);
	}

	/**
	 * Returns the number format used by the current selection that follows the given one.
	 */
	public NumberFormatInfo getNextNumberFormat(NumberFormatInfo thisNf)
			throws CellException {
		return m_bookModel.getNextNumberFormat (thisNf);
	}//end method

	/**
	 * Gets the next row page break after the given row.
	 */
	public int getNextRowPageBreak(int row) throws CellException {
		return m_bookModel.getNextRowPageBreak(row);
	}

	/**
	 * Gets the number in the active cell.
	 */
	public double getNumber() throws CellException {
		return m_bookModel.getNumber();
	}

	/**
	 * Gets the number in a cell.
	 */
	public double getNumber(int row, int col) throws CellException {
		return m_bookModel.getNumber(row, col);
	}

	/**
	 * Gets the number in a cell on a given sheet.
	 */
	public double getNumber(int sheet, int row, int col) throws CellException {
		return m_bookModel.getNumber(sheet, row, col);
	}

	/**
	 * Gets a palette entry.
	 * 
	 * @param logicalEntry
	 *            Number (0-55) in palette to get.
	 */
	public Color getPaletteEntry(int logicalEntry) throws CellException {
		if ((logicalEntry < 0) || (logicalEntry > 55))
			throw new CellException((short) 2);

		this.getLock();
		try {
			return getPaletteColor(logicalEntry + 8);
		}finally{
			this.releaseLock();
		}//end try
	}

	/**
	 * Returns the parent Frame of this View or null if not found
	 */
	public JFrame getParentFrame()
	{
		JFrame frame = null;
		if (frame == null){
			Container parent = this;
			while((parent = parent.getParent()) != null){
				if (parent instanceof JFrame){
					frame = (JFrame)parent;
					break;
				}//end if
			}//end while-loop
		}//end if
		return frame;
	}//end method


	/**
	 * Gets the polygon editing mode
	 */
	public short getPolyEditMode(){
		return this.m_bookModel.getPolyEditMode();
	}//end method

	/**
	 * Gets the print area.
	 */
	public String getPrintArea()throws CellException {
		return m_bookModel.getPrintArea();
	}

	/**
	 * Gets the localized print area.
	 */
	public String getPrintAreaLocal()throws CellException {
		return this.m_bookModel.getPrintAreaLocal();
	}//end method

	public double getPrintBottomMargin() {
		return m_bookModel.getPrintBottomMargin();
	}

	public String getPrintFooter() {
		return m_bookModel.getPrintFooter();
	}

	public double getPrintFooterMargin() {
		return m_bookModel.getPrintFooterMargin();
	}

	public String getPrintHeader() {
		return m_bookModel.getPrintHeader();
	}

	public double getPrintHeaderMargin() {
		return m_bookModel.getPrintHeaderMargin();
	}

	public double getPrintLeftMargin() {
		return m_bookModel.getPrintLeftMargin();
	}

	public double getPrintRightMargin() {
		return m_bookModel.getPrintRightMargin();
	}

	public int getPrintScale() {
		return m_bookModel.getPrintScale();
	}

	public int getPrintScaleFitHPages() {
		return m_bookModel.getPrintScaleFitHPages();
	}

	public int getPrintScaleFitVPages() {
		return m_bookModel.getPrintScaleFitVPages();
	}

	/**
	 * Gets the print titles.
	 */
	public String getPrintTitles() throws CellException {
		return m_bookModel.getPrintTitles();
	}

	/**
	 * Gets the localized print titles.
	 */
	public String getPrintTitlesLocal() throws CellException {
		return m_bookModel.getPrintTitlesLocal();
	}

	public double getPrintTopMargin() {
		return m_bookModel.getPrintTopMargin();
	}

	/**
	 * Gets the current row.
	 */
	public int getRow() throws CellException {
		return m_bookModel.getRow();
	}

	/**
	 * Gets the height of a row.
	 */
	public int getRowHeight(int zex) throws CellException {
		return m_bookModel.getRowHeight(zex);
	}

	/**
	 * Gets the header text of a row.
	 */
	protected String getRowText(int zex) throws CellException {
		return m_bookModel.getRowText(zex);
	}

	public int getSelEndCol() throws CellException {
		return m_bookModel.getSelEndCol();
	}

	public int getSelEndRow() throws CellException {
		return m_bookModel.getSelEndRow();
	}

	public int getSelStartCol() throws CellException {
		return m_bookModel.getSelStartCol();
	}

	public int getSelStartRow() throws CellException {
		return m_bookModel.getSelStartRow();
	}

	/**
	 * Returns the first selection.
	 */
	public RangeRef getSelection() throws CellException {
		return m_bookModel.getSelection(0);
	}//end method
	
	/**
	 * Returns the selection with the given index.
	 */
	public RangeRef getSelection(int zex) throws CellException {
		return m_bookModel.getSelection(zex);
	}

	/**
	 * Gets the number of selected ranges
	 */
	public int getSelectionCount() {
		return this.m_bookModel.getSelectionCount();
	}//end method

	/**
	 * Returns the selected ranges in localized form.
	 */
	public String getSelectionLocal() {
		return this.m_bookModel.getSelectionLocal();
	}//end method

	/**
	 * Gets the current sheet.
	 */
	public int getSheet() {
		return m_bookModel.getSheet();
	}

	/**
	 * Gets the name of a sheet.
	 */
	public String getSheetName(int index) throws CellException {
		return m_bookModel.getSheetName(index);
	}

	/**
	 * Copies the current sheet to the given position.
	 */
	public void copySheet(int toIndex) throws Exception {
		m_bookModel.copySheet(toIndex);
	}

	/**
	 * Gets the hidden state of the current sheet.
	 * @see #SheetStateShown
	 * @see #SheetStateHidden
	 * @see #SheetStateVeryHidden
	 */
	public int getSheetHiddenState() {
		return m_bookModel.getSheetInfo().getHiddenState();
	}

	/**
	 * Sets the hidden state of the current sheet.
	 * @see #SheetStateShown
	 * @see #SheetStateHidden
	 * @see #SheetStateVeryHidden
	 */
	public void setSheetHidden(int hiddenState) throws CellException {
		m_bookModel.getSheetInfo().setHiddenState((short) hiddenState);
	}

	protected SheetViewInfo getSheetViewInfo() {
		return m_bookModel.getSheetViewInfo();
	}

	public short getShowHScrollBar() {
		return m_bookModel.getShowHScrollBar();
	}

	/** Get the show selection setting for the sheet.
	@see #setShowSelections		
	 */
	protected short getShowSelections(){return m_bookModel.getShowSelections();}//end method

	public short getShowTabs()  {
		return m_bookModel.getShowTabs();
	}//end method

	public short getShowVScrollBar() {
		return m_bookModel.getShowVScrollBar();
	}

	/**
	 * Gets the tab delimited text of a range.
	 */
	public String getTabbedText(int row1, int col1, int row2, int col2,
		boolean formatted) throws CellException {
		return m_bookModel.getTabbedText(row1, col1, row2, col2,
			formatted);
	}

	/**
	 * Gets the text of the active cell.
	 */
	public String getText()throws CellException {
		return m_bookModel.getText(this.getActiveRow(), this.getActiveCol());
	}

	/**
	 * Gets the text of a cell.
	 */
	public String getText(int row, int col) throws CellException {
		return m_bookModel.getText(row, col);
	}

	/**
	 * Gets the text of a cell on a given sheet.
	 */
	public String getText(int sheetNo, int row, int col)
		throws CellException {
		return m_bookModel.getText(sheetNo, row, col);
	}

	/**
	 * Selects the given range and returns the text of its active cell.
	 */
	public String getText(final String rangeRefStr) throws Exception {
		m_bookModel.setSelection(rangeRefStr);
		return m_bookModel.getText(
			m_bookModel.getActiveRow(),
			m_bookModel.getActiveCol());
	}

	/**
	 * Gets the text of the top left header.
	 */
	protected String getTopLeftText() {
		return m_bookModel.getTopLeftText();
	}

	/**
	 * Gets the top visible row.
	 */
	public int getTopRow() throws CellException {
		return m_bookModel.getTopRow();
	}

	/**
	 * Gets the type of the active cell.
	 */
	public short getType() throws CellException {
		return m_bookModel.getType();
	}

	/**
	 * Gets the type of a cell.
	 */
	public short getType(int row, int col) throws CellException {
		return m_bookModel.getType(row, col);
	}

	/**
	 * Gets the type of a cell on a given sheet.
	 */
	public short getType(int sheetNo, int row, int col)
		throws CellException {
		return m_bookModel.getType(sheetNo, row, col);
	}

	/**
	 * Returns the zoom factor in percent.
	 */
	public int getViewScale() {
		return m_bookModel.getViewScale();
	}

	/**
	 * Sets the zoom factor in percent.
	 */
	public void setViewScale(int new_zoom) throws CellException {
		m_bookModel.setViewScale(new_zoom);
	}

	/**
	 * Gets the workbook name.
	 */
	public String getWorkbookName() {
		return m_bookModel.getWorkbookName();
	}

	/**
	 * Returns the color stored at a palette index.
	 */
	Color getPaletteColor(int iPalette) {
		final int color24 = this.getColorTable().getColor(iPalette);
		return new Color(
			(color24 >> 16) &0xFF,
			(color24 >> 8) & (0xFF),
			(color24 & 0xFF));
	}//end method

	/**
	 * Initialize the workbook
	 */
	public void initWorkbook() throws CellException, OutOfMemoryError {
		m_bookModel.initWorkbook();
	}

	/**
	 * Inserts a range of cells.
	 */
	public void insertRange(int row1, int col1, int row2, int col2, short shift)
			throws CellException {
		m_bookModel.insertRange(row1, col1, row2, col2, shift);
	}

	/**
	 * Inserts one or more sheets.
	 */
	public void insertSheets(int insIndex, int n) throws CellException {
		m_bookModel.insertSheets(insIndex, n);

	}

	protected boolean isAllowArrows() {
		return m_bookModel.isAllowArrows();
	}

	public boolean isAllowAutoFill() {
		return m_bookModel.isAllowAutoFill();
	}//end method

	public boolean isAllowDelete() {
		return m_bookModel.isAllowDelete();
	}//end method
	
	public boolean isAllowEditHeaders() {
		return m_bookModel.isAllowEditHeaders();
	}

	public boolean isAllowCellTextDlg() {
		return m_bookModel.isAllowCellTextDlg();
	}//end method

	public boolean isAllowFillRange() {
		return m_bookModel.isAllowFillRange();
	}

	public boolean isAllowFormulas() {
		return m_bookModel.isAllowFormulas();
	}

	public boolean isAllowInCellEditing() {
		return m_bookModel.isAllowInCellEditing();
	}//end method

	public boolean isAllowMoveRange() {
		return m_bookModel.isAllowMoveRange();
	}

	protected boolean isAllowObjSelections() {
		return m_bookModel.isAllowObjSelections();
	}

	protected boolean isAllowResize() {
		return m_bookModel.isAllowResize();
	}
	
	public boolean isAllowSelections() {
		return m_bookModel.isAllowSelections();
	}

	protected boolean isAllowTabs() {
		return m_bookModel.isAllowTabs();
	}//end method	

	public boolean isAutoRecalc() {
		return m_bookModel.isAutoRecalc();
	}
	
	public boolean isBorder() {
		return m_bookModel.isBorder();
	}

	/** check if edit paste can run */
	public boolean isCanEditPaste()
	{
		return this.canEditPaste();
	}//end method

	/** check if edit paste special can run */
	public boolean isCanEditPasteSpecial()
	{
		return this.canEditPasteSpecial();
	}//end method
	
	public boolean isColHeaderSelected() {
		return m_bookModel.isColHeaderSelected();
	}

	public boolean isColHidden(int zex) throws CellException {
		return m_bookModel.isColHidden(zex);
	}

	public boolean isDefaultRowHeightAutomatic() {
		return m_bookModel.isDefaultRowHeightAutomatic();
	}//end method

	/**
	 * Returns true if protection is enabled
	 */
	public boolean isEnableProtection()
	{
		return m_bookModel.isEnableProtection();
	}//end method
	
	/**
	 * Sets the global protection flag.
	 */
	public void setEnableProtection ( boolean enableProtection )
	{
		this.m_bookModel.setEnableProtection(enableProtection);
	}//end method
	
	/**
	 * Returns whether the given sheet is protected.
	 */
	public boolean isSheetProtected(int sheetIndex) throws CellException
	{
		return this.m_bookModel.isSheetProtected(sheetIndex);
	}//end method

	/** Protects or unprotects a sheet with the default protection flags.
	@param sheetIndex index of the sheet
	@param isProtected true to protect the sheet
	@param password the password
	*/
	public void setSheetProtected (int sheetIndex,
							boolean isProtected,
							String password)
		throws CellException
	{			
		int sheetProtections = isProtected ? sheetProtectionAllowDefault : sheetProtectionAllowEverything;
		this.m_bookModel.setSheetProtected(
			sheetIndex,
			isProtected,
			password,
			sheetProtections);
	}//end method

	/** Protects or unprotects the workbook.
	@param isProtected true to protect the workbook
	@param protections bookProtectStructure and/or bookProtectWindow
	@param password the password
	*/
	public void setBookProtection (
							boolean isProtected,
							int protections,
							String password) 
		throws CellException
	{
		this.m_bookModel.setBookProtection(isProtected,password, protections);
	}//end method
	
	/** Protects a sheet with the given flags; zero flags unprotect it.
	@param sheetIndex index of the sheet
	@param sheetProtections protection flags
	*/
	public void setSheetProtected (int sheetIndex,
							int sheetProtections,
							String password)
		throws CellException
	{			
		this.m_bookModel.setSheetProtected(
			sheetIndex,
			(sheetProtections!=0),
			password,
			sheetProtections);
	}//end method
	
	/** suspends sheet protection on the active sheet
	@return previous protection
	*/
	public int suspendSheetProtection() {
		return this.m_bookModel.getActiveSheet().suspendProtection();
	}

	/** resumes the protection on the active sheet
	@param protections previous protection
	*/
	public void resumeSheetProtection(long protections) {
		 this.m_bookModel.getActiveSheet().resumeProtection(protections);
	}

	protected boolean isEnterMovesDown(){ 
		return this.m_bookModel.isEnterMovesDown();
	}//end method

	public boolean isFormatPaintMode() {
		return m_bookModel.isFormatPaintMode();
	}

	/**
	 * Returns true if iteration is enabled
	 * @see #setIterationEnabled
	 */
	public boolean isIterationEnabled(){
		return this.m_bookModel.isIterationEnabled();
	}//end method

	/**
	 * Returns whether the active cell is logical
	 */
	public boolean isLogical() throws CellException {
		return m_bookModel.isLogical(this.getActiveRow(), this.getActiveCol());
	}

	/**
	 * Returns whether a cell is logical
	 */
	public boolean isLogical(int row, int col) throws CellException {
		return m_bookModel.isLogical(row, col);
	}

	/**
	 * Returns whether a cell on a given sheet is logical.
	 */
	public boolean isLogical(int nSheet, int nRow, int nCol)
		throws CellException {
		return m_bookModel.isLogical(nSheet, nRow, nCol);
	}

	public boolean isPrecisionAsDisplayed() {
		return m_bookModel.isPrecisionAsDisplayed();
	}

	public boolean isPrintColHeading() {
		return m_bookModel.isPrintColHeading();
	}

	public boolean isPrintGridLines() {
		return m_bookModel.isPrintGridLines();
	}

	public boolean isPrintHCenter() {
		return m_bookModel.isPrintHCenter();
	}

	public boolean isPrintLandscape() {
		return m_bookModel.isPrintLandscape();
	}

	public boolean isPrintLeftToRight() {
		return m_bookModel.isPrintLeftToRight();
	}

	public boolean isPrintNoColor() {
		return m_bookModel.isPrintNoColor();
	}

	public boolean isPrintRowHeading() {
		return m_bookModel.isPrintRowHeading();
	}

	public boolean isPrintScaleFitToPage() {
		return m_bookModel.isPrintScaleFitToPage();
	}

	public boolean isPrintVCenter() {
		return m_bookModel.isPrintVCenter();
	}

	public boolean isRepainting() {
		return m_bookModel.isRepainting();
	}

	public boolean isRowHeaderSelected() {
		return m_bookModel.isRowHeaderSelected();
	}

	public boolean isRowHeightAutomatic(int zex) throws CellException {
		return this.m_bookModel.isRowHeightAutomatic(zex);
	}

	public boolean isRowHidden(int zex) throws CellException {
		return this.m_bookModel.isRowHidden(zex);
	}

	protected boolean isRowMode() {
		return m_bookModel.isRowMode();
	}//end method

	public boolean isScrollToLastRC() {
		return m_bookModel.isScrollToLastRC();
	}//end method

	/**
	 * Returns whether the given sheet is selected.
	 */
	public boolean isSheetSelected(int nextSheet) throws CellException {
		return m_bookModel.isSheetSelected(nextSheet);
	}

	public boolean isShowColHeading() {
		return m_bookModel.isShowColHeading();
	}

	public boolean isShowEditBar() {
		return m_bookModel.isShowEditBar();
	}

	public boolean isShowEditBarCellRef() {
		return m_bookModel.isShowEditBarCellRef();
	}

	public boolean isShowFormulas() {
		return m_bookModel.isShowFormulas();
	}

	public boolean isShowGridLines() {
		return m_bookModel.isShowGridLines();
	}

	public boolean isShowRowHeading() {
		return m_bookModel.isShowRowHeading();
	}//end method

	public boolean isShowTypeMarkers()  {
		return m_bookModel.isShowTypeMarkers();
	}//end method

	public boolean isShowZeroValues() {
		return m_bookModel.isShowZeroValues();
	}//end method

	public boolean isTopLeftHeaderSelected() {
		return m_bookModel.isTopLeftHeaderSelected();
	}

	/**
	 * Shows a message box.
	 * 
	 * @param Message text to be shown.
	 * @param Title title of the message box.
	 * @param iStyle style of the message box.
	 */
	public int messageBox(
			final String Message, final String Title, final short iStyle) {
		getLock();
		
		try
		{
			return this.getAdapter().messageBox(Message,Title,iStyle);
		}//end try
		finally
		{
			releaseLock();
		}//end try
	}//end method

	/**
	 * Moves a range of cells by the given offsets.
	 */
	public void moveRange(int row1, int col1, int row2, int col2, int rowDelta,
		int colDelta) throws CellException {
		m_bookModel.moveRange(row1, col1, row2, col2, rowDelta, colDelta);
	}

	/**
	 * Brings the selected objects to the front.
	 */
	public void objectBringToFront() {
		m_bookModel.objectBringToFront();

	}

	/**
	 * Converts an object position to pixels.
	 */
	public short objectPosToPixels(double left, double top, double right,
			double bottom, Rectangle rang) throws CellException {
		return m_bookModel.objectPosToPixels(left, top, right, bottom, rang);
	}

	/**
	 * Converts an object position to twips.
	 */
	public short objectPosToTwips(double left, double top, double right,
			double bottom, Rectangle rang) throws CellException {
		return m_bookModel.objectPosToTwips(left, top, right, bottom, rang);
	}

	/**
	 * Sends the selected objects to the back.
	 */
	public void objectSendToBack() {
		m_bookModel.objectSendToBack();
	}

	/**
	 * Converts a range to pixels.
	 */
	public short rangeToPixels(int row1, int col1, int row2, int col2,
		Rectangle rang) throws CellException {
		return m_bookModel.rangeToPixels(row1, col1, row2, col2, rang);
	}

	/**
	 * Converts a range to twips.
	 */
	public short rangeToTwips(int row1, int col1, int row2, int col2,
		Rectangle rang) throws CellException{
		return m_bookModel.rangeToTwips(row1, col1, row2, col2, rang);
	}

	/**
	 * Reads an XLSX file.
	 */
	public void readXLSX(String path) throws IOException, CellException {
		m_bookModel.readXLSX(path);
	}

	/**
	 * Reads XLSX data from a stream.
	 */
	public void readXLSX(InputStream in) throws IOException, CellException {
		m_bookModel.readXLSX(in);
	}

	/**
	 * Reads a password protected XLSX file.
	 */
	public void readXLSX(String path, String password) throws IOException,
			CellException {
		m_bookModel.readXLSX(path, password);
	}

	/**
	 * Reads password protected XLSX data from a stream.
	 */
	public void readXLSX(InputStream in, String password) throws Exception {
		m_bookModel.readXLSX(in, password);
	}

	/**
	 * Writes an XLSX file.
	 */
	public void writeXLSX(String path) throws IOException, CellException {
		m_bookModel.writeXLSX(path);
	}

	/**
	 * Writes XLSX data to a stream.
	 */
	public void writeXLSX(OutputStream out) throws IOException,
			CellException { 
		m_bookModel.writeXLSX(out);
	}//end method

	/**
	 * Writes a password protected XLSX file.
	 */
	public void writeXLSX(String path, String password) throws IOException,
			CellException {
		m_bookModel.writeXLSX(path, password);
	}//end method

	/**
	 * Writes password protected XLSX data to a stream.
	 */
	public void writeXLSX(OutputStream out, String password) throws IOException,
			CellException {
		m_bookModel.writeXLSX(out, password);
	}//end method

	/**
	 * Loads CSV text into the sheet.
	 */
	public void setCSVString(String csvString)  throws CellException{
		m_bookModel.setCSVString(csvString);
	}//end method
	
	/**
	 * Reads a workbook from a stream.
	 */
	public short read(InputStream in) throws IOException, CellException {
		return this.m_bookModel.read(in);
	}//end method

	/**
	 * Reads a password protected workbook from a stream.
	 */
	public short read(InputStream in, String password) throws IOException, CellException {
		return this.m_bookModel.read(in, 
			new ExportSettings(password)).getStatus();
	}//end method

	/**
	 * Reads a workbook from a file.
	 */
	public short read(String path) throws IOException,
			CellException {
		return m_bookModel.read(path);
	}

	/**
	 * Reads a password protected workbook from a file.
	 */
	public short read(String path, String password) throws IOException,
			CellException {
		return this.m_bookModel.read(path, new ExportSettings(password)).getStatus();
	}//end method

	/**
	 * Loads a workbook from a byte array.
	 */
	public short readFromBlob(byte[] buf) throws CellException, 
																				IOException
	{
		return this.m_bookModel.readFromBlob(buf);
	}//end method
	
	/**
	 * Reads a workbook from a URL given as a string.
	 */
	public short readURL(String urlStr) throws IOException,
			CellException {
		return this.m_bookModel.readURL(urlStr);
	}//end method

	/**
	 * Reads a workbook from a URL.
	 */
	public short readURL(URL url) throws IOException,
			CellException {
		ExportSettings conSettings = new ExportSettings();
		return this.m_bookModel.readURL(url, conSettings).getStatus();
	}//end method
	
	/**
	 * Reads a password protected workbook from a URL.
	 */
	public short readURL(String url, String password) throws IOException,
			CellException {
			return this.m_bookModel.readURL(url, new ExportSettings(password)).getStatus();
	}//end method

	/**
	 * Reads a workbook from a host, port and file.
	 */
	protected short readURL(String strSvr, int iPort, String strDoc)
			throws IOException, CellException {
		return m_bookModel.readURL(strSvr, iPort, strDoc);
	}//end method

	/**
	 * Recalculates the workbook.
	 */
	public void recalc() throws CellException
	{
		this.getLock();
		try {
			book().recalc();
		}//end try
		finally {
			this.releaseLock();
		}//end try
	}

	/**
	 * Recalculates all cells of the workbook.
	 */
	public void recalcAll() throws CellException
	{
		this.getLock();
		try{
			book().recalcAll();
		}//end try
		finally{
			this.releaseLock();
		}//end try
	}

	@Override
	public void releaseLock(){m_bookModel.releaseLock();}

	public void removeCancelEditListener(CancelEditListener l) {
		this.getLock();

		try {
			this.removeFromListeners(cancelEditListeners, l);
		}//end try
		finally
		{
			this.releaseLock();
		}//end try
	}

	public void removeColPageBreak(int col) throws CellException {
		this.m_bookModel.removeColPageBreak(col);
	}

	public void removeEndEditListener(EndEditListener l) {
		this.getLock();
		try {
			this.removeFromListeners(endEditListeners, l);
		}//end try
		finally
		{
			this.releaseLock();
		}//end try
	}

	public void removeEndRecalcListener(EndRecalcListener l) {
		this.getLock();
		try
		{
			this.removeFromListeners(endRecalcListeners, l);
		}//end try
		finally
		{
			this.releaseLock();
		}//end try
	}

	/*
	 * Removes given listener from given collection
	 */
	void removeFromListeners(Vector listeners, EventListener el) {
		this.getLock();

		try
		{
			if (listeners != null)
				listeners.removeElement(el);
		}//end try
		finally
		{
			this.releaseLock();
		}//end try
	}

	public void removeHyperlinkListener(FilterEventListener l) {
		this.getLock();

		try
		{
			this.removeFromListeners(hyperlinkListeners, l);
		}//end try
		finally
		{
			this.releaseLock();
		}//end try
	}//end method

	public void removeStartCellModifyListener(
			CellModifyListener cellModifyListener) {
		this.getLock();

		try {
			this.removeFromListeners(this.startCellModifyListeners,
					cellModifyListener);
		} finally {
			this.releaseLock();
		}//end try
	}//end method

	public void removeEndCellModifyListener(
			CellModifyListener cellModifyListener) {
		this.getLock();

		try {
			this.removeFromListeners(this.endCellModifyListeners, 
					cellModifyListener);
		} finally {
			this.releaseLock();
		}//end try
	}//end method

	public void removeModifiedListener(ModifiedListener l) {
		this.getLock();

		try
		{
			this.flushModifiedEvents();
			this.removeFromListeners(modifiedListeners, l);
		}//end try
		finally
		{
			this.releaseLock();
		}//end try
	}

	public void removeObjectListener(ObjectListener l) {
		this.getLock();

		try {
			this.removeFromListeners(objectListeners, l);
		}//end try
		finally
		{
			this.releaseLock();
		}//end try
	}//end method

	/**
	 * Removes the page break at the active cell.
	 */
	public void removePageBreak() throws CellException {
		m_bookModel.removePageBreak();
	}

	public void removeRowPageBreak(int row) throws CellException {
		this.m_bookModel.removeRowPageBreak(row);
	}

	public void removeSelectionChangedListener(SelectionChangedListener l) {
		this.getLock();

		try
		{
			this.removeFromListeners(selectionChangedListeners, l);
		}//end try
		finally{
			this.releaseLock();
		}//end try
	}//end method

	public void removeStartEditListener(StartEditListener l) {
		this.getLock();

		try
		{
			this.removeFromListeners(startEditListeners, l);
		}//end try
		finally
		{
			this.releaseLock();
		}//end try
		
	}//end method

	public void removeStartRecalcListener(StartRecalcListener l) {
		this.getLock();

		try
		{
			this.removeFromListeners(startRecalcListeners, l);
		}//end try
		finally{this.releaseLock();}//end try
	}//end method

	public void removeUpdateListener(UpdateListener l) {
		this.getLock();

		try
		{
			this.removeFromListeners(updateListeners, l);
		} finally {
			this.releaseLock();
		}//end try
	}//end method

	public void removeValidationFailedListener(
			ValidationFailedListener l) {
		this.getLock();

		try
		{
			this.removeFromListeners(validationFailedListeners, l);
		} finally{
			this.releaseLock();
		}//end try
	}//end method

	public void removeViewChangedListener(ViewChangedListener l) {
		this.getLock();
		try
		{
			this.removeFromListeners(viewChangedListeners, l);
		} finally {
			this.releaseLock();
		}//end try
	}//end method

	/**
	 * Find and replace.
	 */
	public boolean replace(String strFind, String strReplace, int lookInAll,
			FindReplaceInfo frir) throws CellException  {
		return m_bookModel.replace(strFind, strReplace, lookInAll, frir);
	}

	/** converts an RGB value to a Color
	@param rgbValue value to convert */
	public static Color rgb2Color(int rgbValue)
	{
		return new Color(
				(rgbValue >> 16) & 0xff,
				(rgbValue >> 8) & 0xff,
				rgbValue & 0xff);
	}//end method
	
	/**
	 * Stores the current window settings.
	 */
	public void saveWindowInfo() {
		m_bookModel.saveWindowInfo();
	}

	/**
	 * Shows the tab of the current sheet.
	 */
	public void showActiveTab() {
		this.m_bookModel.getLock();
		try
		{
			this.saveWindowInfo();
			this.m_bookModel.getSSView()
				.showTab(this.m_bookModel.getSheet());
		}
		finally	{
			this.m_bookModel.releaseLock();
		}//end try
	}

	/**
	 * Sets the active cell.
	 */
	public void setActiveCell(int row, int col) throws CellException {
		m_bookModel.setActiveCell(row, col);
	}

	protected void setAllowArrows(boolean enable) {
		m_bookModel.setAllowArrows(enable);
	}

	public void setAllowAutoFill(boolean enable) {
		this.m_bookModel.setAllowAutoFill(enable);
	}//end method

	public void setAllowCellTextDlg(boolean enable) {
		m_bookModel.setAllowCellTextDlg(enable);
	}

	public void setAllowDelete(boolean enable) {
		this.m_bookModel.setAllowDelete(enable);
	}//end method

	public void setAllowEditHeaders(boolean enable)  {
		this.m_bookModel.setAllowEditHeaders(enable);
	}

	 public void setAllowFillRange (boolean enable) {
	    m_bookModel.setAllowFillRange(enable);
	  }

	public void setAllowFormulas ( boolean enable ) {
		this.m_bookModel.setAllowFormulas(enable);
	}

 	public void setAllowInCellEditing(boolean enable) {
 		m_bookModel.setAllowInCellEditing(enable);
	} 	
 	
	public void setAllowMoveRange (boolean enable) {
		m_bookModel.setAllowMoveRange(enable);
	}

	protected void setAllowObjectSelections(boolean enable) {
		m_bookModel.setAllowObjectSelections(enable);
	}

	protected void setAllowResize(boolean enable) {
		m_bookModel.setAllowResize(enable);
	}

	public void setAllowSelections(boolean enable) {
		m_bookModel.setAllowSelections(enable);
	}

	protected void setAllowTabs(boolean enable) {
		m_bookModel.setAllowTabs(enable);
	}

	/**
	 * Sets an AutoFill item.
	 */
	public void setAutoFillItems(int item, String sItems) throws CellException {
		this.m_bookModel.setAutoFillItems(item, sItems);
	}//end method

	public void setAutoRecalc(boolean enable) {
		m_bookModel.setAutoRecalc(enable);
	}

	/**
	 * Sets the background color of the current selection.
	 * @see #setBackColorIndex
	 */
	public void setBackGroundColor ( final Color backColor )
	{
		this.getLock();

		try
		{
			final int colorIndex =
				m_ssView.getColorTable().findNearest(
					backColor.getRGB(),1);
			
			this.getFormatInfo().setBackColor(
				colorIndex);
		}//end try
		finally{
			this.releaseLock();
		}//end try
	}//end method

	/**
	 * Sets the background color of the current selection as a palette index.
	 * @see #setBackGroundColor
	 */
	public void setBackColorIndex(int backColorIndex)
	{
		this.getFormatInfo().setBackColor(
			backColorIndex);
	}//end method

	public void setBorder(boolean border) {
		this.m_bookModel.setBorder(border);
	}//end method

	@Override
	public void setBoundsWithClip(
			int x,
			int y,
			int width,
			int height,
			int x1,
			int y1,
			int width1,
			int height1)
	{
		setBounds(x,y,width,height);
	}//end method

	/**
	 * Sets the CellFormat of the current selection.
	 */
	public void setCellFormat(CellFormat format) throws CellException {
		m_bookModel.setCellFormat(format.getFormat());
	}

	/**
	 * Sets the CellFormat of the given range.
	 */
	public void setCellFormat(CellFormat format, int row1, int col1, int row2,
			int col2) throws CellException {
		m_bookModel.setCellFormat(format.getFormat(), row1, col1, row2,
			col2);
	}

	/**
	 * Sets the CellFormat of the given range over several sheets.
	 */
	public void setCellFormat(CellFormat format, int sheet1, int row1,
			int col1, int sheet2, int row2, int col2) throws CellException {
		m_bookModel.setCellFormat(format.getFormat(), sheet1, row1, col1,
			sheet2, row2, col2);
	}

	/**
	 * Pastes clipboard text into the current selection.
	 */
	public void setClip(String strText) throws CellException {
		this.m_bookModel.setClip(strText);
	}//end method
	
	/**
	 * Pastes clipboard values into the current selection.
	 */
	public void setClipValues (String stringVals )
		throws CellException 
	{
		this.m_bookModel.setClipValues(stringVals);
	}//end method

	/**
	 * Sets the clipboard
	 */
	public static void setClipboard( final Clipboard cb )
	{
		ComponentBase.clipboardSupport.setClipboard(cb);
	}//end method

	/**
	 * Sets the current column.
	 */
	public void setCol(int col) throws CellException {
		m_bookModel.setCol(col);
	}

	public void setColHeaderSelected(boolean selected) {
		this.m_bookModel.setColHeaderSelected(selected);
	}

	/**
	 * Hides or shows a range of columns.
	 */
	public void setColHidden(int col1, int col2, boolean hidden)
			throws CellException {
		this.m_bookModel.setColHidden(col1, col2, hidden);
	}//end method

	/**
	 * Hides or shows a column.
	 */
	public void setColHidden(int col1, boolean hidden) throws CellException {
		this.m_bookModel.setColHidden(col1, hidden);
	}//end method

	/**
	 * Sets the header text of a column.
	 */
	public void setColText(int col, String colText) throws CellException  {
		this.m_bookModel.setColText(col, colText);
	}

	/**
	 * Sets the width of a column.
	 */
	public void setColWidth(int col, int width) throws CellException {
		this.m_bookModel.setColWidth(col, width);
	}

	/**
	 * Sets the width of a range of columns.
	 */
	public void setColWidth(int col1, int col2, int width, boolean apd)
		throws CellException {
		this.m_bookModel.setColWidth(col1, col2, width, apd);
	}

	/**
	 * Fits the column widths to their contents.
	 */
	public void setColWidthAuto(int row1, int col1, int row2, int col2,
		boolean applyToDefault) throws CellException{
		this.m_bookModel.setColWidthAuto(
			row1, col1, row2, col2,
			applyToDefault);
	}//end method

	/**
	 * Sets the width of a column in twips.
	 */
	public void setColWidthTwips(int col1, int twips) throws CellException {
		m_bookModel.setColWidthTwips(col1, twips);
	}

	/**
	 * Sets the width of a range of columns in twips.
	 */
	public void setColWidthTwips(int col1, int col2, int twips, boolean apd)
			throws CellException {
		this.m_bookModel.setColWidthTwips(col1, col2, twips, apd);
	}//end method

	/**
	 * Sets the units of the column width methods.
	 */
	public void setColWidthUnits(short newUnits) throws CellException  {
		this.m_bookModel.setColWidthUnits(newUnits);
	}

	/**
	 * Sets the default column width.
	 */
	public void setDefaultColWidth(int iWidth) throws CellException {
		this.m_bookModel.setDefaultColWidth(iWidth);
	}//end method

	/**
	 * Sets the default font name and size.
	 */
	public void setDefaultFont(String newFontName, int newFontSize) {
		m_bookModel.setDefaultFont(newFontName, newFontSize);
	}

	/**
	 * Sets the default font name.
	 */
	public void setDefaultFontName(String newFontName) {
		this.m_bookModel.setDefaultFontName(newFontName);
	}//end method

	/**
	 * Sets the default font size.
	 */
	public void setDefaultFontSize(int newFontSize) {
		this.m_bookModel.setDefaultFontSize(newFontSize);
	}//end method

	/**
	 * Sets the default row height.
	 */
	public void setDefaultRowHeight(int height) throws CellException {
		this.m_bookModel.setDefaultRowHeight(height);
	}//end method

	/**
	 * Turns automatic default row height on or off.
	 */
	public void setDefaultRowHeightAutomatic(boolean automatic)
			throws CellException {
		this.m_bookModel.setDefaultRowHeightAutomatic(automatic);
	}//end method

	/**
	 * Defines a name for a formula.
	 */
	public void setDefinedName(String nameString, String formulaString)
			throws CellException {
		this.m_bookModel.setDefinedName(nameString, formulaString);
	}//end method

	/**
	 * Defines a name for a localized formula.
	 */
	public void setDefinedNameLocal( 
		String nameString, String formulaString ) throws CellException {
		this.m_bookModel.setDefinedNameLocal (nameString, formulaString );
	}//end method

	protected void setEnterMovesDown ( boolean enable ){
		this.m_bookModel.setEnterMovesDown(enable);
	}//end method

	/**
	 * Sets the text of a cell on a given sheet as a value.
	 */
	public void setTextAsValue(int sheetNr, int row, int col, String strText)
			throws CellException {
		this.m_bookModel.setTextAsValue(sheetNr, row, col, strText);
	}//end method
	
	/**
	 * Sets the text of a cell as a value.
	 */
	public void setTextAsValue(int row, int col, String strText)
			throws CellException {
		this.m_bookModel.setTextAsValue(row,col,strText);
	}//end method

	/**
	 * Sets the text of the active cell as a value.
	 */
	public void setTextAsValue(String strText) throws CellException {
		this.m_bookModel.setTextAsValue(
			this.getActiveRow(),
			this.getActiveCol(),
			strText);
	}//end method

	/**
	 * Sets the text at a location as a value.
	 */
	public void setTextAsValue (String location,String entry) 
			throws CellException 
	{
		this.m_bookModel.setTextAsValue(location,entry);
	}//end method
	
	/**
	 * Sets the extra color of the current selection.
	 * @see #setExtraColorIndex
	 */
	public void setExtraColor ( final Color extraColor )
	{
		this.getLock();

		try
		{
			final int colorIndex =
				this.getColorTable().findNearest(extraColor.getRGB(),2);

			this.getFormatInfo().setExtraColor(
				colorIndex);
		}//end try
		finally
		{
			this.releaseLock();
		}//end try
	}//end method

	/**
	 * Sets the extra color of the current selection as a palette index.
	 * @see #setExtraColor
	 */				
	public void setExtraColorIndex(int index){
		this.getFormatInfo().setExtraColor(
			index);
	}//end method

	/**
	 * Sets the file name.
 	 */
	protected void setFileName( String filePath ) throws IOException 
	{
		m_bookModel.setFileName (filePath);
	}//end method

	public void setFixedCol( int col ) throws CellException
	{
		m_bookModel.setFixedCol(col);
	}

	public void setFixedCols (int cols) throws CellException {
		m_bookModel.setFixedCols(cols);
	}//end method

	/** Fixes a range of columns given by its first column and count. */
	public void setFixedCols(int col, int cols) throws CellException
	{
		this.m_bookModel.setFixedCols(col, cols);
	}//end method

	public void setFixedRow( int row ) throws CellException
	{
		m_bookModel.setFixedRow(row);
	}

	public void setFixedRows (int rows) throws CellException {
		m_bookModel.setFixedRows(rows);
	}//end method

	/**
	 * Fixes a range of rows given by its first row and count.
	 */
	public void setFixedRows( int fixedRow, int fixedRows ) throws CellException
   {
	 	 this.m_bookModel.setFixedRows( fixedRow, fixedRows );  
   }//end method

	public void setFormatPaintMode (boolean isFormatPaintMode) throws CellException {
		this.m_bookModel.setFormatPaintMode(isFormatPaintMode);
	}//end method

	/**
	 * Sets the formula of a cell on a given sheet.
	 */
	public void setFormula(int sheetNr, int row, int col, String strFormula)
			throws CellException {
		this.m_bookModel.setFormula(sheetNr, row, col, strFormula );
	}//end method

	/**
	 * Sets the formula of a cell.
	 */
	public void setFormula(int row, int col, String strFormula)
			throws CellException {
		this.m_bookModel.setFormula(row, col, strFormula );
	}//end method

	public void setArrayFormula(int row0, int col0, int row1, int col1, String strFormula)
							throws CellException {
		this.m_bookModel.setArrayFormula(row0, col0, row1, col1, strFormula);
	}//end method

	/**
	 * Sets the formula of the current selection.
 	 */
	public void setFormula(String strFormula)
			throws CellException {
		this.m_bookModel.setFormula(strFormula);
	}//end method

	/**
	 * Sets a localized formula in a cell on a given sheet.
	 */
	public void setFormulaLocal(
						final int sheetNr,
						final int row,
						final int col,
						final String localFormula) throws CellException {
		this.m_bookModel.setFormulaLocal(sheetNr, row, col, localFormula);
	}//end method

	/**
	 * Sets a localized formula in a cell.
	 */
	public void setFormulaLocal(int row, int col, String localFormula)
			throws CellException {
		this.m_bookModel.setFormulaLocal(row, col, localFormula);
	}//end method

	/**
	 * Sets a localized formula in the current selection.
	 */
	public void setFormulaLocal( String localFormula ) throws CellException {
		this.m_bookModel.setFormulaLocal (localFormula);
	}//end method

	public void setHeaderHeight(int height) throws CellException 
	{
		this.m_bookModel.setHeaderHeight(height);
	}//end method

	/**
	 * Sets the header selection.
	 */
	public void setHeaderSelection(
		final boolean fTopLeft,
		final boolean fRows,
		final boolean fCols)
	{
		this.m_bookModel.setHeaderSelection(fTopLeft, fRows, fCols);
	}//end method

	public void setHeaderWidth ( int width ) throws CellException 
	{
		this.m_bookModel.setHeaderWidth(width);
	}//end method

	public void setIterationEnabled (boolean enable) 
	{
		this.m_bookModel.setIterationEnabled(enable);
	}//end method

	public void setIterationMax(int max) 
	{
		this.m_bookModel.setIterationMax(max);
	}//end method

	public void setIterationMaxChange (double maxChange )
	{
		this.m_bookModel.setIterationMaxChange(maxChange);
	}//end method

	/**
	 * Sets the leftmost visible column.
	 */
	public void setLeftCol(int col) throws CellException 
	{
		this.m_bookModel.setLeftCol(col);
	}//end method

	/**
	 * Sets a logical value in a cell on a given sheet.
	 */
	public void setLogical(
		int sheetNr,
		int row,
		int col,
		boolean logicalValue) throws CellException
	{
		this.m_bookModel.setLogical(sheetNr, row, col, logicalValue);
	}//end method

	/**
	 * Sets a logical value in a cell.
	 */
	public void setLogical(int row, int col, boolean logicalValue)
			throws CellException {
		this.m_bookModel.setLogical(row, col, logicalValue);
	}

	/**
	 * Sets a logical value in the active cell.
	 */
	public void setLogical(boolean logicalValue) throws CellException {
		this.m_bookModel.setLogical(
			this.getActiveRow(),
			this.getActiveCol(),
			logicalValue);
	}//end method

	public void setMaxCol(int maxCol) throws CellException {
		this.m_bookModel.setMaxCol(maxCol);
	}

	public void setMaxRow(int maxRow) throws CellException {
		this.m_bookModel.setMaxRow(maxRow);
	}

	public void setMinCol(int minCol) throws CellException {
		this.m_bookModel.setMinCol(minCol);
	}

	public void setMinRow(int minRow) throws CellException {
		this.m_bookModel.setMinRow(minRow);
	}

	/**
	 * Sets the mode.
	 */
	public void setMode(short iMode) throws CellException  {
		this.m_bookModel.setMode(iMode);
	}

	/**
	 * Returns the number of sheets.
	 */
	public int getNumSheets() {
		return this.m_bookModel.getNumSheets();
	}//end method

	/**
	 * Returns the number of sheets.
	 */
	public int getSheetsCount() {
		return this.m_bookModel.getNumSheets();
	}//end method

	/**
	 * Sets the number of sheets.
	 */
	public void setSheetsCount(
		int newsheetsCount) throws CellException 
	{
		this.m_bookModel.setNumSheets(newsheetsCount);
	}//end method

	/**
	 * Sets the number of sheets.
	 */
	public void setNumSheets(
		int newSheetsCount) throws CellException 
	{
		this.m_bookModel.setNumSheets(newSheetsCount);
	}//end method

	/**
	 * Sets a number in a cell on a given sheet.
	 */
	public void setNumber(int sheetNr, int row1, int col1, double number)
			throws CellException {
		this.m_bookModel.setNumber(sheetNr, row1, col1, number);
	}//end method

	/**
	 * Sets a number in the active cell.
	 */
	public void setNumber(double Number) throws CellException {
		this.m_bookModel.setNumber(
			this.getActiveRow(),
			this.getActiveCol(),
			Number);
	}//end method

	/**
	 * Sets a number in a cell.
	 */
	public void setNumber(int row1, int col1, double number)
			throws CellException {
		this.m_bookModel.setNumber(row1, col1, number);
	}//end method

	/**
	 * Sets a palette entry.
	 * 
	 * @param logicalEntry
	 *            Number (0-55) to set.
	 */
	public void setPaletteEntry(
				int logicalEntry,
				Color color) throws CellException {
		if ((logicalEntry < 0) || (logicalEntry > 55))
			throw new CellException((short) 2);
		this.m_bookModel.getWorkbook().getPalette().setColor(
			8 + logicalEntry,
			color.getRGB());
	}//end method

	public void setPrecisionAsDisplayed(boolean enable) 
	{
		this.m_bookModel.setPrecisionAsDisplayed(enable);
	}//end method

	/**
	 * Sets the print area from the current selection.
	 */
	public void setPrintArea() throws CellException
	{
		this.m_bookModel.setPrintArea();
	}//end method

	/**
	 * Sets the print area.
	 */
	public void setPrintArea(String strFormula) throws CellException 
	{
		this.m_bookModel.setPrintArea(strFormula);
	}//end method

	/**
	 * Sets the print area from a localized formula.
	 */
	public void setPrintAreaLocal(
						final String formula)
		throws CellException
	{
		this.m_bookModel.setPrintAreaLocal(formula );
	}//end method

	public void setPrintBottomMargin(double margin)
	{
		this.m_bookModel.setPrintBottomMargin(margin);
	}

	public void setPrintColHeading   (boolean fColHeading){
		this.m_bookModel.setPrintColHeading(fColHeading);
	}//end method

	public void setPrintFooter(String footer)
	{
		this.m_bookModel.setPrintFooter(footer);
	}

	public void setPrintFooterMargin(double footerMargin) 
	{ 
		this.m_bookModel.setPrintFooterMargin(footerMargin);
	}

	public void setPrintGridLines(boolean fGridLine){
		this.m_bookModel.setPrintGridLines(fGridLine);
	}//end method

	public void setPrintHCenter(boolean fHCenter) {
		this.m_bookModel.setPrintHCenter(fHCenter);
	}//end method

	public void setPrintHeader(String header)
	{
		this.m_bookModel.setPrintHeader(header);
	}

	public void setPrintHeaderMargin(double headerMargin) 
	{ 
		this.m_bookModel.setPrintHeaderMargin(headerMargin);
	}

	public void setPrintLandscape (boolean fLandscape) {
		this.m_bookModel.setPrintLandscape(fLandscape);
	}//end method

	public void setPrintLeftMargin(double margin)
	{
		this.m_bookModel.setPrintLeftMargin(margin);
	}

	public void setPrintLeftToRight(boolean fLeftToRight) {
		this.m_bookModel.setPrintLeftToRight(fLeftToRight);
	}//end method

	public void setPrintNoColor(boolean fNoColor) {
		m_bookModel.setPrintNoColor(fNoColor);
	}

	public void setPrintRightMargin(double margin)
	{
		this.m_bookModel.setPrintRightMargin(margin);
	}

	public void setPrintRowHeading(boolean fRowHeading) {
		this.m_bookModel.setPrintRowHeading(fRowHeading);
	}//end method

	/**
	 * Sets the print scale in percent.
	 */
	public void setPrintScale( final int scale ) throws CellException 
	{
		this.m_bookModel.setPrintScale(scale);
	}//end method

	/**
	 * Sets the print scale and fit-to-page settings.
	 */
	public void setPrintScale(
		int scale,
		boolean fitToPage,
		int verticalPages,
		int horizontalPages)
		throws CellException
	{
		this.m_bookModel.setPrintScale(
			scale,
			fitToPage,
			verticalPages,
			horizontalPages);
	}//end method

	public void setPrintScaleFitHPages(int hPages) throws CellException 
	{
		this.m_bookModel.setPrintScaleFitHPages(hPages);
	}//end method

	public void setPrintScaleFitToPage(boolean fit) 
	{
		this.m_bookModel.setPrintScaleFitToPage(fit);
	}//end method

	public void setPrintScaleFitVPages( int vPages ) throws CellException 
	{
		this.m_bookModel.setPrintScaleFitVPages(vPages);
	}

	/**
	 * Sets the print titles from the current selection.
	 */
	public void setPrintTitles() throws CellException
	{
		this.m_bookModel.setPrintTitles();
	}//end method

	/**
	 * Sets the print titles.
	 */
	public void setPrintTitles(String strFormula) throws CellException 
	{
		this.m_bookModel.setPrintTitles (strFormula );
	}//end method

	/**
	 * Sets the print titles from a localized formula.
	 */
	public void setPrintTitlesLocal( 
					final String formulaStr )
		throws CellException
	{
		this.m_bookModel.setPrintTitlesLocal (formulaStr );
	}//end method

	public void setPrintTopMargin(double margin) 
	{ 
		this.m_bookModel.setPrintTopMargin(margin);
	}

	public void setPrintVCenter(boolean fVCenter) {
		this.m_bookModel.setPrintVCenter(fVCenter);
	}//end method

	/** Sets the print paper size.
	@param width paper width
	@param height paper height
	*/
	public void setPrintPaperSize ( final int width, final int height ) 
		throws CellException {
		this.m_bookModel.setPrintPaperSize ( width, height );
	  }//end method

	 public void setRepainting(boolean enable) {
		m_bookModel.setRepainting(enable);
	 }

	/**
	 * Sets the current row.
	 */
	public void setRow(int row) throws CellException {
		m_bookModel.setRow(row);
	}

	public void setRowHeaderSelected(boolean setRowHdrSelected) {
		m_bookModel.setRowHeaderSelected(setRowHdrSelected);
	}

	/**
	 * Sets the height of a row.
	 */
	public void setRowHeight(int row, int height) throws CellException {
		m_bookModel.setRowHeight(row, height);
	}

	/**
	 * Sets the height of a range of rows.
	 */
	public void setRowHeight(int row1, int row2, int height, boolean defHeight,
			boolean autoFit) throws CellException{
		this.m_bookModel.setRowHeight(row1, row2,
			height, defHeight,
			autoFit);
	}

	/**
	 * Fits the row heights to their contents.
	 */
	public void setRowHeightAuto(int row1, int col1, int row2, int col2,
		boolean setDefaults) throws CellException {
		this.m_bookModel.setRowHeightAuto(row1, col1, row2, col2, setDefaults);
	}

	/**
	 * Turns automatic height on or off for a row.
	 */
	public void setRowHeightAutomatic(int row1, boolean save) throws CellException{
		this.m_bookModel.setRowHeightAutomatic(row1, save);
	}//end method

	/**
	 * Hides or shows a row.
	 */
	public void setRowHidden(int zex, boolean hidden) throws CellException {
		this.m_bookModel.setRowHidden(zex, hidden);
	}

	/**
	 * Hides or shows a range of rows.
	 */
	public void setRowHidden(int row1, int row2, boolean hidden)
		throws CellException {
		this.m_bookModel.setRowHidden(row1, row2, hidden);
	}//end method

	protected void setRowMode( boolean rowMode) {
		m_bookModel.setRowMode(rowMode);
	}

	/**
	 * Sets the header text of a row.
	 */
	public void setRowText (int row, String st) throws CellException {
		this.m_bookModel.setRowText (row, st);
	}//end method

	/** Sets the outline level of a range of rows. */
	public void setRowOutlineLevel(int row0, int row1, int level,
			boolean collapsed) throws CellException {
		this.m_bookModel.setRowOutlineLevel(row0, row1, level, collapsed);
	}//end method

	/** Returns the outline level of a row. */
	public int getRowOutlineLevel(int row) throws CellException {
	  return this.m_bookModel.getRowOutlineLevel(row);
	}//end method

	/** sets whether summary rows come before detail rows */
	public void setSummaryRowsBeforeDetail(boolean summaryBeforeDetail){
		this.m_bookModel.setSummaryRowsBeforeDetail(summaryBeforeDetail);
	}//end method

	/** @return true if summary rows come before detail rows */
	public boolean isSummaryRowsBeforeDetail(){
		return this.m_bookModel.isSummaryRowsBeforeDetail();
	}//end method

	public void setScrollToLastRC(boolean scrollToLastRC) {
		 m_bookModel.setScrollToLastRC(scrollToLastRC);
	}
  	  
	public void setSelEndCol(int selEndNr) throws CellException {
		m_bookModel.setSelEndCol(selEndNr);
	}

	public void setSelEndRow(int selEndNr) throws CellException {
		this.m_bookModel.setSelEndRow(selEndNr);
	}//end method

	public void setSelStartCol(int selStartNr) throws CellException {
		m_bookModel.setSelStartCol(selStartNr);
	}

	public void setSelStartRow(int startRow) throws CellException {
		m_bookModel.setSelStartRow(startRow);
	}

	/**
	 * Selects a range of the current sheet.
	 */
	public void setSelection(int row1, int col1, int row2, int col2)
		throws CellException {
		m_bookModel.setSelection(row1, col1, row2, col2);
	}

	/**
	 * Selects the given range.
	 */
	public void setSelection(RangeRef rangeref) throws CellException  {
		this.m_bookModel.setSelection(rangeref);
	}//end method

	/**
	 * Selects the range given as a string.
	 */
	public void setSelection(String strRange) throws CellException {
		this.m_bookModel.setSelection(strRange);
	}//end method

	/**
	 * Selects the range given as a localized string.
	 */
	public 
	void setSelectionLocal(final String strLocalRange)
		throws CellException {
		m_bookModel.setSelectionLocal(strLocalRange);
	}//end method

	/** Sets the current sheet. */
	public void setSheet (int logicalSheetNum) throws CellException {
		this.m_bookModel.setSheet(logicalSheetNum);
	}//end method

	/**
	 * Renames a sheet.
	 */
	public void setSheetName(int logicalSheetNum, String sheetName)
			throws CellException {
		this.m_bookModel.setSheetName(logicalSheetNum, sheetName);
	}//end method

	/**
	 * Selects or deselects a sheet.
	 */
	public void setSheetSelected(int logicalSheetNum, boolean Selected)
			throws CellException {
		this.m_bookModel.setSheetSelected(logicalSheetNum, Selected);
	}

	public void setShowColHeading(boolean showColHeadings) {
		this.m_bookModel.setShowColHeading(showColHeadings);
	}

	public void setShowEditBar(boolean showEditBar) 
	{
		this.m_bookModel.setShowEditBar(showEditBar);
		this.adapter.setEditBarVisible(showEditBar);
	}//end method

	public void setShowEditBarCellRef (boolean showEditBarCellRef) {
		this.m_bookModel.setShowEditBarCellRef(showEditBarCellRef);
	}

	public void setShowFormulas(boolean showFormulas) {
		this.m_bookModel.setShowFormulas(showFormulas);
	}//end method

	public void setShowGridLines(boolean showGridLines) {
		this.m_bookModel.setShowGridLines(showGridLines);
	}//end method

	public void setShowHScrollBar(short showHScrollBar) throws CellException{
		this.m_bookModel.setShowHScrollBar(showHScrollBar);
	}//end method

	public void setShowRowHeading(boolean showRowHeading) {
		this.m_bookModel.setShowRowHeading(showRowHeading);
	}//end method

	public void setShowSelections(short showSelections) throws CellException {
		this.m_bookModel.setShowSelections(showSelections);
	}//end method

	public void setShowTabs(short showTabs) throws CellException {
		this.m_bookModel.setShowTabs(showTabs);
	}//end method

	public void setShowTypeMarkers( boolean showTypeMarkers){
		m_bookModel.setShowTypeMarkers(showTypeMarkers);
	}//end method

	public void setShowVScrollBar(short showVScrollBar) throws CellException {
		this.m_bookModel.setShowVScrollBar(showVScrollBar);
	}//end method

	public void setShowZeroValues( boolean showZeroes ) 
	{
		this.m_bookModel.setShowZeroValues(showZeroes);
	}

	/**
	 * Sets tab delimited text starting at the given cell.
	 */
	public RangeRef setTabbedText(int row1, int col1, boolean valTxtOnly, String text)
		throws CellException  {
		return this.m_bookModel.setTabbedText(row1, col1, valTxtOnly, text);
	}//end method

	/**
	 * Sets the text of a cell on a given sheet.
	 */
	public void setText(int sheetNr, int row1, int col1, String strText)
		throws CellException {
		this.m_bookModel.setText(sheetNr, row1, col1, strText);
	}//end method

	/**
	 * Sets the text of a cell.
	 */
	public void setText(int row1, int col1, String strText)
		throws CellException {
		this.m_bookModel.setText(row1, col1, strText);
	}//end method

	/**
	 * Sets the text of the active cell.
	 */
	public void setText( String st )
		throws CellException 
	{
		this.m_bookModel.setText(
			this.getActiveRow(),
			this.getActiveCol(),
			st);
	}//end method

	protected void setTopLeftHeaderSelected( boolean selected ) {
		this.m_bookModel.setTopLeftHeaderSelected(selected);

	}//end method

	protected void setTopLeftText( String txt ) throws CellException  
	{
		this.m_bookModel.setTopLeftText(txt);
	}//end method

	/**
	 * Sets the top visible row.
	 */
	public void setTopRow( int row )throws CellException 
	{
		this.m_bookModel.setTopRow (row);
	}//end method

	/**
	 * Sets the workbook name.
	 */
	public void setWorkbookName( String wbkName )
	{
		m_bookModel.setWorkbookName(wbkName);
	}//end method

	/**
	 * Scrolls the active cell into view.
	 */
	public void showActiveCell() throws CellException
	{
		this.m_bookModel.showActiveCell();
	}//end method

	/**
	 * Shows an error message box.
	 */
	public void showError(String strErrMsg)
	{
		this.messageBox(
				strErrMsg,
				"Mirafen",
				(short) 513);
	}//end method
	
	/**
	 * Shows an error message box for the given exception.
	 */
	public void showError( Throwable ex )
	{
		this.showError(ex.getMessage());
	}//end method

	/** Sorts a range.
	@param keyLocs the sort keys */
	public 
	void sort(final int row0, 
						final int col0, 
						final int row1, 
						final int col1, 
						final boolean swapToValues,
						final int keyLocs[]) throws CellException 
	{
		this.m_bookModel.sort(
			row0, col0, row1, col1,
			swapToValues,
			keyLocs);
	
	}//end method

	/** Sorts a range by up to three keys. */
	public 
	void sort3(final int row0, 
						 final int col0, 
						 final int row1, 
						 final int col1, 
						 final boolean swapToValues,
						 final int col0Key, 
						 final int col1Key, 
						 final int col2Key) throws CellException 
	{
		this.m_bookModel.sort3(row0, col0, row1, col1,
			swapToValues,
			col0Key,col1Key,col2Key);
	}//end method

	/** Starts editing the active cell. */
	public void startEdit( final boolean edit, 
												 final boolean currentCellEdit, 
												 final boolean override)
	{
		this.m_bookModel.startEdit(edit, currentCellEdit, override);
	}//end method

	/**
	 * Converts twips to a width in characters.
	 */
	public int twipsToCharWidth(int nVal) {
		return this.m_bookModel.twipsToCharWidth(nVal);
	}//end method

	/**
	 * Returns the cell at the given position in twips.
	 */
	public CellRef twipsToRC (final int x, final int y) {
		return m_bookModel.twipsToRC(x, y);
	}

	protected void write (
		final OutputStream out, 
		final int sheet1, final int row1, final int col1,
		final int sheet2, final int row2, final int col2,
		final short fileType)
		throws IOException, CellException
	{
		this.m_bookModel.write (out,
			sheet1, row1, col1, sheet2, row2, col2,
			fileType);
	}//end method

	protected void write( final OutputStream out, final short fileType )
			throws IOException, CellException {
		m_bookModel.write(out, fileType);
	}
	
	/** Writes a range to a file. */
	protected void write (String filePath,int sheet1, int row1, int col1, int sheet2, int row2, int col2, short nFileType) throws IOException,CellException	{
		m_bookModel.write(filePath, sheet1, row1, col1, sheet2, row2, col2, nFileType);
	}//end method

	/** Writes the workbook in the given format.
	 * @param filePath path of file to be written
	 */
	public void write (final String filePath, final short nFileType) 
		throws IOException, CellException
	{
		this.m_bookModel.write(filePath, nFileType);
	}//end method

	/** Writes the workbook to a byte array. */
	public byte[] writeToBlob () throws IOException, CellException
	{
		return this.m_bookModel.writeToBlob();
	}//end method

	/** Writes the workbook to the given location. */
	public void writeURL(String strLoc, short nFileType) throws IOException,	CellException
	{  
		this.m_bookModel.writeURL(strLoc,nFileType);		
	}//end method		

	/** Writes the workbook to the given URL. */
	public void writeURL(URL url,short nFileType) throws IOException, CellException
	{  
		this.m_bookModel.writeURL(url,nFileType);		
	}//end method		

	/** Writes the workbook as an Excel 97 file
	 * @param filePath path of file to be written
	 */
	public void write( final String filePath ) 
		throws IOException, CellException
	{
		m_bookModel.write(filePath,(short) 11);	
	}//end method

	/** Writes the workbook as tab delimited text.
	 * @param filePath path of file to be written
 	 */
	public void writeCSV(String filePath) throws IOException,CellException
	{
		m_bookModel.write(filePath,(short) 3);	
	}//end method

	/** Writes the workbook as a password protected Excel 97 file
	 * @param filePath path of file to be written
	 * @param password password to be applied
	 */
	public void write( final String filePath, final String password ) 
		throws IOException, CellException
	{
		this.m_bookModel.write(filePath,
				new WriteSettings(
					(short) 11,
					0,password, null,
					(short)2));
	}//end method

	/** Writes the workbook as Excel 97 data to a stream.
	 * @param out The outputstream
	 */
	public void write(final OutputStream out) 
			throws IOException, CellException{
		m_bookModel.write(out,(short) 11);
	}

	/** Writes the workbook as tab delimited text to a stream.
	 * @param out The outputstream
 	 */
	public void writeCSV(final OutputStream out) 
			throws IOException,
		CellException
			{
		this.m_bookModel.write(out,(short) 3);
	}//end method
	
	/** Returns the workbook as tab delimited text. */
	public String toCSV() throws IOException,CellException{
  	  ByteArrayOutputStream oStrm = new ByteArrayOutputStream ();
	  this.m_bookModel.write(oStrm,(short) 3);
	  return oStrm.toString();
	}//end method

	/** Writes the workbook as password protected Excel 97 data to a stream. */
	public void write(
	final OutputStream oStrm, final String password ) 
			throws IOException, CellException{
		this.m_bookModel.write(oStrm,
			new WriteSettings (
				(short) 11,
				0,
				password,
				null,
				(short)2));
	}//end method

	/** Adds a hyperlink to a range of the current sheet.
	 * @param link the link target
	 * @param type type of link
	 * @param itemValue tooltip of the link
	 */
	public void addHyperlink(final int row0, 
														final int col0, 
														final int row1, 
														final int col1, 
														final String link, 
														final int type,
														final String itemValue ) throws CellException 
	{
		this.m_bookModel.addHyperlink(
			this.m_bookModel.getSheet(),
			row0,
			col0,
			row1,
			col1,
			link,type,itemValue);
	}//end method

	/** Returns the hyperlinks in a range of the current sheet. */
	public HyperLink[] getHyperlinks(final int row0, 
														final int col0, 
														final int row1, 
														final int col1 ) 
	{
		final HyperlinkRecord records[] = 
			m_bookModel.getHyperlinks(
		row0, col0, row1, col1);

		final HyperLink hyperLinkObjects[] =
			new HyperLink[records.length];
			
		for (int i=0; i < records.length; i++){
			hyperLinkObjects[i] = new HyperLink(records[i]);
		}//end for-loop

		return hyperLinkObjects;
	}//end method

 	/** Returns the hyperlinks of a sheet. */
 	public HyperLink[] getHyperlinks(final int nSheet)
		throws CellException
 	{
 		final HyperlinkRecord records[] =
 			m_bookModel.getHyperlinks (nSheet);

 		final HyperLink hyperLinkObjects[] =
 			new HyperLink[records.length];

 		for (int i=0; i < records.length; i++){
 			hyperLinkObjects[i] = new HyperLink(records[i]);
 		}//end for-loop

 		return hyperLinkObjects;
 	}//end method

 	/** Returns the first hyperlink of a cell, or null if there is none. */
	public HyperLink getHyperlink(final int row0, 
														final int col0 ) 
	{
		final HyperlinkRecord records[] = 
			m_bookModel.getHyperlinks(row0, col0, row0, col0);

		final HyperLink hyperLink =
			(records!=null) && (records.length!=0) ? new HyperLink(records[0]) : null;
			
		return hyperLink;
	}//end method

	/** Removes a hyperlink. */
	public void removeHyperlink(final HyperLink hk)
		throws CellException
	{
		this.m_bookModel.removeHyperlink(hk != null ? hk.getRecord() : null);
	}//end method

	/** Sets the conditional formats. */
	public void setConditionalFormats(ConditionFormat[] condArray)
		throws CellException
	{
		ConditionFormatRecord[] records = new ConditionFormatRecord[condArray.length];
		for(int i=0;i<condArray.length;i++)
			{
				records[i] = condArray[i].getFormatRecord();
			}
			m_bookModel.setConditionalFormats(records);
	}//end method

	/** Gets the conditional formats. */
	public ConditionFormat[] getConditionalFormats ()
		throws CellException
	{
		ConditionFormatRecord records[] = m_bookModel.getConditionalFormats();
			
		ConditionFormat results[] = new ConditionFormat [records.length];
		for(int i=0;i<records.length;i++)
			{
				results[i] = new ConditionFormat (records[i]);
			}
		return results;
	}//end method

	/** Creates an empty ConditionFormat for the current sheet */
	public ConditionFormat CreateConditionFormat()
	{
		final ConditionFormatRecord record = new ConditionFormatRecord(
					m_bookModel.getBook().getSheet(m_bookModel.getSheet()));
		return new ConditionFormat(record);

	}//end method

	public void setDataValidation(DataValidation obj) throws CellException
	{
		m_bookModel.setDataValidation(obj.getRecord());
		
	}//end method

	public DataValidation CreateDataValidation()
	{
		return new DataValidation(
					m_bookModel.createDataValidation());
	}//end method
	
	/** Returns the data validation of a cell, or null if there is none. */
	public DataValidation getValidation(int row0, int col0)
	{
			final DataValidationRecord record = 
				m_bookModel.getValidation(row0, col0);		
			if(record==null) return null;				
			return new DataValidation(record);

	}//end method

	/** Sets the XML StAX reading mode */
	public void setXMLStaxMode(final boolean on)
	{
		this.m_bookModel.setXMLStaxMode(on);		
	}//end method

	/** Sets the inline cell text mode */
	public void setInlineCellTextMode(final boolean inline){
		this.m_bookModel.getWorkbook().inlineCellText=inline;
	}//end method

	/** Sets whether empty cells are ignored in parsing */
	public void setIgnoreEmptyCellInParsing(final boolean ignore){
		this.m_bookModel.getWorkbook().ignoreEmptyCellInParsing=ignore;
	}//end method

	/**
	 * Sets the text selection.
	 */
	public void setTextSelection(int start, int end) throws CellException {
		this.m_bookModel.setTextSelection(start, end);
	}//end method

	/** Copies a sheet of another View's workbook into a sheet of this workbook. */
	public void CopySheetFromBook(
	final View m_SrcView,
	int sourceSheet,
	int destSheet) throws CellException
	{
		final Workbook srcBook = m_SrcView.book();
		final Workbook destBook = book();
		
				getLock();
				m_SrcView.getLock();
				
				try {
					final int m_iSheet = this.getSheet();

					{
						final TextStyle txtStyle=
							srcBook.getDefaultTextStyle();
						destBook.setDefaultFont(
							txtStyle.fontName,
							txtStyle.fontSize);
					}

					final Cell srcCell = srcBook.getSheet(sourceSheet);
					final Cell destCell = destBook.getSheet(destSheet);

					destBook.flush(true,false);
					srcBook.flush(true,false);

					destCell.setProperties(srcCell.getProperties());
					
					final CopyContext ctx =
						new CopyContext(destBook, srcBook);

					destCell.clear();
					destCell.copyStructure(srcCell);
					
					destCell.copy(srcCell, ctx);
					
					destCell.copySettings(srcCell);

					String clipValue =
						srcBook.getSheetDefinition(
							srcCell,
							srcBook.getContext().getSettings(536870912));
					if (clipValue!=null)
					destBook.setSheetDefinition
						(destCell,
							clipValue,
							destBook.getContext().getSettings(536870912));

					destCell.resetRows( destCell.getLastRow() + 1, 
							1048575,
							true, true, 0, 
							destBook.getDefaultRowInfo(), 0, false, false);
					
					destCell.getSheetObjects().update(true, false);
					
					if (this.isSheetSelected(destSheet)){
						m_ssView.getTabs().select(
							m_iSheet);
						m_ssView.refresh();
					}
				} finally {
					m_SrcView.releaseLock();
					releaseLock();
				}

	}//end method

	/**
	 * Sets the font of the sheet tabs.
	 */
	public void setTabFont(
		String FontName,
		int FontSize,
		boolean Bold,
		boolean Italics) 
	{
		final TextStyle tabFont =
			new TextStyle(
				FontName,
				FontSize,
				Bold,
				Italics);

		m_ssView.getTabBar().setFont(tabFont);
	}//end method

	public void setChartSheet(
	int sheetNr) throws CellException
	{
		m_bookModel.getSheetAt(sheetNr).convertToChartSheet();
	}//end method

	public void chartSheet(ChartShape chartShape, String sheetName)
		throws CellException
	{
		final BookContext fc =
			(BookContext) chartShape.getGRObject().getShapeImpl();
			
		m_bookModel.chartSheet(fc, -1, true, sheetName);
		
	}//end method

	/**
	 * Moves the current sheet.
	 */
	public void moveSheet(int rowq) throws CellException {
		this.m_bookModel.moveSheet (rowq);
	}//end method

	/** check if edit paste can run */
	public boolean canEditPaste()
	{
		return this.m_bookModel.canEditPaste();
	}//end method
	
	/** check if edit paste special can run */
	public boolean canEditPasteSpecial()
	{
		return this.m_bookModel.canEditPasteSpecial();
	}//end method

	/** Starts an undoable change of the selected ranges, for the dialogs that change them. */
	public com.mirafen.tool.ViewEvent getUndoableRegionEdit(String label) throws CellException {
		return m_bookModel.getUndoableRegionEdit(label);
	}

	protected BookModel getBookModel() {
		return this.m_bookModel;
	}

	//--- AWT Event Model --------------------------------------------//

	private StateEvent toViewEvent(final ViewEvent e) 
	{
		return new StateEvent ( new SheetPanel(e.getTarget()) );
	}//end method
	
	private PopupListener getComponentAt( final int idx )
	{
		return (PopupListener) 
		this.componentListeners.elementAt(idx);
	}//end method

	private int getListenerCount() 
	{
		return this.componentListeners != null ?
						this.componentListeners.size() : 0;
	}//end method

	private boolean hasListeners() 
	{
		return getListenerCount() > 0;
	}//end method

	/** Returns the API object for the given object; the book model maps to this View. */
	protected Object getAPIObject( final Object source )
	{
		Object targetObj =
			this.m_bookModel.getHost().toAPIObject(source);   					  
		if (targetObj == this.m_bookModel){
			targetObj =	this;}//end if
		return targetObj;
	}//end method	
	
	@Override
	public void selectionChanged( final ViewEvent e ) 
	{
		if (hasListeners()){
			final StateEvent sre =	toViewEvent(e);
			for (int i = 0; i < getListenerCount(); i++)
				getComponentAt(i).onOpened(sre);
		}//end if
	}//end method

	@Override
	public void viewChanged( final ViewEvent e) 
	{
		if (this.hasListeners()){
			final StateEvent sce = this.toViewEvent(e);
			for (int i = 0; i < getListenerCount(); i++)
				getComponentAt(i).onClosed(sce);
		}//end if
	}//end method

	/**
	 * Adds a comment to a cell.
	 * @param row0 Zero-based row of the cell
	 * @param col0 Zero-based column of the cell
	 * @param comment Comment text
	 * @param author author of the comment
	 */
	public void addComment(final int row0,
												final int col0,
												final String comment,
												final String author) throws CellException{
		final DrawingLayer sheetObjects = this.m_bookModel.getDrawingLayer();
		final Placement placement = sheetObjects.createPlacement(col0+1.5, row0+0.5, col0+4.0, row0+5.0);
		CellModel shape = sheetObjects.createShape( DrawingLayer.COMMENT,placement);
		shape.setNote(comment);
		((CommentModel)shape).setRow((short)row0);
		((CommentModel)shape).setCol((short)col0);
		((CommentModel)shape).setAuthor(author);
		this.m_bookModel.getActiveSheet().invalidateCell(row0, col0, false, false, false);
	}//end method

	/**
	 * Gets the comment of a cell.
	 * @throws CellException if the cell has no comment
	 */
	public CommentShape getComment(final int row0, final int col0) throws CellException {
		CommentShape commentShape = null;

		GRObject object = this.m_bookModel.getFirstObject();

		while (object != null) {
			final CellModel shape = object.getShapeImpl();
			if (shape instanceof CommentModel && shape.status == 4) {
				CommentModel comObj = (CommentModel)shape;
				final short row = comObj.getRow();
				final short col = comObj.getCol();
				if (row0 == row && col0 == col) {    
					commentShape = new CommentShape(shape);
					break;
				}
			}
			object = object.getNextObject();
		}

		if (commentShape == null){
			throw new CellException("No comment found");
		}
		return commentShape;
	}//end method

	/**
	 * Gets the number of comments in the sheet.
 	 */
	public int getCommentCount() {
		int count = 0;
		GRObject object = this.m_bookModel.getFirstObject();

		while (object != null) {
			final CellModel shape = object.getShapeImpl();
			if (shape instanceof CommentModel && shape.status == 4) {
				count++;
			}
			object = object.getNextObject();
		}
		return count;
	}//end method

	/**
	 * Gets the comment with the given zero based index.
	 * @throws CellException if there is no such comment
	 */
	public CommentShape getComment(int index) throws CellException
	{
		GRObject object = this.m_bookModel.getFirstObject();

		while (object != null) {
			final CellModel shape = object.getShapeImpl();
			if (shape instanceof CommentModel && shape.status == 4) {
				if (index < 0)
					throw new CellException ("No comment found");
				if (index-- <= 0)
					return new CommentShape(shape);
			}
			object = object.getNextObject();
		}

		throw new CellException ("No comment found");
	}//end method

	/**
	 * Removes a comment.
	 */
	public void removeComment(final CommentShape commentShape) throws CellException
	{
		this.m_bookModel.removeObject(new GRObject(commentShape.getShape()));
	}//end method

	/**
	 * Adds a picture from image data.
	*/
	public PictureShape addPicture(final double left,
						final double top,
						final double right,
						final double bottom,
						final byte[] imageInBytes)
		throws CellException
	{
		final GRObject object =
			this.m_bookModel.addPicture(left, top, right,bottom, imageInBytes);
		return new PictureShape (object, (short) 3);
	}//end method

	/** Gets the picture with the given zero based index. */
	public PictureShape getPictureShape(int index) throws CellException{
		GRObject object = this.m_bookModel.getFirstObject();

		while (object != null) {
			if (object.getShapeImpl() instanceof ObjectShape) {
				if (index < 0)
					throw new CellException ("No Picture found");
				if (index-- <= 0)
					return new PictureShape(object, (short) 3);
			}
			object = object.getNextObject();
		}
		throw new CellException ("No Picture found");
	}//end method

	/** Removes the picture with the given zero based index. */
	public void removePicture (int index) throws CellException {
		GRObject object = this.m_bookModel.getFirstObject();

		while (object != null) {
			if (object.getShapeImpl() instanceof ObjectShape) {
				if (index < 0)
					throw new CellException ("No image found");
				if (index-- <= 0){
					this.m_bookModel.removeObject(object);
					return;
				}
			}
			object = object.getNextObject();
		}
		throw new CellException ("No image found");
	}//end method

	public int getPictureCount ()  {
		GRObject object = this.m_bookModel.getFirstObject();
		int count = 0;
		while (object != null) {
			if (object.getShapeImpl() instanceof ObjectShape)  {
				count++;
			}
			object = object.getNextObject();
		}
		return count;
	}//end method

	public ChartShape addChart (double left,
														double top,
														double right, 
														double bottom) throws CellException{
		BookContext fc = ((GRChart)this.m_bookModel.addObject((short) 4,left,top,right,bottom)).getFcChart();		
	  return new  ChartShape (fc);
	}//end method

	/**
	 * Makes a sheet a chart sheet and adds an empty chart to it.
	 * @param  sheetNr the 0-based sheet number.
 	*/
	public ChartShape addChartSheet (final int sheetNr) throws CellException {
		Cell xwk = this.m_bookModel.getBook().getSheet(sheetNr);
		this.m_bookModel.setSheet(sheetNr);
		xwk.setSheetType((short)1);
		final DrawingLayer sheetObjects = this.m_bookModel.getDrawingLayer();
		final BookContext chart =
			sheetObjects.createChart(sheetObjects.createPlacement(0, 19, 6, 29));
		return new ChartShape (chart);
		}//end method

	/** Gets the chart with the given zero based index. */
	 public ChartShape getChart(int index) throws CellException{
		GRObject object = this.m_bookModel.getFirstObject();

		while (object != null) {

			if (object instanceof GRChart) {
				if (index < 0)
					throw new CellException ("No chart found");
				if (index-- <= 0){
					GRChart chart = (GRChart)object;
					return new  ChartShape (chart.getFcChart());
				}
			}
			object = object.getNextObject();
		}
		throw new CellException ("No chart found");
	}//end method

	/** Removes the chart with the given zero based index. */
	public void removeChart (int index) throws CellException {
		GRObject object = this.m_bookModel.getFirstObject();

		while (object != null) {
			if (object instanceof GRChart) {
				if (index < 0){
					throw new CellException ("No chart found");
				}
				if (index-- <= 0){
						this.m_bookModel.removeObject(object);
					return;
				}
			}
			object = object.getNextObject();
		}
		throw new CellException ("No chart found");
	}//end method

	public int getChartCount ()  {
		GRObject object = this.m_bookModel.getFirstObject();
		int count = 0;
		while (object != null) {
			if (object instanceof GRChart) {
				count++;
			}
			object = object.getNextObject();
		}
		return count;
	}//end method

	/*convert index to real color*/
	Color colorFromIndex(final int colorIndex)
	{
		final int color24 =
				this.getColorTable().getColor(colorIndex);
		return
			new Color(
				Palette.red(color24),
				Palette.green(color24),
				Palette.blue(color24));
	}//end method

	@Override
	public Workbook getModelBook() {
		return this.m_bookModel.getBook();
	}//end method

	 public Cell getSelSheet(){
	   return 	this.m_bookModel.getBook().
	 		getSheet(this.m_bookModel.getSheet());
	 	  }//end method
	 
	 protected BookViewInfo getBookViewInfo() 
	 {			
		return this.m_bookModel.getBookViewInfo();
	 }//end method

	 protected SheetController getSSController() {
		return this.m_ssController;
	}//end method

	public CellArray getBookAdapter() {
		return (CellArray) this.getSSView().getBookAdapter();
	}//end method

	protected SheetHost getSSView() {
		return this.m_ssView;	
	}//end method

	 protected BookModel getBM() {
		return m_bookModel;	
	  }//end method

	/** Adds a picture from a stream at the active cell. */
	 public void addPicture(InputStream input) throws CellException{

		final ObjectAnchor anchor = new ObjectAnchor();
		anchor.hasAnchor=true;
		final int row0 = this.getActiveRow();
		final int col0 = this.getActiveCol();
		anchor.setPosition(row0, col0, row0-1, col0-1);
		final CellModel shape =
			this.m_bookModel.getDrawingLayer().insertPicture(
				input,
				new FloatingObject(anchor, this.getSSView().getDrawingContext()));
		m_bookModel.getDrawingLayer().clearSelection();
		  this.m_bookModel.getDrawingLayer().select(shape);
	}//end method

	//**********Shape Methods*********//
	  
	public ShapeObj getFirstShapeObj()
	 {
		return ShapeObj.getNextShapeObj(this.m_bookModel.getFirstObject());
	 }//end method

	/**
	 * Returns the selected shape at a given index.
 	 */
	public ShapeObj getSelectedShapeObj(int index)
		throws CellException
	{
		return ShapeObj.getNextShapeObj(
			m_bookModel.getSelectedObject(index));
	}//end method

	/**
	 * Removes a shape.
	 */
	public void removeShapeObj (final ShapeObj shapeObj) throws CellException{
		m_bookModel.removeObject(shapeObj.getGRObject());
	}//end method

  	/**
	 * Returns the number of shapes currently selected.
 	 */
	public int getSelectedShapeObjCount() {
		return m_bookModel.getSelectedObjectCount();
	}//end method

  	/**
 	 * Groups the selected shapes.
 	 */
	public void groupShapes()
		throws CellException
	{
		final DrawingLayer drawing = this.m_bookModel.getDrawingLayer();
		drawing.group(drawing.getSelection());
	}//end method

	/**
	 * Ungroups the selected shapes.
	 */
	public void ungroupShapes()
		throws CellException
	{
		final DrawingLayer drawing = this.m_bookModel.getDrawingLayer();
		drawing.ungroup(drawing.getSelection());
	}//end method

	/**
	 * Paints the View, with anti-aliasing when text anti-aliasing is enabled.
 	 */
	@Override
	public void paint (final Graphics g) {
		if (m_bTextAntialiasing && g instanceof Graphics2D){
			Graphics2D graphics2D = (Graphics2D)g;

			final Object hintAA =
				graphics2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			final Object textHintAA =
				graphics2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			super.paint(g);
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hintAA);
			graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textHintAA);
		}
		else
			super.paint(g);
	}//end method

	@Override
	public void setTextAntialiasing(
		final boolean b){
		super.setTextAntialiasing(b);
	} 

 	/**
 	 * Returns whether context menus are shown.
 	 */
 	public boolean isShowContextMenus(){
 		return this.m_bookModel.isShowContextMenus();
 	} 

 	/**
 	 * Sets whether context menus are shown.
 	 */
 	public void setShowContextMenus( boolean showIt ){
 		this.m_bookModel.setShowContextMenus(showIt);
 		this.m_bookModel.saveWindowInfo();
 	} 

 	public boolean isPrintAutoPageNumbering(){
 		return this.m_bookModel.isPrintAutoPageNumbering();
 	} 

 	public void setPrintAutoPageNumbering(boolean showIt ){
 		this.m_bookModel.setPrintAutoPageNumbering(showIt);
 	} 

 	public int getPrintFirstPageNumber(){
 		return this.m_bookModel.getPrintFirstPageNumber();
 	} 

 	public void setPrintFirstPageNumber(int firstPageNbr) throws CellException{
 		this.m_bookModel.setPrintFirstPageNumber(firstPageNbr);
 	} 

 	public int getPrintPaperSize() {
 		return this.m_bookModel.getPrintPaperSize();
 	} 

 	public void setPrintPaperSize(int paperSize) throws CellException{
 		this.m_bookModel.setPrintPaperSize((short)paperSize);
 	} 

 	/**
 	 * Returns the number of value formats
 	 */
 	public int getValueFormatCount()  throws CellException{
 			return this.m_bookModel.getWorkbook().getValueFormatCount();
 	}//end method 

 	/**
 	 * Returns the type of a value format
 	 */
 	public int getValueFormatType(final int index)  throws CellException{
 		if ( index>=this.getValueFormatCount() )
 			throw new FormatException();
 		return this.m_bookModel.getWorkbook().getValueFormat(index).getType();
 	}//end method 

 	/**
 	 * Returns whether a value format is hidden
 	 */
 	public boolean isValueFormatHidden(final int index)  throws CellException{
 		if ( index>=this.getValueFormatCount() )
 			throw new FormatException();
 		return this.m_bookModel.getWorkbook().getValueFormat(index).isHidden();
 	}//end method 

 	/**
 	 * Returns a value format as string
 	 */
 	public String getValueFormatStr(final int index)  throws CellException{
 		if ( index>=this.getValueFormatCount() )
 			throw new FormatException();
 		TextBuffer buffer = new TextBuffer();
 		final Workbook book = this.m_bookModel.getWorkbook();
 		 book.getValueFormat(index).format(
 			book.getContext(),
 			book.getContext().getSettings(536870912),
 			buffer);
         return buffer.toString();
 	}//end method 

 	/**
 	 * Returns whether a sheet uses Lotus evaluation
 	 */
 	public boolean isLotusEvaluation(final int  index)  throws CellException{
 		if ( index>=this.getNumSheets() )
 			throw new FormatException();
 		return this.m_bookModel.getWorkbook().getSheet(index).isLotusEvaluation();
 	}//end method 

 	/**
 	 * Sets whether a sheet uses Lotus evaluation
 	 */
 	public void setLotusEvaluation(final int  index, boolean enabled)  throws CellException{
 		if ( index>=this.getNumSheets() )
 			throw new FormatException();
 		this.m_bookModel.getWorkbook().getSheet(index).setLotusEvaluation(enabled);
 	}//end method 

 	/**
 	 * Applies an auto filter to the current region.
 	 */
 	public void autoFilter()  throws CellException{
 		try
 		{
 			this.m_bookModel.getLock();
 			this.m_bookModel.getAutoFilter().apply();
 		} finally {
 			this.m_bookModel.releaseLock();
 		}
	}//end method

 	/**
 	 * Removes the filter.
 	 */
 	public void removeFilter()  throws CellException{
 		try {
 			this.m_bookModel.getLock();
 			final Refreshable filter = this.m_bookModel.getFilter();
 			if (filter != null)
 					filter.refresh();
 		} finally {
 			this.m_bookModel.releaseLock();
 		}
 	}//end method

	//**********Chart Methods*********//

 	/**
 	 * Copies a chart to a position on the sheet.
 	 */
 public ChartShape copyChartTo (final ChartShape chartShape,
 	final int left,
 	final int top,
 	final int right,
 	final int bottom)
 throws CellException
 {
 	final GRChart grChart = (GRChart)this.m_bookModel.addObject((short) 4, left, top, right, bottom);
 	   final BookContext targetChartModel = grChart.getFcChart();
 	   // keep the id of the new chart across the copy
 	   final int id = grChart.getID();
 	   targetChartModel.copyFrom((ChartAutomation) chartShape.getChartModel());
 	   grChart.setID(id);
 	((ObjectAnchor) targetChartModel.getAnchor()).setPosition(left, top, right, bottom);
    return new ChartShape (targetChartModel);
 }//end method

	//**********Cell Methods*********//

 	public void clearCell(final int row0, final int col0)
 	{   
 		this.m_bookModel.clearCell(row0, col0);
 	}//end method

	//********Workbook Methods*******//

 	/** Sets the CSV separator character.
 	 * @param separator the separator
 	 */
 	public void setCSVSeparator(final char separator){
 		this.m_bookModel.getWorkbook().csvSeparator = separator;
 	}//end method

 	/** Gets the CSV separator character.
 	 * @return the separator
 	 */
 	public char getCSVSeparator(){
 		return this.m_bookModel.getWorkbook().csvSeparator;
 	}//end method

 	 /**
 	 * Gets the tab color of the active sheet
 	 * @return color index
 	 */
 	public int getSheetTabColor() {
 		final int index =
 			this.m_bookModel.getActiveSheet().getTabColor();
 		return index ;
 	}//end method

 	/**
 	 * Sets the tab color of the active sheet.
 	 * @param color the color
 	 */
 	public void setSheetTabColor(final Color color){
 		final int index =
 			this.m_bookModel.getWorkbook().getPalette().findNearest(color.getRGB(), 8);
 		this.m_bookModel.getActiveSheet().setTabColor(index);
 	}//end method

 	public void setDropDownBKColor(final int color)
 	{
 		this.m_bookModel.getWorkbook().dropDownBkColor = color;
 	}
 	public void setDropDownFontName(final String name)
 	{
 		this.m_bookModel.getWorkbook().dropDownFontName = name;
 	}
 	public void setDropDownFontSize(final int size)
 	{
 		this.m_bookModel.getWorkbook().dropDownFontSize = size;
 	}
 	public void setDropDownItemsSorted(final boolean bSort)
 	{
 		this.m_bookModel.getWorkbook().dropDownItemsSorted = bSort;
 	}

 	@Override
 	public void setSelLine(int lineWidth, int lineColor, int fillColor)
 	{
 		super.setSelLine(lineWidth, lineColor, fillColor);
 	}

 	public int showConfirmDialog(final String s, String s0, final int i, final int j)
 	{
 		Toolkit.getDefaultToolkit().beep();
 		if (i != JOptionPane.CLOSED_OPTION) {
 			return JOptionPane.showConfirmDialog(this, s, s0, i, j);
 		} else {
 			JOptionPane.showMessageDialog(this, s, s0, j);
 			return 0;
 		}
 	}//end method

 	/**
 	 * Returns the book version.
 	 */
 	public ExcelVersion getBookVersion(){
 		return this.m_bookModel.getWorkbook().bookVersion;
 	}//end method

 	/**
 	 * Sets the book version.
 	 */
 	public void setBookVersion(final ExcelVersion version){
 		this.m_bookModel.getWorkbook().bookVersion = version;
 	}//end method

  	/**
  	 * Get the version String
  	 */
  	public static String getVersionString()
  	{
  			return
  			"    Mirafen 5.1.7 - 240514  \n\n" +
  			" Copyright 2003-2024 Mirafen.";
  	}//end method

}//end class
