/*
 * Stand-in for the host's Resource Explorer editor (id com.ti.rex.ccsplugin.rexEditor): a plain editor
 * that opens on any input and says that no Resource Explorer content is available here.
 */
package com.ti.ccstudio.ui.internal.editors;

import com.ti.ccstudio.ui.internal.CCStudioUIMessages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class ResourceExplorerEditor extends EditorPart {

  private Composite control;

  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    setSite(site);
    setInput(input);
    setPartName(CCStudioUIMessages.resourceExplorerEditor_title);
  }

  @Override
  public void createPartControl(Composite parent) {
    control = new Composite(parent, SWT.NONE);
    control.setLayout(new GridLayout());
    Label label = new Label(control, SWT.WRAP);
    label.setText(CCStudioUIMessages.resourceExplorerEditor_msg_unavailable);
    label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
  }

  @Override
  public void setFocus() {
    if (control != null && !control.isDisposed()) {
      control.setFocus();
    }
  }

  @Override
  public void doSave(IProgressMonitor monitor) {
    // the editor has no content to save (isDirty is false)
  }

  @Override
  public void doSaveAs() {
    // see doSave (isSaveAsAllowed is false)
  }

  @Override
  public boolean isDirty() {
    return false;
  }

  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }
}
