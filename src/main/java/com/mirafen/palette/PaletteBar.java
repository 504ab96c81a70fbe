/*
 * Lays out tool swatches and other widgets in a row and turns mouse and combo-box activity on them
 * into PaletteEvents. The bar registers itself as mouse listener on each added swatch and
 * component, and as item listener on combo boxes, so their input comes back through its handlers.
 * Hover and press are tracked in hoveredSwatch and pressed: a swatch fires only after being
 * entered, pressed and released in that order. Selection flags are changed by callers through
 * updateSwatches, not by the mouse handlers.
 */
package com.mirafen.palette;

import com.mirafen.View;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A bar with buttons and widgetries on it.
 */

public class PaletteBar extends JPanel implements ItemListener, MouseListener {
  /**
   * An array of widgets.
   */
  private JComponent[] components;

  /**
   * An array of selection candidates.
   */
  private ImageSwatch[] swatches;
  /**
   * Created on the first addPaletteListener call, and stays null while no listener is registered.
   */
  private Vector listeners;
  private ImageSwatch hoveredSwatch;
  /**
   * Index of the last entered swatch; it keeps its old value after the mouse leaves.
   */
  short hoverIndex;
  short hoverComponentIndex;
  private View view;
  boolean pressed;

  /**
   * tb and chb fix how many swatches and components can be added, and the indexes passed to the
   * add methods must be below them.
   */
  public PaletteBar(View view, short tb, short chb) {
    this.view = view;
    swatches = new ImageSwatch[tb];
    components = new JComponent[chb];
    setPreferredSize(new Dimension(28, 28));
    setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
  }

  public void addImageSwatch( Image image, short index, Color selectionColor ) throws IOException
    {
    ImageSwatch sw = new ImageSwatch(image);
    sw.setSelectionColor(selectionColor);
    swatches[index] = sw;
    sw.setPreferredSize(new Dimension(22, 22));
    add(sw);
    sw.addMouseListener(this);
  }

  public void addImageSwatchPlain( Image image, short index ) throws IOException {
    ImageSwatch sw = new ImageSwatch(image);
    swatches[index] = sw;
    sw.setPreferredSize(new Dimension(22, 22));
    add(sw);
    sw.addMouseListener(this);
  }

  public void addComponent( JComponent c, short index ) {
    components[index] = c;
    add(c);
    c.addMouseListener(this);
    if (c instanceof JComboBox) {
      ((JComboBox) c).addItemListener(this);
    }
  }

  /**
   * Spacers are flat, are not put in the swatch array and get no mouse listener, so they never
   * highlight or fire.
   */
  public void addSpacers( int m ) throws IOException {
    for (int i = 1; i <= m; i++) {
      ImageSwatch sw = new ImageSwatch(null);
      sw.setPreferredSize(new Dimension(14, 22));
      sw.setFlat(true);
      add(sw);
    }
  }

  @Override
  public void paint( Graphics g ) {
    super.paint(g);
  }

  @Override
  public Insets getInsets() {
    Insets i = super.getInsets();
    // Adds a margin of 3 pixels above and below and 5 on each side to the panel's own insets.
    return new Insets(i.top + 3, i.left + 5, i.bottom + 3, i.right + 5);
  }

  /**
   * Fired when the mouse clicks a tool button.
   */
  @Override
  public void mouseClicked( MouseEvent e ) {
  }

  /**
   * Fired when the mouse presses a tool button.
   */
  @Override
  public void mousePressed( MouseEvent e ) {
    if (!(e.getSource() instanceof ImageSwatch)) {
      return;
    }

    ImageSwatch sw = (ImageSwatch) e.getSource();
    // A press on a swatch other than the one last entered is ignored.
    if (sw != hoveredSwatch) {
      return;
    }
    sw.setState( (short) 2 );
    pressed = true;
  }

  @Override
  public void mouseReleased( MouseEvent e ) {
    // not a tool button
    if (!(e.getSource() instanceof ImageSwatch)) {
      return;
    }
    // Without a matching press, such as one cancelled by leaving the swatch, a release does
    // nothing.
    if (!pressed) {
      return;
    }
    ImageSwatch sw = (ImageSwatch) e.getSource();
    if (sw == hoveredSwatch) {
      if( !sw.isSelected() ) {
        sw.setState( (short) 1 );
      }

      // Reports the swatch's current selected flag; this handler does not change it.
      for (short i = 0; i < swatches.length; i++) {
        if (sw == swatches[i]) {
          fireSelection(i, sw.isSelected());
          break;
        }
      }
    }
    pressed = false;
  }

