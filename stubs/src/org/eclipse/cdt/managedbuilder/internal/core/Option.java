// Stand-in for CDT's managed-build model: an option. Attributes not set on an option come from its
// super-class (the option of the same kind in the super-class tool), as in CDT.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;

/**
 * Each attribute getter walks the superClass chain and returns the first value set on the way,
 * with a fallback when none is set; the type falls back to STRING. getValue prefers a value set
 * anywhere in the chain over any default; with neither, booleans give false, strings give "",
 * enumerations give the isDefault or first id, and list types give an empty list. List values come
 * back as new lists of strings. Typed getters throw BuildException when the resolved type does not
 * match. setOwnValue stores an enum name as its id, and toFlags puts each value into the command
 * at ${value} or appends it.
 */
public class Option implements IOption {
  final String id;
  String name;
  final Option superClass;
  final Tool holder;
  final boolean extension;

  String categoryId;
  Integer valueType;
  Object value;
  Object defaultValue;
  String command;
  String commandFalse;
  String tip;
  Integer browseType;
  List<EnumValue> enumValues;
  String fieldEditorId;
  String fieldEditorExtraArgument;

  public Option(Tool holder, String id, String name, Option superClass, boolean extension) {
    this.holder = holder;
    this.id = id;
    this.name = name;
    this.superClass = superClass;
    this.extension = extension;
  }

  /** A copy of src held by holder, with the given super-class (values and attributes copied). */
  static Option copy(Option src, Tool holder, Option superClass, String id) {
    Option o = new Option(holder, id, src.name, superClass, false);
    o.categoryId = src.categoryId;
    o.valueType = src.valueType;
    o.value = copyValue(src.value);
    o.defaultValue = copyValue(src.defaultValue);
    o.command = src.command;
    o.commandFalse = src.commandFalse;
    o.tip = src.tip;
    o.browseType = src.browseType;
    o.enumValues = src.enumValues;
    o.fieldEditorId = src.fieldEditorId;
    o.fieldEditorExtraArgument = src.fieldEditorExtraArgument;
    return o;
  }

  static Object copyValue(Object v) {
    if (v instanceof List) {
      return new ArrayList<Object>((List<?>) v);
    }
    return v;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    if (name == null && superClass != null) {
      return superClass.getName();
    }
    return name == null ? id : name;
  }

  @Override
  public IOption getSuperClass() {
    return superClass;
  }

  /** The root of the super-class chain (the option's definition in a base tool). */
  public Option getRoot() {
    Option o = this;
    while (o.superClass != null) {
      o = o.superClass;
    }
    return o;
  }

