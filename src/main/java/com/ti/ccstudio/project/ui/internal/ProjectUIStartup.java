/*
 * At workbench early startup, initialises a series of singleton managers and loaders in a fixed
 * sequence. Only when startup reports a changed version, install location or workspace location
 * does it schedule a background workspace job. That job walks every workspace project and
 * validates the active build configuration of each CCS project. After a workspace move it also
 * marks all of that project's configurations for rebuild. Validation failures are logged rather
 * than stopping the loop, and progress advances by one per project whether or not it is a CCS
 * project.
 */
package com.ti.ccstudio.project.ui.internal;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.project.core.internal.build.ProjectValidator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.preferences.DynamicPreferencePageManager;
import com.ti.ccstudio.project.ui.internal.properties.DynamicPropertiesPageManager;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.GeneralProjectImportWizardValidator;
import com.ti.ccstudio.ui.CCStudioUIStartup;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;

public class ProjectUIStartup implements IStartup
{
    @Override
    public void earlyStartup()
    {
        // Initialize the import wizard validator
        GeneralProjectImportWizardValidator.INSTANCE.initialize();

        // Populate the preference pages
        DynamicPreferencePageManager.INSTANCE.initialize();

        // Populate the properties pages
        DynamicPropertiesPageManager.INSTANCE.initialize();

        // Initialize the device model loader
        DeviceModelLoader.INSTANCE.initialize(true);

        // Initialize the build model loader
        BuildModelLoader.initialize();

        // If none of the three changes is reported, no revalidation job is created at all.
        if (CCStudioUIStartup.hasCCSVersionChanged()
                || CCStudioUIStartup.hasCCSInstallLocationChanged()
                || CCStudioUIStartup.hasCCSWorkspaceLocationChanged())
        {
            // Only schedule this to run if there was a version, workspace, or
            // install location change.
            //
            // Revalidate the build configuration(s) for every CCS project
            WorkspaceJob validatorJob = new WorkspaceJob(
                    ProjectUIMessages.task_revalidatingProjects)
            {
                public IStatus runInWorkspace(IProgressMonitor monitor)
                {
                    // Process all projects
                    IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
                    // Total work equals the project count; each loop iteration reports one unit,
                    // so a workspace of 3 projects reports 3 units.
                    monitor.beginTask(ProjectUIMessages.task_revalidatingProjects,
                            projects.length);

                    try
                    {
                        for (IProject project : projects)
                        {
                            if (ProjectCoreUtils.isCCSProject(project))
                            {
                                // Only the active configuration is validated; other configurations
                                // of the project are not passed to the validator.
                                IConfiguration projectBuildConfig = ProjectCoreUtils
                                        .getActiveBuildConfiguration(project);
                                // Projects without an active configuration are skipped for both
                                // validation and rebuild marking.
                                if (projectBuildConfig != null)
                                {
                                    // Catching per project keeps one failing validation from
                                    // aborting the rest of the loop.
                                    try
                                    {
                                        ProjectValidator.validate(projectBuildConfig);
                                    }
                                    catch (CoreException e)
                                    {
                                        // Just want to capture validation
                                        // issues in workspace error log
                                        ProjectUIPlugin.log(e);
                                    }

                                    // A workspace move marks every configuration of the managed
                                    // project as needing a rebuild, not only the active one.
                                    if (CCStudioUIStartup.hasCCSWorkspaceLocationChanged())
                                    {
                                        // Mark all configurations as dirty
                                        for (IConfiguration config : projectBuildConfig
                                                .getManagedProject().getConfigurations())
                                        {
                                            config.setRebuildState(true);
                                        }
                                    }
                                }
                            }

                            // Called for every project, CCS or not, so the monitor reaches its
                            // total.
                            monitor.worked(1);
                        }
                    }
                    finally
                    {
                        // In a finally block, so the monitor is completed even if an unchecked
                        // exception ends the loop.
                        monitor.done();
                    }

                    return Status.OK_STATUS;
                }
            };
            // The workspace build rule keeps this job from running at the same time as a build or
            // any other job holding that rule.
            validatorJob.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
            validatorJob.schedule();
        }
    }
}
