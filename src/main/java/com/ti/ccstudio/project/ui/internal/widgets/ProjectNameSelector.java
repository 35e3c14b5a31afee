/*
 * Lets the user choose the name and location of the project that a device tab of the new project
 * wizard creates, and checks both. init keeps the name and location only from a creation command
 * for this tab's device. createControls builds a two-column grid with the name, a
 * use-default-location check box and a location text with Browse, and lets the core settings
 * selector add its rows to the same grid. initializeControls then fills these controls. While the
 * box is checked, the location text follows the name as the workspace location plus the name;
 * otherwise it shows customLocation. Changes are announced to the viewer as PROJECT_NAME or
 * PROJECT_LOCATION only once isInitialized is set.
 */
package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPageViewer;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Selects the name and the location of the project that a device tab of the new project wizard
 * creates. Its grid also holds the compiler version of the tab's {@link CoreSettingsSelector}.
 */
public class ProjectNameSelector extends AbstractCreationSettingsSelector
{
    /** Announced to the page whenever the name or the location changes. */
    private static final String PROP__PROJECT_NAME = "PROJECT_NAME"; //$NON-NLS-1$

    /**
     * Announced when the check box is toggled, and when the location text changes while the box is
     * cleared.
     */
    private static final String PROP__PROJECT_LOCATION = "PROJECT_LOCATION"; //$NON-NLS-1$

    /**
     * Compared by identity with the command's device in init.
     */
    private final Device device;

    /** 1-based position of the device's tab. */
    @SuppressWarnings("unused")
    private final int selectedVariantIndex;

    /**
     * If it was not set before createControls, the grid holds only the name and location rows.
     */
    private CoreSettingsSelector coreSettingsSelector;

    /** Name and location taken from a creation command for this device. */
    private String initialProjectName;
    /**
     * Null unless a command for this device gave one; returned as is by getSelectedProjectLocation
     * until the check box exists.
     */
    private IPath initialProjectLocation;

    private Text txtProjectName;
    private Button chkUseDefaultLocation;
    private Label lblLocation;
    private Text txtLocation;
    private Button btnBrowseLocation;

    /** The location the user typed, kept while the default location is shown. */
    private String customLocation = STR__EMPTY;

    public ProjectNameSelector(ProjectSettingsPageViewer viewer, Device device, int selectedVariantIndex)
    {
        super(viewer);
        this.device = device;
        this.selectedVariantIndex = selectedVariantIndex;
    }

    /**
     * The core settings selector whose controls (compiler version) are placed in this selector's
     * grid.
     */
    public void setCoreSettingsSelector(CoreSettingsSelector coreSettingsSelector)
    {
        this.coreSettingsSelector = coreSettingsSelector;
    }

    @Override
    public Object init(ProjectCreator.CCSProjectCreationCommand cmd, IDialogSettings pageSettings)
    {
        super.init(cmd, pageSettings);

        // Only a command for this very device names the project; other tabs start blank.
        if ((cmd != null) && (cmd.device == this.device))
        {
            this.initialProjectName = cmd.name;
            this.initialProjectLocation = cmd.location;
        }
        return null;
    }

