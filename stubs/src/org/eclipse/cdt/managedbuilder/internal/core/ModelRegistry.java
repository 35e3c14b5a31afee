// Stand-in for CDT's managed-build extension registry: reads the build definitions (project types, tool
// chains, tools, options, categories, input/output types) from the stand-in bundle's data file
// data/buildDefinitions.xml, in the plain XML form that file documents.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.internal.core.StubLog;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * get creates the instance on first call and parses the definitions file once. The file comes from
 * the OSGi bundle when there is one, otherwise from under the directory in the ide.stubs.dir
 * system property. Top-level tools, tool chains and project types are read in document order, so a
 * super-class tool or option must come earlier; an unknown one is logged and left null. A missing
 * file, or any exception while reading, is logged and keeps what was already read. Each
 * configuration gets its own tool chain built on the named chain, with its nested tools and an
 * empty-path root folder info.
 */
public final class ModelRegistry {
  public static final String DATA_FILE = "data/buildDefinitions.xml";

  private static ModelRegistry instance;

  final Map<String, Tool> tools = new LinkedHashMap<String, Tool>();
  final Map<String, ToolChain> toolChains = new LinkedHashMap<String, ToolChain>();
  final Map<String, ProjectType> projectTypes = new LinkedHashMap<String, ProjectType>();
  final Map<String, Configuration> configurations = new LinkedHashMap<String, Configuration>();
  final Map<String, Option> options = new LinkedHashMap<String, Option>();
  final Map<String, OptionCategory> categories = new LinkedHashMap<String, OptionCategory>();

  public static synchronized ModelRegistry get() {
    if (instance == null) {
      instance = new ModelRegistry();
      instance.load();
    }
    return instance;
  }

  public Tool getTool(String id) {
    return tools.get(id);
  }

  public ToolChain getToolChain(String id) {
    return toolChains.get(id);
  }

  public ProjectType getProjectType(String id) {
    return projectTypes.get(id);
  }

  public List<ProjectType> getProjectTypes() {
    return new ArrayList<ProjectType>(projectTypes.values());
  }

  public Configuration getConfiguration(String id) {
    return configurations.get(id);
  }

  public Option getOption(String id) {
    return options.get(id);
  }

  public IOptionCategory getCategory(String id) {
    return categories.get(id);
  }

  private void load() {
    try (InputStream in = open()) {
      if (in == null) {
        StubLog.error("Build definitions not found: " + DATA_FILE, null);
        return;
      }
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(false);
      Document doc = f.newDocumentBuilder().parse(in);
      for (Element e : children(doc.getDocumentElement())) {
        switch (e.getTagName()) {
        case "tool":
          readTool(e, null);
          break;
        case "toolChain":
          readToolChain(e);
          break;
        case "projectType":
          readProjectType(e);
          break;
        default:
        }
      }
    } catch (Exception e) {
      StubLog.error("Cannot read the build definitions " + DATA_FILE, e);
    }
  }

  private static InputStream open() throws java.io.IOException {
    Bundle bundle = FrameworkUtil.getBundle(ModelRegistry.class);
    if (bundle != null) {
      URL url = bundle.getEntry(DATA_FILE);
      return url == null ? null : url.openStream();
    }
    File file = new File(System.getProperty("ide.stubs.dir", "stubs"), DATA_FILE);
    return file.isFile() ? new java.io.FileInputStream(file) : null;
  }

