/*
 * A modal dialog that lets the user pick a target version for each discovered product type and
 * then rewrites the product references in the build configurations of the given managed projects.
 * When the dialog opens, initializeControls preselects the highest available version per type into
 * selecteProductVersions, and the table's cell modifier edits that map through a combo box whose
 * items are rebuilt each time a cell is edited. On OK, preSave disables the controls and sets a
 * wait cursor, and migrate runs in a ModalContext over either the active configuration or every
 * configuration of each project. For each configuration, migrateConfiguration clones it,
 * reinitializes the original from the clone with the chosen products, then removes the clone;
 * postSave then restores the UI. The success field is shared: okPressed resets it and each
 * configuration's initializer result is ANDed into it.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Dialog that upgrades the product versions used by a set of managed projects
 */
public class UpgradeProductVersionsDialog extends Dialog {

    /** Saving state key for the dialog area. */
    private static final String STATE__DIALOG_AREA = "DIALOG_AREA"; //$NON-NLS-1$

    /** Saving state key for the OK button. */
    private static final String STATE__OK = "OK"; //$NON-NLS-1$

    /** Saving state key for the Cancel button. */
    private static final String STATE__CANCEL = "CANCEL"; //$NON-NLS-1$

    /** Saving state key for the Cursor */
    private static final String STATE__CURSOR = "CURSOR"; //$NON-NLS-1$

   /* Column indexes */
   private static int COL__PRODUCT_TYPE = 0;
   /**
    * Column indexes read by the label provider; index 1 must match the position of the combo
    * editor in the cell editor array.
    */
   private static int COL__VERSION = 1;

   /** Property Names */
   private static String PROP__PRODUCT_TYPE = "PRODUCT_TYPE"; //$NON-NLS-1$
   /**
    * Column property names, registered in column order; canModify compares against PROP__VERSION
    * to decide whether a cell can be edited.
    */
   private static String PROP__VERSION = "VERSION"; //$NON-NLS-1$

   /**
    * Shown for a type with no chosen version, and always the first combo item (index 0) that
    * clears the selection.
    */
   private static final String STR_EMPTY = ""; //$NON-NLS-1$

   /**
    * The projects to migrate; the constructor asserts that the set is non-null and non-empty.
    */
   private Set<IManagedProject> managedProjects;

    /** The overall success of the operation. */
    private boolean success;

    private TableViewer tblProductVersions;
    private Button chkAllowDowngrade;
    private Button radApplyToActive;
    private Button radApplyToAll;

    /**
     * Chosen target version per product type; a missing key or null value means that type is left
     * unchanged. The label provider, the cell modifier and migrateConfiguration all read this map,
     * and LinkedHashMap keeps the product types in insertion order.
     */
    private final Map<IProductType, Version> selecteProductVersions = new LinkedHashMap<IProductType, Version>();

    /** The progressMonitor */
    private ProgressMonitorPart progressMonitor;

    /** The detail saving information. */
    private Map<String, Object> saving;

