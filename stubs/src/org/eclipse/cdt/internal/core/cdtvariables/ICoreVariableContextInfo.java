// Stand-in for CDT's core variable context: its type and data.
package org.eclipse.cdt.internal.core.cdtvariables;

import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;

public interface ICoreVariableContextInfo extends IVariableContextInfo {
  int CONTEXT_CONFIGURATION = 1;
  int CONTEXT_WORKSPACE = 2;
  int CONTEXT_INSTALLATIONS = 4;
  int CONTEXT_ECLIPSEENV = 8;

  int getContextType();

  Object getContextData();
}
