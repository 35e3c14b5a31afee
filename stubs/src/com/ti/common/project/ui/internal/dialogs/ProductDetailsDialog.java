/*
 * Stand-in for the host's product details dialog: shows an installed product's name, identifier,
 * version, location, resource locations and the build variables it contributes.
 */
package com.ti.common.project.ui.internal.dialogs;

import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a product's name, id, version and location as read-only text fields, and its resource
 * locations and contributed macro names as lists, in a resizable two-column dialog whose single
 * Close button returns OK.
 */
public class ProductDetailsDialog extends Dialog {

  private final IProduct product;

  public ProductDetailsDialog(Shell parentShell, IProduct product) {
    super(parentShell);
    this.product = product;
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(CommonProjectUIMessages.productDetailsDialog_title);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    GridLayout gl = (GridLayout) area.getLayout();
    gl.numColumns = 2;

    addField(area, CommonProjectUIMessages.productDetailsDialog_lbl_name, product.getType().getName());
    addField(area, CommonProjectUIMessages.productDetailsDialog_lbl_id, product.getType().getId());
    addField(area, CommonProjectUIMessages.productDetailsDialog_lbl_version, product.getVersion().toDisplayString());
    IPath location = product.getLocation();
    addField(area, CommonProjectUIMessages.productDetailsDialog_lbl_location,
        location != null ? location.toOSString() : CommonProjectUIMessages.productDetailsDialog_none);

    java.util.List<String> resourceLocations = new java.util.ArrayList<>();
    for (IPath path : product.getResourceLocations()) {
      resourceLocations.add(path.toOSString());
    }
    addList(area, CommonProjectUIMessages.productDetailsDialog_lbl_resourceLocations, resourceLocations);
    addList(area, CommonProjectUIMessages.productDetailsDialog_lbl_macros, product.getContributedMacroNames());
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
  }

  private static void addField(Composite parent, String label, String value) {
    Label lbl = new Label(parent, SWT.NONE);
    lbl.setText(label);
    Text txt = new Text(parent, SWT.READ_ONLY | SWT.BORDER);
    txt.setText(value != null ? value : ""); //$NON-NLS-1$
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.widthHint = 350;
    txt.setLayoutData(gd);
  }

  private static void addList(Composite parent, String label, Collection<String> values) {
    Label lbl = new Label(parent, SWT.NONE);
    lbl.setText(label);
    lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
    List list = new List(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    if (values == null || values.isEmpty()) {
      list.add(CommonProjectUIMessages.productDetailsDialog_none);
    } else {
      for (String value : values) {
        list.add(value);
      }
    }
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    // The list is two to six rows tall: nine macro names give six rows with a scroll bar, while an
    // empty collection gives the single none entry in two rows.
    gd.heightHint = list.getItemHeight() * Math.min(6, Math.max(2, list.getItemCount()));
    list.setLayoutData(gd);
  }
}
