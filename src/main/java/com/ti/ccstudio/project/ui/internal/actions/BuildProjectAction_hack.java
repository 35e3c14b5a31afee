/*
 * Saves the selected projects' dirty editors, then schedules a background job that builds them
 * with the build type returned by getBuildType. While the job starts, a progress dialog holds the
 * UI. The job and the dialog share one lock object and three one-element arrays: a started flag,
 * an ended flag, and the job's progress monitor. The dialog waits on the lock until the build
 * callback reports a start or the job finishes. Cancelling the dialog is passed on either to the
 * running build's monitor or to the job itself. Subclasses change only getBuildType.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.internal.services.CommonUIServiceCallback;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings ("nls")
public class BuildProjectAction_hack
    extends AbstractHandler
{

    public Object execute(ExecutionEvent event)
        throws ExecutionException
    {
        // A disabled handler returns null without saving editors or scheduling anything.
        if (!isEnabled())
            return null;

        try{
            //
            // Obtain a list of the selected projects.
            //
            Set<IProject> projects = ProjectUIUtils.getSelectedProjects();
            final Set<IProject> selectedProjects;
            // Individual project configurations are used only when no whole projects are selected.
            if (!projects.isEmpty()) {
                selectedProjects = projects;
            }
            else {
                selectedProjects = ProjectUIUtils.getSelectedProjectConfigurations();
            }

            //
            // Make sure any dirty editors are saved before building.
            //
            ProjectUIUtils.saveEditors(ProjectCoreUtils.getCompleteProjectSet(selectedProjects));

            //
            // Start a job to build the specified projects.
            //
            final String buildJobSignal = new String("buildJobSignal");
            // Anonymous classes may only capture final locals, so each flag and the monitor sit in
            // a one-element array that both the job and the dialog can write. buildJobSignal above
            // is built with new String, so it is a distinct object used only as this lock, not an
            // interned literal.
            final boolean[] buildStarted = new boolean[1];
            final boolean[] buildEnded = new boolean[1];
            final IProgressMonitor[] buildMonitor = new IProgressMonitor[1];
            // The build-started event wakes the dialog so it can close without waiting for the
            // whole build.
            final CommonUIServiceCallback callback = new CommonUIServiceCallback(IStatus.WARNING) {

                @Override
                public void handleEvent(int event, Object... args) {
                    if (event == EVENT__BUILD_STARTED) {
                        synchronized ( buildJobSignal ) {
                            buildStarted[0] = true;
                            buildJobSignal.notify();
                        }
                    }
                }
            };
            Job buildJob = new Job(ProjectCoreMessages.projectBuilder_task_buildingProjects) {
                
                @Override
                protected IStatus run(IProgressMonitor monitor)
                {
                    // The monitor is stored before the build starts, so a cancelled dialog can
                    // later stop the build through it.
                    buildMonitor[0] = monitor;

                    try {
                        ProjectBuilder.ProjectBuildCommand cmd = new ProjectBuilder.ProjectBuildCommand(selectedProjects);
                        cmd.buildType = getBuildType();
                        // The callback wakes the waiting dialog when the build-started event
                        // arrives, and it collects the issues shown afterwards in the summary
                        // dialog.
                        ProjectBuilder.INSTANCE.buildProjects(cmd, callback,
                                monitor);
                    }
                    catch (Exception x) {
                        // A failed build is logged, and the job still returns OK, so the platform
                        // shows no error status for it.
                        ProjectUIPlugin.log(x);
                    }
                    finally {
                        //
                        // Notify the dialog (waiting below) that the build job
                        // is done.
                        //
                        synchronized ( buildJobSignal ) {
                            // Setting buildEnded in finally wakes the dialog even when the build
                            // throws or never fires the started event. Without it, the dialog
                            // would keep looping until the user cancels.
                            buildEnded[0] = true;
                            buildJobSignal.notify();
                        }
                    }

                    // Report any build issues in a summary dialog
                    if (!callback.issues.isEmpty()) {
                        // The job runs off the UI thread, so the summary dialog is opened
                        // asynchronously on the display thread.
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                callback.openSummaryDialog(
                                        CommonProjectUIMessages.summaryDialog_msg_projectBuild,
                                        CommonUIUtil.getActiveShell());
                            }
                        });
                    }
                    return Status.OK_STATUS;
                }
                
                @Override
                public boolean belongsTo(Object family)
                {
                    // This job belongs to the manual build family.
                    if(family == ResourcesPlugin.FAMILY_MANUAL_BUILD) {
                        return true;
                    }
                    return false;
                }
            };
            // The job is scheduled before the dialog opens. Both flags are read under the lock, so
            // a notify sent before the dialog reaches wait() is not lost.
            buildJob.schedule();
            
            // Start up a dialog that causes the operation to wait until
            // the build job has started or finished.
            IWorkbench wb = PlatformUI.getWorkbench();
            // The dialog runs forked and cancelable, which lets the user stop a build that has not
            // started yet.
            wb.getProgressService().run(true, true, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException
                {
                    monitor.beginTask(ProjectCoreMessages.projectBuilder_task_preparingForBuild, IProgressMonitor.UNKNOWN);
                    synchronized (buildJobSignal) {
                        // The one-second timeout polls for cancellation even when no notify
                        // arrives.
                        while (!buildStarted[0] && !buildEnded[0]) {
                            if (monitor.isCanceled()) {
                                break;
                            }
                            buildJobSignal.wait(1000);
                        }

                        // Cancellation reaches a running build through its published monitor; a
                        // build that has not started yet is cancelled as a job.
                        if (monitor.isCanceled() &&
                                buildMonitor[0] != null)
                        {
                            buildMonitor[0].setCanceled(true);
                        }
                        else if (monitor.isCanceled())
                        {
                            buildJob.cancel();
                        }
                    }
                }
            });
            }catch(Exception x){
                // Any failure while saving or scheduling is logged, and the handler still returns
                // null.
                ProjectUIPlugin.log(x);
            }
        
        return null;
    }
    
    // Incremental is the default; the clean and rebuild subclasses override this value only.
    protected ProjectBuilder.BuildType getBuildType()
    {
        return ProjectBuilder.BuildType.INCREMENTAL;
    }
}
