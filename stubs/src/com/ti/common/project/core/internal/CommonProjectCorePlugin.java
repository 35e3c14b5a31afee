/*
 * Stand-in for the host's common project-core plug-in: a plain singleton that hands out the
 * settings and the initializer of a configuration and the project templates.
 */
package com.ti.common.project.core.internal;

import com.ti.ccstudio.project.core.internal.initializer.CCSConfigurationInitializer;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializer;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.templates.ProjectTemplateGroup;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public class CommonProjectCorePlugin {

  public static final String PLUGIN_ID = "com.ti.common.project.core";

  private static final CommonProjectCorePlugin INSTANCE = new CommonProjectCorePlugin();

  private CommonProjectCorePlugin() {
    com.ti.ccstudio.project.core.internal.ProjectCoreVariableSupplier.register();
  }

  public static CommonProjectCorePlugin getDefault() {
    return INSTANCE;
  }

  /** The initializer of the configuration (all configurations are of the host's kind here). */
  public AConfigurationInitializer getConfigurationInitializer(IConfiguration configuration) {
    return new CCSConfigurationInitializer(configuration);
  }

  /** The settings of the configuration. */
  public AConfigurationSettings getConfigurationSettings(IConfiguration configuration) {
    return new CCSConfigurationSettings(configuration);
  }

  /** The project templates that apply to the attributes. */
  public ProjectTemplateCollection getProjectTemplates(ProjectAttributes attributes, boolean excludeFragmentTemplates,
      boolean excludeWholeTemplates) {
    return ProjectTemplateCollection.create(attributes, excludeFragmentTemplates, excludeWholeTemplates);
  }

  /** The template group of the id, or null. */
  public ProjectTemplateGroup getProjectTemplateGroup(String id) {
    return ProjectTemplateCollection.findGroup(id);
  }
}
