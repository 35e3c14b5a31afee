/*
 * Stand-in for the host's build model: the definition of one compiler version (its family, tool
 * chain, version, what it supports and its option metadata), not available outside the host.
 * Reached through CodegenToolDescriptor.getDefinition().
 */
package com.ti.ccstudio.buildmodel;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.project.core.Version;

public final class CodegenToolDefinition {

  /** Option metadata of the data file: {option, value or null, severity, diagnostic}. */
  final List<String[]> optionMetadata;
  private final ISAFamily isaFamily;
  private final Version version;
  private final CodegenToolType type;
  private final String folder;
  private final Set<OutputFormat> outputFormats;
  private final Set<Endianness> endianness;
  private final boolean autoRts;

  CodegenToolDefinition(ISAFamily isaFamily, Version version, CodegenToolType type, String folder,
      Set<OutputFormat> outputFormats, Set<Endianness> endianness, boolean autoRts, List<String[]> optionMetadata) {
    this.isaFamily = isaFamily;
    this.version = version;
    this.type = type;
    this.folder = folder;
    this.outputFormats = Collections.unmodifiableSet(outputFormats);
    this.endianness = Collections.unmodifiableSet(endianness);
    this.autoRts = autoRts;
    this.optionMetadata = optionMetadata;
  }

  public CodegenToolType getType() {
    return type;
  }

  public ISAFamily getISAFamily() {
    return isaFamily;
  }

  /** The compiler version (with its tool chain). */
  public Version getVersion() {
    return version;
  }

  /** The installation folder, relative to the stand-in's installation. */
  public String getFolder() {
    return folder;
  }

  public Set<OutputFormat> getSupportedOutputFormats() {
    return outputFormats;
  }

  public Set<Endianness> getSupportedEndianness() {
    return endianness;
  }

  /** True if the compiler chooses the runtime support library itself (Device.LIB_C). */
  public boolean supportsAutoRts() {
    return autoRts;
  }

  @Override
  public String toString() {
    return isaFamily.getName() + ' ' + version.toDisplayString(true);
  }
}
