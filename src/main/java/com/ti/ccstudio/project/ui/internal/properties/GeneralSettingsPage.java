/*
 * Implements a project properties page with a Products tab and, when the workspace holds at least
 * one system project, a System tab. The System tab edits declared import variables and defined
 * export variables. updateContent loads the settings of the selected configuration into the page's
 * own sets, maps and product list. The viewers then render from those fields, with the page itself
 * as their input, so doCreateWidgets must run before updateContent. Variable edits are written
 * through to CCSProjectSettings at once. Product edits only mark the page dirty and are stored by
 * saveConfiguration. performOk and performApply first run validateBeforeSave, which confirms
 * device family or tool chain changes and checks that a supporting code generation tool is
 * installed.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import static com.ti.ccstudio.project.core.internal.build.ProjectValidator.getProductVersionsValidationPolicy;

import com.ti.ccstudio.devicemodel.ACPUProperties.FileToCopyDirective;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.build.ProjectValidator.RuleBasedValidationPolicy;
import com.ti.ccstudio.project.core.internal.initializer.CCSConfigurationInitializer;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.common.core.ICommonTypes.DeviceFamily;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializer;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.dialogs.ProductDetailsDialog;
import com.ti.common.project.ui.internal.dialogs.ProductSelectionDialog;
import com.ti.common.project.ui.internal.properties.BasePropertyNode;
import com.ti.common.project.ui.internal.properties.CTIToolTipProvider;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;
import com.ti.common.ui.util.CommonUIUtil.BoldStyler;
import com.ti.common.ui.util.CommonUIUtil.ShadowedStyler;
import com.ti.common.ui.util.CommonUIUtil.StyledLabelProvider;
import com.ti.common.ui.util.CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * CCS general settings properties page.
 *
 */
public class GeneralSettingsPage extends ConfigurationPropertiesPage
{
    /**
     * Id passed to the base node by Node, and used again by the tooltip click handler to reopen
     * this page for the project that products are inherited from.
     */
    public static final String PAGE_ID = "com.ti.ccstudio.project.ui.properties.general";

    /**
     * Tab ids stored on each tab item under the "CTI.TAB_ID" data key; applyData forwards String
     * data to showTab, and the products id is passed when opening another project's properties.
     */
    public static final String TAB_ID__SYSTEM = "SYSTEM";
    public static final String TAB_ID__PRODUCTS = "PRODUCTS";

    // SYSTEM tab widgets
    private TabItem tabSystem;
    /**
     * Exists only when system capabilities are enabled and this project is not itself a system
     * project; updateContent touches it only under the same two conditions, otherwise it stays
     * null.
     */
    private TreeViewer lstDeclaredImports;
    /**
     * Created whenever system capabilities are enabled, for system and non-system projects alike,
     * so updateContent fills it under that single condition.
     */
    private TreeViewer lstDefinedExports;
    /** set of String */
    private final Set<String> declaredImportVariables = new LinkedHashSet<String>();
    /** set of String */
    private final Set<String> declaredImportPathVariables = new LinkedHashSet<String>();
    /** set of String */
    private final Set<String> declaredImportBuildVariables = new LinkedHashSet<String>();
    /** map of String to String */
    private final Map<String, String> definedExportVariables = new LinkedHashMap<String, String>();
    /** map of String to String */
    private final Map<String, String> definedExportPathVariables = new LinkedHashMap<String, String>();
    /** map of String to String */
    private final Map<String, String> definedExportBuildVariables = new LinkedHashMap<String, String>();

    // PRODUCTS tab widgets
    private TabItem tabProducts;
    /**
     * Multi-selection table of own and inherited product references; its rows come from products
     * and inheritedProducts, merged by the content provider below.
     */
    private TableViewer lstProducts;
    /**
     * Products-tab buttons are fields because updateButtonEnablement toggles them; inside
     * doCreateWidgets the System tab uses local buttons with the same names, which shadow btnEdit
     * and btnRemove within their listeners.
     */
    private Button btnEdit;
    private Button btnRemove;
    private Button btnUp;
    private Button btnDown;
    private Button btnDetails;

    /**
     * Set by updateContent from the configuration's output type; saveConfiguration writes products
     * back only while this is true, so a hidden tab never overwrites stored products.
     */
    private boolean showProductsTab;
    /**
     * Counts the tabs this page adds itself; incremented for each tab created in doCreateWidgets
     * and decremented when updateContent disposes the Products tab, and reported through
     * getBaseNumberOfTabs.
     */
    private int baseNumberOfTabs;
    /** List of ProductReference */
    private final List<ProductReference> products = new LinkedList<ProductReference>();
    /** Map of ProductReference's typeId to ProductReference */
    private final Map<String, ProductReference> inheritedProducts = new LinkedHashMap<String, ProductReference>();
    /**
     * Configuration that the inherited products come from, refreshed by updateContent; its owning
     * project's name fills the inherited and shadowed tooltips, and that project is what the
     * tooltip click opens.
     */
    private IConfiguration inheritedProductsSource;

    /**
     * Implements the properties page contribution node.
     */
    public static class Node
        extends BasePropertyNode
    {
        /**
         * Creates a new CCS general settings page properties node.
         *
         * @param project
         *            The project for which the properties page is contributed.
         *            Must not be null.
         */
        public Node(IProject project)
        {
            // The page is created immediately with the node, so each node owns exactly one page
            // bound to the given project.
            super(PAGE_ID);
            GeneralSettingsPage page = new GeneralSettingsPage(project);
            setPage(page);
        }

        @Override
        public String getLabel()
        {
            // Fixed label returned for every project.
            return "01";
        }
    }

    /**
     * Follows the IInputValidator contract: null means valid, a message means invalid. The empty
     * string marks a blank name as invalid without showing text, which disables OK quietly.
     */
    private class VariableNameValidator
        implements IInputValidator
    {
        @Override
        public String isValid(String s)
        {
            // Reserved path variable names are validated by the path variable manager
            if ( s.startsWith("IMPORT_FILE_") ||
                 s.startsWith("EXPORT_FILE_") )
            {
                // Names with the reserved file prefixes become project path variables, so the
                // workspace path variable manager's own name rules apply instead of the checks
                // below.
                IStatus status = project.getPathVariableManager().validateName(s);
                if ( !status.isOK() )
                    return status.getMessage();
                else
                    return null;
            }

            // Blank input returns "" rather than null, so OK stays disabled but no error text is
            // shown.
            if ( s.trim().isEmpty() )
                return "";

            // \W matches the first character outside letters, digits and underscore. "MY VAR"
            // finds " ", which trims to empty and gives the space message; "A-B" finds "-" and
            // gives the illegal-character message naming "-".
            Pattern p = Pattern.compile("(\\W)");
            Matcher m = p.matcher(s);
            if (m.find())
            {
                // Trimming turns any whitespace match into an empty string, which is how spaces
                // and tabs are told apart from other illegal characters.
                String illegal = m.group(1).trim();
                if ( illegal.isEmpty() )
                    return ProjectUIMessages.generalSettingsPage_msg_cannotContainSpace;
                else
                    return NLS.bind(ProjectUIMessages.generalSettingsPage_msg_cannotContainChar,
                            illegal);
            }
            return null;
        }
    }

    /**
     * Single-field dialog for a declared import name; a null initial value is used for a new
     * declaration, and the message names the IMPORT_FILE_ prefix that turns a name into a path
     * variable.
     */
    private class EditDeclaredVariableDialog
        extends InputDialog
    {
        public EditDeclaredVariableDialog(Shell parentShell, String variable)
        {
            // The InputDialog base runs the validator on each edit and disables OK while it
            // returns non-null, so blank and illegal names cannot be confirmed.
            super(parentShell,
                    ProjectUIMessages.generalSettingsPage_editDeclaredImportDialog_title,
                    NLS.bind(
                            ProjectUIMessages.generalSettingsPage_editDeclaredImportDialog_message,
                            "IMPORT_FILE_"),
                    variable,
                    new VariableNameValidator());
        }
    }

