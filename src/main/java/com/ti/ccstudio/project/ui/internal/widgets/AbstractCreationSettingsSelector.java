package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * Base of the selectors of the new project wizard.
 */
public abstract class AbstractCreationSettingsSelector extends AbstractSettingsSelector
        implements ICreationSettingsSelector
{
    /**
     * @param viewer the viewer hosting the selector; may be null for selectors used outside a
     *            viewer
     */
    protected AbstractCreationSettingsSelector(BasePropertiesPageViewer viewer)
    {
        super(viewer);
    }

    @Override
    public Object init(ProjectCreator.CCSProjectCreationCommand cmd, IDialogSettings pageSettings)
    {
        // Default takes no initial values
        return null;
    }

    @Override
    public void persistPageSettings(IDialogSettings pageSettings)
    {
        // Default remembers nothing
    }

    @Override
    public void captureUserInput(ProjectCreator.CCSProjectCreationCommand cmd)
    {
        // Default contributes nothing to the command
    }
}
