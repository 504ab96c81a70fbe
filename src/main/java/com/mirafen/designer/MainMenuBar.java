/*
 * Builds the application's menu bar from a MenuLabels source that hands out label text and key
 * codes in sequence. The constructor creates every menu and item in a fixed order, and each
 * factory method draws the next label, so the order of createMenu, createItem and createCheckItem
 * calls is what ties each label to its entry. Every entry reports to one component passed in,
 * which must implement both ActionListener and ItemListener. After the menus are built,
 * createAccelerator draws key codes in a second fixed sequence and binds them as Ctrl shortcuts.
 * The fullVersion flag changes which File entries are shown and get shortcuts, but not how many
 * labels or key codes are drawn.
 */
package com.mirafen.designer;

import java.awt.Component;
import java.awt.Event;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Every menu and item is kept in a package-private field, including entries that are created but
 * never added to a menu.
 */
class MainMenuBar
    extends JMenuBar
{
  /**
   * Shared sequential source for the whole constructor: each factory method advances its label or
   * key code position, so every call changes what the next call receives.
   */
  MenuLabels labels;

  JMenu fileMenu;
  JMenuItem newItem;
  JMenuItem openItem;
  JMenuItem saveItem;
  JMenuItem saveAsItem;
  JMenuItem printItem;
  JMenuItem reopenItem;
  JMenuItem closeItem;
  JMenuItem exitItem;
  JMenu recentMenu;
  JMenuItem recentItemOne;
  JMenuItem recentItemTwo;
  JMenuItem pageSetupItem;
  JMenuItem propertiesItem;

  JMenu editMenu;
  JMenuItem undoItem;
  JMenuItem redoItem;
  JMenuItem cutItem;
  JMenuItem copyItem;
  JCheckBoxMenuItem wrapTextItem;
  JCheckBoxMenuItem gridItem;
  JMenuItem pasteItem;
  JMenuItem deleteItem;
  JMenu findMenu;
  JMenuItem findItem;
  JMenuItem replaceItem;
  JMenu selectMenu;
  JMenuItem selectAllItem;
  JMenuItem selectRowItem;
  JMenuItem selectColumnItem;
  JMenuItem fillItem;
  JMenuItem clearItem;
  JMenuItem sortItem;
  JMenuItem filterItem;
  JMenuItem refreshItem;

  JMenu viewMenu;
  JMenu zoomMenu;
  JCheckBoxMenuItem zoom50Item;
  JCheckBoxMenuItem zoom100Item;
  JCheckBoxMenuItem zoom200Item;
  JCheckBoxMenuItem toolbarItem;
  JCheckBoxMenuItem statusBarItem;

  JMenu insertMenu;
  JMenuItem insertRowItem;
  JMenuItem insertColumnItem;
  JMenuItem insertSheetItem;
  JMenuItem insertChartItem;
  JMenuItem insertImageItem;
  JMenuItem insertHyperlinkItem;

  JMenu formatMenu;
  JMenuItem cellsItem;
  JMenu numberMenu;
  JMenuItem numberGeneralItem;
  JMenuItem numberCurrencyItem;
  JMenuItem numberDateItem;
  JMenuItem numberPercentItem;
  JMenu alignMenu;
  JMenuItem alignLeftItem;
  JMenuItem alignCenterItem;
  JMenuItem alignRightItem;
  JMenuItem alignTopItem;
  JMenuItem alignBottomItem;
  JMenu fontMenu;
  JMenuItem fontNameItem;
  JCheckBoxMenuItem boldItem;
  JCheckBoxMenuItem italicItem;
  JMenuItem fontSizeItem;
  JMenuItem fontColorItem;
  JMenuItem borderTopItem;
  JMenuItem borderBottomItem;
  JMenuItem borderNoneItem;

  JMenu windowMenu;
  JMenuItem newWindowItem;
  JMenuItem cascadeItem;

  JMenu helpMenu;
  JMenuItem helpTopicsItem;
  JMenuItem aboutItem;

  /**
   * Both listener fields hold the same actionComponent object, cast once to each interface in the
   * constructor.
   */
  ActionListener actionListener;
  ItemListener itemListener;

  /**
   * actionComponent must implement both ActionListener and ItemListener, or one of the casts below
   * throws ClassCastException before any menu is built.
   */
  MainMenuBar(MenuLabels labels, Component actionComponent,
              boolean fullVersion)
  {
    this.labels = labels;
    this.actionListener = (ActionListener)actionComponent;
    this.itemListener = (ItemListener)actionComponent;

    // Both initialisers run before the first label or key code is drawn by the factory methods
    // below.
    labels.initLabels();
    labels.initKeyCodes();

    // File Menu
    {
      fileMenu = createMenu();
      {
        newItem = createItem();
        fileMenu.add(newItem);

        // All six of these items are created in both versions. The File menu therefore always
        // draws 14 labels, and later menus get the same labels whichever branch runs; only which
        // items are added differs.
        openItem = createItem();
        saveItem = createItem();
        saveAsItem = createItem();
        printItem = createItem();
        reopenItem = createItem();
        closeItem = createItem();
        // The full version shows open, save, save-as and print. Otherwise only reopen and close
        // are shown, and the other four stay detached from any menu but still exist as fields.
        if (fullVersion)
        {
          fileMenu.add(openItem);
          fileMenu.add(saveItem);
          fileMenu.add(saveAsItem);

          fileMenu.add(printItem);
        }
        else
        {
          fileMenu.add(reopenItem);
          fileMenu.add(closeItem);
        }

        fileMenu.addSeparator();
        exitItem = createItem();
        fileMenu.add(exitItem);

        // The recent-files submenu is placed below the exit item, and its two items take the
        // labels that follow exitItem's.
        recentMenu = createMenu();
        {
          recentItemOne = createItem();
          recentItemTwo = createItem();
          recentMenu.add(recentItemOne);
          recentMenu.add(recentItemTwo);
        }
        fileMenu.add(recentMenu);

        pageSetupItem = createItem();

        fileMenu.add(pageSetupItem);
        fileMenu.addSeparator();

        propertiesItem = createItem();
        fileMenu.add(propertiesItem);
      }

      add(fileMenu);
    }

    // Edit Menu
    {
      editMenu = createMenu();

      {
        undoItem = createItem();
        redoItem = createItem();
        cutItem = createItem();
        copyItem = createItem();
        // Check items register the same action listener as plain items, so toggling one reaches
        // actionComponent as an ActionEvent.
        wrapTextItem = createCheckItem();

        editMenu.add(undoItem);
        editMenu.add(redoItem);
        editMenu.add(cutItem);
        editMenu.add(copyItem);
        editMenu.add(wrapTextItem);
        editMenu.addSeparator();

        // This check item sits between the first separator and pasteItem, so its label is drawn
        // after wrapTextItem's and before pasteItem's.
        gridItem = createCheckItem();
        editMenu.add(gridItem);

        pasteItem = createItem();
        editMenu.add(pasteItem);
        editMenu.addSeparator();

        deleteItem = createItem();
        editMenu.add(deleteItem);

        findMenu = createMenu();
        {
          findItem = createItem();
          replaceItem = createItem();

          findMenu.add(findItem);
          findMenu.add(replaceItem);
        }
        editMenu.add(findMenu);

        selectMenu = createMenu();
        {
          selectAllItem = createItem();
          selectRowItem = createItem();
          selectColumnItem = createItem();

          selectMenu.add(selectAllItem);
          selectMenu.add(selectRowItem);
          selectMenu.add(selectColumnItem);
        }
        editMenu.add(selectMenu);

        fillItem = createItem();
        editMenu.add(fillItem);

        clearItem = createItem();
        editMenu.add(clearItem);
        editMenu.addSeparator();

        sortItem = createItem();
        editMenu.add(sortItem);

        filterItem = createItem();
        editMenu.add(filterItem);

        refreshItem = createItem();
        editMenu.add(refreshItem);
      }

      add(editMenu);
    }

    // View Menu
    {

      viewMenu = createMenu();
      {
        zoomMenu = createMenu();
        {
          // Nothing here links the three zoom check items, such as a ButtonGroup, so selecting one
          // leaves the others unchanged.
          zoom50Item = createCheckItem();
          zoom100Item = createCheckItem();
          zoom200Item = createCheckItem();

          zoomMenu.add(zoom50Item);
          zoomMenu.add(zoom100Item);
          zoomMenu.add(zoom200Item);
        }
        viewMenu.add(zoomMenu);

        toolbarItem = createCheckItem();
        viewMenu.add(toolbarItem);

        statusBarItem = createCheckItem();
        viewMenu.add(statusBarItem);
      }
      add(viewMenu);
    }

    // Insert Menu
    {
      insertMenu = createMenu();
      {
        insertRowItem = createItem();
        insertColumnItem = createItem();
        insertSheetItem = createItem();
        insertChartItem = createItem();

        insertMenu.add(insertRowItem);
        insertMenu.add(insertColumnItem);
        insertMenu.add(insertSheetItem);
        insertMenu.add(insertChartItem);
        insertMenu.addSeparator();

        insertImageItem = createItem();
        insertHyperlinkItem = createItem();

        insertMenu.add(insertImageItem);
        insertMenu.add(insertHyperlinkItem);

        // entries that are not shown; created only to consume their labels
        createMenu();
        // Together with the createMenu call above, this block draws twelve labels. Adding or
        // removing any call shifts the label of every entry from the Format menu onward.
        createItem();
        createItem();
        createItem();
        createItem();
        createItem();
        createMenu();
        createMenu();
        createMenu();
        createMenu();
        createItem();
        createItem();
      }
      add(insertMenu);
    }

    // Format Menu
    {
      formatMenu = createMenu();
      {
        cellsItem = createItem();
        formatMenu.add(cellsItem);

        numberMenu = createMenu();
        {
          numberGeneralItem = createItem();
          numberCurrencyItem = createItem();
          numberDateItem = createItem();
          numberPercentItem = createItem();

          numberMenu.add(numberGeneralItem);
          numberMenu.add(numberCurrencyItem);
          numberMenu.add(numberDateItem);
          numberMenu.add(numberPercentItem);
        }
        formatMenu.add(numberMenu);

        alignMenu = createMenu();
        {
          alignLeftItem = createItem();
          alignCenterItem = createItem();
          alignRightItem = createItem();
          alignTopItem = createItem();
          alignBottomItem = createItem();

          alignMenu.add(alignLeftItem);
          alignMenu.add(alignCenterItem);
          alignMenu.add(alignRightItem);
          alignMenu.add(alignTopItem);
          alignMenu.add(alignBottomItem);
        }
        formatMenu.add(alignMenu);

        // The font submenu holds only the name and bold entries; size, italic and colour are added
        // straight to the Format menu after a separator.
        fontMenu = createMenu();
        {
          fontNameItem = createItem();
          fontMenu.add(fontNameItem);

          boldItem = createCheckItem();
          fontMenu.add(boldItem);
        }
        formatMenu.add(fontMenu);
        formatMenu.addSeparator();

        fontSizeItem = createItem();
        formatMenu.add(fontSizeItem);

        // Label order follows creation order, so italicItem takes the label after fontSizeItem's
        // even though boldItem sits in the submenu.
        italicItem = createCheckItem();
        formatMenu.add(italicItem);

        fontColorItem = createItem();
        formatMenu.add(fontColorItem);
        formatMenu.addSeparator();

        borderTopItem = createItem();
        formatMenu.add(borderTopItem);
        borderBottomItem = createItem();
        formatMenu.add(borderBottomItem);
        borderNoneItem = createItem();
        formatMenu.add(borderNoneItem);
      } // Create Format Menu

      add(formatMenu);
    }

    // Window Menu
    {
      // The Window menu is created after the Format menu, so its two items take the labels drawn
      // after borderNoneItem's.
      windowMenu = createMenu();
      {
        newWindowItem = createItem();
        windowMenu.add(newWindowItem);
        cascadeItem = createItem();
        windowMenu.add(cascadeItem);
      }
      add(windowMenu);
    }

    //Help Menu
    {
      helpMenu = createMenu();
      {
        // consumes the label of an entry that is not shown
        createItem();
        // This is the only entry added to the Help menu, and it takes the label after the skipped
        // one.
        aboutItem = createItem();
        helpMenu.add(aboutItem);
      }
      add(helpMenu);
    }

    // Menu Accelerator Keys
    {
      // Key codes are drawn in this fixed order, separate from label order. Thirteen are drawn in
      // either version: one here, two in the branch, one for page setup and nine for the edit and
      // cells items.
      newItem.setAccelerator(createAccelerator());

      // The two key codes drawn here go to openItem and saveAsItem in the full version, or to
      // reopenItem and closeItem otherwise. The same codes therefore bind to whichever pair is
      // shown, and saveItem and printItem get no shortcut.
      if (fullVersion)
      {
        openItem.setAccelerator(createAccelerator());
        saveAsItem.setAccelerator(createAccelerator());
      }
      else
      {
        reopenItem.setAccelerator(createAccelerator());
        closeItem.setAccelerator(createAccelerator());
      }
      pageSetupItem.setAccelerator(createAccelerator());

      undoItem.setAccelerator(createAccelerator());
      redoItem.setAccelerator(createAccelerator());
      cutItem.setAccelerator(createAccelerator());
      findItem.setAccelerator(createAccelerator());
      replaceItem.setAccelerator(createAccelerator());
      sortItem.setAccelerator(createAccelerator());
      filterItem.setAccelerator(createAccelerator());
      refreshItem.setAccelerator(createAccelerator());
      cellsItem.setAccelerator(createAccelerator());
    }
  }

  /**
   * Each call consumes one label, so the call order in the constructor decides the text. The
   * action listener is registered on the menu itself as well as on its items.
   */
  JMenu createMenu()
  {
    JMenu menu = new JMenu(labels.nextLabel());
    menu.addActionListener(actionListener);
    return menu;
  }

  /**
   * Plain item factory; consumes one label and attaches the shared action listener.
   */
  JMenuItem createItem()
  {
    JMenuItem item = new JMenuItem(labels.nextLabel());
    item.addActionListener(actionListener);
    return item;
  }

  /**
   * Consumes one label like createItem. The check state starts unselected, and changes reach the
   * component only through the action listener registered here.
   */
  JCheckBoxMenuItem createCheckItem()
  {
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(labels.nextLabel());
    item.addActionListener(actionListener);
    return item;
  }

  /**
   * Pairs the next key code with the Ctrl modifier. Each call advances the key code sequence, so
   * moving or removing a setAccelerator call shifts the key of every later shortcut.
   */
  KeyStroke createAccelerator()
  {
    return KeyStroke.getKeyStroke(labels.nextKeyCode(), Event.CTRL_MASK);
  }

}
