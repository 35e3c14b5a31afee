// Stand-in for CDT's managed-build model: what the input and output types of a tool share (id, name,
// the tool that defines them, the super-class chain and the build variable found along it).
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.ITool;

abstract class ToolIOType<T extends ToolIOType<T>> {
  final String id;
  final String name;
  final T superClass;
  final Tool parent;
  String buildVariable;

  ToolIOType(Tool parent, String id, String name, T superClass) {
    this.parent = parent;
    this.id = id;
    this.name = name;
    this.superClass = superClass;
  }

  boolean isKindOf(T other) {
    for (ToolIOType<T> t = this; t != null; t = t.superClass) {
      if (t == other) {
        return true;
      }
    }
    return false;
  }

  boolean isKindOf(String typeId) {
    for (ToolIOType<T> t = this; t != null; t = t.superClass) {
      if (t.id.equals(typeId)) {
        return true;
      }
    }
    return false;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    if (name == null && superClass != null) {
      return superClass.getName();
    }
    return name == null ? id : name;
  }

  public ITool getParent() {
    return parent;
  }

  public String getBuildVariable() {
    for (ToolIOType<T> t = this; t != null; t = t.superClass) {
      if (t.buildVariable != null) {
        return t.buildVariable;
      }
    }
    return "";
  }

  @Override
  public String toString() {
    return getName();
  }
}
