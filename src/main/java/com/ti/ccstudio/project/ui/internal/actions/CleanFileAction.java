/*
 * Cleans the selected files on a background job. For each file it clears CDT problem markers and
 * looks up the tool of the project's default configuration that builds the file. It then deletes
 * every existing output of that tool, refreshes the folders that held those outputs, and touches
 * the source so the next build compiles it again. The selected files and the tool and output
 * lookups come from the base class. Each job takes the workspace build rule and joins the manual
 * build family. A newly running clean job cancels any other clean job in that family.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.common.core.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;

/**
 * This action cleans selected files.
 */
@SuppressWarnings("nls")
public class CleanFileAction
    extends BaseBuildFileAction
{
    /**
     * Job that cleans the selected files.
     */
    private class CleanJob
        extends Job
    {
        private CleanJob()
        {
            super(ProjectUIMessages.cleanFileAction_jobName);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // The lock is the shared Class object of CleanJob, so two clean jobs cannot interleave
            // their cancellation checks and sweeps.
            synchronized(getClass())
            {
                // A job already cancelled by a newer clean job ends here without touching any
                // file.
                if(monitor.isCanceled())
                    return Status.CANCEL_STATUS;
                // Cancel any other clean jobs in the manual build family.
                for (Job j : getJobManager().find(ResourcesPlugin.FAMILY_MANUAL_BUILD)) {
                    // Only other clean jobs are cancelled; project builds in the same family keep
                    // running.
                    if(j == this) continue;
                    if (j instanceof CleanJob)
                        j.cancel();
                }
            }
            try{
                // Each file gets one work unit through its own sub-monitor, so three selected
                // files give a task of three units.
                monitor.beginTask(getName(),
                        CleanFileAction.this.selectedBuildableFiles.size());
    
                for (IFile file : CleanFileAction.this.selectedBuildableFiles) {
                    if (monitor.isCanceled())
                        break;
                    cleanFile(file, new SubProgressMonitor(monitor, 1));
                }
    
                // Cancellation during the loop stops it before the next file and is reported as
                // CANCEL rather than OK.
                if (monitor.isCanceled())
                    return Status.CANCEL_STATUS;

            } 
            catch(OperationCanceledException e)
            {
                // Cancellation raised from deeper in the clean is reported as CANCEL, not as an
                // error.
                return Status.CANCEL_STATUS;
            }
            finally {
                monitor.done();
            }
            
            return Status.OK_STATUS;
        }

        @Override
        public boolean belongsTo(Object family)
        {
            if(ResourcesPlugin.FAMILY_MANUAL_BUILD == family)
            {
                // Clean jobs belong to the manual build family.
                return true;
            }
            return false;
        }
    }

    /**
     * Schedules a job that cleans the selected files.
     */
    public void run(IAction action) {
        Job j = new CleanJob();
        // The workspace build rule keeps the clean from running at the same time as a workspace
        // build.
        j.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
        j.schedule();
    }

    /**
     * Deletes the outputs of the specified file.
     * 
     * @param file
     *            is the file to clean.
     * @param monitor
     *            is the progress monitor.
     */
    private void cleanFile(IFile file, IProgressMonitor monitor)
    {
        monitor.beginTask(
                NLS.bind(ProjectUIMessages.cleanFileAction_task_cleaningFile,
                        file.getProjectRelativePath()), 1);

        // Remove any outstanding errors from the selected file.
        removeAllMarkers(file);

        try {
            IProject project = file.getProject();
            // Each early return below still reaches the finally block, so the file's work unit is
            // always marked done.
            if (!project.exists())
                return;

            IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(
                    project);
            if (info == null)
                return;

            // The default configuration decides the tool and working directory, whatever
            // configuration is otherwise selected.
            IConfiguration configuration = info.getDefaultConfiguration();

            // Find the tool that compiles the file.
            ITool tool = findToolThatBuildsFile(file, configuration);
            // A file that no tool builds has no outputs, and nothing is written to the console for
            // it.
            if (tool == null)
                return;

            // Find the working directory.
            IPath workingDirectoryPath = project.getLocation()
                    .append(info.getConfigurationName()).addTrailingSeparator();

            // Find the file outputs (all output types).
            Set<IPath> outputFilePaths = findOutputFilePaths(file,
                    workingDirectoryPath, tool, configuration, IncrementalProjectBuilder.CLEAN_BUILD);
            if (outputFilePaths.isEmpty())
                return;

            // Console output appears only when at least one output path was found.
            IConsole console = CCorePlugin.getDefault().getConsole();
            console.start(project);

            ConsoleOutputStream cos = null;
            try {
                cos = console.getOutputStream();
                cos.write(NLS.bind(
                        ProjectUIMessages.cleanFileAction_console_cleaningFile,
                        file.getProjectRelativePath()).getBytes());

                // Remove all the outputs of the file.
                for (IPath outputFilePath : outputFilePaths) {
                    IPath outputFileAbsolutePath = outputFilePath;
                    // Relative outputs are resolved against the working directory. With the
                    // project at /ws/app, configuration Debug and output obj/main.o, the file
                    // deleted is /ws/app/Debug/obj/main.o.
                    if (!outputFileAbsolutePath.isAbsolute()) {
                        outputFileAbsolutePath = workingDirectoryPath
                                .append(outputFilePath);
                    }

                    File outputFile = outputFileAbsolutePath.toFile();
                    // Outputs that are already gone are skipped silently, with no console line.
                    if (outputFile.exists()) {
                        cos.write(NLS.bind(
                                ProjectUIMessages.cleanFileAction_console_deletingOutputFile,
                                outputFilePath).getBytes());

                        FileUtil.delete(outputFile);

                        // Refresh resources
                        IContainer[] containers = ResourcesPlugin
                                .getWorkspace()
                                .getRoot()
                                .findContainersForLocationURI(outputFile
                                        .getParentFile().toURI());
                        
                        // One folder location can map to several workspace containers, for example
                        // through links. Each container is refreshed one level deep so the
                        // workspace sees the deletion.
                        for (IContainer c : containers)
                        {
                            c.refreshLocal(IResource.DEPTH_ONE, null);
                        }

                        // Touch the source file so that a subsequent build
                        // rebuilds it.
                        file.touch(null);
                    }
                }

                cos.write(ProjectUIMessages.cleanFileAction_console_done
                        .getBytes());
            } finally {
                // The console stream is closed even when deleting or refreshing fails; an error on
                // close is ignored.
                if (cos != null) {
                    try {
                        cos.close();
                    } catch (IOException x) {
                        // Ignore
                    }
                }
            }
        } catch (Exception x) {
            // A failure is logged for this file only, and the job goes on with the next selected
            // file.
            ProjectUIPlugin.log(x);
        } finally {
            monitor.done();
        }
    }

    /**
     * Prevent accumulation of old errors by cleaning them out before the
     * file is cleaned.
     * 
     * @param file
     *            is the file from where errors and warnings should be removed.
     */
    private void removeAllMarkers(IFile file)
    {
        try {
            // Only CDT problem markers are removed, at any depth. A CoreException is ignored so
            // the clean still goes ahead.
            IMarker[] markers = file.findMarkers("org.eclipse.cdt.core.problem",
                    true, IResource.DEPTH_INFINITE);
            if (markers != null)
                file.getWorkspace().deleteMarkers(markers);
        } catch (CoreException x) {
            // Ignore
        }
    }
}
