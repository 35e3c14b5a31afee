/*
 * Stand-in for the host's group of project templates, not available outside the host. Compared by
 * id; the groups of the template data are canonical.
 */
package com.ti.common.project.core.templates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.Bundle;

public class ProjectTemplateGroup implements ITemplateObject {

  private final String id;
  private final String name;
  private String description;
  private Bundle contributingBundle;
  private final List<ProjectTemplateGroup> parentGroups = new ArrayList<>();

  public ProjectTemplateGroup(String id, String name) {
    this.id = id;
    this.name = name;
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

  /** Stand-in extra. */
  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public Bundle getContributingBundle() {
    return contributingBundle;
  }

  public void setContributingBundle(Bundle contributingBundle) {
    this.contributingBundle = contributingBundle;
  }

  /** The groups this group is a sub-group of (empty for a root group). */
  public Collection<ProjectTemplateGroup> getParentGroups() {
    return Collections.unmodifiableList(parentGroups);
  }

  /** Stand-in extra: makes this group a sub-group of another one. */
  public void addParentGroup(ProjectTemplateGroup parent) {
    if (!parentGroups.contains(parent)) {
      parentGroups.add(parent);
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ProjectTemplateGroup && ((ProjectTemplateGroup) o).id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
