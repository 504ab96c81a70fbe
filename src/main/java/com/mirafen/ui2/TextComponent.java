/*
 * Text view contract: read text, set selection and caret, replace text, report a dirty state,
 * register selection listeners, link another text component and return attached data.
 */
package com.mirafen.ui2;

 
public interface TextComponent extends ViewComponent {

    char charAt(int index);

    int getSelectionEnd();

    int getSelectionStart();

    String getText();

    void replaceSelection(String text);
    
    void select(int selectionStart, int selectionEnd);
    
    void setCaretPosition(int loc);

    void setTextIfChanged(String text);

    boolean isDirty();
    void addListener(SelectionListener handler);
    void removeListener(SelectionListener handler);

    void attach(TextComponent other);

    Object getData();

}
