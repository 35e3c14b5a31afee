// Stand-in for CDT's managed-build model: the build-behaviour settings of a configuration.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.CoreException;

public interface IBuilder extends IBuildObject {
  String BUILD_TARGET_INCREMENTAL = "org.eclipse.cdt.make.core.build.target.inc";
  String BUILD_TARGET_AUTO = "org.eclipse.cdt.make.core.build.target.auto";
  String BUILD_TARGET_CLEAN = "org.eclipse.cdt.make.core.build.target.clean";

  /** The builder this one takes its defaults from (null: the built-in defaults). */
  IBuilder getSuperClass();

  /** A build attribute (e.g. the BUILD_TARGET_* make targets: "all", "all", "clean" by default). */
  String getBuildAttribute(String name, String defaultValue);

  void setBuildAttribute(String name, String value) throws CoreException;

  boolean isStopOnError();

  void setStopOnError(boolean on) throws CoreException;

  boolean isParallelBuildOn();

  void setParallelBuildOn(boolean on) throws CoreException;

  /** The job count as set: -1 optimal (one per processor), Integer.MAX_VALUE unlimited, else the count. */
  int getParallelizationNum();

  /** -1 (or any negative): optimal; 0 or Integer.MAX_VALUE: unlimited; else the job count. */
  void setParallelizationNum(int jobs) throws CoreException;

  /** The same as getParallelizationNum(). */
  int getParallelizationNumAttribute();

  boolean isAutoBuildEnable();

  void setAutoBuildEnable(boolean enabled) throws CoreException;

  boolean isIncrementalBuildEnabled();

  void setIncrementalBuildEnable(boolean enabled) throws CoreException;

  boolean isCleanBuildEnabled();

  void setCleanBuildEnable(boolean enabled) throws CoreException;

  /** The build folder, with build variables (default "${ProjDirPath}/${ConfigName}"). */
  String getBuildPath();

  void setBuildPath(String path);

  boolean isManagedBuildOn();
}
