/*
 * Stand-in for the host's per-project settings, kept in <project>/.ccsproject. The file is plain
 * XML; every element is optional:
 *
 *   <?xml version="1.0" encoding="UTF-8"?>
 *   <projectOptions>
 *     <ccsVersion value="1.0.0"/>                 host version the project was last saved with
 *     <connection value="xds110.xml"/>            the debug connection (SetupItem.fileName)
 *     <isTargetManual value="false"/>             target configuration maintained by hand
 *     <filesToOpen value="main.c"/>               project-relative file opened after creation (repeats)
 *     <setting key="validation.x" value="..."/>   other named settings (repeats)
 *     <declaredImports>                           system imports the project declares
 *       <import name="IMPORT_FILE_X"/>
 *     </declaredImports>
 *     <definedExports>                            system exports the project defines
 *       <export name="EXPORT_FILE_Y" value="out/y.bin"/>
 *     </definedExports>
 *   </projectOptions>
 *
 * The target configuration file of a project is targetConfigs/<device name>.ccxml, written by
 * the system setup writer.
 */
package com.ti.ccstudio.project.core.internal.settings;

import com.ti.common.core.internal.CommonCorePlugin;
import static com.ti.common.core.internal.CommonCorePlugin.children;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CCSProjectSettings {

  public static final CCSProjectSettings INSTANCE = new CCSProjectSettings();

  public static final String FILE_NAME = ".ccsproject";
  public static final String TARGET_CONFIGS_FOLDER = "targetConfigs";

  private static final String ROOT = "projectOptions";

  protected CCSProjectSettings() {
  }

  // ================================================================ system imports and exports

  /** The import variables the project declares for system binding, or null when none are set. */
  public Set<String> getDeclaredImports(IProject project) {
    Element list = findElement(read(project), "declaredImports");
    if (list == null) {
      return null;
    }
    Set<String> result = new LinkedHashSet<String>();
    for (Element e : children(list, "import")) {
      result.add(e.getAttribute("name"));
    }
    return result;
  }

  public void setDeclaredImports(IProject project, Set<String> imports) {
    Document doc = read(project);
    if (doc == null) {
      return;
    }
    removeElements(doc, "declaredImports");
    if (imports != null) {
      Element list = doc.createElement("declaredImports");
      for (String name : imports) {
        Element e = doc.createElement("import");
        e.setAttribute("name", name);
        list.appendChild(e);
      }
      doc.getDocumentElement().appendChild(list);
    }
    write(project, doc);
  }

  /** The variables the project exports for system binding (name -> value, value may be null). */
  public Map<String, String> getDefinedExports(IProject project) {
    Element list = findElement(read(project), "definedExports");
    if (list == null) {
      return null;
    }
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (Element e : children(list, "export")) {
      result.put(e.getAttribute("name"), e.hasAttribute("value") ? e.getAttribute("value") : null);
    }
    return result;
  }

  public void setDefinedExports(IProject project, Map<String, String> exports) {
    Document doc = read(project);
    if (doc == null) {
      return;
    }
    removeElements(doc, "definedExports");
    if (exports != null) {
      Element list = doc.createElement("definedExports");
      for (Map.Entry<String, String> entry : exports.entrySet()) {
        Element e = doc.createElement("export");
        e.setAttribute("name", entry.getKey());
        if (entry.getValue() != null) {
          e.setAttribute("value", entry.getValue());
        }
        list.appendChild(e);
      }
      doc.getDocumentElement().appendChild(list);
    }
    write(project, doc);
  }

  // ================================================================ host version

  /** The host version the project was last saved with, or null. */
  public String getCCSVersionTag(IProject project) {
    return getValue(project, "ccsVersion");
  }

  public void setCCSVersionTag(IProject project, String version) {
    setValue(project, "ccsVersion", version);
  }

  /** The version of the running host (the stand-in bundle's version). */
  public static String getCurrentCCSVersion() {
    Bundle bundle = FrameworkUtil.getBundle(CCSProjectSettings.class);
    return bundle == null ? "0.0.0" : bundle.getVersion().toString();
  }

  /** The running host's version tag, the value stamped into a project when it is saved. */
  public static String getHostVersionTag() {
    return getCurrentCCSVersion();
  }

  // ================================================================ other project settings

  /** A named project setting (kept as <setting key=".." value=".."/>), or null. */
  public String getProjectSetting(IProject project, String key) {
    Document doc = read(project);
    if (doc == null || key == null) {
      return null;
    }
    for (Element e : children(doc.getDocumentElement(), "setting")) {
      if (key.equals(e.getAttribute("key"))) {
        return e.getAttribute("value");
      }
    }
    return null;
  }

  /** Sets a named project setting; null removes it. */
  public void setProjectSetting(IProject project, String key, String value) {
    Document doc = read(project);
    if (doc == null || key == null) {
      return;
    }
    Element found = null;
    for (Element e : children(doc.getDocumentElement(), "setting")) {
      if (key.equals(e.getAttribute("key"))) {
        if (found == null && value != null) {
          found = e;
        } else {
          doc.getDocumentElement().removeChild(e);
        }
      }
    }
    if (value != null) {
      if (found == null) {
        found = doc.createElement("setting");
        found.setAttribute("key", key);
        doc.getDocumentElement().appendChild(found);
      }
      found.setAttribute("value", value);
    }
    write(project, doc);
  }

  // ================================================================ connection and target configuration

  /** The file name of the project's connection, or null. */
  public static String getConnection(IProject project) {
    return getValue(project, "connection");
  }

  public static void setConnection(IProject project, String connectionFileName) {
    setValue(project, "connection", connectionFileName);
  }

  public static boolean isTargetConfigurationManual(IProject project) {
    return Boolean.parseBoolean(getValue(project, "isTargetManual"));
  }

  public static void setIsTargetConfigurationManual(IProject project, boolean manual) {
    setValue(project, "isTargetManual", Boolean.toString(manual));
  }

  /**
   * Writes the project's target configuration file for the device, core and connection, and
   * makes it the project's active target configuration. Returns the file.
   */
  public static IFile writeTargetConfiguration(IProject project, Device device, SystemSetupReader.Cpu core,
      SystemSetupWriter.SetupItem connection, IProgressMonitor monitor) throws CoreException {
    if (project == null || device == null || !project.isAccessible()) {
      return null;
    }
    IFolder folder = project.getFolder(TARGET_CONFIGS_FOLDER);
    IFile file = folder.getFile(sanitize(device.getName()) + ".ccxml");
    SystemSetupWriter.getInstance().writeTargetConfiguration(file, device, core, connection, monitor);
    TargetConfigurationManager.INSTANCE.setActiveTargetConfigurationProperty(project,
        file.getProjectRelativePath().toString());
    return file;
  }

  // ================================================================ files to open

  /** The existing files the project marks to be opened after creation or import. */
  public static Set<IFile> getFilesToOpen(IProject project) {
    Set<IFile> result = new LinkedHashSet<IFile>();
    Document doc = read(project);
    if (doc == null) {
      return result;
    }
    for (Element e : children(doc.getDocumentElement(), "filesToOpen")) {
      IFile file = project.getFile(Path.fromPortableString(e.getAttribute("value")));
      if (file.exists()) {
        result.add(file);
      }
    }
    return result;
  }

  public static void setFilesToOpen(IProject project, Collection<IPath> projectRelativePaths) {
    Document doc = read(project);
    if (doc == null) {
      return;
    }
    removeElements(doc, "filesToOpen");
    for (IPath path : projectRelativePaths) {
      Element e = doc.createElement("filesToOpen");
      e.setAttribute("value", path.makeRelative().toPortableString());
      doc.getDocumentElement().appendChild(e);
    }
    write(project, doc);
  }

  // ================================================================ file access

  private static String getValue(IProject project, String name) {
    Element e = findElement(read(project), name);
    return e == null || !e.hasAttribute("value") ? null : e.getAttribute("value");
  }

  private static void setValue(IProject project, String name, String value) {
    Document doc = read(project);
    if (doc == null) {
      return;
    }
    removeElements(doc, name);
    if (value != null) {
      Element e = doc.createElement(name);
      e.setAttribute("value", value);
      doc.getDocumentElement().appendChild(e);
    }
    write(project, doc);
  }

  /** The settings document of the project (a new empty one if the file is missing), or null. */
  private static synchronized Document read(IProject project) {
    if (project == null || !project.isAccessible()) {
      return null;
    }
    IFile file = project.getFile(FILE_NAME);
    try {
      if (file.getLocation() != null && file.getLocation().toFile().isFile()) {
        try (InputStream in = new java.io.FileInputStream(file.getLocation().toFile())) {
          Document doc = CommonCorePlugin.newDocumentBuilder().parse(in);
          if (doc.getDocumentElement() != null && ROOT.equals(doc.getDocumentElement().getNodeName())) {
            return doc;
          }
        }
      }
      return newDocument(ROOT);
    } catch (Exception e) {
      ProjectCorePlugin.log(e);
      try {
        return newDocument(ROOT);
      } catch (Exception x) {
        return null;
      }
    }
  }

  private static void write(IProject project, Document doc) {
    try {
      writeFile(project.getFile(FILE_NAME), serialize(doc), null);
    } catch (Exception e) {
      ProjectCorePlugin.log(e);
    }
  }

  static void writeFile(IFile file, String text, IProgressMonitor monitor) throws CoreException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    if (file.exists()) {
      file.setContents(new ByteArrayInputStream(bytes), IResource.FORCE | IResource.KEEP_HISTORY, monitor);
    } else if (file.getLocation() != null && file.getLocation().toFile().isFile()) {
      file.refreshLocal(IResource.DEPTH_ZERO, monitor);
      file.setContents(new ByteArrayInputStream(bytes), IResource.FORCE, monitor);
    } else {
      file.create(new ByteArrayInputStream(bytes), IResource.FORCE, monitor);
    }
  }

  static Document newDocument(String root) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    doc.appendChild(doc.createElement(root));
    return doc;
  }

  static String serialize(Document doc) throws Exception {
    removeWhitespace(doc.getDocumentElement());
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    t.transform(new DOMSource(doc), new StreamResult(out));
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private static void removeWhitespace(Node node) {
    NodeList children = node.getChildNodes();
    for (int i = children.getLength() - 1; i >= 0; i--) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
        node.removeChild(child);
      } else if (child.getNodeType() == Node.ELEMENT_NODE) {
        removeWhitespace(child);
      }
    }
  }

  private static Element findElement(Document doc, String name) {
    if (doc == null) {
      return null;
    }
    for (Element e : children(doc.getDocumentElement(), name)) {
      return e;
    }
    return null;
  }

  private static void removeElements(Document doc, String name) {
    for (Element e : children(doc.getDocumentElement(), name)) {
      doc.getDocumentElement().removeChild(e);
    }
  }

  private static String sanitize(String name) {
    return name == null ? "target" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
  }
}
