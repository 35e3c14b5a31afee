/*
 * Stand-in for the host's provider of the project attributes (device family, tool chain, compiler
 * version ...) that a page shows, for template filtering and tool-chain dependent choices.
 */
package com.ti.common.project.core.internal.initializer;

import com.ti.common.project.core.initializer.ProjectAttributes;

public interface IProjectAttributesProvider {

  /** The attributes now shown, or null when they are not known yet (treated as unchanged). */
  ProjectAttributes getProjectAttributes();

  /** True when the attributes belong to an existing project (not one being created). */
  boolean isExistingProject();
}
