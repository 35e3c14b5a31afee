/*
 * Stand-in for the host's form editor base: a multi-page forms editor (org.eclipse.ui.forms) whose
 * subclasses add form pages and a source page over the same file.
 */
package com.ti.ccstudio.ui.forms.editors;

import org.eclipse.ui.forms.editor.FormEditor;

public abstract class AbstractFormEditor extends FormEditor {

  protected AbstractFormEditor() {
  }
}
