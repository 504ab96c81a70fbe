/*
 * Subclass of ComponentBase that adds no members and inherits all its behavior.
 */
package com.mirafen.ui;

public class EditorBase extends com.mirafen.ui.ComponentBase
{
}
