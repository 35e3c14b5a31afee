/*
 * Builds and drives the template-choosing part of a project wizard page: a filtered tree of
 * project templates beside a read-only description pane, whose contents depend on the current
 * project attributes and on one device. handleChange reloads the tree through updateTemplates
 * whenever the attributes returned by the provider differ by equals from the stored context, and
 * recreates the page contributions each time; otherwise it only passes the current selection on to
 * the contributions. Selecting a tree item runs onTemplateSelected, which rebuilds the description
 * with notes and clickable link ranges, records the selected id and refreshes the wizard
 * container. Some synthetic group nodes act as commands that open the import page or close the
 * wizard and open the resource explorer. init and setSelectedTemplate only store a preferred id,
 * which takes effect on the next updateTemplates.
 */
package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectCreationAttributesProvider;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPage;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPageViewer;
import com.ti.ccstudio.project.ui.internal.wizards.project.TemplateSettingsPage;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.initializer.IProjectAttributesProvider;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.templates.ITemplateObject;
import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.ui.internal.CommonProjectUIPlugin;
import com.ti.common.project.ui.internal.dialogs.IInjectedPage;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;
import com.ti.common.project.ui.internal.wizards.IProjectTemplatesPageContribution;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * Presents a list of available project templates. The {@link ProjectAttributes
 * project attributes} associated with the template selection are also
 * provided.
 *
 */