    /**
     * Two-field dialog for a defined export name and value; both fields are validated together,
     * and the results are read through getVariableName and getVariableValue after the dialog
     * closes.
     */
    private class EditDefinedVariableDialog
        extends Dialog
    {
        private Text txtName;
        private Text txtValue;
        private Text txtError;
        private String name;
        private String value;
        private final IInputValidator nameValidator;
        private final IInputValidator valueValidator;

        /**
         * Reads txtName as well as the value, so it may only run once createDialogArea has built
         * both fields; the path check applies only when the current name carries the EXPORT_FILE_
         * prefix.
         */
        private class VariableValueValidator
            implements IInputValidator
        {
            @Override
            public String isValid(String s)
            {
                if ( txtName.getText().startsWith("EXPORT_FILE_") )
                {
                    // The value is parsed as a file system path in the local OS syntax and then
                    // checked by the project's path variable manager.
                    IStatus status = project.getPathVariableManager().validateValue(Path.fromOSString(s));
                    if ( !status.isOK() )
                        return status.getMessage();
                }

                // Blank values are refused silently, like blank names.
                if ( s.trim().isEmpty() )
                    return "";
                return null;
            }
        }

        /**
         * Null initial values become empty strings, so name and value are never null until
         * buttonPressed runs.
         */
        public EditDefinedVariableDialog(Shell parentShell,
                String initialName, String initialValue)
        {
            super(parentShell);
            nameValidator = new VariableNameValidator();
            valueValidator = new VariableValueValidator();
            name = initialName != null ? initialName : "";
            value = initialValue != null ? initialValue : "";
        }

        @Override
        protected void configureShell(Shell newShell)
        {
            super.configureShell(newShell);
            newShell.setText(ProjectUIMessages.generalSettingsPage_editDefinedExportDialog_title);
        }

        /**
         * Holds the trimmed name after OK, or null after Cancel or any other button.
         */
        public String getVariableName()
        {
            return name;
        }

        public String getVariableValue()
        {
            return value;
        }

        @Override
        protected Control createDialogArea(Composite parent)
        {
            // Reuses the GridLayout that the base Dialog puts on its area, widened to two columns
            // for label and field pairs.
            Composite dialogArea = (Composite)super.createDialogArea(parent);
            ((GridLayout)dialogArea.getLayout()).numColumns = 2;
            ((GridLayout)dialogArea.getLayout()).makeColumnsEqualWidth = false;

            Label label = new Label(dialogArea, SWT.WRAP);
            label.setText(NLS.bind(
                    ProjectUIMessages.generalSettingsPage_editDefinedExportDialog_message,
                    "EXPORT_FILE_"));
            // The message label spans both columns; the 300-DLU width hint gives the wrapping
            // label a width to wrap within.
            GridData data = new GridData(GridData.FILL, SWT.DEFAULT, true, false, 2, 1);
            data.widthHint = convertHorizontalDLUsToPixels(300);
            label.setLayoutData(data);

            Label lblName = new Label(dialogArea, SWT.NONE);
            lblName.setText(ProjectUIMessages.generalSettingsPage_editDefinedExportDialog_name);
            txtName = new Text(dialogArea, SWT.BORDER);
            txtName.setLayoutData(new GridData(GridData.FILL, SWT.DEFAULT, true, false));
            // Each keystroke in either field revalidates both fields, so OK tracks the current
            // input.
            txtName.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    validateInput();
                }
            });

            Label lblValue = new Label(dialogArea, SWT.NONE);
            lblValue.setText(ProjectUIMessages.generalSettingsPage_editDefinedExportDialog_value);
            txtValue = new Text(dialogArea, SWT.BORDER);
            txtValue.setLayoutData(new GridData(GridData.FILL, SWT.DEFAULT, true, false));
            txtValue.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    validateInput();
                }
            });

            // Create the error message text widget. This must be done before any
            // invocation to setErrorMessage().
            txtError = new Text(dialogArea, SWT.READ_ONLY | SWT.WRAP);
            // The error text spans both columns and shares the widget background, so it reads as a
            // label rather than an input.
            txtError.setLayoutData(new GridData(GridData.FILL, SWT.DEFAULT, true, false, 2, 1));
            txtError.setBackground(txtError.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            // Starts with the error hidden; the OK button does not exist yet, so only the text
            // widget changes here.
            setErrorMessage(null);

            applyDialogFont(dialogArea);
            return dialogArea;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent)
        {
            // Buttons are created after the dialog area. Filling the fields after the buttons
            // exist fires the modify listeners, so the initial validation can now enable or
            // disable OK.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            txtName.setFocus();
            // Always true here, because the constructor maps null to "".
            if ( name != null )
            {
                txtName.setText(name);
                txtName.selectAll();
            }
            if ( value != null )
                txtValue.setText(value);
        }

        /**
         * The name is checked before the value; the first failing validator's result is shown, and
         * OK is enabled only when both return null.
         */
        private void validateInput()
        {
            String error = nameValidator.isValid(txtName.getText());
            if ( error != null )
            {
                setErrorMessage(error);
                return;
            }

            error = valueValidator.isValid(txtValue.getText());
            if ( error != null )
            {
                setErrorMessage(error);
                return;
            }

            setErrorMessage(null);
        }

        /**
         * A null message enables OK and hides the text. An empty message also hides the text but
         * disables OK. Any other message is shown and disables OK.
         */
        private void setErrorMessage(String errorMessage)
        {
            boolean showError = errorMessage != null && !errorMessage.isEmpty();
            boolean enableOK = errorMessage == null;

            txtError.setText(showError ? errorMessage : "");
            txtError.setEnabled(showError);
            txtError.setVisible(showError);
            // Forces a repaint of the parent so showing or hiding the error text takes effect at
            // once.
            txtError.getParent().update();

            // Enable/disable buttons
            Button okButton = getButton(IDialogConstants.OK_ID);
            // getButton returns null before createButtonsForButtonBar runs, which is the case for
            // the call made from createDialogArea.
            if( okButton != null )
                okButton.setEnabled(enableOK);
        }

        @Override
        protected void buttonPressed(int buttonId)
        {
            // The field texts are captured before super.buttonPressed closes the dialog, because
            // the Text widgets are disposed once it closes.
            if (buttonId == IDialogConstants.OK_ID)
            {
                name = txtName.getText().trim();
                value = txtValue.getText().trim();
            }
            else
            {
                name = null;
                value = null;
            }

            // Runs the normal JFace handling, which sets the return code and closes the dialog.
            super.buttonPressed(buttonId);
        }
    }

    /**
     * Private, so pages are only created through Node.
     */
    private GeneralSettingsPage(IProject project)
    {
        super(project);
        setTitle(ProjectUIMessages.generalSettingsPage_title);
    }

    @Override
    public void applyData(Object data)
    {
        // String data is taken as a tab id and the matching tab is brought forward; other data
        // only goes to the base page.
        super.applyData(data);
        if ( data instanceof String )
            showTab((String)data);
    }

    @Override
    public String getTitle()
    {
        // The base title is decorated by the dynamic properties page manager rather than returned
        // as is.
        return DynamicPropertiesPageManager.INSTANCE
                .composeDynamicPageTitle(ProjectUIMessages.generalSettingsPage_title);
    }

    @Override
    protected int getBaseNumberOfTabs()
    {
        return baseNumberOfTabs;
    }

    /**
     * Builds the System tab (optional) and the Products tab on the tab folder created by the base
     * page. It also wires every list, button, selection and double-click handler. Content is
     * filled later by updateContent.
     */
    @Override
    protected void doCreateWidgets(Composite parent)
    {
        // The base page creates tabFolder and its own tabs, which must exist before the System tab
        // is inserted at index 1.
        super.doCreateWidgets(parent);

        // Must give the same answer as in updateContent, which assumes the System tab viewers
        // exist whenever this is true.
        if ( shouldEnableSystemProjectCapabilities() )
        {
            // Inserted at index 1, directly after the first tab the base page created, rather than
            // appended.
            tabSystem = new TabItem(tabFolder, SWT.NONE, 1);
            tabSystem.setText(ProjectUIMessages.generalSettingsPage_systemTab_title);
            tabSystem.setImage(ProjectUIImages.getImage("icons/obj16/system.gif"));
            Composite tabItemCmp = new Composite(tabFolder, SWT.NONE);
            tabItemCmp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
            GridLayout glTabItemCmp = new GridLayout();
            glTabItemCmp.marginWidth = 10;
            glTabItemCmp.marginHeight = 10;
            tabItemCmp.setLayout(glTabItemCmp);
            tabSystem.setControl(tabItemCmp);
            tabSystem.setData("CTI.TAB_ID", TAB_ID__SYSTEM);
            // Each tab this page adds is counted here so getBaseNumberOfTabs reports it.
            baseNumberOfTabs++;

            // A system project does not declare imports, so only the defined exports group is
            // built for it.
            if ( !ProjectCoreUtils.isSystemProject(project) )
            {
                Group grpDeclaredImports = new Group(tabItemCmp, SWT.NONE);
                grpDeclaredImports.setText(ProjectUIMessages.generalSettingsPage_systemTab_declaredImportsGroup);
                GridData gdDeclaredImports = new GridData(GridData.FILL, GridData.FILL, true, true);
                // A one-pixel height hint keeps the group's preferred height tiny, so its real
                // height comes from the grabbed vertical space it shares with the exports group
                // instead of its content.
                gdDeclaredImports.heightHint = 1;
                grpDeclaredImports.setLayoutData(gdDeclaredImports);
                grpDeclaredImports.setLayout(new GridLayout(2, false));

                lstDeclaredImports = new TreeViewer(grpDeclaredImports, SWT.BORDER | SWT.MULTI);
                lstDeclaredImports.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
                // The default comparator sorts by label text, so both the group rows and the
                // variable names appear in alphabetical order.
                lstDeclaredImports.setComparator(new ViewerComparator());
                // The roots are the two set fields themselves, and a set is shown only when it is
                // non-empty; the viewer input is ignored. The children of a set are its variable
                // names.
                lstDeclaredImports.setContentProvider(new ITreeContentProvider()
                {
                    @Override
                    public Object[] getElements(Object inputElement)
                    {
                        Set<Object> elements = new LinkedHashSet<Object>();
                        if ( !declaredImportPathVariables.isEmpty() )
                            elements.add(declaredImportPathVariables);
                        if ( !declaredImportBuildVariables.isEmpty() )
                            elements.add(declaredImportBuildVariables);
                        return elements.toArray();
                    }

                    @Override
                    public boolean hasChildren(Object element)
                    {
                        if ( element instanceof Set<?> )
                            return !((Set<?>)element).isEmpty();
                        return false;
                    }

                    @Override
                    public Object[] getChildren(Object element)
                    {
                        if ( element instanceof Set<?> )
                            return ((Set<?>)element).toArray();
                        return null;
                    }

                    @Override
                    public Object getParent(Object element)
                    {
                        return null;
                    }
                });
                // Group rows are recognized by identity with the field objects, not by equality,
                // so two sets with equal content would not be confused.
                lstDeclaredImports.setLabelProvider(new StyledLabelProvider(
                        new AStyledLabelProviderDelegate()
                        {
                            @Override
                            public StyledString getStyledText(Object element)
                            {
                                if ( element == declaredImportPathVariables )
                                    return new StyledString(ProjectUIMessages.generalSettingsPage_systemTab_pathVariables);
                                else if ( element == declaredImportBuildVariables )
                                    return new StyledString(ProjectUIMessages.generalSettingsPage_systemTab_buildVariables);
                                else if ( element instanceof String )
                                    return new StyledString((String)element);

                                return null;
                            }

                            @Override
                            public Image getImage(Object element)
                            {
                                if ( element == declaredImportPathVariables )
                                    return ProjectUIImages.getImage("icons/obj16/path_variable__dir.gif");
                                else if ( element == declaredImportBuildVariables )
                                    return ProjectUIImages.getImage("icons/obj16/build_variable.gif");
                                else if ( element instanceof String )
                                {
                                    // Declared names with the IMPORT_FILE_ prefix get the file
                                    // path variable icon; all other names get the build variable
                                    // icon.
                                    if ( ((String)element).startsWith("IMPORT_FILE_") )
                                        return ProjectUIImages.getImage("icons/obj16/path_variable__file.gif");
                                    else
                                        return ProjectUIImages.getImage("icons/obj16/build_variable.gif");
                                }
                                return null;
                            }
                        }));

                Composite cmpButtons = new Composite(grpDeclaredImports, SWT.NONE);
                cmpButtons.setLayoutData(new GridData(SWT.TOP, SWT.DEFAULT, false, false));
                GridLayout glCmpButtons = new GridLayout();
                glCmpButtons.marginWidth = 0;
                glCmpButtons.marginHeight = 0;
                cmpButtons.setLayout(glCmpButtons);

                final Button btnDeclare = new Button(cmpButtons, SWT.PUSH);
                btnDeclare.setText(ProjectUIMessages.generalSettingsPage_systemTab_btnDeclare_label);
                GridData gdBtn = new GridData(CommonUIUtil.computeWidthHint(btnDeclare), SWT.DEFAULT);
                gdBtn.verticalAlignment = SWT.TOP;
                btnDeclare.setLayoutData(gdBtn);
                btnDeclare.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        // A null initial value opens the dialog empty for a new declaration.
                        EditDeclaredVariableDialog d = new EditDeclaredVariableDialog(getShell(), null);
                        if ( d.open() == Window.OK )
                        {
                            String variable = d.getValue();

                            // The prefix decides the group; for example "IMPORT_FILE_CFG" goes to
                            // the path variables and "CFG" to the build variables.
                            Set<String> group = null;
                            if ( variable.startsWith("IMPORT_FILE_") )
                                group = declaredImportPathVariables;
                            else
                                group = declaredImportBuildVariables;

                            // The combined set is what gets persisted; the two group sets only
                            // drive the tree. Adding an existing name leaves both sets unchanged.
                            declaredImportVariables.add(variable);
                            group.add(variable);
                            // Saved to the project settings at once, not on OK or Apply, so Cancel
                            // on the properties dialog does not undo it.
                            CCSProjectSettings.INSTANCE.setDeclaredImports(project,
                                    declaredImportVariables);

                            lstDeclaredImports.refresh();
                            // The tree path names the group set and then the string, matching the
                            // content provider's parent and child, so the new name is revealed and
                            // selected.
                            lstDeclaredImports.setSelection(new TreeSelection(
                                    new TreePath(new Object[] { group, variable })), true);
                        }
                    }
                });

                final Button btnEdit = new Button(cmpButtons, SWT.PUSH);
                btnEdit.setText(CommonUIMessages.btnEdit_label);
                btnEdit.setEnabled(false);
                GridData gdBtn1 = new GridData(CommonUIUtil.computeWidthHint(btnEdit), SWT.DEFAULT);
                gdBtn1.verticalAlignment = SWT.TOP;
                btnEdit.setLayoutData(gdBtn1);
                btnEdit.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        // Only the first selected string is edited when several rows are selected;
                        // group rows are skipped.
                        String selectedVariable = null;
                        for (Object element : lstDeclaredImports.getStructuredSelection().toArray())
                        {
                            if ( element instanceof String )
                            {
                                selectedVariable = (String)element;
                                break;
                            }
                        }

                        EditDeclaredVariableDialog d = new EditDeclaredVariableDialog(getShell(),
                                selectedVariable);
                        if ( d.open() == Window.OK )
                        {
                            String variable = d.getValue();

                            Set<String> group = null;
                            if ( variable.startsWith("IMPORT_FILE_") )
                                group = declaredImportPathVariables;
                            else
                                group = declaredImportBuildVariables;

                            // The old name is removed from every set before the new one is added,
                            // because the new name may belong to the other group. Renaming "FOO"
                            // to "IMPORT_FILE_FOO", for example, moves it from build variables to
                            // path variables.
                            declaredImportVariables.remove(selectedVariable);
                            declaredImportPathVariables.remove(selectedVariable);
                            declaredImportBuildVariables.remove(selectedVariable);
                            declaredImportVariables.add(variable);
                            group.add(variable);
                            CCSProjectSettings.INSTANCE.setDeclaredImports(project,
                                    declaredImportVariables);

                            lstDeclaredImports.refresh();
                            lstDeclaredImports.setSelection(new TreeSelection(
                                    new TreePath(new Object[] { group, variable })), true);
                        }
                    }
                });

                final Button btnRemove = new Button(cmpButtons, SWT.PUSH);
                btnRemove.setText(CommonUIMessages.btnRemove_label);
                btnRemove.setEnabled(false);
                GridData gdBtn2 = new GridData(CommonUIUtil.computeWidthHint(btnRemove), SWT.DEFAULT);
                gdBtn2.verticalAlignment = SWT.TOP;
                btnRemove.setLayoutData(gdBtn2);
                btnRemove.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        // Every selected variable is removed, and group rows in the selection are
                        // ignored; the prefix tells which group set holds each name.
                        for (Object element : lstDeclaredImports.getStructuredSelection().toArray())
                        {
                            if ( element instanceof String )
                            {
                                declaredImportVariables.remove(element);
                                if ( ((String)element).startsWith("IMPORT_FILE_") )
                                    declaredImportPathVariables.remove(element);
                                else
                                    declaredImportBuildVariables.remove(element);
                            }
                        }
                        CCSProjectSettings.INSTANCE.setDeclaredImports(project,
                                declaredImportVariables);
                        lstDeclaredImports.refresh();
                    }
                });

                // Edit and Remove are enabled only while at least one variable row, not just a
                // group row, is selected.
                lstDeclaredImports.addSelectionChangedListener(new ISelectionChangedListener()
                {
                    @Override
                    public void selectionChanged(SelectionChangedEvent e)
                    {
                        boolean anyVariableSelected = false;
                        for (Object element : lstDeclaredImports.getStructuredSelection().toArray())
                        {
                            if ( element instanceof String )
                            {
                                anyVariableSelected = true;
                                break;
                            }
                        }
                        btnEdit.setEnabled(anyVariableSelected);
                        btnRemove.setEnabled(anyVariableSelected);
                    }
                });

                // Double-clicking edits when a variable is selected and otherwise opens a new
                // declaration, by firing the chosen button's own selection listener.
                lstDeclaredImports.addDoubleClickListener(new IDoubleClickListener()
                {
                    @Override
                    public void doubleClick(DoubleClickEvent e)
                    {
                        if ( btnEdit.isEnabled() )
                            btnEdit.notifyListeners (SWT.Selection, new Event());
                        else
                            btnDeclare.notifyListeners (SWT.Selection, new Event());
                    }
                });
            }

            Group grpDefinedExports = new Group(tabItemCmp, SWT.NONE);
            grpDefinedExports.setText(ProjectUIMessages.generalSettingsPage_systemTab_definedExportsGroup);
            GridData gdDefinedExports = new GridData(GridData.FILL, GridData.FILL, true, true);
            gdDefinedExports.heightHint = 1;
            grpDefinedExports.setLayoutData(gdDefinedExports);
            grpDefinedExports.setLayout(new GridLayout(2, false));

            lstDefinedExports = new TreeViewer(grpDefinedExports, SWT.BORDER | SWT.MULTI);
            lstDefinedExports.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
            lstDefinedExports.setComparator(new ViewerComparator());
            // The roots are the two map fields, shown only when non-empty; the children are the
            // maps' entries, so each row is a Map.Entry of name and value.
            lstDefinedExports.setContentProvider(new ITreeContentProvider()
            {
                @Override
                public Object[] getElements(Object inputElement)
                {
                    Set<Object> elements = new LinkedHashSet<Object>();
                    if ( !definedExportPathVariables.isEmpty() )
                        elements.add(definedExportPathVariables);
                    if ( !definedExportBuildVariables.isEmpty() )
                        elements.add(definedExportBuildVariables);
                    return elements.toArray();
                }

                @Override
                public boolean hasChildren(Object element)
                {
                    if ( element instanceof Map<?, ?> )
                        return !((Map<?, ?>)element).isEmpty();
                    return false;
                }

                @Override
                public Object[] getChildren(Object element)
                {
                    if ( element instanceof Map<?, ?> )
                        return ((Map<?, ?>)element).entrySet().toArray();
                    return null;
                }

                @Override
                public Object getParent(Object element)
                {
                    return null;
                }
            });
            lstDefinedExports.setLabelProvider(new StyledLabelProvider(
                    new AStyledLabelProviderDelegate()
                    {
                        // An entry is shown as its name followed by " = value" in qualifier style;
                        // for example the key "OUT" with value "bin" renders "OUT = bin".
                        @SuppressWarnings({ "unchecked" })
                        @Override
                        public StyledString getStyledText(Object element)
                        {
                            if ( element == definedExportPathVariables )
                                return new StyledString(ProjectUIMessages.generalSettingsPage_systemTab_pathVariables);
                            else if ( element == definedExportBuildVariables )
                                return new StyledString(ProjectUIMessages.generalSettingsPage_systemTab_buildVariables);
                            else if ( element instanceof Map.Entry<?, ?> )
                            {
                                Map.Entry<String,String> e = (Map.Entry<String,String>)element;
                                StyledString ss = new StyledString(e.getKey());
                                ss.append(
                                        new StringBuilder(" = ").append(e.getValue()).toString(),
                                        StyledString.QUALIFIER_STYLER);

                                return ss;
                            }

                            return null;
                        }

                        @SuppressWarnings({ "unchecked" })
                        @Override
                        public Image getImage(Object element)
                        {
                            if ( element == definedExportPathVariables )
                                return ProjectUIImages.getImage("icons/obj16/path_variable__dir.gif");
                            else if ( element == definedExportBuildVariables )
                                return ProjectUIImages.getImage("icons/obj16/build_variable.gif");
                            else if ( element instanceof Map.Entry<?, ?> )
                            {
                                Map.Entry<String,String> e = (Map.Entry<String,String>)element;
                                // Names with the EXPORT_FILE_ prefix get the file path variable
                                // icon; others get the build variable icon.
                                if ( e.getKey().startsWith("EXPORT_FILE_") )
                                    return ProjectUIImages.getImage("icons/obj16/path_variable__file.gif");
                                else
                                    return ProjectUIImages.getImage("icons/obj16/build_variable.gif");
                            }
                            return null;
                        }
                    }));

            Composite cmpButtons = new Composite(grpDefinedExports, SWT.NONE);
            cmpButtons.setLayoutData(new GridData(SWT.TOP, SWT.DEFAULT, false, false));
            GridLayout glCmpButtons = new GridLayout();
            glCmpButtons.marginWidth = 0;
            glCmpButtons.marginHeight = 0;
            cmpButtons.setLayout(glCmpButtons);

            final Button btnDefine = new Button(cmpButtons, SWT.PUSH);
            btnDefine.setText(ProjectUIMessages.generalSettingsPage_systemTab_btnDefine_label);
            GridData gdBtn = new GridData(CommonUIUtil.computeWidthHint(btnDefine), SWT.DEFAULT);
            gdBtn.verticalAlignment = SWT.TOP;
            btnDefine.setLayoutData(gdBtn);
            btnDefine.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Both initial values are null, which the dialog turns into empty fields.
                    EditDefinedVariableDialog d = new EditDefinedVariableDialog(getShell(), null, null);
                    if ( d.open() == Window.OK )
                    {
                        String variable = d.getVariableName();
                        String value = d.getVariableValue();

                        Map<String, String> group = null;
                        if ( variable.startsWith("EXPORT_FILE_") )
                            group = definedExportPathVariables;
                        else
                            group = definedExportBuildVariables;

                        // put replaces the value when the name is already defined, so defining an
                        // existing name updates it instead of adding a duplicate.
                        definedExportVariables.put(variable, value);
                        group.put(variable, value);
                        // Written through to the project settings immediately, like the declared
                        // imports.
                        CCSProjectSettings.INSTANCE.setDefinedExports(project,
                                definedExportVariables);

                        lstDefinedExports.refresh();
                        // A fresh single-entry map supplies an entry equal to the stored one,
                        // because Map.Entry equality compares key and value, so the viewer finds
                        // and selects the new row.
                        lstDefinedExports.setSelection(new TreeSelection(
                                new TreePath(new Object[] { group, Collections.singletonMap(variable, value).entrySet().iterator().next() })), true);
                    }
                }
            });

            final Button btnEdit = new Button(cmpButtons, SWT.PUSH);
            btnEdit.setText(CommonUIMessages.btnEdit_label);
            btnEdit.setEnabled(false);
            GridData gdBtn1 = new GridData(CommonUIUtil.computeWidthHint(btnEdit), SWT.DEFAULT);
            gdBtn1.verticalAlignment = SWT.TOP;
            btnEdit.setLayoutData(gdBtn1);
            btnEdit.addSelectionListener(new SelectionAdapter()
            {
                @SuppressWarnings({ "unchecked" })
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Edit is enabled only while an entry is selected, and the double-click
                    // handler checks that too, so a selected entry is found here; only the first
                    // one is edited.
                    Map.Entry<String, String> selectedVariable = null;
                    for (Object element : lstDefinedExports.getStructuredSelection().toArray())
                    {
                        if ( element instanceof Map.Entry<?, ?> )
                        {
                            selectedVariable = (Map.Entry<String, String>)element;
                            break;
                        }
                    }

                    EditDefinedVariableDialog d = new EditDefinedVariableDialog(
                            getShell(), selectedVariable.getKey(), selectedVariable.getValue());
                    if ( d.open() == Window.OK )
                    {
                        String variable = d.getVariableName();
                        String value = d.getVariableValue();

                        Map<String, String> group = null;
                        if ( variable.startsWith("EXPORT_FILE_") )
                            group = definedExportPathVariables;
                        else
                            group = definedExportBuildVariables;

                        // The old name is removed from all three maps before the new name and
                        // value are stored, so a rename can move the variable between the path and
                        // build groups.
                        definedExportVariables.remove(selectedVariable.getKey());
                        definedExportPathVariables.remove(selectedVariable.getKey());
                        definedExportBuildVariables.remove(selectedVariable.getKey());
                        definedExportVariables.put(variable, value);
                        group.put(variable, value);
                        CCSProjectSettings.INSTANCE.setDefinedExports(project,
                                definedExportVariables);

                        lstDefinedExports.refresh();
                        lstDefinedExports.setSelection(new TreeSelection(
                                new TreePath(new Object[] { group, Collections.singletonMap(variable, value).entrySet().iterator().next() })), true);
                    }
                }
            });

            final Button btnRemove = new Button(cmpButtons, SWT.PUSH);
            btnRemove.setText(CommonUIMessages.btnRemove_label);
            btnRemove.setEnabled(false);
            GridData gdBtn2 = new GridData(CommonUIUtil.computeWidthHint(btnRemove), SWT.DEFAULT);
            gdBtn2.verticalAlignment = SWT.TOP;
            btnRemove.setLayoutData(gdBtn2);
            btnRemove.addSelectionListener(new SelectionAdapter()
            {
                @SuppressWarnings({ "unchecked" })
                @Override
                public void widgetSelected(SelectionEvent event)
                {
                    // Every selected entry is removed by name from the combined map and from the
                    // group its prefix selects.
                    for (Object element : lstDefinedExports.getStructuredSelection().toArray())
                    {
                        if ( element instanceof Map.Entry<?, ?> )
                        {
                            Map.Entry<String, String> e = (Map.Entry<String, String>)element;
                            definedExportVariables.remove(e.getKey());
                            if ( e.getKey().startsWith("EXPORT_FILE_") )
                                definedExportPathVariables.remove(e.getKey());
                            else
                                definedExportBuildVariables.remove(e.getKey());
                        }
                    }
                    CCSProjectSettings.INSTANCE.setDefinedExports(project,
                            definedExportVariables);
                    lstDefinedExports.refresh();
                }
            });

            // Edit and Remove are enabled only while at least one entry row is selected.
            lstDefinedExports.addSelectionChangedListener(new ISelectionChangedListener()
            {
                @Override
                public void selectionChanged(SelectionChangedEvent e)
                {
                    boolean anyVariableSelected = false;
                    for (Object element : lstDefinedExports.getStructuredSelection().toArray())
                    {
                        if ( element instanceof Map.Entry<?, ?> )
                        {
                            anyVariableSelected = true;
                            break;
                        }
                    }
                    btnEdit.setEnabled(anyVariableSelected);
                    btnRemove.setEnabled(anyVariableSelected);
                }
            });

            // Double-clicking edits when an entry is selected and otherwise opens a new
            // definition.
            lstDefinedExports.addDoubleClickListener(new IDoubleClickListener()
            {
                @Override
                public void doubleClick(DoubleClickEvent event)
                {
                    if ( btnEdit.isEnabled() )
                        btnEdit.notifyListeners (SWT.Selection, new Event());
                    else
                        btnDefine.notifyListeners (SWT.Selection, new Event());
                }
            });

            CommonUIUtil.createSpace(tabItemCmp);

            // Read-only note below both groups; its text is the shared note label, a space, and
            // the message bound with the "system.xml" name.
            StyledText note = new StyledText(tabItemCmp, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
            note.setText(CommonUIMessages.label_note
                    + ' '
                    + NLS.bind(ProjectUIMessages.generalSettingsPage_systemTab_note, "system.xml"));
            // Only the leading note label is bolded, from offset 0 for its own length.
            note.setStyleRange(new StyleRange(0, CommonUIMessages.label_note.length(), null,
                    null, SWT.BOLD));
            GridData gdNote = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
            gdNote.widthHint = 100;
            note.setLayoutData(gdNote);
        }

        // The Products tab is always created and appended last; updateContent may dispose it
        // later.
        tabProducts = new TabItem(tabFolder, SWT.NONE);
        tabProducts.setText(ProjectUIMessages.generalSettingsPage_productsTab_title);
        tabProducts.setImage(CommonProjectUIImages.getImage("icons/obj16/productType.gif"));
        Composite tabItemCmp = new Composite(tabFolder, SWT.NONE);
        tabItemCmp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        GridLayout glTabItemCmp = new GridLayout(2, false);
        glTabItemCmp.marginWidth = 10;
        glTabItemCmp.marginHeight = 10;
        tabItemCmp.setLayout(glTabItemCmp);
        tabProducts.setControl(tabItemCmp);
        tabProducts.setData("CTI.TAB_ID", TAB_ID__PRODUCTS);
        baseNumberOfTabs++;

        lstProducts = new TableViewer(tabItemCmp, SWT.BORDER | SWT.MULTI);
        lstProducts.getControl().setLayoutData(
                CommonUIUtil.createGridData(lstProducts.getControl(), true, true));
        // Merges own and inherited products. The inherited block is inserted where the INHERITED
        // marker sits in products, or at the top when there is no marker, and the marker itself is
        // then dropped. Example: products [A, INHERITED, B] with inherited X and Y displays as [A,
        // X, Y, B].
        lstProducts.setContentProvider(new IStructuredContentProvider()
        {
            @Override
            public Object[] getElements(Object inputElement)
            {
                // No rows are produced until updateContent sets an input.
                if (inputElement == null)
                    return new String[] {};

                List<Object> elements = new LinkedList<Object>();
                elements.addAll(products);
                if (!inheritedProducts.isEmpty())
                {
                    int insertionIndex = elements.indexOf(ProductReference.INHERITED);
                    if( insertionIndex == -1 )
                        insertionIndex = 0;

                    elements.addAll(insertionIndex, inheritedProducts.values());
                }
                // remove the <inherited> marker
                elements.remove(ProductReference.INHERITED);

                return elements.toArray();
            }
        });
        // Three row styles. An inherited row has a bold name and an inherited suffix. An own row
        // carries its version and, under a flexible policy, the installed version. An own row
        // whose resolved type id is also inherited is shown shadowed with a shadowed suffix.
        lstProducts.setLabelProvider(new StyledLabelProvider(
                new AStyledLabelProviderDelegate()
                {
                    @Override
                    public StyledString getStyledText(Object element)
                    {
                        if( element instanceof ProductReference )
                        {
                            ProductReference productRef = (ProductReference)element;
                            // An own product is shadowed when an inherited product has the same
                            // resolved type id.
                            boolean isShadowed = !productRef.isInherited() && inheritedProducts.containsKey(productRef.getResolvedTypeId());
                            IProduct product = productRef.getProduct();

                            StyledString ss = new StyledString();
                            if ( productRef.isInherited() )
                            {
                                // Inherited rows show the installed product's version when it is
                                // present, and otherwise the version stored in the reference.
                                Version inheritedVersion = product != null ? product.getVersion() : productRef.version;
                                ss = new StyledString(
                                        productRef.getProductTypeDisplayName(),
                                        new BoldStyler());
                                ss.append(MessageFormat.format("  [{0}]", inheritedVersion.toDisplayString()),
                                        StyledString.DECORATIONS_STYLER);
                                ss.append("  :  " + ProjectUIMessages.generalSettingsPage_lbl_inherited,
                                        StyledString.COUNTER_STYLER);
                            }
                            else if( !isShadowed )
                            {
                                // Under the FLEXIBLE policy a version mismatch is shown rather
                                // than flagged. For a reference to 1.2 with 1.3 installed, the
                                // label becomes "Name  [1.2 ➜ 1.3]", and the requested "1.2" is
                                // drawn with the shadowed style.
                                Map<String, Styler> stylerOverrides = new HashMap<String, Styler>();
                                String versionString = productRef.version.toDisplayString();
                                if ( product != null && !product.getVersion().equals(productRef.version) &&
                                     getProductVersionsValidationPolicy(getProject()) ==
                                     RuleBasedValidationPolicy.FLEXIBLE )
                                {
                                    stylerOverrides.put(versionString, new ShadowedStyler());
                                    versionString = versionString + " \u279C " + product.getVersion().toDisplayString();
                                }

                                ss = new StyledString(productRef.getProductTypeDisplayName());
                                ss.append(MessageFormat.format("  [{0}]", versionString),
                                        StyledString.DECORATIONS_STYLER);

                                // Each override restyles the first occurrence of its text in the
                                // finished label, which is why the plain version string is the map
                                // key.
                                for (Map.Entry<String, Styler> e : stylerOverrides.entrySet())
                                    ss.setStyle(ss.getString().indexOf(e.getKey()), e.getKey().length(), e.getValue());
                            }
                            else
                            {
                                ss = new StyledString(
                                        productRef.getProductTypeDisplayName(),
                                        new ShadowedStyler());
                                ss.append(MessageFormat.format("  [{0}]", productRef.version.toDisplayString()),
                                        StyledString.DECORATIONS_STYLER);
                                ss.append("  :  " + ProjectUIMessages.generalSettingsPage_lbl_shadowed,
                                        StyledString.QUALIFIER_STYLER);
                            }

                            return ss;
                        }
                        return new StyledString();
                    }

                    @Override
                    public Image getImage(Object element)
                    {
                        if( element instanceof ProductReference )
                        {
                            ProductReference productRef = (ProductReference)element;
                            // Starts from the product icon and adds one status overlay. A version
                            // mismatch under the STRICT policy counts as an error before the
                            // reference's own error, warning and info are checked.
                            boolean isShadowed = !productRef.isInherited() && inheritedProducts.containsKey(productRef.getResolvedTypeId());
                            Image img;
                            boolean hasErrorOrWarning = false;

                            img = CommonProjectUIImages.getImage("icons/obj16/product.gif");

                            IProduct product = productRef.getProduct();
                            if ( product != null && !product.getVersion().equals(productRef.version) &&
                                 getProductVersionsValidationPolicy(getProject()) == RuleBasedValidationPolicy.STRICT )
                            {
                                img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/error_co.gif");
                                hasErrorOrWarning = true;
                            }
                            else if ( productRef.getError() != null )
                            {
                                img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/error_co.gif");
                                hasErrorOrWarning = true;
                            }
                            else if ( productRef.getWarning() != null )
                            {
                                img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/warning_co.gif");
                                hasErrorOrWarning = true;
                            }
                            else if ( productRef.getInfo() != null )
                            {
                                img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/info_co.gif");
                            }

                            // Inherited and shadowed rows get an extra info or warning overlay
                            // only when no error or warning overlay was applied.
                            if( !hasErrorOrWarning )
                            {
                                if ( productRef.isInherited() )
                                    img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/info_co.gif");
                                else if( isShadowed )
                                    img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/warning_co.gif");
                            }

                            return img;
                        }
                        return null;
                    }
                }));

        // The tooltip shows the same message the icon reflects. For inherited or shadowed rows
        // without errors or warnings, clicking it switches to the source project's properties.
        new CTIToolTipProvider(lstProducts.getTable())
        {
            @Override
            public void updateToolTipContent(Item item)
            {
                String tooltipText = null;
                Runnable tooltipClickHandler = null;

                Object element = item.getData();
                if( element instanceof ProductReference )
                {
                    ProductReference productRef = (ProductReference)element;
                    boolean isShadowed = !productRef.isInherited() && inheritedProducts.containsKey(productRef.getResolvedTypeId());
                    boolean hasErrorOrWarning = false;

                    // Under STRICT, a mismatch between the referenced and installed versions is
                    // reported as the product not being installed, with the referenced version in
                    // the text.
                    RuleBasedValidationPolicy policy = getProductVersionsValidationPolicy(getProject());
                    IProduct product = productRef.getProduct();
                    if ( product != null && !product.getVersion().equals(productRef.version) &&
                         policy == RuleBasedValidationPolicy.STRICT )
                    {
                        tooltipText = NLS.bind(
                                ProjectCoreMessages.makefileGenerator_msg_requiredProductNotInstalled,
                                productRef.getProductTypeDisplayName(),
                                productRef.version);

                        hasErrorOrWarning = true;
                    }
                    else
                    {
                        String error = productRef.getError();
                        String warning = productRef.getWarning();
                        String info = productRef.getInfo();

                        if ( error != null )
                        {
                            tooltipText = error;
                            hasErrorOrWarning = true;
                        }
                        else if ( warning != null )
                        {
                            tooltipText = warning;
                            hasErrorOrWarning = true;
                        }
                        else if ( info != null )
                            tooltipText = info;
                    }

                    if ( !hasErrorOrWarning )
                    {
                        // Closes the current properties dialog first, then opens the source
                        // project's properties at this page and its Products tab.
                        final Runnable openReferencedProjectProperties = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Close the current dialog, then open the properties of the
                                // project the products are inherited from.
                                ((PreferenceDialog)getContainer()).close();

                                ProjectUIUtils.openPropertiesDialog(
                                        inheritedProductsSource.getOwner().getProject(),
                                        GeneralSettingsPage.PAGE_ID,
                                        GeneralSettingsPage.TAB_ID__PRODUCTS);
                            }
                        };

                        if ( productRef.isInherited() )
                        {
                            tooltipText = NLS.bind(
                                    ProjectUIMessages.generalSettingsPage_tip_inherited,
                                    inheritedProductsSource.getOwner().getProject().getName());
                            tooltipClickHandler = openReferencedProjectProperties;
                        }
                        else if( isShadowed )
                        {
                            tooltipText = NLS.bind(
                                    ProjectUIMessages.generalSettingsPage_tip_shadowed,
                                    inheritedProductsSource.getOwner().getProject().getName());
                            tooltipClickHandler = openReferencedProjectProperties;
                        }
                    }
                }

                // A null text and handler clear the tooltip for rows with nothing to say.
                setToolTipText(tooltipText);
                setToolTipClickHandler(tooltipClickHandler);
            }
        };

        Composite cmpButtons = new Composite(tabItemCmp, SWT.NONE);
        cmpButtons.setLayoutData(new GridData(SWT.TOP, SWT.DEFAULT, false, false));
        GridLayout glCmpButtons = new GridLayout();
        glCmpButtons.marginWidth = 0;
        glCmpButtons.marginHeight = 0;
        cmpButtons.setLayout(glCmpButtons);

        Button btnAdd = new Button(cmpButtons, SWT.PUSH);
        btnAdd.setText(CommonUIMessages.btnAdd_label);
        GridData gdBtn = new GridData(CommonUIUtil.computeWidthHint(btnAdd), SWT.DEFAULT);
        gdBtn.verticalAlignment = SWT.TOP;
        btnAdd.setLayoutData(gdBtn);
        btnAdd.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                Object element = lstProducts.getStructuredSelection().getFirstElement();

                // Own and inherited products are both passed to the selection dialog as already
                // chosen; the INHERITED marker is removed so it is not offered as a product.
                Set<ProductReference> alreadySelectedProducts = new HashSet<ProductReference>();
                alreadySelectedProducts.addAll(products);
                alreadySelectedProducts.addAll(inheritedProducts.values());
                alreadySelectedProducts.remove(ProductReference.INHERITED);
                ProductSelectionDialog d = new ProductSelectionDialog(getShell(), alreadySelectedProducts);

                // The table is refreshed whether or not the dialog is confirmed.
                try
                {
                    if ( d.open() != Window.OK )
                        return;
                }
                finally
                {
                    lstProducts.refresh();
                }

                ProductReference product = d.getProduct();
                // The new product replaces the prior selection as the row to select afterwards.
                element = product;
                if (product == null)
                    return;

                // A product already present as an own or an inherited entry is not added again,
                // but the page is still marked dirty.
                if (!products.contains(product) && !alreadySelectedProducts.contains(product))
                    products.add(product);

                onProductsChanged();

                if (element != null)
                {
                    lstProducts.setSelection(new StructuredSelection(element));
                }
            }
        });

        btnEdit = new Button(cmpButtons, SWT.PUSH);
        btnEdit.setText(CommonUIMessages.btnEdit_label);
        GridData gdBtn1 = new GridData(CommonUIUtil.computeWidthHint(btnEdit), SWT.DEFAULT);
        gdBtn1.verticalAlignment = SWT.TOP;
        btnEdit.setLayoutData(gdBtn1);
        btnEdit.setEnabled(false);
        btnEdit.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                handleEdit();
            }
        });

        btnRemove = new Button(cmpButtons, SWT.PUSH);
        btnRemove.setText(CommonUIMessages.btnRemove_label);
        GridData gdBtn2 = new GridData(CommonUIUtil.computeWidthHint(btnRemove), SWT.DEFAULT);
        gdBtn2.verticalAlignment = SWT.TOP;
        btnRemove.setLayoutData(gdBtn2);
        btnRemove.setEnabled(false);
        btnRemove.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Each selected row is cast to ProductReference and removed from the own list;
                // Remove is enabled only when every selected row is an own product.
                List<?> elements = lstProducts.getStructuredSelection().toList();
                for (Object element : elements)
                    products.remove((ProductReference)element);

                onProductsChanged();
            }
        });

        CommonUIUtil.createSpace(cmpButtons);

        btnUp = new Button(cmpButtons, SWT.PUSH);
        btnUp.setText(CommonUIMessages.btnUp_label);
        GridData gdBtn3 = new GridData(CommonUIUtil.computeWidthHint(btnUp), SWT.DEFAULT);
        gdBtn3.verticalAlignment = SWT.TOP;
        btnUp.setLayoutData(gdBtn3);
        btnUp.setEnabled(false);
        btnUp.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                List<?> elements = lstProducts.getStructuredSelection().toList();
                for (Object element : elements)
                {
                    if( element instanceof ProductReference )
                    {
                        ProductReference productRef = (ProductReference)element;
                        // An inherited row stands for the whole inherited block, so the block
                        // moves by moving the INHERITED marker in products.
                        if (productRef.isInherited())
                            productRef = ProductReference.INHERITED;

                        int selectionIndex = products.indexOf(productRef);
                        // Moving up is done as moving the previous item down. For example, with
                        // [A, B, C] and C selected, index 2 calls moveProductDown(1), giving [A,
                        // C, B]. An index of -1 gives -2, which moveProductDown ignores.
                        moveProductDown(selectionIndex - 1);
                    }
                }
                onProductsChanged();
                // The same references are selected again, so the moved row stays highlighted after
                // the refresh.
                lstProducts.setSelection(new StructuredSelection(elements));
            }
        });

        btnDown = new Button(cmpButtons, SWT.PUSH);
        btnDown.setText(CommonUIMessages.btnDown_label);
        GridData gdBtn4 = new GridData(CommonUIUtil.computeWidthHint(btnDown), SWT.DEFAULT);
        gdBtn4.verticalAlignment = SWT.TOP;
        btnDown.setLayoutData(gdBtn4);
        btnDown.setEnabled(false);
        btnDown.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                List<?> elements = lstProducts.getStructuredSelection().toList();
                for (Object element : elements)
                {
                    if( element instanceof ProductReference )
                    {
                        ProductReference productRef = (ProductReference)element;
                        if (productRef.isInherited())
                            productRef = ProductReference.INHERITED;

                        int selectionIndex = products.indexOf(productRef);
                        // Swaps the selected item with the one after it; the last item and a
                        // missing marker are ignored by moveProductDown's bounds check.
                        moveProductDown(selectionIndex);
                    }
                }
                onProductsChanged();
                lstProducts.setSelection(new StructuredSelection(elements));
            }
        });

        CommonUIUtil.createSpace(cmpButtons);

        btnDetails = new Button(cmpButtons, SWT.PUSH);
        btnDetails.setText(CommonUIMessages.btnDetails_label);
        btnDetails.setEnabled(false);
        GridData gdBtn5 = new GridData(CommonUIUtil.computeWidthHint(btnDetails), SWT.DEFAULT);
        gdBtn5.verticalAlignment = SWT.TOP;
        btnDetails.setLayoutData(gdBtn5);
        btnDetails.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                Object[] selectedElements = lstProducts.getStructuredSelection().toArray();
                // Details opens only for exactly one selected product, and only if that product is
                // installed.
                if (selectedElements.length == 1 && selectedElements[0] instanceof ProductReference)
                {
                    IProduct product = ((ProductReference)selectedElements[0]).getProduct();
                    if (product != null)
                        new ProductDetailsDialog(getShell(), product).open();
                }
            }
        });

        lstProducts.addSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                updateButtonEnablement();
            }
        });

        lstProducts.addDoubleClickListener(new IDoubleClickListener()
        {
            @Override
            public void doubleClick(DoubleClickEvent event)
            {
                handleEdit();
            }
        });
    }

    /**
     * Reloads every model field from the selected configuration and the project settings, then
     * resets the viewers. It may also dispose the Products tab when the configuration's output
     * type does not use products.
     */
    @Override
    protected void updateContent()
    {
        super.updateContent();

        IConfiguration configuration = getSelectedConfiguration();
        AConfigurationSettings settings = CTIProjectCoreUtils.getConfigurationSettings(configuration);

        if ( shouldEnableSystemProjectCapabilities() )
        {
            if ( !ProjectCoreUtils.isSystemProject(project) )
            {
                // The three sets are cleared and refilled from the stored declarations, so nothing
                // from a previous configuration or earlier edits survives.
                declaredImportVariables.clear();
                declaredImportPathVariables.clear();
                declaredImportBuildVariables.clear();
                Set<String> stg_declaredImportVariables =
                        CCSProjectSettings.INSTANCE.getDeclaredImports(project);
                if ( stg_declaredImportVariables != null )
                    declaredImportVariables.addAll(stg_declaredImportVariables);
                // Each stored name is sorted into the path or build group by its IMPORT_FILE_
                // prefix.
                for (String declaredVariable : declaredImportVariables)
                {
                    if ( declaredVariable.startsWith("IMPORT_FILE_") )
                        declaredImportPathVariables.add(declaredVariable);
                    else
                        declaredImportBuildVariables.add(declaredVariable);
                }
                // The input object is ignored by the content provider, but a non-null input makes
                // the viewer query it.
                lstDeclaredImports.setInput(this);
                lstDeclaredImports.expandAll();
                // The tree is scrolled back to its first item after each reload.
                if (lstDeclaredImports.getTree().getItemCount() > 0)
                    lstDeclaredImports.getTree().setTopItem(lstDeclaredImports.getTree().getItem(0));
            }

            definedExportVariables.clear();
            definedExportPathVariables.clear();
            definedExportBuildVariables.clear();
            Map<String, String> stg_definedExportVariables =
                    CCSProjectSettings.INSTANCE.getDefinedExports(project);
            if ( stg_definedExportVariables != null )
                definedExportVariables.putAll(stg_definedExportVariables);
            // Each stored definition is sorted into the path or build group by its EXPORT_FILE_
            // prefix.
            for (Map.Entry<String, String> definedVariable : definedExportVariables.entrySet())
            {
                if ( definedVariable.getKey().startsWith("EXPORT_FILE_") )
                    definedExportPathVariables.put(definedVariable.getKey(), definedVariable.getValue());
                else
                    definedExportBuildVariables.put(definedVariable.getKey(), definedVariable.getValue());
            }
            lstDefinedExports.setInput(this);
            lstDefinedExports.expandAll();
            if (lstDefinedExports.getTree().getItemCount() > 0)
                lstDefinedExports.getTree().setTopItem(lstDefinedExports.getTree().getItem(0));
        }

        products.clear();
        products.addAll(settings.getOwnProducts(true));
        inheritedProducts.clear();
        // Inherited products are keyed by resolved type id; a later product with the same id
        // replaces an earlier one, and the key is what the shadowing check looks up.
        for (ProductReference inheritedProduct : settings.getInheritedProducts())
            inheritedProducts.put(inheritedProduct.getResolvedTypeId(), inheritedProduct);
        inheritedProductsSource = settings.getInheritedProductsSource();

        // Products are shown for executables, static libraries and system subtypes. Any other
        // output type, including none, shows them only when there is an inherited products source.
        showProductsTab = true;
        OutputType outputType = (settings.getOutputType() != null ? settings.getOutputType().getReference() : null);
        if (outputType != OutputType.EXECUTABLE && outputType != OutputType.STATIC_LIBRARY &&
            (outputType == null || !outputType.isSubTypeOf(OutputType.SYSTEM)))
        {
            showProductsTab = (settings.getInheritedProductsSource() != null);
        }
        // The tab is disposed once and the field set to null, so a later call does not decrement
        // baseNumberOfTabs twice.
        if (!showProductsTab && tabProducts != null)
        {
            tabProducts.dispose();
            tabProducts = null;
            baseNumberOfTabs--;
        }
        lstProducts.setInput(this);
        if (lstProducts.getTable().getItemCount() > 0)
            lstProducts.getTable().setTopIndex(0);
    }

    /**
     * Copies the own list into an ordered set, which drops duplicates but keeps order, and wraps
     * it so the caller cannot change it.
     */
    private Set<ProductReference> getSelectedProducts()
    {
        return Collections.unmodifiableSet(new LinkedHashSet<ProductReference>(products));
    }

    /**
     * Replaces the selected own product in place with the one chosen in the selection dialog.
     * Inherited rows cannot be edited.
     */
    private void handleEdit()
    {
        Object element = lstProducts.getStructuredSelection().getFirstElement();
        if (element instanceof ProductReference)
        {
            ProductReference oldProduct = (ProductReference)element;
            if (oldProduct.isInherited())
                return;

            Set<ProductReference> alreadySelectedProducts = new HashSet<ProductReference>();
            alreadySelectedProducts.addAll(products);
            alreadySelectedProducts.addAll(inheritedProducts.values());
            alreadySelectedProducts.remove(ProductReference.INHERITED);
            ProductSelectionDialog d = new ProductSelectionDialog(getShell(), oldProduct,
                    alreadySelectedProducts);

            try
            {
                if (d.open() != Window.OK)
                    return;
            }
            finally
            {
                lstProducts.refresh();
            }

            ProductReference newProduct = d.getProduct();
            element = newProduct;
            // A cancelled or unchanged choice leaves the list alone.
            if (newProduct == null || newProduct.equals(oldProduct))
                return;

            // Removing an equal entry first keeps the list free of duplicates. Because it runs
            // before indexOf, the old product's index is looked up in the shortened list. Example:
            // [A, B, C] with C changed to A becomes [B, C] and then [B, A].
            if (products.contains(newProduct))
                // Remove an existing entry equal to the new product to avoid duplicates.
                products.remove(newProduct);

            products.set(products.indexOf(oldProduct), newProduct);
            onProductsChanged();

            lstProducts.setSelection(new StructuredSelection(element));
        }
    }

    /**
     * Swaps the item at productIndex with the following one by rebuilding the list. Out-of-range
     * indexes, including -1 and the last index, do nothing. Example: [A, B, C] with index 1 gives
     * [A, C, B].
     */
    private void moveProductDown(int productIndex)
    {
        if (productIndex < 0 || productIndex >= products.size() - 1)
            return;

        List<ProductReference> products_new = new LinkedList<ProductReference>();
        for (int i = 0; i < products.size(); i++)
        {
            ProductReference nextProduct = products.get(i);
            if (i == productIndex)
            {
                // Incrementing i here makes the loop skip the following item, since it has already
                // been added before the current one.
                ProductReference followingProduct = products.get(++i);
                products_new.add(followingProduct);
            }
            products_new.add(nextProduct);
        }
        products.clear();
        products.addAll(products_new);
    }

    /**
     * Called after every product change: refreshes the rows, recomputes the buttons for the
     * current selection and marks the page dirty so saveConfiguration writes the list.
     */
    private void onProductsChanged()
    {
        lstProducts.refresh();
        updateButtonEnablement();
        setIsDirty(true);
    }

    /**
     * Counts selected product rows and own product rows, and records the list index of the first
     * selected product. An inherited row uses the index of the INHERITED marker.
     */
    private void updateButtonEnablement()
    {
        List<?> selectedElements = lstProducts.getStructuredSelection().toList();
        int numberOfProducts = 0;
        int numberOfOwnProducts = 0;
        int selectedProductIndex = -1;

        for( Object element : selectedElements )
        {
            if( element instanceof ProductReference )
            {
                numberOfProducts++;
                if ( !((ProductReference)element).isInherited() )
                {
                    numberOfOwnProducts++;
                    if( selectedProductIndex == -1 )
                        selectedProductIndex = products.indexOf(element);
                }
                else if( selectedProductIndex == -1 )
                    selectedProductIndex = products.indexOf(ProductReference.INHERITED);
            }
        }

        // Edit needs exactly one selected own product, while Details accepts one inherited product
        // as well.
        btnEdit.setEnabled(selectedElements.size() == 1 && numberOfOwnProducts == 1);
        btnDetails.setEnabled(selectedElements.size() == 1 && numberOfProducts == 1);
        // Remove is enabled only when every selected row is an own product, because inherited
        // products are not in the editable list.
        btnRemove.setEnabled(selectedElements.size() > 0 && numberOfOwnProducts == selectedElements.size());
        // Up and Down need a single selected product and an index with a neighbour on that side.
        // These bounds are the same ones moveProductDown checks. An inherited row without the
        // inherited marker has no index.
        btnUp.setEnabled(selectedElements.size() == 1 && numberOfProducts == 1 && selectedProductIndex > 0);
        btnDown.setEnabled(selectedElements.size() == 1 && numberOfProducts == 1 && selectedProductIndex >= 0 && selectedProductIndex < products.size() - 1);
    }

    @Override
    public ProjectAttributes getProjectAttributes()
    {
        // The attributes are built from the page viewer's user data; null is returned when the
        // viewer has none.
        Map<String, Object> userData = pageViewer.getUserData();
        if (userData == null)
            return null;
        return ProjectAttributes.createFrom(userData);
    }

    @Override
    protected IConfiguration saveConfiguration(ICConfigurationDescription configurationDescription)
    {
        // The base page saves first; the product list is written only when the page is dirty and
        // the Products tab is in use.
        IConfiguration configuration = super.saveConfiguration(configurationDescription);

        if (pageViewer.isDirty() && showProductsTab)
            CTIProjectCoreUtils.setProducts(configuration, getSelectedProducts());

        return configuration;
    }

    @Override
    public boolean performOk()
    {
        // Returning false keeps the properties dialog open when validation fails or the user
        // declines a confirmation.
        if (!validateBeforeSave())
            return false;

        return super.performOk();
    }

    @Override
    public void performApply()
    {
        if (!validateBeforeSave())
            return;

        super.performApply();
    }

    /**
     * Asks for confirmation, or refuses, before saving changed project attributes. Only the first
     * applicable case is checked: a device family change, then a tool chain change, then the
     * availability of the code generation tool.
     */
    private boolean validateBeforeSave()
    {
        // Do nothing if working on workspace settings.
        if ( !isForProject() )
            return true;

        // Do nothing if no changes were made
        if ( !pageViewer.isDirty() )
            return true;

        IConfiguration configuration = getSelectedConfiguration();
        ProjectAttributes currentProjectAttributes = ProjectAttributes.createFrom(configuration);
        // Compares the attributes stored in the configuration with those currently entered on the
        // page.
        ProjectAttributes newProjectAttributes = getProjectAttributes();

        DeviceFamily currentDeviceFamily = currentProjectAttributes.deviceFamily;
        DeviceFamily newDeviceFamily = newProjectAttributes.deviceFamily;
        if (newDeviceFamily != currentDeviceFamily)
        {
            // The confirmation names the project that a device family change would produce, built
            // by generateNewProjectName.
            String newProjectName = generateNewProjectName(getProject(), newDeviceFamily);
            String message = NLS.bind(ProjectUIMessages.generalSettingsPage_msg_changedDeviceFamily,
                    new Object[] { currentDeviceFamily.name(), newDeviceFamily.name(), newProjectName });
            return MessageDialog.openConfirm(getShell(), CommonUIMessages.messageBox_confirmTitle,
                    message);
        }

        ToolChain currentToolChain = currentProjectAttributes.toolChain;
        ToolChain newToolChain = newProjectAttributes.toolChain;
        if (newToolChain != currentToolChain)
        {
            // Name that the configuration for the new tool chain would receive, as composed by the
            // initializer.
            String newConfigurationName =
                AConfigurationInitializer.composeConfigurationNameForToolChain(configuration, newToolChain);

            // Let's see if a configuration with the desired tool chain exists
            String alternative = null;
            // Looks for another configuration of the same project already using the requested tool
            // chain. The first match is offered as an alternative in the message.
            for (IConfiguration existingConfiguration : configuration.getManagedProject().getConfigurations())
            {
                if( existingConfiguration != configuration &&
                    CTIProjectCoreUtils.getToolChain(existingConfiguration) == newToolChain )
                {
                    alternative = NLS.bind(ProjectUIMessages.generalSettingsPage_msg_changedToolchain_alternative,
                            new Object[] { newToolChain.name(), existingConfiguration.getName() });
                    break;
                }
            }

            String message = NLS.bind(ProjectUIMessages.generalSettingsPage_msg_changedToolchain,
                    new Object[] { currentToolChain.name(), newToolChain.name(), newConfigurationName });

            if ( alternative != null )
                message = NLS.bind(
                        ProjectUIMessages.generalSettingsPage_msg_changedToolchain_withAlternative,
                        new Object[] { currentToolChain.name(), newToolChain.name(), newConfigurationName, alternative });

            return MessageDialog.openConfirm(getShell(), CommonUIMessages.messageBox_confirmTitle,
                    message);
        }

        // Disallow switching to a device that is not supported by the specified tool
        // chain or is not supported by any installed tool of the specified tool chain.
        Device newDevice = Device.getInstance(newProjectAttributes.deviceId);
        // An unknown device id stops the save without a message.
        if ( newDevice == null )
            return false;
        Version newToolVersion = newProjectAttributes.toolVersion;
        Version effectiveToolVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(
                newDevice, newToolVersion);
        // No supporting tool, or only an older one, is an error. For example, a request for 2.0
        // with only 1.5 supported is refused. A newer supporting version, such as 2.1 for a
        // request of 2.0, leads to the upgrade confirmation below.
        if ( effectiveToolVersion == null || effectiveToolVersion.isOlderThan(newToolVersion) )
        {
            MessageDialog.openError(getShell(),
                    CommonUIMessages.messageBox_errorTitle,
                    NLS.bind(
                            ProjectUIMessages.generalSettingsPage_msg_toolNotAvailable,
                            /*0*/newToolVersion.toDisplayString(true)));
            return false;
        }
        else if ( !effectiveToolVersion.isEquivalentTo(newToolVersion) )
        {
            return MessageDialog.openConfirm(getShell(),
                    CommonUIMessages.messageBox_confirmTitle,
                    NLS.bind(
                            ProjectUIMessages.generalSettingsPage_msg_toolUpgradeNeeded,
                            /*0*/newToolVersion.toDisplayString(true),
                            /*1*/effectiveToolVersion.toDisplayString(true)));
        }

        return true;
    }

    /**
     * Builds a CCSProjectCreationCommand from the page's user data for the current configuration
     * only and hands it to ProjectCreator. The command carries the project's user-defined path
     * variables, its build resources as links or copies, and its non-default include paths and
     * defined symbols. CoreException is logged rather than thrown.
     */
    protected void createDuplicateProject(ICConfigurationDescription configurationDescription)
    {
        Map<String, Object> userData = pageViewer.getUserData();
        ProjectAttributes projectAttributes = getProjectAttributes();
        try
        {
            final IConfiguration configuration = ManagedBuildManager
                    .getConfigurationForDescription(configurationDescription);
            final Device currentDevice = ProjectCoreUtils.getDevice(configuration);
            final ProjectAttributes currentAttributes = ProjectAttributes.createFrom(configuration);

            String newProjectName = generateNewProjectName(getProject(),
                    projectAttributes.deviceFamily);

            // The device of the new project comes from the page's user data, while the exclusion
            // rules below use the current configuration's device.
            Device newDevice = CCSInitializerCommand.getDevice(userData);
            final CCSProjectCreationCommand cmd = new CCSProjectCreationCommand(newProjectName,
                    newDevice);
            cmd.setData(userData);
            // Only the configuration being saved is created in the new project.
            cmd.configurationNames = new LinkedHashSet<String>(Arrays
                    .asList(configurationDescription.getName()));

            IPathVariableManager projectPathVariables = getProject()
                    .getPathVariableManager();
            // Only user-defined path variables are carried over, with their URI paths, so links
            // that depend on them still resolve in the new project.
            for (String pathVariable : projectPathVariables.getPathVariableNames())
            {
                if ( projectPathVariables.isUserDefined(pathVariable) )
                    cmd.definePathVariable(pathVariable, projectPathVariables.getURIValue(pathVariable).getPath(), true);
            }

            // Returning true descends into a folder; returning false skips the resource and
            // everything below it.
            getProject().accept(new IResourceVisitor()
            {
                @Override
                public boolean visit(IResource r) throws CoreException
                {
                    // always descend from the project root
                    if (r == getProject())
                        return true;

                    // ignore "internal" and "generated" resources, as well as
                    // everything beneath them
                    if (r.getName().startsWith(".") || r.getName().equals("targetConfigs"))
                        return false;
                    // Generated resources and resources excluded from this configuration's build
                    // are not carried over.
                    if (CTIProjectCoreUtils.isGeneratedResource(r))
                        return false;
                    if (CTIProjectCoreUtils.isExcludedFromBuild(r, configuration))
                        return false;

                    if (r instanceof IFolder)
                    {
                        IPath targetDirectoryPath = null;
                        // A null target directory means the project root.
                        if (r.getParent() != getProject())
                            targetDirectoryPath = r.getParent().getProjectRelativePath();

                        // A linked folder that is not virtual is linked as a whole and not
                        // descended into; virtual and ordinary folders are descended so their
                        // files are handled one by one.
                        if (r.isLinked() && !r.isVirtual())
						{
                            cmd.linkFile(r.getRawLocationURI(), targetDirectoryPath, null);
							return false;
						}
                        else
                            return true;
                    }

                    // Ignore default linker command file
                    IPath defaultLinkerCmdFile = currentDevice
                            .getDefaultLinkerCommandFile(currentAttributes);
                    // Matched by file name only, so a file with that name in any folder is
                    // skipped, because the new project receives its own default linker command
                    // file.
                    if (defaultLinkerCmdFile != null
                            && defaultLinkerCmdFile.lastSegment().equals(r.getName()))
                        return false;

                    // Ignore files which will be copied anyways on project
                    // creation
                    Set<FileToCopyDirective> ftcds = currentDevice
                            .getFilesToCopyDirective(currentAttributes);
                    // Files the device copies into every new project are skipped by file name,
                    // since creation will provide them anyway.
                    if (ftcds != null)
                        for (FileToCopyDirective ftcd : ftcds)
                            if (ftcd.path.lastSegment().equals(r.getName()))
                                return false;

                    IPath targetDirectoryPath = null;
                    boolean createVirtualFolders = false;
                    if (r.getParent() != getProject())
                    {
                        targetDirectoryPath = r.getParent().getProjectRelativePath();
                        // Virtual folders are recreated in the new project when the parent of a
                        // linked file is virtual.
                        createVirtualFolders = r.getParent().isVirtual();
                    }

                    if (r.isLinked())
                        cmd.linkFile(r.getRawLocationURI(), targetDirectoryPath, createVirtualFolders, null);
                    else
                        cmd.copyFile(r.getLocationURI(), targetDirectoryPath, null);

                    // Files have no children, so false simply ends this branch.
                    return false;
                }
            });

            ITool compilerTool = CTIProjectCoreUtils.getCompilerTool(configuration
                    .getToolChain());
            if (compilerTool != null)
            {
                // Tool default values for each option, used to keep defaults out of the
                // carried-over flags.
                Map<IOption, Set<String>> defaultBuildOptionSettings = CCSConfigurationInitializer.getDefaultBuildSettings(compilerTool);

                // Collect compiler flags to carry over to the new project
                StringBuilder sbCompilerOptions = new StringBuilder();

                // - include paths
                IOption optIncludePath = ProjectCoreUtils.getIncludePathOption(compilerTool);
                if (optIncludePath != null)
                {
                    Set<String> defaultValues = defaultBuildOptionSettings.get(optIncludePath);
                    // Values are unquoted before comparison. Paths under the device family's
                    // CCS_BASE_ROOT macro and tool defaults are skipped; every other path becomes
                    // a quoted flag, so C:/lib/inc turns into -I"C:/lib/inc".
                    for (String value : (List<String>) optIncludePath.getValue())
                    {
                        value = CTIProjectCoreUtils.unquote(value);
                        if (value.startsWith(CTIProjectCoreUtils.createMacroRef(
                                "CCS_BASE_ROOT",
                                currentDevice.getISAFamily().toCommonType().name()
                                        .toLowerCase(Locale.ENGLISH))))
                            // skip default include paths
                            continue;

						// Skip values that are tool defaults
						if ( defaultValues != null && defaultValues.contains(value) )
							continue;

                        sbCompilerOptions.append(" -I\""
								+ CTIProjectCoreUtils.unquote(value) + '"');
                    }
                }
                // - defined symbols
                IOption optDefinedSymbols = ProjectCoreUtils
                        .getDefinedSymbolsOption(compilerTool);
                if (optDefinedSymbols != null)
                {
                    Set<String> defaultValues = defaultBuildOptionSettings.get(optDefinedSymbols);
                    // Every non-default symbol becomes a -D flag, so DEBUG=1 turns into -DDEBUG=1.
                    for (String value : (List<String>) optDefinedSymbols.getValue())
                    {
						// Skip symbols that are tool defaults
						if ( defaultValues != null && defaultValues.contains(value) )
							continue;

                        sbCompilerOptions.append(" -D" + value);
                    }
                }

                // Compiler options are set only when at least one flag was collected.
                if (sbCompilerOptions.length() != 0)
                    cmd.setCompilerBuildOptions(sbCompilerOptions.toString());
            }

            IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd,
                    null);
            // The new project is selected and revealed only when creation returned a project that
            // exists.
            if (project != null && project.exists())
                ProjectUIUtils.selectAndReveal(project, null);
        }
        catch (CoreException cx)
        {
            ProjectUIPlugin.log(cx);
        }
    }

    /**
     * Derives a project name for a device family change. It strips a trailing "__<current family>"
     * with an optional "(n)" suffix, appends "__<new family>", then adds a number until the name
     * is unused. For project "blink", current family X and new family Y, the name is "blink__Y",
     * or "blink__Y(2)" if that exists.
     */
    private String generateNewProjectName(
            IProject project,
            DeviceFamily newDeviceFamily)
    {
        String projectName = project.getName();
        String newNameBase = projectName + "__" + newDeviceFamily;

        DeviceFamily currentDeviceFamily = ProjectCoreUtils.getISAFamily(project).toCommonType();
        // \Q and \E quote the family name literally. "blink__X(3)" matches with group "blink",
        // which becomes "blink__Y"; a base that already ends with the new family, as in
        // "blink__Y__X", is kept without appending it again.
        Pattern pattern = Pattern.compile(MessageFormat.format("(.*)__\\Q{0}\\E(?:\\(\\d+\\))?",
                currentDeviceFamily));
        Matcher matcher = pattern.matcher(projectName);
        if (matcher.matches())
        {
            newNameBase = matcher.group(1);
            if (!newNameBase.endsWith("__" + newDeviceFamily))
                newNameBase += "__" + newDeviceFamily;
        }

        // Let's search for an unused project name by incrementing
        // a digit suffix.
        String newName = newNameBase;
        // i starts at 1 and is pre-incremented, so the first numbered candidate is "(2)", then
        // "(3)", until no workspace project has the name.
        for (int i = 1; ResourcesPlugin.getWorkspace().getRoot().getProject(newName).exists(); )
            newName = newNameBase + '(' + ++i + ')';

        return newName;
    }

    /**
     * Called by both doCreateWidgets and updateContent, and scans all workspace projects each
     * time; if a system project appears or disappears between the calls, the answers differ.
     */
    private boolean shouldEnableSystemProjectCapabilities()
    {
        // "system" project capabilities are enabled if and only if the
        // workspace contains at least one system project.
        for( IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects() )
        if ( ProjectCoreUtils.isSystemProject(project) )
            return true;

        return false;
    }
}
