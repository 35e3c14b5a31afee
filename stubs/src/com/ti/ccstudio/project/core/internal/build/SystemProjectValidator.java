// Stand-in for the host's system-project validator: checks a system file's project configurations
// (the projects exist and are open, their build configurations resolve, the imports they bind are
// declared, the exports and workspace resources the bindings refer to exist, no dependency cycle)
// and derives which project configurations each one depends on through its bindings.
package com.ti.ccstudio.project.core.internal.build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.ProjectConfiguration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.osgi.util.NLS;

public class SystemProjectValidator {

  /** ${ccs_eval_var:/project/EXPORT} (another project's export) or ${workspace_loc:/project/path}. */
  private static final Pattern REFERENCE = Pattern.compile("\\$\\{(ccs_eval_var|workspace_loc):/([^/}]+)(/[^}]*)?\\}");

  private final SystemProjectSettings settings;
  private final List<String> problems = new ArrayList<String>();
  private Map<ProjectConfiguration, Set<ProjectConfiguration>> dependencies;

  public SystemProjectValidator(SystemProjectSettings settings) {
    this.settings = settings;
  }

  /** Validates the system file; the problems found are then in getProblems(). */
  public boolean validateSystemFile() {
    problems.clear();
    if (settings == null) {
      problems.add("The system file cannot be read.");
      return false;
    }
    for (ProjectConfiguration pc : settings.getProjectConfigurations()) {
      IProject project = pc.project;
      String name = project != null ? project.getName() : "?";
      if (project == null || !project.exists()) {
        problems.add(NLS.bind("Project ''{0}'' of the system does not exist.", name));
        continue;
      }
      if (!project.isOpen()) {
        problems.add(NLS.bind("Project ''{0}'' of the system is closed.", name));
        continue;
      }
      if (pc.resolveBuildConfiguration() == null) {
        problems.add(NLS.bind("Build configuration ''{0}'' of project ''{1}'' cannot be resolved.",
            pc.configurationName, name));
      }
      Set<String> declared = CCSProjectSettings.INSTANCE.getDeclaredImports(project);
      for (Map.Entry<String, String> binding : pc.getBindings().entrySet()) {
        if (declared == null || !declared.contains(binding.getKey())) {
          problems.add(NLS.bind("Project ''{0}'' does not declare the import ''{1}'' that the system binds.",
              name, binding.getKey()));
        }
        checkReferences(name, binding.getKey(), binding.getValue());
      }
    }
    if (hasCycle()) {
      problems.add("The bindings of the system's projects depend on each other in a cycle.");
    }
    return problems.isEmpty();
  }

  /** The project configurations of the system that pc depends on through its bindings (never null). */
  public Set<ProjectConfiguration> getDependencies(ProjectConfiguration pc) {
    Set<ProjectConfiguration> result = getDependencyMap().get(pc);
    return result != null ? result : Collections.<ProjectConfiguration>emptySet();
  }

  /** The problems the last validation found (empty when the system file is valid). */
  public List<String> getProblems() {
    return Collections.unmodifiableList(problems);
  }

  private void checkReferences(String projectName, String importName, String value) {
    if (value == null) {
      return;
    }
    Matcher m = REFERENCE.matcher(value);
    while (m.find()) {
      IProject referenced = ResourcesPlugin.getWorkspace().getRoot().getProject(m.group(2));
      if (!referenced.exists()) {
        problems.add(NLS.bind("The binding of ''{0}'' in project ''{1}'' refers to the missing project ''{2}''.",
            new Object[] {importName, projectName, m.group(2)}));
        continue;
      }
      String rest = m.group(3) != null ? m.group(3).substring(1) : "";
      if ("ccs_eval_var".equals(m.group(1))) {
        Map<String, String> exports = referenced.isOpen()
            ? CCSProjectSettings.INSTANCE.getDefinedExports(referenced) : null;
        if (exports == null || !exports.containsKey(rest)) {
          problems.add(NLS.bind("The binding of ''{0}'' in project ''{1}'' refers to ''{2}'', which project ''{3}'' does not export.",
              new Object[] {importName, projectName, rest, referenced.getName()}));
        }
      } else if (!rest.isEmpty() && referenced.findMember(rest) == null) {
        problems.add(NLS.bind("The binding of ''{0}'' in project ''{1}'' refers to the missing resource ''{2}''.",
            new Object[] {importName, projectName, "/" + referenced.getName() + "/" + rest}));
      }
    }
  }

  private Map<ProjectConfiguration, Set<ProjectConfiguration>> getDependencyMap() {
    if (dependencies == null) {
      dependencies = new LinkedHashMap<ProjectConfiguration, Set<ProjectConfiguration>>();
      if (settings != null) {
        List<ProjectConfiguration> all = new ArrayList<ProjectConfiguration>();
        for (ProjectConfiguration pc : settings.getProjectConfigurations()) {
          all.add(pc);
        }
        for (ProjectConfiguration pc : all) {
          Set<ProjectConfiguration> deps = new LinkedHashSet<ProjectConfiguration>();
          for (String value : pc.getBindings().values()) {
            if (value == null) {
              continue;
            }
            Matcher m = REFERENCE.matcher(value);
            while (m.find()) {
              for (ProjectConfiguration other : all) {
                if (other != pc && !other.equals(pc) && other.project != null
                    && other.project.getName().equals(m.group(2))) {
                  deps.add(other);
                }
              }
            }
          }
          dependencies.put(pc, deps);
        }
      }
    }
    return dependencies;
  }

  private boolean hasCycle() {
    Map<ProjectConfiguration, Set<ProjectConfiguration>> map = getDependencyMap();
    Set<ProjectConfiguration> done = new HashSet<ProjectConfiguration>();
    for (ProjectConfiguration pc : map.keySet()) {
      if (reaches(pc, pc, map, new HashSet<ProjectConfiguration>(), done)) {
        return true;
      }
      done.add(pc);
    }
    return false;
  }

  private static boolean reaches(ProjectConfiguration from, ProjectConfiguration target,
      Map<ProjectConfiguration, Set<ProjectConfiguration>> map, Set<ProjectConfiguration> seen,
      Set<ProjectConfiguration> done) {
    Set<ProjectConfiguration> deps = map.get(from);
    if (deps == null) {
      return false;
    }
    for (ProjectConfiguration d : deps) {
      if (d.equals(target)) {
        return true;
      }
      if (!done.contains(d) && seen.add(d) && reaches(d, target, map, seen, done)) {
        return true;
      }
    }
    return false;
  }
}
