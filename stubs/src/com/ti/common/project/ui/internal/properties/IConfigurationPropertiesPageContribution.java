/*
 * Stand-in for the host's configuration properties page contribution, read from the extension point
 * com.ti.common.project.ui.configurationPropertiesPageContributions and shown by
 * ConfigurationPropertiesPage for one build configuration at a time.
 */
package com.ti.common.project.ui.internal.properties;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public interface IConfigurationPropertiesPageContribution extends IPageContribution {

  /** Starts showing the configuration's current settings. */
  void init(ConfigurationPropertiesPage page, IConfiguration configuration);

  /** Starts showing the default settings for the configuration (the page becomes dirty). */
  void initWithDefaults(ConfigurationPropertiesPage page, IConfiguration configuration);

  /**
   * The initializer arguments that the contribution's settings amount to (merged with those of the
   * other contributions and handed to the configuration initializer), or null for none.
   */
  Map<String, Object> getUserData();

  /**
   * Whether the contribution's changes can be saved by the contribution itself
   * ({@link #saveTrivialModifications()}); false when the configuration has to be initialized again
   * from the user data.
   */
  boolean areAllModificationsTrivial();

  /** Saves trivial changes; false if nothing was saved. */
  boolean saveTrivialModifications();

  /** Saves what the configuration initializer does not cover; runs last on every save. */
  void saveCustomModifications();

  /** Reacts to a side effect requested by another part of the page. */
  void handleSideEffect(String sideEffect, Object... args);
}
