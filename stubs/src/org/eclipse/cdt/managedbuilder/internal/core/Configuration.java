// Stand-in for CDT's managed-build model: a configuration. An extension configuration comes from the
// build definitions; a project's configuration has one as parent, a tool chain whose tools are copies of
// the extension configuration's tools, per-folder/file infos, exclusions, project references, builder
// settings and the host's settings (stand-in extra getSetting/setSetting).
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager;
import org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * copy rebuilds the tool chains and tools by threading identity maps through the copy, so a copied
 * folder chain or tool points at the copy of its super-class rather than at the source's. It keeps
 * the source ids when preserveIds is set; otherwise tool ids derive from the nearest definition
 * tool in the super-class chain. Resource infos are kept in a sorted map keyed by normalized
 * project-relative path strings. Non-exact lookups and exclusion checks walk up parent segments
 * until a match, and resource lookups fall back to the root folder info. Unset text getters
 * inherit from the parent, and setRebuildState(true) also marks the configuration dirty.
 */
public class Configuration implements IConfiguration {
  public static final String DEFAULT_ARTIFACT_NAME = "${ProjName}";

  final String id;
  String name;
  String description;
  final Configuration parent;
  final ManagedProject managedProject;
  final ProjectType projectType;
  final boolean extension;

  ToolChain toolChain;
  FolderInfo rootFolderInfo;
  final TreeMap<String, ResourceInfo> resourceInfos = new TreeMap<String, ResourceInfo>();

  String artifactName;
  String artifactExtension;
  String prebuildStep;
  String postbuildStep;
  String preannouncebuildStep;
  String postannouncebuildStep;
  boolean rebuild;
  boolean dirty;
  boolean valid = true;

  final Map<String, String> settings = new LinkedHashMap<String, String>();
  final Map<String, String> referenceInfo = new LinkedHashMap<String, String>();
  final Set<String> excluded = new LinkedHashSet<String>();
  final Builder builder = new Builder(this);

  private CConfigurationDescription cDescription;

  /** An extension configuration of a project type. */
  Configuration(ProjectType projectType, String id, String name) {
    this.projectType = projectType;
    this.managedProject = null;
    this.parent = null;
    this.id = id;
    this.name = name;
    this.extension = true;
  }

  /** A project's configuration made from parent. */
  Configuration(ManagedProject managedProject, Configuration parent, String id, String name) {
    this.managedProject = managedProject;
    this.projectType = null;
    this.parent = parent;
    this.id = id;
    this.name = name;
    this.extension = false;
  }

  /** A new project configuration from an extension configuration (fresh copies of its tools). */
  public static Configuration createFromExtension(ManagedProject mp, Configuration ext, String id, String name) {
    Configuration c = new Configuration(mp, ext, id, name);
    ToolChain extTc = ext.toolChain;
    ToolChain tc = new ToolChain(ManagedBuildManager.calculateChildId(extTc.id, null), null, extTc, false);
    tc.config = c;
    for (Tool t : extTc.tools) {
      tc.tools.add(new Tool(tc, ManagedBuildManager.calculateChildId(t.id, null), null, t, false));
    }
    c.toolChain = tc;
    c.rootFolderInfo = new FolderInfo(c, id + ".root", Path.EMPTY, tc);
    tc.folderInfo = c.rootFolderInfo;
    c.artifactName = DEFAULT_ARTIFACT_NAME;
    c.rebuild = true;
    return c;
  }

