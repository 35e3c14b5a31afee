// Stand-in for CDT's built-in build variables of a configuration: ProjName, ProjDirPath, ConfigName,
// ConfigDescription, CWD (the build folder), BuildArtifactFileName/BaseName/Ext, WorkspaceDirPath.
package org.eclipse.cdt.internal.core.cdtvariables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public final class BuildVariableSupplier implements ICdtVariableSupplier {
  public static final BuildVariableSupplier INSTANCE = new BuildVariableSupplier();

  /**
   * Only these nine names are supplied; CDT's managed build also supplies others, such as
   * BuildArtifactFilePrefix.
   */
  private static final String[] NAMES = { "ProjName", "ProjDirPath", "ConfigName", "ConfigDescription", "CWD",
      "BuildArtifactFileName", "BuildArtifactFileBaseName", "BuildArtifactFileExt", "WorkspaceDirPath" };

  /** Names being computed on this thread (a variable whose value refers to itself resolves to nothing). */
  private static final ThreadLocal<Set<String>> computing = ThreadLocal.withInitial(HashSet::new);

  private BuildVariableSupplier() {
  }

  @Override
  public ICdtVariable getVariable(String name, IVariableContextInfo context) {
    IConfiguration cfg = DefaultVariableContextInfo.configurationOf(context);
    if (cfg == null || name == null || !computing.get().add(name)) {
      return null;
    }
    try {
      return compute(name, cfg);
    } finally {
      computing.get().remove(name);
    }
  }

  private static ICdtVariable compute(String name, IConfiguration cfg) {
    IProject project = cfg.getOwner() != null ? cfg.getOwner().getProject() : null;
    CdtVariableManager m = CdtVariableManager.getInstance();
    switch (name) {
    case "ConfigName":
      return new CdtVariable(name, ICdtVariable.VALUE_TEXT, cfg.getName());
    case "ConfigDescription":
      return new CdtVariable(name, ICdtVariable.VALUE_TEXT, cfg.getDescription());
    case "WorkspaceDirPath":
      IPath ws;
      try {
        ws = ResourcesPlugin.getWorkspace().getRoot().getLocation();
      } catch (IllegalStateException e) {
        return null;
      }
      return ws == null ? null : new CdtVariable(name, ICdtVariable.VALUE_PATH_DIR, ws.toOSString());
    default:
    }
    if (project == null) {
      return null;
    }
    switch (name) {
    case "ProjName":
      return new CdtVariable(name, ICdtVariable.VALUE_TEXT, project.getName());
    case "ProjDirPath":
      IPath loc = project.getLocation();
      return loc == null ? null : new CdtVariable(name, ICdtVariable.VALUE_PATH_DIR, loc.toOSString());
    case "CWD":
      return new CdtVariable(name, ICdtVariable.VALUE_PATH_DIR, m.resolveKnown(cfg.getBuilder().getBuildPath(), cfg));
    case "BuildArtifactFileBaseName":
      return new CdtVariable(name, ICdtVariable.VALUE_TEXT, m.resolveKnown(cfg.getArtifactName(), cfg));
    case "BuildArtifactFileExt":
      return new CdtVariable(name, ICdtVariable.VALUE_TEXT, cfg.getArtifactExtension());
    case "BuildArtifactFileName":
      String base = m.resolveKnown(cfg.getArtifactName(), cfg);
      String ext = cfg.getArtifactExtension();
      return new CdtVariable(name, ICdtVariable.VALUE_PATH_FILE, ext == null || ext.isEmpty() ? base : base + "." + ext);
    default:
      return null;
    }
  }

  @Override
  public ICdtVariable[] getVariables(IVariableContextInfo context) {
    List<ICdtVariable> list = new ArrayList<ICdtVariable>();
    for (String name : NAMES) {
      ICdtVariable v = getVariable(name, context);
      if (v != null) {
        list.add(v);
      }
    }
    return list.toArray(new ICdtVariable[0]);
  }
}