    @Override
    public void createControls(Composite parent)
    {
        Composite grid = new Composite(parent, SWT.NONE);
        grid.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        grid.setLayout(gl);
        registerGridForColumnAlignment(grid);

        // Project name
        Label lblProjectName = new Label(grid, SWT.NONE);
        lblProjectName.setText(ProjectUIMessages.projectSettingsPage_projectName);

        txtProjectName = new Text(grid, SWT.BORDER);
        txtProjectName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Runs on every edit and also on the setText in initializeControls; the default location
        // is refreshed before the name change is announced, so listeners already see the matching
        // location.
        txtProjectName.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                if (chkUseDefaultLocation.getSelection())
                {
                    showDefaultLocation();
                }
                if (isInitialized)
                {
                    viewer.notifyChange(PROP__PROJECT_NAME);
                }
            }
        });

        // Use default location
        new Label(grid, SWT.NONE);

        chkUseDefaultLocation = new Button(grid, SWT.CHECK);
        chkUseDefaultLocation.setText(ProjectUIMessages.projectSettingsPage_useDefaultLocation);
        chkUseDefaultLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        chkUseDefaultLocation.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Enables or disables the location row and swaps the text between the default and
                // the kept custom location.
                updateLocationControls();
                if (isInitialized)
                {
                    viewer.notifyChange(PROP__PROJECT_LOCATION);
                }
            }
        });

        // Location
        lblLocation = new Label(grid, SWT.NONE);
        lblLocation.setText(ProjectUIMessages.projectSettingsPage_location);

        Composite cmpLocation = new Composite(grid, SWT.NONE);
        cmpLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout glLocation = new GridLayout(2, false);
        glLocation.marginWidth = 0;
        glLocation.marginHeight = 0;
        cmpLocation.setLayout(glLocation);

        txtLocation = new Text(cmpLocation, SWT.BORDER);
        txtLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtLocation.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                // showDefaultLocation also sets this text, firing this listener; the check keeps
                // those default values out of customLocation, so a typed location survives
                // toggling the box.
                if (!chkUseDefaultLocation.getSelection())
                {
                    customLocation = txtLocation.getText();
                    if (isInitialized)
                    {
                        viewer.notifyChange(PROP__PROJECT_LOCATION);
                    }
                }
            }
        });

        btnBrowseLocation = new Button(cmpLocation, SWT.PUSH);
        btnBrowseLocation.setText(CommonUIMessages.btnBrowse_label);
        // Width hint from the button, so the location text takes the rest of the row.
        btnBrowseLocation.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnBrowseLocation), SWT.DEFAULT));
        btnBrowseLocation.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog dlg = new DirectoryDialog(txtLocation.getShell());
                dlg.setText(ProjectUIMessages.projectSettingsPage_dlgTitle_selectLocation);
                dlg.setMessage(ProjectUIMessages.projectSettingsPage_dlgTitle_selectLocation);
                String current = txtLocation.getText().trim();
                // With an empty text the dialog opens on its own start folder.
                if (current.length() > 0)
                {
                    dlg.setFilterPath(current);
                }
                String selected = dlg.open();
                if (selected != null)
                {
                    // setText fires the location listener above, which stores and announces the
                    // chosen folder.
                    txtLocation.setText(selected);
                }
            }
        });

        // Compiler version, in the same grid
        if (coreSettingsSelector != null)
        {
            // Added after the location rows, so its controls share this grid's label column.
            coreSettingsSelector.createControls(grid);
        }
    }

    @Override
    public void initializeControls()
    {
        // Setting the name fires the name listener, which recomputes the default location.
        if (initialProjectName != null)
        {
            txtProjectName.setText(initialProjectName);
        }

        // Example: workspace C:\ws, name blinky, command location C:\ws\blinky: it equals the
        // default, so the box stays checked; D:\proj clears the box and shows D:\proj. The name
        // was set just above, so the comparison uses it.
        boolean useDefault = true;
        if ((initialProjectLocation != null) && !initialProjectLocation.isEmpty()
                && !initialProjectLocation.equals(getDefaultLocation(getSelectedProjectName())))
        {
            useDefault = false;
            customLocation = initialProjectLocation.toOSString();
        }
        // A programmatic setSelection sends no selection event in SWT, so updateLocationControls
        // is called explicitly.
        chkUseDefaultLocation.setSelection(useDefault);
        updateLocationControls();

        // Comes last, after the text and check box have been filled.
        super.initializeControls();
    }

    private void updateLocationControls()
    {
        boolean useDefault = chkUseDefaultLocation.getSelection();
        lblLocation.setEnabled(!useDefault);
        txtLocation.setEnabled(!useDefault);
        btnBrowseLocation.setEnabled(!useDefault);
        if (useDefault)
        {
            showDefaultLocation();
        }
        else
        {
            txtLocation.setText(customLocation);
        }
    }

    private void showDefaultLocation()
    {
        txtLocation.setText(getDefaultLocation(getSelectedProjectName()).toOSString());
    }

    private static IPath getDefaultLocation(String projectName)
    {
        IPath workspaceLocation = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        // An empty name gives the workspace location itself, e.g. C:\ws rather than C:\ws\blinky.
        return (projectName.length() > 0) ? workspaceLocation.append(projectName) : workspaceLocation;
    }

    /**
     * @return the project name entered, trimmed; empty if none
     */
    public String getSelectedProjectName()
    {
        // Before createControls or after disposal, the command's name stands in for the text.
        if (txtProjectName == null || txtProjectName.isDisposed())
        {
            return (initialProjectName != null) ? initialProjectName.trim() : STR__EMPTY;
        }
        return txtProjectName.getText().trim();
    }

    /**
     * @return the location chosen for the project, or null for the workspace's default location
     */
    public IPath getSelectedProjectLocation()
    {
        if (chkUseDefaultLocation == null || chkUseDefaultLocation.isDisposed())
        {
            // This may be the command's location even when it equals the default, where a live box
            // would give null.
            return initialProjectLocation;
        }
        if (chkUseDefaultLocation.getSelection())
        {
            return null;
        }
        String location = txtLocation.getText().trim();
        // Blank text gives null here, but getErrorMessage reports it as a missing location.
        return (location.length() > 0) ? Path.fromOSString(location) : null;
    }

    public Text getProjectNameControl()
    {
        return txtProjectName;
    }

    @Override
    public String getErrorMessage()
    {
        // Checks run in order and the first failure's message is returned.
        String projectName = getSelectedProjectName();
        if (projectName.length() == 0)
        {
            return ProjectUIMessages.projectSettingsPage_error_noProjectName;
        }

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // The workspace's own rules for a project name, such as forbidden characters.
        IStatus status = workspace.validateName(projectName, IResource.PROJECT);
        if (!status.isOK())
        {
            return status.getMessage();
        }

        status = ProjectUIUtils.validateProjectName(projectName);
        if (!status.isOK())
        {
            return status.getMessage();
        }

        // getProject only makes a handle, so exists decides whether the name is taken.
        IProject project = workspace.getRoot().getProject(projectName);
        if (project.exists())
        {
            return ProjectUIMessages.projectSettingsPage_error_projectExists;
        }
        // Names differing in case only collide on case-insensitive file systems.
        for (IProject other : workspace.getRoot().getProjects())
        {
            // Example: with a project Blinky, the name blinky is rejected too.
            if (other.getName().equalsIgnoreCase(projectName))
            {
                return ProjectUIMessages.projectSettingsPage_error_projectExists;
            }
        }

        // The location is checked only when the user chose a custom one; the default needs no
        // checks.
        if ((chkUseDefaultLocation != null) && !chkUseDefaultLocation.isDisposed()
                && !chkUseDefaultLocation.getSelection())
        {
            String location = txtLocation.getText().trim();
            if (location.length() == 0)
            {
                return ProjectUIMessages.projectSettingsPage_error_noLocation;
            }
            IPath locationPath = Path.fromOSString(location);
            // A relative entry such as proj is rejected.
            if (!locationPath.isAbsolute())
            {
                return ProjectUIMessages.projectSettingsPage_error_invalidLocation;
            }
            // An existing folder passes here; only an existing file is refused.
            if (new File(location).isFile())
            {
                return ProjectUIMessages.projectSettingsPage_error_fileExists;
            }
            // The workspace's rules for where a project may be placed; its message is replaced by
            // the page's own invalid-location message.
            status = workspace.validateProjectLocation(project, locationPath);
            if (!status.isOK())
            {
                return ProjectUIMessages.projectSettingsPage_error_invalidLocation;
            }
        }

        // The base message applies only when every check above has passed.
        return super.getErrorMessage();
    }
}
