/*
 * Stand-in for the host's sash form page: a form page whose body is a horizontal sash form; the
 * subclass creates the page's parts (side by side) in it.
 */
package com.ti.ccstudio.ui.forms.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public abstract class AbstractSashFormPage extends FormPage {

  protected AbstractSashFormPage(FormEditor editor, String id, String title) {
    super(editor, id, title);
  }

  @Override
  protected void createFormContent(IManagedForm managedForm) {
    ScrolledForm form = managedForm.getForm();
    FormToolkit toolkit = managedForm.getToolkit();
    toolkit.decorateFormHeading(form.getForm());

    Composite body = form.getBody();
    GridLayout gl = new GridLayout();
    gl.marginWidth = 5;
    gl.marginHeight = 5;
    body.setLayout(gl);

    SashForm sash = new SashForm(body, SWT.HORIZONTAL);
    toolkit.adapt(sash, false, false);
    sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    createParts(managedForm, sash);
    form.reflow(true);
  }

  /** Creates the page's parts in the parent, a horizontal sash form (its visible children share it). */
  protected abstract void createParts(IManagedForm managedForm, Composite parent);
}
