/*
 * Stand-in for CDT's list field editor of list-valued build options (org.eclipse.cdt.managedbuilder.ui:
 * include paths, symbols, libraries, string lists): a list with Add, Remove, Up and Down; the
 * entries are stored ';'-joined. A change of the entries is reported as a VALUE change.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.Arrays;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class BuildOptionListFieldEditor extends ListEditor {
  private String[] lastItems = new String[0];

  public BuildOptionListFieldEditor(String name, String labelText, Composite parent) {
    super(name, labelText, parent);
  }

  @Override
  protected String createList(String[] items) {
    return ToolSettingsPrefStore.listToString(items);
  }

  @Override
  protected String[] parseString(String stringList) {
    return ToolSettingsPrefStore.parseString(stringList);
  }

  /** Asks for a new entry; null when cancelled or empty. */
  @Override
  protected String getNewInputObject() {
    InputDialog dialog = new InputDialog(getShell(), getLabelText(), getLabelText(), "", null); //$NON-NLS-1$
    if (dialog.open() != Window.OK) return null;
    String value = dialog.getValue().trim();
    return value.isEmpty() ? null : value;
  }

  @Override
  protected void doLoad() {
    if (getList() != null) getList().removeAll(); // ListEditor.doLoad appends to what is shown
    super.doLoad();
    rememberItems();
  }

  @Override
  protected void doLoadDefault() {
    super.doLoadDefault();
    rememberItems();
  }

  private void rememberItems() {
    List list = getList();
    lastItems = list != null ? list.getItems() : new String[0];
  }

  @Override
  protected void selectionChanged() {
    super.selectionChanged();
    List list = getList();
    if (list == null) return;
    if (lastItems == null) lastItems = new String[0]; // called from the super constructor, before the field's initializer
    String[] items = list.getItems();
    if (!Arrays.equals(items, lastItems)) {
      String oldValue = createList(lastItems);
      lastItems = items;
      fireValueChanged(VALUE, oldValue, createList(items));
    }
  }
}
