package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * Base of the selectors that show the settings of a build configuration. It remembers the
 * displayed configuration and whether the user modified anything.
 */
public abstract class AbstractModificationSettingsSelector extends AbstractSettingsSelector
        implements IModificationSettingsSelector
{
    /**
     * The configuration whose settings are shown; null on the project creation path.
     */
    protected IConfiguration displayedConfiguration;

    private boolean isDirty;

    protected AbstractModificationSettingsSelector(BasePropertiesPageViewer viewer)
    {
        super(viewer);
    }

    @Override
    public Object init(IConfiguration configuration)
    {
        this.displayedConfiguration = configuration;
        return null;
    }

    @Override
    public Object initWithDefaults(IConfiguration configuration)
    {
        this.displayedConfiguration = configuration;
        return null;
    }

    /**
     * Marks the selector as modified by the user. Calls made while the controls are being filled
     * (before initializeControls has completed) are not user modifications and are ignored.
     */
    protected void setIsDirty()
    {
        if (!isInitialized)
        {
            return;
        }
        this.isDirty = true;
    }

    @Override
    public boolean isDirty()
    {
        return isDirty;
    }

    @Override
    public void handleSideEffect(String sideEffect, Object... args)
    {
        // Default does not handle any side effects
    }
}
