// Stand-in for CDT's variable supplier of a context.
package org.eclipse.cdt.utils.cdtvariables;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public interface ICdtVariableSupplier {
  ICdtVariable getVariable(String name, IVariableContextInfo context);

  ICdtVariable[] getVariables(IVariableContextInfo context);
}
