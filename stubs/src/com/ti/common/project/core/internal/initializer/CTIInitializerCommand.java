/*
 * Stand-in for the host's common initializer arguments: a configuration initializer takes a
 * Map<String, Object> of arguments; these static helpers put values into it and read them back
 * (each under its own key; a null value removes the key).
 */
package com.ti.common.project.core.internal.initializer;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CTIInitializerCommand {

  public static final String ARG__OUTPUT_TYPE = "cti.outputType";
  public static final String ARG__TOOL_VERSION = "cti.toolVersion";
  public static final String ARG__TOOL_CHAIN = "cti.toolChain";
  public static final String ARG__ENDIANNESS = "cti.endianness";
  public static final String ARG__OUTPUT_FORMAT = "cti.outputFormat";
  public static final String ARG__PRODUCTS = "cti.products";
  public static final String ARG__APPEND_SETTINGS = "cti.appendSettings";

  protected CTIInitializerCommand() {
  }

  public static Map<String, Object> createArguments(OutputTypeReference outputType, Version toolVersion) {
    Map<String, Object> args = new LinkedHashMap<String, Object>();
    put(ARG__OUTPUT_TYPE, outputType, args);
    put(ARG__TOOL_VERSION, toolVersion, args);
    if (toolVersion != null && toolVersion.toolChain != null) {
      put(ARG__TOOL_CHAIN, toolVersion.toolChain, args);
    }
    return args;
  }

  protected static void put(String key, Object value, Map<String, Object> args) {
    if (args == null) {
      return;
    }
    if (value == null) {
      args.remove(key);
    } else {
      args.put(key, value);
    }
  }

  public static void setOutputType(OutputTypeReference outputType, Map<String, Object> args) {
    put(ARG__OUTPUT_TYPE, outputType, args);
  }

  public static OutputTypeReference getOutputType(Map<String, Object> args) {
    return args == null ? null : (OutputTypeReference) args.get(ARG__OUTPUT_TYPE);
  }

  public static void setCodegenToolVersion(Version version, Map<String, Object> args) {
    put(ARG__TOOL_VERSION, version, args);
  }

  public static Version getCodegenToolVersion(Map<String, Object> args) {
    return args == null ? null : (Version) args.get(ARG__TOOL_VERSION);
  }

  public static void setToolChain(ICommonTypes.ToolChain toolChain, Map<String, Object> args) {
    put(ARG__TOOL_CHAIN, toolChain, args);
  }

  /** The tool chain asked for, else the one of the compiler version asked for, else null. */
  public static ICommonTypes.ToolChain getToolChain(Map<String, Object> args) {
    if (args == null) {
      return null;
    }
    ICommonTypes.ToolChain toolChain = (ICommonTypes.ToolChain) args.get(ARG__TOOL_CHAIN);
    Version version = getCodegenToolVersion(args);
    return toolChain != null ? toolChain : version == null ? null : version.toolChain;
  }

  public static void setEndianness(ICommonTypes.Endianness endianness, Map<String, Object> args) {
    put(ARG__ENDIANNESS, endianness, args);
  }

  public static ICommonTypes.Endianness getEndianness(Map<String, Object> args) {
    return args == null ? null : (ICommonTypes.Endianness) args.get(ARG__ENDIANNESS);
  }

  public static void setOutputFormat(ICommonTypes.OutputFormat outputFormat, Map<String, Object> args) {
    put(ARG__OUTPUT_FORMAT, outputFormat, args);
  }

  public static ICommonTypes.OutputFormat getOutputFormat(Map<String, Object> args) {
    return args == null ? null : (ICommonTypes.OutputFormat) args.get(ARG__OUTPUT_FORMAT);
  }

  public static void setProducts(Set<ProductReference> products, Map<String, Object> args) {
    put(ARG__PRODUCTS, products == null ? null : new LinkedHashSet<ProductReference>(products), args);
  }

  @SuppressWarnings("unchecked")
  public static Set<ProductReference> getProducts(Map<String, Object> args) {
    return args == null ? null : (Set<ProductReference>) args.get(ARG__PRODUCTS);
  }

  /**
   * With true, the options a new setting implies are added to the configuration's options and
   * those the old settings implied are kept; with false (the default) the old ones are replaced.
   */
  public static void setAppendSettings(boolean append, Map<String, Object> args) {
    put(ARG__APPEND_SETTINGS, Boolean.valueOf(append), args);
  }

  public static boolean getAppendSettings(Map<String, Object> args) {
    return args != null && Boolean.TRUE.equals(args.get(ARG__APPEND_SETTINGS));
  }
}
