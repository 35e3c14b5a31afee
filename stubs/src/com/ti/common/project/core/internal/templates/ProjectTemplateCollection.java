/*
 * Stand-in for the host's collection of project templates for given project attributes (the tree
 * the template selector shows), not available outside the host. The templates and groups come
 * from stubs/data/templates/templates.xml (loaded once; groups are canonical); a collection holds
 * the groups that have applicable content and, as children, the sub-groups and a
 * ProjectTemplateReference per applicable template.
 */
package com.ti.common.project.core.internal.templates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.w3c.dom.Element;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.templates.ITemplateObject;
import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import static com.ti.common.core.internal.CommonCorePlugin.attr;
import static com.ti.common.core.internal.CommonCorePlugin.children;
import static com.ti.common.core.internal.CommonCorePlugin.listAttr;
import static com.ti.common.core.internal.CommonCorePlugin.text;

public final class ProjectTemplateCollection {

  /** The template data folder, relative to the stand-in bundle's data folder. */
  static final String DATA_FOLDER = "templates/"; //$NON-NLS-1$
  private static final String DATA_FILE = DATA_FOLDER + "templates.xml"; //$NON-NLS-1$

  private static final class Registry {
    final Map<String, ProjectTemplateGroup> groups = new LinkedHashMap<>();
    final List<ProjectTemplate> templates = new ArrayList<>();
  }

  private static final CommonCorePlugin.DataXmlModel<Registry> REGISTRY =
      new CommonCorePlugin.DataXmlModel<>(DATA_FILE, Registry::new, ProjectTemplateCollection::load, "the project templates"); //$NON-NLS-1$

  private final Map<ProjectTemplateGroup, Set<ITemplateObject>> children = new LinkedHashMap<>();
  private final Set<ProjectTemplateGroup> rootGroups = new LinkedHashSet<>();
  private final Map<ITemplateObject, ProjectTemplateGroup> parents = new LinkedHashMap<>();

  private ProjectTemplateCollection() {
  }

  // == stand-in extras: building a collection ====================================================

  /**
   * Stand-in extra: the templates that suit a project with these attributes.
   *
   * @param excludeFragmentTemplates leave out templates that extend an existing project
   * @param excludeWholeTemplates leave out templates that make a whole project
   */
  public static ProjectTemplateCollection create(ProjectAttributes attributes, boolean excludeFragmentTemplates,
      boolean excludeWholeTemplates) {
    Registry r = registry();
    ProjectTemplateCollection c = new ProjectTemplateCollection();
    for (ProjectTemplateGroup g : r.groups.values()) {
      c.children.put(g, new LinkedHashSet<>());
    }
    for (ProjectTemplate t : r.templates) {
      if ((t.isFragment() && excludeFragmentTemplates) || (!t.isFragment() && excludeWholeTemplates)
          || !t.isApplicable(attributes)) {
        continue;
      }
      ProjectTemplateReference ref = new ProjectTemplateReference(t, attributes);
      c.children.get(t.group).add(ref);
      c.parents.put(ref, t.group);
    }
    // Sub-groups with content hang below their parents; groups without content are dropped.
    List<ProjectTemplateGroup> groups = new ArrayList<>(r.groups.values());
    Collections.reverse(groups); // sub-groups are declared after their parents
    for (ProjectTemplateGroup g : groups) {
      if (c.children.get(g).isEmpty()) {
        c.children.remove(g);
        continue;
      }
      for (ProjectTemplateGroup parent : g.getParentGroups()) {
        Set<ITemplateObject> siblings = c.children.get(parent);
        if (siblings != null) {
          siblings.add(g);
          c.parents.put(g, parent);
          break;
        }
      }
    }
    for (ProjectTemplateGroup g : r.groups.values()) {
      if (c.children.containsKey(g) && !c.parents.containsKey(g)) {
        c.rootGroups.add(g);
      }
    }
    return c;
  }

  /** Stand-in extra: the template group of the data with this id, or null. */
  public static ProjectTemplateGroup findGroup(String id) {
    return id == null ? null : registry().groups.get(id);
  }

  // == the callers' API ==========================================================================

  /** The top-level groups, in order. */
  public Set<ProjectTemplateGroup> getRootGroups() {
    return Collections.unmodifiableSet(rootGroups);
  }

