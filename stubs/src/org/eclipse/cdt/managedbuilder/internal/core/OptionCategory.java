// Stand-in for CDT's managed-build model: an option category defined by a tool of the build definitions.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;

public class OptionCategory implements IOptionCategory {
  final String id;
  final String name;
  final Tool holder;
  final IOptionCategory owner;
  final List<OptionCategory> children = new ArrayList<OptionCategory>();

  OptionCategory(String id, String name, Tool holder, IOptionCategory owner) {
    this.id = id;
    this.name = name;
    this.holder = holder;
    this.owner = owner;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public IOptionCategory[] getChildCategories() {
    return children.toArray(new IOptionCategory[0]);
  }

  @Override
  public IOptionCategory getOwner() {
    return owner;
  }

  @Override
  public IHoldsOptions getOptionHolder() {
    return holder;
  }

  @Override
  public Object[][] getOptions(IConfiguration configuration) {
    List<Object[]> result = new ArrayList<Object[]>();
    for (ITool tool : configuration.getTools()) {
      collect(this, tool, result);
    }
    return result.toArray(new Object[0][]);
  }

  @Override
  public Object[][] getOptions(IResourceInfo resInfo) {
    return getOptions(resInfo, null);
  }

  @Override
  public Object[][] getOptions(IResourceInfo resInfo, IHoldsOptions optHolder) {
    List<Object[]> result = new ArrayList<Object[]>();
    if (optHolder != null) {
      collect(this, optHolder, result);
    } else if (resInfo != null) {
      for (ITool tool : resInfo.getTools()) {
        collect(this, tool, result);
      }
    }
    return result.toArray(new Object[0][]);
  }

  /** Adds {holder, option} for the holder's options that belong to the category. */
  static void collect(IOptionCategory category, IHoldsOptions holder, List<Object[]> result) {
    for (IOption option : holder.getOptions()) {
      if (belongsTo(option, category)) {
        result.add(new Object[] { holder, option });
      }
    }
  }

  /** True when the option's category is the category; a tool as top category stands for its whole chain. */
  static boolean belongsTo(IOption option, IOptionCategory category) {
    IOptionCategory c = option.getCategory();
    if (c == category) {
      return true;
    }
    if (c instanceof Tool && category instanceof Tool) {
      return ((Tool) category).isKindOf((Tool) c) || ((Tool) c).isKindOf((Tool) category);
    }
    return false;
  }

  @Override
  public String toString() {
    return name;
  }
}