  /** A deep copy of src for mp (same ids when preserveIds, as for a project description's working copy). */
  public static Configuration copy(ManagedProject mp, Configuration src, String id, String name, boolean preserveIds) {
    Configuration c = new Configuration(mp, src.parent, id, name);
    c.description = src.description;
    c.artifactName = src.artifactName;
    c.artifactExtension = src.artifactExtension;
    c.prebuildStep = src.prebuildStep;
    c.postbuildStep = src.postbuildStep;
    c.preannouncebuildStep = src.preannouncebuildStep;
    c.postannouncebuildStep = src.postannouncebuildStep;
    c.rebuild = preserveIds ? src.rebuild : true;
    c.valid = src.valid;
    c.settings.putAll(src.settings);
    c.referenceInfo.putAll(src.referenceInfo);
    c.excluded.addAll(src.excluded);
    c.builder.copyFrom(src.builder);

    Map<Option, Option> optionMap = new HashMap<Option, Option>();
    Map<Tool, Tool> toolMap = new HashMap<Tool, Tool>();
    Map<ToolChain, ToolChain> chainMap = new HashMap<ToolChain, ToolChain>();

    ToolChain srcTc = src.toolChain;
    ToolChain tc = new ToolChain(preserveIds ? srcTc.id : childId(srcTc.superClass != null ? srcTc.superClass.id : srcTc.id),
        srcTc.name, srcTc.superClass, false);
    tc.config = c;
    chainMap.put(srcTc, tc);
    copyTools(srcTc.tools, tc, tc.tools, preserveIds, toolMap, optionMap);
    c.toolChain = tc;
    c.rootFolderInfo = new FolderInfo(c, preserveIds ? src.rootFolderInfo.id : id + ".root", Path.EMPTY, tc);
    tc.folderInfo = c.rootFolderInfo;

    for (ResourceInfo ri : src.resourceInfos.values()) {
      String riId = preserveIds ? ri.id : childId(id);
      if (ri instanceof FolderInfo) {
        ToolChain sTc = ((FolderInfo) ri).toolChain;
        ToolChain sup = chainMap.getOrDefault(sTc.superClass, sTc.superClass);
        ToolChain ftc = new ToolChain(preserveIds ? sTc.id : childId(tc.id), sTc.name, sup, false);
        ftc.config = c;
        chainMap.put(sTc, ftc);
        copyTools(sTc.tools, ftc, ftc.tools, preserveIds, toolMap, optionMap);
        FolderInfo fi = new FolderInfo(c, riId, ri.path, ftc);
        ftc.folderInfo = fi;
        c.resourceInfos.put(key(ri.path), fi);
      } else {
        FileInfo fi = new FileInfo(c, riId, ri.path);
        copyTools(((FileInfo) ri).tools, fi, fi.tools, preserveIds, toolMap, optionMap);
        c.resourceInfos.put(key(ri.path), fi);
      }
    }
    return c;
  }

  private static void copyTools(List<Tool> srcTools, org.eclipse.cdt.managedbuilder.core.IBuildObject parent,
      List<Tool> target, boolean preserveIds, Map<Tool, Tool> toolMap, Map<Option, Option> optionMap) {
    for (Tool t : srcTools) {
      Tool sup = toolMap.getOrDefault(t.superClass, t.superClass);
      Tool nt = Tool.copy(t, parent, sup, preserveIds ? t.id : childId(extensionBase(t)), optionMap);
      target.add(nt);
      toolMap.put(t, nt);
    }
  }

  /** The id of the first definition tool in the tool's super-class chain. */
  static String extensionBase(Tool t) {
    for (Tool x = t; x != null; x = x.superClass) {
      if (x.extension) {
        return x.id;
      }
    }
    return t.id;
  }

  static String childId(String base) {
    return ManagedBuildManager.calculateChildId(base, null);
  }

  static String key(IPath path) {
    return normalize(path).toString();
  }

  static IPath normalize(IPath path) {
    if (path == null) {
      return Path.EMPTY;
    }
    IPath p = path.makeRelative().removeTrailingSeparator();
    if (p.segmentCount() == 0) {
      return Path.EMPTY;
    }
    return p.setDevice(null);
  }

