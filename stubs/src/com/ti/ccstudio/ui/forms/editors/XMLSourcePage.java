/*
 * Stand-in for the host's XML source page: the text editor page of a form editor, editing the text of
 * the editor's file. The form pages write into the same document, so saving this page saves all.
 */
package com.ti.ccstudio.ui.forms.editors;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.ide.IDE;

public class XMLSourcePage extends TextEditor implements IFormPage {

  private final String id;

  private FormEditor editor;

  private int index = -1;

  private boolean active;

  private Control partControl;

  public XMLSourcePage(FormEditor editor, String id) {
    this.editor = editor;
    this.id = id;
  }

  @Override
  public void createPartControl(Composite parent) {
    super.createPartControl(parent);
    Control[] children = parent.getChildren();
    partControl = children.length > 0 ? children[children.length - 1] : null;
  }

  @Override
  public void initialize(FormEditor formEditor) {
    this.editor = formEditor;
  }

  @Override
  public FormEditor getEditor() {
    return editor;
  }

  @Override
  public IManagedForm getManagedForm() {
    // a text page has no form
    return null;
  }

  @Override
  public void setActive(boolean active) {
    this.active = active;
  }

  @Override
  public boolean isActive() {
    return active;
  }

  @Override
  public boolean canLeaveThePage() {
    return true;
  }

  @Override
  public Control getPartControl() {
    return partControl;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public int getIndex() {
    return index;
  }

  @Override
  public void setIndex(int index) {
    this.index = index;
  }

  @Override
  public boolean isEditor() {
    return true;
  }

  @Override
  public boolean selectReveal(Object object) {
    if (object instanceof IMarker) {
      IDE.gotoMarker(this, (IMarker) object);
      return true;
    }
    return false;
  }
}
