/*
 * Stand-in for the host's property node: a node of the Properties dialog's page tree that the host
 * adds at run time (not from plugin.xml). The dialog shows the page's title; getLabel() is the key
 * that orders sibling nodes (the dialog's tree sorts comparable contributions by priority, then
 * label). A node records its parent; adding it to the parent is the caller's job.
 */
package com.ti.common.project.ui.internal.properties;

import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.ui.model.IComparableContribution;

public class BasePropertyNode extends PreferenceNode implements IComparableContribution {

  /** Separator of the ids in {@link #getPath()}, the one the Properties dialog's manager uses. */
  public static final char PATH_SEPARATOR = '/';

  private final BasePropertyNode parent;

  private boolean enabled = true;

  /** A root node. */
  public BasePropertyNode(String id) {
    this(id, null);
  }

  /** A node under the parent (null for a root node). */
  public BasePropertyNode(String id, BasePropertyNode parent) {
    super(id);
    this.parent = parent;
  }

  /** The parent node, null for a root node. */
  public BasePropertyNode getParent() {
    return parent;
  }

  /** The ids from the root node down to this node, joined by '/': the path PreferenceManager.find takes. */
  public String getPath() {
    return parent == null ? getId() : parent.getPath() + PATH_SEPARATOR + getId();
  }

  /** The sort key among the sibling nodes; by default the displayed label. */
  @Override
  public String getLabel() {
    return getLabelText();
  }

  @Override
  public int getPriority() {
    return PRIORITY_DEFAULT;
  }

  @Override
  public <T> T getAdapter(Class<T> adapter) {
    if (adapter.isInstance(this)) {
      return adapter.cast(this);
    }
    return null;
  }

  /** Enables or disables the node; subclasses show the state (e.g. in the page title). */
  public void enable(boolean doEnable) {
    enabled = doEnable;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