    /**
     * Constructor
     *
     * @param managedProjects the managed projects
     * @param parentShell the parent shell
     */
    public UpgradeProductVersionsDialog(Set<IManagedProject> managedProjects, Shell parentShell) {
        super(parentShell);
        // Precondition: Eclipse's Assert throws an AssertionFailedException if the set is null or
        // empty, so migrate always has at least one project.
        Assert.isTrue(managedProjects != null && !managedProjects.isEmpty());
        this.managedProjects = managedProjects;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets .Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        newShell.setText(ProjectUIMessages.upgradeProductVersionsDialog_title);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.
     * Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // Dialog.createDialogArea returns a composite with a GridLayout, and Dialog stores it in
        // the dialogArea field that preSave later disables.
        Composite dialogArea = (Composite) super.createDialogArea(parent);
        CommonUIUtil.createSpace (dialogArea);

        Composite comp = new Composite(dialogArea, SWT.NONE);
        GridData gdComp = new GridData (SWT.FILL, SWT.FILL, true, true);
        comp.setLayoutData (gdComp);
        GridLayout gl = new GridLayout ();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        comp.setLayout (gl);

        Label lbl = new Label (comp, SWT.NONE);
        lbl.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false));
        lbl.setText (ProjectUIMessages.upgradeProductVersionsDialog_productVersions);

        // Single row selection with full-row highlight, so clicking anywhere in a row selects that
        // product type.
        Table table = new Table(comp, SWT.SINGLE | SWT.BORDER  | SWT.FULL_SELECTION);
        GridData gdProductVersions = new GridData (SWT.FILL, SWT.FILL, true, true);
        gdProductVersions.heightHint = 120;
        table.setLayoutData (gdProductVersions);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        TableColumn colProduct = new TableColumn (table, SWT.NONE);
        colProduct.setWidth (250);
        colProduct.setText (ProjectUIMessages.upgradeProductVersionsDialog_product);

        TableColumn colVersion = new TableColumn (table, SWT.NONE);
        colVersion.setWidth (150);
        colVersion.setText (ProjectUIMessages.upgradeProductVersionsDialog_version);

        tblProductVersions = new TableViewer (table);
        // Flat content provider: getElements ignores the input and returns the current product
        // types, and the tree methods report no children or parents.
        tblProductVersions.setContentProvider (new ITreeContentProvider () {
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            @Override
            public void dispose() {
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public Object[] getElements(Object inputElement) {
                // Return the Product Types
                return ProductDiscoveryManager.INSTANCE.getProductTypes().toArray ();
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                return null;
            }
        });
        tblProductVersions.setLabelProvider (new ITableLabelProvider() {
            @Override
            public void removeListener(ILabelProviderListener listener) {
            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            @Override
            public void dispose() {
            }

            @Override
            public void addListener(ILabelProviderListener listener) {
            }

            @Override
            public Image getColumnImage(Object element, int columnIndex) {
                // Only the product column gets an icon; the version column is text only.
                if (element instanceof IProductType && columnIndex == COL__PRODUCT_TYPE) {
                    return CommonProjectUIImages.getImage ("icons/obj16/product.gif"); //$NON-NLS-1$
                }

                return null;
            }

            @Override
            public String getColumnText(Object element, int columnIndex) {

                if (element instanceof IProductType && columnIndex == COL__PRODUCT_TYPE) {
                    return ((IProductType)element).getName ();
                }
                // The version column shows the chosen version's display string, or an empty string
                // when the map has no version for that type.
                if (element instanceof IProductType && columnIndex == COL__VERSION) {
                    Version version = selecteProductVersions.get ((IProductType)element);
                    if (version == null) {
                        return STR_EMPTY;
                    }
                    else {
                        return version.toDisplayString ();
                    }
                }

                return null;
            }
        });

        new TableEditor (table);
        // Starts with no items; canModify fills them just before each edit. READ_ONLY limits the
        // user to the listed versions.
        final ComboBoxCellEditor cellEditor = new ComboBoxCellEditor (table, new String [0], SWT.READ_ONLY);
        // Cell editors are indexed by column, so the product column (index 0) has no editor and
        // only the version column can be edited.
        tblProductVersions.setCellEditors (new CellEditor [] {null, cellEditor});
        tblProductVersions.setColumnProperties (new String [] {PROP__PRODUCT_TYPE, PROP__VERSION});
        tblProductVersions.setCellModifier (new ICellModifier() {

            @Override
            public void modify(Object element, String property, Object value) {
                // In modify, JFace passes the TableItem rather than the element, so the product
                // type is taken from its data; value is the selected combo index as an Integer.
                IProductType productType = (IProductType) ((TableItem)element).getData ();
                String versionString = cellEditor.getItems() [((Integer)value).intValue ()];
                // Choosing the blank first entry removes the type from the map, so
                // migrateConfiguration keeps its current version.
                if (versionString == null || versionString.trim ().length () == 0) {
                    selecteProductVersions.remove (productType);
                }
                else {
                    // Turns the chosen display string back into a Version, so the combo items must
                    // be strings that Version.parse accepts.
                    selecteProductVersions.put (productType, Version.parse (versionString));
                }

                // Refresh so the version column shows the new choice.
                tblProductVersions.refresh ();
            }

            @Override
            public Object getValue(Object element, String property) {

                String text = null;

                // Unlike modify, getValue receives the element itself, so the cast is straight to
                // IProductType.
                Version version = selecteProductVersions.get ((IProductType)element);
                if (version == null) {
                    text = STR_EMPTY;
                }
                else {
                    text = version.toDisplayString ();
                }

                // Finds the combo index of the current choice. For example, if the items are
                // blank, "A" and "B" and the chosen version displays as "B", the result is 2.
                for (int i = 0; i < cellEditor.getItems ().length; i++) {
                    if (text.equals (cellEditor.getItems () [i])) {
                        return i;
                    }
                }

                // Falls back to 0, the blank entry, when the current version is not among the
                // listed products.
                return 0;
            }

            @Override
            public boolean canModify(Object element, String property) {
                // Rebuilds the combo items each time a version cell is about to be edited, because
                // every row's product type has its own list: a blank entry first, then each
                // discovered product's version in the set's iteration order.
                if (PROP__VERSION.equals (property)) {
                    Set<IProduct> availableProducts = ProductDiscoveryManager.INSTANCE.getProducts ((IProductType)element);
                    List<String> items = new LinkedList<String> ();
                    items.add (STR_EMPTY);
                    for (IProduct product : availableProducts) {
                        items.add (product.getVersion ().toDisplayString ());
                    }
                    cellEditor.setItems (items.toArray (new String [items.size ()]));
                    return true;
                }

                return false;
            }
        });

        CommonUIUtil.createSpace (dialogArea);
        chkAllowDowngrade = new Button(dialogArea, SWT.CHECK);
        chkAllowDowngrade.setText(ProjectUIMessages.upgradeProductVersionsDialog_allowDowngrade);
        chkAllowDowngrade.setLayoutData (new GridData());

        CommonUIUtil.createSpace (dialogArea);
        radApplyToActive = new Button(dialogArea, SWT.RADIO);
        radApplyToActive.setText(ProjectUIMessages.upgradeProductVersionsDialog_applyToActive);
        radApplyToActive.setLayoutData (new GridData());
        // Active-configuration-only is the default; the two radio buttons share a parent, so
        // selecting one clears the other.
        radApplyToActive.setSelection (true);

        radApplyToAll = new Button(dialogArea, SWT.RADIO);
        radApplyToAll.setText(ProjectUIMessages.upgradeProductVersionsDialog_applyToAll);
        radApplyToAll.setLayoutData (new GridData());

        // Create a progress monitor
        progressMonitor = new ProgressMonitorPart(parent, new GridLayout());
        // The progress part is created in the parent, not in dialogArea, so it stays enabled when
        // preSave disables the dialog area.
        progressMonitor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        return dialogArea;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite
     * )
     */
    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);

        // Runs after super.createContents because it needs the table viewer that createDialogArea
        // created.
        initializeControls ();

        return contents;
    }

    /**
     * Initialize controls with input
     */
    private void initializeControls() {
        
        // Preselects the highest available version for every type; if that call returns null, the
        // cell stays blank and the type is not migrated.
        for (IProductType productType : ProductDiscoveryManager.INSTANCE.getProductTypes ()) {
            selecteProductVersions.put (productType, ProductDiscoveryManager.INSTANCE.getHighestAvailableVersion (productType));
        }
        // The content provider ignores this input object, but setInput is what makes the viewer
        // fetch and show its rows.
        tblProductVersions.setInput (ProductDiscoveryManager.INSTANCE);
    }


    /**
     * Migrates the projects and closes the dialog.
     */
    @Override
    protected void okPressed() {
        // Must come before migrate: it disables the controls and makes saving non-null, which
        // handleShellCloseEvent uses to block closing while work runs.
        preSave();


        try {
            // Reset to true here; migrateConfiguration ANDs each initializer result into it, so
            // one failed configuration makes the whole run report a failure.
            success = true;
            migrate ();
        } catch (InvocationTargetException itx) {
            // Log the error
            ProjectUIPlugin.log(itx);
            // A wrapped failure from the runnable is logged and reported through the warning
            // below.
            success = false;
        } catch (InterruptedException e) {
            // Treat cancellation as success
            success = true;
        } finally {
            // Runs on every path: the UI is restored before the warning appears, and
            // super.okPressed then closes the dialog with the OK code even after a failure.
            postSave();

            // If we were not successful, warn the user
            if (!success) {
                // The message names the log file as its only bound argument.
                MessageDialog.openWarning(getShell(), getShell().getText(),
                    NLS.bind(CommonProjectUIMessages.configurationPropertiesPage_error_savingGeneral, 
                             "project.log")); //$NON-NLS-1$
            }

            super.okPressed();
        }
    }

    /**
     * Migrates the configuration to new product versions
     *
     * @throws InvocationTargetException if errors occur
     * @throws InterruptedException if the operation was interrupted
     */
    private void migrate() throws InvocationTargetException, InterruptedException {

        // Widget state is read here on the UI thread because the forked runnable must not touch
        // SWT widgets.
        final boolean allowDowngrade = chkAllowDowngrade.getSelection ();
        final boolean applyToAll = radApplyToAll.getSelection ();

        // fork is true, so the runnable runs on a separate thread while the progress part and the
        // event loop stay responsive.
        ModalContext.run(new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                for (IManagedProject managedProject : managedProjects) {

                    IProject project = (IProject)managedProject.getOwner ();
                    boolean hasProjectChanged = false;

                    if (applyToAll) {
                        for (IConfiguration configuration : managedProject.getConfigurations ()) {
                            boolean hasConfigurationChanged = migrateConfiguration (configuration, managedProject, allowDowngrade);
                            // migrateConfiguration is called first on every pass, so the OR cannot
                            // skip a configuration.
                            hasProjectChanged = hasConfigurationChanged || hasProjectChanged;

                        }
                    }
                    else {
                        // Only the project's active build configuration is migrated.
                        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration (project);
                        hasProjectChanged = migrateConfiguration (configuration, managedProject, allowDowngrade);
                    }

                    // If any configurations changed, then perform a rebuild and save
                    if (hasProjectChanged) {

                        // Force a rebuild
                        CTIProjectCoreUtils.getBuildInfo (project).setRebuildState (true);
                        // The rebuild flag is set first, then the build info is saved so the
                        // migrated configurations and the flag are written.
                        ManagedBuildManager.saveBuildInfo (project, true);

                    }
                }
            }
        }, true, progressMonitor, getShell ().getDisplay ());

    }

    /**
     * Migrates the configuration using the current selected product information. It
     * clones the configuration, re-initializes the configuration from the clone with
     * the selected products, and then removes the clone
     *
     * @param currentConfiguration the configuration to migrate
     * @param managedProject the managed project of the configuration
     * @param allowDowngrade whether to allow downgrading versions
     * @return always true
     */
    private boolean migrateConfiguration(IConfiguration currentConfiguration, IManagedProject managedProject,
        boolean allowDowngrade) {

        // Assign new product versions for the configuration
        Set<ProductReference> newProducts = new LinkedHashSet<ProductReference>();
        // Only the configuration's own product references are rewritten; each one is kept or
        // replaced below.
        Set<ProductReference> currentProducts = CTIProjectCoreUtils.getConfigurationSettings(currentConfiguration)
            .getOwnProducts(true);
        for (ProductReference productRef : currentProducts) {
            Version currentVersion = productRef.version;
            Version newVersion = selecteProductVersions.get (productRef.getType ());

            // Don't migrate when the version is unchanged
            if (newVersion != null && newVersion.equals (currentVersion)) {
                newVersion = null;
            }

            // If we disallow downgrades, then don't migrate when the version is older
            if (newVersion != null && newVersion.isOlderThan (currentVersion) && !allowDowngrade) {
                newVersion = null;
            }

            // Actually migrate the product if enabled
            if (newVersion != null) {
                // If no installed product matches the type and version, the old reference is kept.
                IProduct newProduct = ProductDiscoveryManager.INSTANCE.getProduct (productRef.getType (), newVersion);
                if (newProduct != null) {
                    productRef = new ProductReference (newProduct);
                }
            }

            // Every current reference is added, changed or not, so newProducts lists the same
            // product types as before.
            newProducts.add (productRef);
        }

        // Clone the configuration
        IProject project = (IProject) managedProject.getOwner ();
        // Checked before cloning, because reinitializing can replace the project's default
        // configuration and the result must be restored below.
        boolean isActiveConfiguration = currentConfiguration == CTIProjectCoreUtils.getActiveBuildConfiguration (project);
        IConfiguration extensionConfiguration = CTIProjectCoreUtils.getRootSuperClass (currentConfiguration);
        String currentConfigurationId = CTIProjectCoreUtils.generateChildId (extensionConfiguration);
        IConfiguration newConfiguration = currentConfiguration;
        // After this line newConfiguration holds the original, which is reinitialized in place,
        // and currentConfiguration holds the temporary clone that serves as the source. The
        // clone's id is derived from the root super class.
        currentConfiguration = managedProject.createConfigurationClone (currentConfiguration, currentConfigurationId);

        // Re-initialize the configuration from the clone with the new product information
        Map<String, Object> initializerData = new HashMap<String, Object> ();
        // The chosen products reach the initializer only through this data map.
        CCSInitializerCommand.setProducts (newProducts, initializerData);
        boolean success =
            CommonProjectCorePlugin.getDefault ().getConfigurationInitializer (newConfiguration).initializeFromExisting (
                currentConfiguration, true, initializerData);

        // The local result is folded into the shared field, which okPressed reads after migrate
        // returns.
        this.success = success && this.success;

        // Delete the intermediate clone
        managedProject.removeConfiguration (currentConfigurationId);

        // Reset the default build configuration in case we re-created the
        // active configuration
        if (isActiveConfiguration) {
            // Makes the reinitialized original the project's default configuration again.
            CTIProjectCoreUtils.getBuildInfo (project).setDefaultConfiguration (newConfiguration);
        }

        // Returns true regardless of the initializer result; a failure is seen only through the
        // success field.
        return true;
    }

    /**
     * Disable the dialog in preparation for saving the configuration.
     */
    private void preSave() {
        // UNKNOWN total work, so the progress part shows activity rather than a percentage.
        progressMonitor.setVisible (true);
        progressMonitor.beginTask (ProjectUIMessages.upgradeProductVersionsDialog_task_saving,
                                   IProgressMonitor.UNKNOWN);

        // Store the enable state of the information area including all
        // decendants
        saving = new HashMap<String, Object>();
        // Disabling the dialog area covers the table, the checkbox and the radio buttons; each
        // saved state holds what it needs to re-enable exactly the controls it disabled.
        saving.put(STATE__DIALOG_AREA, ControlEnableState.disable(dialogArea));
        saving.put(STATE__OK, ControlEnableState.disable(getButton(IDialogConstants.OK_ID)));
        saving.put(STATE__CANCEL, ControlEnableState.disable(getButton(IDialogConstants.CANCEL_ID)));

        // Set to wait cursor
        Cursor waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
        saving.put(STATE__CURSOR, waitCursor);
        // Set on every shell of the display, not just this dialog's.
        setDisplayCursor(waitCursor);
    }

    /**
     * Return the dialog to the state before save was called.
     */
    private void postSave() {
        // The cursor is cleared from all shells before it is disposed, so no shell keeps a
        // disposed cursor.
        setDisplayCursor(null);
        ((Cursor) saving.get(STATE__CURSOR)).dispose();
        ((ControlEnableState) saving.get(STATE__DIALOG_AREA)).restore();
        ((ControlEnableState) saving.get(STATE__OK)).restore();
        ((ControlEnableState) saving.get(STATE__CANCEL)).restore();
        // A null saving map lets the shell close again.
        saving = null;

        // The progress part is hidden again once the work is finished.
        progressMonitor.setVisible (false);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.window.Window#handleShellCloseEvent()
     */
    @Override
    protected void handleShellCloseEvent() {
        // saving is non-null only between preSave and postSave, so the window's close button is
        // ignored while the migration runs.
        if (saving != null) {
            return; // Ignore close during saving
        }

        super.handleShellCloseEvent();
    }

    /**
     * Set the cursor for the current display.
     *
     * @param cursor
     *            new cursor
     */
    private void setDisplayCursor(Cursor cursor) {
        // Applies the cursor to every open shell of the display; null restores the default cursor.
        for (Shell shell : getShell().getDisplay().getShells()) {
            shell.setCursor(cursor);
        }
    }

}
