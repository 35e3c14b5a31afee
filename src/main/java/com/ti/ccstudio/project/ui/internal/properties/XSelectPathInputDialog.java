package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.ui.internal.CommonUIMessages;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog asking for one entry of a list-valued build option (a path, a file or a plain value):
 * a text field, a Browse button for files or folders, and a Variables button that inserts a build
 * variable of the configuration ({@link VariableSelectionListener}).
 */
public class XSelectPathInputDialog extends InputDialog {

    private static final int BROWSE_ID = 3;

    private static final int VARIABLES_ID = 4;

    /** The build variables offered by the Variables button; null offers none. */
    IVariableContextInfo contextInfo;

    /** Set when the text was set by a browse or variable dialog rather than typed. */
    boolean fSetByBrowseDialog;

    /** IOption.BROWSE_NONE, BROWSE_FILE or BROWSE_DIR. */
    private final int browseType;

    /** The configuration's name, shown by the variable dialog (element 0). */
    private final String[] configName;

    /**
     * @param browseType IOption.BROWSE_NONE, BROWSE_FILE or BROWSE_DIR
     * @param contextInfo the build variables offered, or null
     * @param configName the name of the configuration the variables belong to
     */
    public XSelectPathInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, String initialValue,
            IInputValidator validator, int browseType, IVariableContextInfo contextInfo, String configName) {
        super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
        this.browseType = browseType;
        this.contextInfo = contextInfo;
        this.configName = new String[] { configName };
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);

        if (browseType == IOption.BROWSE_FILE || browseType == IOption.BROWSE_DIR) {
            Button btnBrowse = createButton(parent, BROWSE_ID, CommonUIMessages.btnBrowse_label, false);
            btnBrowse.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    browse();
                }
            });
        }

        if (contextInfo != null) {
            Button btnVariables = createButton(parent, VARIABLES_ID, ProjectUIMessages.xSelectPathInputDialog_btnVariables,
                false);
            btnVariables.addSelectionListener(new VariableSelectionListener(this, configName));
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // The browse and variable buttons have their own listeners and must not close the dialog.
        if (buttonId == BROWSE_ID || buttonId == VARIABLES_ID) {
            return;
        }
        super.buttonPressed(buttonId);
    }

    private void browse() {
        String current = getText().getText().trim();
        String result;
        if (browseType == IOption.BROWSE_DIR) {
            DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN | SWT.APPLICATION_MODAL);
            if (current.length() > 0) {
                dialog.setFilterPath(current);
            }
            result = dialog.open();
        } else {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
            if (current.length() > 0) {
                dialog.setFilterPath(current);
            }
            result = dialog.open();
        }
        if (result != null) {
            fSetByBrowseDialog = true;
            getText().setText(result);
        }
    }

    /**
     * @return whether the variable is one of the platform's dynamic variables, which have no
     *         value of their own (they are resolved when used)
     */
    boolean isDynamic(ICdtVariable var) {
        return VariablesPlugin.getDefault().getStringVariableManager().getDynamicVariable(var.getName()) != null;
    }

    /**
     * @return the text field of the entry
     */
    @Override
    public Text getText() {
        return super.getText();
    }
}
