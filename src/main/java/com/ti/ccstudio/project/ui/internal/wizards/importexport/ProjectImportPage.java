package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.services.ImportSpecParser;
import com.ti.ccstudio.project.core.internal.services.ProjectSpecParser;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectImporter;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.internal.services.CommonUIServiceCallback;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.temp.ArchiveFileManipulations;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.temp.ILeveledImportStructureProvider;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.temp.TarException;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.temp.TarFile;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.temp.TarLeveledStructureProvider;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.temp.ZipLeveledStructureProvider;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPage;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.core.internal.services.AProjectService;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.projectconverter.UpdateManagedProjectManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;

/**
 * Provides UI for importing a project that exist in the file system (as opposed to
 * creating a new project). Could be extracted from a directory or from an archive file.
 */
@SuppressWarnings("restriction")
public class ProjectImportPage extends WizardPage implements IOverwriteQuery {

    /** Identify the types of conflicts a project can have */
    private static enum ProjectConflictTypes {
        /**
         * Only NO_CONFLICT records can be checked. Any other value grays the label and selects the
         * tooltip and the icon overlay.
         */
        NO_CONFLICT, PROJECT_IN_WORKSPACE, PROJECT_IN_WORKSPACE_PATH, PROJECT_IN_REFERENCES
    }

    /** Unique section key in settings file for this page settings */
    private static final String STG_PAGE_SECTION = ProjectImportPage.class.getName();

    /** Constant that holds the name of the metadata location */
    private static final String METADATA_FOLDER = ".metadata"; //$NON-NLS-1$

    // Constants for values stored in the dialog settings
    private static final String STG__IMPORT_FROM_ARCHIVE = "CCS.IMPORT_FROM_ARCHIVE"; //$NON-NLS-1$
    private static final String STG__BROWSE_DIRS_FILTER = "CCS.BROWSE_DIRS_FILTER"; //$NON-NLS-1$
    private static final String STG__BROWSE_ZIPS_FILTER = "CCS.BROWSE_ZIPS_FILTER"; //$NON-NLS-1$
    private static final String STG__COPY_INTO_WORKSPACE = "CCS.COPY_INTO_WORKSPACE"; //$NON-NLS-1$
    private static final String STG__IMPORT_REFERENCED_PROJECTS = "CCS.IMPORT_REFERENCED_PROJECTS"; //$NON-NLS-1$

    private static final String DISABLED_TEXT_COLOR = "DISABLED_TEXT_COLOR"; //$NON-NLS-1$
    static {
        // Registers the gray used for conflicted labels under DISABLED_TEXT_COLOR, once per class
        // load.
        JFaceResources.getColorRegistry().put(DISABLED_TEXT_COLOR,
            Display.getDefault().getSystemColor(SWT.COLOR_GRAY).getRGB());
    }

    // The location of a volatile directory under the plug-in's state location
    private static final IPath VOLATILE_DIR_PATH = Platform.getStateLocation(ProjectUIPlugin
        .getDefault().getBundle()).append("volatile"); //$NON-NLS-1$

    /**
     * Filters for file selection dialogs. One of them for all files.
     */
    private static final String[] FILE_IMPORT_MASK = { "*.jar;*.zip;*.tar;*.tar.gz;*.tgz", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$

    /** The page associated with this page */
    private final ProjectSettingsPage projectSettingsPage;

    /** Page settings specific for this page */
    private IDialogSettings pageSettings;

    // Project from Directory radio group
    private Text directoryPathField;

    /** A table viewer for projects list. */
    private CheckboxTreeViewer projectsList;

    /** Button to suggest project copy */
    private Button copyCheckbox;

    /** Button to suggest import of all referenced projects */
    private Button importReferencedProjectsCheckbox;

    /** User selection for project copy */
    private boolean copyFiles = false;

    /** User selection for importing referenced projects */
    private boolean importReferencedProjects = true;

    /** The directory where to look for project files */
    private IPath searchDirectoryPath;

    /** Selection that holds all the projects found in the import source (file or archive) */
    private final Set<ProjectRecord> selectedProjects = new LinkedHashSet<ProjectRecord>();

    /** Selection made by the user, given a list of projects */
    private final Set<ProjectRecord> projectsSelectedByUsers = new LinkedHashSet<ProjectRecord>();

    // Project from Archive
    private Button projectFromDirectoryRadio;
    private Button projectFromArchiveRadio;
    private Text archivePathField;
    private Button browseDirectoriesButton;
    private Button browseArchivesButton;

    /**
     * Temporary device reference. This device is not actually being imported as a Project.
     * Instead, its data is used to validate imported project specs (ignore non-applicable
     * specs).
     */
    private Device contextDevice;

    /**
     * Temporary connection reference. This connection is not actually being imported as a
     * Project. Instead it is only passed along to projects created from project specs.
     */
    private SystemSetupWriter.SetupItem contextConnection;

    /**
     * Project name entered on the associated project settings page, if any.
     */
    private String contextProjectName;

    /**
     * Product selection
     */
    private IProduct contextProduct;

    /** Last path searched for projects; used to avoid repeating the same search. */
    private String previouslySearchedPath;

    /**
     * Collects the issues reported while creating the projects.
     */
    private CommonUIServiceCallback callback;

    public ProjectImportPage() {
        // Without a settings page there is no device filter, no context name or connection, and
        // showing the page does not reset the mode.
        this(null);
    }

    /**
     * Creates a new project creation wizard page.
     * 
     * @param projectSettingsPage
     *            The associated project settings page, if any
     */
    public ProjectImportPage(ProjectSettingsPage projectSettingsPage) {
        super("wizardExternalProjectsPage"); //$NON-NLS-1$
        this.projectSettingsPage = projectSettingsPage;
        // The page stays incomplete until a scan leaves a checked project with a valid name.
        setPageComplete(false);
        setTitle(ProjectUIMessages.projectImportPage_title);
        setDescription(ProjectUIMessages.projectImportPage_description);
    }

    @Override
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        Composite workArea = new Composite(parent, SWT.NONE);

        setControl(workArea);

        workArea.setLayout(new GridLayout());
        workArea.setLayoutData(new GridData(GridData.FILL_BOTH
            | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

        createProjectsRoot(workArea);
        createProjectsList(workArea);
        createOptionsArea(workArea);

        CommonUIUtil.createSpace(workArea);

        ////////////////
        // Utility area
        ////////////////
        Composite linkArea = new Composite(workArea, SWT.NONE);
        GridLayout glLinkArea = new GridLayout();
        glLinkArea.marginWidth = 0;
        glLinkArea.marginHeight = 0;
        linkArea.setLayout(glLinkArea);
        GridData gdLinkArea = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        linkArea.setLayoutData(gdLinkArea);

        Link lnkOpenResourceExplorer = new Link(linkArea, SWT.NONE);
        lnkOpenResourceExplorer.setText(ProjectUIMessages.projectSettingsPage_openResourceExplorer);
        lnkOpenResourceExplorer.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        lnkOpenResourceExplorer.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The wizard dialog is closed before the explorer opens.
                IWizardContainer container = getWizard().getContainer();
                if (container instanceof Dialog) {
                    ((Dialog) container).close();
                }
                ProjectUIUtils.openResourceExplorer();
            }
        });

