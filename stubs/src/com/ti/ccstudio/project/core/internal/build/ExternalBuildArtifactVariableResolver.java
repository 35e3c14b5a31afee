// Stand-in for the host's path variable EXTERNAL_BUILD_ARTIFACT: the location of the build artifact
// of the resource's project (its active configuration), which a linked file in the configuration
// folder points at when the artifact is written outside the project.
package com.ti.ccstudio.project.core.internal.build;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.variableresolvers.PathVariableResolver;
import org.eclipse.core.runtime.IPath;

public class ExternalBuildArtifactVariableResolver extends PathVariableResolver {

  @Override
  public String getValue(String variable, IResource resource) {
    if (resource == null || resource.getProject() == null) {
      return null;
    }
    IPath artifact = CTIProjectCoreUtils.getBuildArtifactLocation(resource.getProject());
    return artifact == null || artifact.isEmpty() ? null : artifact.toFile().toURI().toASCIIString();
  }
}
