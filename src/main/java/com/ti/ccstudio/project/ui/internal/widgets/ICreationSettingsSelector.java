package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.project.core.services.ProjectCreator;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * A settings selector of the new project wizard: it starts from a creation command or from the
 * settings remembered by the page, and writes the user's choices into the creation command.
 */
public interface ICreationSettingsSelector extends ISettingsSelector
{
    /**
     * Takes the initial values from the command (may be null) or else from the page settings.
     *
     * @return a value the implementation selects, or null
     */
    Object init(ProjectCreator.CCSProjectCreationCommand cmd, IDialogSettings pageSettings);

    /**
     * Remembers the user's choices in the page settings for the next use of the wizard.
     */
    void persistPageSettings(IDialogSettings pageSettings);

    /**
     * Writes the user's choices into the creation command.
     */
    void captureUserInput(ProjectCreator.CCSProjectCreationCommand cmd);
}