        // This must follow the creation of all controls, since restoring touches the checkboxes
        // and radios and starts a scan.
        restoreWidgetValues();
        Dialog.applyDialogFont(workArea);
    }

    /**
     * Creates operation option Controls.
     * 
     * @param workArea
     *            the parent composite for the Controls.
     */
    private void createOptionsArea(Composite workArea) {

        Composite optionsGroup = new Composite(workArea, SWT.NONE);
        GridLayout glOptionsGroup = new GridLayout();
        glOptionsGroup.marginWidth = 0;
        optionsGroup.setLayout(glOptionsGroup);
        optionsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        importReferencedProjectsCheckbox = new Button(optionsGroup, SWT.CHECK);
        importReferencedProjectsCheckbox
            .setText(ProjectUIMessages.projectImportPage_importReferencedProjects);
        importReferencedProjectsCheckbox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        importReferencedProjectsCheckbox.addSelectionListener(new SelectionAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Both options feed conflict detection, so status is recomputed when either
                // changes.
                importReferencedProjects = importReferencedProjectsCheckbox.getSelection();
                updateStatus(false);
            }
        });

        copyCheckbox = new Button(optionsGroup, SWT.CHECK);
        copyCheckbox.setText(ProjectUIMessages.projectImportPage_copyProjectsIntoWorkspace);
        copyCheckbox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        copyCheckbox.addSelectionListener(new SelectionAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void widgetSelected(SelectionEvent e) {
                copyFiles = copyCheckbox.getSelection();
                updateStatus(false);
            }
        });

    }

    /**
     * Create the projects list.
     * 
     * @param workArea
     *            the parent composite for the list.
     */
    private void createProjectsList(Composite workArea) {

        Composite listComposite = new Composite(workArea, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        listComposite.setLayout(layout);
        listComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label title = new Label(listComposite, SWT.NONE);
        title.setText(ProjectUIMessages.projectImportPage_projectsListTitle);
        title.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
            false, 2, 1));

        projectsList = new CheckboxTreeViewer(listComposite, SWT.BORDER);
        GridData listData = new GridData(GridData.FILL_BOTH);
        listData.widthHint = 450;
        listData.heightHint = 300;
        projectsList.getControl().setLayoutData(listData);
        projectsList.setContentProvider(new ITreeContentProvider() {

            @Override
            public Object[] getElements(Object inputElement) {
                // The list is flat and rebuilt from selectedProjects on every refresh. getElements
                // revalidates, so conflict flags are current whenever the viewer refreshes.
                return getValidProjects();
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                return null;
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            @Override
            public void dispose() {
            }
        });
        ProjectLabelProvider labelProvider = new ProjectLabelProvider();
        projectsList.setLabelProvider(new CommonUIUtil.StyledLabelProvider(labelProvider));
        projectsList.getTree().addMouseMoveListener(new ProjectTooltipProvider(labelProvider));

        projectsList.addCheckStateListener(new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                ProjectRecord element = (ProjectRecord) event.getElement();
                // Conflicted records can never be checked, so the check is undone in the viewer.
                if (element.hasConflicts != ProjectConflictTypes.NO_CONFLICT) {
                    projectsList.setChecked(element, false);
                } else {
                    if (event.getChecked()) {
                        projectsSelectedByUsers.add(element);
                    } else {
                        projectsSelectedByUsers.remove(element);
                    }
                }
                // updateOptions must come before updateStatus. It may change the copy box, which
                // conflict detection in updateStatus reads.
                updateOptions();
                updateStatus(false);
            }
        });

        // The input only triggers the first getElements call; the content provider ignores it.
        projectsList.setInput(this);
        projectsList.setSorter(new ViewerSorter());

        createSelectionButtons(listComposite);
    }

    /**
     * Create the selection buttons in the listComposite.
     * 
     * @param listComposite
     */
    private void createSelectionButtons(Composite listComposite) {
        Composite buttonsComposite = new Composite(listComposite, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        buttonsComposite.setLayout(layout);
        buttonsComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        Button selectAll = new Button(buttonsComposite, SWT.PUSH);
        selectAll.setText(CommonUIMessages.btnSelectAll_label);
        selectAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Conflicted records are added too. updateStatus then unchecks and drops them.
                projectsSelectedByUsers.clear();
                projectsSelectedByUsers.addAll(selectedProjects);
                projectsList.setCheckedElements(projectsSelectedByUsers.toArray());
                updateOptions();
                updateStatus(false);
            }
        });
        Dialog.applyDialogFont(selectAll);
        setButtonLayoutData(selectAll);

        Button deselectAll = new Button(buttonsComposite, SWT.PUSH);
        deselectAll.setText(CommonUIMessages.btnDeselectAll_label);
        deselectAll.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                projectsSelectedByUsers.clear();
                projectsList.setCheckedElements(new Object[0]);
                updateOptions();
                updateStatus(false);
            }
        });
        Dialog.applyDialogFont(deselectAll);
        setButtonLayoutData(deselectAll);

        Button refresh = new Button(buttonsComposite, SWT.PUSH);
        refresh.setText(CommonUIMessages.btnRefresh_label);
        refresh.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clearing the remembered path forces a rescan even when the path is unchanged.
                previouslySearchedPath = null;
                if (projectFromDirectoryRadio.getSelection()) {
                    updateProjectsList(directoryPathField.getText().trim());
                } else {
                    updateProjectsList(archivePathField.getText().trim());
                }
            }
        });
        Dialog.applyDialogFont(refresh);
        setButtonLayoutData(refresh);
    }

    /**
     * Create the aggregate component to receive the source of the project.
     * 
     * @param workArea
     *            the parent composite for the list.
     */
    private void createProjectsRoot(Composite workArea) {
        // project specification group
        Composite projectGroup = new Composite(workArea, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.makeColumnsEqualWidth = false;
        layout.marginWidth = 0;
        projectGroup.setLayout(layout);
        projectGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // ROW #1
        projectFromDirectoryRadio = new Button(projectGroup, SWT.RADIO);
        projectFromDirectoryRadio.setText(ProjectUIMessages.projectImportPage_selectSearchDirectory);

        directoryPathField = new Text(projectGroup, SWT.BORDER);
        GridData gdDirectoryPathField = new GridData(GridData.FILL_HORIZONTAL);
        gdDirectoryPathField.widthHint = 150;
        directoryPathField.setLayoutData(gdDirectoryPathField);

        browseDirectoriesButton = new Button(projectGroup, SWT.PUSH);
        browseDirectoriesButton.setText(CommonUIMessages.btnBrowse_label);
        setButtonLayoutData(browseDirectoriesButton);

        // ROW #2
        projectFromArchiveRadio = new Button(projectGroup, SWT.RADIO);
        projectFromArchiveRadio.setText(ProjectUIMessages.projectImportPage_selectArchiveFile);

        archivePathField = new Text(projectGroup, SWT.BORDER);
        GridData gdArchivePathField = new GridData(GridData.FILL_HORIZONTAL);
        gdArchivePathField.widthHint = 150;
        archivePathField.setLayoutData(gdArchivePathField);

        browseArchivesButton = new Button(projectGroup, SWT.PUSH);
        browseArchivesButton.setText(CommonUIMessages.btnBrowse_label);
        setButtonLayoutData(browseArchivesButton);

        projectFromDirectoryRadio.setSelection(true);
        archivePathField.setEnabled(false);
        browseArchivesButton.setEnabled(false);

        // Add listeners
        browseDirectoriesButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleBrowseDirectoriesButton();
            }
        });

        browseArchivesButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleBrowseArchivesButton();
            }
        });

        directoryPathField.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                // Cancelling the traversal keeps Return from activating the wizard's default
                // button. Return starts a search instead.
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    e.doit = false;
                    updateProjectsList(directoryPathField.getText().trim());
                }
            }
        });

        archivePathField.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    e.doit = false;
                    updateProjectsList(archivePathField.getText().trim());
                }
            }
        });

        projectFromDirectoryRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleSelectDirectoryRadio();
            }
        });

        projectFromArchiveRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleSelectArchiveRadio();
            }
        });
    }

    /**
     * Handles the user selecting the archive import.
     */
    private void handleSelectArchiveRadio() {
        // SWT also sends a selection event to the radio being deselected. This guard makes only
        // the newly selected radio act. The text is passed untrimmed here.
        if (projectFromArchiveRadio.getSelection()) {
            directoryPathField.setEnabled(false);
            browseDirectoriesButton.setEnabled(false);
            archivePathField.setEnabled(true);
            browseArchivesButton.setEnabled(true);
            updateProjectsList(archivePathField.getText());
            archivePathField.setFocus();
        }
    }

    /**
     * Handles the user selecting the directory import.
     */
    private void handleSelectDirectoryRadio() {
        if (projectFromDirectoryRadio.getSelection()) {
            directoryPathField.setEnabled(true);
            browseDirectoriesButton.setEnabled(true);
            archivePathField.setEnabled(false);
            browseArchivesButton.setEnabled(false);
            updateProjectsList(directoryPathField.getText());
            directoryPathField.setFocus();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        if (visible) {
            if (projectSettingsPage != null) {
                Device newContextDevice = projectSettingsPage.getCurrentlyViewedDevice();
                // A new device changes which projectspecs apply, so the remembered path is cleared
                // to force a re-parse.
                if (newContextDevice != null && newContextDevice != contextDevice) {
                    setDescription(NLS.bind(
                        ProjectUIMessages.projectImportPage_description_forDevice, newContextDevice
                            .getName(), newContextDevice.getISA().getName()));
                    contextDevice = newContextDevice;
                    previouslySearchedPath = null;
                }

                contextConnection = projectSettingsPage.getSelectedConnection();
                // This is read after contextDevice is updated. A blank name becomes null so
                // records keep their own names.
                contextProjectName = projectSettingsPage.getProjectName(contextDevice);
                if (contextProjectName != null) {
                    contextProjectName = contextProjectName.trim();
                    if (contextProjectName.isEmpty()) {
                        contextProjectName = null;
                    }
                }
                // The product's first resource location is preferred, otherwise its location.
                if (contextProduct != null) {
                    Set<IPath> resourceLocations = contextProduct.getResourceLocations();
                    if (!resourceLocations.isEmpty()) {
                        directoryPathField.setText(resourceLocations.iterator().next().toString());
                    } else {
                        directoryPathField.setText(contextProduct.getLocation().toString());
                    }
                }

                // With a settings page, showing the page always switches to directory mode. This
                // also rescans the field's path.
                projectFromDirectoryRadio.setSelection(true);
                projectFromArchiveRadio.setSelection(false);
                handleSelectDirectoryRadio();
            } else if (projectFromDirectoryRadio.getSelection()) {
                directoryPathField.setFocus();
            } else if (projectFromArchiveRadio.getSelection()) {
                archivePathField.setFocus();
            }
        }
    }

    /**
     * Update the described context, and update the wizard state accordingly.<br>
     * In any case, the project selection state gets reset.
     * 
     * @param path
     *            Location for the project description file(s).
     */
    private void updateProjectsList(final String path) {
        try {
            // The comparison is on the raw string, so trimmed and untrimmed text compare unequal
            // and trigger a rescan. The finally block still runs on this early return, so options
            // and status are recomputed even when no scan happens. Refresh and a device change
            // clear previouslySearchedPath to force a rescan.
            if (path.equals(previouslySearchedPath)) {
                return;
            }

            previouslySearchedPath = path;
            searchDirectoryPath = null;

            // An empty path clears both sets and the checks and leaves the page incomplete.
            if (path == null || path.length() == 0) {
                projectsSelectedByUsers.clear();
                selectedProjects.clear();
                projectsList.refresh(true);
                projectsList.setCheckedElements(new ProjectRecord[0]);
                setPageComplete(false);
                return;
            }

            // Widget state is read here on the UI thread because the runnable below runs forked in
            // a worker thread.
            final boolean dirSelected = projectFromDirectoryRadio.getSelection();

            if (dirSelected) {
                // Only directory mode sets a search directory. It is the base for the relative
                // label decorations and the folder handed to the importer for locating referenced
                // projects.
                searchDirectoryPath = Path.fromOSString(directoryPathField.getText().trim());
            }

            try {
                // The runnable is forked and cancelable. Both project sets are cleared inside it,
                // so a failed or canceled scan leaves them empty or holding only what was found
                // before the stop.
                getContainer().run(true, true, new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor) {
                        monitor.beginTask(ProjectUIMessages.projectImportPage_searchingMessage, 100);
                        File directory = new File(path);
                        projectsSelectedByUsers.clear();
                        selectedProjects.clear();
                        monitor.worked(10);
                        // Tar is tested before zip. If archive mode gets a path that is neither,
                        // or directory mode gets a path that is not a directory, the list stays
                        // empty.
                        if (!dirSelected && ArchiveFileManipulations.isTarFile(path)) {
                            TarFile sourceTarFile = getSpecifiedTarSourceFile(path);
                            // A null archive could not be opened. Its error dialog has already
                            // been shown and the list stays empty.
                            if (sourceTarFile == null) {
                                return;
                            }

                            TarLeveledStructureProvider provider = ArchiveFileManipulations
                                .getTarStructureProvider(sourceTarFile, getContainer().getShell());
                            Object child = provider.getRoot();
                            Collection<ProjectRecord> files = new ArrayList<ProjectRecord>();

                            // Archive records are filtered for validity while collecting. The
                            // directory branch below filters only after building its records.
                            if (!collectProjectFilesFromProvider(files, provider, child, 0, monitor)) {
                                return;
                            }
                            monitor.worked(50);
                            monitor
                                .subTask(ProjectUIMessages.projectImportPage_processingMessage);
                            for (ProjectRecord pr : files) {
                                selectedProjects.add(pr);
                            }

                        } else if (!dirSelected && ArchiveFileManipulations.isZipFile(path)) {
                            ZipFile sourceFile = getSpecifiedZipSourceFile(path);
                            if (sourceFile == null) {
                                return;
                            }

                            ZipLeveledStructureProvider provider = ArchiveFileManipulations
                                .getZipStructureProvider(sourceFile, getContainer().getShell());
                            Object child = provider.getRoot();
                            Collection<ProjectRecord> files = new ArrayList<ProjectRecord>();

                            if (!collectProjectFilesFromProvider(files, provider, child, 0, monitor)) {
                                return;
                            }
                            monitor.worked(50);
                            monitor
                                .subTask(ProjectUIMessages.projectImportPage_processingMessage);
                            for (ProjectRecord pr : files) {
                                selectedProjects.add(pr);
                            }

                        } else if (dirSelected && directory.isDirectory()) {
                            Collection<File> files = new ArrayList<File>();
                            if (!collectProjectFilesFromDirectory(files, directory, monitor)) {
                                return;
                            }
                            monitor.worked(50);
                            monitor
                                .subTask(ProjectUIMessages.projectImportPage_processingMessage);
                            for (File file : files) {
                                ProjectRecord pr = new ProjectRecord(file);
                                if (pr.isValid) {
                                    selectedProjects.add(pr);
                                }
                            }
                        } else {
                            // This branch reports the same 60 units as the scanning branches.
                            monitor.worked(60);
                        }
                        monitor.done();
                    }
                });
            } catch (InvocationTargetException e) {
                ProjectUIPlugin.log(e.getMessage(), e);
            } catch (InterruptedException e) {
            }
        } finally {
            // This block runs on every exit, including the unchanged-path and empty-path returns.
            // updateStatus(true) resets the checks and auto-checks a sole listed project.
            updateOptions();
            updateStatus(true);
        }
    }

    /**
     * Update enable states and values of option checkboxes.
     */
    private void updateOptions() {
        // Archive imports always copy and never pull in referenced projects, so both boxes are
        // fixed and disabled.
        if (projectFromArchiveRadio.getSelection()) {
            copyCheckbox.setEnabled(false);
            copyCheckbox.setSelection(true);
            importReferencedProjectsCheckbox.setEnabled(false);
            importReferencedProjectsCheckbox.setSelection(false);
        } else if (projectFromDirectoryRadio.getSelection()) {
            Object[] selectedRecords = projectsList.getCheckedElements();

            final int numRecords = selectedRecords.length;
            int numProjectRecords = 0;
            int numProjectspecRecords = 0;
            int numProjectImportspecRecords = 0;
            int numWorkspaceImportspecRecords = 0;
            for (Object element : selectedRecords) {
                ProjectRecord pr = (ProjectRecord) element;
                if (pr.projectspecFile != null || pr.projectspecArchive != null) {
                    ++numProjectspecRecords;
                }
                if (pr.importspecFile != null) {
                    ++numWorkspaceImportspecRecords;
                }
                // A .project record counts as an import-spec project when its folder also holds a
                // project import spec. Otherwise it counts as a plain project.
                if (pr.projectFile != null) {
                    if (ImportSpecParser.findProjectImportSpecFile(pr.projectFile.getParentFile()) != null) {
                        ++numProjectImportspecRecords;
                    } else {
                        ++numProjectRecords;
                    }
                }
            }

            // Each option is encoded as a checkbox state. optUnforced (0) leaves the box enabled
            // and showing the user's own choice. optTrue (1) disables the box and checks it.
            // optForcedTrue (1|2 = 3) disables, checks and grays it to mark a value forced by a
            // mixed selection. optFalse is used only as the second bit of optForcedTrue.
            final int optUnforced = 0;
            final int optTrue = 1;
            final int optFalse = 2;
            final int optForcedTrue = optTrue | optFalse;

            int forceCopyIntoWorkspace = optUnforced;
            int forceImportReferencedProjects = optUnforced;
            // A selection is mixed when it holds at least one record and no single kind accounts
            // for all of them. Example: three checked records, one projectspec and two plain
            // .project folders, give counts 2, 1, 0, 0 against 3, so both options are forced and
            // grayed. Each record falls into at most one bucket, because the constructors set only
            // one of its file fields.
            boolean isMixedSelection = numRecords > 0 && numRecords != numProjectRecords
                && numRecords != numProjectspecRecords
                && numRecords != numProjectImportspecRecords
                && numRecords != numWorkspaceImportspecRecords;

            if (isMixedSelection) {
                forceImportReferencedProjects |= optForcedTrue;
                forceCopyIntoWorkspace |= optForcedTrue;
            } else if (numRecords > 0) {
                if (numRecords == numProjectspecRecords) {
                    forceImportReferencedProjects |= optTrue;
                    forceCopyIntoWorkspace |= optTrue;
                } else if (numRecords == numProjectImportspecRecords) {
                    forceImportReferencedProjects |= optTrue;
                    forceCopyIntoWorkspace |= optTrue;
                } else if (numRecords == numWorkspaceImportspecRecords) {
                    forceCopyIntoWorkspace |= optForcedTrue;
                    forceImportReferencedProjects |= optTrue;
                }
            }

            // setSelection fires no selection event. copyFiles and importReferencedProjects
            // therefore keep the user's last own choice, and only the boxes show the forced value.
            // validateProjects reads the box state, not the fields.
            copyCheckbox.setGrayed(forceCopyIntoWorkspace == optForcedTrue);
            copyCheckbox.setEnabled(forceCopyIntoWorkspace == optUnforced);
            copyCheckbox.setSelection(forceCopyIntoWorkspace == optUnforced ? copyFiles
                : (forceCopyIntoWorkspace == optTrue || forceCopyIntoWorkspace == optForcedTrue));

            importReferencedProjectsCheckbox.setGrayed(forceImportReferencedProjects == optForcedTrue);
            importReferencedProjectsCheckbox.setEnabled(forceImportReferencedProjects == optUnforced);
            importReferencedProjectsCheckbox
                .setSelection(forceImportReferencedProjects == optUnforced ? importReferencedProjects
                    : (forceImportReferencedProjects == optTrue || forceImportReferencedProjects == optForcedTrue));
        }
    }

    private ZipFile getSpecifiedZipSourceFile(String fileName) {
        // An empty name returns null without a dialog.
        if (fileName.length() == 0) {
            return null;
        }

        try {
            return new ZipFile(fileName);

        } catch (ZipException e) {
            displayErrorDialog(NLS.bind(ProjectUIMessages.projectImportPage_invalidZipFile,
                fileName));

        } catch (IOException e) {
            displayErrorDialog(NLS.bind(ProjectUIMessages.projectImportPage_readFileError, fileName));
        }

        // This is reached only after an error dialog.
        focusArchivePathField();
        return null;
    }

    private TarFile getSpecifiedTarSourceFile(String fileName) {
        if (fileName.length() == 0) {
            return null;
        }

        try {
            return new TarFile(fileName);

        } catch (TarException e) {
            displayErrorDialog(NLS.bind(ProjectUIMessages.projectImportPage_invalidTarFile,
                fileName));

        } catch (IOException e) {
            displayErrorDialog(NLS.bind(ProjectUIMessages.projectImportPage_readFileError, fileName));
        }

        focusArchivePathField();
        return null;
    }

    /**
     * Gives the archive field the focus. The archive is opened in the forked worker thread, so
     * this runs on the UI thread.
     */
    private void focusArchivePathField() {
        getControl().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                archivePathField.setFocus();
            }
        });
    }

    /**
     * Displays the specified error message in an error dialog with this page as the parent.
     * 
     * @param message
     *            The error message to display
     */
    private void displayErrorDialog(final String message) {
        // Called from the forked worker thread too, so the dialog opens on the UI thread.
        getControl().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                MessageDialog.openError(getContainer().getShell(),
                    ProjectUIMessages.MessageBox_errorTitle,
                    message);
            }
        });
    }

    /**
     * Collects project description files contained in the specified directory.
     * 
     * @param files
     *            The out parameter which stores the descriptors for all located project
     *            files
     * @param directory
     *            The directory which is to be searched for project description files
     * @param monitor
     *            The monitor which is to be used for reporting progress and detecting user
     *            cancellation
     * @return Whether this operation completed without being canceled
     */
    private boolean collectProjectFilesFromDirectory(Collection<File> files, File directory,
        IProgressMonitor monitor) {

        // Cancellation is checked on entry to each level. Once canceled, every later recursive
        // call returns at once. The top-level call still returns true unless canceled before it
        // began, so the caller keeps the files found so far.
        if (monitor.isCanceled()) {
            return false;
        }
        monitor.subTask(NLS.bind(ProjectUIMessages.projectImportPage_checkingMessage, directory
            .getPath()));
        // A folder holding a .project file is one project. It is recorded, and nothing beneath it
        // is searched, including spec files.
        File projectDescriptionFile = new File(directory, IProjectDescription.DESCRIPTION_FILE_NAME);
        if (projectDescriptionFile.isFile()) {
            files.add(projectDescriptionFile);
            return true;
        }

        /* Collect *.projectspec and *.importspec file */
        File[] contents = directory.listFiles();
        // The directory may not be readable
        if (contents == null) {
            return true;
        }

        // Look for any projectspec file that might be in this root directory.
        for (File file : contents) {
            // Spec files are collected at every level that has no .project file, so one folder may
            // yield several records. The projectspec test here includes the leading dot.
            if (file.isFile()
                && (file.getName().endsWith(
                    '.' + ProjectSpecParser.PROJECTSPEC_FILE_EXTENSION) || file.getName().endsWith(
                    ".importspec"))) { //$NON-NLS-1$
                files.add(file);
            }
        }

        // Look for sub-directories in this root directory.
        for (File dir : contents) {
            // The .metadata folder of a workspace is not searched.
            if (dir.isDirectory() && !dir.getName().equals(METADATA_FOLDER)) {
                collectProjectFilesFromDirectory(files, dir, monitor);
            }
        }

        return true;
    }

    /**
     * Collects project description files contained in the specified provider.
     * 
     * @param files
     *            The out parameter which stores the descriptors for all located project
     *            files
     * @param provider
     *            the structure provider
     * @param entry
     *            the current entry
     * @param monitor
     *            The monitor which is to be used for reporting progress and detecting user
     *            cancellation
     * @return Whether this operation completed without being canceled
     */
    private boolean collectProjectFilesFromProvider(Collection<ProjectRecord> files,
        ILeveledImportStructureProvider provider, Object entry, int level, IProgressMonitor monitor) {
        // level is the depth of entry below the archive root, where the root is 0. A record keeps
        // the depth of its parent folder and later uses it as the strip count. Example:
        // "a/b/.project" yields parent b and level 2, so setStrip(2) drops "a/b/" and the files
        // land at the project root.
        if (monitor.isCanceled()) {
            return false;
        }

        monitor.subTask(NLS.bind(ProjectUIMessages.projectImportPage_checkingMessage, provider
            .getLabel(entry)));

        // A null child list is treated as an empty folder.
        List<Object> children = provider.getChildren(entry);
        if (children == null) {
            children = new ArrayList<Object>(1);
        }

        Iterator<Object> childrenEnum = children.iterator();
        while (childrenEnum.hasNext()) {
            Object child = childrenEnum.next();
            if (provider.isFolder(child)) {
                // Unlike the directory walk, archives are searched all the way down, even below
                // folders that hold a .project file. The recursive result is ignored.
                collectProjectFilesFromProvider(files, provider, child, level + 1, monitor);

            } else {
                String elementLabel = provider.getLabel(child);
                if (elementLabel.equals(IProjectDescription.DESCRIPTION_FILE_NAME)) {
                    ProjectRecord proj = new ProjectRecord(child, entry, level, provider);
                    if (proj.isValid) {
                        files.add(proj);
                    }
                } else if (elementLabel.endsWith(ProjectSpecParser.PROJECTSPEC_FILE_EXTENSION)) {
                    ProjectRecord proj = new ProjectRecord(child, entry, level, provider);
                    if (proj.isValid) {
                        files.add(proj);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Invoke the directory browser dialog to get the source directory.
     */
    private void handleBrowseDirectoriesButton() {
        DirectoryDialog dialog = new DirectoryDialog(directoryPathField.getShell());
        dialog.setText(ProjectUIMessages.projectImportPage_selectDirectoryDialog_title);

        // The start folder is the field text, else the last chosen directory, else the workspace
        // root. It is used only if it is an existing directory.
        String filterPathString = directoryPathField.getText().trim();
        if (filterPathString.length() == 0) {
            filterPathString = getDialogSettings().get(STG__BROWSE_DIRS_FILTER);
            if (filterPathString == null || filterPathString.length() == 0) {
                filterPathString = ResourcesPlugin.getWorkspace().getRoot().getLocation()
                    .toString();
            }
        }

        Path filterPath = new Path(filterPathString);
        if (filterPath.toFile().isDirectory()) {
            dialog.setFilterPath(filterPath.toOSString());
        }
        String selectedDirectory = dialog.open();
        if (selectedDirectory != null) {
            // The chosen directory is remembered as the next start folder and scanned at once.
            getDialogSettings().put(STG__BROWSE_DIRS_FILTER, selectedDirectory);
            directoryPathField.setText(selectedDirectory);
            updateProjectsList(selectedDirectory);
        }
    }

    /**
     * Invoke the archive browser dialog to get the source zip file.
     */
    private void handleBrowseArchivesButton() {
        FileDialog dialog = new FileDialog(archivePathField.getShell());
        dialog.setText(ProjectUIMessages.projectImportPage_selectArchiveDialog_title);
        dialog.setFilterExtensions(FILE_IMPORT_MASK);

        String filterPathString = archivePathField.getText().trim();
        if (filterPathString.length() == 0) {
            filterPathString = getDialogSettings().get(STG__BROWSE_ZIPS_FILTER);
            if (filterPathString == null || filterPathString.length() == 0) {
                filterPathString = ResourcesPlugin.getWorkspace().getRoot().getLocation()
                    .toString();
            }
        }

        // The stored value is the last chosen archive file itself, so the folder that holds it is
        // used.
        Path filterPath = new Path(filterPathString);
        File filterFile = filterPath.toFile();
        if (filterFile.isDirectory()) {
            dialog.setFilterPath(filterPath.toOSString());
        } else if (filterFile.isFile()) {
            dialog.setFilterPath(filterPath.removeLastSegments(1).toOSString());
        }
        String selectedArchive = dialog.open();
        if (selectedArchive != null) {
            getDialogSettings().put(STG__BROWSE_ZIPS_FILTER, selectedArchive);
            archivePathField.setText(selectedArchive);
            updateProjectsList(selectedArchive);
        }
    }

    /**
     * Create the selected projects
     * 
     * @return boolean - <code>true</code> if the creation was successful.
     */
    public boolean createProjects() {
        // Settings are saved first, so the choices persist even when the import fails or is
        // canceled.
        saveWidgetValues();
        // This local list shadows the field. It holds only the checked records, captured on the UI
        // thread before the operation is forked.
        final List<ProjectRecord> selectedProjects = new LinkedList<ProjectRecord>();
        for (Object element : projectsList.getCheckedElements()) {
            selectedProjects.add((ProjectRecord) element);
        }

        WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
            @Override
            protected void execute(IProgressMonitor monitor)
                throws InvocationTargetException,
                    InterruptedException {
                try {
                    monitor.beginTask("", selectedProjects.size()); //$NON-NLS-1$
                    // Cancellation is checked once, before the first project. Each project gets
                    // one tick.
                    if (monitor.isCanceled()) {
                        throw new OperationCanceledException();
                    }
                    for (ProjectRecord project : selectedProjects) {
                        createExistingProject(project, new SubProgressMonitor(monitor, 1));
                    }
                } finally {
                    monitor.done();
                }
            }
        };

        // A fresh callback is made per Finish, so issues from an earlier attempt are not reported
        // again.
        callback = new CommonUIServiceCallback();

        try {
            getContainer().run(true, true, op);

            // Only the first selected project that now exists is revealed, then the loop stops.
            for (ProjectRecord pr : selectedProjects) {
                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
                    pr.getEffectiveProjectName());
                if (project.exists()) {
                    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getActivePage();
                    IViewPart projectExplorerView = page
                        .findView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
                    if (projectExplorerView != null) {
                        page.activate(projectExplorerView);
                        ISetSelectionTarget selectionTarget = projectExplorerView
                            .getAdapter(ISetSelectionTarget.class);
                        if (selectionTarget != null) {
                            selectionTarget.selectReveal(new StructuredSelection(project));
                        }
                    }
                    break;
                }
            }

        } catch (InterruptedException e) {
            // A canceled import shows no summary dialog.
            return false;
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // The failure becomes an issue in the summary dialog instead of an exception.
            callback.handleError(t.getLocalizedMessage(), -1, new Object[] { t });
        } finally {
            // This runs on every outcome, clearing the archive providers cached for this shell.
            ArchiveFileManipulations.clearProviderCache(getContainer().getShell());
        }

        if (!callback.issues.isEmpty()) {
            IStatus resultStatus = callback.openSummaryDialog(
                CommonProjectUIMessages.summaryDialog_msg_projectImport,
                getShell());
            // Only an ERROR summary makes this method return false. Lower severities still count
            // as success.
            if (resultStatus.getSeverity() == IStatus.ERROR) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create the project described in record.
     * 
     * @param record
     * @param monitor
     * @throws InvocationTargetException
     * @throws InterruptedException
     */
    private void createExistingProject(final ProjectRecord record, IProgressMonitor monitor)
        throws InvocationTargetException,
            InterruptedException {

        final IWorkspace ws = ResourcesPlugin.getWorkspace();
        // import from archive file
        if (record.projectArchive != null) {
            final IProject project = ws.getRoot().getProject(record.getEffectiveProjectName());
            // While this project is imported, any managed-project update question is answered
            // "YES" without prompting. The finally block below restores the null query.
            UpdateManagedProjectManager.setUpdateProjectQuery(new IOverwriteQuery() {
                @Override
                public String queryOverwrite(String pathString) {
                    return YES;
                }
            });
            try {
                // The import runs as one workspace operation under the build rule with
                // AVOID_UPDATE, so resource change notifications are batched until it ends.
                ws.run(new IWorkspaceRunnable() {
                    @Override
                    public void run(IProgressMonitor monitor) throws CoreException {
                        List<Object> fileSystemObjects = new LinkedList<Object>();
                        getFilesForProject(fileSystemObjects, record.archiveStructureProvider,
                            record.parent);
                        // Import the files
                        record.archiveStructureProvider.setStrip(record.level);
                        ImportOperation operation = new ImportOperation(project.getFullPath(),
                            record.archiveStructureProvider.getRoot(),
                            record.archiveStructureProvider, ProjectImportPage.this,
                            fileSystemObjects);
                        try {
                            operation.setContext(getShell());
                            operation.run(monitor);
                            // Ensure files are writable
                            AProjectService.makeFilesWriteable(EFS.getStore(project
                                .getLocationURI()));
                        } catch (Exception x) {
                            // Any failure while copying removes the half-imported project and its
                            // contents before the error is raised.
                            project.delete(IProject.ALWAYS_DELETE_PROJECT_CONTENT, null);
                            throw new CoreException(new Status(IStatus.ERROR,
                                "com.ti.ccstudio.project.ui", null, x)); //$NON-NLS-1$
                        }

                        Set<String> errors = BuildModelLoader.INSTANCE
                            .preGenerateDynamicBuildDefinitions(project);
                        // Missing tool definitions are reported as issues and the project is
                        // deleted. Returning normally lets the remaining selected projects still
                        // be imported.
                        if (errors != null) {
                            for (String error : errors) {
                                callback
                                    .handleError(
                                        NLS
                                            .bind(
                                                ProjectCoreMessages.projectImporter_msg_toolDefinitionMissing,
                                                project.getName(), error), 0);
                            }
                            project.delete(IProject.ALWAYS_DELETE_PROJECT_CONTENT, null);
                            return;
                        }

                        // Make sure it's valid. We get complaints otherwise
                        IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
                        // A project whose managed build info is absent or invalid is handled the
                        // same way: reported, deleted, and the loop continues.
                        if (buildInfo == null
                            || !buildInfo.isValid()
                            || !buildInfo.getManagedProject().isValid()) {
                            callback.handleError(NLS.bind(
                                ProjectCoreMessages.projectImporter_msg_projectInvalid, project
                                    .getName()), 0);
                            project.delete(IProject.ALWAYS_DELETE_PROJECT_CONTENT, null);
                            return;
                        }

                        // Disable Codan
                        ProjectCoreUtils.disableCodan(project);
                    }
                }, ws.getRuleFactory().buildRule(), IWorkspace.AVOID_UPDATE, monitor);
            } catch (CoreException e) {
                // The runnable can throw only CoreException. InvocationTargetException and
                // InterruptedException causes are unwrapped so the caller sees the original type.
                if (e.getCause() instanceof InvocationTargetException) {
                    throw (InvocationTargetException) e.getCause();
                } else if (e.getCause() instanceof InterruptedException) {
                    throw (InterruptedException) e.getCause();
                }
                throw new InvocationTargetException(e);
            } finally {
                UpdateManagedProjectManager.setUpdateProjectQuery(null);
            }
        } else if (record.projectspecFile != null) {
            // Import CCS projectspec file
            try {
                monitor.beginTask(ProjectUIMessages.projectImportPage_createProjectsTask, 100);
                // This passes the name entered on the settings page and the current device. The
                // connection is set separately below.
                ProjectCreator.CCSProjectCreationCommand cmd = new ProjectCreator.CCSProjectCreationCommand(
                    record.projectspecFile, contextProjectName, contextDevice);
                cmd.connection = contextConnection;
                ProjectCreator.INSTANCE.createCCSProject(cmd, callback, new SubProgressMonitor(
                    monitor, 100));
            } catch (CoreException e) {
                throw new InvocationTargetException(e);
            } finally {
                monitor.done();
            }
        } else if (record.projectspecArchive != null) {
            IPath tempDirectoryPath = VOLATILE_DIR_PATH;
            File tempDirectory = tempDirectoryPath.toFile();
            // Strip 0 keeps full archive paths, so the spec file is later found under the volatile
            // directory by its full archive path.
            record.archiveStructureProvider.setStrip(0);

            try {
                monitor.beginTask(ProjectUIMessages.projectImportPage_createProjectsTask, 200);
                IStatus extractionStatus = Status.OK_STATUS;
                // Extraction happens only while the volatile directory is absent. Once present, it
                // is reused unchanged for every later archived projectspec until dispose deletes
                // it. Progress is 100 units for extraction and 100 for creation, of 200.
                if (!tempDirectory.exists()) {
                    extractionStatus = importFolder(record.archiveStructureProvider.getRoot(),
                        record.archiveStructureProvider, tempDirectoryPath, new SubProgressMonitor(
                            monitor, 100));
                } else {
                    monitor.worked(100);
                }
                if (!extractionStatus.isOK()) {
                    callback.handleStatus(extractionStatus);
                    // An extraction error goes to the callback and this record is skipped without
                    // an exception.
                    return;
                }
                File projectSpecFile = new File(tempDirectory,
                    record.archiveStructureProvider.getFullPath(record.projectspecArchive));
                // If the spec file is not found after extraction, nothing is created and no issue
                // is reported.
                if (projectSpecFile.isFile()) {
                    // Unlike the projectspec-file branch, no context project name, device or
                    // connection is passed here.
                    ProjectCreator.CCSProjectCreationCommand cmd = new ProjectCreator.CCSProjectCreationCommand(
                        projectSpecFile);
                    ProjectCreator.INSTANCE.createCCSProject(cmd, callback, new SubProgressMonitor(
                        monitor, 100));
                }

            } catch (CoreException e) {
                throw new InvocationTargetException(e);
            } finally {
                monitor.done();
            }
        } else if (record.importspecFile != null) {
            // Import CCS workspace importspec file
            try {
                monitor.beginTask(ProjectUIMessages.projectImportPage_createProjectsTask, 100);
                ProjectImporter.ProjectImportCommand cmd = new ProjectImporter.ProjectImportCommand(
                    Path.fromOSString(record.importspecFile.getAbsolutePath()));
                ProjectImporter.INSTANCE.importProject(cmd, callback, new SubProgressMonitor(
                    monitor, 100));
            } catch (CoreException e) {
                throw new InvocationTargetException(e);
            } finally {
                monitor.done();
            }
        } else if (record.projectFile != null) {
            // Import new non-CCS project
            try {
                monitor.beginTask(ProjectUIMessages.projectImportPage_createProjectsTask, 100);
                // The importer gets the project folder, not the .project file. It also gets this
                // page's copy and referenced-project choices and the search directory.
                ProjectImporter.ProjectImportCommand cmd = new ProjectImporter.ProjectImportCommand(
                    Path.fromOSString(record.projectFile.getParentFile().getAbsolutePath()));
                // Provide hints about copying the project files and importing referenced
                // projects, as chosen on this page.
                cmd.copyIntoWorkspace = copyFiles;
                cmd.autoImportReferencedProjects = importReferencedProjects;
                cmd.referencedProjectSearchDirectory = searchDirectoryPath;
                ProjectImporter.INSTANCE.importProject(cmd, callback, new SubProgressMonitor(
                    monitor, 100));
            } catch (CoreException e) {
                throw new InvocationTargetException(e);
            } finally {
                monitor.done();
            }
        }
    }

    /**
     * Imports the folder resources starting from the specified folderObject. Any errors
     * encountered while importing resources are added to a MultiStatus. All errors relating
     * to importing this folder are added to this MultiStatus.
     * 
     * @param folderObject
     *            An opaque object representing the actual folder resource to be imported.
     *            This object is interpreted by the structureProvider.
     * @param structureProvider
     *            The provider of the files and folders to be imported.
     * @param destinationLocation
     *            The location where files imported from the archive are to be placed.
     * @param monitor
     *            The progress monitor where information regarding completion is to be
     *            displayed. Should not be null.
     * @return A MultiStatus containing any errors encountered while importing resources from
     *         this folder.
     */
    private MultiStatus importFolder(Object folderObject,
        ILeveledImportStructureProvider structureProvider,
        IPath destinationLocation,
        IProgressMonitor monitor) {
        IPath relativePath = new Path(structureProvider.getFullPath(folderObject));
        IPath folderPath = destinationLocation.append(relativePath);

        MultiStatus cumulativeStatus = new MultiStatus("com.ti.ccstudio.project.ui", //$NON-NLS-1$
            IStatus.OK, null, null);

        // A relative path whose ".." segments climb above destinationLocation ends up outside it.
        // Such an entry is reported as a read error and nothing is written; for a folder, its
        // whole subtree is skipped.
        if (!destinationLocation.isPrefixOf(folderPath)) {
            cumulativeStatus.add(new Status(IStatus.ERROR, "org.eclipse.ui", 0, NLS.bind( //$NON-NLS-1$
                ProjectUIMessages.projectImportPage_readFileError, relativePath), null));
            return cumulativeStatus;
        }

        // Folders are created before their children are visited. importFile relies on this and
        // creates no parent directories itself.
        File folder = folderPath.toFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }

        for (Object childObject : structureProvider.getChildren(folderObject)) {
            if (structureProvider.isFolder(childObject)) {
                // merge raises the overall severity to the worst child status.
                cumulativeStatus.merge(importFolder(childObject, structureProvider,
                    destinationLocation, monitor));
            } else {
                cumulativeStatus.merge(importFile(childObject, structureProvider,
                    destinationLocation, monitor));
            }
        }

        return cumulativeStatus;
    }

    /**
     * Imports the specified file using the given structure provider.
     * 
     * @param fileObject
     *            An opaque object representing the actual file resource to be imported.
     *            This object is interpreted by the structureProvider.
     * @param structureProvider
     *            The provider of the files and folders to be imported.
     * @param destinationLocation
     *            The location where files imported from the archive are to be placed.
     * @param monitor
     *            The progress monitor where information regarding completion is to be
     *            displayed. Should not be null.
     * @return The Status representing the outcome of extracting the file resource
     */
    private IStatus importFile(Object fileObject,
        ILeveledImportStructureProvider structureProvider,
        IPath destinationLocation,
        IProgressMonitor monitor) {
        IPath relativePath = new Path(structureProvider.getFullPath(fileObject));
        monitor.subTask(relativePath.toString());

        IPath filePath = destinationLocation.append(relativePath);
        // This is the same containment test as in importFolder, applied to each file.
        if (!destinationLocation.isPrefixOf(filePath)) {
            return new Status(IStatus.ERROR, "org.eclipse.ui", 0, NLS.bind( //$NON-NLS-1$
                ProjectUIMessages.projectImportPage_readFileError, relativePath), null);
        }

        File file = filePath.toFile();

        InputStream contents = structureProvider.getContents(fileObject);
        if (contents == null) {
            return new Status(IStatus.ERROR, "org.eclipse.ui", 0, NLS.bind( //$NON-NLS-1$
                ProjectUIMessages.projectImportPage_readFileError, relativePath), null);
        }

        // The file is copied in 1024-byte chunks until read returns -1. Both streams are closed in
        // finally on every path, and close errors are ignored so they cannot replace the result.
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);

            int bytesRead = 0;
            byte[] readBuffer = new byte[1024];
            while ((bytesRead = contents.read(readBuffer)) != -1) {
                outputStream.write(readBuffer, 0, bytesRead);
            }
        } catch (Exception x) {
            // Any copy failure becomes an ERROR status carrying the exception. A partly written
            // file is left in place.
            return new Status(IStatus.ERROR, "org.eclipse.ui", 0, x.getMessage(), x); //$NON-NLS-1$
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            try {
                contents.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        return Status.OK_STATUS;
    }

    /**
     * Get all the files for a project. Used by the filesystem import utils.
     * 
     * @param files
     *            the list of files to append to
     * @param structureProvider
     *            the provider
     * @param entry
     *            the last entry
     */
    private boolean getFilesForProject(Collection<Object> files,
        IImportStructureProvider structureProvider,
        Object entry) {

        List<Object> children = structureProvider.getChildren(entry);

        Iterator<Object> childrenEnum = children.iterator();
        while (childrenEnum.hasNext()) {
            Object child = childrenEnum.next();
            // Entries that are File objects named exactly ".importspec" or ".ccsimportspec" are
            // left out. A folder with such a name is skipped together with its whole subtree.
            if ((child instanceof File && ".importspec" //$NON-NLS-1$
                .equals(((File) child).getName()))
                || (child instanceof File && ".ccsimportspec" //$NON-NLS-1$
                    .equals(((File) child).getName()))) {
                continue;
            }

            files.add(child);
            if (structureProvider.isFolder(child)) {
                getFilesForProject(files, structureProvider, child);
            }
        }

        // The result is always true.
        return true;
    }

    /**
     * Overrides dispose in order to discard directories created during extraction of import
     * archives.
     * 
     */
    @Override
    public void dispose() {
        // super.dispose runs even if deleting the extraction directory throws.
        try {
            File volatileDirectory = VOLATILE_DIR_PATH.toFile();
            if (volatileDirectory.exists()) {
                ProjectCoreUtils.delete(volatileDirectory);
            }
        } finally {
            super.dispose();
        }
    }

    @Override
    public void setWizard(IWizard newWizard) {
        super.setWizard(newWizard);
        IDialogSettings wizardSettings = newWizard.getDialogSettings();
        pageSettings = wizardSettings.getSection(STG_PAGE_SECTION);
        // There is one section per page class, created on first use. Before setWizard,
        // getDialogSettings returns null, which restore and save both tolerate.
        if (pageSettings == null) {
            pageSettings = wizardSettings.addNewSection(STG_PAGE_SECTION);
        }
    }

    /**
     * Allow setting a product upon which to search for projects.
     * 
     * @param product
     */
    public void setContextProduct(IProduct product) {
        contextProduct = product;
    }

    /**
     * Returns the settings section specific to this page.
     */
    @Override
    protected IDialogSettings getDialogSettings() {
        return pageSettings;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.dialogs.IOverwriteQuery#queryOverwrite(java.lang.String)
     */
    @Override
    public String queryOverwrite(String pathString) {
        final Path path = new Path(pathString);

        String messageString;

        // Break the message up if there is a file name and a directory
        // and there are at least 2 segments.
        if (path.getFileExtension() == null || path.segmentCount() < 2) {
            messageString = NLS.bind(ProjectUIMessages.projectImportPage_existsQuestion, pathString);
        } else {
            messageString = NLS.bind(ProjectUIMessages.projectImportPage_overwriteNameAndPathQuestion,
                path.lastSegment(), path.removeLastSegments(1).toOSString());
        }

        final MessageDialog dialog = new MessageDialog(getContainer().getShell(),
            ProjectUIMessages.MessageBox_questionTitle, null, messageString, MessageDialog.QUESTION,
            new String[] { IDialogConstants.YES_LABEL,
                IDialogConstants.YES_TO_ALL_LABEL,
                IDialogConstants.NO_LABEL,
                IDialogConstants.NO_TO_ALL_LABEL,
                IDialogConstants.CANCEL_LABEL },
            0);

        // These indexes match the button order above: Yes, Yes to All, No, No to All, Cancel.
        // Changing one list requires changing the other.
        final String[] response = new String[] { YES, ALL, NO, NO_ALL, CANCEL };

        // The dialog is opened through syncExec because ImportOperation may ask from the forked
        // worker thread. syncExec blocks until the user answers.
        getControl().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                dialog.open();
            }
        });

        // A negative return code, as from closing the dialog without a button, is answered
        // "CANCEL".
        return dialog.getReturnCode() < 0 ? CANCEL : response[dialog.getReturnCode()];
    }

    /**
     * Returns the project records that are currently valid and should be displayed in the
     * list.
     * 
     * @return The project records that are currently valid and should be displayed in the
     *         list
     */
    private ProjectRecord[] getValidProjects() {

        // Validate the selection dynamically and keep the list of valid projects at hand
        validateProjects(selectedProjects);

        List<ProjectRecord> validProjects = new LinkedList<ProjectRecord>();
        // This returns a snapshot taken after validateProjects may have removed entries from
        // selectedProjects.
        for (ProjectRecord project : selectedProjects) {
            validProjects.add(project);
        }
        return validProjects.toArray(new ProjectRecord[validProjects.size()]);
    }

    /**
     * Returns whether the specified project directory supposedly maps to a project
     * that exists at the corresponding path in the workspace.
     * 
     * @param pr
     *            The record describing the project
     * @return Whether there supposedly is a project at the corresponding workspace path
     *         matching the specified project
     */
    private boolean isProjectInWorkspacePath(ProjectRecord pr) {
        IPath wsPath = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        File localProjectFile = wsPath.append(pr.getEffectiveProjectName()).toFile();
        // It is not a conflict when the .project being imported already sits in that workspace
        // folder, e.g. importing /ws/foo in place. Importing /other/foo while /ws/foo exists is
        // one.
        if (pr.projectFile != null && localProjectFile.equals(pr.projectFile.getParentFile())) {
            // The selected project file is the one that already exists in the workspace
            return false;
        }
        return localProjectFile.exists();
    }

    /**
     * Returns whether the specified project record supposedly maps to a project that exists
     * in the workspace regardless of its physical location.
     * 
     * @param pr
     *            The record describing the project
     * @return Whether there supposedly is an actual project installed matching the
     *         specified project
     */
    private boolean isProjectInWorkspace(ProjectRecord pr) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(pr.getEffectiveProjectName())
            .exists();
    }

    /**
     * Restore widget values to the values that were previously collected from a prior page
     */
    private void restoreWidgetValues() {
        IDialogSettings settings = getDialogSettings();

        if (settings != null) {
            // A missing key reads as false. On first use both options therefore start unchecked
            // and directory mode is selected, overriding the field initializers.
            copyFiles = settings.getBoolean(STG__COPY_INTO_WORKSPACE);
            copyCheckbox.setSelection(copyFiles);

            importReferencedProjects = settings.getBoolean(STG__IMPORT_REFERENCED_PROJECTS);
            importReferencedProjectsCheckbox.setSelection(importReferencedProjects);

            boolean archiveSelected = settings.getBoolean(STG__IMPORT_FROM_ARCHIVE);
            projectFromDirectoryRadio.setSelection(!archiveSelected);
            projectFromArchiveRadio.setSelection(archiveSelected);
            if (archiveSelected) {
                // These handlers also start the first scan for the restored path.
                handleSelectArchiveRadio();
            } else {
                handleSelectDirectoryRadio();
            }
        }
    }

    /**
     * Since Finish was pressed, write widget values to the dialog store so that they will
     * persist into the next invocation of this page
     */
    private void saveWidgetValues() {
        IDialogSettings settings = getDialogSettings();

        if (settings != null) {
            settings.put(STG__COPY_INTO_WORKSPACE, copyFiles);
            settings.put(STG__IMPORT_REFERENCED_PROJECTS, importReferencedProjects);
            settings.put(STG__IMPORT_FROM_ARCHIVE, projectFromArchiveRadio.getSelection());
        }
    }

    /**
     * Only include projects that are valid projects
     */
    private void validateProjects(Collection<ProjectRecord> projects) {
        // These are the names referenced by the user-checked projects. A listed project with such
        // a name is flagged PROJECT_IN_REFERENCES and cannot be checked on its own. The checkbox
        // widget is read here, not the field.
        Set<String> selectedProjectReferences = new HashSet<String>();

        for (ProjectRecord pr : projectsSelectedByUsers) {
            if (importReferencedProjectsCheckbox.getSelection()) {
                selectedProjectReferences.addAll(pr.referencedProjects);
            }
        }

        // Exclude invalid projects and flag conflicted projects
        Iterator<ProjectRecord> i = projects.iterator();
        while (i.hasNext()) {
            ProjectRecord pr = i.next();

            // Records without a name, and the RemoteSystemsTempFiles project, are removed from the
            // scan result itself, not just hidden.
            if (pr.projectName == null || pr.projectName.equals("RemoteSystemsTempFiles")) { //$NON-NLS-1$
                // We don't want internal projects to be imported
                i.remove();
                continue;
            }

            // Conflicts are tested in order and the first match wins. First, the name is already
            // used in the workspace. Next, a same-named folder exists under the workspace root
            // (only while copying is checked). Last, the name is referenced by a checked project
            // (only while importing references is checked). The flag is recomputed on every call.
            if (isProjectInWorkspace(pr)) { // Detect projects actually in the workspace
                pr.hasConflicts = ProjectConflictTypes.PROJECT_IN_WORKSPACE;
            } else if (isProjectInWorkspacePath(pr) && copyCheckbox.getSelection()) { // Detect
                // project
                // folders
                // that may
                // end up
                // overlapping
                // if
                // "copy to
                // workspace"
                // is
                // selected;
                // only
                // worth
                // reporting
                // the
                // conflict
                // if
                // "copy
                // to
                // workspace"
                // was
                // selected
                pr.hasConflicts = ProjectConflictTypes.PROJECT_IN_WORKSPACE_PATH;
            } else if (selectedProjectReferences.contains(pr.projectName)) {
                pr.hasConflicts = ProjectConflictTypes.PROJECT_IN_REFERENCES;
            } else {
                pr.hasConflicts = ProjectConflictTypes.NO_CONFLICT;
            }
        }
    }

    /**
     * Update wizard page based on the current status and valid selection.
     * 
     * @param projectListChanged
     */
    private void updateStatus(boolean projectListChanged) {
        // Conflicts are revalidated before the refresh, because they depend on the current checks
        // and option boxes.
        ProjectRecord[] projects = getValidProjects();

        projectsList.refresh(true);
        if (projectListChanged) {
            // Only after a new scan: a single listed project is checked automatically, otherwise
            // all checks are cleared.
            if (projects.length == 1) {
                projectsList.setChecked(projects[0], true);
                projectsSelectedByUsers.add(projects[0]);
            } else {
                projectsList.setCheckedElements(new ProjectRecord[0]);
            }
            updateOptions();
        }

        // Remove conflicted projects from checked projects list
        for (ProjectRecord projectRecord : new LinkedList<ProjectRecord>(projectsSelectedByUsers)) {
            if (projectRecord.hasConflicts != ProjectConflictTypes.NO_CONFLICT) {
                projectsList.setChecked(projectRecord, false);
                projectsSelectedByUsers.remove(projectRecord);
            }
        }

        // This resets any earlier error message. The first checked record with an invalid name
        // sets a new one.
        setMessage(getDescription());

        for (Object project : projectsList.getCheckedElements()) {
            IStatus status = ProjectUIUtils.validateProjectName(((ProjectRecord) project)
                .getEffectiveProjectName());
            if (!status.isOK()) {
                setMessage(status.getMessage(), ERROR);
                break;
            }
        }

        // Finish is possible only with no error message and at least one checked record.
        setPageComplete(getMessageType() != ERROR && projectsList.getCheckedElements().length > 0);
    }

    /**
     * Class to describe a potential project to be imported.<br>
     * It either refers to a normal project (.project) or a new definition format
     * (.projectspec).
     */
    private class ProjectRecord {

        /**
         * List of all project names referenced by the current project. In the case of
         * importspec files, this list only records the local projects that are referenced.
         */
        public final List<String> referencedProjects = new LinkedList<String>();

        /**
         * Project name for an existing project
         */
        public String projectName; // for display as well

        /**
         * The .project file of a regular CDT/Eclipse project, if any.
         */
        public File projectFile;

        /**
         * True if this project record corresponds to a new definition format (.projectspec)
         */
        public File projectspecFile;

        /**
         * True if this project record corresponds to a local workspace importspec file.
         */
        public File importspecFile;

        // For the .zip file: object represents a .zip file entry for the .project file.

        /**
         * True if this project record corresponds to a .project file in a zip file
         */
        public Object projectArchive;

        /**
         * True if this project record corresponds to a .projectspec file in a zip file
         */
        public Object projectspecArchive;

        public IProjectDescription projectDescription;

        public ILeveledImportStructureProvider archiveStructureProvider;

        public Object parent;

        public int level;

        public ProjectConflictTypes hasConflicts;

        public boolean isValid;

        /**
         * Prepare the project record based on the information contained in the managed
         * definition file.
         */
        public ProjectRecord(File file) {
            if (file.getName().endsWith(
                '.' + ProjectSpecParser.PROJECTSPEC_FILE_EXTENSION)) {
                projectspecFile = file;
                // A null quick-parse result leaves the record invalid.
                ProjectSpecParser.ProjectSpecDescriptor psd = new ProjectSpecParser(projectspecFile)
                    .quickParse();
                if (psd != null) {
                    // Without a device context every parsed spec is accepted. Otherwise a spec not
                    // applicable to the device leaves the record invalid.
                    if (contextDevice == null || psd.isApplicableTo(contextDevice)) {
                        projectName = psd.projectName;
                        referencedProjects.addAll(psd.getAllProjectNamesToBeImported());
                        isValid = true;
                    }
                }
            } else if (file.getName().endsWith(".importspec")) { //$NON-NLS-1$
                importspecFile = file;
                ImportSpecParser.ImportSpecDescriptor isd = new ImportSpecParser(importspecFile).parse();
                if (isd != null && isd.isWorkspaceImportSpec()) {
                    // The displayed name is the file name including its extension.
                    projectName = importspecFile.getName();
                    referencedProjects.addAll(isd.referencedProjectNames);
                    isValid = true;
                }
            } else {
                projectFile = file;

                try {
                    projectDescription = ResourcesPlugin.getWorkspace().loadProjectDescription(
                        Path.fromOSString(file.getAbsolutePath()));
                    projectName = projectDescription.getName();

                    collectReferencedProjects(projectDescription);
                    isValid = true;
                } catch (Exception ex) {
                    // Continue and make this record invalid
                }
            }
        }

        /**
         * Prepare the project information record based on the managed definition file
         * contained inside a .zip file object
         */
        public ProjectRecord(Object file,
            Object parent,
            int level,
            ILeveledImportStructureProvider archiveStructureProvider) {
            this.parent = parent;
            this.level = level;
            this.archiveStructureProvider = archiveStructureProvider;

            if (archiveStructureProvider.getLabel(file).endsWith(
                ProjectSpecParser.PROJECTSPEC_FILE_EXTENSION)) {
                projectspecArchive = file;
                // The name comes from the label alone, e.g. "demo.projectspec" becomes "demo". The
                // spec is not parsed, so the record is always valid, has no references and is not
                // filtered by device.
                projectName = new Path(archiveStructureProvider.getLabel(projectspecArchive))
                    .removeFileExtension().toString();
                isValid = true;
            } else {
                projectArchive = file;
                InputStream stream = archiveStructureProvider.getContents(file);

                // If we can get a description pull the name from there
                if (stream == null) {
                    // Without a stream the record stays invalid.
                    return;
                }

                try {
                    projectDescription = ResourcesPlugin.getWorkspace()
                        .loadProjectDescription(stream);
                    projectName = projectDescription.getName();
                    collectReferencedProjects(projectDescription);
                    isValid = true;
                } catch (Exception ex) {
                    // ignore
                } finally {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        // Ignore
                    }
                }
            }
        }

        /**
         * Returns the project name that is to be used when creating and importing the
         * associated project
         * 
         * @return The effective project name for the associated project
         */
        public String getEffectiveProjectName() {
            // Only projectspec files take the name typed on the settings page. Archived specs and
            // all other records keep their own name.
            if (projectspecFile != null && contextProjectName != null) {
                return contextProjectName;
            }
            return projectName;
        }

        /**
         * Collect any projects referenced by the description of the given project.
         * 
         * @param projectDescription
         *            The project description to collect referenced projects from
         */
        private void collectReferencedProjects(IProjectDescription projectDescription) {

            // Find CDT project references (including any directly imported ones)
            for (IProject referencedProject : projectDescription.getReferencedProjects()) {
                referencedProjects.add(referencedProject.getName());
            }

            // Add into the mix any project system references
            URI projectLocationURI = projectDescription.getLocationURI();
            // Archive records have no projectFile, so they get no fallback location.
            if (projectLocationURI == null && projectFile != null) {
                // The description does not expose its location; fall back to the folder
                // containing the .project file
                projectLocationURI = projectFile.getParentFile().toURI();
            }
            if (projectLocationURI != null) {
                File systemProjectFile = SystemProjectSettings
                    .findSystemFile(projectLocationURI);
                if (systemProjectFile != null) {
                    SystemProjectSettings.SystemProjectDescriptor spd = SystemProjectSettings
                        .quickParse(systemProjectFile);
                    if (spd != null) {
                        referencedProjects.addAll(spd.projectNames);
                    }
                }
            }
        }

        @Override
        public String toString() {
            return projectName;
        }
    }

    private final class ProjectLabelProvider extends
        CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate
        implements
        IColorProvider {

        @Override
        public StyledString getStyledText(Object element) {
            ProjectRecord record = (ProjectRecord) element;
            StyledString ss = new StyledString(record.projectName);

            StyledString.Styler styler = StyledString.DECORATIONS_STYLER;
            // The gray styler applies only to the appended location. The name itself takes the
            // color from getForeground.
            if (record.hasConflicts != ProjectConflictTypes.NO_CONFLICT) {
                styler = StyledString.createColorRegistryStyler(DISABLED_TEXT_COLOR, null);
            }

            // Support project description decoration
            String decoration = getLabelDecoration(record);
            if (decoration != null) {
                ss.append(decoration, styler);
            }
            return ss;
        }

        @Override
        public Image getImage(Object element) {
            ProjectRecord record = (ProjectRecord) element;

            Image image = CommonProjectUIImages.getImage("icons/obj16/project.gif"); //$NON-NLS-1$

            if (record.projectspecFile != null || record.projectspecArchive != null) {
                image = ProjectUIImages.getImage("icons/obj16/project_template.gif"); //$NON-NLS-1$
            } else if (record.importspecFile != null) {
                image = ProjectUIImages.getImage("icons/obj16/project_template.gif"); //$NON-NLS-1$
            }

            // Indicate conflicting projects
            if (record.hasConflicts == ProjectConflictTypes.PROJECT_IN_WORKSPACE) {
                image = ProjectUIImages.getImageWithOverlay(image, "icons/ovr16/error_ovr.gif"); //$NON-NLS-1$
            } else if (record.hasConflicts == ProjectConflictTypes.PROJECT_IN_WORKSPACE_PATH) {
                image = ProjectUIImages.getImageWithOverlay(image, "icons/ovr16/error_ovr.gif"); //$NON-NLS-1$
            } else if (record.hasConflicts == ProjectConflictTypes.PROJECT_IN_REFERENCES) {
                image = ProjectUIImages.getImageWithOverlay(image, "icons/ovr16/info_ovr.gif"); //$NON-NLS-1$
            }
            return image;
        }

        @Override
        public String getTooltipText(Object element) {
            ProjectRecord record = (ProjectRecord) element;
            if (record.hasConflicts == ProjectConflictTypes.PROJECT_IN_WORKSPACE) {
                return NLS
                    .bind(ProjectUIMessages.projectImportPage_projectsInWorkspaceDetailedMsg,
                        record.getEffectiveProjectName());
            } else if (record.hasConflicts == ProjectConflictTypes.PROJECT_IN_WORKSPACE_PATH) {
                return NLS
                    .bind(
                        ProjectUIMessages.projectImportPage_projectsInWorkspaceFolderDetailedMsg,
                        record.getEffectiveProjectName());
            } else if (record.hasConflicts == ProjectConflictTypes.PROJECT_IN_REFERENCES) {
                return NLS.bind(ProjectUIMessages.projectImportPage_projectsInReferencesDetailedMsg,
                    record.projectName);
            } else {
                return null;
            }
        }

        @Override
        public Color getForeground(Object element) {
            ProjectRecord projectRecord = (ProjectRecord) element;

            // Since the project conflicting message is a long one, we don't display
            // it on the item's label. Instead, the user may move the mouse over
            // the project in order to display a tooltip.

            // We choose to render conflict projects using a different system color
            if (projectRecord.hasConflicts != ProjectConflictTypes.NO_CONFLICT) {
                return getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
            }

            // Check if the theme is a dark theme. If so, render the text of non-conflicting
            // items in dark gray
            IThemeEngine engine = (IThemeEngine) Display.getDefault().getData(
                "org.eclipse.e4.ui.css.swt.theme"); //$NON-NLS-1$
            if (engine != null) {
                String themeName = engine.getActiveTheme().getLabel();
                // Any active theme whose label contains "dark", in any letter case, gets dark gray
                // text for non-conflicting items.
                if (themeName != null && themeName.toLowerCase().indexOf("dark") != -1) { //$NON-NLS-1$
                    return getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
                }
            }

            // The default is to use the menu foreground (ie. inherit from the platform's
            // default)
            return null;
        }

        @Override
        public Color getBackground(Object element) {
            return null;
        }

        private String getLabelDecoration(ProjectRecord pr) {

            IPath location = null;
            if (pr.projectspecFile != null) {
                location = Path.fromOSString(pr.projectspecFile.getAbsolutePath());
            } else if (pr.importspecFile != null) {
                location = Path.fromOSString(pr.importspecFile.getAbsolutePath());
            } else if (pr.projectDescription != null
                && pr.projectDescription.getLocationURI() != null) {
                location = Path.fromOSString(new File(pr.projectDescription.getLocationURI())
                    .getAbsolutePath());
            }

            if (location != null) {
                // We chose to retrieve relative path from the search directory if possible
                if (searchDirectoryPath != null) {
                    // Example: search directory /work and spec /work/demo/app.projectspec give "
                    // [demo/app.projectspec]".
                    location = location.makeRelativeTo(searchDirectoryPath);
                }
                // There is no decoration when the relative path is empty or equals the name, e.g.
                // project "foo" found at /work/foo.
                if (!location.isEmpty() && !location.toString().equals(pr.projectName)) {
                    return MessageFormat.format("  [{0}]", location); //$NON-NLS-1$
                }
            }

            return null;
        }
    }

    private class ProjectTooltipProvider implements MouseMoveListener {

        private final ProjectLabelProvider labelProvider;
        private TreeItem previousItem;

        public ProjectTooltipProvider(ProjectLabelProvider labelProvider) {
            this.labelProvider = labelProvider;
        }

        @Override
        public void mouseMove(MouseEvent e) {
            Tree tree = (Tree) e.widget;
            TreeItem item = tree.getItem(new Point(e.x, e.y));

            // Proceed only if there is no tooltip set or the user moved
            // the mouse over a new item
            if (item == previousItem) {
                return;
            }

            previousItem = item;
            if (item == null) {
                tree.setToolTipText(null);
            } else {
                tree.setToolTipText(labelProvider.getTooltipText(item.getData()));
            }
        }
    }
}
