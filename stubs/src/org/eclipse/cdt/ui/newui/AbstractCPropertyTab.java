/*
 * Stand-in for CDT's base class of property tabs (org.eclipse.cdt.ui): builds the tab's user area
 * (usercomp) and button column (buttoncomp) and turns the page's events into the tab's
 * performOK/performApply/performDefaults/updateData calls.
 */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractCPropertyTab implements ICPropertyTab {
  public static final String EMPTY_STR = ""; //$NON-NLS-1$

  /** The area where a tab creates its widgets; its parent has a two-column GridLayout. */
  protected Composite usercomp;
  /** The area for buttons on the right of usercomp. */
  protected Composite buttoncomp;
  /** The page hosting this tab. */
  public ICPropertyProvider page;
  /** Whether the tab is the one shown. */
  protected boolean visible;

  @Override
  public void createControls(Composite parent, ICPropertyProvider provider) {
    page = provider;
    createControls(parent);
  }

  /** Creates the tab's basic areas; subclasses add theirs after calling this. */
  protected void createControls(Composite parent) {
    parent.setLayout(new FillLayout());
    Composite userdata = new Composite(parent, SWT.NONE);
    userdata.setLayout(new GridLayout(2, false));

    usercomp = new Composite(userdata, SWT.NONE);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.widthHint = 150;
    usercomp.setLayoutData(gd);

    buttoncomp = new Composite(userdata, SWT.NONE);
    gd = new GridData(GridData.END);
    gd.widthHint = 1; // tabs without buttons keep the column narrow
    buttoncomp.setLayoutData(gd);
  }

  @Override
  public void handleTabEvent(int kind, Object data) {
    switch (kind) {
      case OK:
        if (canBeVisible()) performOK();
        break;
      case APPLY:
        if (canBeVisible()) performApply(page.getResDesc(), (ICResourceDescription) data);
        break;
      case CANCEL:
        if (canBeVisible()) performCancel();
        break;
      case DEFAULTS:
        // As in CDT: the tab re-reads the configuration, then resets it.
        if (canBeVisible()) {
          updateData(page.getResDesc());
          performDefaults();
        }
        break;
      case UPDATE:
        if (canBeVisible() && visible) updateData((ICResourceDescription) data);
        break;
      case VISIBLE:
        setVisible(canBeVisible() && data != null);
        break;
      case DISPOSE:
        dispose();
        break;
      default:
        break;
    }
  }

  @Override
  public boolean canBeVisible() {
    return true;
  }

  /** Shows or hides the tab; a shown tab reads the selected configuration. */
  public void setVisible(boolean visible) {
    this.visible = visible;
    if (visible) updateData(page.getResDesc());
  }

  public void dispose() {
  }

  /** Copies the tab's data from src to dst. */
  protected abstract void performApply(ICResourceDescription src, ICResourceDescription dst);

  protected abstract void performDefaults();

  /** Reads the tab's data from the given resource description into the controls. */
  protected abstract void updateData(ICResourceDescription cfg);

  protected abstract void updateButtons();

  protected void performOK() {
  }

  protected void performCancel() {
  }

  // Widget helpers --------------------------------------------------------------------------------

  protected void setupControl(Control c, int span, int mode) {
    if (span != 0) {
      GridData gd = new GridData(mode);
      gd.horizontalSpan = span;
      c.setLayoutData(gd);
    }
    c.setFont(c.getParent().getFont());
  }

  protected Label setupLabel(Composite c, String name, int span, int mode) {
    Label l = new Label(c, SWT.NONE);
    l.setText(name);
    setupControl(l, span, mode);
    return l;
  }

  protected Group setupGroup(Composite c, String name, int cols, int mode) {
    Group g = new Group(c, SWT.NONE);
    g.setText(name);
    g.setLayout(new GridLayout(cols, false));
    setupControl(g, 1, mode);
    return g;
  }

  protected Button setupCheck(Composite c, String name, int span, int mode) {
    Button b = new Button(c, SWT.CHECK);
    b.setText(name);
    setupControl(b, span, mode);
    b.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        checkPressed(e);
      }
    });
    return b;
  }

  /** Called when a check box made by setupCheck is pressed. */
  protected void checkPressed(SelectionEvent e) {
  }
}
