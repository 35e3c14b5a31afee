/*
 * Stand-in for the host's project template object (a template or a group of templates), not
 * available outside the host.
 */
package com.ti.common.project.core.templates;

import org.osgi.framework.Bundle;

public interface ITemplateObject {

  String getId();

  String getName();

  /** The description, or null. */
  String getDescription();

  /** The bundle that contributed the object, or null. */
  Bundle getContributingBundle();
}
