package com.ti.ccstudio.project.ui.internal.options;

import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Custom build option editor that lets its container ask for the control used
 * as the label and for the parent the editor's controls are laid out in.
 */
public interface IXCustomBuildOptionEditor extends ICustomBuildOptionEditor {
	/**
	 * Returns the control that serves as the label of the editor.  This may be
	 * a check box rather than a plain label.
	 * 
	 * @return the label control
	 */
	public Control getAdjustedLabelControl();

	/**
	 * Returns the parent the editor's controls are laid out in, or null to let
	 * the container create the parent.
	 * 
	 * @return the parent for the editor's controls, or null
	 */
	public Composite getAdjustedFieldEditorParent();
}
