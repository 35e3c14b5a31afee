/*
 * Stand-in for the host's build model: the kind of a compiler (one per tool chain) with its file
 * conventions, not available outside the host. Reached through
 * CodegenToolDescriptor.getDefinition().getType().
 */
package com.ti.ccstudio.buildmodel;

import com.ti.common.core.ICommonTypes.ToolChain;

public final class CodegenToolType {

  private final ToolChain toolChain;
  private final String[] linkerCommandFileExtensions;
  private final String staticLibraryExtension;
  private final String objectExtension;
  private final String executableExtension;

  CodegenToolType(ToolChain toolChain, String[] linkerCommandFileExtensions, String staticLibraryExtension,
      String objectExtension, String executableExtension) {
    this.toolChain = toolChain;
    this.linkerCommandFileExtensions = linkerCommandFileExtensions;
    this.staticLibraryExtension = staticLibraryExtension;
    this.objectExtension = objectExtension;
    this.executableExtension = executableExtension;
  }

  public ToolChain getToolChain() {
    return toolChain;
  }

  /** The extensions (without dot) of linker command files; the first is the default. */
  public String[] getDefaultLinkerCommandFileExtensions() {
    return linkerCommandFileExtensions.clone();
  }

  /** The extension (without dot) of static libraries. */
  public String getDefaultStaticLibraryExtension() {
    return staticLibraryExtension;
  }

  /** Stand-in extra: the extension (without dot) of object files. */
  public String getDefaultObjectExtension() {
    return objectExtension;
  }

  /** Stand-in extra: the extension (without dot) of executables. */
  public String getDefaultExecutableExtension() {
    return executableExtension;
  }

  /** The type of a tool chain, or null. */
  public static CodegenToolType getInstance(ToolChain toolChain) {
    return BuildModelLoader.INSTANCE.model().types.get(toolChain);
  }

  @Override
  public String toString() {
    return toolChain.name();
  }
}
