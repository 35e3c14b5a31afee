/*
 * Stand-in for the host's configuration initializer (common part): it (re)initialises one build
 * configuration from initializer arguments (CTIInitializerCommand / CCSInitializerCommand), or
 * from another configuration's settings and options overridden by such arguments, as the
 * compiler-version and product upgrades and the General page do.
 */
package com.ti.common.project.core.internal.initializer;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

public abstract class AConfigurationInitializer {

  protected final IConfiguration configuration;

  protected AConfigurationInitializer(IConfiguration configuration) {
    this.configuration = configuration;
  }

  public IConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * Applies the arguments to the configuration: its settings, and the build options they imply.
   * Returns the configuration written: this one, or a new configuration of the project when the
   * arguments ask for another tool chain; null on failure.
   */
  public abstract IConfiguration initialize(Map<String, Object> data);

  /** Copies the setting values of the source configuration into this one. */
  protected abstract void copySettings(IConfiguration source);

  /**
   * Re-initialises this configuration from the source configuration: its settings and, with
   * copyBuildOptions, the values of its tools' options, then the arguments over them. Returns
   * false (after logging) on failure.
   */
  public boolean initializeFromExisting(IConfiguration source, boolean copyBuildOptions, Map<String, Object> data) {
    try {
      if (source != null && source != configuration) {
        copySettings(source);
        if (copyBuildOptions) {
          copyBuildOptions(source, configuration);
        }
      }
      return initialize(data) != null;
    } catch (RuntimeException | BuildException e) {
      log(e);
      return false;
    }
  }

  protected abstract void log(Throwable t);

  /** Copies option values from the source's tools to the matching tools of the target. */
  public static void copyBuildOptions(IConfiguration source, IConfiguration target) throws BuildException {
    for (ITool targetTool : target.getToolChain().getTools()) {
      ITool targetRoot = CTIProjectCoreUtils.getRootSuperClass(targetTool);
      ITool sourceTool = targetRoot == null ? null
          : CTIProjectCoreUtils.findTool(source.getToolChain(), targetRoot.getId());
      if (sourceTool == null) {
        continue;
      }
      for (IOption sourceOption : sourceTool.getOptions()) {
        IOption targetOption = findMatchingOption(targetTool, sourceOption);
        if (targetOption == null) {
          continue;
        }
        Object value = sourceOption.getValue();
        if (value == null || value.equals(targetOption.getValue())) {
          continue;
        }
        switch (CTIProjectCoreUtils.valueType(sourceOption)) {
          case IOption.BOOLEAN:
            ManagedBuildManager.setOption(target, targetTool, targetOption, sourceOption.getBooleanValue());
            break;
          case IOption.STRING:
          case IOption.ENUMERATED:
            ManagedBuildManager.setOption(target, targetTool, targetOption, sourceOption.getStringValue());
            break;
          default:
            java.util.List<String> list = CTIProjectCoreUtils.getListValue(sourceOption);
            ManagedBuildManager.setOption(target, targetTool, targetOption, list.toArray(new String[list.size()]));
        }
      }
    }
  }

  private static IOption findMatchingOption(ITool tool, IOption option) {
    String rootId = rootOptionId(option);
    for (IOption o : tool.getOptions()) {
      if (rootId.equals(rootOptionId(o))) {
        return o;
      }
    }
    return null;
  }

  private static String rootOptionId(IOption option) {
    IOption root = option;
    while (root.getSuperClass() != null && root.getSuperClass() != root) {
      root = root.getSuperClass();
    }
    return root.getId();
  }

  /**
   * The name a configuration gets when it is switched to another tool chain: its name without a
   * tool-chain suffix, then "_" and the tool chain (e.g. "Debug_GNU").
   */
  public static String composeConfigurationNameForToolChain(IConfiguration cfg, ICommonTypes.ToolChain toolChain) {
    String name = cfg == null ? "Debug" : cfg.getName();
    for (ICommonTypes.ToolChain tc : ICommonTypes.ToolChain.values()) {
      if (name.endsWith("_" + tc.name())) {
        name = name.substring(0, name.length() - tc.name().length() - 1);
        break;
      }
    }
    return toolChain == null ? name : name + "_" + toolChain.name();
  }
}
