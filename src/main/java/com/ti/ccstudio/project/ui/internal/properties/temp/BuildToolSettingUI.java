package com.ti.ccstudio.project.ui.internal.properties.temp;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolSettingsPrefStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The page body of a build tool: the summary of the flags the tool's options set, then the
 * options that belong to the tool itself rather than to one of its categories.
 */
public class BuildToolSettingUI extends BuildOptionSettingsUI {

    private Label lblSummary;

    private Text txtSummary;

    public BuildToolSettingUI(IConfiguration configuration, IResourceInfo info, ITool tool) {
        super(configuration, info, tool, (IOptionCategory) tool);
    }

    @Override
    protected void createFieldEditors() {
        Composite parent = getFieldEditorParent();

        lblSummary = new Label(parent, SWT.NONE);
        lblSummary.setText(ProjectUIMessages.toolSettingsViewer_flagSummary);
        lblSummary.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        txtSummary = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
        GridData gdSummary = new GridData(SWT.FILL, SWT.TOP, true, false);
        gdSummary.heightHint = 60;
        gdSummary.widthHint = 300;
        txtSummary.setLayoutData(gdSummary);

        super.createFieldEditors();
        updateSummary();
    }

    @Override
    protected void adjustGridLayout() {
        super.adjustGridLayout();
        // The summary rows span the columns the option editors need.
        int numColumns = ((GridLayout) getFieldEditorParent().getLayout()).numColumns;
        ((GridData) lblSummary.getLayoutData()).horizontalSpan = numColumns;
        ((GridData) txtSummary.getLayoutData()).horizontalSpan = numColumns;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        updateSummary();
    }

    @Override
    public void setValues() {
        super.setValues();
        updateSummary();
    }

    @Override
    public void restoreDefaults() {
        super.restoreDefaults();
        updateSummary();
    }

    /**
     * Shows the flags that the tool's current options give on its command line.
     */
    private void updateSummary() {
        if (txtSummary == null || txtSummary.isDisposed()) {
            return;
        }
        selectInStore();
        txtSummary.setText(getToolSettingsPrefStore().getString(ToolSettingsPrefStore.ALL_OPTIONS_ID));
    }
}
