/*
 * Stand-in for CDT's tool-settings preference store (org.eclipse.cdt.managedbuilder.ui): an
 * IPreferenceStore over the options of the selected tool (or option holder) in the selected
 * resource's build settings. A name is an option's id (the id of the option a local override
 * replaces, so a name stays valid after the value is set); a tool's id names its command, the id
 * plus COMMAND_LINE_SUFFIX its command-line pattern, and ALL_OPTIONS_ID the tool's flags. Values
 * are read from and written into the managed-build model; list values are ';'-joined, enumerated
 * values are shown by name.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.Collection;
import java.util.Objects;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class ToolSettingsPrefStore implements IPreferenceStore {
  public static final String DEFAULT_SEPERATOR = ";"; //$NON-NLS-1$
  public static final String ALL_OPTIONS_ID = ""; //$NON-NLS-1$
  public static final String COMMAND_LINE_SUFFIX = "org.eclipse.commandLinePatternId"; //$NON-NLS-1$
  private static final String EMPTY_STRING = ""; //$NON-NLS-1$

  private static ToolSettingsPrefStore store;

  private IResourceInfo rcInfo;
  private IOptionCategory optCategory;
  private ToolListElement selectedElement;
  private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<>();
  private boolean dirtyFlag;

  public static ToolSettingsPrefStore getDefault() {
    if (store == null) store = new ToolSettingsPrefStore();
    return store;
  }

  /** Selects the tool or option holder whose options the store shows, in the given resource's settings. */
  public void setSelection(ICResourceDescription rd, ToolListElement element, IOptionCategory category) {
    selectedElement = element;
    optCategory = category;
    rcInfo = resourceInfo(rd, element);
  }

  /** Selects as above, with the resource's build settings given directly (used by AbstractToolSettingUI). */
  public void setSelection(IResourceInfo info, ToolListElement element, IOptionCategory category) {
    selectedElement = element;
    optCategory = category;
    rcInfo = info != null ? info : resourceInfo(null, element);
  }

  private static IResourceInfo resourceInfo(ICResourceDescription rd, ToolListElement element) {
    if (rd != null && rd.getConfiguration() != null) {
      IConfiguration cfg = ManagedBuildManager.getConfigurationForDescription(rd.getConfiguration());
      if (cfg != null) {
        IPath path = rd.getPath();
        IResourceInfo info = path == null || path.isEmpty() ? null : cfg.getResourceInfo(path, false);
        return info != null ? info : cfg.getRootFolderInfo();
      }
    }
    ITool tool = element != null ? element.getTool() : null;
    return tool != null ? tool.getParentResourceInfo() : null;
  }

  public IConfiguration getSelectedConfig() {
    return rcInfo != null ? rcInfo.getParent() : null;
  }

  private IHoldsOptions getHolder() {
    if (selectedElement == null) return null;
    IHoldsOptions holder = selectedElement.getHoldOptions();
    return holder != null ? holder : selectedElement.getTool();
  }

  /** The selected tool when the selection is the tool itself (not one of its categories). */
  private ITool getSelectedToolCategory() {
    IHoldsOptions holder = getHolder();
    return holder instanceof ITool && (optCategory == null || optCategory == holder) ? (ITool) holder : null;
  }

  /**
   * The name under which an option of a holder is kept in this store: the id of the option it
   * stands for, skipping local overrides held by the holder itself.
   */
  public static String getOptionId(IOption option, IHoldsOptions holder) {
    IOption o = option;
    while (o.getOptionHolder() == holder && o.getSuperClass() != null) o = o.getSuperClass();
    return o.getId();
  }

  /** The selected holder's option of that name as {holder, option}, or null. */
  public Object[] getOption(String id) {
    IHoldsOptions holder = getHolder();
    if (holder == null || id == null) return null;
    IOption[] options = holder.getOptions();
    for (IOption option : options) {
      if (id.equals(getOptionId(option, holder))) return new Object[] { holder, option };
    }
    for (IOption option : options) {
      for (IOption o = option; o != null; o = o.getSuperClass()) {
        if (id.equals(o.getId())) return new Object[] { holder, option };
      }
    }
    return null;
  }

  /** The option's value; an enumerated value is given by name. */
  protected Object getOptionValue(String name) {
    Object[] option = getOption(name);
    if (option == null) return null;
    IOption opt = (IOption) option[1];
    return byEnumName(opt, opt.getValue());
  }

  /** The value, or for an enumerated option the name of the value. */
  private static Object byEnumName(IOption opt, Object val) {
    try {
      if (opt.getValueType() == IOption.ENUMERATED && val instanceof String) {
        String enumName = opt.getEnumName((String) val);
        if (enumName != null) val = enumName;
      }
    } catch (BuildException e) {
      // the value as it is
    }
    return val;
  }

  @Override
  public boolean contains(String name) {
    ITool tool = getSelectedToolCategory();
    if (tool != null && (tool.getId().equals(name) || (tool.getId() + COMMAND_LINE_SUFFIX).equals(name)
        || ALL_OPTIONS_ID.equals(name))) {
      return true;
    }
    return getOption(name) != null;
  }

  @Override
  public String getString(String name) {
    ITool tool = getSelectedToolCategory();
    if (tool != null) {
      if (tool.getId().equals(name)) return nonNull(tool.getToolCommand());
      if ((tool.getId() + COMMAND_LINE_SUFFIX).equals(name)) return nonNull(tool.getCommandLinePattern());
      if (ALL_OPTIONS_ID.equals(name)) return getToolFlags(tool);
    }
    return toStoreString(getOptionValue(name));
  }

  private static String toStoreString(Object val) {
    if (val instanceof String) return (String) val;
    if (val instanceof Collection) return listToString(((Collection<?>) val).stream().map(String::valueOf).toArray(String[]::new));
    if (val instanceof String[]) return listToString((String[]) val);
    if (val instanceof Boolean) return val.toString();
    return EMPTY_STRING;
  }

  /** The flags the tool's options give, as on its command line. */
  private static String getToolFlags(ITool tool) {
    try {
      return nonNull(tool.getToolFlags());
    } catch (BuildException e) {
      return EMPTY_STRING;
    }
  }

  @Override
  public boolean getBoolean(String name) {
    Object val = getOptionValue(name);
    if (val instanceof Boolean) return (Boolean) val;
    if (val instanceof String) return Boolean.parseBoolean((String) val);
    return getDefaultBoolean(name);
  }

  @Override
  public boolean getDefaultBoolean(String name) {
    Object val = getDefaultOptionValue(name);
    return val instanceof Boolean ? (Boolean) val : val instanceof String && Boolean.parseBoolean((String) val);
  }

  @Override
  public String getDefaultString(String name) {
    return toStoreString(getDefaultOptionValue(name));
  }

  /** The option's default value from the build definitions; an enumerated one by name. */
  private Object getDefaultOptionValue(String name) {
    Object[] option = getOption(name);
    if (option == null) return null;
    IOption opt = (IOption) option[1];
    return byEnumName(opt, opt.getDefaultValue());
  }

  @Override
  public double getDefaultDouble(String name) {
    return parseDouble(getDefaultString(name));
  }

  @Override
  public float getDefaultFloat(String name) {
    return (float) parseDouble(getDefaultString(name));
  }

  @Override
  public int getDefaultInt(String name) {
    return (int) parseDouble(getDefaultString(name));
  }

  @Override
  public long getDefaultLong(String name) {
    return (long) parseDouble(getDefaultString(name));
  }

  @Override
  public double getDouble(String name) {
    return parseDouble(getString(name));
  }

  @Override
  public float getFloat(String name) {
    return (float) parseDouble(getString(name));
  }

  @Override
  public int getInt(String name) {
    return (int) parseDouble(getString(name));
  }

  @Override
  public long getLong(String name) {
    return (long) parseDouble(getString(name));
  }

  private static double parseDouble(String s) {
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  @Override
  public boolean isDefault(String name) {
    return Objects.equals(getOptionValue(name), getDefaultOptionValue(name));
  }

  @Override
  public boolean needsSaving() {
    return dirtyFlag;
  }

  protected void setDirty(boolean isDirty) {
    dirtyFlag = isDirty;
  }

  @Override
  public void putValue(String name, String value) {
    setValue(name, value);
  }

  // Defaults come from the build definitions; the store does not change them.
  @Override
  public void setDefault(String name, double value) {
  }

  @Override
  public void setDefault(String name, float value) {
  }

  @Override
  public void setDefault(String name, int value) {
  }

  @Override
  public void setDefault(String name, long value) {
  }

  @Override
  public void setDefault(String name, String defaultObject) {
  }

  @Override
  public void setDefault(String name, boolean value) {
  }

  /** Gives the option its default back: the holder's local override of it is removed. */
  @Override
  public void setToDefault(String name) {
    Object[] opt = getOption(name);
    if (opt == null) return;
    IHoldsOptions holder = (IHoldsOptions) opt[0];
    IOption option = (IOption) opt[1];
    if (option.getOptionHolder() != holder) return; // not overridden here: already the inherited value
    Object oldValue = getOptionValue(name);
    holder.removeOption(option);
    dirtyFlag = true;
    firePropertyChangeEvent(name, oldValue, getOptionValue(name));
  }

  @Override
  public void setValue(String name, double value) {
    setValue(name, String.valueOf(value));
  }

  @Override
  public void setValue(String name, float value) {
    setValue(name, String.valueOf(value));
  }

  @Override
  public void setValue(String name, int value) {
    setValue(name, String.valueOf(value));
  }

  @Override
  public void setValue(String name, long value) {
    setValue(name, String.valueOf(value));
  }

  @Override
  public void setValue(String name, String value) {
    ITool tool = getSelectedToolCategory();
    if (tool != null && tool.getId().equals(name)) {
      String oldValue = tool.getToolCommand();
      tool.setToolCommand(value);
      dirtyFlag = true;
      firePropertyChangeEvent(name, oldValue, value);
    } else if (tool != null && (tool.getId() + COMMAND_LINE_SUFFIX).equals(name)) {
      String oldValue = tool.getCommandLinePattern();
      tool.setCommandLinePattern(value);
      dirtyFlag = true;
      firePropertyChangeEvent(name, oldValue, value);
    } else {
      setOptionValue(name, value);
    }
  }

  @Override
  public void setValue(String name, boolean value) {
    setOptionValue(name, Boolean.valueOf(value));
  }

  /** Writes a value (a String, or a Boolean for a boolean option) into the option. */
  protected void setOptionValue(String name, Object value) {
    Object[] opt = getOption(name);
    if (opt == null || value == null) return;
    IHoldsOptions holder = (IHoldsOptions) opt[0];
    IOption option = (IOption) opt[1];
    IResourceInfo info = rcInfo;
    if (info == null && holder instanceof ITool) info = ((ITool) holder).getParentResourceInfo();
    if (info == null) return;
    Object oldValue = getOptionValue(name);
    try {
      switch (option.getValueType()) {
        case IOption.BOOLEAN:
          boolean b = value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
          info.setOption(holder, option, b);
          break;
        case IOption.ENUMERATED:
          String enumName = value.toString();
          String enumId = option.getEnumeratedId(enumName);
          info.setOption(holder, option, enumId != null && !enumId.isEmpty() ? enumId : enumName);
          break;
        case IOption.STRING:
          info.setOption(holder, option, value.toString());
          break;
        default:
          info.setOption(holder, option, parseString(value.toString()));
          break;
      }
    } catch (BuildException e) {
      Platform.getLog(ToolSettingsPrefStore.class).error("Cannot set the option " + name, e); //$NON-NLS-1$
      return;
    }
    dirtyFlag = true;
    firePropertyChangeEvent(name, oldValue, getOptionValue(name));
  }

  @Override
  public void addPropertyChangeListener(IPropertyChangeListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removePropertyChangeListener(IPropertyChangeListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
    if (Objects.equals(oldValue, newValue)) return;
    PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
    for (IPropertyChangeListener listener : listeners) listener.propertyChange(event);
  }

  /** Splits a ';'-joined list value. */
  public static String[] parseString(String stringList) {
    if (stringList == null || stringList.isEmpty()) return new String[0];
    return stringList.split(DEFAULT_SEPERATOR);
  }

  public static String listToString(String[] items) {
    return String.join(DEFAULT_SEPERATOR, items);
  }

  private static String nonNull(String s) {
    return s != null ? s : EMPTY_STRING;
  }
}
