/*
 * Edits an option whose stored value is a command followed by a parameter, optionally shown behind
 * a check box that turns the command on or off. init parses the extra-argument metadata for the
 * command and the flag mode before creating controls, because the label control is a plain label
 * or a check box depending on that flag. doLoad splits the stored value into the text shown; edits
 * in the text or the check box rebuild the value through getValue and fire value-change events;
 * doStore writes the value back.
 */
package com.ti.ccstudio.project.ui.internal.options;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Option Editor for Options which are only a String Value or Flag and a String
 * Value.
 */
public class ValueOptionEditor extends FieldEditor implements IXCustomBuildOptionEditor
{
    
    private static final String STR_EMPTY = ""; //$NON-NLS-1$
    
    private Button chkLabel;
    private Text txtValue;
    
    private String command;
    private String value;
    /**
     * When true the label becomes a check box: unchecked stores an empty string, and checked with
     * empty text stores the bare command.
     */
    private boolean supportsFlagMode;
    
    @Override
    public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent)
    {
        // Without usable metadata init returns false and creates no controls.
        if (!parseMetaData(extraArgument))
            return false;
        
        init(preferenceName, option.getName());
        
        createControl(parent);
        return true;
    }
    
    @Override
    public Control getAdjustedLabelControl()
    {
        return _getLabelControl();
    }
    
    @Override
    public Composite getAdjustedFieldEditorParent()
    {
        return null;
    }
    
    @Override
    public Control[] getToolTipSources()
    {
        return null;
    }
    
    @Override
    public int getNumberOfControls()
    {
        // Label or check box in one column and the text field in the rest.
        return 2;
    }
    
    protected void adjustForNumColumns(int numColumns)
    {
        if (numColumns > 1)
        {
            Control control = _getLabelControl();
            // The label takes one column and the text the remainder, e.g. 3 columns gives the text
            // a span of 2.
            int left = numColumns;
            if (control != null)
            {
                ((GridData) control.getLayoutData()).horizontalSpan = 1;
                left--;
            }
            ((GridData) txtValue.getLayoutData()).horizontalSpan = left;
        }
        else
        {
            Control control = _getLabelControl();
            if (control != null)
                ((GridData) control.getLayoutData()).horizontalSpan = 1;
            ((GridData) txtValue.getLayoutData()).horizontalSpan = 1;
        }
    }
    
    protected void doFillIntoGrid(Composite parent, int numColumns)
    {
        int comboC = 1;
        if (numColumns > 1)
            comboC = numColumns - 1;
        
        Control control = _getLabelControl(parent);
        GridData gd = new GridData();
        gd.horizontalSpan = 1;
        control.setLayoutData(gd);
        
        control = getTextBoxControl(parent);
        gd = new GridData();
        gd.horizontalSpan = comboC;
        gd.horizontalAlignment = GridData.FILL;
        control.setLayoutData(gd);
        control.setFont(parent.getFont());
    }
    
    protected void doLoad()
    {
        value = getPreferenceStore().getString(getPreferenceName());
        // A stored value without the command prefix is treated as a bare parameter and prefixed,
        // e.g. command "--opt" and stored "5" become "--opt=5".
        if (value != null && !value.isEmpty() && !value.startsWith(command))
            value = composeCommand(command, value);
        
        if (supportsFlagMode)
        {
            // The box is checked exactly when the value starts with the command, and the text is
            // editable only while it is checked.
            chkLabel.setSelection(value != null && value.startsWith(command));
            txtValue.setEnabled(chkLabel.getSelection());
        }
        updateTextForValue(value);
    }
    
    protected void doLoadDefault()
    {
        // The default is an empty value, which in flag mode means unchecked.
        value = STR_EMPTY;
        if (supportsFlagMode)
        {
            chkLabel.setSelection(false);
            txtValue.setEnabled(false);
        }
        updateTextForValue(value);
    }
    
    protected void doStore()
    {
        // A null value resets the preference to its default instead of storing a string.
        if (value == null)
            getPreferenceStore().setToDefault(getPreferenceName());
        else
            getPreferenceStore().setValue(getPreferenceName(), value);
    }
    
    private Text getTextBoxControl(Composite parent)
    {
        if (txtValue == null)
        {
            txtValue = new Text(parent, SWT.BORDER);
            txtValue.setFont(parent.getFont());
            txtValue.addModifyListener(new ModifyListener()
            {
                public void modifyText(ModifyEvent e)
                {
                    String oldValue = value;
                    value = getValue();
                    // Null-safe comparison: two nulls count as unchanged, and a null old value
                    // counts as changed for any new non-null value.
                    boolean hasChanged = oldValue == null ? oldValue != value : !oldValue.equals(value);
                    if (hasChanged)
                    {
                        setPresentsDefaultValue(false);
                        fireValueChanged(VALUE, oldValue, value);
                    }
                }
            });
        }
        return txtValue;
    }
    
    private Control _getLabelControl(Composite parent)
    {
        if (!supportsFlagMode)
            return getLabelControl(parent);
        
        if (chkLabel == null)
        {
            chkLabel = new Button(parent, SWT.CHECK);
            chkLabel.setFont(parent.getFont());
            String text = getLabelText();
            if (text != null)
                chkLabel.setText(text);
            
            chkLabel.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    txtValue.setEnabled(chkLabel.getSelection());
                    String oldValue = value;
                    value = getValue();
                    boolean hasChanged = oldValue == null ? oldValue != value : !oldValue.equals(value);
                    if (hasChanged)
                    {
                        setPresentsDefaultValue(false);
                        fireValueChanged(VALUE, oldValue, value);
                    }
                }
            });
            chkLabel.addDisposeListener(new DisposeListener()
            {
                public void widgetDisposed(DisposeEvent event)
                {
                    // Clearing the reference lets the next call create a fresh check box instead
                    // of returning a disposed one.
                    chkLabel = null;
                }
            });
        }
        else
        {
            // An existing check box must belong to the same parent; FieldEditor's checkParent
            // enforces that.
            checkParent(chkLabel, parent);
        }
        return chkLabel;
    }
    
    private Control _getLabelControl()
    {
        if (!supportsFlagMode)
            return getLabelControl();
        
        return chkLabel;
    }
    
    private String getValue()
    {
        // With command "--opt": text "5" gives "--opt=5"; empty text with the box checked gives
        // "--opt"; the box unchecked gives "" whatever the text.
        String value = txtValue.getText();
        if (!value.isEmpty())
            value = composeCommand(command, value);
        else if (supportsFlagMode && chkLabel.getSelection())
            value = composeCommand(command, STR_EMPTY);
        
        if (supportsFlagMode && !chkLabel.getSelection())
            value = STR_EMPTY;
        
        return value;
    }
    
    private void updateTextForValue(String value)
    {
        if (value == null || value.trim().length() == 0)
        {
            txtValue.setText(STR_EMPTY);
        }
        else
        {
            // Strips the command and one following "=", e.g. "--opt=5" shows "5" and "-O2" with
            // command "-O" shows "2".
            if (value.startsWith(command))
            {
                value = value.substring(command.length());
                if (value.startsWith("=")) //$NON-NLS-1$
                    value = value.substring(1);
            }
            txtValue.setText(value);
        }
    }
    
    @Override
    public void setEnabled(boolean enabled, Composite parent)
    {
        // In flag mode the check box is the label, and the text also needs the box checked.
        _getLabelControl(parent).setEnabled(enabled);
        getTextBoxControl(parent).setEnabled(enabled && (!supportsFlagMode || chkLabel.getSelection()));
    }
    
    private boolean parseMetaData(String metaData)
    {
        if (metaData == null) // metaData necessary for this editor
            return false;
        
        command = extractStringArg(metaData, "command"); //$NON-NLS-1$
        supportsFlagMode = extractBooleanArg(metaData, "supportsFlagMode"); //$NON-NLS-1$
        
        return true;
    }
    
    /**
     * Metadata is a sequence of name=value; pairs, e.g. "command=--opt;supportsFlagMode=true;"
     * gives "--opt" for command. The first occurrence of the name anywhere is used, and a missing
     * '=' or a missing ';' after it returns null.
     */
    private static String extractStringArg(String metaData, String argName)
    {
        // Extract String for argName
        
        int i = metaData.indexOf(argName);
        if (i == -1)
            return null;
        
        int start = metaData.indexOf('=', i);
        if (start == -1)
            return null;
        
        int end = metaData.indexOf(';', start);
        if (end <= start)
            return null;
        
        return metaData.substring(start + 1, end);
    }
    
    private static boolean extractBooleanArg(String metaData, String argName)
    {
        String stringArg = extractStringArg(metaData, argName);
        // A missing argument yields null, which parses as false.
        return Boolean.parseBoolean(stringArg);
    }
    
    private static String composeCommand(String command, String parameter)
    {
        if (parameter == null || parameter.trim().length() == 0)
            return command;
        
        // Long options starting with "--" get an "=" separator; other commands are joined directly
        // to the parameter, and a blank parameter returns the command alone.
        if (command.startsWith("--")) //$NON-NLS-1$
            command = command + '=';
        
        return command + parameter;
    }
    
}
