package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.ui.internal.dialogs.IInjectedPage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * The page after the project settings page: it shows the settings pages that the templates
 * chosen on the first page inject, one tab per device (reached by Next only when a template
 * injects a page).
 */
public class TemplateSettingsPage extends WizardPage {

    private static final String PAGE_NAME = "templateSettingsPage"; //$NON-NLS-1$

    /** The target whose devices the injected pages belong to; null when none is selected. */
    private Target target;

    /** The injected page of each device, in the order they were injected. */
    private final Map<Device, IInjectedPage> injectedPages = new LinkedHashMap<Device, IInjectedPage>();

    /** The tab of each injected page whose control exists. */
    private final Map<Device, TabItem> tabs = new LinkedHashMap<Device, TabItem>();

    private Composite clientArea;

    private TabFolder tabFolder;

    private final ProjectSettingsPage projectSettingsPage;

    /**
     * @param page the project settings page this page follows
     * @param cmd the wizard's initial command, or null; the injected pages receive what they
     *            need from their templates
     */
    public TemplateSettingsPage(ProjectSettingsPage page, CCSProjectCreationCommand cmd) {
        super(PAGE_NAME);
        this.projectSettingsPage = page;
        setTitle(ProjectUIMessages.projectSettingsPage_projectTemplates);
    }

    public ProjectSettingsPage getProjectSettingsPage() {
        return projectSettingsPage;
    }

    /**
     * Starts over for the given target (null: no target). Pages injected for devices of another
     * target are dropped; their owners release them.
     */
    public void reset(Target target) {
        this.target = target;

        if (target == null) {
            for (Device device : injectedPages.keySet().toArray(new Device[0])) {
                removeInjectedPage(device);
            }
        }
        else {
            for (Device device : injectedPages.keySet().toArray(new Device[0])) {
                if (!target.getDevices().contains(device)) {
                    removeInjectedPage(device);
                }
            }
        }
        updateContents();
    }

    /**
     * Shows the page a template of the device's tab injects (one per device; a new one replaces
     * the previous one).
     */
    public void addInjectedPage(Device device, IInjectedPage page) {
        if (injectedPages.get(device) == page) {
            return;
        }
        removeInjectedPage(device);
        injectedPages.put(device, page);
        if (tabFolder != null) {
            createTab(device, page);
        }
        updateContents();
    }

    /**
     * Removes the page injected for the device; the page itself is disposed by its owner.
     */
    public void removeInjectedPage(Device device) {
        injectedPages.remove(device);
        TabItem tab = tabs.remove(device);
        if (tab != null && !tab.isDisposed()) {
            if (tab.getControl() != null) {
                tab.getControl().dispose();
            }
            tab.dispose();
        }
        updateContents();
    }

    /**
     * @return whether any template of the current choices injects a settings page
     */
    public boolean hasTabsToDisplay() {
        return !injectedPages.isEmpty();
    }

    @Override
    public void createControl(Composite parent) {
        clientArea = new Composite(parent, SWT.NONE);
        clientArea.setLayout(new GridLayout());
        clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        tabFolder = new TabFolder(clientArea, SWT.NONE);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateMessages();
            }
        });

        for (Map.Entry<Device, IInjectedPage> entry : injectedPages.entrySet()) {
            createTab(entry.getKey(), entry.getValue());
        }

        setControl(clientArea);
        updateContents();
    }

    private void createTab(Device device, IInjectedPage page) {
        Composite cmpPage = new Composite(tabFolder, SWT.NONE);
        GridLayout gl = new GridLayout();
        cmpPage.setLayout(gl);

        TabItem tab = new TabItem(tabFolder, SWT.NONE);
        tab.setText(getTabText(device, page));
        tab.setToolTipText(page.getDescription());
        tab.setData(device);
        tab.setControl(cmpPage);
        tabs.put(device, tab);

        page.createControl(cmpPage);
        if (page.getControl() != null && page.getControl().getLayoutData() == null) {
            page.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
    }

    private String getTabText(Device device, IInjectedPage page) {
        String name = page.getShortName() != null ? page.getShortName() : page.getName();
        // With devices of several ISAs, the tab names the device's ISA as well.
        if (target != null && target.getDevices().size() > 1) {
            return name + " [" + device.getISA().getName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return name;
    }

    private void updateContents() {
        if (clientArea == null || clientArea.isDisposed()) {
            return;
        }
        clientArea.layout(true, true);
        updateMessages();
    }

    private void updateMessages() {
        if (getContainer() != null && getContainer().getCurrentPage() == this) {
            getContainer().updateMessage();
            getContainer().updateButtons();
        }
    }

    private IInjectedPage getSelectedPage() {
        if (tabFolder == null || tabFolder.isDisposed() || tabFolder.getSelectionIndex() < 0) {
            return null;
        }
        return injectedPages.get(tabFolder.getItem(tabFolder.getSelectionIndex()).getData());
    }

    /**
     * @return the first error of the injected pages, or null
     */
    @Override
    public String getErrorMessage() {
        for (IInjectedPage page : injectedPages.values()) {
            String msg = page.getErrorMessage();
            if (msg != null) {
                return msg;
            }
        }
        return null;
    }

    @Override
    public String getMessage() {
        IInjectedPage page = getSelectedPage();
        if (page == null) {
            return super.getMessage();
        }
        if (page.getWarningMessage() != null) {
            return page.getWarningMessage();
        }
        return page.getDescription();
    }

    @Override
    public int getMessageType() {
        IInjectedPage page = getSelectedPage();
        if (page != null && page.getWarningMessage() != null) {
            return IMessageProvider.WARNING;
        }
        return IMessageProvider.NONE;
    }

    /**
     * Complete when no injected page reports an error.
     */
    @Override
    public boolean isPageComplete() {
        return getErrorMessage() == null;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            updateMessages();
        }
    }

    @Override
    public void dispose() {
        tabs.clear();
        super.dispose();
    }
}
