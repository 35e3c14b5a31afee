/*
 * Shows a resizable dialog that applies one string of build flags to a chosen build tool in one or
 * more projects. The constructor reads the ISA family and tool chain of one project.
 * `createContents` builds the widgets and only then fills them, so the OK button already exists
 * when its enabled state is first set. Pressing OK locks the dialog through `preSave`, runs
 * `migrate` in a modal context that reports to the embedded progress part, and then unlocks it
 * through `postSave` before closing. The `saving` map holds the restore state and doubles as a
 * busy flag that blocks closing the window.
 */
package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ApplyBuildFlagsDialog extends Dialog {

	private final Set<IProject> projects;
	/**
	 * First element in the set's iteration order; its ISA family, tool chain and active
	 * configuration supply the displayed values and the tool list for every project in the dialog.
	 */
	private final IProject firstProject;
	private final ISAFamily commonISAFamily;
	private final ICommonTypes.ToolChain commonToolChain;
	/**
	 * Null when built from a project set; otherwise the tool whose name is preselected in the
	 * combo.
	 */
	private final ITool initialTool;

	private Text txtDeviceFamily;
	private Text txtToolChain;
	private Combo cboTool;
	private Text txtBuildFlags;
	private Button radApplyToAll;
	private Button radApplyToActive;

	private ProgressMonitorPart progressMonitor;
	/**
	 * Non-null only between `preSave` and `postSave`; holds the saved enable states and the wait
	 * cursor under the `STATE__` keys.
	 */
	private Map<String, Object> saving;

	private static final String STATE__DIALOG_AREA = "DIALOG_AREA";
	private static final String STATE__OK = "OK";
	private static final String STATE__CANCEL = "CANCEL";
	private static final String STATE__CURSOR = "CURSOR";

	public ApplyBuildFlagsDialog(Set<IProject> projects, Shell parentShell) {
		super(parentShell);
		// At least one project is required because `firstProject` is taken from the set's
		// iterator.
		Assert.isTrue(projects != null && !projects.isEmpty());
		this.projects = projects;
		this.firstProject = projects.iterator().next();
		this.commonISAFamily = ProjectCoreUtils.getISAFamily(this.firstProject);
		this.commonToolChain = CTIProjectCoreUtils.getToolChain(this.firstProject);
		this.initialTool = null;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public ApplyBuildFlagsDialog(IProject project, ITool tool, Shell parentShell) {
		super(parentShell);
		Assert.isTrue(project != null);
		// A singleton set lets `migrate` loop over projects the same way for both constructors.
		this.projects = Collections.singleton(project);
		this.firstProject = project;
		this.commonISAFamily = ProjectCoreUtils.getISAFamily(this.firstProject);
		this.commonToolChain = CTIProjectCoreUtils.getToolChain(this.firstProject);
		this.initialTool = tool;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(ProjectUIMessages.applyBuildFlagsDialog_title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		Composite comp = new Composite(dialogArea, SWT.NONE);
		GridData gdComp = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdComp.widthHint = 800;
		gdComp.heightHint = 500;
		comp.setLayoutData(gdComp);

		// Two columns, a label followed by its field; rows that fill the width span both columns.
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp.setLayout(gl);

		Label lblNote = new Label(comp, SWT.WRAP);
		lblNote.setText(ProjectUIMessages.applyBuildFlagsDialog_note);
		lblNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		CommonUIUtil.createSpace(comp);
		CommonUIUtil.createSpace(comp);

		Label lblDeviceFamily = new Label(comp, SWT.NONE);
		lblDeviceFamily.setText(ProjectUIMessages.applyBuildFlagsDialog_deviceFamily);

		txtDeviceFamily = new Text(comp, SWT.BORDER);
		txtDeviceFamily.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtDeviceFamily.setEditable(false);

		Label lblToolChain = new Label(comp, SWT.NONE);
		lblToolChain.setText(ProjectUIMessages.applyBuildFlagsDialog_toolChain);

		txtToolChain = new Text(comp, SWT.BORDER);
		txtToolChain.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtToolChain.setEditable(false);

		Label lblTool = new Label(comp, SWT.NONE);
		lblTool.setText(ProjectUIMessages.applyBuildFlagsDialog_tool);

		// Read-only, so the combo text is either empty or an item name, which is the key used with
		// `getData`.
		this.cboTool = new Combo(comp, SWT.READ_ONLY | SWT.BORDER);
		this.cboTool.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.cboTool.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateButtonEnablement();
			}
		});

		CommonUIUtil.createSpace(comp);

		Label lblBuildFlags = new Label(comp, SWT.NONE);
		lblBuildFlags.setText(ProjectUIMessages.applyBuildFlagsDialog_codegenTools);
		lblBuildFlags.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		this.txtBuildFlags = new Text(comp, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		this.txtBuildFlags.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		this.txtBuildFlags.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				updateButtonEnablement();
			}
		});

		// These controls go into `dialogArea`, not the two-column grid, so they stack below it.
		CommonUIUtil.createSpace(dialogArea);

		this.radApplyToAll = new Button(dialogArea, SWT.RADIO);
		this.radApplyToAll.setText(ProjectUIMessages.applyBuildFlagsDialog_applyToAll);
		this.radApplyToAll.setLayoutData(new GridData());
		// Both radios share a parent, so SWT keeps them mutually exclusive; by default the flags
		// go to all configurations.
		this.radApplyToAll.setSelection(true);

		this.radApplyToActive = new Button(dialogArea, SWT.RADIO);
		this.radApplyToActive.setText(ProjectUIMessages.applyBuildFlagsDialog_applyToActive);
		this.radApplyToActive.setLayoutData(new GridData());

		// Created on `parent` rather than `dialogArea`, so the progress part sits after the whole
		// dialog area.
		this.progressMonitor = new ProgressMonitorPart(parent, new GridLayout());
		this.progressMonitor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return dialogArea;
	}

	@Override
	protected Control createContents(Composite parent) {
		// `super.createContents` also creates the button bar; `initializeControls` must run after
		// it because `updateButtonEnablement` calls `getButton(OK)`.
		Control contents = super.createContents(parent);
		initializeControls();
		return contents;
	}

	private void initializeControls() {
		this.txtDeviceFamily.setText(this.commonISAFamily.getName());
		this.txtToolChain.setText(this.commonToolChain.name());
		// The tool list comes only from the first project's active configuration, even when
		// several projects are selected.
		IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(this.firstProject);

		// Add list of tools
		for (ITool tool : configuration.getToolChain().getTools()) {
			ITool toolRootSuperClass = CTIProjectCoreUtils.getRootSuperClass(tool);
			if (toolRootSuperClass == null) {
				// Tools without a root superclass are skipped, so `migrate` can call
				// `getRootSuperClass(...).getId()` without a null check.
				continue;
			}

			// Archiver tools are never offered.
			if ("com.ti.ccstudio.buildDefinitions.baseArchiverTool".equals(toolRootSuperClass.getId())) {
				continue;
			}

			this.cboTool.add(tool.getName());
			// Each tool is stored under its display name; if two tools share a name, both items
			// appear but the later tool wins the lookup.
			this.cboTool.setData(tool.getName(), tool);
		}

		// If initial tool given, select it
		if (this.initialTool != null) {
			// Selection is matched by name, not by tool identity.
			this.cboTool.setText(this.initialTool.getName());
		} else if (this.cboTool.getItemCount() == 1) {
			// If there is only one choice, select it
			this.cboTool.select(0);
		}

		// Set focus to the text field for convenience
		this.txtBuildFlags.setFocus();

		// Sets the initial OK state; with no tool selected, or empty flags, OK starts disabled.
		updateButtonEnablement();
	}

	@Override
	protected void okPressed() {
		// Locks the dialog before work starts; the `finally` block unlocks it and closes the
		// dialog even if `migrate` throws.
		preSave();
		try {
			migrate();
		} finally {
			postSave();
			super.okPressed();
		}
	}

	private void migrate() {
		// Null when no item is selected, in which case nothing is saved.
		ITool tool = (ITool) cboTool.getData(cboTool.getText());
		if (tool == null) {
			return;
		}

		// Every tool in the combo passed the root-superclass check in `initializeControls`, so
		// this lookup returns a value.
		final String toolRootSuperClassId = CTIProjectCoreUtils.getRootSuperClass(tool).getId();
		final String buildFlags = this.txtBuildFlags.getText();
		// Whitespace-only text is not empty and is applied as is.
		if (buildFlags == null || buildFlags.isEmpty()) {
			return;
		}

		// Widget state is read here on the UI thread, because the runnable runs forked and must
		// not touch widgets.
		final boolean applyToAll = this.radApplyToAll.getSelection();

		final CommonServiceCallback callback = new CommonServiceCallback();

		// One work unit per project; each project's modification uses exactly one unit through its
		// `SubProgressMonitor`.
		this.progressMonitor.beginTask(ProjectUIMessages.applyBuildFlagsDialog_task_saving, projects.size());

		try {
			// With fork set to true, the work runs on another thread while the UI keeps processing
			// events, which is why closing must be blocked.
			ModalContext.run(new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					for (IProject project : projects) {
						monitor.subTask(project.getName());

						// Null selects all configurations; otherwise only the project's own active
						// configuration is used.
						Set<String> applicableConfigurations = null;
						if (!applyToAll) {
							IConfiguration configuration = CTIProjectCoreUtils
									.getActiveBuildConfiguration(project);
							applicableConfigurations = Collections.singleton(configuration.getName());
						}

						ProjectModifier.CCSProjectModificationCommand cmd = new ProjectModifier.CCSProjectModificationCommand(project);

						// The root superclass id picks the setter. Hex-based tools are split by
						// their tag, `hex` or `objcopy`. For an id that matches no branch, the
						// command carries no options, but it is still submitted.
						if ("com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals(toolRootSuperClassId)) {
							cmd.setCompilerBuildOptions(buildFlags, applicableConfigurations);
						} else if ("com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(toolRootSuperClassId)) {
							cmd.setLinkerBuildOptions(buildFlags, applicableConfigurations);
						} else if ("com.ti.ccstudio.buildDefinitions.baseHexTool".equals(toolRootSuperClassId)
								&& "hex".equals(CTIProjectCoreUtils.getToolTag(tool))) {
							cmd.setHexBuildOptions(buildFlags, applicableConfigurations);
							// For hex, objcopy and SysConfig tools, setting the flags also turns
							// the tool on in the project.
							cmd.enableHexTool = true;
						} else if ("com.ti.ccstudio.buildDefinitions.baseHexTool".equals(toolRootSuperClassId)
								&& "objcopy".equals(CTIProjectCoreUtils.getToolTag(tool))) {
							cmd.setObjcopyBuildOptions(buildFlags, applicableConfigurations);
							cmd.enableObjcopyTool = true;
						} else if ("com.ti.ccstudio.buildDefinitions.baseSysConfigTool".equals(toolRootSuperClassId)) {
							cmd.setSysConfigBuildOptions(buildFlags, applicableConfigurations);
							cmd.enableSysConfigTool = true;
						} else if ("com.ti.ccstudio.buildDefinitions.baseOptiShareTool".equals(toolRootSuperClassId)) {
							cmd.setOptiShareBuildOptions(buildFlags, applicableConfigurations);
						}

						try {
							// Each project advances the outer monitor by exactly one of the units
							// given to `beginTask`.
							ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback, new SubProgressMonitor(monitor,
									1));
						} catch (CoreException cx) {
							// A failure for one project is recorded and the loop continues with
							// the next project.
							callback.handleError(cx.getLocalizedMessage(), -1, new Object[] { cx });
						}
					}
				}

			}, true, this.progressMonitor, getShell().getDisplay());
		} catch (InvocationTargetException itx) {
			// Failures thrown out of the runnable arrive wrapped, so the cause is reported
			// instead.
			Throwable t = itx.getCause();
			callback.handleError(t.getLocalizedMessage(), -1, new Object[] { t });
		} catch (InterruptedException x) {
		}

		// Every problem collected from all projects is shown together in one error dialog.
		if (!callback.issues.isEmpty()) {
			IStatus status = callback.getMultiStatus();
			ErrorDialog.openError(getShell(), CommonProjectUIMessages.summaryDialog_title,
					CommonProjectUIMessages.summaryDialog_msg_projectModification, status);
		}
	}

	/**
	 * Updates the enabled state of the Ok button depending on whether the
	 * dialog is in a complete state or not.
	 */
	private void updateButtonEnablement() {
		// OK is allowed only when the combo text maps to a stored tool and the flags text is
		// non-empty; this matches the early returns in `migrate`.
		boolean enableOKButton = this.cboTool.getData(this.cboTool.getText()) != null
				&& !this.txtBuildFlags.getText().isEmpty();

		getButton(Dialog.OK).setEnabled(enableOKButton);
	}

	/**
	 * Called before the build flags are saved.
	 */
	private void preSave() {
		// Each `ControlEnableState.disable` records the current enable states, so `postSave`
		// restores them exactly rather than enabling everything.
		this.progressMonitor.setVisible(true);
		this.saving = new HashMap<String, Object>();
		this.saving.put(STATE__DIALOG_AREA, ControlEnableState.disable(this.dialogArea));
		this.saving.put(STATE__OK, ControlEnableState.disable(getButton(OK)));
		this.saving.put(STATE__CANCEL, ControlEnableState.disable(getButton(CANCEL)));
		// The cursor is kept in `saving` so `postSave` can dispose it.
		Cursor waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
		this.saving.put(STATE__CURSOR, waitCursor);
		setDisplayCursor(waitCursor);
	}

	/**
	 * Called after the build flags are saved.
	 */
	private void postSave() {
		// The cursor is cleared from every shell before it is disposed, so no shell is left
		// holding a disposed cursor.
		setDisplayCursor(null);
		((Cursor) this.saving.get(STATE__CURSOR)).dispose();
		((ControlEnableState) this.saving.get(STATE__DIALOG_AREA)).restore();
		((ControlEnableState) this.saving.get(STATE__OK)).restore();
		((ControlEnableState) this.saving.get(STATE__CANCEL)).restore();
		// Clearing `saving` ends the busy state, so `handleShellCloseEvent` allows closing again.
		this.saving = null;
		this.progressMonitor.setVisible(false);
	}

	@Override
	protected void handleShellCloseEvent() {
		// During the forked run the event loop still delivers window-close requests, which are
		// ignored until `postSave` runs.
		if (this.saving != null) {
			return; // do NOT close while doing real work
		}
		super.handleShellCloseEvent();
	}

	/**
	 * Sets the same cursor for all shells currently active for this display.
	 * 
	 * @param c
	 *        the cursor for all shells
	 */
	private void setDisplayCursor(Cursor c) {
		// Applies to every shell of the display, not only this dialog.
		for (Shell shell : getShell().getDisplay().getShells()) {
			shell.setCursor(c);
		}
	}
}
