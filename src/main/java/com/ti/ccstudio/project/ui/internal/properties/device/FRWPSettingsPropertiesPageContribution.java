/*
 * Contributes the FRWP memory settings page. It names one device property and maps the enable key
 * and an info-protection symbol to symbol names. An inner page supplies the page labels, and the
 * page adds a single checkbox for protecting info memory. The protectInfo flag is the shared
 * state: init or initWithDefaults sets it, initializeMemoryOptionsControls copies it into the
 * checkbox, the checkbox listener updates it on each click, and saveMemoryOptionsSymbols writes
 * the symbol only while it is true. The checkbox must be created by
 * contributeMemoryOptionsControls before initializeMemoryOptionsControls runs.
 */
package com.ti.ccstudio.project.ui.internal.properties.device;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/** FRWP device memory settings page controller. */
public class FRWPSettingsPropertiesPageContribution
extends AMemorySettingsPropertiesPageContribution {
    private static final String[] SUPPORTED_DEVICE_PROPERTY_NAMES = {
            "FRWP_properties" }; //$NON-NLS-1$

    /**
     * This string is both the key and the written symbol name, so the map entry below maps it to
     * itself and saveMemoryOptionsSymbols adds the same string.
     */
    private static final String SYMBOL__PROTECT_INFO = "_INFO_FRWP_ENABLE"; //$NON-NLS-1$
    private static final Map<String, String> SUPPORTED_SYMBOL_KEYS_TO_NAMES =
            new HashMap<>();

    static {
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYM_KEY__ENABLE, "_FRWP_ENABLE"); //$NON-NLS-1$
        SUPPORTED_SYMBOL_KEYS_TO_NAMES.put(SYMBOL__PROTECT_INFO,
                SYMBOL__PROTECT_INFO);
    }

    /**
     * Stays null until contributeMemoryOptionsControls creates it.
     */
    private Button chkProtectInfo;
    private boolean protectInfo;

    /**
     * Supplies this page's name, description, enable label and note; the same message serves as
     * both the name and the short name.
     */
    private class FRAMSettingsPage extends AMemorySettingsPage {
        public FRAMSettingsPage(IInjectedPageSite pageSite) {
            super(pageSite);
        }

        @Override
        public String getName() {
            return ProjectUIMessages.frwpSettingsPropertiesPageContribution_page_name;
        }

        @Override
        public String getShortName() {
            return ProjectUIMessages.frwpSettingsPropertiesPageContribution_page_name;
        }

        @Override
        public String getDescription() {
            return ProjectUIMessages.frwpSettingsPropertiesPageContribution_page_description;
        }

        @Override
        public String getLabel_Enable() {
            return ProjectUIMessages.frwpSettingsPropertiesPageContribution_btnEnable_name;
        }

        @Override
        public String getNote() {
            return ProjectUIMessages.frwpSettingsPropertiesPageContribution_note;
        }
    };

    @Override
    public void init(ConfigurationPropertiesPage page,
            IConfiguration configuration) {
        super.init(page, configuration);

        // INFO_FRWP
        protectInfo = true;
        // A missing symbol is read as off only when the configuration was enabled; if it was not,
        // the flag keeps its default of true and the checkbox starts checked.
        if (enableConfiguration
                && !initialSymbolKeysToValues.containsKey(SYMBOL__PROTECT_INFO)) {
            protectInfo = false;
        }
    }

    @Override
    public void initWithDefaults(ConfigurationPropertiesPage page,
            IConfiguration configuration) {
        super.initWithDefaults(page, configuration);

        // INFO_FRWP
        protectInfo = true;
    }

    @Override
    protected String[] getSupportedDevicePropertyNames() {
        return SUPPORTED_DEVICE_PROPERTY_NAMES;
    }

    @Override
    protected Map<String, String> getSupportedSymbolKeysToNames() {
        return SUPPORTED_SYMBOL_KEYS_TO_NAMES;
    }

    @Override
    public AMemorySettingsPage createInjectedPage() {
        return new FRAMSettingsPage(page);
    }

    /**
     * The FRWP page shows no segment rows; its only contributed control is the info-protection
     * checkbox.
     */
    @Override
    protected void contributeMemorySegmentControls(Composite parent,
            List<MemorySegment> segmentsProperty) {
    }

    @Override
    protected void contributeMemoryOptionsControls(
            Composite manualSettingsArea,
            Composite independentSettingsArea) {

        // INFO_FRWP
        chkProtectInfo = new Button(independentSettingsArea, SWT.CHECK);
        chkProtectInfo.setText(ProjectUIMessages.frwpSettingsPropertiesPageContribution_chkProtectInfo_name);
        chkProtectInfo.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                protectInfo = chkProtectInfo.getSelection();
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }
        });
    }

    @Override
    protected void initializeMemoryOptionsControls() {
        // Requires chkProtectInfo to exist, so this must run after contributeMemoryOptionsControls
        // or it throws NullPointerException.
        chkProtectInfo.setSelection(protectInfo);
    }

    @Override
    protected void saveMemoryOptionsSymbols(List<String> out_value,
            IOption option, ITool tool) {
        // INFO_FRWP
        if (protectInfo) {
            out_value.add(SYMBOL__PROTECT_INFO);
        }
    }
}
