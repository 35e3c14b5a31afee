/*
 * Stand-in for CDT's tool-settings page base (org.eclipse.cdt.managedbuilder.ui): a field-editor
 * page over the tool-settings store. Given an option holder and category, it shows one field
 * editor per option of that category: the custom editor contributed to
 * org.eclipse.cdt.managedbuilder.ui.buildDefinitionsUI (element "fieldEditor", attributes "id" and
 * "class") when the option's build definition names a field-editor id, else a standard editor
 * (check box, text, combo of the enumerated names, list). A changed value goes into the option at
 * once, as in CDT; the property page's OK saves the project.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractToolSettingUI extends FieldEditorPreferencePage {
  public static final String FIELD_EDITOR_EXTENSION_POINT_ID = "org.eclipse.cdt.managedbuilder.ui.buildDefinitionsUI"; //$NON-NLS-1$
  private static final String FIELD_EDITOR_ELEMENT = "fieldEditor"; //$NON-NLS-1$

  /** The build settings of the resource the page edits. */
  protected IResourceInfo fInfo;
  /** The holder of the options shown, or null when a subclass shows its own editors. */
  protected IHoldsOptions fHolder;
  /** The category of the options shown (the holder itself for a tool's own options). */
  protected IOptionCategory fCategory;

  private boolean dirty = false;
  private boolean loading = false;
  private final List<FieldEditor> editors = new ArrayList<>();

  protected AbstractToolSettingUI(IResourceInfo info) {
    this(info, GRID);
  }

  protected AbstractToolSettingUI(IResourceInfo info, int style) {
    super(style);
    noDefaultAndApplyButton();
    fInfo = info;
  }

  /** A page showing the options of the category held by the holder. */
  protected AbstractToolSettingUI(IResourceInfo info, IHoldsOptions holder, IOptionCategory category) {
    this(info, GRID);
    fHolder = holder;
    fCategory = category;
  }

  /** The store the field editors read and write. */
  protected ToolSettingsPrefStore getToolSettingsPrefStore() {
    return ToolSettingsPrefStore.getDefault();
  }

  @Override
  protected IPreferenceStore doGetPreferenceStore() {
    return getToolSettingsPrefStore();
  }

  /** Points the (shared) store at this page's holder and category. */
  protected void selectInStore() {
    if (fHolder != null) getToolSettingsPrefStore().setSelection(fInfo, new ToolListElement(fHolder, fCategory), fCategory);
  }

  @Override
  protected void createFieldEditors() {
    setPreferenceStore(getToolSettingsPrefStore());
    if (fHolder == null) return;
    selectInStore();
    Composite parent = getFieldEditorParent();
    for (IOption option : getShownOptions()) {
      FieldEditor editor = createFieldEditor(option, ToolSettingsPrefStore.getOptionId(option, fHolder), parent);
      if (editor != null) addField(editor);
    }
  }

  /** The holder's options of the page's category, in the holder's order. */
  protected List<IOption> getShownOptions() {
    List<IOption> shown = new ArrayList<>();
    if (fHolder == null) return shown;
    for (IOption option : fHolder.getOptions()) {
      IOptionCategory category = option.getCategory();
      if (fCategory == null || sameCategory(category, fCategory) || (category == null && fCategory == fHolder)) {
        shown.add(option);
      }
    }
    return shown;
  }

  /**
   * Whether two categories are the same; a tool's own options may report the tool they are
   * inherited from (the tool of the build definitions) as their category.
   */
  private static boolean sameCategory(IOptionCategory a, IOptionCategory b) {
    if (a == b) return true;
    if (!(a instanceof ITool) || !(b instanceof ITool)) return false;
    for (ITool t = (ITool) a; t != null; t = t.getSuperClass()) {
      if (t == b) return true;
    }
    for (ITool t = (ITool) b; t != null; t = t.getSuperClass()) {
      if (t == a) return true;
    }
    return false;
  }

  /** Creates the editor of an option, named by the option's store name, in parent. */
  protected FieldEditor createFieldEditor(IOption option, String name, Composite parent) {
    String label = option.getName();
    String tip = option.getToolTip();
    String editorId = option.getFieldEditorId();
    if (editorId != null && !editorId.isEmpty()) {
      FieldEditor custom = createCustomFieldEditor(editorId);
      if (custom != null) {
        ICustomBuildOptionEditor customEditor = (ICustomBuildOptionEditor) custom;
        if (customEditor.init(option, option.getFieldEditorExtraArgument(), name, parent)) {
          Control[] sources = customEditor.getToolTipSources();
          if (sources != null && tip != null) {
            for (Control control : sources) {
              if (control != null) control.setToolTipText(tip);
            }
          }
          return custom;
        }
      }
    }

    int type;
    try {
      type = option.getValueType();
    } catch (BuildException e) {
      Platform.getLog(AbstractToolSettingUI.class).error("No value type for the option " + option.getId(), e); //$NON-NLS-1$
      return null;
    }
    switch (type) {
      case IOption.BOOLEAN: {
        BooleanFieldEditor editor = new BooleanFieldEditor(name, label, parent);
        if (tip != null) editor.getDescriptionControl(parent).setToolTipText(tip);
        return editor;
      }
      case IOption.ENUMERATED: {
        String[] names = option.getApplicableValues();
        String selected = null;
        try {
          selected = option.getEnumName(option.getStringValue());
        } catch (BuildException e) {
          // none selected: the first name is shown
        }
        return new BuildOptionComboFieldEditor(name, label, tip, "", names, selected, parent); //$NON-NLS-1$
      }
      case IOption.STRING: {
        StringFieldEditor editor = new StringFieldEditor(name, label, parent);
        if (tip != null) {
          editor.getLabelControl(parent).setToolTipText(tip);
          editor.getTextControl(parent).setToolTipText(tip);
        }
        return editor;
      }
      default: {
        BuildOptionListFieldEditor editor = new BuildOptionListFieldEditor(name, label, parent);
        if (tip != null) editor.getLabelControl(parent).setToolTipText(tip);
        return editor;
      }
    }
  }

  /** A new instance of the field editor contributed under the id, or null. */
  public static FieldEditor createCustomFieldEditor(String editorId) {
    for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(FIELD_EDITOR_EXTENSION_POINT_ID)) {
      if (!FIELD_EDITOR_ELEMENT.equals(element.getName()) || !editorId.equals(element.getAttribute("id"))) continue; //$NON-NLS-1$
      try {
        Object editor = element.createExecutableExtension("class"); //$NON-NLS-1$
        if (editor instanceof FieldEditor && editor instanceof ICustomBuildOptionEditor) return (FieldEditor) editor;
        Platform.getLog(AbstractToolSettingUI.class).error("The field editor " + editorId //$NON-NLS-1$
            + " is not a FieldEditor implementing ICustomBuildOptionEditor", null); //$NON-NLS-1$
      } catch (CoreException e) {
        Platform.getLog(AbstractToolSettingUI.class).log(e.getStatus());
      }
      return null;
    }
    return null;
  }

  @Override
  protected void addField(FieldEditor editor) {
    editors.add(editor);
    super.addField(editor);
  }

  /** The page's field editors. */
  protected List<FieldEditor> getFieldEditors() {
    return editors;
  }

  @Override
  protected void initialize() {
    loading = true;
    try {
      super.initialize();
    } finally {
      loading = false;
    }
  }

  /** A changed value is written into the option at once. */
  @Override
  public void propertyChange(PropertyChangeEvent event) {
    super.propertyChange(event);
    if (loading || !FieldEditor.VALUE.equals(event.getProperty())) return;
    setDirty(true);
    if (event.getSource() instanceof FieldEditor) {
      FieldEditor editor = (FieldEditor) event.getSource();
      if (editor.isValid()) {
        selectInStore();
        editor.store();
      }
    }
  }

  public void setDirty(boolean b) {
    dirty = b;
  }

  public boolean isDirty() {
    return dirty;
  }

  /** Writes every editor's value into the options. */
  public void storeSettings() {
    selectInStore();
    super.performOk();
  }

  /** Values are written as they change; OK has nothing left to write. */
  @Override
  public boolean performOk() {
    setDirty(false);
    return true;
  }

  /** Shows the options' defaults and gives them back to the options. */
  @Override
  protected void performDefaults() {
    selectInStore();
    for (FieldEditor editor : editors) {
      editor.loadDefault();
      editor.store();
    }
    setDirty(true);
    super.performDefaults();
  }

  /**
   * Copies the values of the page's options from one resource's build settings to another's (the
   * option holder of the same kind in dst, found by id or by the tool it derives from).
   */
  public void performApply(IResourceInfo src, IResourceInfo dst) {
    if (fHolder == null || src == null || dst == null || src == dst) return;
    ITool target = null;
    for (ITool tool : dst.getTools()) {
      if (sameKind(tool, fHolder)) target = tool;
    }
    if (target == null) return;
    for (IOption option : getShownOptions()) {
      IOption to = findOption(target, ToolSettingsPrefStore.getOptionId(option, fHolder));
      if (to == null) continue;
      try {
        switch (option.getValueType()) {
          case IOption.BOOLEAN:
            dst.setOption(target, to, option.getBooleanValue());
            break;
          case IOption.ENUMERATED:
          case IOption.STRING:
            dst.setOption(target, to, option.getStringValue());
            break;
          default:
            dst.setOption(target, to, option.getStringListValue());
            break;
        }
      } catch (BuildException e) {
        Platform.getLog(AbstractToolSettingUI.class).error("Cannot copy the option " + option.getId(), e); //$NON-NLS-1$
      }
    }
  }

  private static boolean sameKind(ITool tool, IHoldsOptions holder) {
    if (tool == holder || tool.getId().equals(holder.getId())) return true;
    ITool base = holder instanceof ITool ? ((ITool) holder).getSuperClass() : null;
    return base != null && tool.getSuperClass() != null && base.getId().equals(tool.getSuperClass().getId());
  }

  private static IOption findOption(IHoldsOptions holder, String id) {
    for (IOption option : holder.getOptions()) {
      if (id.equals(ToolSettingsPrefStore.getOptionId(option, holder))) return option;
    }
    return null;
  }

  /** True when the page shows the given holder's category. */
  public boolean isFor(Object holder, Object category) {
    return holder == fHolder && category == fCategory;
  }

  /** Refreshes the editors from the options. */
  public void updateFields() {
    setValues();
  }

  /** Reloads every editor from the options (after the options changed elsewhere). */
  public void setValues() {
    selectInStore();
    loading = true;
    try {
      for (FieldEditor editor : editors) editor.load();
    } finally {
      loading = false;
    }
  }
}
