/*
 * Opens a modal table of the build configuration's CDT variables and writes a reference to the
 * chosen one into the owning path dialog's text field. The table's selection sets selectedVariable
 * and refreshes the Extend button. Extend adds a subdirectory path to the reference and closes the
 * dialog. Otherwise computeResult, run when OK is pressed, builds the plain reference. Results
 * leave the anonymous dialog through one-element arrays. A result judged to be a path replaces the
 * text field, and any other result is appended to it.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.model.util.CDTListComparator;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableManager;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

class VariableSelectionListener extends SelectionAdapter {
    final XSelectPathInputDialog dialog;
	/**
	 * Only element 0 is read, and only when the dialog area is built, so the label shows the name
	 * held at that moment.
	 */
	private final String[] configName;

	VariableSelectionListener(XSelectPathInputDialog dialog, String[] configName_p) {
		this.dialog = dialog;
		configName = configName_p;
	}

	@Override
    public void widgetSelected(SelectionEvent ev) {
		// Anonymous classes can only capture effectively final locals, so these arrays carry the
		// reference text and the path flag back out of the dialog.
		final String[] result = new String[1];
		final boolean[] isPath = new boolean[1];
		SelectionStatusDialog d = new SelectionStatusDialog(dialog.getShell()) {
			// Null until a table row is selected; Extend, updateEnablement and computeResult all
			// read it.
			ICdtVariable selectedVariable;
			private Button btnExtend;

			@Override
			protected Control createDialogArea(Composite parent) {
				Composite dialogArea = (Composite) super.createDialogArea(parent);

				Label lblMessage = new Label(dialogArea, SWT.NONE);
				lblMessage.setText("Defined variables for build-configuration '" + configName[0] + "':");

				Table tblVariables = new Table(dialogArea, SWT.FULL_SELECTION | SWT.BORDER);
				GridData gdVariables = new GridData(GridData.FILL, GridData.FILL, true, true);
				gdVariables.heightHint = 400;
				tblVariables.setLayoutData(gdVariables);
				tblVariables.setHeaderVisible(true);
				tblVariables.setLinesVisible(true);
				tblVariables.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The row's data is the variable stored by setData when the row was added.
						selectedVariable = (ICdtVariable) e.item.getData();
						updateEnablement();
					}
				});
				TableColumn tcName = new TableColumn(tblVariables, SWT.NONE);
				tcName.setText("Name");
				tcName.setWidth(200);

				TableColumn tcType = new TableColumn(tblVariables, SWT.NONE);
				tcType.setText("Type");
				tcType.setWidth(70);

				TableColumn tcValue = new TableColumn(tblVariables, SWT.NONE);
				tcValue.setText("Value");
				tcValue.setWidth(400);

				// The variables for the owner's contextInfo are copied into a list and sorted with
				// CDTListComparator before any row is added.
				List<ICdtVariable> varList = new LinkedList<ICdtVariable>(
				        Arrays.asList(SupplierBasedCdtVariableManager.getVariables(
				                dialog.contextInfo, true)));
				Collections.sort(varList, CDTListComparator.getInstance());

				for (ICdtVariable var : varList) {
					String type = null;
					boolean isAcceptableType = false;

					// Only these four value types get a row; variables of any other type are
					// skipped silently.
					switch (var.getValueType()) {
						case ICdtVariable.VALUE_PATH_ANY:
							isAcceptableType = true;
							type = "Path";
							break;

						case ICdtVariable.VALUE_PATH_FILE:
							isAcceptableType = true;
							type = "File";
							break;

						case ICdtVariable.VALUE_PATH_DIR:
							isAcceptableType = true;
							type = "Directory";
							break;

						case ICdtVariable.VALUE_TEXT:
							isAcceptableType = true;
							type = "String";
							break;

						default:
							break;
					}
					
					if (!isAcceptableType) {
						continue;
					}

					try {
						String name = var.getName();
						String value = var.getStringValue();

						// Dynamic variables show a placeholder instead of their value.
						if (dialog.isDynamic(var)) {
							value = "<ECLIPSE DYNAMIC VARIABLE>";
						}

						TableItem ti = new TableItem(tblVariables, SWT.NONE);
						ti.setText(new String[] {name, type, value});
						ti.setData(var);
					} catch (CdtVariableException e) {
						// No report, simply do not include the unresolvable
						// variable.
					}
				}

				return dialogArea;
			}

			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				createButton(parent, IDialogConstants.OK_ID,
					IDialogConstants.OK_LABEL, true);
				btnExtend = createButton(parent,
					IDialogConstants.YES_ID, "&Extend...", false);
				btnExtend.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent ev) {
						DirectoryDialog dirDialog = new DirectoryDialog(getShell());
						String location = null;

						try {
							// The chooser starts at the variable's value only for a selected
							// non-dynamic variable; otherwise location stays null.
							if (selectedVariable != null) {
								if (!dialog.isDynamic(selectedVariable)) {
									location = selectedVariable.getStringValue();
									dirDialog.setFilterPath(location);
								}
							}
						} catch (CdtVariableException e) {
							// Not reported, the variable could not be resolved.
						}

						String selectedDir = dirDialog.open();
						if (selectedDir != null) {
							// The chosen directory's path below the variable's value is appended,
							// e.g. variable FOO at "/opt/x" and "/opt/x/a/lib" give "${FOO}/a/lib".
							// This relies on Extend being enabled only while a variable with such
							// a value is selected.
							result[0] = ProjectCoreUtils.createMacroRef(selectedVariable.getName()) + "/"
									+ Path.fromOSString(selectedDir).makeRelativeTo(Path.fromOSString(location)).toString();
							isPath[0] = true;
							setReturnCode(OK);
							close();
						}
					}
				});
				createButton(parent, IDialogConstants.CANCEL_ID,
					IDialogConstants.CANCEL_LABEL, false);

				// No row is selected when the buttons are created, so Extend starts disabled;
				// btnExtend must already be assigned here because updateEnablement dereferences
				// it.
				updateEnablement();
			}

			final void updateEnablement() {
				boolean canExtend = false;

				if (selectedVariable != null) {
					String location = null;

					try {
						if (!dialog.isDynamic(selectedVariable)) {
							location = selectedVariable.getStringValue();
						}
					} catch (CdtVariableException e) {
						// No report, location is null and extend shall be disabled.
					}

					// Extend is enabled only for a value naming an existing directory, so a
					// dynamic, unresolvable or file-valued variable leaves it off.
					if ((location != null) && new File(location).isDirectory()) {
						canExtend = true;
					}
				}

				btnExtend.setEnabled(canExtend);
			}

			@Override
			protected void computeResult() {
				// When Extend has already filled result[0], OK leaves that result unchanged; with
				// no selection the result stays null.
				if ((result[0] == null) && (selectedVariable != null)) {
					try {
						result[0] = ProjectCoreUtils.createMacroRef(selectedVariable.getName());
						// The path flag is true for the three path types, or for a text variable
						// whose value exists on disk. For example, a String variable holding an
						// existing folder counts as a path, while one holding "-O2" does not.
						isPath[0] = (selectedVariable.getValueType() == ICdtVariable.VALUE_PATH_ANY)
								|| (selectedVariable.getValueType() == ICdtVariable.VALUE_PATH_DIR)
								|| (selectedVariable.getValueType() == ICdtVariable.VALUE_PATH_FILE)
								|| ((selectedVariable.getStringValue() != null)
										&& (new File(selectedVariable.getStringValue()).exists()));
					} catch (CdtVariableException e) {
						// Not reported, the variable could not be resolved.
					}
				}
			}
		};

		d.setTitle("Select Variable");
		// Cancel, or OK with nothing selected, leaves the owner's text untouched.
		if ((d.open() == Window.OK) && (result[0] != null)) {
			// The owner's fSetByBrowseDialog flag is raised before its text is changed.
			dialog.fSetByBrowseDialog = true;

			// A path result replaces the whole field; a text result is appended to whatever the
			// field already holds.
			if (isPath[0]) {
				dialog.getText().setText(result[0]);
			} else {
				dialog.getText().setText(dialog.getText().getText() + result[0]);
			}
		}
	}
}
