/*
 * Stand-in for the host's project-spec reader. A project spec (*.projectspec) is a plain XML file
 * that describes one or more projects to create; every attribute but name is optional:
 *
 *   <projectSpec>
 *     <project name="blinky"
 *              device="MSP430FR5969"          device id(s), comma-separated, '*' as wildcard
 *              deviceFamily="MSP430"          ISA family name (when no device is given)
 *              toolChain="TI"                 TI, TICLANG or GNU
 *              compilerVersion="21.6.1"       as Version.toString() gives it
 *              outputType="executable"        executable, staticLibrary or system
 *              outputFormat="ELF" endianness="little"
 *              linkerCommandFile="lnk.cmd" runtimeSupportLibrary="libc.a"
 *              template="com.ti.common.project.core.emptyProjectWithMainTemplate"
 *              connection="xds110.xml"        connection file name
 *              configurations="Debug,Release"
 *              inheritProductsFrom="lib">      project (or project/configuration) whose products it inherits
 *       <pathVariable name="SRC" path="../src"/>                 project path variable
 *       <file path="main.c" action="copy" targetDirectory="src" openOnCreation="true"/>
 *       <file path="${SRC}/util.c" action="link"/>              action: copy (default) or link
 *       <buildOptions tool="compiler" value="-O2 -DFOO" configurations="Debug"/>
 *                                               tool: compiler, linker, hex, objcopy, sysconfig, optishare
 *       <enableTool tool="sysconfig"/>
 *       <product id="com.example.sdk" version="1.2.0"/>
 *       <dependency project="lib" configuration="@active"/>
 *     </project>
 *   </projectSpec>
 *
 * Relative file and path-variable paths are taken relative to the spec file's folder.
 */
package com.ti.ccstudio.project.core.internal.services;

import com.ti.common.core.internal.CommonCorePlugin;
import static com.ti.common.core.internal.CommonCorePlugin.children;
import com.ti.ccstudio.devicemodel.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ProjectSpecParser {

  public static final String PROJECTSPEC_FILE_EXTENSION = "projectspec";

  private final File projectSpecFile;

  public ProjectSpecParser(File projectSpecFile) {
    this.projectSpecFile = projectSpecFile;
  }

  public File getProjectSpecFile() {
    return projectSpecFile;
  }

  /** The names and device filters of the spec's projects; null if the file cannot be read. */
  public ProjectSpecDescriptor quickParse() {
    return parse();
  }

  /** The whole spec; null if the file cannot be read or holds no project. */
  public ProjectSpecDescriptor parse() {
    try {
      return parseOrThrow();
    } catch (Exception e) {
      return null;
    }
  }

  /** The whole spec; throws with the reason when the file cannot be read. */
  public ProjectSpecDescriptor parseOrThrow() throws Exception {
    Document doc;
    try (InputStream in = new FileInputStream(projectSpecFile)) {
      doc = CommonCorePlugin.newDocumentBuilder().parse(in);
    }
    Element root = doc.getDocumentElement();
    if (!"projectSpec".equals(root.getNodeName())) {
      throw new IllegalArgumentException("The root element must be <projectSpec>");
    }
    ProjectSpecDescriptor descriptor = new ProjectSpecDescriptor(projectSpecFile);
    for (Element p : children(root, "project")) {
      ProjectSpec spec = new ProjectSpec();
      NamedNodeMap attrs = p.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        spec.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
      }
      spec.name = p.getAttribute("name").trim();
      if (spec.name.isEmpty()) {
        throw new IllegalArgumentException("A <project> element needs a name");
      }
      for (Element e : children(p, "pathVariable")) {
        spec.pathVariables.put(e.getAttribute("name"), e.getAttribute("path"));
      }
      for (Element e : children(p, "file")) {
        FileSpec fs = new FileSpec();
        fs.path = e.getAttribute("path");
        fs.link = "link".equalsIgnoreCase(e.getAttribute("action"));
        fs.targetDirectory = e.getAttribute("targetDirectory").isEmpty() ? null : e.getAttribute("targetDirectory");
        fs.openOnCreation = Boolean.parseBoolean(e.getAttribute("openOnCreation"));
        spec.files.add(fs);
      }
      for (Element e : children(p, "buildOptions")) {
        String[] cfgs = e.getAttribute("configurations").trim().isEmpty() ? null
            : e.getAttribute("configurations").trim().split("\\s*,\\s*");
        spec.buildOptions.add(new String[] { e.getAttribute("tool"), e.getAttribute("value"),
            cfgs == null ? null : String.join(",", cfgs) });
      }
      for (Element e : children(p, "enableTool")) {
        spec.enabledTools.add(e.getAttribute("tool"));
      }
      for (Element e : children(p, "product")) {
        spec.products.put(e.getAttribute("id"), e.getAttribute("version"));
      }
      for (Element e : children(p, "dependency")) {
        spec.dependencies.put(e.getAttribute("project"),
            e.getAttribute("configuration").isEmpty() ? "@active" : e.getAttribute("configuration"));
      }
      descriptor.projects.add(spec);
    }
    if (descriptor.projects.isEmpty()) {
      throw new IllegalArgumentException("The spec holds no <project>");
    }
    descriptor.projectName = descriptor.projects.get(0).name;
    return descriptor;
  }

  /** One file a project spec adds to its project. */
  public static class FileSpec {
    public String path;
    public boolean link;
    public String targetDirectory;
    public boolean openOnCreation;
  }

  /** One project of a spec. */
  public static class ProjectSpec {
    public String name;
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();
    public final Map<String, String> pathVariables = new LinkedHashMap<String, String>();
    public final List<FileSpec> files = new ArrayList<FileSpec>();
    /** Each entry: tool, flags, comma-separated configuration names (or null for all). */
    public final List<String[]> buildOptions = new ArrayList<String[]>();
    public final List<String> enabledTools = new ArrayList<String>();
    public final Map<String, String> products = new LinkedHashMap<String, String>();
    public final Map<String, String> dependencies = new LinkedHashMap<String, String>();

    /** The attribute's value, or null when it is absent or empty. */
    public String get(String attribute) {
      String v = attributes.get(attribute);
      return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    /** True if the spec's device filter lets the device in (no filter lets every device in). */
    public boolean isApplicableTo(Device device) {
      String devices = get("device");
      String family = get("deviceFamily");
      if (device == null || (devices == null && family == null)) {
        return true;
      }
      if (devices != null) {
        for (String d : devices.split("\\s*,\\s*")) {
          Pattern p = Pattern.compile(Pattern.quote(d).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
          if (p.matcher(device.getId()).matches() || p.matcher(device.getName()).matches()) {
            return true;
          }
        }
        return false;
      }
      return device.getISAFamily() != null && family.equalsIgnoreCase(device.getISAFamily().getName());
    }
  }

  /** What a project spec holds. */
  public static class ProjectSpecDescriptor {
    /** The name of the spec's first project. */
    public String projectName;
    public final List<ProjectSpec> projects = new ArrayList<ProjectSpec>();
    public final File file;

    ProjectSpecDescriptor(File file) {
      this.file = file;
    }

    /** True if the spec's first project applies to the device. */
    public boolean isApplicableTo(Device device) {
      return projects.isEmpty() || projects.get(0).isApplicableTo(device);
    }

    /** The names of the other projects that come with the spec's own (first) project. */
    public Collection<String> getAllProjectNamesToBeImported() {
      Collection<String> names = new LinkedHashSet<String>();
      for (ProjectSpec p : projects) {
        names.add(p.name);
      }
      names.remove(projectName);
      return names;
    }
  }
}
