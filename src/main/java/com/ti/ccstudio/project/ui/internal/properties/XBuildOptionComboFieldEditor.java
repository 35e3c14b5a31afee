package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.properties.temp.IEnumeratedOption;
import com.ti.common.project.ui.internal.properties.CTIToolTipProvider;

import org.eclipse.cdt.managedbuilder.ui.properties.BuildOptionComboFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Like {@link BuildOptionComboFieldEditor} but supports the {@link IEnumeratedOption}
 * interface.
 */
public class XBuildOptionComboFieldEditor extends BuildOptionComboFieldEditor implements IEnumeratedOption {

    /** The tooltip description of this field editor. */
    protected String tooltip;

    /**
     * Creates a combo box field editor without a tooltip. Creates a standard SWT combo.
     * @param name the name of the preference this field editor works on.
     * @param labelText the label text of the field editor.
     * @param values the values to be used for the combo box.
     * @param initVal the initial value to be used for the combo box.
     * @param parent the parent composite of the field editor UI elements.
     */
    public XBuildOptionComboFieldEditor(
        final String name,
        final String labelText,
        final String[] values,
        final String initVal,
        final Composite parent ) {

        // The tooltip field stays null; only setToolTip sets it.
        super( name, labelText, values, initVal, parent );
    }

    /**
     * Creates a combo box field editor with a tooltip and a context help ID.
     * @param name the name of the preference this field editor works on.
     * @param labelText the label text of the field editor.
     * @param tooltip the tooltip text.
     * @param contextHelpId the context help ID.
     * @param values the values to be used for the combo box.
     * @param initVal the initial value to be used for the combo box.
     * @param parent the parent composite of the field editor UI elements.
     */
    public XBuildOptionComboFieldEditor(
        final String name,
        final String labelText,
        final String tooltip,
        final String contextHelpId,
        final String[] values,
        final String initVal,
        final Composite parent ) {

        // The tooltip argument goes to the superclass only; this class's field is not set until
        // setToolTip is called.
        super( name, labelText, tooltip, contextHelpId, values, initVal, parent );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ti.ccstudio.project.ui.internal.properties.temp.IEnumeratedOption#setToolTip(java
     * .lang.String)
     */
    @Override
    public void setToolTip( String newTooltip ) {

        // The text is stored for getToolTipText. A new CTIToolTipProvider is built for both the
        // combo and its label on every call.
        this.tooltip = newTooltip;
        new CTIToolTipProvider( this.getComboControl(), this.tooltip );
        new CTIToolTipProvider( this.getLabelControl(), this.tooltip );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ti.ccstudio.project.ui.internal.properties.temp.IEnumeratedOption#getToolTipText()
     */
    @Override
    public String getToolTipText() {

        // Returns null until setToolTip has been called, even when a tooltip was given to the
        // constructor.
        return this.tooltip;
    }
}
