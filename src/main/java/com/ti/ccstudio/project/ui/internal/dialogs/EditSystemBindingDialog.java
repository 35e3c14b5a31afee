/*
 * Shows a modal dialog that edits the value bound to one import variable of a child project within
 * a system project. The user can type the value or fill it from one of three pickers: a tree of
 * variables exported by sibling projects, a workspace resource tree, or an OS file dialog. Each
 * text change runs the validator, which sets the error line and whether OK is enabled. For
 * bindings not named IMPORT_FILE_ that already have a value, picked values are appended after "||"
 * rather than replacing it. After the dialog closes, getData returns the trimmed value only if it
 * changed, and getBoundProject reports the project the last workspace or export pick pointed into.
 */
package com.ti.ccstudio.project.ui.internal.dialogs;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

@SuppressWarnings("restriction")
public class EditSystemBindingDialog extends Dialog {
    /**
     * Key and value of the entry being edited; both stay null when no entry is given. A null old
     * value means the binding is unset, so picker results replace the text instead of being
     * appended after "||".
     */
    private String bindingName;
    private String oldBindingValue;
    /**
     * Copied from the text field in okPressed, because the dialog's widgets are disposed once it
     * closes and getData runs after that.
     */
    private String newBindingValue;
    /**
     * ISA id that candidate projects must match, compared against getISA(proj).getId() in both the
     * export tree and the workspace filter.
     */
    private String selectedIsa;
    private Text txtInput;
    private Text txtError;
    /**
     * Project whose binding is edited; it is left out of both pickers, and its path variable
     * manager checks file values.
     */
    private IProject selectedChildProject;
    private IProject systemProject;
    /**
     * Name of the project the chosen value refers to, set by the workspace picker and by the
     * export tree (except when the export belongs to the system project); the file picker and
     * typing leave it unchanged, so it may be null.
     */
    private String boundProject;
    private IInputValidator valueValidator = new VariableValueValidator();

    /**
     * Uses the IInputValidator contract as this dialog reads it: null means valid and enables OK,
     * an empty string disables OK silently, and any other text is shown as an error. For
     * IMPORT_FILE_ bindings the path check runs first, so its message takes precedence over the
     * empty check. Example: a non-file binding with "  " trims to empty and returns "", so OK is
     * disabled with no error shown.
     */
    private class VariableValueValidator implements IInputValidator {
        @Override
        public String isValid(String s) {
            if (bindingName.startsWith("IMPORT_FILE_")) {
                IStatus status = selectedChildProject.getPathVariableManager()
                        .validateValue(Path.fromOSString(s));
                if (!status.isOK()) {
                    return status.getMessage();
                }
            }
            // An empty message disables OK without showing an error
            if (s.trim().isEmpty()) {
                return "";
            }
            return null;
        }
    }

    /**
     * Runs on every text modification, including the one caused by filling in the old value during
     * control creation.
     */
    private void validateInput() {
        String error = valueValidator.isValid(txtInput.getText());
        setErrorMessage(error);
    }

    /**
     * Three outcomes: null hides the error and enables OK, "" hides the error and disables OK, and
     * other text shows it and disables OK. update() repaints the parent right away. The null check
     * on the OK button matters because the first validation happens while the dialog area is
     * built, before the button bar exists.
     */
    private void setErrorMessage(String errorMessage) {
        boolean showError = errorMessage != null && !errorMessage.isEmpty();
        boolean enableOK = errorMessage == null;
        txtError.setText(showError ? errorMessage : "");
        txtError.setEnabled(showError);
        txtError.setVisible(showError);
        txtError.getParent().update();

        Button okButton = getButton(IDialogConstants.OK_ID);
        if (okButton != null) {
            okButton.setEnabled(enableOK);
        }
    }

    /**
     * Tree picker whose root rows are candidate projects and whose child rows are their defined
     * exports as Map entries. Choosing an entry builds a "${ccs_eval_var:/<project>/<name>}"
     * reference.
     */
    private class ExportedVariablesTreeDialog extends ElementTreeSelectionDialog {
        /**
         * Reference string built from the last selected export entry; it is kept when the
         * selection moves to a project row.
         */
        private String selection;
        /**
         * Project at the root of the last selected tree path; the Define button opens this
         * project's properties.
         */
        private IProject selectedProject;
        private Button defineButton;
        private Button okButton;
        private TreeViewer exportsTree;