  /** A fresh set of the children of a group (empty for a group the collection does not hold). */
  public Set<ITemplateObject> getChildren(ProjectTemplateGroup group) {
    Set<ITemplateObject> set = children.get(group);
    return set == null ? new LinkedHashSet<>() : new LinkedHashSet<>(set);
  }

  /** The group holding a template or sub-group, or null. */
  public ProjectTemplateGroup getGroup(ITemplateObject object) {
    return parents.get(object);
  }

  /**
   * Adds a template (replacing one with the same id) to its own group if the collection holds
   * it, else to the first top-level group (a new "Other" group if there is none).
   */
  public void addTemplate(ProjectTemplateReference template) {
    ITemplateObject existing = findTemplate(template.getId());
    if (existing != null) {
      ProjectTemplateGroup g = parents.remove(existing);
      children.get(g).remove(existing);
    }
    ProjectTemplateGroup group = null;
    if (template.getReference() instanceof ProjectTemplate) {
      group = ((ProjectTemplate) template.getReference()).group;
    }
    if (group == null || !children.containsKey(group)) {
      if (rootGroups.isEmpty()) {
        ProjectTemplateGroup other = new ProjectTemplateGroup("com.ti.common.project.core.otherTemplates", "Other"); //$NON-NLS-1$ //$NON-NLS-2$
        rootGroups.add(other);
        children.put(other, new LinkedHashSet<>());
      }
      group = rootGroups.iterator().next();
    }
    children.get(group).add(template);
    parents.put(template, group);
  }

  /** The template with this id, or null. */
  public ITemplateObject findTemplate(String id) {
    if (id == null) {
      return null;
    }
    for (Set<ITemplateObject> set : children.values()) {
      for (ITemplateObject o : set) {
        if (o instanceof ProjectTemplateReference && o.getId().equals(id)) {
          return o;
        }
      }
    }
    return null;
  }

  // == loading ===================================================================================

  private static Registry registry() {
    return REGISTRY.get();
  }

  private static void load(Element root, Registry r) {
    Bundle bundle = CommonCorePlugin.getBundle();
    for (Element g : children(root, "group")) { //$NON-NLS-1$
      ProjectTemplateGroup group = new ProjectTemplateGroup(attr(g, "id"), attr(g, "name")); //$NON-NLS-1$ //$NON-NLS-2$
      group.setDescription(attr(g, "description")); //$NON-NLS-1$
      group.setContributingBundle(bundle);
      ProjectTemplateGroup parent = r.groups.get(attr(g, "parent")); //$NON-NLS-1$
      if (parent != null) {
        group.addParentGroup(parent);
      }
      r.groups.put(group.getId(), group);
    }
    for (Element t : children(root, "template")) { //$NON-NLS-1$
      ProjectTemplateGroup group = r.groups.get(attr(t, "group")); //$NON-NLS-1$
      if (group == null) {
        continue;
      }
      ProjectTemplate template = new ProjectTemplate(attr(t, "id"), attr(t, "name"), attr(t, "description"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          group, bundle);
      template.fragment = "true".equals(attr(t, "fragment")); //$NON-NLS-1$ //$NON-NLS-2$
      template.outputType = OutputType.findOutputType(attr(t, "outputType")); //$NON-NLS-1$
      template.multiCore = "true".equals(attr(t, "multiCore")); //$NON-NLS-1$ //$NON-NLS-2$
      template.deviceFamilies.addAll(listAttr(t, "deviceFamilies")); //$NON-NLS-1$
      template.toolChains.addAll(listAttr(t, "toolChains")); //$NON-NLS-1$
      template.devicePattern = attr(t, "devices"); //$NON-NLS-1$
      template.outputTypes.addAll(listAttr(t, "outputTypes")); //$NON-NLS-1$
      for (Element f : children(t, "file")) { //$NON-NLS-1$
        template.files.add(new ProjectTemplate.TemplateFile(ProjectTemplate.path(attr(f, "path")), attr(f, "source"), //$NON-NLS-1$ //$NON-NLS-2$
            "true".equals(attr(f, "open")), listAttr(f, "deviceFamilies"), listAttr(f, "toolChains"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }
      for (Element o : children(t, "buildOption")) { //$NON-NLS-1$
        String tool = attr(o, "tool"); //$NON-NLS-1$
        String flags = text(o);
        template.buildOptions.merge(tool, flags, (a, b) -> a + ' ' + b);
      }
      r.templates.add(template);
    }
  }
}
