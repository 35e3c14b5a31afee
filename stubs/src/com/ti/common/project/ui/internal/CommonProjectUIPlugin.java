/*
 * Stand-in for the host's common project UI plug-in: hands out fresh instances of the contributions
 * registered with its extension points (each element `contribution` with a `class` attribute):
 * - com.ti.common.project.ui.configurationPropertiesPageContributions (IConfigurationPropertiesPageContribution)
 * - com.ti.common.project.ui.projectSettingsPageContributions (IPropertiesPageContribution)
 * - com.ti.common.project.ui.projectTemplatesPageContributions (IProjectTemplatesPageContribution)
 * in the order of the registry. A contribution that cannot be created is logged and left out.
 */
package com.ti.common.project.ui.internal;

import com.ti.common.project.ui.internal.properties.IConfigurationPropertiesPageContribution;
import com.ti.common.project.ui.internal.properties.IPropertiesPageContribution;
import com.ti.common.project.ui.internal.wizards.IProjectTemplatesPageContribution;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

public final class CommonProjectUIPlugin {

  public static final String PLUGIN_ID = "com.ti.common.project.ui"; //$NON-NLS-1$

  public static final String EXT_PT__CONFIGURATION_PROPERTIES_PAGE_CONTRIBUTIONS =
      PLUGIN_ID + ".configurationPropertiesPageContributions"; //$NON-NLS-1$

  public static final String EXT_PT__PROJECT_SETTINGS_PAGE_CONTRIBUTIONS =
      PLUGIN_ID + ".projectSettingsPageContributions"; //$NON-NLS-1$

  public static final String EXT_PT__PROJECT_TEMPLATES_PAGE_CONTRIBUTIONS =
      PLUGIN_ID + ".projectTemplatesPageContributions"; //$NON-NLS-1$

  private static final String ELEMENT__CONTRIBUTION = "contribution"; //$NON-NLS-1$

  private static final String ATTR__CLASS = "class"; //$NON-NLS-1$

  private static final CommonProjectUIPlugin INSTANCE = new CommonProjectUIPlugin();

  private CommonProjectUIPlugin() {
  }

  public static CommonProjectUIPlugin getDefault() {
    return INSTANCE;
  }

  /** New instances of the configuration properties page contributions. */
  public List<IConfigurationPropertiesPageContribution> getConfigurationPropertiesPageContributions() {
    return createContributions(EXT_PT__CONFIGURATION_PROPERTIES_PAGE_CONTRIBUTIONS,
        IConfigurationPropertiesPageContribution.class);
  }

  /** New instances of the project settings page contributions. */
  public List<IPropertiesPageContribution> getPropertiesPageContributions() {
    return createContributions(EXT_PT__PROJECT_SETTINGS_PAGE_CONTRIBUTIONS, IPropertiesPageContribution.class);
  }

  /** New instances of the project templates page contributions (the old ones get disposed). */
  public Set<IProjectTemplatesPageContribution> getProjectTemplatesPageContributions() {
    return new LinkedHashSet<>(createContributions(EXT_PT__PROJECT_TEMPLATES_PAGE_CONTRIBUTIONS,
        IProjectTemplatesPageContribution.class));
  }

  private static <T> List<T> createContributions(String extensionPointId, Class<T> type) {
    List<T> contributions = new ArrayList<>();
    for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPointId)) {
      if (!ELEMENT__CONTRIBUTION.equals(element.getName())) {
        continue;
      }
      try {
        Object contribution = element.createExecutableExtension(ATTR__CLASS);
        if (type.isInstance(contribution)) {
          contributions.add(type.cast(contribution));
        } else {
          log().error(element.getAttribute(ATTR__CLASS) + " of " + element.getContributor().getName() //$NON-NLS-1$
              + " is no " + type.getName() + " (extension point " + extensionPointId + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      } catch (CoreException | RuntimeException | LinkageError e) {
        log().error("Cannot create the contribution " + element.getAttribute(ATTR__CLASS) //$NON-NLS-1$
            + " to " + extensionPointId, e); //$NON-NLS-1$
      }
    }
    return contributions;
  }

  private static ILog log() {
    return Platform.getLog(CommonProjectUIPlugin.class);
  }
}
