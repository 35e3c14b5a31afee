// Stand-in for CDT's supplier of Eclipse path variables (PROJECT_LOC, WORKSPACE_LOC, PARENT_LOC,
// ECLIPSE_HOME and user-defined ones) of the context's project, or of the workspace.
package org.eclipse.cdt.internal.core.cdtvariables;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public final class PathVariableSupplier implements ICdtVariableSupplier {
  public static final PathVariableSupplier INSTANCE = new PathVariableSupplier();

  private PathVariableSupplier() {
  }

  private static IPathVariableManager manager(IVariableContextInfo context) {
    Object data = context instanceof ICoreVariableContextInfo ? ((ICoreVariableContextInfo) context).getContextData() : null;
    if (data instanceof IProject && ((IProject) data).isAccessible()) {
      return ((IProject) data).getPathVariableManager();
    }
    return ResourcesPlugin.getWorkspace().getPathVariableManager();
  }

  private static ICdtVariable variable(IPathVariableManager m, String name) {
    URI uri = m.getURIValue(name);
    if (uri == null) {
      return null;
    }
    URI resolved = m.resolveURI(uri);
    IPath path = resolved == null ? null : URIUtil.toPath(resolved);
    return path == null ? null : new CdtVariable(name, ICdtVariable.VALUE_PATH_DIR, path.toOSString());
  }

  @Override
  public ICdtVariable getVariable(String name, IVariableContextInfo context) {
    IPathVariableManager m = manager(context);
    return m.isDefined(name) ? variable(m, name) : null;
  }

  @Override
  public ICdtVariable[] getVariables(IVariableContextInfo context) {
    IPathVariableManager m = manager(context);
    List<ICdtVariable> list = new ArrayList<ICdtVariable>();
    for (String name : m.getPathVariableNames()) {
      ICdtVariable v = variable(m, name);
      if (v != null) {
        list.add(v);
      }
    }
    return list.toArray(new ICdtVariable[0]);
  }
}
