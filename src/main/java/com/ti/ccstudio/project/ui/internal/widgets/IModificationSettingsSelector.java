package com.ti.ccstudio.project.ui.internal.widgets;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * A settings selector that shows and modifies the settings of an existing build configuration.
 */
public interface IModificationSettingsSelector extends ISettingsSelector
{
    /**
     * Takes the initial values from the displayed configuration.
     *
     * @return a value the implementation selects from the configuration, or null
     */
    Object init(IConfiguration configuration);

    /**
     * Takes default values for the configuration (e.g. after another device was chosen).
     *
     * @return a value the implementation selects, or null
     */
    Object initWithDefaults(IConfiguration configuration);

    /**
     * @return whether the user changed a value since the controls were initialized.
     */
    boolean isDirty();

    /**
     * Applies a side effect requested by another part of the page (e.g. a new linker command
     * file); selectors that do not know the side effect ignore it.
     */
    void handleSideEffect(String sideEffect, Object... args);
}
