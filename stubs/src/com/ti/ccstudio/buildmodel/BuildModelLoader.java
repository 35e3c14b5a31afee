/*
 * Stand-in for the host's build model loader, not available outside the host. Reads the compiler
 * definitions (stubs/data/codegenTools.xml) once, and checks that an imported project's build
 * definitions can be had: its configurations' ISA family and tool chain must have a project type
 * in the build definitions and an installed compiler.
 */
package com.ti.ccstudio.buildmodel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import static com.ti.common.core.internal.CommonCorePlugin.attr;
import static com.ti.common.core.internal.CommonCorePlugin.children;
import static com.ti.common.core.internal.CommonCorePlugin.listAttr;

public final class BuildModelLoader {

  public static final BuildModelLoader INSTANCE = new BuildModelLoader();

  /** The compiler data file, relative to the stand-in bundle's data folder. */
  public static final String DATA_FILE = "codegenTools.xml"; //$NON-NLS-1$

  static final class Model {
    final Map<ToolChain, CodegenToolType> types = new EnumMap<>(ToolChain.class);
    final List<CodegenToolDefinition> definitions = new ArrayList<>();
  }

  private final CommonCorePlugin.DataXmlModel<Model> model =
      new CommonCorePlugin.DataXmlModel<>(DATA_FILE, Model::new, BuildModelLoader::load, "the compiler definitions"); //$NON-NLS-1$

  private BuildModelLoader() {
  }

  /** Loads the build model (compiler definitions) unless it is loaded. */
  public static void initialize() {
    INSTANCE.model();
  }

  /** Stand-in extra: all compiler definitions of the data, installed or not, in data order. */
  public List<CodegenToolDefinition> getCodegenToolDefinitions() {
    return new ArrayList<>(model().definitions);
  }

  /**
   * Makes sure the build definitions an imported project needs are available.
   *
   * @return null when they are, else one error text per missing definition
   */
  public Set<String> preGenerateDynamicBuildDefinitions(IProject project) {
    IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
    if (info == null || info.getManagedProject() == null) {
      return null; // nothing of the host's build model in this project
    }
    Set<String> errors = new LinkedHashSet<>();
    for (IConfiguration cfg : info.getManagedProject().getConfigurations()) {
      ISAFamily family = ProjectCoreUtils.getISAFamily(cfg);
      Version version = ProjectCoreUtils.getCodegenVersion(cfg, false);
      if (family == null || version == null || version == Version.ZERO || version.toolChain == null) {
        continue;
      }
      OutputTypeReference outputType = CTIProjectCoreUtils.getOutputType(cfg);
      OutputType type = outputType != null && outputType.getReference() != null
          ? outputType.getReference().resolve() : OutputType.EXECUTABLE;
      if (ManagedBuildManager.findProjectTypeId(family.getName(), version.toolChain.name(), type.getId()) == null) {
        errors.add(family.getName() + ' ' + version.toolChain.name() + ' ' + type.getName()
            + " (no build definitions)"); //$NON-NLS-1$
      } else if (CodegenToolDiscoveryManager.INSTANCE.getHighestAvailableToolVersion(family, version.toolChain) == Version.ZERO) {
        errors.add(family.getName() + ' ' + version.toDisplayString(true) + " (no compiler of this tool chain is installed)"); //$NON-NLS-1$
      }
    }
    return errors.isEmpty() ? null : errors;
  }

  Model model() {
    return model.get();
  }

  private static void load(Element root, Model m) {
    for (Element t : children(root, "type")) { //$NON-NLS-1$
      ToolChain tc = ToolChain.fromString(attr(t, "toolChain")); //$NON-NLS-1$
      m.types.put(tc, new CodegenToolType(tc, listAttr(t, "linkerCommandFileExtensions").toArray(new String[0]), //$NON-NLS-1$
          attr(t, "staticLibraryExtension"), attr(t, "objectExtension"), attr(t, "executableExtension"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    for (Element t : children(root, "tool")) { //$NON-NLS-1$
      ISAFamily family = ISAFamily.findInstance(attr(t, "isaFamily")); //$NON-NLS-1$
      ToolChain tc = ToolChain.fromString(attr(t, "toolChain")); //$NON-NLS-1$
      if (family == null || tc == null || m.types.get(tc) == null) {
        continue;
      }
      Set<OutputFormat> formats = new LinkedHashSet<>();
      for (String f : listAttr(t, "outputFormats")) { //$NON-NLS-1$
        formats.add(OutputFormat.fromString(f));
      }
      Set<Endianness> endianness = new LinkedHashSet<>();
      for (String e : listAttr(t, "endianness")) { //$NON-NLS-1$
        endianness.add(Endianness.fromString(e));
      }
      List<String[]> metadata = new ArrayList<>();
      for (Element o : children(t, "optionMetadata")) { //$NON-NLS-1$
        String diagnostic = o.getAttribute("diagnostic"); //$NON-NLS-1$
        metadata.add(new String[] { attr(o, "option"), attr(o, "value"), attr(o, "severity"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            diagnostic == null ? "" : diagnostic }); //$NON-NLS-1$
      }
      m.definitions.add(new CodegenToolDefinition(family, new Version(attr(t, "version"), tc), m.types.get(tc), //$NON-NLS-1$
          attr(t, "folder"), formats, endianness, "true".equals(attr(t, "autoRts")), metadata)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
  }
}
