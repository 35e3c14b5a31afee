/*
 * Stand-in for the host's writer of a system project's system.xml (format: see
 * SystemProjectSettings). Each method edits the given DOM document in place; serialize gives the
 * text in one canonical form (two-space indentation, "\n" line ends), so that serializing an
 * unchanged document gives the same text again.
 */
package com.ti.ccstudio.project.core.internal.settings;

import static com.ti.common.core.internal.CommonCorePlugin.children;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SystemProjectSettingsWriter {

  private SystemProjectSettingsWriter() {
  }

  /** Maps the core (or, with useContexts, the context) to the project's build configuration. */
  public static void mapCore(boolean useContexts, String id, String projectName, String buildConfiguration,
      Document doc) {
    Element root = root(doc);
    String tag = useContexts ? "context" : "core";
    Element mapping = findById(root, tag, id);
    Element current = mapping == null ? null : findById(root, "project", mapping.getAttribute("project"));
    if (current != null && projectName.equals(current.getAttribute("name"))
        && buildConfiguration.equals(current.getAttribute("configuration"))) {
      return;
    }
    Element target = findProjectConfiguration(root, projectName, buildConfiguration);
    if (target == null && current != null && projectName.equals(current.getAttribute("name"))
        && countReferences(root, current.getAttribute("id")) == 1) {
      // the same project with another configuration: change it in place, keeping its bindings
      current.setAttribute("configuration", buildConfiguration);
      return;
    }
    if (target == null) {
      target = createProjectConfiguration(doc, root, projectName, buildConfiguration);
    }
    if (mapping == null) {
      mapping = doc.createElement(tag);
      mapping.setAttribute("id", id);
      insertAfterLast(root, mapping, "project", "core", "context");
    }
    mapping.setAttribute("project", target.getAttribute("id"));
    if (current != null && current != target && countReferences(root, current.getAttribute("id")) == 0
        && children(current, "binding").isEmpty()) {
      root.removeChild(current);
    }
  }

  /** Removes the mapping of the core (or context); the project configuration stays. */
  public static void unmapCore(boolean useContexts, String id, Document doc) {
    Element root = root(doc);
    Element mapping = findById(root, useContexts ? "context" : "core", id);
    if (mapping == null) {
      return;
    }
    if (!useContexts && !children(mapping, "context").isEmpty()) {
      mapping.removeAttribute("project");
    } else {
      root.removeChild(mapping);
    }
  }

  /** Adds an unmapped project configuration, unless one for the project and configuration exists. */
  public static void addProjectConfiguration(String projectName, String buildConfiguration, Document doc) {
    Element root = root(doc);
    if (findProjectConfiguration(root, projectName, buildConfiguration) == null) {
      createProjectConfiguration(doc, root, projectName, buildConfiguration);
    }
  }

  public static void modifyProjectConfiguration(String id, String projectName, String buildConfiguration,
      Document doc) {
    Element pc = findById(root(doc), "project", id);
    if (pc == null) {
      throw new IllegalArgumentException("Unknown project configuration id: " + id);
    }
    pc.setAttribute("name", projectName);
    pc.setAttribute("configuration", buildConfiguration);
  }

  /** Removes the project configuration and every mapping to it. */
  public static void deleteProjectConfiguration(String id, Document doc) {
    Element root = root(doc);
    Element pc = findById(root, "project", id);
    if (pc != null) {
      root.removeChild(pc);
    }
    for (Element e : children(root, null)) {
      if (("core".equals(e.getNodeName()) || "context".equals(e.getNodeName())) && id.equals(e.getAttribute("project"))) {
        if ("core".equals(e.getNodeName()) && !children(e, "context").isEmpty()) {
          e.removeAttribute("project");
        } else {
          root.removeChild(e);
        }
      }
    }
  }

  /**
   * Binds the variable in the project configuration (by id, else by project and configuration,
   * created if needed); an empty or null value removes the binding.
   */
  public static void bindVariable(String projectConfigurationId, String projectName, String buildConfiguration,
      String variableName, String variableValue, Document doc) {
    Element root = root(doc);
    Element pc = projectConfigurationId == null ? null : findById(root, "project", projectConfigurationId);
    if (pc == null) {
      pc = findProjectConfiguration(root, projectName, buildConfiguration);
    }
    if (pc == null) {
      pc = createProjectConfiguration(doc, root, projectName, buildConfiguration);
    }
    Element binding = null;
    for (Element b : children(pc, "binding")) {
      if (variableName.equals(b.getAttribute("name"))) {
        binding = b;
      }
    }
    if (variableValue == null || variableValue.isEmpty()) {
      if (binding != null) {
        pc.removeChild(binding);
      }
      return;
    }
    if (binding == null) {
      binding = doc.createElement("binding");
      binding.setAttribute("name", variableName);
      pc.appendChild(binding);
    }
    binding.setAttribute("value", variableValue);
  }

  public static void setPreBuildSteps(List<String> steps, Document doc) {
    setSteps("preBuildStep", steps, doc);
  }

  public static void setPostBuildSteps(List<String> steps, Document doc) {
    setSteps("postBuildStep", steps, doc);
  }

  private static void setSteps(String tag, List<String> steps, Document doc) {
    Element root = root(doc);
    List<Element> old = children(root, tag);
    boolean same = old.size() == (steps == null ? 0 : steps.size());
    for (int i = 0; same && i < old.size(); i++) {
      same = old.get(i).getTextContent().trim().equals(steps.get(i).trim());
    }
    if (same) {
      return;
    }
    for (Element e : old) {
      root.removeChild(e);
    }
    if (steps != null) {
      for (String step : steps) {
        Element e = doc.createElement(tag);
        e.setTextContent(step);
        if ("preBuildStep".equals(tag)) {
          insertAfterLast(root, e, "project", "core", "context", "preBuildStep");
        } else {
          root.appendChild(e);
        }
      }
    }
  }

  // ================================================================ serialization

  /** The document as text, in canonical form. */
  public static String serialize(Document doc) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
    write(sb, doc.getDocumentElement(), 0);
    return sb.toString();
  }

  private static void write(StringBuilder sb, Element e, int depth) {
    indent(sb, depth);
    sb.append('<').append(e.getNodeName());
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      sb.append(' ').append(a.getName()).append("=\"").append(escape(a.getValue(), true)).append('"');
    }
    List<Element> children = children(e, null);
    String text = children.isEmpty() ? e.getTextContent().trim() : "";
    if (children.isEmpty() && text.isEmpty()) {
      sb.append("/>");
    } else if (children.isEmpty()) {
      sb.append('>').append(escape(text, false)).append("</").append(e.getNodeName()).append('>');
    } else {
      sb.append('>');
      for (Element child : children) {
        sb.append('\n');
        write(sb, child, depth + 1);
      }
      sb.append('\n');
      indent(sb, depth);
      sb.append("</").append(e.getNodeName()).append('>');
    }
  }

  private static void indent(StringBuilder sb, int depth) {
    for (int i = 0; i < depth; i++) {
      sb.append("  ");
    }
  }

  private static String escape(String s, boolean attribute) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append(attribute ? "&quot;" : "\""); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // ================================================================ helpers

  private static Element root(Document doc) {
    Element root = doc.getDocumentElement();
    if (root == null) {
      root = doc.createElement("system");
      doc.appendChild(root);
    }
    if (!"system".equals(root.getNodeName())) {
      throw new IllegalArgumentException("The root element must be <system>");
    }
    return root;
  }

  private static Element findById(Element root, String tag, String id) {
    if (id == null || id.isEmpty()) {
      return null;
    }
    for (Element e : children(root, tag)) {
      if (id.equals(e.getAttribute("id"))) {
        return e;
      }
    }
    return null;
  }

  private static Element findProjectConfiguration(Element root, String projectName, String buildConfiguration) {
    for (Element e : children(root, "project")) {
      if (projectName.equals(e.getAttribute("name")) && buildConfiguration.equals(e.getAttribute("configuration"))) {
        return e;
      }
    }
    return null;
  }

  private static Element createProjectConfiguration(Document doc, Element root, String projectName,
      String buildConfiguration) {
    int n = 1;
    while (findById(root, "project", "p" + n) != null) {
      n++;
    }
    Element pc = doc.createElement("project");
    pc.setAttribute("id", "p" + n);
    pc.setAttribute("name", projectName);
    pc.setAttribute("configuration", buildConfiguration);
    insertAfterLast(root, pc, "project");
    return pc;
  }

  private static int countReferences(Element root, String pcId) {
    int count = 0;
    for (Element e : children(root, null)) {
      if (("core".equals(e.getNodeName()) || "context".equals(e.getNodeName())) && pcId.equals(e.getAttribute("project"))) {
        count++;
      }
    }
    return count;
  }

  /** Inserts the element after the last child with one of the tags (else first). */
  private static void insertAfterLast(Element root, Element element, String... tags) {
    Node after = null;
    NodeList nodes = root.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      for (String tag : tags) {
        if (tag.equals(nodes.item(i).getNodeName())) {
          after = nodes.item(i);
        }
      }
    }
    Node before = after == null ? root.getFirstChild() : after.getNextSibling();
    root.insertBefore(element, before);
  }
}
