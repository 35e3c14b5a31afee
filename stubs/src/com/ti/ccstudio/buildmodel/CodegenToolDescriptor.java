/*
 * Stand-in for the host's build model: an installed compiler (code generation tools), not
 * available outside the host. Canonical instances from CodegenToolDiscoveryManager.
 */
package com.ti.ccstudio.buildmodel;

import java.util.Set;

import org.eclipse.core.runtime.IPath;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;

public final class CodegenToolDescriptor {

  private final CodegenToolDefinition definition;
  private final IPath installLocation;

  public CodegenToolDescriptor(CodegenToolDefinition definition, IPath installLocation) {
    this.definition = definition;
    this.installLocation = installLocation;
  }

  public CodegenToolDefinition getDefinition() {
    return definition;
  }

  /** The folder of the runtime support libraries. */
  public IPath getLibDirectory() {
    return installLocation.append("lib"); //$NON-NLS-1$
  }

  /** Stand-in extra: the folder of the compiler's headers. */
  public IPath getIncludeDirectory() {
    return installLocation.append("include"); //$NON-NLS-1$
  }

  /** Stand-in extra: the installation folder (the value of the CG_TOOL_ROOT build macro). */
  public IPath getInstallLocation() {
    return installLocation;
  }

  /** Stand-in extra: the compiler version (with its tool chain). */
  public Version getVersion() {
    return definition.getVersion();
  }

  /** Stand-in extra. */
  public ToolChain getToolChain() {
    return definition.getVersion().toolChain;
  }

  /** Stand-in extra. */
  public ISAFamily getISAFamily() {
    return definition.getISAFamily();
  }

  /** Stand-in extra: the output formats this compiler generates. */
  public Set<OutputFormat> getSupportedOutputFormats() {
    return definition.getSupportedOutputFormats();
  }

  /** Stand-in extra: the byte orders this compiler generates. */
  public Set<Endianness> getSupportedEndianness() {
    return definition.getSupportedEndianness();
  }

  /** Stand-in extra: true if the compiler picks the runtime support library itself. */
  public boolean supportsAutoRts() {
    return definition.supportsAutoRts();
  }

  @Override
  public String toString() {
    return definition.toString();
  }
}
