/*
 * Stand-in for CDT's combo field editor of enumerated build options (org.eclipse.cdt.managedbuilder.ui):
 * a label and a read-only combo of the option's value names; the chosen name is stored.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class BuildOptionComboFieldEditor extends FieldEditor {
  private Combo optionSelector;
  private String[] options = new String[0];
  private String selected;

  /**
   * @param name the preference name of the option
   * @param label the label text
   * @param opts the value names offered
   * @param sel the name selected initially
   * @param parent the parent of the controls (null: the controls are made later)
   */
  public BuildOptionComboFieldEditor(String name, String label, String[] opts, String sel, Composite parent) {
    init(name, label);
    options = opts != null ? opts : new String[0];
    selected = sel;
    createControl(parent);
  }

  public BuildOptionComboFieldEditor(String name, String label, String tooltip, String contextId, String[] opts,
      String sel, Composite parent) {
    this(name, label, opts, sel, parent);
    setToolTip(tooltip);
    if (contextId != null && !contextId.isEmpty() && optionSelector != null) {
      PlatformUI.getWorkbench().getHelpSystem().setHelp(optionSelector, contextId);
    }
  }

  public void setToolTip(String tooltip) {
    if (optionSelector != null) optionSelector.setToolTipText(tooltip);
    Control label = getLabelControl();
    if (label != null) label.setToolTipText(tooltip);
  }

  public String getToolTipText() {
    return optionSelector != null ? optionSelector.getToolTipText() : null;
  }

  public Combo getComboControl() {
    return optionSelector;
  }

  public String[] getOptions() {
    return options;
  }

  /** Replaces the value names offered (the combo is refilled, keeping the selected name if offered). */
  public void setOptions(String[] opts) {
    options = opts != null ? opts : new String[0];
    if (optionSelector != null && !optionSelector.isDisposed()) {
      optionSelector.setItems(options);
      int index = selected != null ? optionSelector.indexOf(selected) : -1;
      if (index >= 0) optionSelector.select(index);
    }
  }

  /** The selected value name. */
  public String getSelection() {
    return selected;
  }

  @Override
  public int getNumberOfControls() {
    return 2;
  }

  @Override
  protected void adjustForNumColumns(int numColumns) {
    if (optionSelector != null) ((GridData) optionSelector.getLayoutData()).horizontalSpan = Math.max(1, numColumns - 1);
  }

  @Override
  protected void doFillIntoGrid(Composite parent, int numColumns) {
    Control label = getLabelControl(parent);
    label.setLayoutData(new GridData());

    optionSelector = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = Math.max(1, numColumns - 1);
    optionSelector.setLayoutData(gd);
    optionSelector.setFont(parent.getFont());
    optionSelector.setItems(options);
    int index = selected != null ? optionSelector.indexOf(selected) : -1;
    if (index >= 0) optionSelector.select(index);
    optionSelector.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        int i = optionSelector.getSelectionIndex();
        if (i < 0) return;
        String oldValue = selected;
        selected = optionSelector.getItem(i);
        setPresentsDefaultValue(false);
        fireValueChanged(VALUE, oldValue, selected);
      }
    });
  }

  @Override
  protected void doLoad() {
    select(getPreferenceStore().getString(getPreferenceName()));
  }

  @Override
  protected void doLoadDefault() {
    select(getPreferenceStore().getDefaultString(getPreferenceName()));
  }

  /** Shows the given name, else the first one. */
  private void select(String name) {
    if (optionSelector == null) return;
    optionSelector.setItems(options);
    int index = name != null ? optionSelector.indexOf(name) : -1;
    if (index < 0 && optionSelector.getItemCount() > 0) index = 0;
    if (index >= 0) {
      optionSelector.select(index);
      selected = optionSelector.getItem(index);
    }
  }

  @Override
  protected void doStore() {
    if (selected != null) getPreferenceStore().setValue(getPreferenceName(), selected);
  }

  @Override
  public void setEnabled(boolean enabled, Composite parent) {
    super.setEnabled(enabled, parent);
    if (optionSelector != null) optionSelector.setEnabled(enabled);
  }
}
