// Stand-in for CDT's managed-build model: an input type defined by a tool of the build definitions.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Each getter walks the superClass chain and returns the first value set, else an empty array or
 * false; the tool argument is not used, and isSourceExtension matches case-sensitively.
 */
public class InputType extends ToolIOType<InputType> implements IInputType {
  List<String> sources;
  List<String> dependencyExtensions;
  Boolean primaryInput;
  Boolean multipleOfType;

  InputType(Tool parent, String id, String name, InputType superClass) {
    super(parent, id, name, superClass);
  }

  @Override
  public IInputType getSuperClass() {
    return superClass;
  }

  @Override
  public String[] getSourceExtensions(ITool tool) {
    for (InputType t = this; t != null; t = t.superClass) {
      if (t.sources != null) {
        return t.sources.toArray(new String[0]);
      }
    }
    return new String[0];
  }

  @Override
  public boolean isSourceExtension(ITool tool, String ext) {
    if (ext == null) {
      return false;
    }
    for (String s : getSourceExtensions(tool)) {
      if (s.equals(ext)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String[] getDependencyExtensions(ITool tool) {
    for (InputType t = this; t != null; t = t.superClass) {
      if (t.dependencyExtensions != null) {
        return t.dependencyExtensions.toArray(new String[0]);
      }
    }
    return new String[0];
  }

  @Override
  public boolean getPrimaryInput() {
    for (InputType t = this; t != null; t = t.superClass) {
      if (t.primaryInput != null) {
        return t.primaryInput;
      }
    }
    return false;
  }

  @Override
  public boolean getMultipleOfType() {
    for (InputType t = this; t != null; t = t.superClass) {
      if (t.multipleOfType != null) {
        return t.multipleOfType;
      }
    }
    return false;
  }
}
