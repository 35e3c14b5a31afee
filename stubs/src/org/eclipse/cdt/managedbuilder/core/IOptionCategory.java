// Stand-in for CDT's managed-build model: an option category (a tool is its own top category).
package org.eclipse.cdt.managedbuilder.core;

public interface IOptionCategory extends IBuildObject {
  IOptionCategory[] getChildCategories();

  IOptionCategory getOwner();

  IHoldsOptions getOptionHolder();

  /** Pairs {holder, option} of the options of this category visible in the configuration's tools. */
  Object[][] getOptions(IConfiguration configuration);

  /** Pairs {holder, option} of the options of this category in the tools of the resource info. */
  Object[][] getOptions(IResourceInfo resInfo);

  /** Pairs {holder, option} of the options of this category in optHolder (or in all tools of resInfo). */
  Object[][] getOptions(IResourceInfo resInfo, IHoldsOptions optHolder);
}
