/*
 * Reacts to project events delivered through AProjectStateAdapter callbacks. After a build of a
 * CCS project it links an external build artifact into the configuration folder, can bring the
 * Problems or Advice view forward, warns about a cancelled build, and reschedules label decorator
 * updates. On creation or import it restores zoomed views and opens the project's important files.
 * When a header or SysConfig script is added it offers to extend the include path or enable the
 * SysConfig tool. Dialogs that must return an answer run through syncExec, other UI work through
 * asyncExec, and the header handler keeps a remembered answer in two fields tied to one resource
 * change event.
 */
package com.ti.ccstudio.project.ui.internal;

import com.ti.ccstudio.project.core.internal.build.CCSBuildRunner;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.navigator.CRCLabelDecorator;
import com.ti.ccstudio.project.ui.internal.navigator.GenericLabelDecorator;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.common.core.XTIPath;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIPreferences;
import com.ti.common.ui.util.CommonUIUtil;

import java.net.URI;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * This adapter manages supplementary actions that need to happen when certain project state
 * changes occur.
 */
public class ProjectStateListener extends AProjectStateAdapter {

    /** Workspace (global) preference used to suppress the build cancel warning */
    private static final String PREF__HIDE_BUILD_CANCEL_WARNING = "HIDE_BUILD_CANCEL_WARNING";

