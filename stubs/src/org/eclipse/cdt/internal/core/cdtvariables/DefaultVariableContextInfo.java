// Stand-in for CDT's DefaultVariableContextInfo: a configuration context (data: an
// ICConfigurationDescription or an IConfiguration) whose suppliers are the built-in build variables and
// the registered configuration suppliers; its next context is the workspace (path variables of the
// configuration's project or the workspace), then the environment.
package org.eclipse.cdt.internal.core.cdtvariables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableManager;
import org.eclipse.core.resources.IProject;

public class DefaultVariableContextInfo implements ICoreVariableContextInfo {
  private final int type;
  private final Object data;

  public DefaultVariableContextInfo(int type, Object data) {
    this.type = type;
    this.data = data instanceof IConfiguration && ManagedBuildManager.getDescriptionForConfiguration((IConfiguration) data) != null
        ? ManagedBuildManager.getDescriptionForConfiguration((IConfiguration) data) : data;
  }

  @Override
  public int getContextType() {
    return type;
  }

  @Override
  public Object getContextData() {
    return data;
  }

  /** The configuration of a configuration context, else null. */
  public IConfiguration getConfiguration() {
    if (data instanceof ICConfigurationDescription) {
      return ManagedBuildManager.getConfigurationForDescription((ICConfigurationDescription) data);
    }
    return data instanceof IConfiguration ? (IConfiguration) data : null;
  }

  /** The configuration of any configuration context (this class or another), else null. */
  public static IConfiguration configurationOf(IVariableContextInfo context) {
    if (context instanceof DefaultVariableContextInfo) {
      return ((DefaultVariableContextInfo) context).getConfiguration();
    }
    if (context instanceof ICoreVariableContextInfo) {
      Object d = ((ICoreVariableContextInfo) context).getContextData();
      if (d instanceof ICConfigurationDescription) {
        return ManagedBuildManager.getConfigurationForDescription((ICConfigurationDescription) d);
      }
      return d instanceof IConfiguration ? (IConfiguration) d : null;
    }
    return null;
  }

  @Override
  public ICdtVariableSupplier[] getSuppliers() {
    switch (type) {
    case CONTEXT_CONFIGURATION:
      List<ICdtVariableSupplier> list = new ArrayList<ICdtVariableSupplier>();
      list.add(BuildVariableSupplier.INSTANCE);
      list.addAll(Arrays.asList(SupplierBasedCdtVariableManager.getConfigurationVariableSuppliers()));
      return list.toArray(new ICdtVariableSupplier[0]);
    case CONTEXT_WORKSPACE:
      // The workspace context supplies only path variables here, where CDT's also holds the
      // user-defined build variables set in the workspace preferences.
      return new ICdtVariableSupplier[] { PathVariableSupplier.INSTANCE };
    case CONTEXT_ECLIPSEENV:
      return new ICdtVariableSupplier[] { EnvironmentVariableSupplier.INSTANCE };
    default:
      return new ICdtVariableSupplier[0];
    }
  }

  @Override
  public IVariableContextInfo getNext() {
    switch (type) {
    case CONTEXT_CONFIGURATION:
      IConfiguration cfg = getConfiguration();
      IProject project = cfg != null && cfg.getOwner() != null ? cfg.getOwner().getProject() : null;
      return new DefaultVariableContextInfo(CONTEXT_WORKSPACE, project);
    case CONTEXT_WORKSPACE:
      return new DefaultVariableContextInfo(CONTEXT_ECLIPSEENV, null);
    default:
      return null;
    }
  }
}
