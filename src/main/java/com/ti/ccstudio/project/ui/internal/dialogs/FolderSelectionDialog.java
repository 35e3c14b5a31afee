/*
 * Shows a dialog in which the user picks a workspace folder from a tree of projects and folders,
 * or, when new folders are allowed, types a path that may name a folder not yet created. Tree
 * selection, the path text and validation share the selectedContainer field. A tree selection
 * writes its path into the text box, and in text mode getSelectedContainer rebuilds the field from
 * that text on every validation. validateSelectedContainer shows a status message and enables OK
 * only when it finds no error. okPressed creates a missing folder on disk, refreshes the workspace
 * and returns the choice as a one-element result, or as an empty one.
 */
package com.ti.ccstudio.project.ui.internal.dialogs;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A dialog for selecting an existing workspace folder or entering a new one.
 * 
 */
public class FolderSelectionDialog extends SelectionDialog
{
    private static final String EMPTY_STRING = "";
    
    /**
     * When non-null, the tree shows only this container, and a typed path is accepted only if it
     * lies at or under this container's location; when null, the tree lists every open project.
     */
    private IContainer root;
    /**
     * Selected and revealed when the dialog opens; null leaves the tree without a selection.
     */
    private IContainer initialContainer;
    
    private Text txtContainerPath;
    private TreeViewer tvwContainers;
    private Composite cmpStatus;
    private Label lblStatus;
    
    /**
     * Current choice, written by the tree's selection listener. When allowNewFolder is true,
     * getSelectedContainer overwrites it from the text box each time it runs, so in that mode the
     * text decides the result.
     */
    private IContainer selectedContainer;
    /**
     * True swaps the prompt and messages for their "enter" forms and adds the path text box; false
     * leaves the choice to the tree alone.
     */
    private boolean allowNewFolder = true;
    
    public FolderSelectionDialog(
        Shell parentShell,
        IContainer root,
        IContainer initialContainer,
        boolean allowNewFolder)
    {
        super(parentShell);
        this.root = root;
        this.initialContainer = initialContainer;
        this.allowNewFolder = allowNewFolder;
        setTitle(ProjectUIMessages.folderSelectionDialog_title);
        // SWT.SHEET asks for the dialog to open as a sheet attached to the parent shell where the
        // platform supports it.
        setShellStyle(getShellStyle() | SWT.SHEET);
    }
    