        /**
         * The label provider shows projects by name and entries as "KEY = value" with the value in
         * qualifier style. The icon is an alert for an export with a null value, a file icon for
         * EXPORT_FILE_ keys, a build-variable icon for other entries, and the project icon for
         * anything else.
         */
        public ExportedVariablesTreeDialog(Shell parent) {
            super(parent,
                    new CommonUIUtil.StyledLabelProvider(
                            new CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate() {
                                @Override
                                public StyledString getStyledText(Object element) {
                                    if (element instanceof IProject) {
                                        return new StyledString(((IProject) element).getName());
                                    } else if (element instanceof Entry<?, ?>) {
                                        Entry<String, String> export = (Entry<String, String>) element;
                                        StyledString ss = new StyledString(export.getKey());
                                        ss.append(" = " + export.getValue(),
                                                StyledString.QUALIFIER_STYLER);
                                        return ss;
                                    }
                                    return null;
                                }

                                @Override
                                public Image getImage(Object element) {
                                    if (element instanceof Entry<?, ?>) {
                                        Entry<String, String> entry = (Entry<String, String>) element;
                                        if (entry.getValue() == null) {
                                            return CommonProjectUIImages.getImage("icons/obj16/alert_obj.gif");
                                        }
                                        if (entry.getKey().startsWith(
                                                "EXPORT_FILE_")) {
                                            return ProjectUIImages
                                                    .getImage("icons/obj16/path_variable__file.gif");
                                        }
                                        return ProjectUIImages.getImage("icons/obj16/build_variable.gif");
                                    }
                                    return CommonProjectUIImages.getImage("icons/obj16/project.gif");
                                }
                            }), new ITreeContentProvider() {

                        // IMPORT_FILE_ bindings are offered only EXPORT_FILE_ exports, so a file
                        // import can be bound only to a file export. The LinkedHashMap keeps the
                        // order of the defined exports. Other bindings see every export.
                        @SuppressWarnings("unchecked")
                        @Override
                        public Object[] getChildren(Object element) {
                            if (element instanceof IProject) {
                                Map<String, String> definedExports = CCSProjectSettings.INSTANCE
                                        .getDefinedExports((IProject) element);

                                Map<String, String> pathExports = new LinkedHashMap<>();
                                if (bindingName
                                        .startsWith("IMPORT_FILE_")) {
                                    for (Entry<String, String> entry : definedExports
                                            .entrySet()) {
                                        if (entry
                                                .getKey()
                                                .startsWith(
                                                        "EXPORT_FILE_")) {
                                            pathExports.put(entry.getKey(),
                                                    entry.getValue());
                                        }
                                    }
                                    return pathExports.entrySet().toArray();
                                }
                                return definedExports.entrySet().toArray();
                            }
                            return null;
                        }

                        // The input object is ignored. Candidates are CCS projects that are not
                        // system projects, share the system project's target, match the selected
                        // ISA and are not the child being edited. The system project is added
                        // last. The LinkedHashSet keeps workspace order and drops a duplicate.
                        @Override
                        public Object[] getElements(Object element) {
                            Set<IProject> childProjects = new LinkedHashSet<>();

                            for (IProject proj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                                if (ProjectCoreUtils.isCCSProject(proj)
                                        && !ProjectCoreUtils.isSystemProject(proj)
                                        && (ProjectCoreUtils.getTarget(systemProject) == ProjectCoreUtils
                                        .getTarget(proj))
                                        && (ProjectCoreUtils.getISA(proj).getId().equals(selectedIsa))
                                        && (selectedChildProject != proj)) {
                                    childProjects.add(proj);
                                }
                            }
                            childProjects.add(systemProject);

                            return childProjects.toArray();
                        }

                        @Override
                        public Object getParent(Object element) {
                            // No parent lookup is needed because the selection listener reads the
                            // project from each TreePath's first segment.
                            return null;
                        }

                        // Uses the unfiltered export map, and treats a null map as having no
                        // exports.
                        @Override
                        public boolean hasChildren(Object element) {
                            if (element instanceof IProject) {
                                Map<String, String> exports = CCSProjectSettings.INSTANCE
                                        .getDefinedExports((IProject) element);
                                if (exports == null) {
                                    return false;
                                }
                                return !exports.isEmpty();
                            }
                            return false;
                        }
                    });
        }

