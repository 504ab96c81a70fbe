package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mirafen.Panel;
import com.mirafen.n.SpanInfo;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Palette;
import com.mirafen.tool.GridView;
import com.mirafen.tool.Tool;
import com.mirafen.tool.ToolSet;
import com.mirafen.ui.ComponentBase;
import com.mirafen.ui2.EventHandler;
import com.mirafen.ui2.ModelEvent;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The pointer on a sheet view below the view bean (a SheetHost stops at the trial check): the
 * view's adapter reports it, the dispatcher picks the tool under it, and the drag's pixel spans
 * turn it into the sheet's row and column.
 */
public class SheetPointerJobsTest {

	/** A tool that accepts the pointer left of its edge and counts the gestures it gets. */
	static class Probe extends Tool {
		final int edge;
		int presses;

		Probe(ToolHost owner, int edge) {
			super(owner, (short) 0, false);
			this.edge = edge;
		}

		@Override
		public boolean isSelectable() {
			return getRow() < edge;
		}

		@Override
		public boolean commit() {
			presses++;
			return true;
		}
	}

	/** A dispatcher that offers its two probes, the narrow one first. */
	static class TwoTools extends ToolHost {
		final Probe narrow, wide;

		TwoTools(ComponentBase adapter) {
			super(new DefaultSheetView.Component(null, adapter));
			narrow = new Probe(this, 50);
			wide = new Probe(this, 500);
			adapter.bind(getSheet(), this);
		}

		@Override
		public Object getModel() {
			return null;
		}

		@Override
		protected boolean handleBatch(Tool[] tools) {
			super.handleBatch(tools);
			tools[0] = narrow.isSelectable() ? narrow : wide.isSelectable() ? wide : tools[0];
			return true;
		}
	}

	@Test
	public void theToolUnderThePointerTakesThePressAndReadsThePointer() {
		ComponentBase adapter = new Panel().getAdapter();
		TwoTools view = new TwoTools(adapter);

		adapter.track(1, 120, 30, true, false);
		adapter.flushChanges();
		Tool tool = view.getCurrentTool();
		assertSame(view.wide, tool);
		tool.commit();
		assertEquals(1, view.wide.presses);
		assertEquals(120, tool.getRow());
		assertEquals(30, tool.getColumn());
		assertEquals(1, tool.getSelectionType());
		assertTrue(tool.isEmpty());
		assertFalse(tool.isHidden());

		adapter.track(0, 10, 30, false, true);
		adapter.flushChanges();
		assertSame(view.narrow, view.getCurrentTool());
		assertTrue(view.getCurrentTool().isHidden());

		adapter.track(0, 900, 30, false, false);
		adapter.flushChanges();
		assertFalse(view.getCurrentTool() instanceof Probe);
	}

	@Test
	public void aPressOnAToolWithAModeReachesTheViewsUIListeners() {
		ComponentBase adapter = new Panel().getAdapter();
		TwoTools view = new TwoTools(adapter);
		final java.util.List<ModelEvent> heard = new java.util.ArrayList<ModelEvent>();
		adapter.addUIListener(new EventHandler() {
			public void handle(ModelEvent event) {
				heard.add(event);
			}
		});
		Tool button = new Tool(view, (short) 0, false, TextShape.FILTER_BUTTON);

		adapter.track(2, 12, 34, false, false);
		button.commit();
		assertTrue("a middle press tells nothing", heard.isEmpty());

		adapter.track(1, 12, 34, false, false);
		button.commit();
		assertEquals(1, heard.size());
		assertSame(TextShape.FILTER_BUTTON, heard.get(0).getSourceKind());
		assertEquals(12, heard.get(0).getStartIndex());
	}

	/** A strip of three tabs, 60 pixels wide from x 0 and 20 high, whose tool set notes the drops it is told of. */
	static class Tabs extends GridView {
		final ComponentBase adapter;
		final BufferedImage image = new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB);

		Tabs(ComponentBase adapter) {
			super(null, adapter);
			this.adapter = adapter;
			setItems(new Box[] { new Box(0, 0, 60, 20), new Box(60, 0, 60, 20), new Box(120, 0, 60, 20) });
			getSheetModel().setCount(3);
		}