  /** True when this option or one of its super-classes has the given id. */
  public boolean isKindOf(String optionId) {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.id.equals(optionId)) {
        return true;
      }
    }
    return false;
  }

  public boolean isKindOf(Option option) {
    for (Option o = this; o != null; o = o.superClass) {
      if (o == option) {
        return true;
      }
    }
    return false;
  }

  @Override
  public IHoldsOptions getOptionHolder() {
    return holder;
  }

  @Override
  public IBuildObject getParent() {
    return holder;
  }

  @Override
  public boolean isExtensionElement() {
    return extension;
  }

  String resolveCategoryId() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.categoryId != null) {
        return o.categoryId;
      }
    }
    return null;
  }

  @Override
  public IOptionCategory getCategory() {
    String catId = resolveCategoryId();
    if (catId != null) {
      IOptionCategory cat = holder.getOptionCategory(catId);
      if (cat == null) {
        cat = ModelRegistry.get().getCategory(catId);
      }
      if (cat != null) {
        return cat;
      }
    }
    return holder.getTopOptionCategory();
  }

  int type() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.valueType != null) {
        return o.valueType;
      }
    }
    return STRING;
  }

  static boolean isListType(int type) {
    return type != BOOLEAN && type != ENUMERATED && type != STRING;
  }

  @Override
  public int getValueType() throws BuildException {
    return type();
  }

  @Override
  public int getBasicValueType() throws BuildException {
    int t = type();
    return isListType(t) ? STRING_LIST : t;
  }

  Object rawValue() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.value != null) {
        return o.value;
      }
    }
    return null;
  }

  @Override
  public Object getValue() {
    Object v = rawValue();
    if (v == null) {
      return getDefaultValue();
    }
    return normalize(v);
  }

  @Override
  public Object getDefaultValue() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.defaultValue != null) {
        return normalize(o.defaultValue);
      }
    }
    switch (type()) {
    case BOOLEAN:
      return Boolean.FALSE;
    case ENUMERATED:
      List<EnumValue> values = enumValues();
      for (EnumValue e : values) {
        if (e.isDefault) {
          return e.id;
        }
      }
      return values.isEmpty() ? "" : values.get(0).id;
    case STRING:
      return "";
    default:
      return new ArrayList<String>();
    }
  }

  private Object normalize(Object v) {
    if (v instanceof Boolean) {
      return Boolean.valueOf((Boolean) v);
    }
    if (v instanceof List) {
      List<String> l = new ArrayList<String>();
      for (Object o : (List<?>) v) {
        l.add(String.valueOf(o));
      }
      return l;
    }
    return v;
  }

  List<EnumValue> enumValues() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.enumValues != null) {
        return o.enumValues;
      }
    }
    return Collections.emptyList();
  }

  private void check(boolean ok, String what) throws BuildException {
    if (!ok) {
      throw new BuildException("Option " + getId() + " is not of type " + what);
    }
  }

  @Override
  public boolean getBooleanValue() throws BuildException {
    check(type() == BOOLEAN, "boolean");
    Object v = getValue();
    return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v));
  }

  @Override
  public String getStringValue() throws BuildException {
    int t = type();
    check(t == STRING || t == ENUMERATED, "string");
    Object v = getValue();
    return v == null ? "" : v.toString();
  }

  @SuppressWarnings("unchecked")
  @Override
  public String[] getStringListValue() throws BuildException {
    check(isListType(type()), "string list");
    return ((List<String>) getValue()).toArray(new String[0]);
  }

  private String[] listOf(int expected) throws BuildException {
    check(type() == expected, "list " + expected);
    return getStringListValue();
  }

  @Override
  public String[] getIncludePaths() throws BuildException {
    return listOf(INCLUDE_PATH);
  }

  @Override
  public String[] getDefinedSymbols() throws BuildException {
    return listOf(PREPROCESSOR_SYMBOLS);
  }

  @Override
  public String[] getLibraries() throws BuildException {
    return listOf(LIBRARIES);
  }

  @Override
  public String[] getLibraryPaths() throws BuildException {
    return listOf(LIBRARY_PATHS);
  }

  @Override
  public String[] getLibraryFiles() throws BuildException {
    return listOf(LIBRARY_FILES);
  }

  @Override
  public String getSelectedEnum() throws BuildException {
    check(type() == ENUMERATED, "enumerated");
    return getStringValue();
  }

  @Override
  public String[] getApplicableValues() {
    List<String> names = new ArrayList<String>();
    for (EnumValue e : enumValues()) {
      names.add(e.name);
    }
    return names.toArray(new String[0]);
  }

  EnumValue findEnum(String enumId) {
    for (EnumValue e : enumValues()) {
      if (e.id.equals(enumId)) {
        return e;
      }
    }
    return null;
  }

  @Override
  public String getEnumCommand(String enumId) throws BuildException {
    check(type() == ENUMERATED, "enumerated");
    EnumValue e = enumId == null ? null : findEnum(enumId);
    return e == null ? "" : e.command;
  }

  @Override
  public String getEnumName(String enumId) throws BuildException {
    check(type() == ENUMERATED, "enumerated");
    EnumValue e = enumId == null ? null : findEnum(enumId);
    return e == null ? "" : e.name;
  }

  @Override
  public String getEnumeratedId(String enumName) throws BuildException {
    check(type() == ENUMERATED, "enumerated");
    if (enumName == null) {
      return null;
    }
    for (EnumValue e : enumValues()) {
      if (enumName.equals(e.name)) {
        return e.id;
      }
    }
    return null;
  }

  @Override
  public String getCommand() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.command != null) {
        return o.command;
      }
    }
    return "";
  }

  @Override
  public String getCommandFalse() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.commandFalse != null) {
        return o.commandFalse;
      }
    }
    return "";
  }

  @Override
  public String getToolTip() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.tip != null) {
        return o.tip;
      }
    }
    return "";
  }

  @Override
  public int getBrowseType() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.browseType != null) {
        return o.browseType;
      }
    }
    return BROWSE_NONE;
  }

  @Override
  public String getFieldEditorId() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.fieldEditorId != null) {
        return o.fieldEditorId;
      }
    }
    return null;
  }

  @Override
  public String getFieldEditorExtraArgument() {
    for (Option o = this; o != null; o = o.superClass) {
      if (o.fieldEditorExtraArgument != null) {
        return o.fieldEditorExtraArgument;
      }
    }
    return null;
  }

  /** Sets this option's own value after checking it against the type. */
  void setOwnValue(Object newValue) throws BuildException {
    int t = type();
    if (t == BOOLEAN) {
      check(newValue instanceof Boolean, "boolean");
      value = Boolean.valueOf((Boolean) newValue);
    } else if (t == STRING) {
      check(newValue == null || newValue instanceof String, "string");
      value = newValue == null ? "" : newValue;
    } else if (t == ENUMERATED) {
      check(newValue == null || newValue instanceof String, "enumerated");
      String s = (String) newValue;
      if (s != null && findEnum(s) == null) {
        // A value given by name is stored as the id of that value.
        String byName = getEnumeratedId(s);
        if (byName != null) {
          s = byName;
        }
      }
      value = s == null ? getDefaultValue() : s;
    } else {
      check(newValue == null || newValue instanceof String[] || newValue instanceof List, "string list");
      List<String> l = new ArrayList<String>();
      if (newValue instanceof String[]) {
        l.addAll(Arrays.asList((String[]) newValue));
      } else if (newValue != null) {
        for (Object o : (List<?>) newValue) {
          l.add(String.valueOf(o));
        }
      }
      value = l;
    }
  }

  /** The command-line flags this option gives for its current value. */
  List<String> toFlags() throws BuildException {
    List<String> flags = new ArrayList<String>();
    int t = type();
    String cmd = getCommand();
    switch (t) {
    case BOOLEAN:
      String b = getBooleanValue() ? cmd : getCommandFalse();
      if (!b.isEmpty()) {
        flags.add(b);
      }
      break;
    case ENUMERATED:
      String e = getEnumCommand(getStringValue());
      if (!e.isEmpty()) {
        flags.add(e);
      }
      break;
    case STRING:
      String s = getStringValue();
      if (!s.trim().isEmpty()) {
        flags.add(compose(cmd, s));
      }
      break;
    default:
      for (String v : getStringListValue()) {
        if (!v.trim().isEmpty()) {
          flags.add(compose(cmd, v));
        }
      }
    }
    return flags;
  }

  private static String compose(String cmd, String value) {
    if (cmd.contains("${value}")) {
      return cmd.replace("${value}", value);
    }
    return cmd + value;
  }

  @Override
  public String toString() {
    return getName();
  }
}