        @Override
        protected TreeViewer createTreeViewer(Composite parent) {
            exportsTree = super.createTreeViewer(parent);
            // The tree has two levels, so segment 0 of any selected path is a project.
            // selectedProject comes from the last path. When several rows are selected, the last
            // element decides the button states: an entry enables OK and disables Define, a
            // project does the opposite.
            exportsTree.addSelectionChangedListener(new ISelectionChangedListener() {
                @Override
                public void selectionChanged(SelectionChangedEvent e) {
                    String varName = null;
                    for (TreePath path : exportsTree.getStructuredSelection().getPaths()) {
                        if (path.getSegment(0) instanceof IProject) {
                            selectedProject = (IProject)path.getSegment(0);
                        }
                    }
                    for (Object element : exportsTree.getStructuredSelection().toArray()) {
                        if (element instanceof Entry<?, ?>) {
                            Entry<String, String> entry = (Entry<String, String>) element;
                            varName = entry.getKey();
                            defineButton.setEnabled(false);
                            okButton.setEnabled(true);
                        }
                        else if (element instanceof IProject) {
                            defineButton.setEnabled(true);
                            okButton.setEnabled(false);
                        }
                    }
                    // Updates only when an export entry is selected. Example: choosing MY_VAR
                    // under project "app" gives "${ccs_eval_var:/app/MY_VAR}" and sets
                    // boundProject to "app". An export of the system project leaves boundProject
                    // unchanged.
                    if (selectedProject != null && varName != null) {
                        if (selectedProject != systemProject) {
                            boundProject = selectedProject.getName();
                        }
                        selection = ("${ccs_eval_var:/" + selectedProject.getName() + "/" + varName + "}");
                    }
                }
            });
            // Expands every project so all exports are visible when the dialog opens.
            exportsTree.expandAll();
            return exportsTree;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite comp = (Composite) super.createDialogArea(parent);

            Composite buttonComp = new Composite(comp, SWT.NONE);
            GridLayout gLayout = new GridLayout();
            gLayout.marginHeight = 0;
            gLayout.marginWidth = 0;
            buttonComp.setLayout(gLayout);
            buttonComp.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));