    @Override
    protected Control createDialogArea(Composite parent)
    {
        // ----------------------------------------------------------------
        // Create Main Composite
        // ----------------------------------------------------------------
        Composite area = (Composite) super.createDialogArea(parent);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Size hints in pixels give the dialog area a starting size of about 650 by 400.
        gd.widthHint = 650;
        gd.heightHint = 400;
        area.setLayoutData(gd);
        
        // ----------------------------------------------------------------
        // Create Label for Folder Selection
        // ----------------------------------------------------------------
        String labelText = ProjectUIMessages.folderSelectionDialog_lbl_selectFolder;
        if(allowNewFolder)
        {
            labelText = ProjectUIMessages.folderSelectionDialog_lbl_enterFolder;
        }
        Label label = new Label(area, SWT.WRAP);
        label.setText(labelText);
        
        // ----------------------------------------------------------------
        // Create Container Path Text Box
        // ----------------------------------------------------------------
        if(allowNewFolder)
        {
            txtContainerPath = new Text(area, SWT.SINGLE | SWT.BORDER);
            txtContainerPath.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
            txtContainerPath.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e)
                {
                    // Each keystroke revalidates, which also recomputes selectedContainer from the
                    // new text.
                    validateSelectedContainer();
                }
            });
        }
        else
        {
            // An empty label fills the row the text box would take, so the tree keeps the same
            // place in the layout.
            new Label(area, SWT.NONE);
        }
        
        // ----------------------------------------------------------------
        // Create Container Selection Tree
        // ----------------------------------------------------------------
        tvwContainers = new TreeViewer(area, SWT.BORDER);
        tvwContainers.getTree().setLayoutData(
            new GridData(SWT.FILL, SWT.FILL, true, true));
        // A plain ViewerComparator sorts siblings by their label text.
        tvwContainers.setComparator(new ViewerComparator());
        tvwContainers.setUseHashlookup(true);
        tvwContainers.setLabelProvider(
            WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
        tvwContainers.setContentProvider(new ITreeContentProvider() {
            public Object[] getElements(Object input)
            {
                if(root != null)
                {
                    // With a root, it is the single top element, and getParent hides everything
                    // above it.
                    return new Object[] { root };
                }
                
                // Closed projects are left out because their members cannot be listed.
                List<IProject> projects = new LinkedList<IProject>();
                for(IProject project :
                    ResourcesPlugin.getWorkspace().getRoot().getProjects())
                {
                    if(project.isOpen())
                    {
                        projects.add(project);
                    }
                }
                return projects.toArray();
            }
            public boolean hasChildren(Object element)
            {
                if(element instanceof IContainer)
                {
                    IContainer container = (IContainer) element;
                    if(container.isAccessible())
                    {
                        try
                        {
                            // Returns true at the first non-file member, so an expand arrow shows
                            // only when at least one subfolder exists; an inaccessible container
                            // or a CoreException gives false.
                            for(IResource member : container.members())
                            {
                                if(member.getType() != IResource.FILE)
                                {
                                    return true;
                                }
                            }
                        }
                        catch(CoreException ex)
                        {
                            // Suppress Exception
                        }
                    }
                }
                return false;
            }
            public Object[] getChildren(Object element)
            {
                if(element instanceof IContainer)
                {
                    IContainer container = (IContainer) element;
                    if(container.isAccessible())
                    {
                        try
                        {
                            // Only non-file members become children, so files never appear in the
                            // tree; on error the method falls through to an empty array.
                            List<IResource> children = new LinkedList<IResource>();
                            for(IResource member : container.members())
                            {
                                if(member.getType() != IResource.FILE)
                                {
                                    children.add(member);
                                }
                            }
                            return children.toArray();
                        }
                        catch(CoreException ex)
                        {
                            // Suppress Exception
                        }
                    }
                }
                return new Object[0];
            }
            @Override
            public Object getParent(Object element)
            {
                // Returning null for root marks it as a top element, so reveal and expand stop
                // there instead of climbing to the workspace.
                if(element instanceof IResource && element != root)
                {
                    return ((IResource)element).getParent();
                }
                return null;
            }
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
            {
            }
            public void dispose()
            {
            }
        });
        tvwContainers.addSelectionChangedListener(event -> {
            
            // Every element the provider returns is a non-file resource, so the cast to IContainer
            // holds; an empty selection gives null.
            selectedContainer = (IContainer) event.getStructuredSelection().getFirstElement();
            if(allowNewFolder)
            {
                if(selectedContainer == null)
                {
                    txtContainerPath.setText(EMPTY_STRING);
                }
                else
                {
                    // TextProcessor.process adds directional marks so the path reads correctly in
                    // bidirectional locales. Setting the text fires the modify listener, which
                    // rebuilds selectedContainer from this text.
                    txtContainerPath.setText(
                        TextProcessor.process(selectedContainer.getFullPath()
                            .makeRelative().toString()));
                }
            }
            validateSelectedContainer();
        });
        tvwContainers.addDoubleClickListener(event -> {
            
            // When the user double-clicks on a container name, expand/collapse it
            ISelection selection = event.getSelection();
            if(selection instanceof IStructuredSelection)
            {
                Object item = ((IStructuredSelection) selection).getFirstElement();
                if(item == null)
                {
                    return;
                }
                // Toggles one level only: a collapsed folder opens to show its direct subfolders,
                // and an open one closes.
                if(tvwContainers.getExpandedState(item))
                {
                    tvwContainers.collapseToLevel(item, 1);
                }
                else
                {
                    tvwContainers.expandToLevel(item, 1);
                }
            }
        });
        // The input is the workspace, but getElements ignores it and builds the top level from
        // root or from the open projects.
        tvwContainers.setInput(ResourcesPlugin.getWorkspace());
        
        // ----------------------------------------------------------------
        // Create Status Composite
        // ----------------------------------------------------------------
        cmpStatus = new Composite(area, SWT.NONE);
        GridLayout glStatus = new GridLayout(2, false);
        glStatus.marginWidth = 0;
        glStatus.marginHeight = 0;
        cmpStatus.setLayout(glStatus);
        cmpStatus.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
        // Hidden until validateSelectedContainer finds an error; the icon takes the left column
        // and the message fills the right.
        cmpStatus.setVisible(false);
        
        // Create Status Icon
        Label img = new Label(cmpStatus, SWT.NONE);
        img.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(
            ISharedImages.IMG_OBJS_INFO_TSK));
        
        // Create Status Text
        lblStatus = new Label(cmpStatus, SWT.NONE);
        lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
        
        // ----------------------------------------------------------------
        // Initialize Controls
        // ----------------------------------------------------------------
        Dialog.applyDialogFont(area);
        // initializeControls runs before dialogArea is assigned, so the selection and text changes
        // it causes fill in the text box but are not validated yet.
        initializeControls();
        // From here on, the guard in validateSelectedContainer no longer returns early, because it
        // checks dialogArea.
        dialogArea = area;
        return area;
    }
    
    private void initializeControls()
    {
        if(initialContainer != null)
        {
            // Set the initial container selection
            selectedContainer = initialContainer;
            
            // Expand the tree to the selected folder
            List<IContainer> expandedElements = new LinkedList<IContainer>();
            // Walks up from the initial container and inserts each ancestor at the front, so the
            // list runs outermost first; for folder proj/src/a it ends as workspace root, proj,
            // proj/src, proj/src/a.
            for(IContainer c = selectedContainer; c != null; c = c.getParent())
            {
                expandedElements.add(0, c);
            }
            tvwContainers.setExpandedElements(expandedElements.toArray());
            // Selecting with reveal fires the selection listener, which copies the path into the
            // text box when new folders are allowed.
            tvwContainers.setSelection(new StructuredSelection(selectedContainer), true);
            
            // Set focus to the tree or text field
            if(allowNewFolder)
            {
                // With new folders allowed, focus goes to the text box so the user can edit the
                // prefilled path.
                txtContainerPath.setFocus();
            }
            else
            {
                tvwContainers.getTree().setFocus();
            }
        }
    }
    
    @Override
    protected void okPressed()
    {
        List<IContainer> result = new LinkedList<IContainer>();
        
        // This local shadows the field; in text mode the call also resets the field from the
        // current text.
        IContainer selectedContainer = getSelectedContainer();
        if(selectedContainer != null)
        {
            result.add(selectedContainer);
            
            // Only a folder that does not exist yet is created; a missing project is left alone.
            if(!selectedContainer.exists() &&
               selectedContainer.getType() == IResource.FOLDER)
            {
                try
                {
                    // The directories are made on disk first, and the workspace is then refreshed
                    // from disk so that it registers the new folder as a resource.
                    selectedContainer.getLocation().toFile().mkdirs();
                    if(root != null)
                    {
                        // Refreshing to full depth, the whole root or else the folder's project,
                        // covers every intermediate directory that mkdirs created.
                        root.refreshLocal(IResource.DEPTH_INFINITE, null);
                    }
                    else
                    {
                        selectedContainer.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                    }
                }
                catch(Exception x)
                {
                    // Suppress exception.
                    ProjectUIPlugin.log(x);
                }
            }
        }
        // The result holds the chosen container, or nothing when there is none; a failure while
        // creating the folder is only logged, and the container is still returned.
        setResult(result);
        
        super.okPressed();
    }
    
    private void validateSelectedContainer()
    {
        // Returns early until createDialogArea has assigned dialogArea, which happens after the
        // status label exists, and also once the dialog is disposed.
        if(dialogArea == null || dialogArea.isDisposed())
        {
            return;
        }
        
        String error = null;
        IContainer selectedContainer = getSelectedContainer();
        // A folder of a project that does not exist has no location and counts as no folder.
        if(selectedContainer == null || selectedContainer.getLocation() == null)
        {
            error = ProjectUIMessages.folderSelectionDialog_msg_selectFolder;
            if(allowNewFolder)
            {
                error = ProjectUIMessages.folderSelectionDialog_msg_enterFolder;
            }
        }
        // A path that already names a file on disk, such as proj/readme.txt typed into the box, is
        // refused even though no folder resource exists there.
        if(error == null && selectedContainer.getLocation().toFile().isFile())
        {
            error = ProjectUIMessages.folderSelectionDialog_msg_fileExists;
        }
        if(error == null && root != null)
        {
            // This last check runs only when a root is given and its project is a managed build
            // project.
            IProject project = root.getProject();
            IManagedProject mProject = ProjectCoreUtils.getManagedProject(project);
            if(mProject != null)
            {
                for(IConfiguration configuration : mProject.getConfigurations())
                {
                    // Each configuration's build directory is taken as a folder named after the
                    // configuration, under the project location. For a project at /ws/proj,
                    // configuration Debug gives /ws/proj/Debug. isPrefixOf compares whole
                    // segments, so /ws/proj/Debug/out is refused while /ws/proj/DebugX is not.
                    IPath buildDirectoryLocation =
                        project.getLocation().append(configuration.getName());
                    if(buildDirectoryLocation.isPrefixOf(selectedContainer.getLocation()))
                    {
                        error = ProjectUIMessages.folderSelectionDialog_msg_buildFolder;
                        break;
                    }
                }
            }
        }
        
        // Update Controls
        lblStatus.setText(error != null ? error : EMPTY_STRING);
        cmpStatus.setVisible(error != null);
        getOkButton().setEnabled(error == null);
    }
    
    private IContainer getSelectedContainer()
    {
        // In tree-only mode, the field set by the selection listener is returned unchanged.
        if(allowNewFolder)
        {
            // Cleared first, so any entry rejected below leaves the field null rather than holding
            // an earlier choice.
            selectedContainer = null;
            String pathString = txtContainerPath.getText();
            if(pathString == null || pathString.length() < 1)
            {
                return null;
            }
            IWorkspaceRoot wr = ResourcesPlugin.getWorkspace().getRoot();
            // fromOSString parses the entry using the platform's path separator.
            IPath newFolderPath = Path.fromOSString(pathString);
            if(newFolderPath.isAbsolute())
            {
                // An absolute entry inside the workspace location is converted to
                // workspace-relative form. If it is still absolute, it lies outside the workspace
                // location and is refused.
                if(wr.getLocation().isPrefixOf(newFolderPath))
                {
                    // For a workspace at /ws, /ws/proj/out becomes proj/out, while /other/x stays
                    // absolute and is rejected just below.
                    newFolderPath = newFolderPath.makeRelativeTo(wr.getLocation());
                }
                if(newFolderPath.isAbsolute())
                {
                    return null;
                }
            }
            if(root != null)
            {
                // The relative path is made absolute against the workspace location so it can be
                // compared with root's location. With root at /ws/proj, proj/out passes, other/out
                // returns null, and proj alone equals root and selects it.
                IPath newFolderPath_absolute = wr.getLocation().append(newFolderPath);
                if(!root.getLocation().isPrefixOf(newFolderPath_absolute))
                {
                    return null;
                }
                if(root.getLocation().equals(newFolderPath_absolute))
                {
                    selectedContainer = root;
                }
            }
            if(selectedContainer == null)
            {
                try
                {
                    // getFolder needs at least two segments, so a single-segment entry such as
                    // proj with no root throws; the exception is swallowed here and the result
                    // stays null, and validation then asks for a folder.
                    selectedContainer = wr.getFolder(newFolderPath);
                }
                catch(Exception ex)
                {
                    // Suppress Exception
                }
            }
        }
        return selectedContainer;
    }
}
