// Stand-in for CDT's managed-build model: a holder of options (a tool).
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions extends IBuildObject {
  /** The options visible in this holder: its own and those inherited from its super-classes. */
  IOption[] getOptions();

  IOption getOptionById(String id);

  /** The visible option whose id, or the id of one of its super-classes, is the given id. */
  IOption getOptionBySuperClassId(String id);

  IOption createOption(IOption superClass, String id, String name, boolean isExtensionElement);

  void removeOption(IOption option);

  IOptionCategory[] getChildCategories();

  IOptionCategory getOptionCategory(String id);
}
