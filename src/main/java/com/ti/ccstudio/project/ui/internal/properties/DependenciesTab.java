/*
 * Shows and edits the projects that the current build configuration references, one table row per
 * project, with the chosen configuration of that project in a second column. Every edit follows
 * the same path: read the map from CTIProjectCoreUtils.getDependencies(getCfg()), change it, write
 * it back with setDependencies, then refresh the viewer, which rereads the map. Row order is the
 * map's iteration order, so moving a row means rebuilding the map in the new order. The Add button
 * opens the nested dialog, which lists only eligible workspace projects. Button enablement is
 * recomputed after each change, and performApply copies the map to the destination configuration.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.core.internal.CommonProjectCoreMessages;
import com.ti.common.project.core.internal.settings.AConfigurationSettings.ConfigurationReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Build-properties page for modifying referenced
 * project dependencies for the current build configuration.
 */
@SuppressWarnings("restriction")
public class DependenciesTab extends AbstractCBuildPropertyTab {
	/**
	 * Column indexes are shared by the label provider and by modify, which reads the project name
	 * back from the first column's text.
	 */
	private static int COL__REFERENCED_PROJECT          = 0;
	private static int COL__REFERENCED_CONFIG           = 1;
	/**
	 * Property names given to setColumnProperties; canModify compares against
	 * PROP__REFERENCED_CONFIG, so only the configuration column accepts edits.
	 */
	private static String PROP__REFERENCED_PROJECT      = "PROJECT";
	private static String PROP__REFERENCED_CONFIG       = "CONFIG";

	/**
	 * Viewer over the dependency map; its content provider ignores the input object and rereads
	 * the map on every refresh.
	 */
	private TableViewer tblDependencies;
	private Button btnDependencyAdd;
	private Button btnDependencyRemove;
	private Button btnDependencyUp;
	private Button btnDependencyDown;

	/**
	 * Builds the controls on the page. This displays the table and the edit
	 * buttons.
	 * 
	 * @param parent The parent composite that the controls will be added to.
	 */
	@Override
	protected void createControls(Composite parent) {
		// The superclass call creates usercomp and buttoncomp, which the rest of this method lays
		// out and fills.
		super.createControls(parent);

		// The cast assumes the parent already has a GridLayout; any other layout throws
		// ClassCastException here.
		GridLayout glParent = ((GridLayout) usercomp.getParent().getLayout());
		glParent.marginWidth  = 10;
		glParent.marginHeight = 10;

		GridLayout glUserComp = new GridLayout();
		glUserComp.marginWidth  = 0;
		glUserComp.marginHeight = 0;
		usercomp.setLayout(glUserComp);

		/* Project dependencies / dependency order table */
		Table table = new Table(usercomp, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn colProject = new TableColumn(table, SWT.NONE);
		colProject.setWidth(200);
		colProject.setText(ProjectUIMessages.dependenciesTab_referencedProject);

		TableColumn colConfig = new TableColumn(table, SWT.NONE);
		colConfig.setWidth(200);
		colConfig.setText(ProjectUIMessages.dependenciesTab_referencedBuildConfiguration);

		tblDependencies = new TableViewer(table);
		tblDependencies.setContentProvider(new ITreeContentProvider() {
			@Override
			public void dispose() {
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// Rows are the IProject keys of the dependency map in its iteration order; the
				// input argument is unused, so refresh() always reflects the latest
				// setDependencies call.
				return CTIProjectCoreUtils.getDependencies(getCfg()).keySet().toArray();
			}

			@Override
			public boolean hasChildren(Object element) {
				// The content is a flat list, so no element has children.
				return false;
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return null;
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}
		});
		tblDependencies.setLabelProvider(new ITableLabelProvider() {
			@Override
			public void dispose() {
			}

			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				// Only the project column gets an icon; the configuration column is text only.
				if (columnIndex == COL__REFERENCED_PROJECT) {
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT);
				}

				return null;
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (columnIndex == COL__REFERENCED_PROJECT) {
					return ((IProject) element).getName();
				} else if (columnIndex == COL__REFERENCED_CONFIG) {
					// The reference is looked up again for each cell, and its toString() is the
					// displayed text.
					ConfigurationReference configuration = CTIProjectCoreUtils.getDependencies(getCfg()).get(element);
					return configuration.toString();
				}

				return null;
			}
		});

