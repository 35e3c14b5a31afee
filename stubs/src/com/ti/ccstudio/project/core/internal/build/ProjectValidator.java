// Stand-in for the host's project validator: checks a build configuration against this
// installation - the compiler version the configuration names against the installed compilers, its
// products (SDKs) against the installed products, and the host version the project was saved with
// against the running host - under the project's validation policies (kept in the project's
// settings), and marks what it finds on the project as problems.
package com.ti.ccstudio.project.core.internal.build;

import java.util.ArrayList;
import java.util.List;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;

public class ProjectValidator {

  /** How a condition (the project saved by a newer host) is reported. */
  public enum ConditionBasedValidationPolicy {
    ERROR, WARNING
  }

  /** How a version rule is applied: STRICT needs the exact version, FLEXIBLE accepts a compatible one. */
  public enum RuleBasedValidationPolicy {
    STRICT, FLEXIBLE
  }

  /** Marker type of the validator's problems (a problem marker). */
  public static final String MARKER_TYPE = "com.ti.ccstudio.project.core.validationProblem";

  /** Marker attribute: the name of the configuration the problem belongs to. */
  public static final String ATTR_CONFIGURATION = "configuration";

  static final String KEY_CCS_VERSION_POLICY = "validation.ccsVersionPolicy";
  static final String KEY_COMPILER_VERSION_POLICY = "validation.compilerVersionPolicy";
  static final String KEY_PRODUCT_VERSIONS_POLICY = "validation.productVersionsPolicy";

  static final ConditionBasedValidationPolicy DEFAULT_CCS_VERSION_POLICY = ConditionBasedValidationPolicy.WARNING;
  static final RuleBasedValidationPolicy DEFAULT_COMPILER_VERSION_POLICY = RuleBasedValidationPolicy.FLEXIBLE;
  static final RuleBasedValidationPolicy DEFAULT_PRODUCT_VERSIONS_POLICY = RuleBasedValidationPolicy.FLEXIBLE;

  private ProjectValidator() {
  }

  public static void setCCSVersionValidationPolicy(ConditionBasedValidationPolicy policy, IProject project) {
    store(project, KEY_CCS_VERSION_POLICY, policy != null ? policy.name() : null);
  }

  public static void setCompilerVersionValidationPolicy(RuleBasedValidationPolicy policy, IProject project) {
    store(project, KEY_COMPILER_VERSION_POLICY, policy != null ? policy.name() : null);
  }

  public static void setProductVersionsValidationPolicy(RuleBasedValidationPolicy policy, IProject project) {
    store(project, KEY_PRODUCT_VERSIONS_POLICY, policy != null ? policy.name() : null);
  }

  public static ConditionBasedValidationPolicy getCCSVersionValidationPolicy(IProject project) {
    String v = load(project, KEY_CCS_VERSION_POLICY);
    for (ConditionBasedValidationPolicy p : ConditionBasedValidationPolicy.values()) {
      if (p.name().equals(v)) {
        return p;
      }
    }
    return DEFAULT_CCS_VERSION_POLICY;
  }

  public static RuleBasedValidationPolicy getCompilerVersionValidationPolicy(IProject project) {
    return rule(load(project, KEY_COMPILER_VERSION_POLICY), DEFAULT_COMPILER_VERSION_POLICY);
  }

  public static RuleBasedValidationPolicy getProductVersionsValidationPolicy(IProject project) {
    return rule(load(project, KEY_PRODUCT_VERSIONS_POLICY), DEFAULT_PRODUCT_VERSIONS_POLICY);
  }