            // Enabled only while a project row is selected, so selectedProject is set when it is
            // clicked. After the properties dialog closes, the tree is refreshed and expanded
            // again so newly defined exports appear.
            defineButton = new Button(buttonComp, SWT.PUSH);
            defineButton.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(defineButton), SWT.DEFAULT));
            defineButton.setText(ProjectUIMessages.systemEditor_defineButton_text);
            defineButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ProjectUIUtils.openPropertiesDialog(selectedProject, "com.ti.ccstudio.project.ui.properties.general", "SYSTEM");
                    exportsTree.refresh();
                    exportsTree.expandAll();
                }
            });
            defineButton.setEnabled(false);

            return comp;
        }

        /**
         * The OK button exists only after super.create(). It starts disabled until an export entry
         * is selected.
         */
        @Override
        public void create() {
            super.create();
            okButton = getButton(IDialogConstants.OK_ID);
            okButton.setEnabled(false);
        }

        /**
         * Returns null on cancel. Otherwise, for a non-file binding with an existing value, the
         * reference is appended. Example: old "A" with selection "${ccs_eval_var:/app/V}" gives
         * "A||${ccs_eval_var:/app/V}".
         */
        public String getData() {
            if (getReturnCode() == OK) {
                if (bindingName.startsWith("IMPORT_FILE_")
                        || oldBindingValue == null) {
                    return selection;
                }
                return oldBindingValue + "||" + selection;
            }
            return null;
        }
    }

    /**
     * isa is an ISA id string. A null selectedElement leaves bindingName and oldBindingValue null.
     */
    public EditSystemBindingDialog(Shell parentShell,
            Map.Entry<String, String> selectedElement, IProject selectedChildProject, IProject systemProject, String isa) {
        super(parentShell);
        if (selectedElement != null) {
            bindingName = selectedElement.getKey();
            oldBindingValue = selectedElement.getValue();
        }
        this.selectedChildProject = selectedChildProject;
        this.systemProject = systemProject;
        selectedIsa = isa;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(ProjectUIMessages.systemEditor_editDialog_title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        return createControls(composite);
    }

    /**
     * Two-column grid of label and field rows with a fixed width hint of 500 pixels. Only the
     * value field can be edited; the project and variable name fields are read-only.
     */
    private Composite createControls(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.numColumns = 2;
        comp.setLayout(layout);
        GridData gData = new GridData();
        gData.widthHint = 500;
        comp.setLayoutData(gData);

        Label projectLabel = new Label(comp, SWT.NONE);
        projectLabel.setText(ProjectUIMessages.systemEditor_editDialog_projectLabel);
        Text projectText = new Text(comp, SWT.READ_ONLY | SWT.BORDER);
        projectText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
        projectText.setText(selectedChildProject.getName());

        Label importVarLabel = new Label(comp, SWT.NONE);
        importVarLabel.setText(ProjectUIMessages.systemEditor_editDialog_importVariableLabel);
        Text importVarText = new Text(comp, SWT.READ_ONLY | SWT.BORDER);
        importVarText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
        importVarText.setText(bindingName);

        Label valueLabel = new Label(comp, SWT.NONE);
        valueLabel.setText("Value: ");
        txtInput = new Text(comp, SWT.SINGLE | SWT.BORDER);
        txtInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        txtInput.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                validateInput();
            }
        });

        // Added to the outer parent rather than to comp, so the three buttons form a right-aligned
        // row below the grid, one per column.
        Composite buttonComp = new Composite(parent, SWT.NONE);
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.marginHeight = 0;
        buttonLayout.numColumns = 3;
        buttonComp.setLayout(buttonLayout);
        buttonComp.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));

        Button browseExports = new Button(buttonComp, SWT.PUSH);
        browseExports.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(browseExports), SWT.DEFAULT));
        browseExports.setText(ProjectUIMessages.systemEditor_exportsButton_text);
        browseExports.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The picker's getData already applies the "||" append rule, so its result
                // replaces the text directly. setText triggers validation through the modify
                // listener.
                ExportedVariablesTreeDialog dialog = new ExportedVariablesTreeDialog(getShell());
                dialog.setInput(this);
                dialog.setTitle(ProjectUIMessages.systemEditor_exportVarDialog_title);
                dialog.open();

                String s = dialog.getData();
                if (s != null) {
                    txtInput.setText(s);
                }
            }
        });

        Button browseWorkspace = new Button(buttonComp, SWT.PUSH);
        browseWorkspace.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(browseWorkspace), SWT.DEFAULT));
        browseWorkspace.setText(ProjectUIMessages.systemEditor_workspaceButton_text);
        browseWorkspace.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(),
                        new WorkbenchLabelProvider(),
                        new WorkbenchContentProvider());

                dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
                // At the workspace root, the only projects shown are the system project and the
                // same candidates the export tree offers. Other root-level elements are hidden,
                // and everything beneath a shown project is allowed.
                dialog.addFilter(new ViewerFilter() {
                    @Override
                    public boolean select(Viewer viewer, Object parentElement, Object element) {
                        if (element instanceof IProject) {
                            IProject proj = (IProject) element;
                            if (proj == systemProject) {
                                return true;
                            }

                            if (ProjectCoreUtils.isCCSProject(proj)
                                    && !ProjectCoreUtils.isSystemProject(proj)
                                    && (ProjectCoreUtils.getTarget(systemProject) == ProjectCoreUtils
                                    .getTarget(proj))
                                    && (ProjectCoreUtils.getISA(proj).getId().equals(selectedIsa))
                                    && selectedChildProject != proj) {
                                return true;
                            }
                        } else if (parentElement instanceof IWorkspaceRoot) {
                            return false;
                        } else {
                            return true;
                        }
                        return false;
                    }
                });

                dialog.setTitle(ProjectUIMessages.systemEditor_workspaceDialog_title);

                if (dialog.open() == Window.OK) {
                    // Takes the first result only, and sets boundProject before the value is
                    // built, even if the pick is later discarded below.
                    IResource resource = (IResource) dialog.getFirstResult();
                    boundProject = resource.getProject().getName();
                    String[] pathSegments = resource.getProjectRelativePath().segments();
                    StringBuilder relPathBuilder = new StringBuilder();
                    String slash = "/";

                    // Joins segments with "/" and leaves no trailing slash. Example:
                    // /app/src/main.c has segments [src, main.c], which gives "src/main.c".
                    for (int i = 0; i < pathSegments.length; i++) {
                        if (i == pathSegments.length - 1) {
                            slash = "";
                        }
                        relPathBuilder.append(pathSegments[i] + slash);
                    }

                    // Paths in the system project stay relative, for example "src/main.c". Paths
                    // in other projects become "${workspace_loc:/app/src/main.c}". Choosing
                    // another project itself yields "${workspace_loc:/app/}".
                    String newValue = "";
                    if (boundProject.equals(systemProject.getName())) {
                        newValue = relPathBuilder.toString();
                    } else {
                        relPathBuilder.append("}");
                        newValue = "${workspace_loc:/" + boundProject
                                        + "/" + relPathBuilder.toString();
                    }

                    // Reached only when the system project itself is chosen, since its relative
                    // path has no segments. The text is left unchanged.
                    if (newValue.equals("")) {
                        return;
                    }

                    // Same rule as the export picker: IMPORT_FILE_ bindings and unset bindings are
                    // replaced, and other bindings get the new value appended after "||".
                    if (bindingName.startsWith(
                            "IMPORT_FILE_")
                            || oldBindingValue == null) {
                        txtInput.setText(newValue);
                    } else {
                        txtInput.setText(oldBindingValue + "||" + newValue);
                    }
                }
            }
        });

        Button browseFile = new Button(buttonComp, SWT.PUSH);
        browseFile.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(browseFile), SWT.DEFAULT));
        browseFile.setText(CommonUIMessages.btnBrowse_label);
        browseFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Returns an absolute OS path, or null on cancel. It does not change boundProject.
                FileDialog fileDialog = new FileDialog(getShell(), SWT.NONE);
                String text = fileDialog.open();
                if (text != null) {
                    if (bindingName.startsWith("IMPORT_FILE_")
                            || oldBindingValue == null) {
                        txtInput.setText(text);
                    } else {
                        txtInput.setText(oldBindingValue + "||" + text);
                    }
                }
            }
        });

        // Spans both grid columns below the buttons. The widget background colour makes it read as
        // a label rather than an input.
        txtError = new Text(parent, SWT.READ_ONLY | SWT.WRAP);
        txtError.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));
        txtError.setBackground(txtError.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

        // Fires the modify listener, so the validator runs here, before the OK button has been
        // created.
        if (oldBindingValue != null) {
            txtInput.setText(oldBindingValue);
        }

        // Selecting all the text lets the user overwrite the old value by typing.
        txtInput.selectAll();
        txtInput.setFocus();

        return comp;
    }

    /**
     * Disables OK after creation regardless of the initial text, so OK is enabled only once an
     * edit passes validation.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        Control control = super.createButtonBar(parent);
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        return control;
    }

    @Override
    protected void okPressed() {
        newBindingValue = txtInput.getText();
        super.okPressed();
    }

    /**
     * Returns the trimmed value when there was no old value, or when it differs from the old
     * value. It returns null on cancel or when the value is unchanged. Example: old "A" with " A "
     * typed trims to "A" and returns null.
     */
    public String getData() {
        if (getReturnCode() == OK) {
            if (oldBindingValue == null) {
                return newBindingValue.trim();
            }
            if (!oldBindingValue.equals(newBindingValue.trim())) {
                return newBindingValue.trim();
            }
        }
        return null;
    }

    /**
     * Null if no export or workspace pick set it. The value can also come from a pick whose text
     * was later edited or discarded.
     */
    public String getBoundProject() {
        return boundProject;
    }
}