public class TemplateSelector extends AbstractCreationSettingsSelector
    implements IInjectedPageSite
{

    /**
     * Property name that postInitializeControls passes to handleChange to force the first load;
     * handleChange never compares it and only hands it on to the superclass.
     */
    private static final String PROP__INITIALIZE_ME = "INIT_TemplateSelector"; //$NON-NLS-1$

    /**
     * Id of the synthetic root group appended by the content provider on devices for which
     * isResourceExplorerDrivenDevice is true; hasChildren reports children for it even when the
     * collection has none.
     */
    private static final String NODE_ID__SDK_EXAMPLES =
        "ccs.sdkExamples"; //$NON-NLS-1$

    /**
     * Prefix of the per-product group ids injected under root groups that have a contributing
     * bundle with a known owner product; the full id is this prefix, "_" and the product type id,
     * so every check uses startsWith.
     */
    private static final String NODE_ID__OTHER_EXAMPLES =
        "ccs.otherExamples"; //$NON-NLS-1$

    /**
     * Prefix for the clickable import node added inside each injected other-examples group; the
     * full id is this prefix, "_" and the parent group id, so each product's node gets its own id
     * and checks use startsWith.
     */
    private static final String NODE_ID__OPEN_IMPORT_WIZARD =
        "ccs.openImportWizard"; //$NON-NLS-1$

    /**
     * Exact id of the clickable child appended under the SDK examples node; selecting it closes
     * the wizard dialog and opens the resource explorer.
     */
    private static final String NODE_ID__OPEN_RESOURCE_EXPLORER =
        "ccs.openResourceExplorer"; //$NON-NLS-1$

    /**
     * Static node shared by every selector; getElements appends this same instance and
     * updateTemplates expands this same instance.
     */
    private static final ProjectTemplateGroup NODE__SDK_EXAMPLES =
        new ProjectTemplateGroup(NODE_ID__SDK_EXAMPLES,
            ProjectUIMessages.templateSelector_node_sdkExamples);

    /**
     * Static command node appended as a child of the SDK examples group on resource-explorer
     * devices.
     */
    private static final ProjectTemplateGroup NODE__OPEN_RESOURCE_EXPLORER =
        new ProjectTemplateGroup(NODE_ID__OPEN_RESOURCE_EXPLORER,
            ProjectUIMessages.templateSelector_node_openResourceExplorer);

    /**
     * Null in the TemplateSettingsPage form; when set, handleChange reports no template to
     * contributions while this selector is incomplete.
     */
    private final ProjectCreationSettingsSelector projectSettingsSelector;

    /**
     * Source of the import page that openImportWizard configures and shows.
     */
    private final ProjectSettingsPage page_projectSettings;

    /**
     * Receives injected pages under this device, and its wizard container is the one refreshSite
     * updates and openResourceExplorer closes.
     */
    private final TemplateSettingsPage page_templateSettings;

    /**
     * Used to get the project attributes associated with the project creation
     * page.
     */
    private final IProjectAttributesProvider projectAttributesProvider;

    /** The non-null device used for showing compatible templates. */
    private final Device device;

    /** The project attributes associated with the available templates. */
    private ProjectAttributes context;

    /**
     * At most one page is injected at a time; addInjectedPage asserts this and dispose removes the
     * page.
     */
    private IInjectedPage injectedPage;

    /**
     * Root of the two-column layout; getShell reads it, so getShell needs createControls to have
     * run.
     */
    private Composite clientArea;

    /**
     * The pattern filter in createControls reads this field's viewer content provider lazily, when
     * filtering happens, after the field has been assigned.
     */
    private FilteredTree treTemplates;

    /**
     * Its selection is the only source of the current template for getSelectedTemplate,
     * onTemplateSelected and the link click handler.
     */
    private TreeViewer tvwTemplates;

    /**
     * onTemplateSelected writes text and link style ranges here, and the mouse-down listener reads
     * those ranges back to decide what a click does.
     */
    private StyledText txtDescription;

    /**
     * Contributions for the current context in insertion order; the whole set is disposed and
     * refilled each time the context changes, and disposed again with the selector.
     */
    private final Set<IProjectTemplatesPageContribution> contributions =
        new LinkedHashSet<IProjectTemplatesPageContribution>();

    /**
     * Preferred template id; set by setSelectedTemplate, overwritten by every onTemplateSelected
     * (null when a group or nothing is selected), and read by updateTemplates to choose what to
     * select.
     */
    private String selectedTemplateId;

    /**
     * Template given directly through init or setSelectedTemplate; updateTemplates adds it to
     * every newly loaded collection, and handleChange rewraps its reference for each new context.
     */
    private ProjectTemplateReference customTemplate;

    /**
     * Set from the command's wizard flags in init and read only by createControls, which disables
     * the tree, so init has to run before createControls for it to apply.
     */
    private boolean flag_disallowTemplateChange;

    /**
     * Instantiate a template selector for use in a
     * {@link ProjectSettingsPageViewer}; this constructor is needed because the
     * viewer allows the user to dynamically switch between project types (in
     * the project settings selector) and within each pane has its own template
     * selector with only templates relevant for that type.
     *
     * @param projectSettingsSelector the project settings selector of the
     *            same pane.
     * @param viewer the non-{@code null} viewer hosting this selector.
     * @param device the non-{@code null} device used for filtering available
     *            templates.
     */
    public TemplateSelector(ProjectCreationSettingsSelector projectSettingsSelector,
        ProjectSettingsPageViewer viewer, Device device) {
        super(viewer);
        this.projectSettingsSelector = projectSettingsSelector;
        // Both pages come from the hosting viewer, so every selector built on the same viewer
        // works with the same two pages.
        page_projectSettings = viewer.getProjectSettingsPage();
        page_templateSettings = viewer.getTemplateSettingsPage();
        // Attributes for this pane are obtained through a provider built from the viewer and this
        // selector's device.
        this.projectAttributesProvider =
            new ProjectCreationAttributesProvider(viewer, device);
        this.device = device;
    }

    /**
     * Instantiate a template selector for use in a
     * {@link TemplateSettingsPage}
     *
     * @param device the non-{@code null} device used for filtering available
     *            templates.
     */
    public TemplateSelector(TemplateSettingsPage templateSettingsPage,
        IProjectAttributesProvider projectAttributesProvider, Device device) {
        // This form has no viewer and no project settings selector. In handleChange, selection is
        // therefore never suppressed for incomplete project settings. The import page is reached
        // through the project settings page that the settings page follows.
        super(null);
        this.projectSettingsSelector = null;
        this.page_projectSettings = templateSettingsPage.getProjectSettingsPage();
        this.page_templateSettings = templateSettingsPage;
        this.projectAttributesProvider = projectAttributesProvider;
        this.device = device;
    }

    @Override
    public Object init(final ProjectCreator.CCSProjectCreationCommand cmd,
        IDialogSettings pageSettings) {
        // The base state is set up first; the rest of this method only applies to a command for
        // this device.
        super.init(cmd, pageSettings);
        // Compares devices by identity, so a command holding a different Device object, even an
        // equal one, leaves the preferred template and the flag unchanged.
        if (cmd != null && cmd.device == device) {
            // A template id takes precedence over a template object; a template object is also
            // kept as the custom template so it shows up even though the core collection lacks it.
            if (cmd.templateId != null)
                setSelectedTemplate(cmd.templateId);
            else if (cmd.template != null)
                setSelectedTemplate(cmd.template);
            // wizard flag: disallow template change
            flag_disallowTemplateChange =
                (cmd.wizardFlags & 0x20) != 0;
        }
        return null;
    }

    @Override
    public void dispose() {
        // The finally block makes super.dispose run even when removing the injected page or
        // disposing a contribution throws.
        try {
            // With the context cleared, getSelectedTemplate returns null from now on, because no
            // provider attributes can equal null.
            context = null;
            // removeInjectedPage returns at once when no page is injected, so this is harmless
            // when none was added.
            removeInjectedPage(injectedPage);
            disposeContributions();
        }
        finally {
            super.dispose();
        }
    }

    /**
     * Disposes each contribution and then empties the set, leaving it ready for handleChange to
     * fill with fresh contributions.
     */
    private void disposeContributions() {
        for (IProjectTemplatesPageContribution contribution : contributions) {
            contribution.dispose();
        }
        contributions.clear();
    }

    @Override
    public void createControls(Composite parent) {
        clientArea = new Composite(parent, SWT.NONE);
        clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two equal-width columns: the template tree on the left, the description pane on the
        // right.
        clientArea.setLayout(new GridLayout(2, true));

        // Also shows elements whose ancestor group matches the filter
        PatternFilter filter = new PatternFilter() {
            @Override
            public boolean isElementVisible(Viewer viewer, Object element) {
                // An element failing the text match is still shown when any ancestor's own label
                // matches; for example, a pattern that matches a group name but not a template
                // inside it keeps that template visible.
                if (!super.isElementVisible(viewer, element)) {
                    ITreeContentProvider cp = (ITreeContentProvider)treTemplates.getViewer().getContentProvider();
                    Object parent = cp.getParent(element);
                    while (parent != null) {
                        if (isLeafMatch(viewer, parent))
                            return true;
                        // Walks up one level per pass until getParent yields null at the top.
                        parent = cp.getParent(parent);
                    }
                    return false;
                }
                return true;
            }
        };

        // The final true asks FilteredTree for its newer look of the filter field.
        treTemplates = new FilteredTree(clientArea, SWT.BORDER, filter, true);
        GridData gdTreTemplates = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Both panes use the same 170 by 170 pixel hints, so the equal columns start balanced
        // before the fill layout stretches them.
        gdTreTemplates.heightHint = 170;
        gdTreTemplates.widthHint = 170;
        treTemplates.setLayoutData(gdTreTemplates);

        tvwTemplates = treTemplates.getViewer();
        tvwTemplates.getTree().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The description and contributions are updated before any command node acts;
                // command nodes are groups, so onTemplateSelected records no template id and
                // contributions receive null.
                TemplateSelector.this.onTemplateSelected();
                IStructuredSelection selection =
                    (IStructuredSelection)tvwTemplates.getSelection();
                if (selection.size() == 1) {
                    Object selectedObject = selection.getFirstElement();
                    if (selectedObject instanceof ProjectTemplateGroup) {
                        ProjectTemplateGroup group =
                            (ProjectTemplateGroup)selectedObject;
                        // startsWith is needed because each import node id carries "_" and its
                        // parent group id after the prefix.
                        if (group.getId().startsWith(NODE_ID__OPEN_IMPORT_WIZARD)) {
                            // The owner product is looked up from the node's contributing bundle,
                            // which getChildren copied from its parent group.
                            openImportWizard(ProductDiscoveryManager.INSTANCE.findOwnerProduct(group
                                .getContributingBundle()));
                        }
                        else if (group.getId().equals(
                            NODE_ID__OPEN_RESOURCE_EXPLORER)) {
                            openResourceExplorer();
                        }
                    }
                }
            }

        });
        // Reads a ProjectTemplateCollection input, injects the synthetic command and example
        // nodes, and on resource-explorer devices trims roots and children down to the
        // always-shown ones.
        tvwTemplates.setContentProvider(new ITreeContentProvider() {

            private ProjectTemplateCollection collection;

            @Override
            public void inputChanged(Viewer viewer, Object oldInput,
                Object newInput) {
                // The input has to be a ProjectTemplateCollection; updateTemplates is where it is
                // set.
                this.collection = (ProjectTemplateCollection)newInput;
            }

            @Override
            public Object[] getElements(Object inputElement) {
                Set<ProjectTemplateGroup> groups = collection.getRootGroups();

                // Example: roots {empty project templates, some example group} become {empty
                // project templates, SDK examples}; in test mode every root passes the filter, and
                // SDK examples is still appended last.
                if (isResourceExplorerDrivenDevice(device)) {
                    Set<ProjectTemplateGroup> groups_filtered =
                        new LinkedHashSet<ProjectTemplateGroup>();
                    for (ProjectTemplateGroup group : groups) {
                        if (shouldAlwaysShowTemplateGroup(group)) {
                            groups_filtered.add(group);
                        }
                    }
                    // Filtering builds a new set, so the collection's own root set is not changed
                    // here.
                    groups = groups_filtered;

                    // Add "SDK Examples" node
                    groups.add(NODE__SDK_EXAMPLES);
                }

                return groups.toArray();
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                if (parentElement instanceof ProjectTemplateGroup) {
                    ProjectTemplateGroup group =
                        (ProjectTemplateGroup)parentElement;
                    Set<ITemplateObject> children = collection.getChildren(group);

                    // Add "Import..." item for corresponding child group.
                    if (group.getId().startsWith(NODE_ID__OTHER_EXAMPLES)) {
                        // Injected ids include this group's id, so each product's import node
                        // stays distinct from the others.
                        String injectedGroupId =
                            NODE_ID__OPEN_IMPORT_WIZARD + "_" + group.getId(); //$NON-NLS-1$
                        final ProjectTemplateGroup injectedGroup =
                            new ProjectTemplateGroup(injectedGroupId,
                                ProjectUIMessages.templateSelector_node_openImportWizard);
                        // The bundle is copied so that selecting the node, or describing it, can
                        // find the owner product.
                        injectedGroup.setContributingBundle(group.getContributingBundle());
                        children.add(injectedGroup);
                    }
                    else if (group.getContributingBundle() != null &&
                        group.getParentGroups().isEmpty()) {
                        // Add an "Other Examples" child group for the product
                        // owning this root group.
                        final IProduct product =
                            ProductDiscoveryManager.INSTANCE.findOwnerProduct(group.getContributingBundle());
                        // A root group whose bundle has no owner product gets no other-examples
                        // child.
                        if (product != null) {
                            // The id is keyed by product type, so root groups of the same product
                            // type get the same other-examples id.
                            String injectedGroupId =
                                NODE_ID__OTHER_EXAMPLES + "_" + product.getType().getId(); //$NON-NLS-1$
                            final ProjectTemplateGroup injectedGroup =
                                new ProjectTemplateGroup(injectedGroupId,
                                    ProjectUIMessages.templateSelector_node_otherExamples);
                            injectedGroup.setContributingBundle(group.getContributingBundle());
                            children.add(injectedGroup);
                        }
                    }

                    // Trimming runs after injection, so on resource-explorer devices the injected
                    // import and other-examples nodes are removed as well unless test mode lets
                    // everything through.
                    if (isResourceExplorerDrivenDevice(device)) {
                        if (!group.getId().equals(NODE_ID__SDK_EXAMPLES)) {
                            Set<ITemplateObject> children_filtered =
                                new LinkedHashSet<ITemplateObject>();
                            for (ITemplateObject child : children) {
                                if (shouldAlwaysShowTemplate(child)) {
                                    children_filtered.add(child);
                                }
                            }
                            // The SDK examples group is the only one exempt from trimming; it
                            // receives the open-resource-explorer command node instead.
                            children = children_filtered;
                        }
                        else {
                            // Add "Open Resource Explorer..." node
                            children.add(NODE__OPEN_RESOURCE_EXPLORER);
                        }
                    }

                    return children.toArray();
                }
                // Non-group elements have no children, signalled by null.
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                if (element instanceof ProjectTemplateGroup) {
                    // Only the collection's own children are checked here, so injected nodes are
                    // not counted by this test.
                    if (!collection.getChildren(
                        (ProjectTemplateGroup)element).isEmpty()) {
                        return true;
                    }

                    final String groupId =
                        ((ProjectTemplateGroup)element).getId();
                    // These two kinds of group always report children because their children are
                    // injected by getChildren rather than held by the collection.
                    if (groupId.equals(NODE_ID__SDK_EXAMPLES) ||
                        groupId.startsWith(NODE_ID__OTHER_EXAMPLES)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Object getParent(Object element) {
                if (element instanceof ITemplateObject) {
                    // The pattern filter above calls this to walk upward, so the parent comes from
                    // the collection's group lookup.
                    return collection.getGroup((ITemplateObject)element);
                }
                return null;
            }

            // Holds no resources of its own, so there is nothing to release.
            @Override
            public void dispose() {
            }

        });
        tvwTemplates.setLabelProvider(new CommonUIUtil.StyledLabelProvider(
            new CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate() {

                @Override
                public StyledString getStyledText(Object element) {
                    if (element instanceof ProjectTemplateGroup) {
                        String groupId =
                            ((ProjectTemplateGroup)element).getId();
                        // Command nodes are drawn as links, using the system link colour and an
                        // underline, so they read as actions rather than templates.
                        if (groupId.startsWith(NODE_ID__OPEN_IMPORT_WIZARD) ||
                            groupId.equals(NODE_ID__OPEN_RESOURCE_EXPLORER)) {
                            return new StyledString(
                                ((ITemplateObject)element).getName(),
                                new StyledString.Styler() {
                                    @Override
                                    public void applyStyles(TextStyle ts) {
                                        ts.foreground =
                                            Display.getDefault().getSystemColor(
                                                SWT.COLOR_LINK_FOREGROUND);
                                        ts.underline = true;
                                    }
                                });
                        }
                    }
                    // The cast assumes every tree element is an ITemplateObject, as collection
                    // items and injected groups are.
                    return new StyledString(((ITemplateObject)element).getName());
                }

                @Override
                public Image getImage(Object element) {
                    if (element instanceof ProjectTemplateGroup) {
                        // Command nodes get their own icons; every other group gets the group icon
                        // and each template reference gets the template icon.
                        if (((ProjectTemplateGroup)element).getId().startsWith(NODE_ID__OPEN_IMPORT_WIZARD)) {
                            return ProjectUIImages.getImage(ProjectUIImages.IMG__IMPORT_PROJECT);
                        }
                        else if (((ProjectTemplateGroup)element).getId().equals(NODE_ID__OPEN_RESOURCE_EXPLORER)) {
                            return ProjectUIImages.getImage(ProjectUIImages.IMG__RESOURCE_EXPLORER);
                        }
                        else {
                            return ProjectUIImages.getImage(ProjectUIImages.IMG__TEMPLATE_GROUP);
                        }
                    }
                    else if (element instanceof ProjectTemplateReference) {
                        return ProjectUIImages.getImage(ProjectUIImages.IMG__PROJECT_TEMPLATE);
                    }
                    return null;
                }
            }));
        tvwTemplates.getTree().addMouseMoveListener(new MouseMoveListener() {

            private TreeItem previousItem;

            @Override
            public void mouseMove(MouseEvent e) {
                final Tree tree = (Tree)e.widget;
                TreeItem item = tree.getItem(new Point(e.x, e.y));
                // The cursor is only changed when the hovered item changes, not on every mouse
                // move.
                if (item == previousItem)
                    return;
                previousItem = item;

                Cursor showCursor = null;
                if (item != null) {
                    Object element = item.getData();
                    if (element instanceof ProjectTemplateGroup) {
                        String groupId =
                            ((ProjectTemplateGroup)element).getId();
                        if (groupId.startsWith(NODE_ID__OPEN_IMPORT_WIZARD) ||
                            groupId.equals(NODE_ID__OPEN_RESOURCE_EXPLORER)) {
                            showCursor =
                                Display.getDefault().getSystemCursor(
                                    SWT.CURSOR_HAND);
                        }
                    }
                }
                // A null cursor restores the default; the hand is shown only over the two kinds of
                // command node.
                tree.setCursor(showCursor);
            }
        });

        txtDescription =
            new StyledText(clientArea, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP |
                SWT.V_SCROLL | SWT.BORDER);
        GridData gdTxtDescription = new GridData(SWT.FILL, SWT.FILL, true, true);
        gdTxtDescription.heightHint = 170;
        gdTxtDescription.widthHint = 170;
        txtDescription.setLayoutData(gdTxtDescription);
        // Drawn with the widget background colour so the read-only pane matches the surrounding
        // dialog.
        txtDescription.setBackground(Display.getDefault().getSystemColor(
            SWT.COLOR_WIDGET_BACKGROUND));
        // Margins are in pixels, in the order left, top, right, bottom.
        txtDescription.setMargins(3, 2, 2, 2);
        txtDescription.addListener(SWT.MouseDown, new Listener() {
            @Override
            public void handleEvent(Event e) {
                try {
                    final int offset =
                        txtDescription.getOffsetAtPoint(new Point(e.x, e.y));
                    StyleRange style =
                        txtDescription.getStyleRangeAtOffset(offset);
                    // Only the link ranges built by onTemplateSelected pass this test; the bold
                    // note-label ranges carry no underline.
                    if (style != null && style.underline &&
                        style.underlineStyle == SWT.UNDERLINE_LINK) {
                        Object styleData = style.data;
                        // The range's data holds the link phrase itself, so equals against each
                        // phrase picks the action.
                        if (ProjectUIMessages.templateSelector_textRange_importWizard.equals(styleData)) {
                            IStructuredSelection selection =
                                (IStructuredSelection)tvwTemplates.getSelection();
                            if (!selection.isEmpty()) {
                                Object element = selection.getFirstElement();
                                if (element instanceof ITemplateObject) {
                                    // The import page is opened for the product that owns the
                                    // selected element's contributing bundle.
                                    openImportWizard(ProductDiscoveryManager.INSTANCE.findOwnerProduct(((ITemplateObject)element).getContributingBundle()));
                                }
                            }
                        }
                        else if (ProjectUIMessages.templateSelector_textRange_resourceExplorer.equals(styleData)) {
                            openResourceExplorer();
                        }
                    }
                }
                catch (IllegalArgumentException ex) {
                    // Click was not within range.
                }
            }
        });

        // Disabling the whole filtered tree stops the user from changing the template that init
        // preselected.
        if (flag_disallowTemplateChange) {
            treTemplates.setEnabled(false);
        }
    }

    /**
     * Performs the first load after the controls exist: handleChange builds contributions and
     * fills the tree through updateTemplates, then the superclass's initializeControls runs.
     */
    public void postInitializeControls() {
        handleChange(PROP__INITIALIZE_ME);
        initializeControls();
    }

    @Override
    public void handleChange(final String property) {
        // Until the base class reports it is initialized, changes are ignored entirely, including
        // the superclass call at the end.
        if (!isInitialized) {
            return;
        }

        // This local shadows the field; the field keeps the context the tree was last loaded for.
        final ProjectAttributes context =
            projectAttributesProvider.getProjectAttributes();

        // Only a non-null context that is not equal to the stored one triggers a full reload; a
        // null or equal context just re-notifies the contributions with the current selection.
        if (context != null && !context.equals(this.context)) { // e.g. project
            // attribute
            // changes
            this.context = context;

            // recreate the contributions for the new context
            disposeContributions();
            // Each contribution from the plugin is initialized with this selector as its page site
            // before being kept.
            final Set<IProjectTemplatesPageContribution> contributions =
                CommonProjectUIPlugin.getDefault().getProjectTemplatesPageContributions();
            for (IProjectTemplatesPageContribution contribution : contributions) {
                contribution.init(this);
                this.contributions.add(contribution);
            }

            // The custom template keeps its reference but is rebuilt against the new context
            // before it is added to the new collection.
            if (customTemplate != null)
                customTemplate =
                    new ProjectTemplateReference(customTemplate.getReference(),
                        this.context);

            // updateTemplates ends with onTemplateSelected when something gets selected, which is
            // where the new contributions first hear of the selection.
            updateTemplates();
        }
        else { // e.g. name change
            ProjectTemplateReference selectedTemplate =
                getSelectedTemplate();
            // no template counts as selected while the project settings are
            // incomplete
            if (projectSettingsSelector != null &&
                !projectSettingsSelector.isComplete())
                selectedTemplate = null;
            for (IProjectTemplatesPageContribution contribution : contributions) {
                contribution.handleTemplateSelection(selectedTemplate);
            }
        }

        // The superclass is notified after either branch has run.
        super.handleChange(property);
    }

    /**
     * Reloads the collection for the current context, then chooses and reveals one element; for a
     * given project exactly one of the two exclusion flags is true.
     */
    private void updateTemplates() {
        // new projects cannot use fragment templates
        final boolean excludeFragmentTemplates =
            !projectAttributesProvider.isExistingProject();

        // existing projects can only be extended with fragment templates
        final boolean excludeWholeTemplates =
            projectAttributesProvider.isExistingProject();

        final ProjectTemplateCollection templates =
            CommonProjectCorePlugin.getDefault().getProjectTemplates(
                this.context, excludeFragmentTemplates, excludeWholeTemplates);
        // The custom template will not be part of the core plugin (but needs to
        // be available anyway).
        if (customTemplate != null)
            templates.addTemplate(customTemplate);
        // setInput hands the collection to the content provider through inputChanged before any
        // selection is made.
        tvwTemplates.setInput(templates);
        // The description is cleared here and refilled only when something is found to select.
        txtDescription.setText(""); //$NON-NLS-1$

        // Selection preference: the stored id, then the empty-project-with-main template, then the
        // first IProjectTemplate found directly under a root group in iteration order.
        Object toSelect = null;

        if (selectedTemplateId != null)
            toSelect = templates.findTemplate(selectedTemplateId);

        if (toSelect == null)
            toSelect =
                templates.findTemplate("com.ti.common.project.core.emptyProjectWithMainTemplate");

        if (toSelect == null) {
            // The labelled break leaves both loops at the first template found.
            outer: for (ProjectTemplateGroup group : templates.getRootGroups()) {
                for (ITemplateObject templateObject : templates.getChildren(group)) {
                    // Groups are skipped, so only a template that is a direct child of a root
                    // group qualifies.
                    if (templateObject instanceof IProjectTemplate) {
                        toSelect = templateObject;
                        break outer;
                    }
                }
            }
        }

        if (toSelect != null) {
            ProjectTemplateGroup groupToExpand =
                templates.getGroup((ITemplateObject)toSelect);
            // Without a group in the collection the object is neither expanded nor selected here.
            if (groupToExpand != null) {
                // Expand top-level group if necessary
                tvwTemplates.setExpandedState(groupToExpand, true);

                // The true argument reveals the selection by scrolling it into view.
                tvwTemplates.setSelection(new StructuredSelection(toSelect),
                    true);

                // startsWith also covers template ids that extend this one.
                if (((ITemplateObject)toSelect).getId().startsWith(
                    "com.ti.common.project.core.emptyProjectWithMainTemplate")) {
                    // This group is looked up from the core plugin rather than from the loaded
                    // collection, and it is expanded only when that lookup finds it.
                    ProjectTemplateGroup basicExamplesGroup =
                        CommonProjectCorePlugin.getDefault().getProjectTemplateGroup("com.ti.common.project.core.basicExampleTemplates");
                    if (basicExamplesGroup != null) {
                        tvwTemplates.setExpandedState(basicExamplesGroup, true);
                    }

                    // Scroll back to the top after expanding.
                    tvwTemplates.getTree().getVerticalBar().setSelection(0);
                }

                // If the first top-level group holds only a few children,
                // expand its first sub-group, or else the next top-level group.
                if (templates.getRootGroups().iterator().next() == groupToExpand &&
                    templates.getChildren(groupToExpand).size() <= 5) {
                    // Example: a selected template in the first root group with three children,
                    // none a group, expands the root group after it; with six children nothing
                    // further is expanded.
                    boolean done = false;
                    for (ITemplateObject templateObject : templates.getChildren(groupToExpand)) {
                        if (templateObject instanceof ProjectTemplateGroup) {
                            tvwTemplates.setExpandedState(templateObject, true);
                            done = true;
                            break;
                        }
                    }
                    if (!done) {
                        boolean expandNext = false;
                        // expandNext flips on at the selected template's group, so the loop
                        // expands the next root group in iteration order and stops.
                        for (ProjectTemplateGroup group : templates.getRootGroups()) {
                            if (expandNext) {
                                tvwTemplates.setExpandedState(group, true);
                                break;
                            }
                            else if (group == groupToExpand) {
                                expandNext = true;
                            }
                        }
                    }

                    tvwTemplates.getTree().getVerticalBar().setSelection(0);
                }
            }

            // On resource-explorer devices the shared SDK examples node is always expanded after a
            // load with a selection.
            if (isResourceExplorerDrivenDevice(device)) {
                tvwTemplates.setExpandedState(NODE__SDK_EXAMPLES, true);
            }

            // Called directly because setting the viewer selection in code does not fire the
            // tree's selection listener; when nothing was selectable, contributions are not
            // notified and the stored id stays as it was.
            onTemplateSelected();
        }
    }

    @Override
    public void captureUserInput(final ProjectCreator.CCSProjectCreationCommand cmd) {
        // The creation command is handled by the modification-command overload below, through a
        // cast.
        captureUserInput((ProjectModifier.CCSProjectModificationCommand)cmd);
    }

    public void captureUserInput(final ProjectModifier.CCSProjectModificationCommand cmd) {
        // Without a selected template the command is left untouched and no contribution is asked
        // for its input.
        ProjectTemplateReference template = getSelectedTemplate();
        if (template == null)
            return;
        // The template is placed on the command before contributions add their own input to it.
        cmd.setTemplate(template);
        for (IProjectTemplatesPageContribution contribution : contributions) {
            contribution.captureUserInput(cmd);
        }
    }

    /**
     * Rebuilds the description from the selected element's text plus its notes, tells the
     * contributions which template is selected, records its id and refreshes the wizard.
     */
    private void onTemplateSelected() {
        ITemplateObject selectedObject = null;
        ProjectTemplateReference selectedTemplate = null;
        IStructuredSelection selection =
            (IStructuredSelection)tvwTemplates.getSelection();
        if (!selection.isEmpty()) {
            // The cast assumes every tree element is an ITemplateObject; only template references
            // count as a selected template.
            selectedObject = (ITemplateObject)selection.getFirstElement();
            if (selectedObject instanceof ProjectTemplateReference)
                selectedTemplate = (ProjectTemplateReference)selectedObject;
        }

        // With an empty selection the description keeps its old text, while contributions still
        // receive null.
        if (selectedObject != null) {
            String description = selectedObject.getDescription();
            // A null description is treated as empty so notes can be appended to it.
            if (description == null)
                description = ""; //$NON-NLS-1$
            final List<StyleRange> styles = new LinkedList<StyleRange>();

            final List<String> descriptionNotes =
                getDescriptionNotes(selectedObject, device);
            for (String descriptionNote : descriptionNotes) {
                // A note gets a blank line and a bold note label only when text already precedes
                // it; example: description "Demo" with one note becomes "Demo", a blank line, the
                // label, a space, then the note text, with bold over the label only.
                if (!description.isEmpty()) {
                    description += "\n\n"; //$NON-NLS-1$
                    int note_start = description.length();
                    description +=
                        ProjectUIMessages.templateSelector_note + ' ';
                    styles.add(new StyleRange(
                        note_start,
                        ProjectUIMessages.templateSelector_note.length(),
                        null, null, SWT.BOLD));
                }
                // Recorded before appending, so the link scans below search only this note's text.
                int text_start = description.length();
                description += descriptionNote;
                // Link ranges are found by searching this note's text for the link phrase, so the
                // links of earlier notes are not added again. Every occurrence gets an underlined
                // link style whose data is the phrase itself. The click handler in createControls
                // compares against that data.
                int link_start =
                    description.indexOf(ProjectUIMessages.templateSelector_textRange_importWizard, text_start);
                while (link_start != -1) {
                    int link_length =
                        ProjectUIMessages.templateSelector_textRange_importWizard.length();
                    StyleRange linkStyleRange =
                        new StyleRange(link_start, link_length, null, null);
                    linkStyleRange.underline = true;
                    linkStyleRange.underlineStyle = SWT.UNDERLINE_LINK;
                    linkStyleRange.data =
                        ProjectUIMessages.templateSelector_textRange_importWizard;
                    styles.add(linkStyleRange);
                    link_start =
                        description.indexOf(
                            ProjectUIMessages.templateSelector_textRange_importWizard,
                            link_start + link_length);
                }
                link_start =
                    description.indexOf(ProjectUIMessages.templateSelector_textRange_resourceExplorer, text_start);
                while (link_start != -1) {
                    int link_length =
                        ProjectUIMessages.templateSelector_textRange_resourceExplorer.length();
                    StyleRange linkStyleRange =
                        new StyleRange(link_start, link_length, null, null);
                    linkStyleRange.underline = true;
                    linkStyleRange.underlineStyle = SWT.UNDERLINE_LINK;
                    linkStyleRange.data =
                        ProjectUIMessages.templateSelector_textRange_resourceExplorer;
                    styles.add(linkStyleRange);
                    link_start =
                        description.indexOf(
                            ProjectUIMessages.templateSelector_textRange_resourceExplorer,
                            link_start + link_length);
                }
            }

            // Text is replaced first so the style ranges that follow refer to the new offsets.
            txtDescription.setText(description);
            // Passing null clears every earlier range before the new ones are applied.
            txtDescription.setStyleRange(null);
            if (!styles.isEmpty()) {
                txtDescription.setStyleRanges(styles.toArray(new StyleRange[styles.size()]));
            }

        }

        // Contributions receive the selected template, or null when a group or nothing is
        // selected.
        for (IProjectTemplatesPageContribution contribution : contributions) {
            contribution.handleTemplateSelection(selectedTemplate);
        }

        // Recording the id lets a later updateTemplates reselect the same template; selecting a
        // group clears it, so the fallback choice applies next time.
        selectedTemplateId =
            selectedTemplate != null ? selectedTemplate.getId() : null;

        // refresh title bar, complete flag
        refreshSite();
    }

    /**
     * Sets the id of the template to select the next time the list of
     * templates is updated, if it is available. If it is not available, the
     * template with id
     * {@code com.ti.common.project.core.emptyProjectWithMainTemplate} will be
     * selected if available.
     * <p>
     * This method is not required for pages that do not want to make a specific
     * template default.
     */
    public void setSelectedTemplate(final String id) {
        // Only stored; the tree does not change until the next updateTemplates.
        selectedTemplateId = id;
    }

    /**
     * Keeps the template as the custom template, so updateTemplates adds it to the collection, and
     * makes its id the preferred selection.
     */
    public void setSelectedTemplate(ProjectTemplateReference template) {
        customTemplate = template;
        setSelectedTemplate(template.getId());
    }

    /**
     * Gets the last selected template and returns it in full.
     *
     * @return The currently selected template, or {@code null} if none or the
     *         {@link #getProjectAttributes() project attributes} have not been
     *         initialized yet.
     */
    public ProjectTemplateReference getSelectedTemplate() {
        // Attributes are read fresh; when they differ from the context the tree was loaded for,
        // the tree is out of date and no template is reported.
        ProjectAttributes context = projectAttributesProvider.getProjectAttributes();
        if (context == null)
            return null;

        if (!context.equals(this.context))
            return null;

        IStructuredSelection selection =
            (IStructuredSelection)tvwTemplates.getSelection();
        if (selection.isEmpty())
            return null;

        Object element = selection.getFirstElement();
        final ProjectTemplateReference template;
        // Groups, including the command nodes, never count as a selected template.
        if (element instanceof ProjectTemplateReference) {
            template = (ProjectTemplateReference)element;
        }
        else
            return null;

        return template;
    }

    /**
     * Adding the page that is already injected returns it without change; adding a different page
     * while one is injected fails the assertion; otherwise the page is registered with the
     * template settings page under this device.
     */
    public IInjectedPage addInjectedPage(IInjectedPage page) {
        if (injectedPage != null && injectedPage == page)
            return injectedPage;
        Assert.isTrue(injectedPage == null);
        injectedPage = page;
        page_templateSettings.addInjectedPage(device, page);
        refreshSite();
        return injectedPage;
    }

    /**
     * Does nothing when no page is injected or the viewer is disposed; otherwise the page passed
     * in has to be the injected one, and it is unregistered for this device.
     */
    public void removeInjectedPage(IInjectedPage page) {
        if (injectedPage == null || viewer.isDisposed())
            return;
        Assert.isTrue(injectedPage == page);
        injectedPage = null;
        page_templateSettings.removeInjectedPage(device);
        refreshSite();
    }

    /**
     * Dirty state is not tracked by this selector.
     */
    @Override
    public void setIsDirty(boolean isDirty) {
        // Do nothing
    }

    /**
     * Depends on clientArea, so createControls has to have run first.
     */
    public Shell getShell() {
        return clientArea.getShell();
    }

    /**
     * Asks the template settings page's wizard container to update its message and buttons.
     */
    @Override
    public void refreshSite() {
        IWizardContainer container =
            page_templateSettings.getWizard().getContainer();
        // only update while the wizard shows a page
        if (container.getCurrentPage() != null) {
            container.updateMessage();
            container.updateButtons();
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This template selector is only complete if there is a selected template.
     */
    @Override
    public boolean isComplete() {
        if (!super.isComplete())
            return false;
        // getSelectedTemplate also gives null when the attributes changed since the last load, so
        // the selector stays incomplete until handleChange reloads.
        if (getSelectedTemplate() == null)
            return false;

        return true;
    }

    @Override
    public ProjectAttributes getProjectAttributes() {
        // These are the provider's current attributes, which may differ from the context the tree
        // was loaded for.
        return projectAttributesProvider.getProjectAttributes();
    }

    private void openImportWizard(IProduct contextProduct) {
        // The product, which may be null when no owner product was found, is set on the import
        // page before the page is shown.
        page_projectSettings.getProjectImportPage().setContextProduct(contextProduct);
        page_projectSettings.getWizard().getContainer().showPage(
            page_projectSettings.getProjectImportPage());
    }

    private void openResourceExplorer() {
        IWizardContainer container =
            page_templateSettings.getWizard().getContainer();
        // The wizard container is closed first when it is a dialog, then the resource explorer is
        // opened.
        if (container instanceof Dialog)
            ((Dialog)container).close();
        ProjectUIUtils.openResourceExplorer();
    }

    /**
     * Returns {@code true} if the device uses the Resource Explorer for
     * presenting examples.
     */
    private static boolean isResourceExplorerDrivenDevice(Device device) {
        // An explicit device setting decides by itself; the family and id check runs only when it
        // is null.
        Boolean promoteSDK = device.getPromoteSDKExamples();
        if (promoteSDK != null)
            return promoteSDK;

        ICommonTypes.DeviceFamily family =
            device.getISAFamily().toCommonType();
        // Otherwise true for the MSP432 family, or for ARM devices whose id contains one of the
        // listed part names right after a dot.
        if (family == ICommonTypes.DeviceFamily.MSP432 ||
            (family == ICommonTypes.DeviceFamily.ARM &&
            device.getId().matches(
                ".*\\.(?:CC131[02]|CC135[02]|CC2640|CC265[02]|CC3220).*"))) {
            return true;
        }

        return false;
    }

    /**
     * Templates count as partially initialized only for CC13xx and CC26xx ARM
     * devices.
     */
    @SuppressWarnings("unused")
    private static boolean isPartiallyInitializedTemplate(
        IProjectTemplate template, Device device) {
        // The template argument is not consulted; the result depends only on the device family and
        // id.
        ICommonTypes.DeviceFamily family = device.getISAFamily().toCommonType();
        if (family == ICommonTypes.DeviceFamily.ARM &&
            device.getId().matches(".*\\.(?:CC13|CC26)\\d\\d.*")) {
            return true;
        }
        return false;
    }

    private static boolean shouldAlwaysShowTemplateGroup(
        ProjectTemplateGroup group) {
        // In test mode every group passes; otherwise only the empty project templates group does,
        // matched by exact id.
        if (CommonCorePlugin.inTestMode() ||
            group.getId().equals("com.ti.common.project.core.emptyProjectTemplates")) {
            return true;
        }
        return false;
    }

    private static boolean shouldAlwaysShowTemplate(ITemplateObject template) {
        String id = template.getId();
        // Prefix matching lets variants of the three empty templates pass; in test mode everything
        // passes, injected command and example nodes included.
        if (CommonCorePlugin.inTestMode() ||
            id.startsWith("com.ti.common.project.core.emptyProjectTemplate") ||
            id.startsWith("com.ti.common.project.core.emptyProjectWithMainTemplate") ||
            id.startsWith("com.ti.common.project.core.emptySystemProjectTemplate")) {
            return true;
        }
        return false;
    }

    private static List<String> getDescriptionNotes(
        ITemplateObject selectedObject, Device device) {
        // Notes are collected in a fixed order: the partial-template note for templates, the
        // import note for groups with an owner product, then the resource explorer note for such
        // devices; the list may be empty.
        final List<String> notes = new LinkedList<String>();

        if (selectedObject instanceof IProjectTemplate) {
            IProjectTemplate template = (IProjectTemplate)selectedObject;
            if (isPartiallyInitializedTemplate(template, device))
                notes.add(ProjectUIMessages.templateSelector_descriptionNote_partialTemplate);
        }

        if (selectedObject instanceof ProjectTemplateGroup) {
            ProjectTemplateGroup group = (ProjectTemplateGroup)selectedObject;
            if (group.getContributingBundle() != null) {
                final IProduct product =
                    ProductDiscoveryManager.INSTANCE.findOwnerProduct(group.getContributingBundle());
                if (product != null) {
                    // Example: on a resource-explorer device, a group whose bundle has an owner
                    // product yields two notes, this import note carrying the product type name,
                    // then the resource explorer note.
                    notes.add(NLS.bind(
                        ProjectUIMessages.templateSelector_descriptionNote_openImportWizard,
                        product.getType().getName()));
                }
            }
        }

        if (isResourceExplorerDrivenDevice(device)) {
            notes.add(ProjectUIMessages.templateSelector_descriptionNote_openResourceExplorer);
        }

        return notes;
    }

}
