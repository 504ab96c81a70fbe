package com.mirafen.ui;

import com.mirafen.CellException;
import com.mirafen.Panel;
import com.mirafen.View;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Palette;
import com.mirafen.core.CellContext;
import com.mirafen.r.arrays.SortableIntList;
import com.mirafen.sheet.BookModel;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.Pane;
import com.mirafen.sheet.PopupList;
import com.mirafen.sheet.Command;
import com.mirafen.sheet.DefaultSheetView;
import com.mirafen.sheet.SheetController;
import com.mirafen.sheet.SheetHost;
import com.mirafen.tool.NullComponentHost;
import com.mirafen.tool.Tool;
import com.mirafen.tool.ViewComponent;
import com.mirafen.ui2.EventHandler;
import com.mirafen.ui2.ModelEvent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The Swing side of a sheet component: a Panel is built around one ComponentBase, which paints the
 * panel through the connected sheet view (or pop-up list), hands out drawing canvases, and passes
 * UI events (context menu, filter buttons) to the registered EventHandlers. getInstance gives a
 * shared instance for image conversions that need no panel.
 */
public class ComponentBase extends NullComponentHost {

	/** Colour used for a system colour that has no fixed value. */
	public static final Color DEFAULT_COLOR = Color.BLACK;

	/** The clipboard all views copy to and paste from. */
	public static final ClipboardManager clipboardSupport = new ClipboardManager();

	private static ComponentBase instance;

	/** Message box answers and styles, as View declares them. */
	private static final int OK = 1, CANCEL = 2, YES = 4, NO = 8;

	protected Panel component;
	protected Panel view;
	protected SheetHost host;
	protected SheetController controller;
	protected PopupList.State popupState;
	protected PopupList.Handler popupHandler;
	protected DropdownPopup owner;
	private CellContext context;
	private Vector<EventHandler> uiListeners;
	private final ArrayList<GraphicsCanvas> canvases = new ArrayList<GraphicsCanvas>();

	public static synchronized ComponentBase getInstance() {
		if (instance == null)
			instance = new ComponentBase();
		return instance;
	}

	/** The registry of components that belong to the sheet's pop-ups. */
	public static DataFlavorRegistry getComponentRegistry() {
		return DataFlavorRegistry.getInstance();
	}

	/** Called by the Panel that this adapter serves. */
	public void setComponent(Panel component) {
		this.component = component;
	}

	/** The bean the adapter belongs to (a View). */
	public void setView(Panel view) {
		this.view = view;
	}

	public Panel getView() {
		return view;
	}

