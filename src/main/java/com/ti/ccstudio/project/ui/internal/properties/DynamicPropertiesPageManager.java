/*
 * Customizes Eclipse properties dialogs that are opened on resources whose project passes
 * ProjectCoreUtils.isCCSProject. initialize installs a display-wide activation filter once. For
 * each activated PropertyDialog, that filter resolves the selected resource and calls
 * applyCustomizations. applyCustomizations adds a basic/advanced view toggle to the button bar,
 * adds the General and Build nodes, and hangs tool and option-category nodes under Build for the
 * active build configuration. A hidden CDT page (PropertiesDialogSpy) receives configuration
 * UPDATE notifications so the tool nodes can be swapped, and it resets the manager when the dialog
 * shell is disposed. The manager is a singleton, so its dialog, resource, configuration and node
 * caches describe one dialog at a time, and refresh does nothing while they are reset.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.internal.properties.ToolPropertiesPage.Node;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.properties.BasePropertyNode;
import com.ti.common.ui.util.CommonUIUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.newui.AbstractPage;
import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.cdt.ui.newui.ICPropertyTab;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.internal.dialogs.PropertyDialog;

public class DynamicPropertiesPageManager {
    /**
     * Preference node ids hidden by the filter in basic view when the dialog is not limited to
     * build options; BasePropertyNode instances pass the filter regardless of this set.
     */
    private static final Set<String> HIDDEN_NODE_IDS = new HashSet<String>();

    static {
        HIDDEN_NODE_IDS.add("org.eclipse.cdt.managedbuilder.ui.properties.Page_head_build"); //$NON-NLS-1$
        HIDDEN_NODE_IDS.add("org.eclipse.cdt.ui.newui.Page_head_general"); //$NON-NLS-1$
        HIDDEN_NODE_IDS.add("org.eclipse.ui.propertypages.project.reference"); //$NON-NLS-1$
        HIDDEN_NODE_IDS.add("org.eclipse.ltk.ui.refactoring.property.page"); //$NON-NLS-1$
        HIDDEN_NODE_IDS.add("org.eclipse.ui.externaltools.propertypages.BuilderPropertyPage"); //$NON-NLS-1$
        HIDDEN_NODE_IDS.add("org.eclipse.debug.ui.properties.defaultLaunchConfigurations"); //$NON-NLS-1$
        HIDDEN_NODE_IDS.add("org.eclipse.ui.propertypages.project.natures"); //$NON-NLS-1$
    }

    /* Nodes hidden in advanced mode when only build options are shown. */
    private static final Set<String> ADVANCED_BUILD_OPTIONS_HIDDEN_NODE_IDS = new HashSet<String>();

    static {
        ADVANCED_BUILD_OPTIONS_HIDDEN_NODE_IDS.add("org.eclipse.ui.propertypages.info.file"); //$NON-NLS-1$
        ADVANCED_BUILD_OPTIONS_HIDDEN_NODE_IDS.add("org.eclipse.ui.propertypages.project.reference"); //$NON-NLS-1$
        ADVANCED_BUILD_OPTIONS_HIDDEN_NODE_IDS.add("org.eclipse.ltk.ui.refactoring.property.page"); //$NON-NLS-1$
        ADVANCED_BUILD_OPTIONS_HIDDEN_NODE_IDS.add("org.eclipse.ui.externaltools.propertypages.BuilderPropertyPage"); //$NON-NLS-1$
        ADVANCED_BUILD_OPTIONS_HIDDEN_NODE_IDS.add("org.eclipse.debug.ui.properties.defaultLaunchConfigurations"); //$NON-NLS-1$
        ADVANCED_BUILD_OPTIONS_HIDDEN_NODE_IDS.add("com.ti.ccstudio.debug.ui.project.debug.property"); //$NON-NLS-1$
    }

    /**
     * Id of the node chosen by initializeNodeSelection, the starting value of
     * lastDisplayedNodePath, and the path forced when the shell carries FLAG__SELECT_TAB.
     */
    private static final String DEFAULT_NODE_ID = "com.ti.ccstudio.project.ui.properties.general"; //$NON-NLS-1$

    /**
     * Dialog settings section keyed by this class's name, created by the constructor on first use
     * so the view mode persists between dialogs.
     */
    private static final String STG_SECTION = DynamicPropertiesPageManager.class.getName();

    /**
     * Boolean setting: true means advanced view; read by the filter, the toggle,
     * applyCustomizations and composeDynamicPageTitle.
     */
    private static final String STG__VIEW_ADVANCED = "CCS.VIEW_ADVANCED"; //$NON-NLS-1$

    /**
     * Shell data key that marks a shell as already customized; activation events repeat whenever
     * the dialog regains focus, so this keeps applyCustomizations to one run per shell.
     */
    private static final String DATA__IS_CUSTOMIZED = "CCS.IS_CUSTOMIZED"; //$NON-NLS-1$

    /**
     * Single shared instance; its mutable fields describe at most one dialog at a time.
     */
    public static final DynamicPropertiesPageManager INSTANCE = new DynamicPropertiesPageManager();

    /**
     * One filter instance, so the addFilter and removeFilter calls in ViewModeToggle.update act on
     * the same object.
     */
    private final CustomViewerFilter nodeFilter = new CustomViewerFilter();

    /**
     * Tool nodes built per configuration, in the order getApplicableTools returns; switching back
     * to a configuration reuses its nodes, and reset clears the map.
     */
    private final Map<IConfiguration, Set<Node>> configurationToContributedToolNodes = new HashMap<IConfiguration, Set<Node>>();

    /**
     * Reverse lookup from tool to node, which refresh uses to find applicable tools that have no
     * node yet.
     */
    private final Map<ITool, Node> toolToContributedToolNode = new HashMap<ITool, Node>();

    private PreferenceDialog dialog;

    private IResource selectedResource;

    private IConfiguration currentConfiguration;

    private IDialogSettings dialogSettings;

    /**
     * Slash-separated path of the node to reselect after a configuration change; null when the
     * user last picked a node that is not a BasePropertyNode, which skips restoration.
     */
    private String lastDisplayedNodePath = DEFAULT_NODE_ID;

    private boolean isInitialized;

    /**
     * Taken from the shell's FLAG__SHOW_BUILD_OPTIONS_ONLY data in applyCustomizations; it
     * switches both the filter rules and how the toggle applies them.
     */
    private boolean showBuildOptionsOnly = false;

    private class CustomViewerFilter extends ViewerFilter {
        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            // Normal mode: BasePropertyNode and non-preference elements pass, and other preference
            // nodes pass unless listed in HIDDEN_NODE_IDS. For example, the project natures page
            // is hidden here but shown in build-options-only advanced view, because only the first
            // set lists it.
            if (!showBuildOptionsOnly) {
                if (element instanceof BasePropertyNode) {
                    return true;
                }
                if (element instanceof IPreferenceNode) {
                    return ! HIDDEN_NODE_IDS.contains(((IPreferenceNode)element).getId());
                }
                return true;
            }

            if (element instanceof BasePropertyNode) {

                return true;
            }

            // Build-options-only mode: other preference nodes appear only in advanced view and
            // only when not listed in ADVANCED_BUILD_OPTIONS_HIDDEN_NODE_IDS; in basic view
            // everything that is not a BasePropertyNode is hidden.
            if (element instanceof IPreferenceNode && dialogSettings.getBoolean(STG__VIEW_ADVANCED)) {
                return !ADVANCED_BUILD_OPTIONS_HIDDEN_NODE_IDS.contains(((IPreferenceNode)element).getId());
            }

            return false;
        }
    }

    private class ShellActivationListener implements Listener {
        /**
         * Runs for every shell activation on the display and relies on the shell's data holding
         * its JFace dialog; any other data returns at once.
         */
        public void handleEvent(Event event) {
            if (event.widget == null) {
                return;
            }

            Object data = event.widget.getData();
            if (!(data instanceof Dialog)) {
                return;
            }

            try {
                // Disable the controls after the first two in the second group of CDT's new configuration dialog.
                // The class name is compared literally since the class is not accessible.
                if (data.getClass().getName().equals("org.eclipse.cdt.managedbuilder.ui.properties.NewCfgDialog$LocalDialog")) { //$NON-NLS-1$
                    Dialog dialog = (Dialog)data;
                    // Walks a fixed widget layout: the first child composite of the button bar's
                    // parent, then that composite's second child, cast to Group. A different
                    // layout throws, and the catch below only logs it.
                    Group group = (Group)((Composite)dialog.buttonBar.getParent().getChildren()[0]).getChildren()[1];
                    for (int i = 2; i < group.getChildren().length; i++) { // Skip the first two controls.
                        Control controlToHide = group.getChildren()[i];
                        controlToHide.setEnabled(false);
                    }
                    // Returning here keeps the new-configuration dialog out of the PropertyDialog
                    // branch.
                    return;
                }

                if (data instanceof PropertyDialog) { // Ordinary properties dialog.
                    PropertyDialog dialog = (PropertyDialog)data;

                    // The selection will either be an IResource or something adaptable to an IResource.
                    ISelection selection = dialog.getSelection();
                    if (selection instanceof IStructuredSelection) {
                        Object element = selection;
                        // Unwraps nested structured selections down to the first leaf element; an
                        // empty selection yields null, so resource stays null and nothing is
                        // customized.
                        while (element instanceof IStructuredSelection) {
                            element = ((IStructuredSelection)element).getFirstElement();
                        }

                        IResource resource = null;
                        if (element instanceof IResource) {
                            resource = (IResource)element;
                        }
                        else if (element instanceof IAdaptable) {
                            resource = ((IAdaptable)element).getAdapter(IResource.class);
                        }

                        // Dialogs on other projects are left unchanged.
                        if ((resource != null) && ProjectCoreUtils.isCCSProject(resource.getProject())) {
                            applyCustomizations(dialog, resource);
                        }

                        return;
                    }
                }
            }
            catch (Exception x) {
                // Logs and swallows every failure so an activation event never propagates an
                // exception.
                ProjectUIPlugin.log(x);
            }
        }
    }

    /**
     * Hidden CDT page that tracks the active configuration and the selected node of the properties dialog.
     */
    private class PropertiesDialogSpy extends AbstractPage {
        /**
         * Must be built after dialog and selectedResource are set, since it reads both.
         * Registering with CDTPropertyManager for the project description is what routes
         * configuration messages to forEach.
         */
        public PropertiesDialogSpy() {
            setElement(selectedResource);
            setControl(dialog.getShell());
            displayedConfig = true;
            CDTPropertyManager.getProjectDescription(this, selectedResource.getProject());

            // Track the user's last selected node.
            dialog.getTreeViewer().addSelectionChangedListener(
                new ISelectionChangedListener() {
                    public void selectionChanged(SelectionChangedEvent event) {
                        // Records the path so showToolchainNodes can reselect it after a
                        // configuration switch.
                        Object newNode = ((IStructuredSelection)event.getSelection()).getFirstElement();
                        if (newNode instanceof BasePropertyNode) {
                            lastDisplayedNodePath = ((BasePropertyNode)newNode).getPath();
                        }
                        else {
                            lastDisplayedNodePath = null;
                        }
                    }
                }
            );

            // Dispose this page together with the dialog shell.
            getControl().addDisposeListener(
                new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        // Ties this page's lifetime to the dialog shell, so closing the dialog
                        // ends in dispose and then reset.
                        PropertiesDialogSpy.this.dispose();
                    }
                }
            );
        }

        public IConfiguration getActiveConfiguration() {
            // Converts the configuration of AbstractPage's current resource description into the
            // managed-build IConfiguration used as the key of the node caches.
            return ManagedBuildManager.getConfigurationForDescription(getResDesc().getConfiguration());
        }

        @Override
        protected boolean isSingle() {
            return true;
        }

        @Override
        protected void forEach(int message, Object params) {
            // Only UPDATE is acted on. showToolchainNodes returns at once when the
            // configuration is unchanged.
            if (message == ICPropertyTab.UPDATE) {
                showToolchainNodes(getActiveConfiguration());
            }
        }

        @Override
        public void dispose() {
            // reset runs inside try so super.dispose still runs if reset throws.
            try {
                DynamicPropertiesPageManager.this.reset();
            }
            finally {
                super.dispose();
            }
        }
    }

    /**
     * Link in the button bar that flips the advanced-view setting and reapplies the node filter.
     */
    private class ViewModeToggle {
        private Link lnk;

        public ViewModeToggle(Composite parent) {
            String stgViewAdvanced = dialogSettings.get(STG__VIEW_ADVANCED);
            // With no stored value in test mode, the view starts as advanced.
            if (stgViewAdvanced == null && CommonCorePlugin.inTestMode()) {
                dialogSettings.put(STG__VIEW_ADVANCED, true);
            }

            createControl(parent);
            // In build-options-only mode the filter is installed once and never removed; update
            // then only refreshes the tree, because the filter itself reads the advanced setting.
            if (showBuildOptionsOnly) {
                dialog.getTreeViewer().addFilter(nodeFilter);
            }

            update();
        }

        private void createControl(Composite parent) {
            lnk = new Link(parent, SWT.NONE);
            GridData gd = new GridData();
            gd.horizontalIndent = 10;
            lnk.setLayoutData(gd);
            lnk.addSelectionListener(
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        boolean isAdvanced = dialogSettings.getBoolean(STG__VIEW_ADVANCED);
                        // Flips and persists the mode before update reads it back.
                        dialogSettings.put(STG__VIEW_ADVANCED, !isAdvanced);

                        update();
                    }
                }
            );
        }

        /**
         * Updates the toggle text and visibilities of nodes.
         */
        private void update() {
            // Normal mode: advanced view removes the filter entirely and basic view installs it.
            // In both modes the link text names the switch to the other view.
            if (!showBuildOptionsOnly) {
                if (dialogSettings.getBoolean(STG__VIEW_ADVANCED)) {
                    dialog.getTreeViewer().removeFilter(nodeFilter);
                    lnk.setText(ProjectUIMessages.dynamicPropertiesPageManager_hideAdvancedSettings);
                }
                else {
                    dialog.getTreeViewer().addFilter(nodeFilter);
                    lnk.setText(ProjectUIMessages.dynamicPropertiesPageManager_showAdvancedSettings);
                }
            }
            else {
                if (dialogSettings.getBoolean(STG__VIEW_ADVANCED)) {
                    lnk.setText(ProjectUIMessages.dynamicPropertiesPageManager_hideAdvancedSettings);
                }
                else {
                    lnk.setText(ProjectUIMessages.dynamicPropertiesPageManager_showAdvancedSettings);
                }
                // Re-runs the filter, since its result for preference nodes changed with the
                // setting.
                dialog.getTreeViewer().refresh();
            }

            // The link text changes width, so the row is laid out again.
            CommonUIUtil.repack(lnk.getParent());

            /* If no selection, then pick the first one which is general */
            if (dialog.getTreeViewer().getSelection().isEmpty()) {
                initializeNodeSelection();
            }
            // Returns focus to the tree after the link is clicked.
            dialog.getTreeViewer().getTree().setFocus();
        }
    }

    private DynamicPropertiesPageManager() {
        // Loads the settings section, creating it on first run so getBoolean calls later never see
        // a null section.
        IDialogSettings pluginDialogSettings = ProjectUIPlugin.getDefault().getDialogSettings();

        dialogSettings = pluginDialogSettings.getSection(STG_SECTION);
        if (dialogSettings == null) {
            dialogSettings = pluginDialogSettings.addNewSection(STG_SECTION);
        }
    }

    public synchronized void initialize() {
        // The synchronized flag check makes repeated calls install the activation filter only
        // once.
        if (isInitialized) {
            return;
        }
        isInitialized = true;

        // Begin listening for dialog creation events, filtering out everything but shell activations.
        Display.getDefault().asyncExec(
            new Runnable() {
                public void run() {
                    Display.getCurrent().addFilter(SWT.Activate, new ShellActivationListener());
                }
            }
        );

        /* Adjust defaults because the default left panel is tiny to begin with */
        try {
            // Reflection sets PreferenceDialog's private static lastTreeWidth (static, hence the
            // null target) to 230 so the tree pane starts wider; any reflective failure is ignored
            // and the default stays.
            Field fLastTreeWidth = PreferenceDialog.class.getDeclaredField("lastTreeWidth"); //$NON-NLS-1$
            fLastTreeWidth.setAccessible(true);
            fLastTreeWidth.setInt(null, 230);
        }
        catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Synchronizes the project tree maintained by the properties dialog UI with the actual build configuration model.
     */
    public void refresh() {
        // If the current configuration is NULL, the manager is in a reset state where it is not being used by any dialog.
        if (currentConfiguration == null) {
            return;
        }

        IConfiguration configuration = currentConfiguration;

        TreeViewer treeViewer = dialog.getTreeViewer();
        // Redraw is suspended for the batch of node changes and always re-enabled in the finally
        // block.
        treeViewer.getTree().setRedraw(false);

        /* Capture the current expansion/selection state of the tree */
        List<String> expansionState = captureExpansionState(dialog);
        // May be replaced below by a newly added tool node, or by the Build node if the selected
        // tool disappears.
        IPreferenceNode selectedNode = (IPreferenceNode)((IStructuredSelection)treeViewer.getSelection()).getFirstElement();


        try {
            PreferenceManager preferenceManager = dialog.getPreferenceManager();
            BasePropertyNode contributionRootNode = (BasePropertyNode)preferenceManager.find("com.ti.ccstudio.project.ui.properties.build"); //$NON-NLS-1$

            Set<Node> contributedToolNodes = configurationToContributedToolNodes.get(configuration);
            // Only a configuration already shown has a cache; for others, the tree is just
            // refreshed.
            if (contributedToolNodes != null) {
                // Build a detailed property node tree for all applicable tools that aren't already in the UI.
                for (ITool tool : getApplicableTools(configuration)) {
                    Node toolNode = toolToContributedToolNode.get(tool);
                    // A tool without a node is new to the configuration. Its subtree matches the
                    // one built in showToolchainNodes: the tool, its top category's children, and
                    // one further level of subcategories.
                    if (toolNode == null) {
                        toolNode = new Node(tool, configuration, selectedResource, contributionRootNode);
                        toolToContributedToolNode.put(tool, toolNode);
                        contributedToolNodes.add(toolNode);

                        for (IOptionCategory category : tool.getTopOptionCategory().getChildCategories()) {
                            OptionCategoryPropertiesPage.Node categoryNode = new OptionCategoryPropertiesPage.Node(category, tool, configuration, selectedResource, toolNode);
                            toolNode.add(categoryNode);

                            for (IOptionCategory subCategory : category.getChildCategories()) {
                                OptionCategoryPropertiesPage.Node subCategoryNode = new OptionCategoryPropertiesPage.Node(subCategory, tool, configuration, selectedResource, categoryNode);
                                categoryNode.add(subCategoryNode);
                            }
                        }

                        IOption optEnable = CTIProjectCoreUtils.getToolEnableOption(tool);
                        // A tool whose enable option is Boolean.FALSE starts disabled; a tool with
                        // no enable option stays enabled.
                        if (optEnable != null && optEnable.getValue() == Boolean.FALSE) {
                            toolNode.enable(false);
                        }

                        contributionRootNode.add(toolNode);
                        expansionState.add(toolNode.getPath());

                        // Each new tool is expanded and selected, so when two tools are added the
                        // second ends up selected.
                        selectedNode = toolNode;
                    }
                }

                // Find and remove tools that no longer exist in the tool chain.
                Set<Node> defunctToolNodes = new HashSet<Node>();
                for (Node toolNode : contributedToolNodes) {
                    ITool tool = toolNode.getTool();
                    // A node is defunct when it has no tool, or when its parent tool chain no
                    // longer finds the tool's id; surviving nodes get their enable state resynced.
                    boolean toolRemoved = (tool == null);
                    if (!toolRemoved && tool.getParent() instanceof IToolChain && (((IToolChain)tool.getParent()).getTool(tool.getId()) == null)) {
                        toolRemoved = true;
                    }

                    if (toolRemoved) {
                        toolNode.getParent().remove(toolNode);
                        defunctToolNodes.add(toolNode);
                    }
                    else {
                        IOption optEnable = CTIProjectCoreUtils.getToolEnableOption(tool);
                        if (optEnable != null) {
                            // Only a value of Boolean.TRUE enables the tool; any other value
                            // disables it. An enabled tool that is selected is also re-expanded.
                            boolean doEnable = optEnable.getValue() == Boolean.TRUE;
                            toolNode.enable(doEnable);

                            if (doEnable && selectedNode.equals(toolNode)) {
                                expansionState.add(toolNode.getPath());
                            }
                        }
                    }
                }

                if (!defunctToolNodes.isEmpty()) {
                    // Dropped from the cache as well, so they are not re-added on a later
                    // configuration switch. If the selected node was dropped, selection falls back
                    // to the Build node.
                    contributedToolNodes.removeAll(defunctToolNodes);
                    if (defunctToolNodes.contains(selectedNode)) {
                        selectedNode = contributionRootNode;
                    }
                }
            }

            treeViewer.refresh();
        }

        finally {
            // Expansion, selection and redraw are restored even when the node updates throw.
            restoreExpansionState(expansionState, dialog);
            dialog.getTreeViewer().setSelection(new StructuredSelection(selectedNode), true);

            treeViewer.getTree().setRedraw(true);
        }
    }

    private void applyCustomizations(PreferenceDialog dialog, IResource selectedResource) {
        // Install the view mode toggle and replace default CDT tool and category nodes with ours.

        // A property on the shell flags whether customization is done or not.
        // Exceptions are handled by resetting, since a failure to apply customization isn't fatal.

        // Do not perform customizations if the shell has already been flagged.
        if (dialog.getShell().getData(DATA__IS_CUSTOMIZED) == Boolean.TRUE) {
            return;
        }
        dialog.getShell().setData(DATA__IS_CUSTOMIZED, Boolean.TRUE);

        showBuildOptionsOnly = dialog.getShell().getData("FLAG__SHOW_BUILD_OPTIONS_ONLY") == Boolean.TRUE; //$NON-NLS-1$

        Object nodePath = dialog.getShell().getData("FLAG__PRESELECT_TREE_NODE"); //$NON-NLS-1$
        // Only a non-empty string overrides the remembered node path.
        if ((nodePath instanceof String) && (((String)nodePath).length() > 0)) {
            lastDisplayedNodePath = (String)nodePath;
        }

        try {
            this.dialog = dialog;
            this.selectedResource = selectedResource;

            createViewModeToggle();
            showStaticNodes();
            // The spy is created here and lives until the shell is disposed; its first
            // configuration fills the Build node.
            showToolchainNodes(new PropertiesDialogSpy().getActiveConfiguration());

            // Expand the "Build" node.
            IPreferenceNode buildNode = dialog.getPreferenceManager().find("com.ti.ccstudio.project.ui.properties.build"); //$NON-NLS-1$
            dialog.getTreeViewer().setExpandedState(buildNode, true);

            // Automatically expand the first tree node the user is likely to care most about.
            if (!dialogSettings.getBoolean(STG__VIEW_ADVANCED) && (DEFAULT_NODE_ID.equals(lastDisplayedNodePath) || "com.ti.ccstudio.project.ui.properties.build".equals(lastDisplayedNodePath))) { //$NON-NLS-1$
                IPreferenceNode[] toolchainNodes = buildNode.getSubNodes();
                if (toolchainNodes.length > 0) {
                    dialog.getTreeViewer().setExpandedState(toolchainNodes[0], true);
                }
            }
        }
        catch (Exception e) {
            // Any failure clears the shared state, which leaves the dialog with whatever was
            // already added and makes refresh do nothing.
            reset();
        }
    }

    /**
     * Creates the toggle for switching between basic and advanced properties page groupings.
     */
    private void createViewModeToggle() {
        /* Insert the toggle button into the preference dialog and move existing buttons to fit in the row */
        Composite buttonBar = (Composite)dialog.buttonBar;
        // Wraps the first Composite child of the button bar that is not a ToolBar in a new
        // composite. The toggle link is created first, so it takes the first cell, and setParent
        // then moves the existing buttons in after it. Only that one composite is handled before
        // returning.
        for (Control c : buttonBar.getChildren()) {
            if (c instanceof ToolBar) {
                // Skip tool bars.
            }
            else if (c instanceof Composite) {
                int numColumns = ((GridLayout)((Composite)c).getLayout()).numColumns;

                Composite cmp = new Composite(buttonBar, SWT.NONE);
                cmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

                GridLayout gl = new GridLayout(numColumns++, false);
                gl.marginWidth = 0;
                gl.marginHeight = 0;
                cmp.setLayout(gl);

                new ViewModeToggle(cmp);

                c.setParent(cmp);
                CommonUIUtil.repack(buttonBar);
                return;
            }
        }
    }

    private void showStaticNodes() {
        PreferenceManager preferenceManager = dialog.getPreferenceManager();

        // The General node is added only for a project; the Build node, which anchors all tool
        // nodes, is added for any resource type.
        if (selectedResource.getType() == IResource.PROJECT) {
            IProject project = (IProject)selectedResource;

            preferenceManager.addToRoot(new GeneralSettingsPage.Node(project));
        }

        preferenceManager.addToRoot(new BuildSettingsPage.Node(selectedResource));
    }

    /**
     * Displays the tools for the active configuration, hiding displayed tools that do not apply to the newly
     * selected configuration. Tools that already exist in the UI are reused.
     */
    private void showToolchainNodes(IConfiguration configuration) {
        // The identity check means repeated UPDATE messages for the same configuration leave the
        // tree and selection alone.
        if (configuration == currentConfiguration) {
            return; // Nothing changes.
        }

        IConfiguration oldConfiguration = currentConfiguration;
        currentConfiguration = configuration;

        PreferenceManager preferenceManager = dialog.getPreferenceManager();
        BasePropertyNode contributionRootNode = (BasePropertyNode)preferenceManager.find("com.ti.ccstudio.project.ui.properties.build"); //$NON-NLS-1$

        // Build a detailed property node tree for tools applicable to the newly selected configuration.
        Set<Node> contributedToolNodes = configurationToContributedToolNodes.get(configuration);
        if (contributedToolNodes == null) {
            // The first visit to a configuration builds and caches its tool nodes; later visits
            // reuse them unchanged.
            configurationToContributedToolNodes.put(configuration, contributedToolNodes = new LinkedHashSet<Node>());
            for (ITool tool : getApplicableTools(configuration)) {
                Node toolNode = new Node(tool, configuration, selectedResource, contributionRootNode);
                toolToContributedToolNode.put(tool, toolNode);
                contributedToolNodes.add(toolNode);

                for (IOptionCategory category : tool.getTopOptionCategory().getChildCategories()) {
                    OptionCategoryPropertiesPage.Node categoryNode = new OptionCategoryPropertiesPage.Node(category, tool, configuration, selectedResource, toolNode);
                    toolNode.add(categoryNode);

                    for (IOptionCategory subCategory : category.getChildCategories()) {
                        OptionCategoryPropertiesPage.Node subCategoryNode = new OptionCategoryPropertiesPage.Node(subCategory, tool, configuration, selectedResource, categoryNode);
                        categoryNode.add(subCategoryNode);
                    }
                }

                IOption optEnable = CTIProjectCoreUtils.getToolEnableOption(tool);
                if (optEnable != null && optEnable.getValue() == Boolean.FALSE) {
                    toolNode.enable(false);
                }
            }
        }

        // Remove the tree nodes that were part of the old configuration and add the ones that are part of this new one.
        TreeViewer treeViewer = dialog.getTreeViewer();
        treeViewer.getTree().setRedraw(false);

        /* Capture the current expansion/selection state of the tree view */
        List<String> expansionState = captureExpansionState(dialog);

        try {
            if (oldConfiguration != null) {
                // The old configuration always has a cache entry here, since a configuration only
                // becomes current after its set is stored above.
                for (Node nodeToHide : configurationToContributedToolNodes.get(oldConfiguration)) {
                    contributionRootNode.remove(nodeToHide);
                }
            }
            for (Node nodeToShow : contributedToolNodes) {
                contributionRootNode.add(nodeToShow);
            }
            treeViewer.refresh();
        }
        finally {
            restoreExpansionState(expansionState, dialog);
            treeViewer.getTree().setRedraw(true);
        }

        /* Select the default page when a tab is requested, or else the last displayed node. */
        if ((dialog.getShell() != null) && (dialog.getShell().getData("FLAG__SELECT_TAB") != null)) { //$NON-NLS-1$
            lastDisplayedNodePath = DEFAULT_NODE_ID;
        }

        if (lastDisplayedNodePath != null) {
            // Display the node the user was last viewing. Back out to parent nodes in case the node has disappeared.
            boolean hasSelectionBeenMade = false;
            // Trims the path one segment at a time until a node is found. For example, "a/b/c"
            // missing becomes "a/b", which is selected if present. A missing path with no slash
            // ends the loop with no selection, leaving it to the default below.
            while (!hasSelectionBeenMade) {
                BasePropertyNode lastDisplayedNode = (BasePropertyNode)preferenceManager.find(lastDisplayedNodePath);
                if (lastDisplayedNode != null) {
                    selectNode(lastDisplayedNode, dialog);
                    hasSelectionBeenMade = true;
                }
                else {
                    int lastSlash = lastDisplayedNodePath.lastIndexOf('/');
                    if (lastSlash != -1) {
                        lastDisplayedNodePath = lastDisplayedNodePath.substring(0, lastSlash);
                    }
                    else {
                        hasSelectionBeenMade = true;
                    }
                }
            }
        }

        /* If no selection, then pick the first one which is general */
        if (dialog.getTreeViewer().getSelection().isEmpty()) {
            initializeNodeSelection();
        }
    }

    /**
     * For a project, returns the configuration's filtered tools. For a file or folder, returns the
     * tools of its resource info, leaving out tools whose root superclass is null or one of the
     * four project-wide tools. Custom build steps are always excluded, and the LinkedHashSet keeps
     * tool order and drops duplicates.
     */
    private Set<ITool> getApplicableTools(IConfiguration configuration) {
        boolean filterOutProjectScopeTools = false;

        ITool[] tools = configuration.getFilteredTools();

        if (selectedResource.getType() == IResource.FILE || selectedResource.getType() == IResource.FOLDER) {
            IResourceInfo resourceInfo = configuration.getResourceInfo(selectedResource.getProjectRelativePath(), false);
            if (resourceInfo instanceof IFolderInfo) {
                tools = ((IFolderInfo)resourceInfo).getFilteredTools();
            }
            else {
                tools = resourceInfo.getTools();
            }

            filterOutProjectScopeTools = true;
        }

        Set<ITool> applicableTools = new LinkedHashSet<ITool>();
        for (ITool tool : tools) {
            if (!tool.getCustomBuildStep()) {
                if (filterOutProjectScopeTools) {
                    ITool rootTool = CTIProjectCoreUtils.getRootSuperClass(tool);
                    if (rootTool == null
                        // Leave out linker, archiver, hex and post-build tools because their options are projectwide.
                        || "com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(rootTool.getId()) //$NON-NLS-1$
                        || "com.ti.ccstudio.buildDefinitions.baseArchiverTool".equals(rootTool.getId()) //$NON-NLS-1$
                        || "com.ti.ccstudio.buildDefinitions.baseHexTool".equals(rootTool.getId()) //$NON-NLS-1$
                        || "com.ti.ccstudio.buildDefinitions.baseCustomPostBuildTool".equals(rootTool.getId())) { //$NON-NLS-1$
                        continue;
                    }
                }

                applicableTools.add(tool);
            }
        }

        return applicableTools;
    }

    private void initializeNodeSelection() {
        // Does nothing when the General node is absent.
        IPreferenceNode defaultNode = dialog.getPreferenceManager().find(DEFAULT_NODE_ID);
        if (defaultNode != null) {
            dialog.getTreeViewer().setSelection(new StructuredSelection(defaultNode), true);
        }
    }

    /**
     * Returns to the idle state: refresh becomes a no-op and the next dialog builds fresh nodes.
     * showBuildOptionsOnly and lastDisplayedNodePath are not reset and carry over.
     */
    private void reset() {
        dialog = null;
        selectedResource = null;
        currentConfiguration = null;

        configurationToContributedToolNodes.clear();
        toolToContributedToolNode.clear();
    }

    public String composeDynamicPageTitle(String rawTitle) {
        String title = rawTitle;

        // Only advanced view changes the title; for example "Compiler" becomes "CCS Compiler".
        if (dialogSettings.getBoolean(STG__VIEW_ADVANCED)) {
            title = "CCS " + title; //$NON-NLS-1$
        }

        return title;
    }

    /**
     * Captures the paths of the visible expanded property nodes of a preference dialog.
     * @return the expansion state of a preference dialog widget
     */
    private static List<String> captureExpansionState(PreferenceDialog dialog) {
        List<String> state = new LinkedList<String>();

        // Only BasePropertyNode paths are recorded, so other expanded nodes are not re-expanded by
        // restoreExpansionState.
        for (Object o : dialog.getTreeViewer().getVisibleExpandedElements()) {
            if (o instanceof BasePropertyNode) {
                state.add(((BasePropertyNode)o).getPath());
            }
        }

        return state;
    }

    /**
     * Restores the expansion state of a preference dialog widget
     * @param state the paths of the nodes to expand
     */
    private static void restoreExpansionState(List<String> state, PreferenceDialog dialog) {
        for (String nodePath : state) {
            // Paths that no longer resolve are skipped, so nodes removed in between are simply
            // ignored.
            IPreferenceNode node = dialog.getPreferenceManager().find(nodePath);
            if (node != null) {
                dialog.getTreeViewer().setExpandedState(node, true);
            }
        }
    }

    private static void selectNode(BasePropertyNode node, PreferenceDialog dialog) {
        // Ancestors are expanded first so the selection can be revealed, then the page composite
        // is repacked to fit the page now shown.
        expandParents(node, dialog);
        dialog.getTreeViewer().setSelection(new StructuredSelection(node), true);
        CommonUIUtil.repack((Composite)node.getPage().getControl());
    }

    private static void expandParents(BasePropertyNode node, PreferenceDialog dialog) {
        BasePropertyNode parent = node.getParent();
        if (parent != null) {
            // Recurses before expanding, so the outermost ancestor opens first; for
            // Build/Tool/Category, Build is expanded, then Tool.
            expandParents(parent, dialog);
            dialog.getTreeViewer().setExpandedState(parent, true);
        }
    }
}
