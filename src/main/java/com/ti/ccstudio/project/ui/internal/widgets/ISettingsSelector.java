package com.ti.ccstudio.project.ui.internal.widgets;

import java.util.Set;

import org.eclipse.swt.widgets.Composite;

/**
 * A part of a settings page that selects a group of settings: it creates its controls, fills
 * them, reacts to changes of other parts and reports its health.
 */
public interface ISettingsSelector
{
    /**
     * Releases what the selector holds; its controls are disposed with their parent.
     */
    void dispose();

    /**
     * Creates the selector's controls in the parent, which has a GridLayout.
     */
    void createControls(Composite parent);

    /**
     * Fills the controls with their initial values; called once, after createControls.
     */
    void initializeControls();

    /**
     * Reacts to a change of the given property, announced by another part of the page.
     */
    void handleChange(String property);

    /**
     * Forgets the initial values that depend on the device, so defaults are used from now on.
     */
    void forgetInitialValues_deviceSpecific();

    /**
     * Forgets the initial values that depend on the tool chain, so defaults are used from now on.
     */
    void forgetInitialValues_toolChainSpecific();

    /**
     * @return the error message of the current selection, or null.
     */
    String getErrorMessage();

    /**
     * @return the warning message of the current selection, or null.
     */
    String getWarningMessage();

    /**
     * @return the information message of the current selection, or null.
     */
    String getInfoMessage();

    /**
     * @return whether the selection is complete enough to be used.
     */
    boolean isComplete();

    /**
     * @return the grids whose first (label) column is aligned with those of other selectors.
     */
    Set<Composite> getGridsRegisteredForColumnAlignment();
}