	/**
	 * Connects the sheet view that paints the panel and the controller that handles its input: the
	 * view's tools are bound to this adapter, which follows the mouse on the panel.
	 */
	public void connect(SheetHost host, SheetController controller) {
		this.host = host;
		this.controller = controller;
		this.context = host.getBook().getContext();
		new DefaultSheetView(host, this);
		if (component != null && pointer == null) {
			pointer = new Pointer();
			component.addMouseListener(pointer);
			component.addMouseMotionListener(pointer);
			component.addMouseWheelListener(pointer);
			hBar = new ScrollBarView(getOwner(), false);
			vBar = new ScrollBarView(getOwner(), true);
			component.add(hBar);
			component.add(vBar);
			component.add(host.getTabs());
			component.addKeyListener(new Keys());
			component.setFocusTraversalKeysEnabled(false);
			component.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					layoutEditBar();
				}
			});
		}
	}

	// --- the pointer, as the tools read it ----------------------------------------------------

	/** The button held (1 left, 2 middle, 3 right; 0 none), the pointer's x and y, Shift and Ctrl. */
	private int button, pointerX, pointerY;
	private boolean shiftDown, ctrlDown;
	private Pointer pointer;

	/** The button held: the tools' selection type. */
	@Override
	public int getWidth() {
		return button;
	}

	/** The pointer's x: the tools' row. */
	@Override
	public int getHeight() {
		return pointerX;
	}

	/** The pointer's y: the tools' column. */
	@Override
	public int getZOrder() {
		return pointerY;
	}

	@Override
	public boolean isTransparent() {
		return shiftDown;
	}

	@Override
	public boolean isMovable() {
		return ctrlDown;
	}

	/** Lets the bound view pick the tool under the pointer. */
	@Override
	public void flushChanges() {
		if (container != null)
			container.activateSupplier();
	}

	/** A canvas that draws straight on the panel (a drag's feedback); the caller releases it. */
	@Override
	public AbstractCanvas getCanvas() {
		if (component == null || !component.isShowing())
			return null;
		Graphics g = component.getGraphics();
		g.translate(0, getSheetTop());
		return createCanvas(g);
	}

	@Override
	public void takeFocus() {
		if (component != null)
			component.requestFocusInWindow();
	}

	/** Takes the pointer from a mouse event. */
	public void track(int button, int x, int y, boolean shift, boolean ctrl) {
		this.button = button;
		pointerX = x;
		pointerY = y;
		shiftDown = shift;
		ctrlDown = ctrl;
	}

	/**
	 * Hands the mouse on the panel to the view's tools: a move picks the tool under the pointer, a
	 * press commits it, a move with the button held goes to its isEditable, the release to its
	 * canLeave; a double-click goes to its canCopy.
	 */
	private class Pointer extends MouseAdapter {
		private Tool tool;

		private void track(MouseEvent e) {
			int b = e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_MOVED ? 0
					: SwingUtilities.isLeftMouseButton(e) ? 1 : SwingUtilities.isRightMouseButton(e) ? 3 : 2;
			ComponentBase.this.track(b, e.getX(), e.getY() - getSheetTop(), e.isShiftDown(), e.isControlDown());
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			track(e);
			flushChanges();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			track(e);
			if (container == null)
				return;
			flushChanges();
			Tool current = container.getCurrentTool();
			if (e.getClickCount() == 2) {
				tool = null;
				current.canCopy();
			} else {
				tool = current;
				current.commit();
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			track(e);
			if (tool != null)
				tool.isEditable();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			track(e);
			Tool t = tool;
			tool = null;
			if (t != null)
				t.canLeave();
			flushChanges();
		}

		/** The wheel scrolls the rows. */
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			if (host != null)
				host.setOrigin(Math.max(0, host.getTopRow() + e.getUnitsToScroll()), host.getLeftCol());
		}
	}

	public SheetHost getHost() {
		return host;
	}

	public synchronized CellContext getContext() {
		if (context == null)
			context = new CellContext();
		return context;
	}

	public void setContext(CellContext context) {
		this.context = context;
	}

	/** The palette of the connected workbook, or the default palette. */
	public Palette getPalette() {
		if (host != null && host.getBook() != null)
			return host.getBook().getPalette();
		return new Palette();
	}

	/** The view bound to this adapter as its host. */
	public ViewComponent getSheet() {
		return getOwner();
	}

	/** The format of the chart that this adapter shows; an exported picture starts from its background. */
	public com.mirafen.chart.ChartFormat getState() {
		return ((com.mirafen.chart.ChartSheetView) getSheet()).getSheet().getChartFormat();
	}

	/** Screen resolution in dots per inch; 96 where there is no screen. */
	public int getResolution() {
		if (GraphicsEnvironment.isHeadless())
			return 96;
		try {
			return Toolkit.getDefaultToolkit().getScreenResolution();
		} catch (Exception e) {
			return 96;
		}
	}

	/** Returns a canvas that draws on g; give it back with releaseCanvas. */
	public AbstractCanvas createCanvas(Graphics g) {
		if (g == null)
			return null;
		GraphicsCanvas canvas;
		synchronized (canvases) {
			canvas = canvases.isEmpty() ? new GraphicsCanvas() : canvases.remove(canvases.size() - 1);
		}
		canvas.init(null, null, null, false, getContext());
		int dpi = getResolution();
		canvas.setScale(dpi, dpi);
		canvas.attach(g, component, getPalette());
		return canvas;
	}

	public void releaseCanvas(AbstractCanvas canvas) {
		if (canvas instanceof GraphicsCanvas) {
			((GraphicsCanvas) canvas).detach();
			canvas.release();
			synchronized (canvases) {
				canvases.add((GraphicsCanvas) canvas);
			}
		}
	}

	/** Drops the pooled canvases. */
	public void reset() {
		synchronized (canvases) {
			canvases.clear();
		}
	}

	/** Paints the panel: the sheet view when one is connected, otherwise the pop-up list. */
	public void paint(Graphics g) {
		if (component == null)
			return;
		layoutBars();
		int top = getSheetTop();
		if (vBar != null) {
			g.setColor(java.awt.SystemColor.control);
			g.fillRect(0, 0, component.getWidth(), component.getHeight());
		}
		Graphics sheet = g.create(0, top, getSheetWidth(), getSheetHeight());
		showEntry();
		AbstractCanvas canvas = createCanvas(sheet);
		try {
			if (host != null) {
				host.paint(canvas, getSheetWidth(), getSheetHeight());
				host.fireUpdated();
			}
			else if (popupState != null)
				popupState.paint(canvas, component.getWidth(), component.getHeight());
		} finally {
			releaseCanvas(canvas);
			sheet.dispose();
		}
	}

	/** Height of the content the panel shows. */
	public int getContentHeight() {
		return component != null ? component.getHeight() : 0;
	}

	/** The pop-up list state and the handler of its choices. */
	public void setModel(PopupList.State state, PopupList.Handler handler) {
		this.popupState = state;
		this.popupHandler = handler;
	}

	public void setOwner(DropdownPopup owner) {
		this.owner = owner;
	}

	public void setPopupVisible(boolean show) {
		if (owner != null)
			owner.setVisible(show);
	}

	/** Gives the keyboard focus to the panel when a child component becomes active. */
	public void activateChild() {
		if (component != null)
			component.requestFocusInWindow();
	}

	public synchronized void addUIListener(EventHandler handler) {
		if (uiListeners == null)
			uiListeners = new Vector<EventHandler>();
		uiListeners.addElement(handler);
	}

	public synchronized void removeUIListener(EventHandler handler) {
		if (uiListeners != null)
			uiListeners.removeElement(handler);
	}

	public void addListener(EventHandler handler) {
		addUIListener(handler);
	}

	public void removeListener(EventHandler handler) {
		removeUIListener(handler);
	}

	/** The tools' updates (a filter button pressed) go to the UI listeners as well. */
	@Override
	public boolean hasListeners() {
		return super.hasListeners() || (uiListeners != null && !uiListeners.isEmpty());
	}

	@Override
	public void notifyListeners(ModelEvent event) {
		super.notifyListeners(event);
		fireUIEvent(event);
	}

	/**
	 * Passes a UI event to the listeners, the last added first, until one consumes it.
	 * @return true when a listener consumed the event
	 */
	public boolean fireUIEvent(ModelEvent event) {
		Vector<EventHandler> list;
		synchronized (this) {
			if (uiListeners == null)
				return false;
			list = new Vector<EventHandler>(uiListeners);
		}
		for (int i = list.size() - 1; i >= 0 && !event.consumed; i--)
			list.elementAt(i).handle(event);
		return event.consumed;
	}

	/**
	 * Shows a message box. The style holds the buttons as View's OK, CANCEL, YES and NO flags; the
	 * answer is the flag of the button pressed, CANCEL when the box is closed or cannot be shown.
	 */
	public int messageBox(String message, String title, short style) {
		if (GraphicsEnvironment.isHeadless())
			return CANCEL;
		boolean yesNo = (style & (YES | NO)) != 0;
		boolean cancel = (style & CANCEL) != 0;
		int optionType = yesNo ? (cancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION)
				: (cancel ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION);
		int answer = JOptionPane.showConfirmDialog(component, message, title, optionType);
		switch (answer) {
		case JOptionPane.YES_OPTION:
			return yesNo ? YES : OK;
		case JOptionPane.NO_OPTION:
			return NO;
		default:
			return CANCEL;
		}
	}

	// --- typing: the edit bar and the keys on the sheet --------------------------------------------

	private CellEditorScrollPane editBar;
	private boolean showingEntry;
	private ScrollBarView hBar, vBar;
	/** The height of the sheet tabs above the sheet, and of the strip of tabs and scroll bar below it. */
	private int tabsAbove, barsBelow;

	/** Where the sheet starts in the panel: below the edit bar (and the tabs on top) when shown. */
	public int getSheetTop() {
		return (editBar != null ? editBar.getHeight() : 0) + tabsAbove;
	}

	/** The width of the sheet in the panel: left of the vertical scroll bar when it is shown. */
	public int getSheetWidth() {
		return component == null ? 0 : component.getWidth() - (vBar != null && vBar.isVisible() ? vBar.getWidth() : 0);
	}

	/** The height of the sheet in the panel: above the tabs and horizontal scroll bar below it. */
	public int getSheetHeight() {
		return component == null ? 0 : component.getHeight() - getSheetTop() - barsBelow;
	}

	/**
	 * Places the scroll bars and the sheet tabs as the view's settings say (an automatic bar is
	 * shown, as the sheet runs on past the panel) and sets the bars to the rows and columns in sight.
	 */
	private void layoutBars() {
		BookModel model = host != null ? host.getModel() : null;
		if (vBar == null || model == null)
			return;
		int size = vBar.getPreferredSize().width, width = component.getWidth(), height = component.getHeight();
		int edit = editBar != null ? editBar.getHeight() : 0;
		boolean tabs = model.getShowTabs() != View.TabsOff, top = model.getShowTabs() == View.TabsTop;
		vBar.setVisible(model.getShowVScrollBar() != View.ShowOff);
		hBar.setVisible(model.getShowHScrollBar() != View.ShowOff);
		host.getTabs().setVisible(tabs);
		tabsAbove = tabs && top ? size : 0;
		barsBelow = hBar.isVisible() || tabs && !top ? size : 0;
		int right = getSheetWidth(), tabWidth = !tabs || top ? 0 : hBar.isVisible() ? right / 2 : right;
		host.getTabs().setBounds(0, top ? edit : height - size, top ? width : tabWidth, size);
		hBar.setBounds(tabWidth, height - size, right - tabWidth, size);
		vBar.setBounds(right, getSheetTop(), size, getSheetHeight());
		Pane pane = host.getPane(SheetHost.MAIN_PANE, 127);
		setBar(vBar, pane.rows.firstIndex, pane.rows.count, host.getCell().getLastRow(), Cell.MAX_ROWS);
		setBar(hBar, pane.columns.firstIndex, pane.columns.count, host.getCell().getLastColumn(), Cell.MAX_COLUMNS);
	}

	/** Sets a bar to the first row (column) in sight and their count; it runs a panel further than the last one used. */
	private static void setBar(ScrollBarView bar, int first, int count, int last, int limit) {
		if (bar.getValueIsAdjusting())
			return;
		count = Math.max(count - 1, 1);
		bar.setValues(first, count, 0, Math.min(Math.max(last + 1, first + count) + count, limit));
		bar.setBlockIncrement(count);
	}

	/**
	 * Shows or hides the edit bar above the sheet. It shows the active cell's entry (or the entry
	 * being typed); typing in it edits the active cell, Enter enters the edit and Escape cancels it.
	 */
	public void setEditBarVisible(boolean show) {
		if (component == null || host == null || show == (editBar != null))
			return;
		if (show) {
			editBar = new CellEditorScrollPane(getContext(), host.getCell());
			final JTextComponent text = (JTextComponent) editBar.getViewport().getView();
			text.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					typed(text.getText());
				}

				public void removeUpdate(DocumentEvent e) {
					typed(text.getText());
				}

				public void changedUpdate(DocumentEvent e) {
				}
			});
			text.addKeyListener(new Keys());
			component.add(editBar);
			layoutEditBar();
		} else {
			component.remove(editBar);
			editBar.destroy();
			editBar = null;
		}
		component.revalidate();
		component.repaint();
	}

	private void layoutEditBar() {
		if (editBar != null)
			editBar.setBounds(0, 0, component.getWidth(), editBar.getViewport().getView().getPreferredSize().height + 4);
	}

	/** Puts the entry (typed or of the active cell) into the edit bar. */
	private void showEntry() {
		if (editBar == null || host == null)
			return;
		String entry;
		if (host.isEditing()) {
			entry = host.getEditBuffer().toString();
		} else {
			Command c = host.getSelection();
			String formula = host.getCell().getFormula(c.getRow(), c.getCol());
			entry = formula != null ? "=" + formula : host.getCell().getText(c.getRow(), c.getCol());
		}
		showingEntry = true;
		try {
			editBar.setTextIfChanged(entry != null ? entry : "");
		} finally {
			showingEntry = false;
		}
	}

	/** The text in the edit bar changed: typing there starts the edit, which takes the text. */
	private void typed(String text) {
		if (showingEntry || host == null)
			return;
		if (!host.isEditing() && view instanceof View)
			((View) view).startEdit(true, false, false);
		if (host.isEditing())
			host.getEditBuffer().setString(text);
		host.refresh();
	}

	/**
	 * A character typed on the sheet starts an in-cell edit that replaces the entry (when the view
	 * allows in-cell editing); the edit goes on in the edit bar when it is shown.
	 */
	private void typedOnSheet(char c) {
		if (!host.isEditing())
			((View) view).startEdit(true, true, true);
		if (!host.isEditing())
			return;
		host.getEditBuffer().appendChar(c);
		if (editBar != null) {
			showEntry();
			editBar.requestFocus();
			editBar.setCaretPosition(host.getEditBuffer().toString().length());
		}
		host.refresh();
	}

	/**
	 * F2 opens the entry of the active cell with its content (its formula for a formula cell), the
	 * caret at its end: in the edit bar when it is shown, else in the cell where in-cell editing is allowed.
	 */
	private void openEntry() {
		((View) view).startEdit(true, editBar == null, false);
		if (host.isEditing() && editBar != null) {
			showEntry();
			editBar.requestFocus();
			editBar.setCaretPosition(host.getEditBuffer().toString().length());
		}
		host.refresh();
	}

	/** Enter enters the edit (the entry goes into the cell), Escape cancels it. */
	private void endTyping(boolean enter) {
		try {
			if (enter)
				((View) view).endEdit();
			else
				((View) view).cancelEdit();
		} catch (CellException e) {
			host.reportError(e);
		}
		showEntry();
		if (!host.isEditing() && component != null)
			component.requestFocusInWindow();
		host.refresh();
	}

	/**
	 * Keys on the sheet and in the edit bar: Enter and Tab (on the sheet the arrows too) enter the edit,
	 * then the sheet view moves the active cell as for the key; Escape cancels it; the sheet view takes
	 * the arrows, Tab and Enter on the sheet;
	 * F2 on the sheet opens the active cell's entry; Delete on the sheet clears the selection's contents
	 * where the view allows deleting.
	 */
	private class Keys extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			if (host == null || !(view instanceof View))
				return;
			int code = e.getKeyCode();
			boolean arrow = code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN;
			if ((code == KeyEvent.VK_ENTER || code == KeyEvent.VK_TAB || arrow && e.getSource() == component) && host.isEditing()) {
				e.consume();
				endTyping(true);
				if (!host.isEditing())
					((DefaultSheetView) container).moveByKey(code, e.isShiftDown());
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && host.isEditing()) {
				e.consume();
				endTyping(false);
			} else if (e.getSource() == component && !host.isEditing()
					&& ((DefaultSheetView) container).moveByKey(e.getKeyCode(), e.isShiftDown())) {
				e.consume();
			} else if (e.getKeyCode() == KeyEvent.VK_F2 && e.getSource() == component && !host.isEditing()) {
				e.consume();
				openEntry();
			} else if (e.getKeyCode() == KeyEvent.VK_DELETE && e.getSource() == component && !host.isEditing()
					&& ((View) view).isAllowDelete()) {
				e.consume();
				try {
					((View) view).editClear(View.ClearCellValues);
				} catch (CellException x) {
					host.reportError(x);
				}
			}
		}

		@Override
		public void keyTyped(KeyEvent e) {
			char c = e.getKeyChar();
			if (host == null || !(view instanceof View) || e.getSource() != component || c < 0x20 || c == 0x7F
					|| e.isControlDown() || e.isAltDown())
				return;
			e.consume();
			typedOnSheet(c);
		}
	}

	/** Drops the connections to the panel, the view and the pop-up. */
	public void release() {
		reset();
		host = null;
		controller = null;
		popupState = null;
		popupHandler = null;
		owner = null;
		view = null;
		component = null;
		uiListeners = null;
	}

	// --- image conversions ---------------------------------------------------------------------

	/**
	 * Creates an image to draw into: indexed with the given colours when depth is 8 or less and
	 * colours are given, 24-bit RGB otherwise.
	 */
	public Image createImage(int depth, int[] colors, int width, int height) {
		if (depth <= 8 && colors != null && colors.length > 0 && colors.length <= 256) {
			IndexColorModel model = new IndexColorModel(8, colors.length, colors, 0, false, -1,
					java.awt.image.DataBuffer.TYPE_BYTE);
			return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
		}
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	/** Returns the image as a fully loaded BufferedImage. */
	public Image prepareImage(Image image) {
		if (image instanceof BufferedImage)
			return image;
		javax.swing.ImageIcon loaded = new javax.swing.ImageIcon(image);
		BufferedImage copy = new BufferedImage(Math.max(loaded.getIconWidth(), 1), Math.max(loaded.getIconHeight(), 1),
				BufferedImage.TYPE_INT_ARGB);
		Graphics g = copy.getGraphics();
		g.drawImage(loaded.getImage(), 0, 0, null);
		g.dispose();
		return copy;
	}

	public boolean isIndexed(Image image) {
		return image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_BYTE_INDEXED;
	}

	/** The colours of an indexed image, as ARGB values. */
	public SortableIntList getIndexedPalette(Image image) {
		IndexColorModel model = (IndexColorModel) ((BufferedImage) image).getColorModel();
		SortableIntList colors = new SortableIntList(null, true, false, true);
		for (int i = 0; i < model.getMapSize(); i++)
			colors.addUnique(model.getRGB(i));
		return colors;
	}

	/** The palette indices of an indexed image, row by row; null for other images. */
	public byte[] getIndexedPixels(Image image) {
		if (!isIndexed(image))
			return null;
		BufferedImage b = (BufferedImage) image;
		if (b.getRaster().getDataBuffer() instanceof DataBufferByte && b.getColorModel().getPixelSize() == 8)
			return ((DataBufferByte) b.getRaster().getDataBuffer()).getData().clone();
		byte[] out = new byte[b.getWidth() * b.getHeight()];
		int[] row = new int[b.getWidth()];
		for (int y = 0; y < b.getHeight(); y++) {
			b.getRaster().getSamples(0, y, b.getWidth(), 1, 0, row);
			for (int x = 0; x < row.length; x++)
				out[y * row.length + x] = (byte) row[x];
		}
		return out;
	}

	/** The ARGB pixels of an image, row by row. */
	public int[] getColorPixels(Image image) {
		BufferedImage b = (BufferedImage) prepareImage(image);
		return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
	}
}
