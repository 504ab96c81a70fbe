package com.mirafen;

import com.mirafen.sheet.ShapeDrawing;

/**
 * Represents a form control shape.
 */

public class FormControlShape extends ShapeObj {


	/**
	 * A check box
	 */
	public static final short CheckBox = (short)0x0B;

	/**
	 * A combined list
	 */
	public static final short CombBox = (short)0x14;

	/**
	 * A list box
	 */
	public static final short ListBox = (short)0x12;


	/**
	 * Specify the cell range for the  data list 
	 * for selection by the form control list box or combo box.
	 * 
	 * @param source
	 *     the cell range includes data list
	 */
	public void setCellRange(String source) {
		((ShapeDrawing)grObject.getShapeImpl()).setSourceRange(source);
	}

	/**
	 * Set the cell link for the form control.
	 *  
	 * @param link
	 *        cell link        
	 */
	public void setCellLink(String link) {
		((ShapeDrawing)grObject.getShapeImpl()).setLinkCell(link);
	}


	/**
	 * Retrieve text in the control
	 * 
	 * @return the text
	 */
	public String getText(){
		// Read from the shape implementation on each call; this wrapper keeps no copy of the text.
		return grObject.getShapeImpl().getText();
	}

	/**
	 * Set the text for the  control
	 * 
	 * @param text the text
	 */
	public void seText(String text){
		grObject.getShapeImpl().setText(text);
		// Flag 1 on the text box state is set after every text change made through this method.
		grObject.getShapeImpl().note.getState().setFlag(1);

	}

}