    /**
     * Steps run in a fixed order: artifact link upkeep, touch after clean, marker views, cancel
     * warning, then decorator refresh.
     */
    @Override
    public void onProjectBuild_Post(ICProjectDescription projectDescription, int buildKind)
            throws CoreException {
        // Without a running workbench the method returns before any step, including the artifact
        // linking.
        if (!PlatformUI.isWorkbenchRunning()) { return; }

        IProject project = projectDescription.getProject();
        if (!ProjectCoreUtils.isCCSProject(project)) { return; }

        // A null or empty path skips all artifact linking.
        IPath buildArtifactPath = CTIProjectCoreUtils.getBuildArtifactLocation(project);

        // Ensure that the build artifact is part of the project if it is located elsewhere
        if (buildArtifactPath != null && !buildArtifactPath.isEmpty()) {
            ICConfigurationDescription activeConfiguration = projectDescription
                    .getActiveConfiguration();
            // Links made here point at this stub raw location, so the restore branch can recognise
            // its own links and delete only those.
            IPath buildArtifactStub = new Path("EXTERNAL_BUILD_ARTIFACT");
            // The link lives in the folder named after the active configuration, e.g.
            // configuration "Debug" and artifact "app.out" give Debug/app.out.
            IFolder buildDirectoryFolder = project.getFolder(activeConfiguration.getName());
            IFile buildArtifactFile = buildDirectoryFolder.getFile(buildArtifactPath.lastSegment());

            // The artifact lies outside the project location, e.g. a project at /ws/p with an
            // artifact at /out/app.out, so a link is needed.
            if (!project.getLocation().isPrefixOf(buildArtifactPath)) {
                // A link is made only if the artifact exists on disk and the resource is either
                // absent or a plain unlinked file; REPLACE lets the link overwrite that file.
                if (buildArtifactPath.toFile().exists()
                        && ((!buildArtifactFile.exists()) || (!buildArtifactFile.isLinked()))) {
                    buildArtifactFile.createLink(buildArtifactStub,
                            IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, null);
                    // Marked derived so the link is treated as build output.
                    buildArtifactFile.setDerived(true, null);

                }
            }
            else {
                /*
                 * Restore the project to a normal state
                 */
                if ((buildArtifactFile.isLinked())
                        && buildArtifactStub.equals(buildArtifactFile.getRawLocation())) {
                    // The artifact is now inside the project, so a stub link left from an earlier
                    // build is removed; real files or other links fail the check and stay.
                    buildArtifactFile.delete(true, null);

                }
            }
            // Refreshes one level so the folder's children reflect the created or deleted link.
            buildDirectoryFolder.refreshLocal(IResource.DEPTH_ONE, null);
        }

        // Touch the project after a clean build
        if (buildKind == IncrementalProjectBuilder.CLEAN_BUILD) {
            // Touching produces a resource change for the project after a clean.
            project.touch(null);
        }

        // True for any build except clean, and for auto builds only when workspace auto-building
        // is on; e.g. a manual incremental build passes, an auto build with auto-building off does
        // not.
        if (buildKind != IncrementalProjectBuilder.CLEAN_BUILD
                && (buildKind != IncrementalProjectBuilder.AUTO_BUILD || ResourcesPlugin
                        .getWorkspace().isAutoBuilding())) {

            // Highest severity among problem markers and their subtypes anywhere in the project,
            // or -1 when there are none.
            int max = project.findMaxProblemSeverity(IMarker.PROBLEM, true,
                    IResource.DEPTH_INFINITE);

            if (max >= IMarker.SEVERITY_WARNING) {
                // Warnings or errors bring the Problems view forward.
                showMarkersView(IPageLayout.ID_PROBLEM_VIEW, max, project);
            }

            // Look for advice under the project.
            for (IMarker m : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
                // Info-severity problem markers count as advice; one is enough, hence the break.
                // Because the overall max is passed, showMarkersView fronts the Advice view only
                // when max is exactly info.
                if (Integer.valueOf(IMarker.SEVERITY_INFO).equals(
                        m.getAttribute(IMarker.SEVERITY))) {
                    showMarkersView("com.ti.ccstudio.project.ui.views.AdviceView", max, project);
                    break;
                }
            }
        }

        // Only incremental and full builds of the project recorded as last cancelled produce the
        // warning.
        if (project.equals(CCSBuildRunner.wasLastBuildCancelled)
                && (buildKind == IncrementalProjectBuilder.INCREMENTAL_BUILD || buildKind == IncrementalProjectBuilder.FULL_BUILD)) {
            // Queued on the UI thread, so the build callback returns without waiting for the
            // dialog.
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    /*
                     * Hey - let's check to see if the user has asked us not to show this prompt in
                     * the past.
                     */
                    IPreferenceStore ps = ProjectUIPlugin.getDefault().getPreferenceStore();
                    // Set by the dialog's toggle on an earlier run; when true, nothing is shown.
                    boolean doHide = ps.getBoolean(PREF__HIDE_BUILD_CANCEL_WARNING);
                    if (doHide) { return; }

                    // doHide is false at this point, so the toggle starts unchecked; its state
                    // after the dialog closes becomes the stored preference.
                    doHide = MessageDialogWithToggle.openWarning(CommonUIUtil.getActiveShell(),
                            ProjectUIMessages.MessageBox_warningTitle, NLS.bind(
                                    ProjectUIMessages.projectStateListener_msg_buildCancelled,
                                    project.getName()), ProjectUIMessages.MessageBox_doNotShowAgain,
                            doHide, null, null).getToggleState();
                    ps.setValue(PREF__HIDE_BUILD_CANCEL_WARNING, doHide);
                }
            });
        }

        // Decorators are refreshed for every non-auto build, clean builds included.
        if (buildKind != IncrementalProjectBuilder.AUTO_BUILD) {
            GenericLabelDecorator.scheduleUpdateJob(project);
            CRCLabelDecorator.scheduleUpdateJob(project);
        }
    }

    @Override
    public void onProjectCreated(ICProjectDescription project) throws CoreException {
        // zoomOut only queues its work, so openImportantFiles runs before the views are restored.
        zoomOut();
        ProjectUIUtils.openImportantFiles(project.getProject());
    }

    @Override
    public void onProjectImported(ICProjectDescription project) throws CoreException {
        // Same sequence as project creation.
        zoomOut();
        ProjectUIUtils.openImportantFiles(project.getProject());
    }

    @Override
    public void onResourceAdded(IResource resource, IProject project,
            IResourceChangeEvent eventDelta) throws CoreException {
        // Folders and projects are ignored.
        if (resource.getType() != IResource.FILE) { return; }

        IFile file = (IFile) resource;

        // The content type is matched on the file name alone: C or C++ headers go to the
        // include-path check, SysConfig scripts to the tool check, and other files are ignored.
        if (CommonCorePlugin.isFileOfContentType(file.getName(),
                "org.eclipse.cdt.core.cHeader")
                || CommonCorePlugin.isFileOfContentType(file.getName(),
                        "org.eclipse.cdt.core.cxxHeader")) {
            handleFileAdded_H(file, project, eventDelta);
        }
        else if (CommonCorePlugin.isFileOfContentType(file.getName(),
                "com.ti.common.core.sysConfigScript")) {
            handleFileAdded_SYSCONFIG(file, project, eventDelta);
        }
    }

    // The user's remembered answer is kept only for the duration of a single resource change event
    private IResourceChangeEvent handleFileAdded_H__currentEvent;
    /**
     * Null means there is no remembered answer; it is set only when the dialog's toggle is
     * checked.
     */
    private Boolean handleFileAdded_H__cachedResponse;

    private void handleFileAdded_H(IFile file, IProject project, IResourceChangeEvent eventDelta)
            throws CoreException {
        // Compared by identity: a new event object starts a new batch and clears the remembered
        // answer, so several headers added in one event prompt at most once when the toggle is
        // checked.
        if (eventDelta != handleFileAdded_H__currentEvent) {
            handleFileAdded_H__currentEvent = eventDelta;
            handleFileAdded_H__cachedResponse = null;
        }

        // Projects without a managed build are left alone.
        IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
        if (mProject == null) { return; }

        OutputType type = CTIProjectCoreUtils.getOutputType(project);

        // Only linked headers in projects whose output type is an executable or one of its
        // subtypes are considered.
        if (type.isSubTypeOf(OutputType.EXECUTABLE) && file.isLinked()) {
            // The raw location may be relative to a path variable rather than absolute.
            URI rawLocationURI = file.getRawLocationURI();

            // Get the user-editable raw location on disk
            String rawLocationString = project.getPathVariableManager()
                    .convertToUserEditableFormat(
                            Path.fromOSString(rawLocationURI.getPath()).toOSString(), true);

            // For relative locations, turn the leading path variable into a macro reference
            if (!rawLocationURI.isAbsolute()) {
                // The OS's separator ends the leading variable. For example, "PROJECT_LOC\inc\a.h"
                // becomes createMacroRef("PROJECT_LOC") followed by "\inc\a.h". Without a
                // separator the string is left unchanged.
                int i_separator = rawLocationString.indexOf(java.io.File.separatorChar);
                if (i_separator != -1) {
                    rawLocationString = CTIProjectCoreUtils.createMacroRef(rawLocationString
                            .substring(0, i_separator)) + rawLocationString.substring(i_separator);
                }
            }

            // Get the path for the parent folder
            IPath rawLocation = XTIPath.fromOSString(rawLocationString);
            // The header's parent folder becomes the include entry, e.g. ".../inc/a.h" gives
            // ".../inc".
            String includePathEntry = rawLocation.removeLastSegments(1).toString();

            boolean projectModificationNeeded = false;

            // The prompt is needed if any configuration's compiler include option lacks the entry.
            // Configurations without a compiler tool or include option are skipped, and values are
            // unquoted so quoted entries still match.
            for (IConfiguration configuration : mProject.getConfigurations()) {
                ITool compiler = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
                if (compiler == null) {
                    continue;
                }

                IOption opt_includePath = ProjectCoreUtils.getIncludePathOption(compiler);
                if (opt_includePath != null) {
                    @SuppressWarnings("unchecked")
                    List<String> value = CTIProjectCoreUtils.unquote((List<String>) opt_includePath
                            .getValue());
                    if (!value.contains(includePathEntry)) {
                        projectModificationNeeded = true;
                        break;
                    }
                }
            }

            if (projectModificationNeeded) {
                final boolean[] response = new boolean[1];

                // A remembered answer for this event is reused without showing the dialog.
                if (handleFileAdded_H__cachedResponse != null) {
                    response[0] = handleFileAdded_H__cachedResponse;
                }
                else {
                    // syncExec blocks this thread until the user answers; the one-element array
                    // lets the inner class hand back the result.
                    Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialogWithToggle d = MessageDialogWithToggle.openYesNoQuestion(
                                    CommonUIUtil.getActiveShell(),
                                    ProjectUIMessages.projectStateListener_adjustIncludePath_title, NLS
                                            .bind(ProjectUIMessages.projectStateListener_adjustIncludePath_message,
                                                    file.getName(), project.getName()),
                                    ProjectUIMessages.projectStateListener_adjustIncludePath_toggleMessage,
                                    false, null, null);
                            // Only Yes counts as agreement; No or closing the dialog gives false.
                            response[0] = (d.getReturnCode() == IDialogConstants.YES_ID);

                            // With the toggle checked, either answer, yes or no, is remembered for
                            // the rest of the event.
                            if (d.getToggleState()) {
                                handleFileAdded_H__cachedResponse = response[0];
                            }
                        }
                    });
                }

                if (response[0]) {
                    ProjectModifier.CCSProjectModificationCommand cmd = new ProjectModifier.CCSProjectModificationCommand(project);
                    // Adds a quoted -I option for the folder through a project modification
                    // command.
                    cmd.setCompilerBuildOptions("-I" + CTIProjectCoreUtils.quote(includePathEntry));
                    ProjectModifier.INSTANCE.modifyCCSProject(cmd, null);
                    return;
                }
            }
        }
    }

    /**
     * Asks to enable the SysConfig tool when any configuration's toolchain lacks it. Unlike the
     * header case no answer is remembered, so each added script can prompt.
     */
    private void handleFileAdded_SYSCONFIG(IFile file, IProject project,
            IResourceChangeEvent eventDelta) throws CoreException {
        IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
        if (mProject == null) { return; }

        boolean toolEnablementNeeded = false;

        for (IConfiguration configuration : mProject.getConfigurations()) {
            ITool sysConfigTool = CTIProjectCoreUtils.getSysConfigTool(configuration
                    .getToolChain());
            // One configuration without the tool is enough to ask.
            if (sysConfigTool == null) {
                toolEnablementNeeded = true;
                break;
            }
        }

        if (toolEnablementNeeded) {
            final boolean[] response = new boolean[1];

            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    // The tool's display name is read from its build definition for the dialog
                    // title and message.
                    String toolName = ManagedBuildManager.getExtensionTool(
                            "com.ti.ccstudio.buildDefinitions.baseSysConfigTool").getName();
                    response[0] = MessageDialog.openQuestion(CommonUIUtil.getActiveShell(), NLS
                            .bind(ProjectUIMessages.projectStateListener_enableTool_title, toolName),
                            NLS.bind(ProjectUIMessages.projectStateListener_enableTool_message,
                                    new Object[] { file.getName(), project.getName(), toolName }));
                }
            });

            if (response[0]) {
                ProjectModifier.CCSProjectModificationCommand cmd = new ProjectModifier.CCSProjectModificationCommand(project);
                // Only the SysConfig enablement flag is set on this command.
                cmd.enableSysConfigTool = true;
                ProjectModifier.INSTANCE.modifyCCSProject(cmd, null);

                // After enabling, each configuration refreshes its product macro imports, using
                // the configurations read before the modification.
                for (IConfiguration configuration : mProject.getConfigurations()) {
                    new CCSConfigurationSettings(configuration).refreshProductMacroImports();
                }
            }
        }
    }

    /**
     * Show the given marker view.
     *
     * @param markersViewId
     * @param maxProblemSeverity
     * @param project
     */
    private void showMarkersView(final String markersViewId, final int maxProblemSeverity,
            final IProject project) {
        // When the auto-show preference is off, nothing is scheduled.
        if (!CommonProjectUIPreferences.getAutoShowProblemsView()) { return; }

        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (window == null) { return; }

                IWorkbenchPage page = window.getActivePage();
                if (page == null) { return; }
                // Views are changed only in the perspective with this ID.
                if (!"com.ti.ccstudio.TICPerspective".equals(page.getPerspective().getId())) { return; }

                try {
                    // Captured before showView, which can activate the new view, so focus can be
                    // handed back afterwards.
                    IWorkbenchPart activePart = page.getActivePart();

                    // Each lookup returns null when that view is not open on the page.
                    IViewPart problemsView = page.findView(IPageLayout.ID_PROBLEM_VIEW);
                    IViewPart adviceView = page.findView("com.ti.ccstudio.project.ui.views.AdviceView");
                    IViewPart markersView = page.findView(markersViewId);

                    if (markersView == null) markersView = page.showView(markersViewId);

                    // Warnings or errors bring the Problems view to the top; if the Advice view
                    // had focus, focus moves to Problems instead.
                    if (maxProblemSeverity >= IMarker.SEVERITY_WARNING) {
                        if (!page.isPartVisible(problemsView)) {
                            page.bringToTop(problemsView);
                            if (activePart == adviceView) {
                                activePart = problemsView;
                            }
                        }
                    }
                    else if (maxProblemSeverity == IMarker.SEVERITY_INFO) {
                        if (!page.isPartVisible(adviceView)) {
                            page.bringToTop(adviceView);
                            if (activePart == problemsView) {
                                activePart = adviceView;
                            }
                        }
                    }

                    // The earlier part is reactivated unless it is one of the two marker views and
                    // now hidden, e.g. an active editor gets focus back.
                    if ((activePart != problemsView && activePart != adviceView)
                            || page.isPartVisible(activePart)) {
                        page.activate(activePart);
                    }
                }
                catch (PartInitException pie) {
                    // A view that fails to open is logged, not rethrown.
                    ProjectUIPlugin.log(pie);
                }
            }
        });
    }

    /**
     * Restore all views to their normal state
     */
    private void zoomOut() {
        // Runs asynchronously on the UI thread; callers do not wait for views to be restored.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    IWorkbenchWindow window = PlatformUI.getWorkbench()
                            .getActiveWorkbenchWindow();
                    // With no active window the first workbench window is used, if any exists.
                    if (window == null) {
                        IWorkbenchWindow[] windows = PlatformUI.getWorkbench()
                                .getWorkbenchWindows();
                        if ((windows != null) && (windows.length > 0)) {
                            window = windows[0];
                        }
                    }

                    if (window != null) {
                        IWorkbenchPage page = window.getActivePage();
                        if (page != null) {
                            // Setting every view on the active page to the restored state undoes
                            // any maximized view.
                            for (IViewReference ref : page.getViewReferences()) {
                                //
                                // Restore the view -- this undoes any zoom
                                //
                                page.setPartState(ref, IWorkbenchPage.STATE_RESTORED);
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // Ignore any errors -- we don't really care if we can't do
                    // this
                }
            }
        });
    }

    @Override
    public void onProjectLoaded(ICProjectDescription projectDescription) throws CoreException {
        IProject project = projectDescription.getProject();

        // Decorators are scheduled for each loaded project, with no CCS project check here.
        GenericLabelDecorator.scheduleUpdateJob(project);
        CRCLabelDecorator.scheduleUpdateJob(project);
    }

}
