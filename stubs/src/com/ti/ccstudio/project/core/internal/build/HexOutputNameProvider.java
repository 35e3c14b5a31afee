// Stand-in for the host's hex-conversion output-name rules: the hex tool's output is named after
// the configuration's artifact, with the extension of the output format its options select.
package com.ti.ccstudio.project.core.internal.build;

import java.util.ArrayList;
import java.util.List;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class HexOutputNameProvider implements IManagedOutputNameProvider {

  public HexOutputNameProvider() {
  }

  @Override
  public IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames) {
    List<IPath> result = new ArrayList<IPath>();
    String explicit = explicitOutputFileName(tool);
    for (IPath input : primaryInputNames) {
      if (explicit != null) {
        result.add(Path.fromOSString(explicit));
      } else {
        result.add(new Path(input.lastSegment()).removeFileExtension().addFileExtension(getOutputExtension(tool)));
      }
    }
    return result.toArray(new IPath[result.size()]);
  }

  /** The hex output's default name: the artifact's base name with the format's extension. */
  public static String getDefaultOutputFileName(ITool hexTool) {
    IConfiguration cfg = ToolFlags.configurationOf(hexTool);
    String base = cfg != null ? ToolFlags.artifactBaseName(cfg) : "output";
    return base + "." + getOutputExtension(hexTool);
  }

  /** The output format's objcopy name (ihex, srec, tekhex, binary) or "ti_txt". */
  static String getOutputFormat(ITool hexTool) {
    for (String flag : ToolFlags.of(hexTool, ToolFlags.configurationOf(hexTool))) {
      String f = flag.toLowerCase();
      if (f.contains("ti_txt") || f.equals("--ti-txt")) {
        return "ti_txt";
      } else if (f.contains("intel") || f.contains("ihex")) {
        return "ihex";
      } else if (f.contains("motorola") || f.contains("srec")) {
        return "srec";
      } else if (f.contains("tektronix") || f.contains("tekhex")) {
        return "tekhex";
      } else if (f.contains("binary") || f.equals("-b")) {
        return "binary";
      }
    }
    return "ihex";
  }

  static String getOutputExtension(ITool hexTool) {
    switch (getOutputFormat(hexTool)) {
      case "ti_txt":
        return "txt";
      case "srec":
        return "s19";
      case "tekhex":
        return "tek";
      case "binary":
        return "bin";
      default:
        return "hex";
    }
  }

  /** The output file the tool's output option names, or null. */
  static String explicitOutputFileName(ITool hexTool) {
    try {
      IOption o = ProjectCoreUtils.getOutputFileOption(hexTool);
      if (o != null) {
        String v = o.getStringValue();
        if (v != null && !ToolFlags.unquote(v).trim().isEmpty()) {
          return ToolFlags.unquote(ToolFlags.expand(v.trim(), o, hexTool, ToolFlags.configurationOf(hexTool)));
        }
      }
    } catch (Exception e) {
      // no explicit name
    }
    return null;
  }
}
