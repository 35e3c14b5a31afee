package com.ti.ccstudio.project.ui.internal.properties.device;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.ui.internal.dialogs.IInjectedPage;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The page that a memory protection contribution (MPU, IPE, FRAM write protection) injects into
 * the configuration's General page: it holds the contribution's controls, the texts that differ
 * between the protection kinds, and the page's messages.
 */
public abstract class AMemorySettingsPage implements IInjectedPage
{
    private final IInjectedPageSite pageSite;

    private Composite control;

    private String errorMessage;

    private String warningMessage;

    public AMemorySettingsPage(IInjectedPageSite pageSite)
    {
        this.pageSite = pageSite;
    }

    public abstract String getName();

    public abstract String getShortName();

    public abstract String getDescription();

    /**
     * @return the label of the check box that enables the protection
     */
    public abstract String getLabel_Enable();

    /**
     * @return the label of the choice that lets the linker place the protected memory
     */
    public String getLabel_ModeAuto()
    {
        return ProjectUIMessages.entry_automatic;
    }

    /**
     * @return the label of the choice that places the protected memory as specified on the page
     */
    public String getLabel_ModeManual()
    {
        return ProjectUIMessages.aMemorySettingsPage_radManual_name;
    }

    /**
     * @return a note shown under the enable check box, or null for none
     */
    public String getNote()
    {
        return null;
    }

    /**
     * Creates the page's client area in the composite that the site provides for the page.
     */
    public void createControl(Composite parent)
    {
        control = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        control.setLayout(gl);
        control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    /**
     * @return the page's client area, where the contribution creates its controls
     */
    public Composite getControl()
    {
        return control;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getWarningMessage()
    {
        return warningMessage;
    }

    /**
     * Sets the page's error; null clears it. {@link #synchronize()} shows it on the site.
     */
    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * Lets the site show the page's current messages and validity.
     */
    public void synchronize()
    {
        if ((control != null) && !control.isDisposed())
        {
            pageSite.refreshSite();
        }
    }

    public void dispose()
    {
        if ((control != null) && !control.isDisposed())
        {
            control.dispose();
        }
        control = null;
    }
}