  static List<Element> children(Element parent) {
    List<Element> list = new ArrayList<Element>();
    NodeList nl = parent.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n instanceof Element) {
        list.add((Element) n);
      }
    }
    return list;
  }

  static String attr(Element e, String name) {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  static Boolean boolAttr(Element e, String name) {
    String v = attr(e, name);
    return v == null ? null : Boolean.valueOf(v);
  }

  static List<String> listAttr(Element e, String name, String separator) {
    String v = attr(e, name);
    if (v == null) {
      return null;
    }
    List<String> list = new ArrayList<String>();
    for (String s : v.split(separator)) {
      if (!s.trim().isEmpty()) {
        list.add(s.trim());
      }
    }
    return list;
  }

  private Tool readTool(Element e, org.eclipse.cdt.managedbuilder.core.IBuildObject parent) {
    String id = attr(e, "id");
    String superId = attr(e, "superClass");
    Tool sup = superId == null ? null : tools.get(superId);
    if (superId != null && sup == null) {
      StubLog.error("Build definitions: unknown super-class tool " + superId + " of " + id, null);
    }
    Tool tool = new Tool(parent, id, attr(e, "name"), sup, true);
    readToolAttributes(tool, e);
    tools.put(id, tool);
    for (Element c : children(e)) {
      switch (c.getTagName()) {
      case "optionCategory":
        String ownerId = attr(c, "owner");
        IOptionCategory owner = ownerId == null ? tool : tool.getOptionCategory(ownerId);
        OptionCategory cat = new OptionCategory(attr(c, "id"), attr(c, "name"), tool, owner == null ? tool : owner);
        tool.categories.add(cat);
        categories.put(cat.id, cat);
        if (owner instanceof OptionCategory) {
          ((OptionCategory) owner).children.add(cat);
        }
        break;
      case "option":
        readOption(tool, c);
        break;
      case "inputType":
        String isup = attr(c, "superClass");
        InputType it = new InputType(tool, attr(c, "id"), attr(c, "name"),
            isup == null || sup == null ? null : sup.findInputType(isup));
        it.sources = listAttr(c, "sources", ",");
        it.dependencyExtensions = listAttr(c, "dependencyExtensions", ",");
        it.primaryInput = boolAttr(c, "primaryInput");
        it.multipleOfType = boolAttr(c, "multipleOfType");
        it.buildVariable = attr(c, "buildVariable");
        tool.inputTypes.add(it);
        break;
      case "outputType":
        String osup = attr(c, "superClass");
        OutputType superType = null;
        if (osup != null && sup != null) {
          for (OutputType ot : sup.mergedOutputTypes()) {
            if (ot.id.equals(osup)) {
              superType = ot;
            }
          }
        }
        OutputType ot = new OutputType(tool, attr(c, "id"), attr(c, "name"), superType);
        ot.outputs = listAttr(c, "outputs", ",");
        ot.outputNames = listAttr(c, "outputNames", ";");
        ot.outputPrefix = attr(c, "outputPrefix");
        ot.primaryInputTypeId = attr(c, "primaryInputType");
        ot.primaryOutput = boolAttr(c, "primaryOutput");
        ot.buildVariable = attr(c, "buildVariable");
        ot.nameProviderClass = attr(c, "nameProvider");
        tool.outputTypes.add(ot);
        break;
      default:
      }
    }
    return tool;
  }

  private static void readToolAttributes(Tool tool, Element e) {
    tool.command = attr(e, "command");
    tool.commandLinePattern = attr(e, "commandLinePattern");
    tool.outputFlag = attr(e, "outputFlag");
    tool.outputPrefix = attr(e, "outputPrefix");
    tool.customBuildStep = boolAttr(e, "customBuildStep");
    tool.isAbstract = Boolean.parseBoolean(attr(e, "isAbstract"));
  }

  private void readOption(Tool tool, Element e) {
    String id = attr(e, "id");
    String superId = attr(e, "superClass");
    Option sup = null;
    if (superId != null) {
      IOption found = tool.superClass != null ? tool.superClass.getOptionById(superId) : null;
      sup = found != null ? (Option) found : options.get(superId);
      if (sup == null) {
        StubLog.error("Build definitions: unknown super-class option " + superId + " in " + tool.id, null);
      }
    }
    if (id == null) {
      id = tool.id + "." + (superId != null ? superId.substring(superId.lastIndexOf('.') + 1) : "option");
    }
    Option o = new Option(tool, id, attr(e, "name"), sup, true);
    o.categoryId = attr(e, "category");
    String vt = attr(e, "valueType");
    if (vt != null) {
      o.valueType = valueType(vt);
    }
    o.command = attr(e, "command");
    o.commandFalse = attr(e, "commandFalse");
    o.tip = attr(e, "tip");
    String bt = attr(e, "browseType");
    if (bt != null) {
      o.browseType = "file".equals(bt) ? IOption.BROWSE_FILE : "directory".equals(bt) ? IOption.BROWSE_DIR : IOption.BROWSE_NONE;
    }
    o.fieldEditorId = attr(e, "fieldEditor");
    o.fieldEditorExtraArgument = attr(e, "fieldEditorExtraArgument");
    List<EnumValue> enums = null;
    List<String> listValues = null;
    for (Element c : children(e)) {
      if ("enumeratedOptionValue".equals(c.getTagName())) {
        if (enums == null) {
          enums = new ArrayList<EnumValue>();
        }
        enums.add(new EnumValue(attr(c, "id"), attr(c, "name"), attr(c, "command"),
            Boolean.parseBoolean(attr(c, "isDefault"))));
      } else if ("listOptionValue".equals(c.getTagName())) {
        if (listValues == null) {
          listValues = new ArrayList<String>();
        }
        listValues.add(attr(c, "value"));
      }
    }
    o.enumValues = enums;
    int type = o.type();
    String dv = attr(e, "defaultValue");
    if (listValues != null) {
      o.defaultValue = listValues;
    } else if (dv != null) {
      if (type == IOption.BOOLEAN) {
        o.defaultValue = Boolean.valueOf(dv);
      } else if (Option.isListType(type)) {
        o.defaultValue = dv.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(dv.split(";")));
      } else {
        o.defaultValue = dv;
      }
    }
    tool.options.add(o);
    options.put(id, o);
  }

  static int valueType(String name) {
    switch (name) {
    case "boolean":
      return IOption.BOOLEAN;
    case "enumerated":
      return IOption.ENUMERATED;
    case "string":
      return IOption.STRING;
    case "stringList":
      return IOption.STRING_LIST;
    case "includePath":
      return IOption.INCLUDE_PATH;
    case "definedSymbols":
      return IOption.PREPROCESSOR_SYMBOLS;
    case "libs":
      return IOption.LIBRARIES;
    case "userObjs":
      return IOption.OBJECTS;
    case "includeFiles":
      return IOption.INCLUDE_FILES;
    case "libPaths":
      return IOption.LIBRARY_PATHS;
    case "libFiles":
      return IOption.LIBRARY_FILES;
    case "symbolFiles":
      return IOption.MACRO_FILES;
    default:
      throw new IllegalArgumentException("Unknown option value type " + name);
    }
  }

  private void readToolChain(Element e) {
    ToolChain tc = new ToolChain(attr(e, "id"), attr(e, "name"), null, true);
    tc.isaFamily = attr(e, "isaFamily");
    tc.toolChainKind = attr(e, "toolChain");
    toolChains.put(tc.id, tc);
    for (Element c : children(e)) {
      if ("tool".equals(c.getTagName())) {
        tc.tools.add(readTool(c, tc));
      }
    }
  }

  private void readProjectType(Element e) {
    ProjectType pt = new ProjectType(attr(e, "id"), attr(e, "name"), attr(e, "isaFamily"), attr(e, "toolChain"),
        attr(e, "outputType"));
    projectTypes.put(pt.id, pt);
    for (Element ce : children(e)) {
      if (!"configuration".equals(ce.getTagName())) {
        continue;
      }
      Configuration cfg = new Configuration(pt, attr(ce, "id"), attr(ce, "name"));
      cfg.description = attr(ce, "description");
      cfg.artifactExtension = attr(ce, "artifactExtension");
      cfg.prebuildStep = attr(ce, "prebuildStep");
      cfg.postbuildStep = attr(ce, "postbuildStep");
      ToolChain defTc = toolChains.get(attr(ce, "toolChain"));
      if (defTc == null) {
        StubLog.error("Build definitions: unknown tool chain " + attr(ce, "toolChain") + " of " + cfg.id, null);
        continue;
      }
      ToolChain tc = new ToolChain(cfg.id + ".toolChain", null, defTc, true);
      tc.config = cfg;
      cfg.toolChain = tc;
      for (Element te : children(ce)) {
        if (!"tool".equals(te.getTagName())) {
          continue;
        }
        String superId = attr(te, "superClass");
        if (!te.hasAttribute("id")) {
          te.setAttribute("id", cfg.id + "." + superId.substring(superId.lastIndexOf('.') + 1));
        }
        tc.tools.add(readTool(te, tc));
      }
      cfg.rootFolderInfo = new FolderInfo(cfg, cfg.id + ".root", org.eclipse.core.runtime.Path.EMPTY, tc);
      tc.folderInfo = cfg.rootFolderInfo;
      pt.configurations.add(cfg);
      configurations.put(cfg.id, cfg);
    }
  }
}
