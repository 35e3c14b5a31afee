// Stand-in for CDT's managed-build project nature: configuring it adds the managed builder to the
// project's build spec, deconfiguring removes it.
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;

/**
 * Both methods write the description back only when the build spec changed; deconfigure keeps
 * every command except the managed builder's.
 */
public class ManagedCProjectNature extends CProjectNature {

  @Override
  public void configure() throws CoreException {
    IProject project = getProject();
    IProjectDescription d = project.getDescription();
    if (ManagedBuildManager.addBuilder(d)) {
      project.setDescription(d, null);
    }
  }

  @Override
  public void deconfigure() throws CoreException {
    IProject project = getProject();
    IProjectDescription d = project.getDescription();
    List<ICommand> cmds = new ArrayList<ICommand>();
    for (ICommand c : d.getBuildSpec()) {
      if (!ManagedBuildManager.BUILDER_ID.equals(c.getBuilderName())) {
        cmds.add(c);
      }
    }
    if (cmds.size() != d.getBuildSpec().length) {
      d.setBuildSpec(cmds.toArray(new ICommand[0]));
      project.setDescription(d, null);
    }
  }
}