  /**
   * Validates the configuration: replaces the validator's problem markers of this configuration on
   * its project with the problems found now.
   */
  public static void validate(IConfiguration configuration) throws CoreException {
    if (configuration == null || configuration.getOwner() == null) {
      return;
    }
    IProject project = configuration.getOwner().getProject();
    if (project == null || !project.isAccessible()) {
      return;
    }
    List<Object[]> problems = new ArrayList<Object[]>();
    validateHostVersion(project, problems);
    validateCompilerVersion(configuration, project, problems);
    validateProducts(configuration, project, problems);

    List<IMarker> existing = new ArrayList<IMarker>();
    List<String> existingKeys = new ArrayList<String>();
    for (IMarker m : project.findMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO)) {
      if (configuration.getName().equals(m.getAttribute(ATTR_CONFIGURATION, null))) {
        existing.add(m);
        existingKeys.add(m.getAttribute(IMarker.SEVERITY, -1) + ":" + m.getAttribute(IMarker.MESSAGE, ""));
      }
    }
    List<String> newKeys = new ArrayList<String>();
    for (Object[] p : problems) {
      newKeys.add(p[0] + ":" + p[1]);
    }
    java.util.Collections.sort(existingKeys);
    java.util.Collections.sort(newKeys);
    if (existingKeys.equals(newKeys)) {
      return; // unchanged: the markers stay
    }
    for (IMarker m : existing) {
      m.delete();
    }
    for (Object[] p : problems) {
      IMarker m = project.createMarker(MARKER_TYPE);
      m.setAttribute(IMarker.SEVERITY, ((Integer) p[0]).intValue());
      m.setAttribute(IMarker.MESSAGE, (String) p[1]);
      m.setAttribute(IMarker.LOCATION, project.getName() + " [" + configuration.getName() + "]");
      m.setAttribute(ATTR_CONFIGURATION, configuration.getName());
    }
  }

  private static void validateHostVersion(IProject project, List<Object[]> problems) {
    String projectTag = null;
    String hostTag = null;
    try {
      Object tag = CCSProjectSettings.INSTANCE.getCCSVersionTag(project);
      projectTag = tag != null ? tag.toString() : null;
      hostTag = CCSProjectSettings.getHostVersionTag();
    } catch (Exception e) {
      return;
    }
    if (projectTag == null || hostTag == null || projectTag.isEmpty() || compareVersionTags(projectTag, hostTag) <= 0) {
      return;
    }
    int severity = getCCSVersionValidationPolicy(project) == ConditionBasedValidationPolicy.ERROR
        ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING;
    problems.add(new Object[] {severity, NLS.bind(
        "Project ''{0}'' was last saved with a newer version of the IDE ({1}) than the running one ({2}).",
        new Object[] {project.getName(), projectTag, hostTag})});
  }

  private static void validateCompilerVersion(IConfiguration cfg, IProject project, List<Object[]> problems) {
    Version requested;
    ISAFamily family;
    try {
      requested = ProjectCoreUtils.getCodegenVersion(cfg, false);
      family = ProjectCoreUtils.getISAFamily(cfg);
    } catch (Exception e) {
      return;
    }
    if (requested == null || family == null) {
      return;
    }
    Version exact = null;
    Version newestEquivalent = null;
    Version newestNotOlder = null;
    Iterable<Version> installed = CodegenToolDiscoveryManager.INSTANCE.getCodegenToolVersions(family);
    if (installed != null) {
      for (Version v : installed) {
        if (v == null || v.toolChain != requested.toolChain) {
          continue;
        }
        if (v.equals(requested)) {
          exact = v;
        } else if (v.isEquivalentTo(requested)) {
          if (newestEquivalent == null || newestEquivalent.isOlderThan(v)) {
            newestEquivalent = v;
          }
        } else if (!v.isOlderThan(requested)) {
          if (newestNotOlder == null || newestNotOlder.isOlderThan(v)) {
            newestNotOlder = v;
          }
        }
      }
    }
    if (exact != null) {
      return;
    }
    String name = requested.toDisplayString(true);
    Version effective = newestEquivalent != null ? newestEquivalent : newestNotOlder;
    if (effective == null) {
      problems.add(new Object[] {IMarker.SEVERITY_ERROR, NLS.bind(
          "Compiler version {0} of configuration ''{1}'' is not installed, nor is a compatible version.",
          name, cfg.getName())});
    } else if (getCompilerVersionValidationPolicy(project) == RuleBasedValidationPolicy.STRICT) {
      problems.add(new Object[] {IMarker.SEVERITY_ERROR, NLS.bind(
          "Compiler version {0} of configuration ''{1}'' is not installed (the compiler-version validation is strict; {2} is installed).",
          new Object[] {name, cfg.getName(), effective.toDisplayString(true)})});
    } else if (effective == newestEquivalent) {
      problems.add(new Object[] {IMarker.SEVERITY_INFO, NLS.bind(
          "Compiler version {0} of configuration ''{1}'' is not installed; the equivalent version {2} is used.",
          new Object[] {name, cfg.getName(), effective.toDisplayString(true)})});
    } else {
      problems.add(new Object[] {IMarker.SEVERITY_WARNING, NLS.bind(
          "Compiler version {0} of configuration ''{1}'' is not installed; the compatible version {2} is used.",
          new Object[] {name, cfg.getName(), effective.toDisplayString(true)})});
    }
  }

  private static void validateProducts(IConfiguration cfg, IProject project, List<Object[]> problems) {
    AConfigurationSettings settings;
    try {
      settings = CTIProjectCoreUtils.getConfigurationSettings(cfg);
    } catch (Exception e) {
      return;
    }
    if (settings == null || settings.getProducts() == null) {
      return;
    }
    boolean strict = getProductVersionsValidationPolicy(project) == RuleBasedValidationPolicy.STRICT;
    for (ProductReference ref : settings.getProducts()) {
      IProductType type = ref.getType();
      String display = ref.toDisplayString();
      if (type == null) {
        problems.add(new Object[] {IMarker.SEVERITY_ERROR, NLS.bind(
            "Product {0} used by configuration ''{1}'' is not installed.", display, cfg.getName())});
        continue;
      }
      Version highest = ProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(type);
      if (highest == null) {
        problems.add(new Object[] {IMarker.SEVERITY_ERROR, NLS.bind(
            "Product {0} used by configuration ''{1}'' is not installed.", display, cfg.getName())});
        continue;
      }
      if (ref.version == null || ProductDiscoveryManager.INSTANCE.getProduct(type, ref.version) != null) {
        continue;
      }
      if (strict) {
        problems.add(new Object[] {IMarker.SEVERITY_ERROR, NLS.bind(
            "Product {0} used by configuration ''{1}'' is not installed (the product-versions validation is strict; version {2} is installed).",
            new Object[] {display, cfg.getName(), highest.toDisplayString()})});
      } else if (highest.isOlderThan(ref.version)) {
        problems.add(new Object[] {IMarker.SEVERITY_ERROR, NLS.bind(
            "Product {0} used by configuration ''{1}'' is not installed; only the older version {2} is.",
            new Object[] {display, cfg.getName(), highest.toDisplayString()})});
      } else {
        problems.add(new Object[] {IMarker.SEVERITY_WARNING, NLS.bind(
            "Product {0} used by configuration ''{1}'' is not installed; the compatible version {2} is used.",
            new Object[] {display, cfg.getName(), highest.toDisplayString()})});
      }
    }
  }

  /** Compares dotted version tags numerically, part by part (non-numeric parts as text). */
  static int compareVersionTags(String a, String b) {
    String[] pa = a.trim().split("[.\\-_ ]+");
    String[] pb = b.trim().split("[.\\-_ ]+");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      String x = i < pa.length ? pa[i] : "0";
      String y = i < pb.length ? pb[i] : "0";
      int c;
      try {
        c = Long.compare(Long.parseLong(x), Long.parseLong(y));
      } catch (NumberFormatException e) {
        c = x.compareTo(y);
      }
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  private static RuleBasedValidationPolicy rule(String v, RuleBasedValidationPolicy def) {
    for (RuleBasedValidationPolicy p : RuleBasedValidationPolicy.values()) {
      if (p.name().equals(v)) {
        return p;
      }
    }
    return def;
  }

  private static String load(IProject project, String key) {
    if (project == null || !project.isAccessible()) {
      return null;
    }
    try {
      return CCSProjectSettings.INSTANCE.getProjectSetting(project, key);
    } catch (Exception e) {
      return null;
    }
  }

  private static void store(IProject project, String key, String value) {
    if (project == null || !project.isAccessible()) {
      return;
    }
    try {
      CCSProjectSettings.INSTANCE.setProjectSetting(project, key, value);
    } catch (Exception e) {
      org.eclipse.core.runtime.Platform.getLog(ProjectValidator.class).log(new org.eclipse.core.runtime.Status(
          org.eclipse.core.runtime.IStatus.ERROR, "com.ti.ccstudio.project.core",
          "Cannot store the validation policy of " + project.getName(), e));
    }
  }
}
