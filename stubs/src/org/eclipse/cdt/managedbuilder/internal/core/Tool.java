// Stand-in for CDT's managed-build model: a tool. Definition tools hold the options, categories and
// input/output types; a configuration's (or folder's, file's) tool is a copy whose super-class is the
// tool it was made from and which holds only the options set on it. The tool is its own top category.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.IPath;

/**
 * Resolves each attribute of a tool by walking its super-class chain to the first non-null value,
 * with a fixed default at the end. Options and input/output types are merged along that chain, so
 * an own entry replaces the inherited one it derives from. Changing the command or the pattern
 * marks the owning configuration for rebuild only when the effective value changes.
 */
public class Tool implements ITool, IOptionCategory {
  static final String DEFAULT_PATTERN = "${COMMAND} ${FLAGS} ${OUTPUT_FLAG} ${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}";

  final String id;
  String name;
  final Tool superClass;
  IBuildObject parent;
  final boolean extension;

  String command;
  String commandLinePattern;
  String outputFlag;
  String outputPrefix;
  Boolean customBuildStep;
  boolean isAbstract;

  final List<Option> options = new ArrayList<Option>();
  final List<OptionCategory> categories = new ArrayList<OptionCategory>();
  final List<InputType> inputTypes = new ArrayList<InputType>();
  final List<OutputType> outputTypes = new ArrayList<OutputType>();

  public Tool(IBuildObject parent, String id, String name, Tool superClass, boolean extension) {
    this.parent = parent;
    this.id = id;
    this.name = name;
    this.superClass = superClass;
    this.extension = extension;
  }

  /**
   * A copy of src under parent with src's super-class and own attributes and options; options' super-classes
   * are mapped through optionMap (filled with src option -> copy).
   */
  static Tool copy(Tool src, IBuildObject parent, Tool superClass, String id, java.util.Map<Option, Option> optionMap) {
    Tool t = new Tool(parent, id, src.name, superClass, false);
    t.command = src.command;
    t.commandLinePattern = src.commandLinePattern;
    t.outputFlag = src.outputFlag;
    t.outputPrefix = src.outputPrefix;
    t.customBuildStep = src.customBuildStep;
    for (Option o : src.options) {
      Option sup = o.superClass;
      if (sup != null && optionMap.containsKey(sup)) {
        sup = optionMap.get(sup);
      }
      String optId = id.equals(src.id) ? o.id : ManagedBuildManager.calculateChildId(o.getRoot().id, null);
      Option c = Option.copy(o, t, sup, optId);
      t.options.add(c);
      optionMap.put(o, c);
    }
    return t;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    for (Tool t = this; t != null; t = t.superClass) {
      if (t.name != null) {
        return t.name;
      }
    }
    return id;
  }

  @Override
  public ITool getSuperClass() {
    return superClass;
  }

  public boolean isKindOf(Tool tool) {
    for (Tool t = this; t != null; t = t.superClass) {
      if (t == tool) {
        return true;
      }
    }
    return false;
  }