		TableEditor editor = new TableEditor(table);
		// The combo starts with no items; canModify fills it for each row just before editing
		// starts.
		ComboBoxCellEditor cellEditor = new ComboBoxCellEditor(table, new String [0], SWT.READ_ONLY);
		// The null editor in slot 0 keeps the project column read-only.
		tblDependencies.setCellEditors(new CellEditor [] { null, cellEditor });
		tblDependencies.setColumnProperties(new String [] { PROP__REFERENCED_PROJECT, PROP__REFERENCED_CONFIG });
		tblDependencies.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify (Object element, String property) {
				// The viewer calls canModify before activating the editor, so the items set here
				// belong to the clicked row's project. Index 0 is always the active entry,
				// followed by that project's configuration names; a project with Debug and Release
				// yields [active, Debug, Release].
				if (PROP__REFERENCED_CONFIG.equals(property)) {
					IManagedBuildInfo bi = CTIProjectCoreUtils.getBuildInfo((IProject) element);

					// A project without managed build info has no configurations to offer, so its
					// cell stays read-only.
					if (bi == null) {
						return false;
					}

					List<String> items = new LinkedList<String>();
					items.add(CommonProjectCoreMessages.configurationReference_active);
					items.addAll(Arrays.asList(bi.getConfigurationNames()));
					cellEditor.setItems(items.toArray(new String [items.size()]));

					return true;
				}

				return false;
			}

			@Override
			public Object getValue(Object element, String property) {
				String text = null;
				// Converts the stored reference into an index into the combo items filled by
				// canModify.
				ConfigurationReference configuration = CTIProjectCoreUtils.getDependencies(getCfg()).get(element);

				// ACTIVE is compared by identity, so only the shared constant maps to the active
				// entry.
				if (configuration == ConfigurationReference.ACTIVE) {
					text = CommonProjectCoreMessages.configurationReference_active;
				} else {
					text = configuration.reference.getName();
				}

				// Searches the items for the configuration's name; if the name is not found, index
				// 0 (the active entry) is returned.
				for (int i = 0; i < cellEditor.getItems().length; ++i) {
					if (text.equals(cellEditor.getItems()[i])) {
						return i;
					}
				}

				return 0;
			}

