/*
 * Stand-in for the host's import-spec reader. An import spec is a plain XML file naming project
 * folders to import:
 *
 *   <importSpec type="workspace">          "workspace": a set of projects to import (*.importspec);
 *                                           "project": kept in a project folder as .ccsimportspec
 *                                           (or .importspec), naming projects to import with it
 *     <project location="../lib" copy="false"/>   folder holding a .project; relative to the spec
 *   </importSpec>
 *
 * Without a type attribute, a file named .ccsimportspec or .importspec is a project import spec,
 * any other *.importspec a workspace import spec.
 */
package com.ti.ccstudio.project.core.internal.services;

import com.ti.common.core.internal.CommonCorePlugin;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImportSpecParser {

  private final File importSpecFile;

  public ImportSpecParser(File importSpecFile) {
    this.importSpecFile = importSpecFile;
  }

  /** The project import spec kept in the project folder, or null. */
  public static File findProjectImportSpecFile(File projectFolder) {
    if (projectFolder == null) {
      return null;
    }
    for (String name : new String[] { ".ccsimportspec", ".importspec" }) {
      File f = new File(projectFolder, name);
      if (f.isFile()) {
        return f;
      }
    }
    return null;
  }

  /** The spec, or null if it cannot be read. */
  public ImportSpecDescriptor parse() {
    try (InputStream in = new FileInputStream(importSpecFile)) {
      Document doc = CommonCorePlugin.newDocumentBuilder().parse(in);
      Element root = doc.getDocumentElement();
      if (!"importSpec".equals(root.getNodeName())) {
        return null;
      }
      ImportSpecDescriptor d = new ImportSpecDescriptor();
      String type = root.getAttribute("type");
      String fileName = importSpecFile.getName();
      d.workspaceImportSpec = type.isEmpty() ? !(".ccsimportspec".equals(fileName) || ".importspec".equals(fileName))
          : "workspace".equalsIgnoreCase(type);
      File base = importSpecFile.getAbsoluteFile().getParentFile();
      NodeList nodes = root.getElementsByTagName("project");
      for (int i = 0; i < nodes.getLength(); i++) {
        Element e = (Element) nodes.item(i);
        String location = e.getAttribute("location");
        if (location.isEmpty()) {
          continue;
        }
        File folder = new File(location);
        if (!folder.isAbsolute()) {
          folder = new File(base, location);
        }
        folder = folder.getCanonicalFile();
        ProjectEntry entry = new ProjectEntry();
        entry.location = folder;
        entry.copy = Boolean.parseBoolean(e.getAttribute("copy"));
        entry.name = readProjectName(folder);
        d.projects.add(entry);
        if (entry.name != null) {
          d.referencedProjectNames.add(entry.name);
        }
      }
      return d;
    } catch (Exception e) {
      return null;
    }
  }

  /** The name in the folder's .project, or null. */
  static String readProjectName(File folder) {
    File dotProject = new File(folder, ".project");
    if (!dotProject.isFile()) {
      return null;
    }
    try {
      IProjectDescription description = ResourcesPlugin.getWorkspace()
          .loadProjectDescription(Path.fromOSString(dotProject.getAbsolutePath()));
      return description.getName();
    } catch (Exception e) {
      return null;
    }
  }

  /** One project folder of a spec. */
  public static class ProjectEntry {
    public File location;
    public boolean copy;
    public String name;
  }

  /** What an import spec holds. */
  public static class ImportSpecDescriptor {
    private boolean workspaceImportSpec;
    public final List<ProjectEntry> projects = new ArrayList<ProjectEntry>();
    /** The names of the projects the spec imports. */
    public final Collection<String> referencedProjectNames = new LinkedHashSet<String>();

    public boolean isWorkspaceImportSpec() {
      return workspaceImportSpec;
    }
  }
}