  public boolean isKindOf(String toolId) {
    for (Tool t = this; t != null; t = t.superClass) {
      if (t.id.equals(toolId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public IBuildObject getParent() {
    return parent;
  }

  @Override
  public IResourceInfo getParentResourceInfo() {
    if (parent instanceof ToolChain) {
      return ((ToolChain) parent).getParentFolderInfo();
    }
    if (parent instanceof IResourceInfo) {
      return (IResourceInfo) parent;
    }
    return null;
  }

  /** The configuration this tool belongs to, or null for a definition tool outside configurations. */
  public Configuration getConfiguration() {
    if (parent instanceof ToolChain) {
      return ((ToolChain) parent).config;
    }
    if (parent instanceof ResourceInfo) {
      return ((ResourceInfo) parent).config;
    }
    return null;
  }

  @Override
  public boolean isExtensionElement() {
    return extension;
  }

  // ---- options

  /** This tool's own options (not those of its super-classes). */
  public List<Option> getOwnOptions() {
    return options;
  }

  @Override
  public IOption[] getOptions() {
    return visibleOptions().toArray(new IOption[0]);
  }

  List<Option> visibleOptions() {
    List<Option> list = superClass != null ? superClass.visibleOptions() : new ArrayList<Option>();
    for (Option own : options) {
      int index = -1;
      for (int i = 0; i < list.size(); i++) {
        if (own.isKindOf(list.get(i))) {
          index = i;
          break;
        }
      }
      if (index >= 0) {
        list.set(index, own);
      } else {
        list.add(own);
      }
    }
    return list;
  }

  @Override
  public IOption getOptionById(String optionId) {
    for (Option o : options) {
      if (o.id.equals(optionId)) {
        return o;
      }
    }
    return superClass != null ? superClass.getOptionById(optionId) : null;
  }

  @Override
  public IOption getOptionBySuperClassId(String optionId) {
    for (Option o : visibleOptions()) {
      if (o.isKindOf(optionId)) {
        return o;
      }
    }
    return null;
  }

  @Override
  public IOption createOption(IOption superClass, String optionId, String optionName, boolean isExtensionElement) {
    Option o = new Option(this, optionId, optionName, (Option) superClass, isExtensionElement);
    options.add(o);
    return o;
  }

  @Override
  public void removeOption(IOption option) {
    if (options.remove(option)) {
      Configuration cfg = getConfiguration();
      if (cfg != null) {
        cfg.setRebuildState(true);
      }
    }
  }

  /** The option this tool holds for the option's kind, created (as a child of the visible one) if needed. */
  Option ownOptionFor(IOption option) {
    Option given = (Option) option;
    Option root = given.getRoot();
    for (Option o : options) {
      if (o.getRoot() == root) {
        return o;
      }
    }
    Option visible = given;
    for (Option o : visibleOptions()) {
      if (o.getRoot() == root) {
        visible = o;
        break;
      }
    }
    Option child = new Option(this, ManagedBuildManager.calculateChildId(root.id, null), null, visible, false);
    options.add(child);
    return child;
  }

  // ---- categories

  @Override
  public IOptionCategory[] getChildCategories() {
    List<IOptionCategory> list = new ArrayList<IOptionCategory>();
    if (superClass != null) {
      for (IOptionCategory c : superClass.getChildCategories()) {
        list.add(c);
      }
    }
    for (OptionCategory c : categories) {
      if (c.owner == this) {
        list.add(c);
      }
    }
    return list.toArray(new IOptionCategory[0]);
  }

  @Override
  public IOptionCategory getOptionCategory(String categoryId) {
    if (categoryId == null) {
      return null;
    }
    if (categoryId.equals(id)) {
      return this;
    }
    for (OptionCategory c : categories) {
      if (c.id.equals(categoryId)) {
        return c;
      }
    }
    return superClass != null ? superClass.getOptionCategory(categoryId) : null;
  }

  @Override
  public IOptionCategory getTopOptionCategory() {
    return this;
  }

  @Override
  public IOptionCategory getOwner() {
    return null;
  }

  @Override
  public IHoldsOptions getOptionHolder() {
    return this;
  }

  @Override
  public Object[][] getOptions(IConfiguration configuration) {
    List<Object[]> result = new ArrayList<Object[]>();
    OptionCategory.collect(this, this, result);
    return result.toArray(new Object[0][]);
  }

  @Override
  public Object[][] getOptions(IResourceInfo resInfo) {
    List<Object[]> result = new ArrayList<Object[]>();
    if (resInfo != null) {
      for (ITool t : resInfo.getTools()) {
        if (t instanceof Tool && (((Tool) t).isKindOf(this) || isKindOf((Tool) t))) {
          OptionCategory.collect(this, t, result);
        }
      }
    }
    return result.toArray(new Object[0][]);
  }

  @Override
  public Object[][] getOptions(IResourceInfo resInfo, IHoldsOptions optHolder) {
    List<Object[]> result = new ArrayList<Object[]>();
    OptionCategory.collect(this, optHolder != null ? optHolder : this, result);
    return result.toArray(new Object[0][]);
  }

  // ---- command

  @Override
  public String getToolCommand() {
    for (Tool t = this; t != null; t = t.superClass) {
      if (t.command != null) {
        return t.command;
      }
    }
    return "";
  }

  @Override
  public boolean setToolCommand(String newCommand) {
    String old = getToolCommand();
    command = newCommand;
    boolean changed = !old.equals(getToolCommand());
    if (changed) {
      markChanged();
    }
    return changed;
  }

  @Override
  public String getCommandLinePattern() {
    for (Tool t = this; t != null; t = t.superClass) {
      if (t.commandLinePattern != null) {
        return t.commandLinePattern;
      }
    }
    return DEFAULT_PATTERN;
  }

  @Override
  public void setCommandLinePattern(String pattern) {
    String old = getCommandLinePattern();
    commandLinePattern = pattern;
    if (!old.equals(getCommandLinePattern())) {
      markChanged();
    }
  }

  private void markChanged() {
    Configuration cfg = getConfiguration();
    if (cfg != null) {
      cfg.setRebuildState(true);
    }
  }

  @Override
  public String getOutputFlag() {
    for (Tool t = this; t != null; t = t.superClass) {
      if (t.outputFlag != null) {
        return t.outputFlag;
      }
    }
    return "";
  }

  @Override
  public String getOutputPrefix() {
    for (Tool t = this; t != null; t = t.superClass) {
      if (t.outputPrefix != null) {
        return t.outputPrefix;
      }
    }
    return "";
  }

  @Override
  public boolean getCustomBuildStep() {
    for (Tool t = this; t != null; t = t.superClass) {
      if (t.customBuildStep != null) {
        return t.customBuildStep;
      }
    }
    return false;
  }

  // ---- input and output types

  @Override
  public IInputType[] getInputTypes() {
    return mergedInputTypes().toArray(new IInputType[0]);
  }

  List<InputType> mergedInputTypes() {
    return merge(superClass != null ? superClass.mergedInputTypes() : new ArrayList<InputType>(), inputTypes);
  }

  @Override
  public IInputType getPrimaryInputType() {
    return primary(mergedInputTypes(), InputType::getPrimaryInput);
  }

  @Override
  public IOutputType[] getOutputTypes() {
    return mergedOutputTypes().toArray(new IOutputType[0]);
  }

  List<OutputType> mergedOutputTypes() {
    return merge(superClass != null ? superClass.mergedOutputTypes() : new ArrayList<OutputType>(), outputTypes);
  }

  @Override
  public IOutputType getPrimaryOutputType() {
    return primary(mergedOutputTypes(), OutputType::getPrimaryOutput);
  }

  /** The inherited types with the own ones merged in: an own type replaces the last inherited one it derives from. */
  private static <T extends ToolIOType<T>> List<T> merge(List<T> list, List<T> own) {
    for (T type : own) {
      int index = -1;
      for (int i = 0; i < list.size(); i++) {
        if (type.isKindOf(list.get(i))) {
          index = i;
        }
      }
      if (index >= 0) {
        list.set(index, type);
      } else {
        list.add(type);
      }
    }
    return list;
  }

  /** The first primary type, else the first type (null when there is none). */
  private static <T> T primary(List<T> list, Predicate<T> isPrimary) {
    for (T t : list) {
      if (isPrimary.test(t)) {
        return t;
      }
    }
    return list.isEmpty() ? null : list.get(0);
  }

  InputType findInputType(String typeId) {
    for (InputType t : mergedInputTypes()) {
      if (t.isKindOf(typeId)) {
        return t;
      }
    }
    return null;
  }

  @Override
  public boolean buildsFileType(String extension) {
    if (extension == null) {
      return false;
    }
    for (InputType t : mergedInputTypes()) {
      if (t.isSourceExtension(this, extension)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isInputFileType(String extension) {
    if (extension == null) {
      return false;
    }
    for (InputType t : mergedInputTypes()) {
      if (t.isSourceExtension(this, extension)) {
        return true;
      }
      for (String dep : t.getDependencyExtensions(this)) {
        if (dep.equals(extension)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean producesFileType(String extension) {
    if (extension == null) {
      return false;
    }
    for (OutputType t : mergedOutputTypes()) {
      if (t.isOutputExtension(this, extension)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String[] getPrimaryInputExtensions() {
    IInputType t = getPrimaryInputType();
    return t == null ? new String[0] : t.getSourceExtensions(this);
  }

  @Override
  public String[] getAllInputExtensions() {
    Set<String> all = new LinkedHashSet<String>();
    for (InputType t : mergedInputTypes()) {
      for (String e : t.getSourceExtensions(this)) {
        all.add(e);
      }
    }
    return all.toArray(new String[0]);
  }

  @Override
  public String getOutputExtension(String inputExtension) {
    for (OutputType ot : mergedOutputTypes()) {
      IInputType primary = ot.getPrimaryInputType();
      if (primary == null || primary.isSourceExtension(this, inputExtension)) {
        String[] exts = ot.getOutputExtensions(this);
        if (exts.length > 0 && (primary != null || buildsFileType(inputExtension))) {
          return exts[0];
        }
      }
    }
    return null;
  }

  // ---- flags

  @Override
  public String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException {
    // Both path arguments are ignored in this stub, so the flags never depend on the input or
    // output file, whereas CDT uses those paths when it resolves file-specific build macros in the
    // flags.
    List<String> flags = new ArrayList<String>();
    for (Option o : visibleOptions()) {
      flags.addAll(o.toFlags());
    }
    Configuration cfg = getConfiguration();
    List<String> resolved = new ArrayList<String>();
    for (String f : flags) {
      resolved.add(cfg != null ? cfg.resolveKnownVariables(f) : f);
    }
    return resolved.toArray(new String[0]);
  }

  @Override
  public String getToolFlags() throws BuildException {
    return String.join(" ", getToolCommandFlags(null, null));
  }

  @Override
  public String toString() {
    return getName();
  }
}
