/*
 * Stand-in for the host's project-core plug-in: a plain singleton (the stand-in bundle has no
 * activator of its own for it) with logging and the build-definition metadata of options.
 */
package com.ti.ccstudio.project.core.internal;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ProjectCorePlugin {

  public static final String PLUGIN_ID = "com.ti.ccstudio.project.core";

  private static final ProjectCorePlugin INSTANCE = new ProjectCorePlugin();

  private ProjectCorePlugin() {
  }

  public static ProjectCorePlugin getDefault() {
    return INSTANCE;
  }

  /** The bundle that holds the stand-ins. */
  public Bundle getBundle() {
    return FrameworkUtil.getBundle(ProjectCorePlugin.class);
  }

  /**
   * The build-definition metadata of the option (or of its nearest super-class), from the
   * definitions of the configuration's compiler when it is installed, else from any; or null.
   */
  public BuildDefinitionsGenerator.OptionMetadata getOptionMetadata(IOption option) {
    CodegenToolDescriptor compiler = compilerOf(option);
    for (IOption o = option; o != null; o = o.getSuperClass() == o ? null : o.getSuperClass()) {
      BuildDefinitionsGenerator.OptionMetadata m = compiler != null
          ? BuildDefinitionsGenerator.getOptionMetadata(compiler, o.getId())
          : BuildDefinitionsGenerator.getOptionMetadata(o.getId());
      if (m != null) {
        return m;
      }
    }
    return null;
  }

  private static CodegenToolDescriptor compilerOf(IOption option) {
    if (option == null || !(option.getOptionHolder() instanceof ITool)) {
      return null;
    }
    IConfiguration cfg = CTIProjectCoreUtils.getConfiguration((ITool) option.getOptionHolder());
    ISAFamily family = ProjectCoreUtils.getISAFamily(cfg);
    Version version = ProjectCoreUtils.getCodegenVersion(cfg, true, true);
    return family == null || version == null ? null : CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(family, version);
  }

  /** The build-definition metadata of one value of an enumerated option, or null. */
  public BuildDefinitionsGenerator.EnumeratedOptionValueMetadata getEnumeratedOptionValueMetadata(IOption option,
      String enumValueId) throws BuildException {
    if (enumValueId == null) {
      return null;
    }
    CodegenToolDescriptor compiler = compilerOf(option);
    for (IOption o = option; o != null; o = o.getSuperClass() == o ? null : o.getSuperClass()) {
      BuildDefinitionsGenerator.EnumeratedOptionValueMetadata m = compiler != null
          ? BuildDefinitionsGenerator.getEnumeratedOptionValueMetadata(compiler, o.getId(), enumValueId)
          : BuildDefinitionsGenerator.getEnumeratedOptionValueMetadata(o.getId(), enumValueId);
      if (m != null) {
        return m;
      }
    }
    return null;
  }

  public static IStatus createStatus(int severity, String message, Throwable t) {
    return new Status(severity, PLUGIN_ID, message == null ? String.valueOf(t) : message, t);
  }

  public static void log(IStatus status) {
    Bundle bundle = FrameworkUtil.getBundle(ProjectCorePlugin.class);
    if (bundle != null) {
      ILog log = Platform.getLog(bundle);
      log.log(status);
    } else {
      System.err.println(status);
    }
  }

  public static void log(Throwable t) {
    if (t instanceof CoreException) {
      log(((CoreException) t).getStatus());
    } else {
      log(createStatus(IStatus.ERROR, t.getMessage(), t));
    }
  }
}
