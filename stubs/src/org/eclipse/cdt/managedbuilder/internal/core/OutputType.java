// Stand-in for CDT's managed-build model: an output type defined by a tool of the build definitions; its
// name provider is the class the definitions name, created once.
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.internal.core.StubLog;

public class OutputType extends ToolIOType<OutputType> implements IOutputType {
  List<String> outputs;
  List<String> outputNames;
  String outputPrefix;
  String primaryInputTypeId;
  Boolean primaryOutput;
  String nameProviderClass;
  private IManagedOutputNameProvider nameProvider;
  private boolean nameProviderTried;

  OutputType(Tool parent, String id, String name, OutputType superClass) {
    super(parent, id, name, superClass);
  }

  @Override
  public IOutputType getSuperClass() {
    return superClass;
  }

  @Override
  public IInputType getPrimaryInputType() {
    for (OutputType t = this; t != null; t = t.superClass) {
      if (t.primaryInputTypeId != null) {
        return parent.findInputType(t.primaryInputTypeId);
      }
    }
    return null;
  }

  @Override
  public String[] getOutputExtensions(ITool tool) {
    // This stub reads only the outputs lists up the superclass chain and ignores the tool
    // argument; CDT's OutputType also takes extensions from an output content type when the
    // definitions give one.
    for (OutputType t = this; t != null; t = t.superClass) {
      if (t.outputs != null) {
        return t.outputs.toArray(new String[0]);
      }
    }
    return new String[0];
  }

  @Override
  public boolean isOutputExtension(ITool tool, String ext) {
    for (String s : getOutputExtensions(tool)) {
      if (s.equals(ext)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String[] getOutputNames() {
    for (OutputType t = this; t != null; t = t.superClass) {
      if (t.outputNames != null) {
        return t.outputNames.toArray(new String[0]);
      }
    }
    return null;
  }

  @Override
  public String getOutputPrefix() {
    for (OutputType t = this; t != null; t = t.superClass) {
      if (t.outputPrefix != null) {
        return t.outputPrefix;
      }
    }
    return "";
  }

  @Override
  public boolean getPrimaryOutput() {
    for (OutputType t = this; t != null; t = t.superClass) {
      if (t.primaryOutput != null) {
        return t.primaryOutput;
      }
    }
    return false;
  }

  @Override
  public synchronized IManagedOutputNameProvider getNameProvider() {
    if (nameProviderClass == null) {
      return superClass != null ? superClass.getNameProvider() : null;
    }
    if (!nameProviderTried) {
      nameProviderTried = true;
      try {
        // This stub loads the class by name with its own class loader and no-argument constructor,
        // while CDT creates the provider as an executable extension of the definition's plug-in;
        // here a failure is logged once, and later calls return null without trying again.
        Class<?> c = OutputType.class.getClassLoader().loadClass(nameProviderClass);
        nameProvider = (IManagedOutputNameProvider) c.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
        StubLog.error("Cannot create the output name provider " + nameProviderClass + " of " + id, e);
      }
    }
    return nameProvider;
  }
}
