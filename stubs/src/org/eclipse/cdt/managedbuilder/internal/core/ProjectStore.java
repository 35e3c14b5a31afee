// Stand-in for CDT's project settings storage: reads and writes a project's managed-build model in the
// project's .cproject file (the stand-in's own XML form: configurations with their tool chain, tools' own
// options, per-folder/file infos, exclusions, references, builder settings and host settings).
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.cdt.internal.core.StubLog;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ProjectStore {
  public static final String FILE_NAME = ".cproject";
  /** The format version written; files without it (or older) are updated on load. */
  public static final int FORMAT_VERSION = 1;

  private ProjectStore() {
  }

  /** The result of reading a project file. */
  public static final class Loaded {
    public final ManagedBuildInfo info;
    public final boolean oldFormat;

    Loaded(ManagedBuildInfo info, boolean oldFormat) {
      this.info = info;
      this.oldFormat = oldFormat;
    }
  }

  // ---- writing

  public static byte[] write(ManagedBuildInfo info) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement("cproject");
    root.setAttribute("formatVersion", Integer.toString(FORMAT_VERSION));
    doc.appendChild(root);
    ManagedProject mp = info.managedProject();
    Element mpe = doc.createElement("managedProject");
    mpe.setAttribute("projectType", mp.projectType != null ? mp.projectType.id : "");
    Configuration active = (Configuration) info.getDefaultConfiguration();
    if (active != null) {
      mpe.setAttribute("defaultConfiguration", active.id);
    }
    root.appendChild(mpe);
    for (Configuration c : mp.configurationList()) {
      mpe.appendChild(writeConfiguration(doc, c));
    }
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    t.transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }

  private static void set(Element e, String name, String value) {
    if (value != null) {
      e.setAttribute(name, value);
    }
  }

  private static Element writeConfiguration(Document doc, Configuration c) {
    Element e = doc.createElement("configuration");
    e.setAttribute("id", c.id);
    e.setAttribute("name", c.name);
    set(e, "parent", c.parent != null ? c.parent.id : null);
    set(e, "description", c.description);
    set(e, "artifactName", c.artifactName);
    set(e, "artifactExtension", c.artifactExtension);
    set(e, "prebuildStep", c.prebuildStep);
    set(e, "postbuildStep", c.postbuildStep);
    set(e, "preannouncebuildStep", c.preannouncebuildStep);
    set(e, "postannouncebuildStep", c.postannouncebuildStep);
    e.setAttribute("rebuild", Boolean.toString(c.rebuild));

    Builder b = c.builder;
    Element be = doc.createElement("builder");
    be.setAttribute("stopOnError", Boolean.toString(b.stopOnError));
    be.setAttribute("parallelBuild", Boolean.toString(b.parallelBuildOn));
    be.setAttribute("parallelJobs", Integer.toString(b.parallelizationNum));
    be.setAttribute("autoBuild", Boolean.toString(b.autoBuildEnable));
    be.setAttribute("incrementalBuild", Boolean.toString(b.incrementalBuildEnable));
    be.setAttribute("cleanBuild", Boolean.toString(b.cleanBuildEnable));
    set(be, "buildPath", b.buildPath);
    for (Map.Entry<String, String> a : b.attributes.entrySet()) {
      Element ae = doc.createElement("attribute");
      ae.setAttribute("name", a.getKey());
      ae.setAttribute("value", a.getValue());
      be.appendChild(ae);
    }
    e.appendChild(be);

    for (Map.Entry<String, String> s : c.getSettings().entrySet()) {
      Element se = doc.createElement("setting");
      se.setAttribute("key", s.getKey());
      se.setAttribute("value", s.getValue());
      e.appendChild(se);
    }
    for (Map.Entry<String, String> r : c.getReferenceInfo().entrySet()) {
      Element re = doc.createElement("reference");
      re.setAttribute("project", r.getKey());
      re.setAttribute("configuration", r.getValue());
      e.appendChild(re);
    }
    for (String x : c.excluded) {
      Element xe = doc.createElement("excluded");
      xe.setAttribute("path", x);
      e.appendChild(xe);
    }
    Element tce = doc.createElement("toolChain");
    tce.setAttribute("id", c.toolChain.id);
    set(tce, "superClass", c.toolChain.superClass != null ? c.toolChain.superClass.id : null);
    writeTools(doc, tce, c.toolChain.tools);
    e.appendChild(tce);
    for (ResourceInfo ri : c.resourceInfos.values()) {
      Element rie;
      if (ri instanceof FolderInfo) {
        rie = doc.createElement("folderInfo");
        rie.setAttribute("toolChain", ((FolderInfo) ri).toolChain.id);
      } else {
        rie = doc.createElement("fileInfo");
      }
      rie.setAttribute("id", ri.id);
      rie.setAttribute("path", ri.path.toString());
      writeTools(doc, rie, ri.toolList());
      e.appendChild(rie);
    }
    return e;
  }

  private static void writeTools(Document doc, Element parent, List<Tool> tools) {
    for (Tool t : tools) {
      Element te = doc.createElement("tool");
      te.setAttribute("id", t.id);
      set(te, "superClass", t.superClass != null ? t.superClass.id : null);
      set(te, "name", t.name);
      set(te, "command", t.command);
      set(te, "commandLinePattern", t.commandLinePattern);
      for (Option o : t.options) {
        Element oe = doc.createElement("option");
        oe.setAttribute("id", o.id);
        set(oe, "superClass", o.superClass != null ? o.superClass.id : null);
        Object v = o.value;
        if (v instanceof List) {
          oe.setAttribute("list", "true");
          for (Object item : (List<?>) v) {
            Element le = doc.createElement("listValue");
            le.setAttribute("value", String.valueOf(item));
            oe.appendChild(le);
          }
        } else if (v != null) {
          oe.setAttribute("value", String.valueOf(v));
        }
        te.appendChild(oe);
      }
      parent.appendChild(te);
    }
  }

  // ---- reading

  public static Loaded read(IProject project, InputStream in) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
    if (!"cproject".equals(root.getTagName())) {
      throw new IllegalArgumentException("Not a project build file: " + project.getName());
    }
    int version = 0;
    try {
      version = Integer.parseInt(root.getAttribute("formatVersion"));
    } catch (NumberFormatException e) {
      version = 0;
    }
    Element mpe = null;
    for (Element c : ModelRegistry.children(root)) {
      if ("managedProject".equals(c.getTagName())) {
        mpe = c;
      }
    }
    if (mpe == null) {
      throw new IllegalArgumentException("No managed project in " + project.getName() + "/" + FILE_NAME);
    }
    ModelRegistry reg = ModelRegistry.get();
    ProjectType pt = reg.getProjectType(mpe.getAttribute("projectType"));
    ManagedProject mp = new ManagedProject(project, pt);
    if (pt == null) {
      mp.valid = false;
      StubLog.error("Project " + project.getName() + ": unknown project type " + mpe.getAttribute("projectType"), null);
    }
    ManagedBuildInfo info = new ManagedBuildInfo(project, mp, false);
    for (Element ce : ModelRegistry.children(mpe)) {
      if ("configuration".equals(ce.getTagName())) {
        Configuration c = readConfiguration(reg, mp, ce);
        mp.add(c);
      }
    }
    String active = ModelRegistry.attr(mpe, "defaultConfiguration");
    if (active != null) {
      info.defaultConfiguration = (Configuration) mp.getConfiguration(active);
    }
    for (Configuration c : mp.configurationList()) {
      c.dirty = false;
    }
    return new Loaded(info, version < FORMAT_VERSION);
  }

  private static Configuration readConfiguration(ModelRegistry reg, ManagedProject mp, Element ce) {
    String parentId = ModelRegistry.attr(ce, "parent");
    Configuration parent = parentId == null ? null : reg.getConfiguration(parentId);
    Configuration c = new Configuration(mp, parent, ce.getAttribute("id"), ce.getAttribute("name"));
    if (parent == null) {
      c.valid = false;
      StubLog.error("Project " + mp.getName() + ": unknown configuration " + parentId, null);
    }
    c.description = ModelRegistry.attr(ce, "description");
    c.artifactName = ModelRegistry.attr(ce, "artifactName");
    c.artifactExtension = ModelRegistry.attr(ce, "artifactExtension");
    c.prebuildStep = ModelRegistry.attr(ce, "prebuildStep");
    c.postbuildStep = ModelRegistry.attr(ce, "postbuildStep");
    c.preannouncebuildStep = ModelRegistry.attr(ce, "preannouncebuildStep");
    c.postannouncebuildStep = ModelRegistry.attr(ce, "postannouncebuildStep");
    c.rebuild = Boolean.parseBoolean(ModelRegistry.attr(ce, "rebuild"));
    for (Element e : ModelRegistry.children(ce)) {
      switch (e.getTagName()) {
      case "builder":
        Builder b = c.builder;
        b.stopOnError = Boolean.parseBoolean(e.getAttribute("stopOnError"));
        b.parallelBuildOn = Boolean.parseBoolean(e.getAttribute("parallelBuild"));
        try {
          b.parallelizationNum = Integer.parseInt(e.getAttribute("parallelJobs"));
        } catch (NumberFormatException x) {
          // keeps the default
        }
        b.autoBuildEnable = Boolean.parseBoolean(e.getAttribute("autoBuild"));
        b.incrementalBuildEnable = !"false".equals(e.getAttribute("incrementalBuild"));
        b.cleanBuildEnable = !"false".equals(e.getAttribute("cleanBuild"));
        b.buildPath = ModelRegistry.attr(e, "buildPath");
        for (Element ae : ModelRegistry.children(e)) {
          if ("attribute".equals(ae.getTagName())) {
            b.attributes.put(ae.getAttribute("name"), ae.getAttribute("value"));
          }
        }
        break;
      case "setting":
        c.settings.put(e.getAttribute("key"), e.getAttribute("value"));
        break;
      case "reference":
        c.referenceInfo.put(e.getAttribute("project"), e.getAttribute("configuration"));
        break;
      case "excluded":
        c.excluded.add(e.getAttribute("path"));
        break;
      case "toolChain":
        ToolChain sup = reg.getToolChain(ModelRegistry.attr(e, "superClass"));
        if (sup == null && parent != null) {
          sup = parent.toolChain;
        }
        ToolChain tc = new ToolChain(e.getAttribute("id"), null, sup, false);
        tc.config = c;
        c.toolChain = tc;
        c.rootFolderInfo = new FolderInfo(c, c.id + ".root", Path.EMPTY, tc);
        tc.folderInfo = c.rootFolderInfo;
        readTools(reg, c, tc, e, tc.tools, true);
        break;
      case "folderInfo":
        if (c.toolChain == null) {
          break;
        }
        IPathHolder fp = new IPathHolder(e.getAttribute("path"));
        FolderInfo base = c.nearestFolderInfo(fp.path.removeLastSegments(1));
        FolderInfo fi = c.addFolderInfo(e.getAttribute("id"), fp.path, e.getAttribute("toolChain"), base.toolChain);
        readTools(reg, c, fi.toolChain, e, fi.toolChain.tools, false);
        break;
      case "fileInfo":
        if (c.toolChain == null) {
          break;
        }
        FileInfo fileInfo = c.addFileInfo(e.getAttribute("id"), new Path(e.getAttribute("path")));
        readTools(reg, c, fileInfo, e, fileInfo.tools, false);
        break;
      default:
      }
    }
    if (c.toolChain == null) {
      c.valid = false;
    }
    return c;
  }

  private static final class IPathHolder {
    final org.eclipse.core.runtime.IPath path;

    IPathHolder(String s) {
      path = Configuration.normalize(new Path(s));
    }
  }

  private static void readTools(ModelRegistry reg, Configuration c, org.eclipse.cdt.managedbuilder.core.IBuildObject parent,
      Element parentElement, List<Tool> target, boolean configurationLevel) {
    for (Element te : ModelRegistry.children(parentElement)) {
      if (!"tool".equals(te.getTagName())) {
        continue;
      }
      String superId = ModelRegistry.attr(te, "superClass");
      Tool sup = null;
      if (superId != null) {
        sup = configurationLevel ? reg.getTool(superId) : (Tool) c.getTool(superId);
        if (sup == null) {
          sup = reg.getTool(superId);
        }
      }
      if (sup == null) {
        c.valid = false;
        StubLog.error("Project " + c.getName() + ": unknown tool " + superId, null);
        continue;
      }
      Tool t = new Tool(parent, te.getAttribute("id"), ModelRegistry.attr(te, "name"), sup, false);
      t.command = ModelRegistry.attr(te, "command");
      t.commandLinePattern = ModelRegistry.attr(te, "commandLinePattern");
      for (Element oe : ModelRegistry.children(te)) {
        if (!"option".equals(oe.getTagName())) {
          continue;
        }
        String osup = ModelRegistry.attr(oe, "superClass");
        IOption so = osup == null ? null : sup.getOptionById(osup);
        if (so == null && osup != null) {
          so = reg.getOption(osup);
        }
        if (so == null) {
          StubLog.error("Project " + c.getName() + ": unknown option " + osup + " of tool " + t.getName(), null);
          continue;
        }
        Option o = new Option(t, oe.getAttribute("id"), null, (Option) so, false);
        if ("true".equals(oe.getAttribute("list"))) {
          List<String> values = new java.util.ArrayList<String>();
          for (Element le : ModelRegistry.children(oe)) {
            values.add(le.getAttribute("value"));
          }
          o.value = values;
        } else if (oe.hasAttribute("value")) {
          String v = oe.getAttribute("value");
          o.value = o.type() == IOption.BOOLEAN ? (Object) Boolean.valueOf(v) : v;
        }
        t.options.add(o);
      }
      target.add(t);
    }
  }
}
