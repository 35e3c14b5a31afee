// Stand-in for CDT's variable context: its suppliers and the parent (next) context.
package org.eclipse.cdt.utils.cdtvariables;

public interface IVariableContextInfo {
  ICdtVariableSupplier[] getSuppliers();

  IVariableContextInfo getNext();
}
