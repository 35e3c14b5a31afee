/*
 * Builds an editor page that maps executable projects onto the cores of the device targeted by the
 * edited system project, and shows which declared imports of a mapped project are bound to values.
 * The left tree lists each ISA, its cores and, for context-based system projects, the contexts
 * configured per core, plus a node for project configurations not mapped to any core. Selecting a
 * node stores it in the selected* fields and fills the right-hand project and build configuration
 * combos. Choosing a build configuration calls editor.mapCore, and the Bind button hands a
 * dialog's result to editor.bindVariable. On each refresh, doRefresh stores the model, rebuilds
 * both trees and reselects the earlier node by id; all listeners share the selected* fields, so
 * the order in which they are set before a combo fires matters.
 */
package com.ti.ccstudio.project.ui.internal.editors;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.CoreConfiguration;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.MappingConfiguration;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.ProjectConfiguration;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.dialogs.EditSystemBindingDialog;
import com.ti.ccstudio.project.ui.internal.wizards.project.NewCCSProjectWizard;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.ui.CCStudioUIImages;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Page within the system config editor for assigning executable projects to cores, as well as
 * modifying variable bindings for those projects. It first displays a list of CPU cores available
 * on the target, along with the application/system project mapped to the core, configured for a
 * specific build configuration. If a core is not mapped to a project, the same section displays a
 * list of executable projects that are not mapped to a core.
 *
 * <p>The second section consists of two parts. A combo box lists valid executable CCS projects and
 * build configurations. This box also exposes a button that creates a new application project.
 * Below the combo box is a tree, which indicates the build-external symbols that were resolved when
 * the system project was configured.
 *
 * <p>The list of projects shown in the list is determined by the family (CPU architecture), as well
 * as the target(s) in the same target configuration as the system project. The list of build
 * configurations shown is determined by the build configurations available in the selected project,
 * as well as two special build configurations: "active" and "match".
 */
class SystemProjectSettingsPage extends BaseSystemSettingsPage {

    /**
     * Passed to the base page constructor as this page's id, together with the localized title.
     */
    public static final String PAGE_ID = "SystemSettingsPage";

    /**
     * Left tree: ISA nodes at the top level, their cores beneath, and contexts or unmapped project
     * configurations below those; its input is the settings model.
     */
    private TreeViewer mappingsTree;
    /**
     * Right tree of the selected executable's declared imports and bindings, grouped under a
     * path-variable category node and a build-variable category node.
     */
    private TreeViewer bindingsTree;

    /**
     * Cores of the target grouped by ISA; reassigned by the mappings tree content provider each
     * time getElements runs and read back by getChildren and hasChildren, which therefore rely on
     * getElements having run first.
     */
    private Map<ISA, Set<Cpu>> allCores;
    /**
     * Keys that the project configuration binds but the child project does not declare; replaced
     * with an empty set in the bindings tree's getElements, filled by its getChildren, then read
     * by the icon and tooltip code to flag those entries.
     */
    private Set<String> undeclaredVarBindings;

    /**
     * Core selected in the mappings tree, or the core on the path to a selected context; null
     * after an ISA, the unmapped node or a project configuration is selected.
     */
    private SystemSetupReader.Cpu selectedCore;
    /**
     * ISA at the root of the last selected path; filters the project combo and goes to the binding
     * dialog. No branch sets it back to null.
     */
    private ISA selectedISA;
    /**
     * Unmapped project configuration chosen in the tree; set only in the branch that handles such
     * a node and cleared by every other branch.
     */
    private ProjectConfiguration selectedProjectConfiguration;
    /**
     * Context chosen under a core in a context-based project; the remove, map and bind code checks
     * it before selectedCore, so a context wins even though selectedCore also holds its parent
     * core.
     */
    private MappingConfiguration selectedMappingConfiguration;
    /**
     * Project chosen in the project combo, or the project returned by the New wizard.
     */
    private IProject selectedChildProject;
    private String selectedBuildConfig;
    /**
     * Binding entry last selected in the bindings tree; its key is what the Bind dialog rebinds.
     */
    private Map.Entry<String, String> selectedBinding;
    /**
     * Id of the project configuration whose bindings the bindings tree last listed; set in its
     * getChildren and used by the Bind handler to address the binding.
     */
    private String mappedProjId;

    /**
     * Settings model last handed to doRefresh; every content and label provider reads from it.
     */
    private SystemProjectSettings model;

    /**
     * Wraps the bindings section so it can be hidden as a whole; hidden whenever no project is
     * chosen and shown by the project combo listener.
     */
    private Composite bindingSectionWrapper;
    /**
     * Lists the match and active labels followed by the chosen project's own build configurations;
     * enabled only once a project is chosen.
     */
    private ComboViewer buildConfigDropdown;
    /**
     * Lists executable projects compatible with the selected ISA and target, or just one project
     * when an unmapped configuration is selected.
     */
    private ComboViewer projDropdown;
    /**
     * Enabled only while a binding entry is selected in the bindings tree.
     */
    private Button bindButton;
    /**
     * Enabled and disabled together with the project combo by setBindingPartsEnabled.
     */
    private Button newButton;
    /**
     * Enabled by the mappings tree listener only when the selected core, context or unmapped
     * configuration has something to remove.
     */
    private Button removeButton;

    /**
     * Creates the system settings page.
     *
     * @param editor the editor this page belongs to.
     */
    protected SystemProjectSettingsPage(SystemSettingsEditor editor) {
        // @formatter:off
        super(editor, PAGE_ID, ProjectUIMessages.systemEditor_title);
        // @formatter:on
    }

