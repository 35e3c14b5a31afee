/*
 * Stand-in for the host's configuration properties page viewer: the viewer of ConfigurationPropertiesPage
 * for one build configuration. It holds the page's IConfigurationPropertiesPageContributions (read
 * from the extension point com.ti.common.project.ui.configurationPropertiesPageContributions), runs
 * their life cycle, merges their user data and tells whether the page has changes.
 */
package com.ti.common.project.ui.internal.properties;

import com.ti.common.project.ui.internal.CommonProjectUIPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;

public class ConfigurationPropertiesPageViewer extends BasePropertiesPageViewer {

  private final ConfigurationPropertiesPage page;

  private IConfiguration configuration;

  /** Set by the page (e.g. for changes it makes itself); the contributions report their own. */
  private boolean isDirty;

  /** While the contributions create and initialize their controls, the page is not told of changes (a new viewer follows a failure). */
  private boolean isCreating;

  public ConfigurationPropertiesPageViewer(ConfigurationPropertiesPage page) {
    this.page = page;
  }

  /**
   * Creates the contributions and starts them on the configuration, with its current settings or,
   * with {@code withDefaults}, with the defaults. The page must already hand out this viewer.
   */
  void init(IConfiguration cfg, boolean withDefaults) {
    this.configuration = cfg;
    for (IConfigurationPropertiesPageContribution contribution
        : CommonProjectUIPlugin.getDefault().getConfigurationPropertiesPageContributions()) {
      try {
        if (withDefaults) {
          contribution.initWithDefaults(page, cfg);
        } else {
          contribution.init(page, cfg);
        }
        addContribution(contribution);
      } catch (RuntimeException e) {
        log().error("The page contribution " + contribution.getClass().getName() + " failed to start", e); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /** Lets every contribution create its controls under the parent, then initializes them. */
  void createContents(Composite parent) {
    isCreating = true;
    for (IConfigurationPropertiesPageContribution contribution : getConfigurationContributions()) {
      contribution.contributeControls(parent);
    }
    for (IConfigurationPropertiesPageContribution contribution : getConfigurationContributions()) {
      contribution.initializeControls();
    }
    isCreating = false;
    notifyUpdateListeners();
  }

  @Override
  protected void notifyUpdateListeners() {
    // a contribution's messages are asked for only once all of them are initialized
    if (!isCreating) {
      super.notifyUpdateListeners();
    }
  }

  /** The configuration shown. */
  public IConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * The initializer arguments of all contributions, merged in contribution order (a later
   * contribution's entry wins), or null when no contribution gives any (e.g. no device chosen).
   */
  public Map<String, Object> getUserData() {
    Map<String, Object> userData = new LinkedHashMap<>();
    for (IConfigurationPropertiesPageContribution contribution : getConfigurationContributions()) {
      Map<String, Object> data = contribution.getUserData();
      if (data != null) {
        userData.putAll(data);
      }
    }
    return userData.isEmpty() ? null : userData;
  }

  /** Whether the page has changes: set by the page, or a contribution has non-trivial ones. */
  public boolean isDirty() {
    return isDirty || !areAllModificationsTrivial();
  }

  public void setDirty(boolean isDirty) {
    this.isDirty = isDirty;
    notifyUpdateListeners();
  }

  /** Whether every contribution can save its changes itself. */
  public boolean areAllModificationsTrivial() {
    for (IConfigurationPropertiesPageContribution contribution : getConfigurationContributions()) {
      if (!contribution.areAllModificationsTrivial()) {
        return false;
      }
    }
    return true;
  }

  /** Lets every contribution save its trivial changes; true if any saved something. */
  public boolean saveTrivialModifications() {
    boolean saved = false;
    for (IConfigurationPropertiesPageContribution contribution : getConfigurationContributions()) {
      saved |= contribution.saveTrivialModifications();
    }
    return saved;
  }

  /** Lets every contribution save what the configuration initializer does not cover. */
  public void saveCustomModifications() {
    for (IConfigurationPropertiesPageContribution contribution : getConfigurationContributions()) {
      contribution.saveCustomModifications();
    }
  }

  private List<IConfigurationPropertiesPageContribution> getConfigurationContributions() {
    List<IConfigurationPropertiesPageContribution> result = new ArrayList<>();
    for (IPageContribution contribution : getContributions()) {
      if (contribution instanceof IConfigurationPropertiesPageContribution) {
        result.add((IConfigurationPropertiesPageContribution) contribution);
      }
    }
    return result;
  }

  private static ILog log() {
    return Platform.getLog(ConfigurationPropertiesPageViewer.class);
  }
}