		public Tools getTools() {
			return new Tools() {
				public boolean isReady() { return false; }
				public void selectCell(int column, int row) {}
			};
		}
		public Palette getDrawer() { return new Palette(); }
		@Override
		public AbstractCanvas hasListeners() { return adapter.createCanvas(image.getGraphics()); }
	}

	static class TabTools extends ToolSet {
		final java.util.List<String> drops = new java.util.ArrayList<String>();

		TabTools(Tabs tabs) {
			super(tabs);
			tabs.adapter.bind(tabs, this);
		}

		protected void onPress(int index) {}
		protected void onRelease(int index) { drops.add("move " + index); }
		protected void onDrag(int index) { drops.add("copy " + index); }
		protected void onReset() {}
	}

	/** The pointer as the view's adapter hands it on: a press commits the tool under it, a drag goes to isEditable, the release to canLeave. */
	private static Tool press(ComponentBase adapter, TabTools tools, int x) {
		adapter.track(1, x, 10, false, false);
		adapter.flushChanges();
		Tool tool = tools.getCurrentTool();
		tool.commit();
		return tool;
	}

	private static void drag(ComponentBase adapter, Tool tool, int x) {
		adapter.track(1, x, 10, false, false);
		tool.isEditable();
	}

	private static void release(ComponentBase adapter, TabTools tools, Tool tool, int x) {
		adapter.track(0, x, 10, false, false);
		tool.canLeave();
		adapter.flushChanges();
	}

	/** A tab dragged off the strip and let go there is not dropped, and the next click on a tab is a click: no drop, no drag cursor. */
	@Test
	public void aTabDragLetGoOffTheStripEndsTheDrag() {
		ComponentBase adapter = new Panel().getAdapter();
		TabTools tools = new TabTools(new Tabs(adapter));

		Tool tool = press(adapter, tools, 10);
		drag(adapter, tool, 100);
		assertEquals(37, tool.getKind());
		drag(adapter, tool, 400);
		release(adapter, tools, tool, 400);
		assertTrue(tools.drops.isEmpty());

		adapter.track(0, 10, 10, false, false);
		adapter.flushChanges();
		assertEquals(0, tools.getCurrentTool().getKind());
		tool = press(adapter, tools, 10);
		drag(adapter, tool, 11);
		assertEquals(0, tool.getKind());
		release(adapter, tools, tool, 11);
		assertTrue(tools.drops.isEmpty());
	}

	/** Headings 40 wide and 20 high, then columns of 60 and rows of 17 pixels. */
	private static Pane pane() {
		HeaderLayout rows = new HeaderLayout(), columns = new HeaderLayout();
		rows.headerSize = rows.start = 20;
		columns.headerSize = columns.start = 40;
		rows.items = new HeaderLayout.Item[10];
		for (int i = 0; i < 10; i++)
			rows.items[i] = new HeaderLayout.Item(i, 20 + 17 * i, 17);
		columns.items = new HeaderLayout.Item[5];
		for (int i = 0; i < 5; i++)
			columns.items[i] = new HeaderLayout.Item(i, 40 + 60 * i, 60);
		rows.count = 10;
		columns.count = 5;
		rows.end = 20 + 170;
		columns.end = 40 + 300;
		return new Pane(rows, new int[10], columns, new int[5]);
	}

	@Test
	public void thePointersXFindsTheColumnAndItsYTheRow() {
		SpanInfo si = new SpanInfo(pane());
		int x = 40 + 60 + 10, y = 20 + 17 * 6 + 8; // over B7

		CellPosition anchor = new CellPosition(0, 0);
		si.adjustAnchor(x, y, anchor, true, true);
		assertEquals(6, anchor.getRow());
		assertEquals(1, anchor.getColumn());

		// a drag over the column headings moves the column only
		anchor = new CellPosition(3, 3);
		si.adjustAnchor(x, 5, anchor, true, true);
		assertEquals(3, anchor.getRow());
		assertEquals(1, anchor.getColumn());

		assertEquals(39, si.rowHeader.headerEnd);
		assertEquals(19, si.columnHeader.headerEnd);
		assertEquals(0, si.rowHeader.getFirstVisible());
	}
}