    /** {@inheritDoc} */
    @Override
    protected void doCreateParts(Composite parent, FormToolkit toolkit) {

        /********************************************************************************
         * Left part of the page
         ********************************************************************************/
        Composite leftCmp = toolkit.createComposite(parent);
        leftCmp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        leftCmp.setLayout(new GridLayout());

        addContentPane(leftCmp);

        // Create section for device core mappings
        Section coreSection = toolkit.createSection(leftCmp, Section.TITLE_BAR);
        coreSection.setText(ProjectUIMessages.systemEditor_deviceCoresSection_title);
        coreSection.setLayout(new GridLayout());
        coreSection.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        Composite comp = toolkit.createComposite(coreSection);

        GridData gData = new GridData(GridData.FILL, GridData.FILL, true, true);
        comp.setLayoutData(gData);
        // Two columns: the mappings tree on the left and the Remove button on the right.
        comp.setLayout(new GridLayout(2, false));
        coreSection.setClient(comp);

        // Single selection, so the selection listener and the Remove handler act on one node at a
        // time.
        mappingsTree = new TreeViewer(comp, SWT.BORDER | SWT.SINGLE);
        mappingsTree.setContentProvider(
                new ITreeContentProvider() {

                    /** {@inheritDoc} */
                    @Override
                    public Object[] getChildren(Object element) {
                        // Cores of an ISA come from allCores, which getElements filled when the
                        // input was set.
                        if (element instanceof ISA) {
                            return allCores.get(element).toArray();
                        } else if (element instanceof Cpu
                                && SystemProjectSettings.isContextsProject(editor.getProject())) {
                            // Find all contexts that match the CPU core id of the element
                            Set<MappingConfiguration> children = new LinkedHashSet<>();

                            // A core's children are the contexts listed by every core
                            // configuration carrying its id; the LinkedHashSet drops a context
                            // listed twice while keeping first-seen order.
                            for (CoreConfiguration cc : model.getCoreConfigurations()) {
                                if (cc.coreId.equals(((Cpu) element).getId())) {
                                    for (String contextId : cc.contextIds) {
                                        children.add(editor.getModel().findMappingConfiguration(contextId));
                                    }
                                }
                            }
                            return children.toArray();
                        } else if (element instanceof String) {
                            // The unmapped node shows every unmapped configuration in the model;
                            // the filtering in getElements only decides whether the node itself
                            // appears.
                            return model.getUnmappedProjectConfigurations().toArray();
                        }
                        // Cores of a project without contexts, contexts and project configurations
                        // have no children.
                        return null;
                    }

                    /** {@inheritDoc} */
                    @Override
                    public Object[] getElements(Object element) {
                        // Only a real device yields a target with cores; for any other device the
                        // tree stays empty.
                        Device d = ProjectCoreUtils.getDevice(editor.getProject());
                        if (d.isReal()) {
                            Target target = ((RealDevice) d).getTarget();
                            // Refreshes the shared core map on every input change so getChildren
                            // and hasChildren see the current target.
                            allCores = target.getAllCores();
                            Set<Object> elements = new LinkedHashSet<>();

                            for (ISA isa : allCores.keySet()) {
                                elements.add(isa);
                            }

                            // Skip any project configs that reference no project or no build
                            // config
                            Set<ProjectConfiguration> configsToRemove = new LinkedHashSet<>();
                            // Works on a copy of the model's unmapped set so the removals below
                            // leave the model untouched.
                            Set<ProjectConfiguration> unmappedConfigs = new LinkedHashSet<>(
                                    model.getUnmappedProjectConfigurations());

                            for (ProjectConfiguration pc : unmappedConfigs) {
                                // A configuration counts only if its project has a location and
                                // its build configuration resolves; the others are set aside.
                                if (pc.project.getLocation() == null) {
                                    configsToRemove.add(pc);
                                } else if (pc.resolveBuildConfiguration() == null) {
                                    configsToRemove.add(pc);
                                }
                            }

                            // Removal happens in a second pass because removing from
                            // unmappedConfigs while iterating it would throw
                            // ConcurrentModificationException.
                            for (ProjectConfiguration pc : configsToRemove) {
                                unmappedConfigs.remove(pc);
                            }

                            // Create the top node for unmapped executables
                            if (!unmappedConfigs.isEmpty()) {
                                // The unmapped node is the localized message string itself; the
                                // providers recognise it by being a String.
                                elements.add(ProjectUIMessages.systemEditor_coreTree_otherProjectConfigsNode);
                            }
                            return elements.toArray();
                        }
                        // No real device, no cores to show.
                        return new Object[0];
                    }

                    /** {@inheritDoc} */
                    @Override
                    public Object getParent(Object element) {
                        // Returns null for every element; updateCoreMappings calls expandAll
                        // before it sets a selection.
                        return null;
                    }

                    /** {@inheritDoc} */
                    @Override
                    public boolean hasChildren(Object element) {
                        if (element instanceof ISA) {
                            // Any ISA key of allCores reports children, even if its core set is
                            // empty.
                            return allCores.get(element) != null;
                        } else if (element instanceof Cpu
                                && SystemProjectSettings.isContextsProject(editor.getProject())) {
                            // Mirrors getChildren: a core has children only if some core
                            // configuration with its id lists at least one context.
                            for (CoreConfiguration cc : model.getCoreConfigurations()) {
                                if (cc.coreId.equals(((Cpu) element).getId())) {
                                    if (!cc.contextIds.isEmpty()) {
                                        return true;
                                    }
                                }
                            }
                            return false;
                        } else if (element instanceof String) {
                            // Children only visible if there are unmapped project configs listed
                            // in
                            // model
                            return true;
                        }
                        // Project configurations, contexts and cores of projects without contexts
                        // are leaves.
                        return false;
                    }
                });
        mappingsTree.setLabelProvider(
                new CommonUIUtil.StyledLabelProvider(
                        new CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate() {

                            // Builds each node's label; mapped cores and contexts get the project
                            // name and build configuration appended in qualifier style.
                            @Override
                            public StyledString getStyledText(Object element) {
                                // Visually display the project mapped to the core
                                if (element instanceof Cpu) {
                                    // if the element is a core, show the mapped project
                                    String buildConfigName = null;
                                    String projName = null;

                                    // For a core whose decorated label is CPU1, mapped to project
                                    // app with build configuration Debug, the label reads CPU1 :
                                    // app [Debug].
                                    MappingConfiguration mc = model
                                            .findMappingConfiguration(((Cpu) element).getId());
                                    // In a context-based project the core label never shows a
                                    // mapping; mappings appear on the context children instead.
                                    if (!SystemProjectSettings.isContextsProject(editor.getProject())
                                            && mc != null) {
                                        ProjectConfiguration pc = mc.findProjectConfiguration();
                                        if (pc != null) {
                                            projName = pc.project.getName();
                                            IConfiguration buildConfig = pc.resolveBuildConfiguration();
                                            if (buildConfig != null) {
                                                buildConfigName = buildConfig.getName();
                                            }
                                        }

                                        // Both names must resolve; otherwise the bare core label
                                        // is shown, so a mapping whose build configuration does
                                        // not resolve looks unmapped.
                                        if (projName != null && buildConfigName != null) {
                                            StyledString ss = new StyledString(((Cpu) element).getDecoratedLabelText());
                                            ss.append(
                                                    " : " + projName + " [" + buildConfigName + "]",
                                                    StyledString.QUALIFIER_STYLER);
                                            return ss;
                                        }
                                    }
                                    return new StyledString(((Cpu) element).getDecoratedLabelText());
                                } else if (element instanceof ISA) {
                                    return new StyledString(((ISA) element).getName());
                                } else if (element instanceof MappingConfiguration) {
                                    MappingConfiguration mappingConfig =
                                            (MappingConfiguration) element;
                                    ProjectConfiguration projectConfig =
                                            mappingConfig.findProjectConfiguration();

                                    String projName = null;
                                    String buildConfigName = null;

                                    if (projectConfig != null) {
                                        projName = projectConfig.project.getName();
                                        IConfiguration buildConfig =
                                                projectConfig.resolveBuildConfiguration();
                                        if (buildConfig != null) {
                                            buildConfigName = buildConfig.getName();
                                        }
                                    }
                                    // Context 2 mapped to app with Release reads Context 2 : app
                                    // [Release]; without both names it is just Context 2.
                                    if (projName != null && buildConfigName != null) {
                                        StyledString ss =
                                                new StyledString("Context " + mappingConfig.id);
                                        ss.append(
                                                " : " + projName + " [" + buildConfigName + "]",
                                                StyledString.QUALIFIER_STYLER);
                                        return ss;
                                    }
                                    return new StyledString("Context " + mappingConfig.id);
                                } else if (element instanceof String) {
                                    // The unmapped node shows its message text.
                                    return new StyledString((String) element);
                                } else if (element instanceof ProjectConfiguration) {
                                    ProjectConfiguration pc = (ProjectConfiguration) element;
                                    // An unmapped configuration shows its project name, with the
                                    // build configuration appended only when it resolves.
                                    IConfiguration buildConfig = pc.resolveBuildConfiguration();

                                    StyledString ss = new StyledString(pc.project.getName());
                                    if (buildConfig != null) {
                                        ss.append(
                                                " [" + buildConfig.getName() + "]",
                                                StyledString.QUALIFIER_STYLER);
                                    }
                                    return ss;
                                }
                                return null;
                            }

                            @Override
                            public Image getImage(Object element) {
                                if (element instanceof Cpu) {
                                    return CCStudioUIImages.getImage("IMG_OBJ_CPU");
                                } else if (element instanceof ISA) {
                                    return CCStudioUIImages.getImage("IMG_OBJ_ISA");
                                } else if (element instanceof String) {
                                    // Only the unmapped node gets an icon among string elements;
                                    // any other string falls through to null.
                                    if (((String) element).equals(
                                            ProjectUIMessages.systemEditor_coreTree_otherProjectConfigsNode)) {
                                        return CommonProjectUIImages.getImage(
                                                "icons/obj16/project_settings.gif"); //$NON-NLS-1$
                                    }
                                } else if (element instanceof ProjectConfiguration) {
                                    return CommonProjectUIImages.getImage(
                                            "icons/obj16/project.gif"); //$NON-NLS-1$
                                } else if (element instanceof MappingConfiguration) {
                                    return CCStudioUIImages.getImage("IMG_OBJ_CONTEXT");
                                }
                                return null;
                            }
                        }));
        mappingsTree.addSelectionChangedListener(
                new ISelectionChangedListener() {

                    @Override
                    public void selectionChanged(SelectionChangedEvent e) {
                        // Walks every selected path to record the ISA at its root and, for paths
                        // of two or more segments, the core at the second level; this sets
                        // selectedCore also when a context under a core is chosen.
                        for (TreePath tp : mappingsTree.getStructuredSelection()
                                .getPaths()) {
                            if (tp.getSegment(0) instanceof ISA) {
                                selectedISA = (ISA) tp.getSegment(0);
                            }
                            if (tp.getSegmentCount() >= 2) {
                                // Not all top level ISA elements have children.
                                if (tp.getSegment(1) instanceof Cpu) {
                                    selectedCore = (Cpu) tp.getSegment(1);
                                }
                            }
                        }

                        // Remove starts disabled, and each branch below enables it only when there
                        // is a mapping or configuration to remove.
                        removeButton.setEnabled(false);
                        Object selectedElement = mappingsTree.getStructuredSelection().getFirstElement();
                        // Selecting a core clears any context or unmapped configuration choice so
                        // the map and remove code acts on the core.
                        if (selectedElement instanceof Cpu) {
                            selectedCore = (Cpu) selectedElement;
                            selectedProjectConfiguration = null;
                            selectedMappingConfiguration = null;

                            // Without contexts a core maps directly to one project configuration,
                            // shown on the right; with contexts the core itself cannot be mapped,
                            // so the right side is disabled and cleared.
                            if (!SystemProjectSettings.isContextsProject(editor.getProject())) {
                                // Only enable the Remove button if there's an existing
                                // project/config
                                // mapped to this CPU
                                ProjectConfiguration pConfig = null;
                                MappingConfiguration mConfig =
                                        model.findMappingConfiguration(selectedCore.getId());
                                if (mConfig != null) {
                                    pConfig = mConfig.findProjectConfiguration();
                                    removeButton.setEnabled(true);
                                }
                                // pConfig is null when the core is unmapped;
                                // setBindingPartsEnabled then clears the build configuration combo
                                // and hides the bindings.
                                setBindingPartsEnabled(true, pConfig);
                            } else {
                                setBindingPartsEnabled(false, null);

                                projDropdown.setSelection(StructuredSelection.EMPTY);
                                buildConfigDropdown.setSelection(StructuredSelection.EMPTY);
                                buildConfigDropdown.getCombo().setEnabled(false);
                                bindingSectionWrapper.setVisible(false);
                            }

                        } else if (selectedElement instanceof ISA || selectedElement instanceof String) {
                            selectedCore = null;
                            selectedProjectConfiguration = null;
                            selectedMappingConfiguration = null;
                            setBindingPartsEnabled(false, null);

                            projDropdown.setSelection(StructuredSelection.EMPTY);
                            buildConfigDropdown.setSelection(StructuredSelection.EMPTY);
                            buildConfigDropdown.getCombo().setEnabled(false);
                            bindingSectionWrapper.setVisible(false);
                        } else if (selectedElement instanceof ProjectConfiguration) {
                            selectedCore = null;
                            selectedMappingConfiguration = null;
                            // The project combo holds just this configuration's project, while its
                            // build configuration can still be changed.
                            selectedProjectConfiguration = (ProjectConfiguration) selectedElement;
                            projDropdown.setInput(new IProject[] {selectedProjectConfiguration.project});
                            // Selecting the project fires the project combo listener, which fills
                            // and enables the build configuration combo, shows the bindings
                            // section and selects the stored configuration.
                            projDropdown.setSelection(new StructuredSelection(selectedProjectConfiguration.project));
                            // Passing false disables the project combo and New button but leaves
                            // the build configuration combo as the project listener set it.
                            setBindingPartsEnabled(false, null);
                            buildConfigDropdown.setSelection(
                                    new StructuredSelection(
                                            selectedProjectConfiguration.configurationName));
                            // Bind stays disabled until a binding entry is selected.
                            bindButton.setEnabled(false);
                            removeButton.setEnabled(true);
                            // Refills the bindings tree for this configuration's project.
                            updateVariableBindings();
                        } else if (selectedElement instanceof MappingConfiguration) {
                            selectedProjectConfiguration = null;
                            // selectedCore still holds the context's parent core from the path
                            // loop above; the map, remove and bind code checks the context first.
                            selectedMappingConfiguration = (MappingConfiguration) selectedElement;

                            ProjectConfiguration pc = null;
                            if (selectedMappingConfiguration != null) {
                                pc = selectedMappingConfiguration.findProjectConfiguration();
                                if (pc != null) {
                                    removeButton.setEnabled(true);
                                }
                            }

                            // pc is null for a context with no project yet, which resets the
                            // combos and hides the bindings.
                            setBindingPartsEnabled(true, pc);
                        }
                    }
                });
        mappingsTree
                .getTree()
                .setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        removeButton = toolkit.createButton(comp, ProjectUIMessages.systemEditor_removeButton_text, SWT.PUSH);
        gData = new GridData(CommonUIUtil.computeWidthHint(removeButton), SWT.DEFAULT);
        gData.verticalAlignment = SWT.TOP;
        removeButton.setLayoutData(gData);

        removeButton.addSelectionListener(
                new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        // Precedence: a selected context is unmapped first, then a core in a
                        // project without contexts, and only then an unmapped project
                        // configuration is deleted; the boolean passed to unmapCore is true for a
                        // context id and false for a core id, as with mapCore.
                        if (selectedMappingConfiguration != null) {
                            // Remove the mapping configuration
                            editor.unmapCore(true, selectedMappingConfiguration.id);
                        } else {
                            if (selectedCore != null
                                    && !SystemProjectSettings.isContextsProject(editor.getProject())) {
                                // Remove the core mapping configuration
                                editor.unmapCore(false, selectedCore.getId());
                            } else if (selectedProjectConfiguration != null) {
                                // Remove the project configuration
                                editor.deleteProjectConfiguration(selectedProjectConfiguration.id);
                            }
                        }

                        // Disable/clear the other parts of the UI
                        buildConfigDropdown.setSelection(StructuredSelection.EMPTY);
                        // Only the widgets are reset here; the selected* fields keep their values,
                        // which updateCoreMappings uses to reselect by id on the next refresh.
                        buildConfigDropdown.getCombo().setEnabled(false);

                        projDropdown.setSelection(StructuredSelection.EMPTY);
                        bindingSectionWrapper.setVisible(false);
                    }
                });

        // Initially disable the remove button until a configuration is mapped to a selected core
        removeButton.setEnabled(false);

        /********************************************************************************
         * Right part of the page
         ********************************************************************************/
        Composite rightCmp = toolkit.createComposite(parent);
        rightCmp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        rightCmp.setLayout(new GridLayout());

        addContentPane(rightCmp);

        // Create a section of the page for configuring an executable project for
        // each mapped core in the system
        Section configSection = toolkit.createSection(rightCmp, Section.TITLE_BAR);
        configSection.setText(ProjectUIMessages.systemEditor_projectConfigSection_title);
        configSection.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
        configSection.setLayout(new GridLayout());

        // Create section for variable bindings from this executable to system
        bindingSectionWrapper = toolkit.createComposite(rightCmp, SWT.NONE);
        GridLayout gLayout = new GridLayout();
        // Zero margins so the wrapped section lines up with the configuration section above it.
        gLayout.marginHeight = 0;
        gLayout.marginWidth = 0;
        bindingSectionWrapper.setLayout(gLayout);
        bindingSectionWrapper.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        Section bindingSection = toolkit.createSection(bindingSectionWrapper, Section.TITLE_BAR);
        bindingSection.setText(ProjectUIMessages.systemEditor_bindingSection_title);
        bindingSection.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        bindingSection.setLayout(new GridLayout());
        // Hidden until a project is chosen in the project combo.
        bindingSectionWrapper.setVisible(false);

        // Add the dropdowns to select the project and build configuration
        Composite dropdownComp = toolkit.createComposite(configSection);

        gData = new GridData(GridData.FILL, SWT.TOP, true, false);
        dropdownComp.setLayoutData(gData);
        // Three columns: the project row holds label, combo and New button, the build
        // configuration row its label and combo, so the New button must be created between the two
        // rows.
        dropdownComp.setLayout(new GridLayout(3, false));
        configSection.setClient(dropdownComp);

        Label projLabel = new Label(dropdownComp, SWT.NONE);
        projLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        projLabel.setText(ProjectUIMessages.systemEditor_project_label);

        // Read-only, so only listed projects can be chosen.
        projDropdown = new ComboViewer(dropdownComp, SWT.SINGLE | SWT.DROP_DOWN | SWT.READ_ONLY);
        projDropdown
                .getCombo()
                .setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        // Input is an array of projects set by setBindingPartsEnabled or by the
        // unmapped-configuration branch.
        projDropdown.setContentProvider(new ArrayContentProvider());
        projDropdown.setLabelProvider(
                new CommonUIUtil.StyledLabelProvider(
                        new CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate() {

                            @Override
                            public StyledString getStyledText(Object element) {
                                if (element instanceof IProject) {
                                    return new StyledString(((IProject) element).getName());
                                }
                                return null;
                            }

                            @Override
                            public Image getImage(Object element) {
                                return null;
                            }
                        }));
        projDropdown.addSelectionChangedListener(
                new ISelectionChangedListener() {

                    @Override
                    public void selectionChanged(SelectionChangedEvent event) {
                        // Runs on a user choice and on every programmatic setSelection, so each
                        // path that selects a project also rebuilds the build configuration combo.
                        selectedChildProject = (IProject) projDropdown
                                .getStructuredSelection()
                                .getFirstElement();
                        // An empty selection leaves the build configuration combo and bindings
                        // section as the caller set them.
                        if (selectedChildProject != null) {
                            // Once the project is selected, populate the build configs and
                            // enable bindings to update
                            buildConfigDropdown.getCombo().setEnabled(true);
                            bindingSectionWrapper.setVisible(true);

                            // The two special labels always come first, followed by the project's
                            // own configurations, e.g. match label, active label, Debug, Release.
                            List<String> configs = new ArrayList<>();
                            configs.add(ProjectUIMessages.systemEditor_match_label);
                            configs.add(ProjectUIMessages.systemEditor_active_label);
                            IConfiguration[] buildConfigs =
                                    ProjectCoreUtils.getBuildConfigurations(
                                            selectedChildProject);
                            if (buildConfigs != null) {
                                for (IConfiguration buildConfig : buildConfigs) {
                                    configs.add(buildConfig.getName());
                                }
                            }
                            buildConfigDropdown.setInput(configs.toArray());

                            // Select the correct build config (if available) for
                            // this executable.
                            // If this executable does not have a build configuration assigned, use
                            // the
                            // match config
                            String buildConfig = null;
                            // The stored build configuration is looked up with the same precedence
                            // as elsewhere: context, then core, then unmapped configuration.
                            if (selectedMappingConfiguration != null
                                    && selectedMappingConfiguration.findProjectConfiguration()
                                            != null) {
                                buildConfig = selectedMappingConfiguration
                                        .findProjectConfiguration().configurationName;
                            } else if (selectedCore != null) {
                                MappingConfiguration mc =
                                        model.findMappingConfiguration(selectedCore.getId());
                                if (mc != null && mc.findProjectConfiguration() != null) {
                                    buildConfig = mc.findProjectConfiguration().configurationName;
                                }
                            } else if (selectedProjectConfiguration != null) {
                                buildConfig = selectedProjectConfiguration.configurationName;
                            }

                            if (buildConfig != null) {
                                // Stored tokens are turned back into combo labels, e.g. @match
                                // becomes the match label, so the selection hits a listed entry.
                                if (buildConfig.equals("@match")) {
                                    buildConfig = ProjectUIMessages.systemEditor_match_label;
                                } else if (buildConfig.equals("@active")) {
                                    buildConfig = ProjectUIMessages.systemEditor_active_label;
                                }
                                // The match config is always assumed to exist in the build config
                                // list
                                buildConfigDropdown.setSelection(
                                        new StructuredSelection(buildConfig));
                            } else {
                                // A match config is allowed if the model doesn't
                                // yet define one
                                IStructuredSelection defaultSelection =
                                        new StructuredSelection(
                                                ProjectUIMessages.systemEditor_match_label);
                                // This selection fires the build configuration listener, which for
                                // a selected core or context writes the mapping with @match right
                                // away.
                                buildConfigDropdown.setSelection(defaultSelection);
                            }
                        }
                    }
                });

        newButton = toolkit.createButton(dropdownComp, ProjectUIMessages.systemEditor_newButton_text, SWT.PUSH);
        newButton.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(newButton), SWT.DEFAULT));

        newButton.addSelectionListener(
                new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Needs a selected core: its name seeds the project name and its ISA picks
                        // the device.
                        if (selectedCore == null) {
                            return;
                        }

                        Target target = ProjectCoreUtils.getTarget(editor.getProject());
                        if (target == null) {
                            return;
                        }

                        // The device is found by the core's ISA; without a match no wizard opens.
                        RealDevice device = target.findDeviceByCoreISA(selectedCore.isa);
                        if (device == null) {
                            return;
                        }

                        // Suggested project name is application__ followed by the core name, e.g.
                        // application__CPU1 for core CPU1.
                        ProjectCreator.CCSProjectCreationCommand cmd =
                                new ProjectCreator.CCSProjectCreationCommand(
                                        "application__" + selectedCore.getName(), device);
                        // The wizard is preset to produce an executable.
                        cmd.outputType = OutputType.EXECUTABLE.createReference();
                        cmd.wizardFlags = 12;

                        NewCCSProjectWizard wizard = new NewCCSProjectWizard(cmd);
                        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                        wizard.init(window.getWorkbench(), null);

                        WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
                        int result = dialog.open();

                        // A cancelled wizard writes nothing.
                        if (result == Window.OK) {
                            selectedChildProject = wizard.getCreatedProject();
                            // The new project is mapped with @match to the selected context, else
                            // to the core unless the system project uses contexts; in that last
                            // case no mapping is written.
                            if (selectedChildProject != null) {
                                // Add the new project mapping to the model
                                if (selectedMappingConfiguration != null) {
                                    editor.mapCore(
                                            true,
                                            selectedMappingConfiguration.id,
                                            selectedChildProject.getName(),
                                            "@match");

                                } else if (!SystemProjectSettings.isContextsProject(
                                        editor.getProject())) {
                                    editor.mapCore(
                                            false,
                                            selectedCore.getId(),
                                            selectedChildProject.getName(),
                                            "@match");
                                }
                            }
                        }
                    }
                });

        // Add a dropdown for build configurations available on an executable project
        Label buildConfigLabel = new Label(dropdownComp, SWT.NONE);
        buildConfigLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        buildConfigLabel.setText(ProjectUIMessages.systemEditor_buildConfiguration_label);

        buildConfigDropdown =
                new ComboViewer(dropdownComp, SWT.SINGLE | SWT.DROP_DOWN | SWT.READ_ONLY);
        buildConfigDropdown
                .getCombo()
                .setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        buildConfigDropdown.setContentProvider(new ArrayContentProvider());
        // Disabled until a project is chosen.
        buildConfigDropdown.getCombo().setEnabled(false);
        buildConfigDropdown.addSelectionChangedListener(
                new ISelectionChangedListener() {

                    @Override
                    public void selectionChanged(SelectionChangedEvent event) {
                        // Also runs on the programmatic selections made by the project listener
                        // and by setBindingPartsEnabled, so those write the mapping as well.
                        selectedBuildConfig =
                                (String)
                                        buildConfigDropdown
                                                .getStructuredSelection()
                                                .getFirstElement();

                        // Nothing is written until both a project and a configuration are chosen;
                        // a cleared combo yields null and stops here.
                        if (selectedBuildConfig != null && selectedChildProject != null) {
                            // Map the project to a core, using the user-specified
                            // build configuration to identify it.
                            if (selectedBuildConfig.equals(ProjectUIMessages.systemEditor_active_label)) {
                                selectedBuildConfig = "@active";
                            } else if (selectedBuildConfig.equals(
                                    ProjectUIMessages.systemEditor_match_label)) {
                                selectedBuildConfig = "@match";
                            }

                            // Same precedence as elsewhere: context mapping, then core mapping in
                            // projects without contexts, then updating an unmapped configuration
                            // in place.
                            if (selectedMappingConfiguration != null) {
                                editor.mapCore(
                                        true,
                                        selectedMappingConfiguration.id,
                                        selectedChildProject.getName(),
                                        selectedBuildConfig);
                            } else if (selectedCore != null
                                    && !SystemProjectSettings.isContextsProject(editor.getProject())) {
                                editor.mapCore(
                                        false,
                                        selectedCore.getId(),
                                        selectedChildProject.getName(),
                                        selectedBuildConfig);
                            } else if (selectedProjectConfiguration != null) {
                                // This is the case when updating the build configuration
                                // associated with
                                // a project configuration.
                                editor.modifyProjectConfiguration(
                                        selectedProjectConfiguration.id,
                                        selectedProjectConfiguration.project.getName(),
                                        selectedBuildConfig);
                            }
                        }
                    }
                });

        // Add a tree viewer that handles build-symbols not declared in the resources
        // files
        Composite treeComp = toolkit.createComposite(bindingSection);
        gData = new GridData(GridData.FILL, GridData.FILL, true, true);
        treeComp.setLayoutData(gData);
        // Two columns: the bindings tree and the button column to its right.
        treeComp.setLayout(new GridLayout(2, false));
        bindingSection.setClient(treeComp);

        bindingsTree = new TreeViewer(treeComp, SWT.BORDER | SWT.SINGLE);

        // The default comparator sorts category nodes and entries by their label text.
        bindingsTree.setComparator(new ViewerComparator());

        bindingsTree.setContentProvider(
                new ITreeContentProvider() {

                    @Override
                    public Object[] getChildren(Object element) {
                        // Each category node is filled by splitting the project's declared imports
                        // and the configuration's bindings on the IMPORT_FILE_ prefix: keys with
                        // it go under the path-variable node, the rest under the build-variable
                        // node.
                        if (element instanceof String) {
                            boolean pathVar =
                                    ((String) element)
                                            .equals(ProjectUIMessages.generalSettingsPage_systemTab_pathVariables);
                            // Declared imports of the chosen project; when null, only bound keys
                            // are listed.
                            Set<String> declaredImports =
                                    CCSProjectSettings.INSTANCE.getDeclaredImports(selectedChildProject);
                            Map<String, String> systemBindings = null;

                            // The configuration whose bindings are shown is found with the usual
                            // precedence of context, then core, then unmapped configuration.
                            ProjectConfiguration pc = null;

                            if (selectedMappingConfiguration != null) {
                                pc = selectedMappingConfiguration.findProjectConfiguration();
                            } else if (selectedCore != null
                                    && !SystemProjectSettings.isContextsProject(editor.getProject())) {
                                MappingConfiguration mc =
                                        model.findMappingConfiguration(selectedCore.getId());
                                if (mc != null) {
                                    pc = mc.findProjectConfiguration();
                                }
                            } else if (selectedProjectConfiguration != null) {
                                pc = selectedProjectConfiguration;
                            }

                            if (pc != null) {
                                // Copied so keys can be removed below without changing the
                                // configuration's own map.
                                systemBindings = new LinkedHashMap<>(pc.getBindings());
                                // Recorded for the Bind handler, which addresses the binding by
                                // this configuration id.
                                mappedProjId = pc.id;
                            }

                            // With no configuration the category has no children and null is
                            // returned.
                            if (systemBindings != null) {
                                Map<String, String> allBindings = new LinkedHashMap<>();

                                // Move the declared bindings from our variable bindings map
                                // to the bindings map for this executable
                                if (declaredImports != null) {
                                    // Example: declared IMPORT_FILE_LIB and SPEED, bound
                                    // IMPORT_FILE_LIB=/a and IMPORT_FILE_OLD=/b; the path node
                                    // lists IMPORT_FILE_LIB = /a and the flagged IMPORT_FILE_OLD =
                                    // /b, the build node lists SPEED unbound.
                                    for (String s : declaredImports) {
                                        if ((pathVar && s.startsWith("IMPORT_FILE_"))
                                                || (!pathVar
                                                        && !s.startsWith(
                                                                "IMPORT_FILE_"))) {
                                            // Remove the resolved vars from the existing model
                                            if (systemBindings.containsKey(s)) {
                                                // A declared key that is bound moves into the result
                                                // with its value and out of the copy, so the loop
                                                // below does not flag it as undeclared.
                                                allBindings.put(s, systemBindings.get(s));
                                                systemBindings.remove(s);
                                                undeclaredVarBindings.remove(s);
                                            } else {
                                                // A declared key without binding is kept with a null
                                                // value, which the label and icon code show as
                                                // unresolved.
                                                allBindings.put(s, null);
                                            }
                                        }
                                    }
                                }

                                // Any remaining system bindings are now unsatisfied/undeclared.
                                // This is allowed.
                                if (!systemBindings.isEmpty()) {
                                    // Keys still in the copy were bound but never declared; those
                                    // of this category are listed and recorded in
                                    // undeclaredVarBindings.
                                    for (Map.Entry<String, String> entry :
                                            systemBindings.entrySet()) {
                                        if ((pathVar
                                                        && entry.getKey()
                                                                .startsWith(
                                                                        "IMPORT_FILE_"))
                                                || (!pathVar
                                                        && !entry.getKey()
                                                                .startsWith(
                                                                        "IMPORT_FILE_"))) {
                                            allBindings.put(entry.getKey(), entry.getValue());
                                            undeclaredVarBindings.add(entry.getKey());
                                        }
                                    }
                                }
                                // Entries of the LinkedHashMap become the tree's elements; the
                                // label provider and Bind handler read their key and value.
                                return allBindings.entrySet().toArray();
                            }
                        }
                        return null;
                    }

                    @Override
                    public Object[] getElements(Object element) {
                        // Reset before the category nodes are expanded, because getChildren adds
                        // to it for each category.
                        undeclaredVarBindings = new LinkedHashSet<>();
                        // Shows nothing until both a project and a build configuration are chosen.
                        if (selectedChildProject != null && selectedBuildConfig != null) {
                            boolean hasPathVar = false;
                            boolean hasBuildVar = false;
                            Set<String> declaredImports =
                                    CCSProjectSettings.INSTANCE.getDeclaredImports(selectedChildProject);
                            if (declaredImports != null) {
                                // A category node appears only if the project declares at least
                                // one import of that kind, so bound keys of a kind the project
                                // never declares are not listed.
                                for (String s : declaredImports) {
                                    if (s.startsWith("IMPORT_FILE_")) {
                                        hasPathVar = true;
                                    } else {
                                        hasBuildVar = true;
                                    }
                                }
                            }
                            Set<Object> elements = new LinkedHashSet<>();
                            if (hasPathVar) {
                                elements.add(ProjectUIMessages.generalSettingsPage_systemTab_pathVariables);
                            }
                            if (hasBuildVar) {
                                elements.add(ProjectUIMessages.generalSettingsPage_systemTab_buildVariables);
                            }
                            return elements.toArray();
                        }
                        return new Object[0];
                    }

                    @Override
                    public Object getParent(Object element) {
                        return null;
                    }

                    @Override
                    public boolean hasChildren(Object element) {
                        // The path and build variable category nodes hold the bindings
                        if (element instanceof String) {
                            return true;
                        }
                        return false;
                    }
                });

        bindingsTree.setLabelProvider(
                new CommonUIUtil.StyledLabelProvider(
                        new CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate() {

                            @Override
                            public StyledString getStyledText(Object element) {
                                // Display the path and name of the resolved var
                                if (element instanceof Map.Entry) {
                                    Map.Entry<String, String> e = (Map.Entry<String, String>) element;
                                    StyledString ss = new StyledString(e.getKey());
                                    // Unbound entries show only the key; bound ones append the
                                    // value, e.g. SPEED = 100.
                                    if (e.getValue() != null) {
                                        ss.append(
                                                " = " + e.getValue(), StyledString.QUALIFIER_STYLER);
                                    }
                                    return ss;
                                } else if (element instanceof String) {
                                    return new StyledString((String) element);
                                }
                                return null;
                            }

                            @Override
                            public Image getImage(Object element) {
                                if (element instanceof Map.Entry) {
                                    Map.Entry<String, String> entry = (Map.Entry<String, String>) element;
                                    // Undeclared and unbound entries both get the alert icon;
                                    // otherwise the icon follows the IMPORT_FILE_ prefix.
                                    if (undeclaredVarBindings.contains(entry.getKey())) {
                                        return CommonProjectUIImages.getImage(
                                                "icons/obj16/alert_obj.gif");
                                    } else if (entry.getValue() == null) {
                                        return CommonProjectUIImages.getImage(
                                                "icons/obj16/alert_obj.gif");
                                    } else {
                                        if (entry.getKey()
                                                .startsWith(
                                                        "IMPORT_FILE_")) {
                                            return ProjectUIImages.getImage(
                                                    "icons/obj16/path_variable__file.gif");
                                        } else {
                                            return ProjectUIImages.getImage("icons/obj16/build_variable.gif");
                                        }
                                    }
                                } else if (element instanceof String) {
                                    String s = (String) element;

                                    // Any category other than the path-variable node uses the
                                    // build variable icon.
                                    if (s.equals(ProjectUIMessages.generalSettingsPage_systemTab_pathVariables)) {
                                        return ProjectUIImages.getImage(
                                                "icons/obj16/path_variable__dir.gif");
                                    } else {
                                        return ProjectUIImages.getImage("icons/obj16/build_variable.gif");
                                    }
                                }
                                // Fallback icon for any other element.
                                return CommonProjectUIImages.getImage("icons/obj16/project.gif");
                            }
                        }) {

                    /** {@inheritDoc} */
                    // Add tooltips for some of the elements
                    @Override
                    public String getToolTipText(Object element) {
                        // Tooltips only for flagged entries: an undeclared key names the key and
                        // project, an unbound one names the project; ColumnViewerToolTipSupport
                        // below makes the viewer ask for them.
                        if (element instanceof Map.Entry) {
                            @SuppressWarnings("unchecked")
                            Map.Entry<String, String> entry = (Map.Entry<String, String>) element;
                            if (undeclaredVarBindings.contains(entry.getKey())) {
                                return NLS.bind(
                                        ProjectUIMessages.systemEditor_error_bindingUndeclared,
                                        entry.getKey(),
                                        selectedChildProject.getName());
                            } else {
                                if (entry.getValue() == null) {
                                    return NLS.bind(
                                            ProjectUIMessages.systemEditor_error_bindingUndefined,
                                            selectedChildProject.getName());
                                }
                            }
                        }
                        return null;
                    }
                });

        // Selection changed listener to either enable/disable the bind button
        bindingsTree.addSelectionChangedListener(
                new ISelectionChangedListener() {

                    @Override
                    public void selectionChanged(SelectionChangedEvent e) {
                        Object element = bindingsTree.getStructuredSelection().getFirstElement();
                        // Only binding entries can be bound; selecting a category node disables
                        // Bind.
                        if (element instanceof Map.Entry) {
                            // Kept after Bind is disabled; the button's enabled state is what
                            // guards its use.
                            selectedBinding = (Map.Entry<String, String>) element;
                            bindButton.setEnabled(true);
                        } else {
                            bindButton.setEnabled(false);
                        }
                    }
                });

        // Add double-click listener
        bindingsTree.addDoubleClickListener(
                new IDoubleClickListener() {

                    @Override
                    public void doubleClick(DoubleClickEvent event) {
                        // Double-click goes through the Bind button's own listener, only while the
                        // button is enabled, so both paths share its checks.
                        if (bindButton.isEnabled()) {
                            bindButton.notifyListeners(SWT.Selection, new Event());
                        }
                    }
                });

        bindingsTree
                .getTree()
                .setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // Required for the viewer to show the text from getToolTipText.
        ColumnViewerToolTipSupport.enableFor(bindingsTree);

        // Finally, create the composite that holds the buttons that manage the
        // bindings. The Bind button is only enabled if a binding entry is
        // selected
        Composite buttonComp = toolkit.createComposite(treeComp);
        gData = new GridData(SWT.RIGHT, SWT.FILL, false, true);
        buttonComp.setLayoutData(gData);

        gLayout = new GridLayout();
        gLayout.marginHeight = 0;
        gLayout.marginWidth = 0;
        buttonComp.setLayout(gLayout);

        Button declareButton = toolkit.createButton(buttonComp, ProjectUIMessages.systemEditor_declareButton_text, SWT.PUSH);
        gData = new GridData(CommonUIUtil.computeWidthHint(declareButton), SWT.DEFAULT);
        gData.verticalAlignment = SWT.TOP;
        declareButton.setLayoutData(gData);

        // Opens the settings page for the selected child project so the user
        // can declare the unresolved variable symbols.
        declareButton.addSelectionListener(
                new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Opens a property page to the target root node of the
                        // appropriate Properties page for the given project
                        ProjectUIUtils.openPropertiesDialog(
                                selectedChildProject,
                                "com.ti.ccstudio.project.ui.properties.general", //$NON-NLS-1$
                                "SYSTEM"); //$NON-NLS-1$
                        // Force a full refresh of this page due to the resolved
                        // variable symbols in the settings page.
                        refresh(editor.getModel());
                    }
                });

        bindButton = toolkit.createButton(buttonComp, ProjectUIMessages.systemEditor_bindButton_text, SWT.PUSH);
        gData = new GridData(CommonUIUtil.computeWidthHint(bindButton), SWT.DEFAULT);
        gData.verticalAlignment = SWT.TOP;
        bindButton.setLayoutData(gData);

        // Opens a dialog in which the user can set the resolution of a variable.
        bindButton.addSelectionListener(
                new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // All three are needed: the entry to edit, the child project and the
                        // configuration id recorded when the tree was filled.
                        if (selectedBinding != null && selectedChildProject != null &&
                                mappedProjId != null) {
                            // Bring up the binding dialog
                            EditSystemBindingDialog dialog =
                                    new EditSystemBindingDialog(
                                            CommonUIUtil.getActiveShell(),
                                            selectedBinding,
                                            selectedChildProject,
                                            editor.getProject(),
                                            selectedISA.getId());
                            // The result is read after open returns; a null from getData leaves
                            // the model unchanged.
                            dialog.open();
                            String bindingKey = selectedBinding.getKey();
                            String bindingValue = dialog.getData();

                            // Update the model according to the results of the
                            // dialog
                            if (bindingValue != null) {
                                // When the value names a project other than this system project,
                                // that project first gets its own configuration with @match.
                                if (dialog.getBoundProject() != null
                                        && !dialog.getBoundProject()
                                                .equals(editor.getProject().getName())) {
                                    // Before binding the variable, add a project configuration
                                    // for the bound project
                                    editor.addProjectConfiguration(
                                            dialog.getBoundProject(),
                                            "@match");
                                }

                                // Written against the configuration id recorded in getChildren,
                                // with the child project name and the selected build configuration
                                // token.
                                editor.bindVariable(
                                        mappedProjId,
                                        selectedChildProject.getName(),
                                        selectedBuildConfig,
                                        bindingKey,
                                        bindingValue);
                            }
                        }
                    }
                });

        // Stays disabled until a binding entry is selected.
        bindButton.setEnabled(false);
    }

    /** {@inheritDoc} */
    @Override
    protected void doRefresh(SystemProjectSettings model) {
        // Stored before either tree is rebuilt, since all content providers read this field.
        this.model = model;
        // The trees are null before doCreateParts has run; then only the model is kept.
        if (mappingsTree != null) {
            updateCoreMappings();
        }
        if (bindingsTree != null) {
            updateVariableBindings();
        }
    }

    /**
     * Updates the core mappings tree and restores the previously selected context, core or
     * project configuration. If that node no longer exists, the first mappable node is selected.
     */
    @SuppressWarnings("unchecked")
    private void updateCoreMappings() {
        // Setting the model as input reruns getElements, which also refreshes allCores.
        mappingsTree.setInput(model);
        // Expanded fully so the TreeItem loops below and in selectFirstMappableNode can reach
        // contexts under their cores.
        mappingsTree.expandAll();

        boolean selectionMade = false;

        // Reselection matches by id rather than by reference; the field is cleared first and
        // restored only when a match is found.
        if (selectedMappingConfiguration != null) {
            String selectedMappingConfigurationId = selectedMappingConfiguration.id;
            selectedMappingConfiguration = null;
            // Walks ISA, core and context levels; the labelled break stops at the first context
            // with the same id.
            search:
            for (TreeItem isaItem : mappingsTree.getTree().getItems()) {
                for (TreeItem cpuItem : isaItem.getItems()) {
                    for (TreeItem contextItem : cpuItem.getItems()) {
                        if (contextItem.getData() instanceof MappingConfiguration) {
                            MappingConfiguration mc = (MappingConfiguration) contextItem.getData();
                            if (selectedMappingConfigurationId.equals(mc.id)) {
                                selectedMappingConfiguration = mc;
                                break search;
                            }
                        }
                    }
                }
            }
            if (selectedMappingConfiguration != null) {
                mappingsTree.setSelection(new StructuredSelection(selectedMappingConfiguration));
                selectionMade = true;
            }
        } else if (selectedCore != null) {
            // The core is looked up again through the current target by its id.
            String selectedCoreId = selectedCore.getId();
            selectedCore = null;

            Target target = ProjectCoreUtils.getTarget(editor.getProject());
            if (target != null) {
                RealDevice device = target.findDeviceByCoreId(selectedCoreId);
                if (device != null) {
                    selectedCore = device.findCoreById(selectedCoreId);
                }
            }

            if (selectedCore != null) {
                mappingsTree.setSelection(new StructuredSelection(selectedCore));
                selectionMade = true;
            }
        } else if (selectedProjectConfiguration != null) {
            String selectedProjectConfigurationId = selectedProjectConfiguration.id;
            selectedProjectConfiguration = null;

            // No break here: if several configurations share the id, the last one is kept.
            for (ProjectConfiguration pc : model.getProjectConfigurations()) {
                if (selectedProjectConfigurationId.equals(pc.id)) {
                    selectedProjectConfiguration = pc;
                }
            }
            if (selectedProjectConfiguration != null) {
                mappingsTree.setSelection(new StructuredSelection(selectedProjectConfiguration));
                selectionMade = true;
            }
        }

        // When nothing could be restored, e.g. on first display or after the node was removed, the
        // first core or context is selected instead.
        if (!selectionMade) {
            selectFirstMappableNode();
        }
    }

    /**
     * Setting the input reruns getElements and, through expandAll, getChildren for both
     * categories, recomputing undeclaredVarBindings and mappedProjId.
     */
    private void updateVariableBindings() {
        // Let the content provider compute both undeclared and unmatched imports
        bindingsTree.setInput(model);
        bindingsTree.expandAll();
    }

    /**
     * With contexts picks the first context under any core, otherwise the first core; setSelection
     * fires the mappings tree listener, which fills the right side.
     */
    private void selectFirstMappableNode() {
        boolean useContexts = SystemProjectSettings.isContextsProject(editor.getProject());

        MappingConfiguration firstContext = null;
        Cpu firstCpu = null;

        // Select the first context or Cpu found
        search:
        for (TreeItem isaItem : mappingsTree.getTree().getItems()) {
            for (TreeItem cpuItem : isaItem.getItems()) {
                if (useContexts) {
                    for (TreeItem contextItem : cpuItem.getItems()) {
                        if (contextItem.getData() instanceof MappingConfiguration) {
                            firstContext = (MappingConfiguration) contextItem.getData();
                            mappingsTree.setSelection(new StructuredSelection(firstContext));
                            break search;
                        }
                    }
                } else {
                    if (cpuItem.getData() instanceof Cpu) {
                        firstCpu = (Cpu) cpuItem.getData();
                        mappingsTree.setSelection(new StructuredSelection(firstCpu));
                        break search;
                    }
                }
            }
        }

        // With no core or context in the tree the right side is just disabled.
        if (firstContext == null && firstCpu == null) {
            setBindingPartsEnabled(false, null);
        }
    }

    // Enable other UI elements
    private void setBindingPartsEnabled(boolean enabled, ProjectConfiguration pConfig) {
        // Always toggles the New button and project combo; the rest runs only when enabling.
        newButton.setEnabled(enabled);
        projDropdown.getCombo().setEnabled(enabled);

        if (enabled) {
            List<IProject> compatibleProjects = new ArrayList<>();
            // A project qualifies only if isCCSProject holds, it is not a system project, its ISA
            // and target are the same objects (compared with ==) as the selected ISA and this
            // project's target, and it is executable.
            for (IProject proj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                if (ProjectCoreUtils.isCCSProject(proj) && !ProjectCoreUtils.isSystemProject(proj)) {
                    if (ProjectCoreUtils.getISA(proj) == selectedISA) {
                        if (ProjectCoreUtils.getTarget(proj)
                                == ProjectCoreUtils.getTarget(editor.getProject())) {
                            if (ProjectCoreUtils.isExecutableProject(proj)) {
                                compatibleProjects.add(proj);
                            }
                        }
                    }
                }
            }
            // Bind is enabled again only by a selection in the bindings tree.
            bindButton.setEnabled(false);

            projDropdown.setInput(compatibleProjects.toArray());
            if (pConfig != null) {
                // Select the already-associated project configuration
                projDropdown.setSelection(new StructuredSelection(pConfig.project));
                buildConfigDropdown.setSelection(new StructuredSelection(pConfig.configurationName));
                // Refreshes the bindings for the configuration just selected.
                updateVariableBindings();
            } else {
                // With nothing mapped the build configuration combo is cleared and disabled and
                // the bindings hidden until a project is picked.
                buildConfigDropdown.setSelection(StructuredSelection.EMPTY);
                buildConfigDropdown.getCombo().setEnabled(false);
                bindingSectionWrapper.setVisible(false);
            }
        }
    }
}
