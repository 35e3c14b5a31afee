/*
 * Stand-in for the host's model of a system project: the project's system.xml maps the cores of
 * a multi-core device (or, in a contexts project, the contexts of its cores) to project
 * configurations, binds the imports the mapped projects declare, and holds system pre- and
 * post-build steps. Format (written by SystemProjectSettingsWriter):
 *
 *   <system>
 *     <project id="p1" name="app1" configuration="@match">   configuration: a name, @match or @active
 *       <binding name="IMPORT_FILE_X" value="${ccs_eval_var:/lib/EXPORT_FILE_Y}"/>
 *     </project>
 *     <core id="cpu0" project="p1"/>                          core mapping (no contexts)
 *     <context id="ctx1" project="p1"/>                       context mapping (contexts project)
 *     <preBuildStep>command</preBuildStep>
 *     <postBuildStep>command</postBuildStep>
 *   </system>
 *
 * A contexts project also has contexts.xml listing the contexts of each core:
 *   <contexts><core id="cpu0"><context id="ctx1"/></core></contexts>
 *
 * @match resolves to the mapped project's configuration named like the system project's active
 * configuration (else the mapped project's active one); @active to the mapped project's active one.
 */
package com.ti.ccstudio.project.core.internal.settings;

import com.ti.common.core.internal.CommonCorePlugin;
import static com.ti.common.core.internal.CommonCorePlugin.children;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SystemProjectSettings {

  public static final String SYSTEM_FILE_NAME = "system.xml";
  public static final String CONTEXTS_FILE_NAME = "contexts.xml";
  public static final String MATCH = "@match";
  public static final String ACTIVE = "@active";

  private final IProject project;
  private final Map<String, ProjectConfiguration> projectConfigurations = new LinkedHashMap<String, ProjectConfiguration>();
  private final Map<String, MappingConfiguration> mappings = new LinkedHashMap<String, MappingConfiguration>();
  private final Set<CoreConfiguration> coreConfigurations = new LinkedHashSet<CoreConfiguration>();
  private final List<String> preBuildSteps = new ArrayList<String>();
  private final List<String> postBuildSteps = new ArrayList<String>();

  private SystemProjectSettings(IProject project) {
    this.project = project;
  }

  // ================================================================ loading

  /** Reads the model from the given system file text; throws on malformed XML or model. */
  public static SystemProjectSettings loadSystemProjectSettings(IProject project, String xmlText) throws Exception {
    Document doc = parse(new InputSource(new StringReader(xmlText == null ? "" : xmlText)));
    SystemProjectSettings settings = new SystemProjectSettings(project);
    settings.load(doc.getDocumentElement());
    if (isContextsProject(project)) {
      File contexts = project.getFile(CONTEXTS_FILE_NAME).getLocation().toFile();
      try (InputStream in = new FileInputStream(contexts)) {
        settings.loadContexts(parse(new InputSource(in)).getDocumentElement());
      }
    }
    return settings;
  }

  /** Reads the model from the project's system file; null if there is none or it cannot be read. */
  public static SystemProjectSettings loadSystemProjectSettings(IProject project) {
    if (project == null || !project.isAccessible()) {
      return null;
    }
    IFile file = findSystemFile(project);
    if (file.getLocation() == null || !file.getLocation().toFile().isFile()) {
      return null;
    }
    try {
      String text = new String(java.nio.file.Files.readAllBytes(file.getLocation().toFile().toPath()),
          java.nio.charset.StandardCharsets.UTF_8);
      return loadSystemProjectSettings(project, text);
    } catch (Exception e) {
      return null;
    }
  }

  /** True if the project maps contexts (it has contexts.xml) instead of cores. */
  public static boolean isContextsProject(IProject project) {
    return project != null && project.isAccessible() && project.getFile(CONTEXTS_FILE_NAME).getLocation() != null
        && project.getFile(CONTEXTS_FILE_NAME).getLocation().toFile().isFile();
  }

  /** The project's system file (a handle; it may not exist). */
  public static IFile findSystemFile(IProject project) {
    return project.getFile(SYSTEM_FILE_NAME);
  }

  /** The system file in the project folder at the location, or null if there is none. */
  public static File findSystemFile(URI projectLocation) {
    if (projectLocation == null || !"file".equals(projectLocation.getScheme())) {
      return null;
    }
    File file = new File(new File(projectLocation), SYSTEM_FILE_NAME);
    return file.isFile() ? file : null;
  }

  /** The names of the projects a system file refers to, without building the whole model. */
  public static SystemProjectDescriptor quickParse(File systemFile) {
    try (InputStream in = new FileInputStream(systemFile)) {
      Document doc = parse(new InputSource(in));
      if (!"system".equals(doc.getDocumentElement().getNodeName())) {
        return null;
      }
      SystemProjectDescriptor d = new SystemProjectDescriptor();
      for (Element e : children(doc.getDocumentElement(), "project")) {
        if (!e.getAttribute("name").isEmpty()) {
          d.projectNames.add(e.getAttribute("name"));
        }
      }
      return d;
    } catch (Exception e) {
      return null;
    }
  }

  static Document parse(InputSource source) throws Exception {
    return CommonCorePlugin.newDocumentBuilder().parse(source);
  }

  private void load(Element root) throws Exception {
    if (root == null || !"system".equals(root.getNodeName())) {
      throw new IllegalArgumentException("The root element must be <system>, not <" + (root == null ? "" : root.getNodeName()) + ">");
    }
    for (Element e : children(root, "project")) {
      String id = e.getAttribute("id");
      String name = e.getAttribute("name");
      if (id.isEmpty() || name.isEmpty()) {
        throw new IllegalArgumentException("A <project> element needs an id and a name");
      }
      if (!ResourcesPlugin.getWorkspace().validateName(name, org.eclipse.core.resources.IResource.PROJECT).isOK()) {
        throw new IllegalArgumentException("Invalid project name: " + name);
      }
      if (projectConfigurations.containsKey(id)) {
        throw new IllegalArgumentException("Duplicate project configuration id: " + id);
      }
      String cfg = e.getAttribute("configuration");
      ProjectConfiguration pc = new ProjectConfiguration(this, id,
          ResourcesPlugin.getWorkspace().getRoot().getProject(name), cfg.isEmpty() ? MATCH : cfg);
      for (Element b : children(e, "binding")) {
        pc.bindings.put(b.getAttribute("name"), b.getAttribute("value"));
      }
      projectConfigurations.put(id, pc);
    }
    for (Element e : children(root, null)) {
      if (!"core".equals(e.getNodeName()) && !"context".equals(e.getNodeName())) {
        continue;
      }
      String id = e.getAttribute("id");
      if (id.isEmpty()) {
        throw new IllegalArgumentException("A <" + e.getNodeName() + "> element needs an id");
      }
      String pcId = e.getAttribute("project");
      if (!pcId.isEmpty() && !projectConfigurations.containsKey(pcId)) {
        throw new IllegalArgumentException("Unknown project configuration id: " + pcId);
      }
      mappings.put(id, new MappingConfiguration(this, id, pcId.isEmpty() ? null : pcId));
      if ("core".equals(e.getNodeName())) {
        List<String> contextIds = new ArrayList<String>();
        for (Element c : children(e, "context")) {
          contextIds.add(c.getAttribute("id"));
        }
        coreConfigurations.add(new CoreConfiguration(id, contextIds));
      }
    }
    for (Element e : children(root, "preBuildStep")) {
      preBuildSteps.add(e.getTextContent().trim());
    }
    for (Element e : children(root, "postBuildStep")) {
      postBuildSteps.add(e.getTextContent().trim());
    }
  }

  private void loadContexts(Element root) {
    Set<CoreConfiguration> cores = new LinkedHashSet<CoreConfiguration>();
    for (Element core : children(root, "core")) {
      List<String> contextIds = new ArrayList<String>();
      for (Element c : children(core, "context")) {
        contextIds.add(c.getAttribute("id"));
      }
      cores.add(new CoreConfiguration(core.getAttribute("id"), contextIds));
    }
    coreConfigurations.clear();
    coreConfigurations.addAll(cores);
  }

  // ================================================================ queries

  public IProject getProject() {
    return project;
  }

  public Set<CoreConfiguration> getCoreConfigurations() {
    return Collections.unmodifiableSet(coreConfigurations);
  }

  /** The mapping of the core (or context) id, or null. */
  public MappingConfiguration findMappingConfiguration(String id) {
    return id == null ? null : mappings.get(id);
  }

  public Collection<ProjectConfiguration> getProjectConfigurations() {
    return Collections.unmodifiableCollection(projectConfigurations.values());
  }

  /** The project configurations that no core or context maps. */
  public Set<ProjectConfiguration> getUnmappedProjectConfigurations() {
    Set<ProjectConfiguration> result = new LinkedHashSet<ProjectConfiguration>(projectConfigurations.values());
    for (MappingConfiguration mc : mappings.values()) {
      ProjectConfiguration pc = mc.findProjectConfiguration();
      if (pc != null) {
        result.remove(pc);
      }
    }
    return result;
  }

  public ProjectConfiguration findProjectConfiguration(String id) {
    return id == null ? null : projectConfigurations.get(id);
  }

  public List<String> getPreBuildSteps() {
    return Collections.unmodifiableList(preBuildSteps);
  }

  public List<String> getPostBuildSteps() {
    return Collections.unmodifiableList(postBuildSteps);
  }

  // ================================================================ nested model types

  /** A core and the contexts that run on it. */
  public static class CoreConfiguration {
    public final String coreId;
    public final List<String> contextIds;

    public CoreConfiguration(String coreId, List<String> contextIds) {
      this.coreId = coreId;
      this.contextIds = Collections.unmodifiableList(new ArrayList<String>(contextIds));
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof CoreConfiguration && Objects.equals(coreId, ((CoreConfiguration) o).coreId)
          && contextIds.equals(((CoreConfiguration) o).contextIds);
    }

    @Override
    public int hashCode() {
      return Objects.hash(coreId, contextIds);
    }

    @Override
    public String toString() {
      return coreId;
    }
  }

  /** The mapping of one core (or context) to a project configuration. */
  public static class MappingConfiguration {
    public final String id;
    private final String projectConfigurationId;
    private final SystemProjectSettings settings;

    MappingConfiguration(SystemProjectSettings settings, String id, String projectConfigurationId) {
      this.settings = settings;
      this.id = id;
      this.projectConfigurationId = projectConfigurationId;
    }

    /** The project configuration mapped here, or null when unmapped. */
    public ProjectConfiguration findProjectConfiguration() {
      return settings.findProjectConfiguration(projectConfigurationId);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof MappingConfiguration && Objects.equals(id, ((MappingConfiguration) o).id)
          && Objects.equals(projectConfigurationId, ((MappingConfiguration) o).projectConfigurationId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, projectConfigurationId);
    }

    @Override
    public String toString() {
      return id;
    }
  }

  /** A project and one of its build configurations (a name, @match or @active), with bindings. */
  public static class ProjectConfiguration {
    public final String id;
    public final IProject project;
    public final String configurationName;
    private final Map<String, String> bindings = new LinkedHashMap<String, String>();
    private final SystemProjectSettings settings;

    ProjectConfiguration(SystemProjectSettings settings, String id, IProject project, String configurationName) {
      this.settings = settings;
      this.id = id;
      this.project = project;
      this.configurationName = configurationName;
    }

    /** Variable bindings of this configuration: import name -> value. */
    public Map<String, String> getBindings() {
      return Collections.unmodifiableMap(bindings);
    }

    /** The build configuration meant, or null if it cannot be resolved. */
    public IConfiguration resolveBuildConfiguration() {
      if (project == null || !project.isAccessible()) {
        return null;
      }
      if (ACTIVE.equals(configurationName)) {
        return CTIProjectCoreUtils.getActiveBuildConfiguration(project);
      }
      if (MATCH.equals(configurationName)) {
        IConfiguration systemActive = settings == null || settings.project == null ? null
            : CTIProjectCoreUtils.getActiveBuildConfiguration(settings.project);
        IConfiguration match = systemActive == null ? null
            : CTIProjectCoreUtils.findBuildConfigurationByName(systemActive.getName(), project);
        return match != null ? match : CTIProjectCoreUtils.getActiveBuildConfiguration(project);
      }
      return CTIProjectCoreUtils.findBuildConfigurationByName(configurationName, project);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ProjectConfiguration)) {
        return false;
      }
      ProjectConfiguration pc = (ProjectConfiguration) o;
      return Objects.equals(id, pc.id) && Objects.equals(project, pc.project)
          && Objects.equals(configurationName, pc.configurationName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, project, configurationName);
    }

    @Override
    public String toString() {
      return (project == null ? "" : project.getName()) + " [" + configurationName + "]";
    }
  }

  /** What a quick parse of a system file gives. */
  public static class SystemProjectDescriptor {
    public final Collection<String> projectNames = new LinkedHashSet<String>();
  }
}
