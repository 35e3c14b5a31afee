/*
 * Stand-in for the host's project template definition (from the template data,
 * stubs/data/templates/templates.xml), not available outside the host.
 */
package com.ti.common.project.core.internal.templates;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.templates.ProjectTemplateGroup;

public final class ProjectTemplate implements IProjectTemplate {

  /** A file the template adds, with the families and tool chains it is for (empty: all). */
  static final class TemplateFile {
    final IPath path;
    final String source;
    final boolean open;
    final List<String> deviceFamilies;
    final List<String> toolChains;

    TemplateFile(IPath path, String source, boolean open, List<String> deviceFamilies, List<String> toolChains) {
      this.path = path;
      this.source = source;
      this.open = open;
      this.deviceFamilies = deviceFamilies;
      this.toolChains = toolChains;
    }
  }

  private final String id;
  private final String name;
  private final String description;
  final ProjectTemplateGroup group;
  private final Bundle bundle;
  boolean fragment;
  OutputType outputType;
  boolean multiCore;
  final List<String> deviceFamilies = new ArrayList<>();
  final List<String> toolChains = new ArrayList<>();
  String devicePattern;
  final List<String> outputTypes = new ArrayList<>();
  final List<TemplateFile> files = new ArrayList<>();
  final Map<String, String> buildOptions = new LinkedHashMap<>();

  ProjectTemplate(String id, String name, String description, ProjectTemplateGroup group, Bundle bundle) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.group = group;
    this.bundle = bundle;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public Bundle getContributingBundle() {
    return bundle;
  }

  @Override
  public boolean isFragment() {
    return fragment;
  }

  @Override
  public OutputType getOutputType() {
    return outputType;
  }

  @Override
  public boolean isApplicable(ProjectAttributes a) {
    if (a == null) {
      return true;
    }
    if (!deviceFamilies.isEmpty() && a.deviceFamily != null && !deviceFamilies.contains(a.deviceFamily.name())) {
      return false;
    }
    ICommonTypes.ToolChain toolChain = a.toolChain != null ? a.toolChain
        : a.toolVersion != null ? a.toolVersion.toolChain : null;
    if (!toolChains.isEmpty() && toolChain != null && !toolChains.contains(toolChain.name())) {
      return false;
    }
    if (devicePattern != null && a.deviceId != null && !Pattern.matches(devicePattern, a.deviceId)) {
      return false;
    }
    OutputType type = a.outputType != null ? a.outputType.getReference() : null;
    boolean leftToTemplate = type == null || type == OutputType.DEFAULT;
    if (outputType != null && !leftToTemplate && !type.isSubTypeOf(outputType)) {
      return false;
    }
    if (!outputTypes.isEmpty() && !leftToTemplate) {
      boolean suits = false;
      for (String t : outputTypes) {
        OutputType ot = OutputType.findOutputType(t);
        suits |= ot != null && type.isSubTypeOf(ot);
      }
      if (!suits) {
        return false;
      }
    }
    if (multiCore) {
      Device device = Device.getInstance(a.deviceId);
      if (!(device instanceof RealDevice) || ((RealDevice) device).getTarget() == null) {
        return false;
      }
      int cores = 0;
      for (Set<Cpu> s : ((RealDevice) device).getTarget().getAllCores().values()) {
        cores += s.size();
      }
      if (cores < 2) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Map<IPath, URL> getFiles(ProjectAttributes a) {
    Map<IPath, URL> result = new LinkedHashMap<>();
    for (TemplateFile f : files) {
      if (fileApplies(f, a) && !result.containsKey(f.path)) {
        URL url = CommonCorePlugin.findDataEntry(ProjectTemplateCollection.DATA_FOLDER + f.source);
        if (url != null) {
          result.put(f.path, url);
        }
      }
    }
    return result;
  }

  @Override
  public Set<IPath> getFilesToOpen(ProjectAttributes a) {
    Set<IPath> result = new LinkedHashSet<>();
    for (TemplateFile f : files) {
      if (f.open && fileApplies(f, a)) {
        result.add(f.path);
      }
    }
    return result;
  }

  @Override
  public Map<String, String> getBuildOptions() {
    return Collections.unmodifiableMap(buildOptions);
  }

  private static boolean fileApplies(TemplateFile f, ProjectAttributes a) {
    if (a == null) {
      return true;
    }
    if (!f.deviceFamilies.isEmpty() && a.deviceFamily != null && !f.deviceFamilies.contains(a.deviceFamily.name())) {
      return false;
    }
    ICommonTypes.ToolChain toolChain = a.toolChain != null ? a.toolChain
        : a.toolVersion != null ? a.toolVersion.toolChain : null;
    return f.toolChains.isEmpty() || toolChain == null || f.toolChains.contains(toolChain.name());
  }

  static IPath path(String s) {
    return new Path(s);
  }

  @Override
  public String toString() {
    return name;
  }
}
