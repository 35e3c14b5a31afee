/*
 * Stand-in for the host's per-configuration project settings (common part). The settings live in
 * the configuration itself, through IConfiguration.getSetting/setSetting, under the KEY__* keys
 * below, and are saved with the configuration in the project's .cproject.
 *
 * Value formats: products one per line as "typeId@version" (the line "@inherited" marks where
 * the inherited products go); product macro imports one per line as "typeId=${A};${B}";
 * dependencies one per line as "project=configuration" ("@active" for the active one);
 * excluded resources one project-relative path per line; the inherited-products source as
 * "project" or "project/configuration".
 */
package com.ti.common.project.core.internal.settings;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCoreMessages;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public abstract class AConfigurationSettings {

  public static final String KEY__TOOL_CHAIN = "ccs.toolChain";
  public static final String KEY__OUTPUT_TYPE = "ccs.outputType";
  public static final String KEY__ENDIANNESS = "ccs.endianness";
  public static final String KEY__OUTPUT_FORMAT = "ccs.outputFormat";
  public static final String KEY__PRODUCTS = "ccs.products";
  public static final String KEY__PRODUCT_MACRO_IMPORTS = "ccs.productMacroImports";
  public static final String KEY__INHERIT_PRODUCTS_FROM = "ccs.inheritProductsFrom";
  public static final String KEY__DEPENDENCIES = "ccs.dependencies";
  public static final String KEY__EXCLUDED_RESOURCES = "ccs.excludedResources";

  /** Every key of the common settings, for copying a configuration's settings. */
  public static final String[] COMMON_KEYS = { KEY__TOOL_CHAIN, KEY__OUTPUT_TYPE, KEY__ENDIANNESS,
      KEY__OUTPUT_FORMAT, KEY__PRODUCTS, KEY__PRODUCT_MACRO_IMPORTS, KEY__INHERIT_PRODUCTS_FROM,
      KEY__DEPENDENCIES, KEY__EXCLUDED_RESOURCES };

  private static final String INHERITED_MARKER = "@inherited";
  private static final String ACTIVE_TOKEN = "@active";

  protected final IConfiguration configuration;

  protected AConfigurationSettings(IConfiguration configuration) {
    this.configuration = configuration;
  }

  public IConfiguration getConfiguration() {
    return configuration;
  }

  protected String get(String key) {
    return configuration == null ? null : configuration.getSetting(key);
  }

  protected void set(String key, String value) {
    if (configuration != null) {
      configuration.setSetting(key, value == null || value.isEmpty() ? null : value);
    }
  }

  // ---------------------------------------------------------------- tool chain and output

  public ICommonTypes.ToolChain getToolChain() {
    return ICommonTypes.ToolChain.fromString(get(KEY__TOOL_CHAIN));
  }

  public void setToolChain(ICommonTypes.ToolChain toolChain) {
    set(KEY__TOOL_CHAIN, toolChain == null ? null : toolChain.name());
  }

  public OutputTypeReference getOutputType() {
    String s = get(KEY__OUTPUT_TYPE);
    return s == null ? null : OutputTypeReference.fromString(s);
  }

  public void setOutputType(OutputTypeReference outputType) {
    set(KEY__OUTPUT_TYPE, outputType == null ? null : outputType.toString());
  }

  public ICommonTypes.Endianness getEndianness() {
    String s = get(KEY__ENDIANNESS);
    return s == null ? null : ICommonTypes.Endianness.fromString(s);
  }

  public void setEndianness(ICommonTypes.Endianness endianness) {
    set(KEY__ENDIANNESS, endianness == null ? null : endianness.toString());
  }

  public ICommonTypes.OutputFormat getOutputFormat() {
    String s = get(KEY__OUTPUT_FORMAT);
    return s == null ? null : ICommonTypes.OutputFormat.fromString(s);
  }

  public void setOutputFormat(ICommonTypes.OutputFormat outputFormat) {
    set(KEY__OUTPUT_FORMAT, outputFormat == null ? null : outputFormat.toString());
  }

  // ---------------------------------------------------------------- products

  /**
   * The products the configuration itself names, in order. With includeInheritedMarker the set
   * holds ProductReference.INHERITED where the inherited products go (if the marker was stored).
   */
  public Set<ProductReference> getOwnProducts(boolean includeInheritedMarker) {
    Set<ProductReference> result = new LinkedHashSet<ProductReference>();
    for (String line : lines(get(KEY__PRODUCTS))) {
      if (INHERITED_MARKER.equals(line)) {
        if (includeInheritedMarker) {
          result.add(ProductReference.INHERITED);
        }
        continue;
      }
      int at = line.lastIndexOf('@');
      String typeId = at < 0 ? line : line.substring(0, at);
      String version = at < 0 ? "" : line.substring(at + 1);
      if (!typeId.isEmpty()) {
        result.add(new ProductReference(typeId, version.isEmpty() ? null : Version.parse(version)));
      }
    }
    return result;
  }

  /** Replaces the configuration's own products (the INHERITED marker is kept where it is). */
  public void setOwnProducts(Collection<ProductReference> products) {
    StringBuilder sb = new StringBuilder();
    if (products != null) {
      for (ProductReference ref : products) {
        if (ref == null) {
          continue;
        }
        if (ref == ProductReference.INHERITED) {
          sb.append(INHERITED_MARKER);
        } else if (ref.isInherited()) {
          continue; // the inherited products are the source's, not this configuration's own
        } else {
          sb.append(ref.typeId).append('@').append(ref.version == null ? "" : ref.version.toString());
        }
        sb.append('\n');
      }
    }
    set(KEY__PRODUCTS, sb.toString().trim());
  }

  /** The configuration (of another project) whose products this one inherits, or null. */
  public IConfiguration getInheritedProductsSource() {
    String s = get(KEY__INHERIT_PRODUCTS_FROM);
    if (s == null || s.trim().isEmpty()) {
      return null;
    }
    s = s.trim();
    int slash = s.indexOf('/');
    String projectName = slash < 0 ? s : s.substring(0, slash);
    String cfgName = slash < 0 ? null : s.substring(slash + 1);
    IProject project = findProject(projectName);
    if (project == null) {
      return null;
    }
    IConfiguration source = (cfgName == null || ACTIVE_TOKEN.equals(cfgName))
        ? CTIProjectCoreUtils.getActiveBuildConfiguration(project)
        : CTIProjectCoreUtils.findBuildConfigurationByName(cfgName, project);
    return source == configuration ? null : source;
  }

  public void setInheritedProductsSource(String projectAndConfiguration) {
    set(KEY__INHERIT_PRODUCTS_FROM, projectAndConfiguration);
  }

  /** The products inherited from the inherited-products source (empty if there is none). */
  public Collection<ProductReference> getInheritedProducts() {
    IConfiguration source = getInheritedProductsSource();
    Set<IConfiguration> visiting = VISITING.get();
    if (source == null || !visiting.add(configuration)) {
      return Collections.emptyList();
    }
    try {
      List<ProductReference> result = new ArrayList<ProductReference>();
      for (ProductReference ref : CTIProjectCoreUtils.getConfigurationSettings(source).getProducts()) {
        result.add(ref.asInherited());
      }
      return result;
    } finally {
      visiting.remove(configuration);
    }
  }

  /** The configurations whose inherited products are being collected (against inheritance cycles). */
  private static final ThreadLocal<Set<IConfiguration>> VISITING = ThreadLocal.withInitial(() -> new java.util.HashSet<IConfiguration>());

  /**
   * The products in effect: the own products with the inherited ones at the marker (or first),
   * leaving out own products whose type an inherited product already gives.
   */
  public Collection<ProductReference> getProducts() {
    Collection<ProductReference> inherited = getInheritedProducts();
    Set<String> inheritedTypes = new LinkedHashSet<String>();
    for (ProductReference ref : inherited) {
      inheritedTypes.add(ref.getResolvedTypeId());
    }
    List<ProductReference> result = new ArrayList<ProductReference>();
    boolean inheritedAdded = false;
    for (ProductReference ref : getOwnProducts(true)) {
      if (ref == ProductReference.INHERITED) {
        if (!inheritedAdded) {
          result.addAll(inherited);
          inheritedAdded = true;
        }
      } else if (!inheritedTypes.contains(ref.getResolvedTypeId())) {
        result.add(ref);
      }
    }
    if (!inheritedAdded) {
      result.addAll(0, inherited);
    }
    return result;
  }

  /** Product type id -> the macro references (${NAME}) the product contributed when last known. */
  public Map<String, Set<String>> getProductMacroImports() {
    Map<String, Set<String>> result = new LinkedHashMap<String, Set<String>>();
    for (String line : lines(get(KEY__PRODUCT_MACRO_IMPORTS))) {
      int eq = line.indexOf('=');
      if (eq <= 0) {
        continue;
      }
      Set<String> refs = new LinkedHashSet<String>();
      for (String ref : line.substring(eq + 1).split(";")) {
        if (!ref.trim().isEmpty()) {
          refs.add(ref.trim());
        }
      }
      result.put(line.substring(0, eq), refs);
    }
    return result;
  }

  protected void setProductMacroImports(Map<String, Set<String>> imports) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Set<String>> e : imports.entrySet()) {
      sb.append(e.getKey()).append('=').append(String.join(";", e.getValue())).append('\n');
    }
    set(KEY__PRODUCT_MACRO_IMPORTS, sb.toString().trim());
  }

  /**
   * Records, for each product in effect that is installed, the macros it contributes. Products
   * that are not installed keep what was recorded for them before.
   */
  public void refreshProductMacroImports() {
    Map<String, Set<String>> old = getProductMacroImports();
    Map<String, Set<String>> imports = new LinkedHashMap<String, Set<String>>();
    for (ProductReference ref : getProducts()) {
      IProduct product = ref.getProduct();
      if (product != null) {
        Set<String> refs = new LinkedHashSet<String>();
        for (String name : product.getContributedMacroNames()) {
          refs.add(CTIProjectCoreUtils.createMacroRef(name));
        }
        imports.put(ref.typeId, refs);
      } else if (old.containsKey(ref.typeId)) {
        imports.put(ref.typeId, old.get(ref.typeId));
      }
    }
    setProductMacroImports(imports);
  }

  // ---------------------------------------------------------------- dependencies

  /** The projects this configuration depends on, in order; a fresh mutable map on every call. */
  public Map<IProject, ConfigurationReference> getDependencies() {
    Map<IProject, ConfigurationReference> result = new LinkedHashMap<IProject, ConfigurationReference>();
    for (String line : lines(get(KEY__DEPENDENCIES))) {
      int eq = line.lastIndexOf('=');
      String projectName = eq < 0 ? line : line.substring(0, eq);
      String cfgName = eq < 0 ? ACTIVE_TOKEN : line.substring(eq + 1);
      if (projectName.isEmpty()) {
        continue;
      }
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
      result.put(project, ConfigurationReference.fromName(project, cfgName));
    }
    return result;
  }

  public void setDependencies(Map<IProject, ConfigurationReference> dependencies) {
    StringBuilder sb = new StringBuilder();
    if (dependencies != null) {
      for (Map.Entry<IProject, ConfigurationReference> e : dependencies.entrySet()) {
        if (e.getKey() == null) {
          continue;
        }
        ConfigurationReference ref = e.getValue();
        sb.append(e.getKey().getName()).append('=')
            .append(ref == null || ref == ConfigurationReference.ACTIVE ? ACTIVE_TOKEN : ref.getName()).append('\n');
      }
    }
    set(KEY__DEPENDENCIES, sb.toString().trim());
  }

  // ---------------------------------------------------------------- exclusion from the build

  public Set<IPath> getExcludedResources() {
    Set<IPath> result = new LinkedHashSet<IPath>();
    for (String line : lines(get(KEY__EXCLUDED_RESOURCES))) {
      result.add(Path.fromPortableString(line).makeRelative());
    }
    return result;
  }

  public void setExcludedResources(Set<IPath> paths) {
    StringBuilder sb = new StringBuilder();
    for (IPath p : paths) {
      sb.append(p.makeRelative().toPortableString()).append('\n');
    }
    set(KEY__EXCLUDED_RESOURCES, sb.toString().trim());
  }

  // ---------------------------------------------------------------- helpers

  protected static List<String> lines(String value) {
    List<String> result = new ArrayList<String>();
    if (value != null) {
      for (String line : value.split("\\R")) {
        if (!line.trim().isEmpty()) {
          result.add(line.trim());
        }
      }
    }
    return result;
  }

  private static IProject findProject(String name) {
    if (name == null || name.isEmpty() || !ResourcesPlugin.getWorkspace().validateName(name, 4).isOK()) {
      return null;
    }
    IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    return p.isAccessible() ? p : null;
  }

  /** A reference from a dependency to one configuration of the referenced project. */
  public static class ConfigurationReference {

    /** The referenced project's active configuration. */
    public static final ConfigurationReference ACTIVE = new ConfigurationReference(null, ACTIVE_TOKEN);

    /** The referenced configuration; null for ACTIVE and for a configuration not found. */
    public final IConfiguration reference;

    private final String name;

    public ConfigurationReference(IConfiguration reference) {
      this(reference, reference == null ? "" : reference.getName());
    }

    private ConfigurationReference(IConfiguration reference, String name) {
      this.reference = reference;
      this.name = name;
    }

    static ConfigurationReference fromName(IProject project, String cfgName) {
      if (cfgName == null || cfgName.isEmpty() || ACTIVE_TOKEN.equals(cfgName)) {
        return ACTIVE;
      }
      IConfiguration cfg = project.isAccessible() ? CTIProjectCoreUtils.findBuildConfigurationByName(cfgName, project) : null;
      if (cfg == null && project.isAccessible()) {
        // The named configuration is gone from an open project: its active one is used.
        return ACTIVE;
      }
      return new ConfigurationReference(cfg, cfgName);
    }

    /** The configuration name stored for this reference ("@active" for ACTIVE). */
    public String getName() {
      return reference != null ? reference.getName() : name;
    }

    /** The referenced configuration of the given (dependency) project, or null. */
    public IConfiguration resolve(IProject project) {
      if (this == ACTIVE) {
        return CTIProjectCoreUtils.getActiveBuildConfiguration(project);
      }
      IConfiguration cfg = CTIProjectCoreUtils.findBuildConfigurationByName(getName(), project);
      return cfg != null ? cfg : reference;
    }

    @Override
    public String toString() {
      return this == ACTIVE ? CommonProjectCoreMessages.configurationReference_active : getName();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof ConfigurationReference) || obj == ACTIVE || this == ACTIVE) {
        return false;
      }
      return getName().equals(((ConfigurationReference) obj).getName());
    }

    @Override
    public int hashCode() {
      return getName().hashCode();
    }
  }
}