  @Override
  public void mouseEntered( MouseEvent e ) {
    if (e.getSource() instanceof ImageSwatch) {
      hoveredSwatch = (ImageSwatch) e.getSource();
      if( !hoveredSwatch.isSelected() ) {
        hoveredSwatch.setState( (short) 1 );
      }

      for (short i = 0; i < swatches.length; i++) {
        if (hoveredSwatch == swatches[i]) {
          hoverIndex = i;
          break;
        }

      }
    } else {
      // Non-swatch sources only update hoverComponentIndex, and if the component is not in the
      // array the old value stays.
      Component c = (Component) e.getSource();
      for (short i = 0; i < components.length; i++) {
        if (c == components[i]) {
          hoverComponentIndex = i;
          break;
        }

      }
    }
  }

  @Override
  public void mouseExited( MouseEvent e ) {
    if (e.getSource() instanceof ImageSwatch) {
      hoveredSwatch = null;
      ImageSwatch sw = (ImageSwatch) e.getSource();
      if( !sw.isSelected() ) {
        sw.setState( (short) 0 );
      }

      pressed = false;
    }
    // Runs for every source, so leaving any widget sets the status text to message 32.
    setParentState(32);
  }

  /**
   * With selected and clearOthers both true, every other selected swatch is cleared, giving
   * one-at-a-time selection; with selected false, only idx changes. It reads every slot, so each
   * index below the constructor's count needs a swatch.
   */
  public void updateSwatches( int idx, boolean selected, boolean clearOthers ) {
    for (short i = 0; i < swatches.length; i++) {
      if (selected && swatches[i].isSelected() && i != idx) {
        if (clearOthers) {
          {
            swatches[i].setSelected( false );
            swatches[i].setState( (short) 0 );
          }

        }
      } else if (i == idx) {
        {
          swatches[i].setSelected( selected );
          // A deselected swatch falls back to the hover look if the pointer is still over it, and
          // to state 0 otherwise.
          swatches[i].setState( selected ? (short) 2 : ((swatches[i] == hoveredSwatch) ? (short) 1 : (short) 0));
        }

      }
    }
  }

  public void selectComboItem( short idx, String tx ) {
    JComboBox cb = (JComboBox) components[idx];
    for (int i = 0; i < cb.getItemCount(); i++) {
      if (cb.getItemAt(i).equals(tx)) {
        if (cb.getSelectedIndex() != i) {
          // Detaching the listener keeps this programmatic change from coming back as a
          // comboSelectionChanged event.
          cb.removeItemListener( this );
          cb.setSelectedIndex( i );
          cb.addItemListener( this );
        }
        break;
      }
    }
  }

  public void setParentState( int state ) {
    com.mirafen.designer.DesignerPanel spv = (com.mirafen.designer.DesignerPanel) view.getParent();
    // Message 31 shows the designer panel's own statusMessage when it has one; any other number is
    // looked up in ResourceStrings.
    spv.statusBar.setMessage( state == 31 ? spv.statusMessage != null ? spv.statusMessage : ResourceStrings.getString( state ) : ResourceStrings.getString( state ));
  }
    
	public ImageSwatch getSwatch( int idx ) {
		return swatches[ idx ];
	}
	public JComponent getPaletteComponent( int idx ) {
		return components[ idx ];
	}
	@Override
	public void itemStateChanged( ItemEvent event ) {
		Object s = event.getSource();
		// Only combo boxes get this listener, so the cast holds; a source that is not in
		// components fires nothing.
		JComboBox comp = (JComboBox)s;
		for( short i=0; i< components.length; i++)
			if( s == components[i] ) {
				String tx = (String)comp.getSelectedItem();
				// A null selection, as in an empty combo box, is not reported.
				if(tx != null )
					fireComboSelection( i, tx );
				break;
			}
	}

    public void addPaletteListener( PaletteListener paletteListener ){
		if( listeners==null )
			listeners = new Vector(1);
    	listeners.addElement( paletteListener );
    }
	private void fireSelection( short idx, boolean pressed ) {
		if( listeners==null )
			return;

		PaletteEvent pe = new PaletteEvent( this, idx, pressed );
		for( int i=0; i<listeners.size(); i++ )
			((PaletteListener)listeners.elementAt( i )).selectionChanged( pe );
	}
	private void fireComboSelection( short idx, String sel ) {
		if( listeners==null )
			return;

		PaletteEvent pe = new PaletteEvent( this, idx, sel );
		for( int i=0; i<listeners.size(); i++ )
			((PaletteListener)listeners.elementAt( i )).comboSelectionChanged( pe );
	}

  @Override
  public void requestFocus() {  }
}