  // ---- identity

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    if (name != null && !name.equals(this.name)) {
      this.name = name;
      dirty = true;
    }
  }

  @Override
  public String getDescription() {
    if (description == null && parent != null) {
      return parent.getDescription();
    }
    return description == null ? "" : description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
    dirty = true;
  }

  @Override
  public IConfiguration getParent() {
    return parent;
  }

  @Override
  public IManagedProject getManagedProject() {
    return managedProject;
  }

  public ManagedProject managedProject() {
    return managedProject;
  }

  @Override
  public IProjectType getProjectType() {
    if (projectType != null) {
      return projectType;
    }
    if (parent != null && parent.getProjectType() != null) {
      return parent.getProjectType();
    }
    return managedProject != null ? managedProject.getProjectType() : null;
  }

  @Override
  public IProject getOwner() {
    return managedProject != null ? managedProject.getOwner() : null;
  }

  @Override
  public boolean isExtensionElement() {
    return extension;
  }

  @Override
  public boolean isValid() {
    return valid && toolChain != null;
  }

  // ---- tools

  @Override
  public IToolChain getToolChain() {
    return toolChain;
  }

  public ToolChain toolChain() {
    return toolChain;
  }

  @Override
  public ITool[] getTools() {
    return toolChain.getTools();
  }

  @Override
  public ITool[] getFilteredTools() {
    return rootFolderInfo != null ? rootFolderInfo.getFilteredTools() : toolChain.getTools();
  }

  @Override
  public ITool getTool(String toolId) {
    ITool t = toolChain.getTool(toolId);
    if (t != null) {
      return t;
    }
    for (ResourceInfo ri : resourceInfos.values()) {
      t = ri.getTool(toolId);
      if (t != null) {
        return t;
      }
    }
    return null;
  }

  @Override
  public ITool[] getToolsBySuperClassId(String toolId) {
    return toolChain.getToolsBySuperClassId(toolId);
  }

  @Override
  public ITool getToolFromInputExtension(String sourceExtension) {
    for (ITool t : getFilteredTools()) {
      if (t.buildsFileType(sourceExtension)) {
        return t;
      }
    }
    return null;
  }

  @Override
  public ITool getToolFromOutputExtension(String extension) {
    for (ITool t : getFilteredTools()) {
      if (t.producesFileType(extension)) {
        return t;
      }
    }
    return null;
  }

  // ---- options

  @Override
  public IOption setOption(IHoldsOptions holder, IOption option, boolean value) throws BuildException {
    return setOptionValue(holder, option, Boolean.valueOf(value));
  }

  @Override
  public IOption setOption(IHoldsOptions holder, IOption option, String value) throws BuildException {
    return setOptionValue(holder, option, value);
  }

  @Override
  public IOption setOption(IHoldsOptions holder, IOption option, String[] value) throws BuildException {
    return setOptionValue(holder, option, value);
  }

  /** Sets the value on the holder's own option of that kind (made as a child when the holder has none). */
  IOption setOptionValue(IHoldsOptions holder, IOption option, Object value) throws BuildException {
    if (!(holder instanceof Tool) || !(option instanceof Option)) {
      throw new BuildException("Not an option of the build model: " + option);
    }
    Tool tool = (Tool) holder;
    if (tool.extension || tool.getConfiguration() == null) {
      throw new BuildException("The tool " + tool.getId() + " is a tool of the build definitions");
    }
    boolean existed = false;
    Option root = ((Option) option).getRoot();
    for (Option o : tool.options) {
      existed |= o.getRoot() == root;
    }
    Option target = tool.ownOptionFor(option);
    try {
      target.setOwnValue(value);
    } catch (BuildException e) {
      if (!existed) {
        tool.options.remove(target);
      }
      throw e;
    }
    tool.getConfiguration().setRebuildState(true);
    return target;
  }

  /** Resolves the build variables this configuration knows in s; unknown references stay as they are. */
  public String resolveKnownVariables(String s) {
    return CdtVariableManager.getInstance().resolveKnown(s, this);
  }

  // ---- resource infos

  @Override
  public IFolderInfo getRootFolderInfo() {
    return rootFolderInfo;
  }

  @Override
  public IResourceInfo getResourceInfo(IPath path, boolean exactPath) {
    IPath p = normalize(path);
    if (p.isEmpty()) {
      return rootFolderInfo;
    }
    if (exactPath) {
      return resourceInfos.get(p.toString());
    }
    for (IPath q = p; !q.isEmpty(); q = q.removeLastSegments(1)) {
      ResourceInfo ri = resourceInfos.get(q.toString());
      if (ri != null) {
        return ri;
      }
    }
    return rootFolderInfo;
  }

  FolderInfo nearestFolderInfo(IPath p) {
    for (IPath q = p; !q.isEmpty(); q = q.removeLastSegments(1)) {
      ResourceInfo ri = resourceInfos.get(q.toString());
      if (ri instanceof FolderInfo) {
        return (FolderInfo) ri;
      }
    }
    return rootFolderInfo;
  }

  @Override
  public IResourceInfo[] getResourceInfos() {
    List<IResourceInfo> list = new ArrayList<IResourceInfo>();
    list.add(rootFolderInfo);
    list.addAll(resourceInfos.values());
    return list.toArray(new IResourceInfo[0]);
  }

  @Override
  public IFolderInfo createFolderInfo(IPath path) throws BuildException {
    IPath p = normalize(path);
    if (p.isEmpty()) {
      return rootFolderInfo;
    }
    ResourceInfo existing = resourceInfos.get(p.toString());
    if (existing instanceof FolderInfo) {
      return (FolderInfo) existing;
    }
    if (existing != null) {
      throw new BuildException("A file info exists for " + p);
    }
    FolderInfo base = nearestFolderInfo(p.removeLastSegments(1));
    ToolChain tc = new ToolChain(childId(toolChain.id), null, base.toolChain, false);
    tc.config = this;
    for (Tool t : base.toolChain.tools) {
      tc.tools.add(new Tool(tc, childId(extensionBase(t)), null, t, false));
    }
    FolderInfo fi = new FolderInfo(this, childId(id), p, tc);
    tc.folderInfo = fi;
    resourceInfos.put(p.toString(), fi);
    dirty = true;
    return fi;
  }

  /** Adds a folder info read from a project file (tools are added by the reader). */
  FolderInfo addFolderInfo(String infoId, IPath path, String chainId, ToolChain superChain) {
    ToolChain tc = new ToolChain(chainId, null, superChain, false);
    tc.config = this;
    FolderInfo fi = new FolderInfo(this, infoId, normalize(path), tc);
    tc.folderInfo = fi;
    resourceInfos.put(key(path), fi);
    return fi;
  }

  FileInfo addFileInfo(String infoId, IPath path) {
    FileInfo fi = new FileInfo(this, infoId, normalize(path));
    resourceInfos.put(key(path), fi);
    return fi;
  }

  @Override
  public IFileInfo createFileInfo(IPath path) {
    IPath p = normalize(path);
    ResourceInfo existing = resourceInfos.get(p.toString());
    if (existing instanceof FileInfo) {
      return (FileInfo) existing;
    }
    if (existing != null || p.isEmpty()) {
      return null;
    }
    FolderInfo base = nearestFolderInfo(p.removeLastSegments(1));
    FileInfo fi = new FileInfo(this, childId(id), p);
    String ext = p.getFileExtension();
    for (Tool t : base.toolChain.tools) {
      if (t.buildsFileType(ext)) {
        fi.tools.add(new Tool(fi, childId(extensionBase(t)), null, t, false));
        break;
      }
    }
    resourceInfos.put(p.toString(), fi);
    dirty = true;
    return fi;
  }

  @Override
  public IResourceConfiguration createResourceConfiguration(IFile file) {
    return createFileInfo(file.getProjectRelativePath());
  }

  @Override
  public IResourceConfiguration getResourceConfiguration(String resPath) {
    if (resPath == null) {
      return null;
    }
    IPath p = new Path(resPath);
    if (p.isAbsolute()) {
      p = p.removeFirstSegments(1);
    }
    ResourceInfo ri = resourceInfos.get(key(p));
    return ri instanceof FileInfo ? (FileInfo) ri : null;
  }

  @Override
  public IResourceConfiguration[] getResourceConfigurations() {
    List<IResourceConfiguration> list = new ArrayList<IResourceConfiguration>();
    for (ResourceInfo ri : resourceInfos.values()) {
      if (ri instanceof FileInfo) {
        list.add((FileInfo) ri);
      }
    }
    return list.toArray(new IResourceConfiguration[0]);
  }

  @Override
  public void removeResourceInfo(IPath path) {
    IPath p = normalize(path);
    if (!p.isEmpty() && resourceInfos.remove(p.toString()) != null) {
      setRebuildState(true);
    }
  }

  @Override
  public void removeResourceConfiguration(IResourceInfo resConfig) {
    if (resConfig != null) {
      removeResourceInfo(resConfig.getPath());
    }
  }

  // ---- exclusion (project-relative paths; a path under an excluded folder is excluded)

  public boolean isExcluded(IPath path) {
    IPath p = normalize(path);
    for (IPath q = p; !q.isEmpty(); q = q.removeLastSegments(1)) {
      if (excluded.contains(q.toString())) {
        return true;
      }
    }
    return false;
  }

  public void setExcluded(IPath path, boolean exclude) {
    String k = key(path);
    if (k.isEmpty()) {
      return;
    }
    boolean changed = exclude ? excluded.add(k) : excluded.remove(k);
    if (changed) {
      setRebuildState(true);
    }
  }

  public Set<String> getExcludedPaths() {
    return excluded;
  }

  // ---- artifact and build steps

  @Override
  public String getArtifactName() {
    if (artifactName == null) {
      return parent != null ? parent.getArtifactName() : DEFAULT_ARTIFACT_NAME;
    }
    return artifactName;
  }

  @Override
  public void setArtifactName(String name) {
    artifactName = name;
    setRebuildState(true);
  }

  @Override
  public String getArtifactExtension() {
    if (artifactExtension == null) {
      return parent != null ? parent.getArtifactExtension() : "";
    }
    return artifactExtension;
  }

  @Override
  public void setArtifactExtension(String extension) {
    artifactExtension = extension;
    setRebuildState(true);
  }

  private String inherit(String own, java.util.function.Function<Configuration, String> getter) {
    if (own != null) {
      return own;
    }
    return parent != null ? getter.apply(parent) : "";
  }

  @Override
  public String getPrebuildStep() {
    return inherit(prebuildStep, Configuration::getPrebuildStep);
  }

  @Override
  public void setPrebuildStep(String step) {
    prebuildStep = step;
    dirty = true;
  }

  @Override
  public String getPostbuildStep() {
    return inherit(postbuildStep, Configuration::getPostbuildStep);
  }

  @Override
  public void setPostbuildStep(String step) {
    postbuildStep = step;
    dirty = true;
  }

  @Override
  public String getPreannouncebuildStep() {
    return inherit(preannouncebuildStep, Configuration::getPreannouncebuildStep);
  }

  @Override
  public void setPreannouncebuildStep(String announceStep) {
    preannouncebuildStep = announceStep;
    dirty = true;
  }

  @Override
  public String getPostannouncebuildStep() {
    return inherit(postannouncebuildStep, Configuration::getPostannouncebuildStep);
  }

  @Override
  public void setPostannouncebuildStep(String announceStep) {
    postannouncebuildStep = announceStep;
    dirty = true;
  }

  @Override
  public IBuilder getBuilder() {
    return builder;
  }

  /**
   * Returns the same builder as getBuilder in this stub, whereas CDT's configuration can first
   * replace a definition builder with an editable copy.
   */
  @Override
  public IBuilder getEditableBuilder() {
    return builder;
  }

  // ---- state

  @Override
  public boolean needsRebuild() {
    return rebuild;
  }

  @Override
  public void setRebuildState(boolean rebuild) {
    this.rebuild = rebuild;
    if (rebuild) {
      dirty = true;
    }
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  @Override
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  // ---- host settings and references

  @Override
  public synchronized String getSetting(String key) {
    return settings.get(key);
  }

  @Override
  public synchronized void setSetting(String key, String value) {
    if (key == null) {
      return;
    }
    if (value == null) {
      settings.remove(key);
    } else {
      settings.put(key, value);
    }
    dirty = true;
  }

  public synchronized Map<String, String> getSettings() {
    return new LinkedHashMap<String, String>(settings);
  }

  /** Project name -> referenced configuration id ("" for the active configuration). */
  public synchronized Map<String, String> getReferenceInfo() {
    return new LinkedHashMap<String, String>(referenceInfo);
  }

  public synchronized void setReferenceInfo(Map<String, String> refs) {
    referenceInfo.clear();
    if (refs != null) {
      for (Map.Entry<String, String> e : refs.entrySet()) {
        referenceInfo.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
      }
    }
    setRebuildState(true);
  }

  public synchronized CConfigurationDescription getConfigurationDescription() {
    if (extension) {
      return null;
    }
    if (cDescription == null) {
      cDescription = new CConfigurationDescription(this);
    }
    return cDescription;
  }

  @Override
  public String toString() {
    return name;
  }
}
