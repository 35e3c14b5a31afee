/*
 * Stand-in for CDT's tool-list element (org.eclipse.cdt.managedbuilder.ui): a tool, or an option
 * category of an option holder, as selected for the tool-settings store.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ITool;

public class ToolListElement {
  private final ITool tool;
  private final IHoldsOptions optionHolder;
  private final IOptionCategory optionCategory;

  /** A tool (its options are held by the tool itself). */
  public ToolListElement(ITool tool) {
    this.tool = tool;
    this.optionHolder = null;
    this.optionCategory = null;
  }

  /** An option category of an option holder. */
  public ToolListElement(IHoldsOptions optionHolder, IOptionCategory optionCategory) {
    this.tool = optionHolder instanceof ITool ? (ITool) optionHolder : null;
    this.optionHolder = optionHolder;
    this.optionCategory = optionCategory;
  }

  public ITool getTool() {
    return tool;
  }

  /** The option holder, or null for an element made from a tool alone. */
  public IHoldsOptions getHoldOptions() {
    return optionHolder;
  }

  public IOptionCategory getOptionCategory() {
    return optionCategory;
  }
}
