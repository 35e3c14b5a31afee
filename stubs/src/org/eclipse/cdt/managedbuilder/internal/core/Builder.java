// Stand-in for CDT's managed-build model: the builder settings of a configuration (stop on error,
// parallel build, which builds run, build folder), persisted with the configuration.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuilder;

/**
 * Each setter stores its value and marks the owning configuration dirty, while copyFrom copies
 * every field without doing so. On write, the build path and the parallel job count are
 * normalized. Build-target attributes that are unset and have no default fall back to clean or
 * all.
 */
public class Builder implements IBuilder {
  public static final String ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";
  public static final String DEFAULT_BUILD_PATH = "${ProjDirPath}/${ConfigName}";

  final Configuration config;
  boolean stopOnError;
  boolean parallelBuildOn;
  /** -1 optimal, Integer.MAX_VALUE unlimited, else the job count. */
  int parallelizationNum = -1;
  final java.util.Map<String, String> attributes = new java.util.LinkedHashMap<String, String>();
  boolean autoBuildEnable;
  boolean incrementalBuildEnable = true;
  boolean cleanBuildEnable = true;
  String buildPath;

  Builder(Configuration config) {
    this.config = config;
  }

  void copyFrom(Builder b) {
    stopOnError = b.stopOnError;
    parallelBuildOn = b.parallelBuildOn;
    parallelizationNum = b.parallelizationNum;
    autoBuildEnable = b.autoBuildEnable;
    incrementalBuildEnable = b.incrementalBuildEnable;
    cleanBuildEnable = b.cleanBuildEnable;
    buildPath = b.buildPath;
    attributes.clear();
    attributes.putAll(b.attributes);
  }

  private void changed() {
    config.setDirty(true);
  }

  @Override
  public String getId() {
    return ID + "." + config.getId();
  }

  @Override
  public String getName() {
    return "Managed builder";
  }

  @Override
  public boolean isStopOnError() {
    return stopOnError;
  }

  @Override
  public void setStopOnError(boolean on) {
    stopOnError = on;
    changed();
  }

  @Override
  public boolean isParallelBuildOn() {
    return parallelBuildOn;
  }

  @Override
  public void setParallelBuildOn(boolean on) {
    parallelBuildOn = on;
    changed();
  }

  @Override
  public int getParallelizationNum() {
    return parallelizationNum;
  }

  @Override
  public void setParallelizationNum(int jobs) {
    parallelizationNum = jobs < 0 ? -1 : jobs == 0 ? Integer.MAX_VALUE : jobs;
    changed();
  }

  @Override
  public int getParallelizationNumAttribute() {
    return parallelizationNum;
  }

  @Override
  public org.eclipse.cdt.managedbuilder.core.IBuilder getSuperClass() {
    return null;
  }

  @Override
  public String getBuildAttribute(String name, String defaultValue) {
    String v = attributes.get(name);
    if (v != null) {
      return v;
    }
    if (defaultValue != null) {
      return defaultValue;
    }
    if (BUILD_TARGET_CLEAN.equals(name)) {
      return "clean";
    }
    if (BUILD_TARGET_AUTO.equals(name) || BUILD_TARGET_INCREMENTAL.equals(name)) {
      return "all";
    }
    return null;
  }

  @Override
  public void setBuildAttribute(String name, String value) {
    if (value == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, value);
    }
    changed();
  }

  @Override
  public boolean isAutoBuildEnable() {
    return autoBuildEnable;
  }

  @Override
  public void setAutoBuildEnable(boolean enabled) {
    autoBuildEnable = enabled;
    changed();
  }

  @Override
  public boolean isIncrementalBuildEnabled() {
    return incrementalBuildEnable;
  }

  @Override
  public void setIncrementalBuildEnable(boolean enabled) {
    incrementalBuildEnable = enabled;
    changed();
  }

  @Override
  public boolean isCleanBuildEnabled() {
    return cleanBuildEnable;
  }

  @Override
  public void setCleanBuildEnable(boolean enabled) {
    cleanBuildEnable = enabled;
    changed();
  }

  @Override
  public String getBuildPath() {
    return buildPath == null ? DEFAULT_BUILD_PATH : buildPath;
  }

  @Override
  public void setBuildPath(String path) {
    buildPath = path == null || path.isEmpty() || DEFAULT_BUILD_PATH.equals(path) ? null : path;
    changed();
  }

  /**
   * Always true in this stub, unlike CDT's builder, whose managed-build flag can be switched off.
   */
  @Override
  public boolean isManagedBuildOn() {
    return true;
  }
}