			@Override
			public void modify (Object element, String property, Object value) {
				// modify receives the TableItem, not the model element, so the project is
				// recovered by name from the first column and looked up in the workspace root.
				String referencedProjectName = ((TableItem) element).getText(COL__REFERENCED_PROJECT);
				// The value is the combo index; with items [active, Debug, Release], an index of 2
				// gives "Release".
				String referencedConfigurationName = cellEditor.getItems()[(Integer) value];
				IProject referencedProject = ResourcesPlugin.getWorkspace().getRoot().getProject(referencedProjectName);
				Map<IProject, ConfigurationReference> editedDependencies = CTIProjectCoreUtils.getDependencies(getCfg());

				// A null name removes the dependency; otherwise the entry is replaced, because put
				// on an existing key overwrites it.
				if (referencedConfigurationName == null) {
					editedDependencies.remove(referencedProject);						
				} else {
					// Set a dependency on the specified configuration

					if (CommonProjectCoreMessages.configurationReference_active.equals(referencedConfigurationName)) {
						editedDependencies.put(referencedProject, ConfigurationReference.ACTIVE);
					} else {
						// Resolves the chosen name to a configuration object in the referenced
						// project.
						IConfiguration configuration = CTIProjectCoreUtils.findBuildConfigurationByName(referencedConfigurationName, referencedProject);
						editedDependencies.put(referencedProject, new ConfigurationReference(configuration));
					}
				}

				// Writes the edited map back and refreshes so the configuration column shows the
				// new reference.
				CTIProjectCoreUtils.setDependencies(editedDependencies, getCfg());
				tblDependencies.refresh();
			}
		});

		/* Edit buttons */
		buttoncomp.setLayout(new GridLayout());
		// The button column sits at the top right and takes no extra space.
		buttoncomp.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
		GridLayout glButtonComp = new GridLayout();
		glButtonComp.marginWidth  = 0;
		glButtonComp.marginHeight = 0;
		buttoncomp.setLayout(glButtonComp);

		btnDependencyAdd = new Button(buttoncomp, SWT.PUSH);
		btnDependencyAdd.setText(CommonUIMessages.btnAdd_label);
		btnDependencyAdd.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnDependencyAdd), SWT.DEFAULT));
		btnDependencyAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				/* Open a dialog allowing the user to add referenced projects to the current
				 * configuration. */
				tblDependencies.getTable().deselectAll();
				// The dialog is parented to this tab's shell and closes before any edit is made.
				ProjectReferenceSelectionDialog dialog = new ProjectReferenceSelectionDialog();

				// Cancel leaves the dependencies untouched.
				if (dialog.open() != Window.OK) {
					// The user cancelled out of the dialog
					return;
				}

				// The count is taken before appending so the new rows can be selected afterward.
				// The dialog lists only projects that are not yet referenced, so with 3 rows and 2
				// added, rows 3 to 4 become selected.
				int itemCount = tblDependencies.getTable().getItemCount();
				appendToDependenciesTable(dialog.getSelectedProjects());
				tblDependencies.getTable().select(itemCount, tblDependencies.getTable().getItemCount() - 1);
				updateDependenciesTableButtonEnablement();
			}
		});

		btnDependencyRemove = new Button(buttoncomp, SWT.PUSH);
		btnDependencyRemove.setText(CommonUIMessages.btnRemove_label);
		btnDependencyRemove.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnDependencyRemove), SWT.DEFAULT));
		btnDependencyRemove.setEnabled(false); // Will be enabled when selection is made
		btnDependencyRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				/* Remove selected projects from the list of referenced projects 
				 * by the current configuration. */
				List<IProject> projectsToRemove = new LinkedList<IProject>();

				// The selection holds the IProject keys that the content provider supplied.
				for (Object item : ((IStructuredSelection) tblDependencies.getSelection()).toList()) {
					projectsToRemove.add((IProject) item);
				}

				removeFromDependenciesTable(projectsToRemove);
				updateDependenciesTableButtonEnablement();
			}
		});

		// The spacer separates Add and Remove from Up and Down.
		CommonUIUtil.createSpace(buttoncomp);

		btnDependencyUp = new Button(buttoncomp, SWT.PUSH);
		btnDependencyUp.setText(CommonUIMessages.btnUp_label);
		btnDependencyUp.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnDependencyUp), SWT.DEFAULT));
		btnDependencyUp.setEnabled(false); // Will be enabled when selection is made
		btnDependencyUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				/* Move selected project one spot earlier in order-dependent references. */
				int selectionIndex = tblDependencies.getTable().getSelectionIndex();
				// Moving up is done as moving the previous row down. If row 2 is selected, rows 1
				// and 2 swap and row 1 is then selected. The button is disabled on row 0, and the
				// guard in moveDependencyDown ignores -1.
				moveDependencyDown(selectionIndex - 1);
				tblDependencies.getTable().select(selectionIndex - 1);
				updateDependenciesTableButtonEnablement();
			}
		});

		btnDependencyDown = new Button(buttoncomp, SWT.PUSH);
		btnDependencyDown.setText(CommonUIMessages.btnDown_label);
		btnDependencyDown.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnDependencyDown), SWT.DEFAULT));
		btnDependencyDown.setEnabled(false); // Will be enabled when selection is made
		btnDependencyDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				/* Move selected project one spot later in order-dependent references. */
				int selectionIndex = tblDependencies.getTable().getSelectionIndex();
				// Swaps the selected row with the next one, then selects its new position; the
				// guard rejects the last row.
				moveDependencyDown(selectionIndex);
				tblDependencies.getTable().select(selectionIndex + 1);
				updateDependenciesTableButtonEnablement();
			}
		});

		// Keeps the Up, Down and Remove buttons in step with each click in the table.
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				/* Enable edit buttons only when selection exists. */
				updateDependenciesTableButtonEnablement();
			}
		});
	}

	/** 
	 * @return whether or not this page should be visible; only for project-level properties
	 */
	public boolean canBeVisible() {
		// Shown only when the property page belongs to a project.
		return page.isForProject();
	}

	/** 
	 * Actually perform the application of settings.
	 */
	@Override
	protected void performApply(ICResourceDescription src, ICResourceDescription dst) {
		// Takes the map edited on this page's configuration and stores it on the configuration
		// behind dst, then reloads the table.
		CTIProjectCoreUtils.setDependencies(CTIProjectCoreUtils.getDependencies(getCfg()), getCfg(dst.getConfiguration()));
		updateData(getResDesc());
	}

	/**
	 * Called when the default values on the property page should be applied.
	 */
	@Override
	protected void performDefaults() {
		// Reset dependency table to empty set
		CTIProjectCoreUtils.setDependencies(new LinkedHashMap<IProject, ConfigurationReference>(), getCfg());
		// Reloads the table from the now-empty map, which also disables the edit buttons.
		updateData(getResDesc());
	}

	/** Initialize the UI controls based on the configuration information.
	 * @param cfg The configuration that contains the data to use.
	 */
	@Override
	protected void updateData(ICResourceDescription cfg) {
		// setInput triggers a full reload even though the content provider does not use the input
		// object.
		tblDependencies.setInput(getCfg());
		updateDependenciesTableButtonEnablement();
	}

	/** Does nothing.
	 */
	@Override
	protected void updateButtons() { }

	/** 
	 * Appends a list of references to the end of the current list. 
	 */
	private void appendToDependenciesTable(List<IProject> referencedProjects) {
		// Read-modify-write on the current map; put on an existing key replaces its reference.
		Map<IProject, ConfigurationReference> editedDependencies = CTIProjectCoreUtils.getDependencies(getCfg());

		// Add any new dependencies
		for (IProject referencedProject : referencedProjects) {
			// Active is the fallback when the referenced project has no configuration with the
			// same name. If the current configuration is "Debug" and the referenced project has a
			// "Debug", that configuration is referenced; otherwise the active one is.
			ConfigurationReference configurationReference = ConfigurationReference.ACTIVE;

			// By default, try to refer to a configuration with the same name
			IConfiguration referencedConfiguration = CTIProjectCoreUtils.findBuildConfigurationByName(getCfg().getName(), referencedProject);

			if (referencedConfiguration != null) {
				configurationReference = new ConfigurationReference(referencedConfiguration);
			}

			editedDependencies.put(referencedProject, configurationReference);
		}

		CTIProjectCoreUtils.setDependencies(editedDependencies, getCfg());
		tblDependencies.refresh();
	}

	/** 
	 * Removes a list of references from the current list of references. 
	 */
	private void removeFromDependenciesTable(List<IProject> referencedProjects) {
		// Removing a project that is not in the map changes nothing.
		Map<IProject, ConfigurationReference> editedDependencies = CTIProjectCoreUtils.getDependencies(getCfg());

		for (IProject referencedProject : referencedProjects) {
			editedDependencies.remove(referencedProject);
		}

		CTIProjectCoreUtils.setDependencies(editedDependencies, getCfg());
		tblDependencies.refresh();
	}

	/**
	 * Swaps the dependency at the given index with the one after it.
	 */
	private void moveDependencyDown(int dependencyIndex) {
		// Valid indexes run from 0 to count-2, because the last row has no row after it. With 4
		// rows, only 0, 1 and 2 are accepted.
		if (dependencyIndex < 0 || dependencyIndex >= tblDependencies.getTable().getItemCount() - 1) {
			// Can't move items below the bottom or above the top
			return;
		}

		// A fresh LinkedHashMap keeps insertion order, so the order of the puts below becomes the
		// new row order.
		Map<IProject, ConfigurationReference> newDependencies = new LinkedHashMap<IProject, ConfigurationReference>();

		// Move the element at the specified index down
		for (int i = 0; i < tblDependencies.getTable().getItemCount(); ++i) {
			Object currentElement = tblDependencies.getElementAt(i);

			if (i == dependencyIndex) {
				IProject nextProject = (IProject) tblDependencies.getElementAt(++i);
				// Each project keeps the configuration reference it already had; only its position
				// changes.
				newDependencies.put(nextProject, CTIProjectCoreUtils.getDependencies(getCfg()).get(nextProject));
			}

			newDependencies.put((IProject) currentElement, CTIProjectCoreUtils.getDependencies(getCfg()).get(currentElement));
		}

		CTIProjectCoreUtils.setDependencies(newDependencies, getCfg());
		tblDependencies.refresh();
	}

	/** 
	 * Enables/disables the dependency reference edit buttons depending on selection.
	 */
	private void updateDependenciesTableButtonEnablement() {
		// getSelectionIndex returns -1 when nothing is selected, but every check below also
		// requires a selection count.
		int itemCount      = tblDependencies.getTable().getItemCount();
		int selectionCount = tblDependencies.getTable().getSelectionCount();
		int selectionIndex = tblDependencies.getTable().getSelectionIndex();

		// Up and Down need exactly one selected row that is not at the matching end; Remove needs
		// at least one selected row.
		btnDependencyUp.setEnabled(selectionCount == 1 && selectionIndex != 0);
		btnDependencyDown.setEnabled(selectionCount == 1 && selectionIndex != tblDependencies.getTable().getItemCount() - 1);
		btnDependencyRemove.setEnabled(selectionCount > 0);
		// An empty table hides its header and grid lines.
		tblDependencies.getTable().setHeaderVisible(itemCount > 0);
		tblDependencies.getTable().setLinesVisible(itemCount > 0);
	}

	/**
	 * Modal dialog with a checkable list of candidate projects. selectedProjects mirrors the check
	 * marks and is read by the Add handler after OK.
	 */
	private class ProjectReferenceSelectionDialog extends Dialog {
		private Table tblProjects;

		/**
		 * Rebuilt from the check marks after each change, so it matches their state when the
		 * dialog closes.
		 */
		private List<IProject> selectedProjects = new LinkedList<IProject>();

		public ProjectReferenceSelectionDialog() {
			super(usercomp.getShell());
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(ProjectUIMessages.dependenciesTab_referencedProjectSelectionDialog_text);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);

			Label lbl = new Label(area, SWT.NONE);
			lbl.setText(ProjectUIMessages.dependenciesTab_referencedProjectSelectionDialog_message);
			tblProjects = new Table(area, SWT.MULTI | SWT.BORDER | SWT.CHECK);
			tblProjects.setLayoutData(new GridData(300, 250));
			// On an SWT.CHECK table, toggling a check box also fires a selection event, so each
			// check change refreshes the list.
			tblProjects.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateSelectedProjects();
				}
			});

			Composite cmpButtons = new Composite(area, SWT.NONE);
			cmpButtons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
			GridLayout glCmpButtons = new GridLayout(2, true);
			glCmpButtons.marginWidth  = 0;
			glCmpButtons.marginHeight = 0;
			cmpButtons.setLayout(glCmpButtons);

			Button btnSelectAll = new Button(cmpButtons, SWT.PUSH);
			btnSelectAll.setText(CommonUIMessages.btnSelectAll_label);
			btnSelectAll.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnSelectAll), SWT.DEFAULT));
			btnSelectAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					for (TableItem item : tblProjects.getItems()) {
						item.setChecked(true);
					}

					updateSelectedProjects();
				}
			});

			Button btnDeselectAll = new Button(cmpButtons, SWT.PUSH);
			btnDeselectAll.setText(CommonUIMessages.btnDeselectAll_label);
			btnDeselectAll.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnDeselectAll), SWT.DEFAULT));
			btnDeselectAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					for (TableItem item : tblProjects.getItems()) {
						item.setChecked(false);
					}

					updateSelectedProjects();
				}
			});

			// Runs after tblProjects exists, because it adds rows to that table.
			initializeControls();
			return area;
		}

		private void initializeControls() {
			// The project that owns the configuration being edited.
			IProject self = getCfg().getOwner().getProject();
			Map<IProject, ConfigurationReference> dependencies = CTIProjectCoreUtils.getDependencies(getCfg());
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

			if (projects != null) {
				for (IProject project : projects) {
					// Exclude self-references, projects already referenced,
					// circular references through other projects, projects without the C nature
					if (self == project || dependencies.containsKey(project)) {
						continue;
					}

					try {
						// hasNature throws CoreException for a project that is closed or missing;
						// such projects are skipped like ineligible ones.
						if (!project.hasNature("org.eclipse.cdt.core.cnature") || ProjectCoreUtils.getCompleteProjectSet(Collections.singleton(project)).contains(self)) {
							continue;
						}
					} catch (CoreException e) { continue; }

					TableItem item = new TableItem(tblProjects, SWT.NONE);
					item.setText(project.getName());
					// The IProject is stored as item data so updateSelectedProjects can return it
					// without looking it up by name.
					item.setData(project);
					item.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT));
				}
			}
		}

		private void updateSelectedProjects() {
			// Cleared and rescanned, so unchecked items drop out.
			selectedProjects.clear();

			for (TableItem item : tblProjects.getItems()) {
				if (item.getChecked()) {
					selectedProjects.add((IProject) item.getData());
				}
			}
		}

		/**
		 * Returns the live list, which stays empty if nothing was checked.
		 */
		public List<IProject> getSelectedProjects() {
			return selectedProjects;
		}
	}
}
