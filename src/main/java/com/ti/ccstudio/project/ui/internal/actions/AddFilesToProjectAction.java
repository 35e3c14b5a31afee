/*
 * Menu action that lets the user pick files from the file system and add them to a selected
 * workspace folder or project, either as links or as copies. selectionChanged records the target
 * container and enables the action only for a single adaptable selection in an accessible project.
 * run opens a native multi-select file dialog, asks through ImportTypeDialog whether to link or
 * copy, and carries out that choice. Files whose names already exist in the container are skipped
 * and listed in an information dialog. The folder last used for a copy is kept in a static field
 * so later file dialogs open there.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.ide.dialogs.ImportTypeDialog;
import org.eclipse.ui.wizards.datatransfer.FileSystemStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;

public class AddFilesToProjectAction extends BaseProjectAction
{
    /**
     * First character of the platform file separator, used to join the dialog folder with each
     * selected name when building link targets.
     */
    private static final char SEPARATOR = System.getProperty("file.separator").charAt(0);

    /**
     * Set by selectionChanged and null whenever the selection is unusable; run does nothing in
     * that case.
     */
    protected IContainer container;
    /**
     * Shared across all instances of the action and set only in the copy branch, so linking never
     * changes where the next dialog starts.
     */
    private static String startFolder;

    @Override
    public void run(final IAction action)
    {
        if (container == null)
        {
            return;
        }

        doRun(action);
    }

    @Override
    protected void doRun(final IAction action)
    {
        addFiles(container);
    }

    private void addFiles(final IContainer container)
    {
        // SWT.MULTI allows several files from one folder; getFileNames then returns bare names
        // that are relative to getFilterPath.
        FileDialog dlg = new FileDialog(window.getShell(), SWT.MULTI);
        String name = container.getName();
        dlg.setText(NLS.bind(ProjectUIMessages.addFilesToProjectAction_dlgTitle, name));
        if (startFolder != null)
        {
            dlg.setFilterPath(startFolder);
        }
        String result = dlg.open();
        // A null result means the user cancelled the file dialog, so nothing is added.
        if (result == null)
        {
            return;
        }
        String[] files = dlg.getFileNames();
        // If the import-type dialog is cancelled, mode stays IMPORT_NONE, the switch falls to
        // default, and nothing is added.
        int mode = ImportTypeDialog.IMPORT_NONE;
        String variable = null;

        ImportTypeDialog dialog = new ImportTypeDialog(window.getShell(),
                DND.DROP_COPY, files, container);
        dialog.setResource(container);
        if (dialog.open() == Window.OK)
        {
            mode = dialog.getSelection();
            variable = dialog.getVariable();
        }

        List<String> excludeFiles = new LinkedList<String>();
        switch (mode)
        {
        // Link the files
        case ImportTypeDialog.IMPORT_LINK:
            // These locals are declared in the first case but stay in scope for the whole switch;
            // filePath is only assigned in the copy case.
            IPath filePath;
            IFile ifile;
            String linkPath;
            for (int i = 0; i < files.length; i++)
            {
                IPath path = container.getFullPath();
                IPath newPath = path.append(files[i]);
                ifile = ResourcesPlugin.getWorkspace().getRoot().getFile(newPath);

                // Absolute target on disk; for example, filter path /home/u/lib and name a.c give
                // /home/u/lib/a.c.
                linkPath = dlg.getFilterPath() + SEPARATOR + files[i];
                // A name that already exists in the container is never replaced; it is collected
                // for the message shown after the loop.
                if (container.getFile(new Path(files[i])).exists())
                {
                    // Explain why the current file can't be added.
                    excludeFiles.add(files[i]);
                }
                else
                {
                    Path linkTargetPath = new Path(linkPath);
                    try
                    {
                        // ALLOW_MISSING_LOCAL lets the link be created even when the target is
                        // absent on disk. When a variable was chosen, the location is expressed
                        // relative to it. A failure is logged and the loop moves on to the next
                        // file.
                        ifile.createLink(createRelativePath(linkTargetPath, ifile, variable),
                                IResource.ALLOW_MISSING_LOCAL, new NullProgressMonitor());
                    }
                    catch (CoreException e)
                    {
                        ProjectUIPlugin.log(e);
                    }
                }
            }

            if (!excludeFiles.isEmpty())
            {
                StringBuffer buf = new StringBuffer();
                for (String excludedFile : excludeFiles)
                {
                    // One name per line in the message text.
                    buf.append(excludedFile + "\r\n");
                }

                MessageDialog.openInformation(
                        null,
                        NLS.bind(ProjectUIMessages.linkFilesToProjectAction_dlgTitle,
                                new Object[] { name }),
                        NLS.bind(ProjectUIMessages.linkFilesToProjectAction_error,
                                new Object[] { buf.toString() }));
            }
            break;

        // Copy the files
        case ImportTypeDialog.IMPORT_COPY:
            // Only the copy branch remembers the folder for the next dialog.
            startFolder = dlg.getFilterPath();
            List<File> fileSystemObjects = new LinkedList<File>();
            for (int i = 0; i < files.length; i++)
            {
                filePath = new Path(files[i]);
                if (container.getFile(filePath).exists())
                {
                    excludeFiles.add(files[i]);
                }
                else
                {
                    // For example, folder /home/u/src and name b.c give the file /home/u/src/b.c.
                    fileSystemObjects.add(new Path(startFolder).append(filePath).toFile());
                }
            }
            // Runs even when every name was excluded, in which case the list passed in is empty.
            importResources(fileSystemObjects, new File(dlg.getFilterPath()), container);

            if (!excludeFiles.isEmpty())
            {
                StringBuffer buf = new StringBuffer();
                for (String excludedFile : excludeFiles)
                {
                    buf.append(excludedFile + "\r\n");
                }

                MessageDialog.openInformation(
                        null,
                        NLS.bind(ProjectUIMessages.addFilesToProjectAction_dlgTitle,
                                new Object[] { name }),
                        NLS.bind(ProjectUIMessages.addFilesToProjectAction_error,
                                new Object[] { buf.toString() }));
            }
            break;

        default:
            break;
        }
    }

    /**
     * Returns the location unchanged when no variable was chosen or when conversion fails.
     * Otherwise it converts the path to a URI, asks the resource's path variable manager to
     * express it relative to the named variable, and converts the answer back to a path.
     */
    private IPath createRelativePath(final IPath location, final IResource resource,
            final String relativeVariable)
    {
        if (relativeVariable == null)
        {
            return location;
        }

        IPathVariableManager pathVariableManager = resource.getPathVariableManager();
        try
        {
            return URIUtil.toPath(pathVariableManager.convertToRelative(URIUtil.toURI(location), true, relativeVariable));
        }
        catch (CoreException e)
        {
            return location;
        }
    }

    private void importResources(final List<File> fileSystemObjects, final File sourceFolder,
            final IContainer container)
    {
        // The dialog folder is the import root, and only the listed files are brought into the
        // container's full path.
        ImportOperation operation = new ImportOperation(container.getFullPath(), sourceFolder,
                FileSystemStructureProvider.INSTANCE, null, fileSystemObjects);
        operation.setContext(window.getShell());
        // With container structure off, files land directly in the target container instead of
        // under a copy of the source folder hierarchy.
        operation.setCreateContainerStructure(false);
        // Overwriting is off, matching the existence check made before the list was built.
        operation.setOverwriteResources(false);

        try
        {
            // Forked so the import runs off the UI thread while the display keeps processing
            // events. A failure is logged, and files that could not be copied are reported.
            ModalContext.run(operation, true, new NullProgressMonitor(), window.getShell().getDisplay());
        }
        catch (InvocationTargetException e)
        {
            ProjectUIPlugin.log(e.getCause());
        }
        catch (InterruptedException e)
        {
        }
        // The status is checked even after a logged exception or an interruption, and any non-OK
        // status is shown to the user.
        if (!operation.getStatus().isOK())
        {
            ErrorDialog.openError(window.getShell(), ProjectUIMessages.MessageBox_errorTitle, null, operation.getStatus());
        }
    }

    @Override
    public void selectionChanged(final IAction action, final ISelection selection)
    {
        // Cleared first so that every early return leaves the action disabled through the finally
        // block.
        container = null;

        try
        {
            // Check for a valid selection
            if (selection == null)
            {
                return;
            }

            // Must have a single element selected
            if (!(selection instanceof IStructuredSelection))
            {
                return;
            }
            IStructuredSelection multiSel = (IStructuredSelection) selection;
            if (multiSel.size() != 1)
            {
                return;
            }

            Object node = multiSel.getFirstElement();
            if (node == null)
            {
                return;
            }

            if (node instanceof IAdaptable)
            {
                // Only a selection that adapts to IContainer enables the action, and a container
                // whose project is closed or missing is dropped again.
                container = ((IAdaptable) node).getAdapter(IContainer.class);
                if (container != null)
                {
                    if (!container.getProject().isAccessible())
                    {
                        container = null;
                    }
                }
            }
        }
        finally
        {
            // Update the menu item
            action.setEnabled(container != null);
        }
    }
}
