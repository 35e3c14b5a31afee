package com.ti.ccstudio.project.ui.internal.properties.temp;

import com.ti.ccstudio.project.ui.internal.properties.XSelectPathInputDialog;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.cdtvariables.DefaultVariableContextInfo;
import org.eclipse.cdt.internal.core.cdtvariables.ICoreVariableContextInfo;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.properties.BuildOptionListFieldEditor;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;

/**
 * The list editor of a list-valued build option (include paths, symbols, libraries ...): entries
 * are added and edited in a path dialog that can browse for files or folders and insert the
 * configuration's build variables; a double click edits an entry.
 */
@SuppressWarnings("restriction")
public class PathListFieldEditor extends BuildOptionListFieldEditor {

    private final int browseType;

    private final IConfiguration configuration;

    /**
     * @param browseType IOption.BROWSE_NONE, BROWSE_FILE or BROWSE_DIR
     * @param configuration the configuration whose build variables the path dialog offers
     */
    public PathListFieldEditor(String name, String labelText, Composite parent, int browseType,
            IConfiguration configuration) {
        super(name, labelText, parent);
        this.browseType = browseType;
        this.configuration = configuration;

        getListControl(parent).addListener(SWT.DefaultSelection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                editSelectedEntry();
            }
        });
    }

    @Override
    protected String getNewInputObject() {
        return askForEntry(""); //$NON-NLS-1$
    }

    private void editSelectedEntry() {
        List list = getList();
        int index = (list != null) ? list.getSelectionIndex() : -1;
        if (index < 0) {
            return;
        }
        String entry = askForEntry(list.getItem(index));
        if (entry != null) {
            list.setItem(index, entry);
            selectionChanged();
        }
    }

    /**
     * Opens the path dialog on the value; returns the entered entry (quoted when it is a path
     * with spaces), or null when cancelled or empty.
     */
    private String askForEntry(String initialValue) {
        String configName = (configuration != null) ? configuration.getName() : ""; //$NON-NLS-1$
        XSelectPathInputDialog dialog = new XSelectPathInputDialog(getShell(), getLabelText(), getLabelText(),
            initialValue, null, browseType, createVariableContextInfo(configuration), configName);
        if (dialog.open() != Window.OK) {
            return null;
        }
        String value = dialog.getValue().trim();
        if (value.isEmpty()) {
            return null;
        }
        if ((browseType != IOption.BROWSE_NONE) && (value.indexOf(' ') >= 0) && !value.startsWith("\"")) { //$NON-NLS-1$
            value = '"' + value + '"';
        }
        return value;
    }

    /**
     * @return the build variables of the configuration (and of the workspace and environment
     *         around it), for the path dialog's variable list; null without a configuration
     */
    private static IVariableContextInfo createVariableContextInfo(IConfiguration configuration) {
        if (configuration == null) {
            return null;
        }
        ICConfigurationDescription cfgDescription = ManagedBuildManager.getDescriptionForConfiguration(configuration);
        return new DefaultVariableContextInfo(ICoreVariableContextInfo.CONTEXT_CONFIGURATION,
            (cfgDescription != null) ? (Object) cfgDescription : configuration);
    }
}
