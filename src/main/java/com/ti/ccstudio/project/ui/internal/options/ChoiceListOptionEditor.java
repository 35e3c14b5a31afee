/*
 * Edits a build option whose choices come from a metadata string. It shows a combo box next to
 * either a plain label or, in flag mode, a check box that serves as the label and enables the
 * combo. init parses the metadata into the command, the two flags and an ordered name-to-value map
 * before any controls exist, because the combo is filled from that map and the label type depends
 * on supportsFlagMode. The current option string lives in the value field: the combo and check box
 * listeners update it and fire VALUE events, doLoad and doLoadDefault set it and map it back to a
 * combo entry, and doStore writes it to the preference store.
 */
package com.ti.ccstudio.project.ui.internal.options;

import java.util.LinkedHashMap;
import java.util.Map;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ChoiceListOptionEditor extends FieldEditor implements IXCustomBuildOptionEditor
{
	private static final String STR_EMPTY          = "";                //$NON-NLS-1$
		
	private Combo                         cboList;
	private Button                        chkLabel;
	/**
	 * The option string that doStore writes; it is empty when the flag is off or nothing applies.
	 */
	private String                        value;
	private String                        command;
	private boolean                       isEditable;
	private boolean                       supportsFlagMode;
	/**
	 * Maps display names to full option strings in metadata order; the LinkedHashMap keeps the
	 * combo entries in that order.
	 */
	private final Map<String, String>     namesToValues = new LinkedHashMap<String, String>();
	
	// Interface: IXCustomBuildOptionEditor ---------------------------------------------------------------

	@Override
	public boolean init(IOption option, String metaData, String preferenceKey,
			Composite parent)
	{
		if( !parseMetaData( metaData ) )
			return false;
		
		// FieldEditor.init sets the preference name and label text, which must happen before
		// createControl because the check box reads getLabelText.
		init(preferenceKey, option.getName());
		createControl(parent);
		return true;
	}
	
	@Override
	public Control getAdjustedLabelControl()
	{
		// In flag mode this is the check box, which stays null until controls are created.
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
	
	// Interface: FieldEditor -----------------------------------------------------------------------------
	
	@Override
	public int getNumberOfControls()
	{
		return 2;
	}
	
	@Override
	protected void adjustForNumColumns(int numColumns)
	{
		if (numColumns > 1)
		{
			Control control = _getLabelControl();
			// For example, with 3 columns and a label, the label spans 1 column and the combo
			// spans 2.
			int left = numColumns;
			if (control != null)
			{
				((GridData) control.getLayoutData()).horizontalSpan = 1;
				left--;
			}
			((GridData) cboList.getLayoutData()).horizontalSpan = left;
		}
		else
		{
			Control control = _getLabelControl();
			if (control != null)
			{
				((GridData) control.getLayoutData()).horizontalSpan = 1;
			}
			((GridData) cboList.getLayoutData()).horizontalSpan = 1;
		}
	}
	
	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns)
	{
		int comboC = 1;
		if (numColumns > 1)
		{
			// The combo takes the remaining columns; with a single column, both controls span 1.
			comboC = numColumns - 1;
		}
		Control control;
		GridData gd;
		control = _getLabelControl(parent);
		gd = new GridData();
		gd.horizontalSpan = 1;
		control.setLayoutData(gd);
		control = getComboBoxControl(parent);
		gd = new GridData();
		gd.horizontalSpan = comboC;
		gd.horizontalAlignment = GridData.FILL;
		control.setLayoutData(gd);
		control.setFont(parent.getFont());
	}
	
	@Override
	protected void doLoad()
	{
		value = getPreferenceStore().getString(getPreferenceName());
		if( supportsFlagMode ) {
			// The box is ticked only when the stored value starts with the command, for example
			// command -O and stored value -O2; the combo is usable only while the box is ticked.
			chkLabel.setSelection(value != null && value.startsWith(command));
			cboList.setEnabled(chkLabel.getSelection());
		}
		updateComboForValue(value);
	}
	
	@Override
	protected void doLoadDefault()
	{
		// The default is the empty string, which means the flag is off.
		value = STR_EMPTY;
		if( supportsFlagMode ) {
			chkLabel.setSelection(false);
			cboList.setEnabled(false);
		}
		updateComboForValue(value);
	}
	
	@Override
	protected void doStore()
	{
		if (value == null)
		{
			getPreferenceStore().setToDefault(getPreferenceName());
		}
		else
		{
			getPreferenceStore().setValue(getPreferenceName(), value);
		}
		
	}
	
	private Combo getComboBoxControl(Composite parent)
	{
		if (cboList == null)
		{
			// An editable combo accepts typed text that is not in namesToValues; getValueForName
			// then decides what value that text gives.
			cboList = new Combo(parent, isEditable ?
							  SWT.NONE : SWT.READ_ONLY);
			cboList.setFont(parent.getFont());
			for (Map.Entry<String, String> e : namesToValues.entrySet() ) {
				cboList.add(e.getKey());
			}
				
			cboList.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					String oldValue = value;
					String name = cboList.getText();
					value = getValueForName(name);

					// This comparison handles null: when oldValue is null, any non-null new value
					// counts as a change.
					boolean hasChanged = oldValue == null ? oldValue != value
							: !oldValue.equals(value);
					
					if ( hasChanged )
					{
						setPresentsDefaultValue(false);
						fireValueChanged(FieldEditor.VALUE, oldValue, value);
					}
				} // modifyText()
			});
		}
		return cboList;
	}
	
	private Control _getLabelControl(Composite parent)
	{
		if( !supportsFlagMode ) return getLabelControl(parent);
		
		if (chkLabel == null)
		{
			chkLabel = new Button(parent, SWT.CHECK);			
			chkLabel.setFont(parent.getFont());
			String text = getLabelText();
			if (text != null) {
				chkLabel.setText(text);
			}	
			
			chkLabel.addSelectionListener(new SelectionAdapter() {	
				@Override
				public void widgetSelected(SelectionEvent e) {	
					
					cboList.setEnabled(chkLabel.getSelection());
					String oldValue = value;
					if( chkLabel.getSelection() ) {
						String name = cboList.getText();
						value = getValueForName(name);
					}
					else value = STR_EMPTY;
					boolean hasChanged = oldValue == null ? oldValue != value
							: !oldValue.equals(value);
					
					if ( hasChanged )
					{
						setPresentsDefaultValue(false);
						fireValueChanged(FieldEditor.VALUE, oldValue, value);
					}
				}
			});
			
			chkLabel.addDisposeListener(new DisposeListener()
			{
				public void widgetDisposed(DisposeEvent event)
				{
					// Clearing the field lets a later call create a new check box after this one
					// is disposed.
					chkLabel = null;
				}
			});
		}
		else
		{
			checkParent(chkLabel, parent);
		}

		return chkLabel;	
	}
	
	private Control _getLabelControl()
	{
		if( !supportsFlagMode ) return getLabelControl();
		else return chkLabel;
	}
	
	private String getValueForName(String name)
	{
		// A known name maps straight to its value. An unknown name gives an empty value, unless
		// flag mode is on and the box is ticked, in which case it is composed with the command;
		// for example, command --opt and typed text x give --opt=x.
		String value = namesToValues.get(name);
		if( value == null ) {
			value = STR_EMPTY;
			if( supportsFlagMode && chkLabel.getSelection())
				value = composeCommand(command, name);
		}
		return value;
	}
	
	private void updateComboForValue(String value)
	{
		// A blank value clears the combo text.
		if( value == null || value.trim().length() == 0 ) {
			cboList.setText(STR_EMPTY);
			return;
		}
		
		for (Map.Entry<String, String> e : namesToValues.entrySet() ) {
			if (value.equals(e.getValue())) {
				cboList.setText(e.getKey());
				return;
			}
		}
		
		// Value is freeform - update name without the command, if any
		if( value.startsWith(command) ) {
			// For example, command --opt and value --opt=x leave =x here, and the next step strips
			// the = to show x.
			value = value.substring(command.length());
			if( value.startsWith("=") ) //$NON-NLS-1$
				value = value.substring(1);
		}
		cboList.setText(value);
	}
	
	@Override
	public void setEnabled(boolean enabled, Composite parent)
	{
		// In flag mode the check box is the label, and the combo also needs the box checked.
		_getLabelControl(parent).setEnabled(enabled);
		getComboBoxControl(parent).setEnabled(enabled && (!supportsFlagMode || chkLabel.getSelection()));
	}
	
	// Utilities *******************************************************************************************
	
	private boolean parseMetaData( String metaData )
	{
		if( metaData == null )
			return false;

		// The metadata holds name=value; pairs, for example
		// "command=-O;values={1,2};supportsFlagMode=true;".
		command = extractStringArg( metaData, "command" ); //$NON-NLS-1$
		isEditable = extractBooleanArg( metaData, "isEditable" ); //$NON-NLS-1$
		supportsFlagMode = extractBooleanArg( metaData, "supportsFlagMode" ); //$NON-NLS-1$
		namesToValues.putAll( extractMapArg( metaData, "values", command )); //$NON-NLS-1$
		
		return true;
	}

	
	private static String extractStringArg( String metaData, String argName ) {
    	// The name is matched at its first occurrence anywhere in the string, and the value runs
    	// from the next = up to the next ;. A missing = or ; gives null.
    	int i = metaData.indexOf(argName);
    	if( i == -1 ) return null;
    	int start = metaData.indexOf('=', i);
    	if( start == -1 ) return null;
    	int end = metaData.indexOf(';', start);
    	if( end <= start ) return null;
    	return metaData.substring(start+1, end);    	
    }
	
	private static boolean extractBooleanArg( String metaData, String argName ) {
		String stringArg = extractStringArg( metaData, argName );
		// parseBoolean yields false for null and for any text other than "true", ignoring case.
		return Boolean.parseBoolean(stringArg);
	}
	
	private static Map<String, String> extractMapArg( String metaData, String argName, String command )
	{
		Map<String, String> arg = new LinkedHashMap<String, String>();
		String stringArg = extractStringArg( metaData, argName );
		
		if( stringArg == null ) return arg;
			
		stringArg = stringArg.trim();
		// The braces are optional, and tokens are split on commas without trimming. For example,
		// {1,2} with command -O yields 1 mapped to -O1 and 2 mapped to -O2.
		if( stringArg.startsWith("{") ) //$NON-NLS-1$
			stringArg = stringArg.substring(1);
		if( stringArg.endsWith("}") ) //$NON-NLS-1$
			stringArg = stringArg.substring(0, stringArg.length()-1);
		
		for( String token : stringArg.split(",") ) { //$NON-NLS-1$
			String value = composeCommand(command, token);
			arg.put(token, value);
		}
		return arg;
	}
	
	private static String composeCommand( String command, String parameter ) {
		// An empty or blank parameter yields the bare command, so an empty token maps to the plain
		// flag.
		if( parameter == null || parameter.trim().length() == 0 )
			return command;
		
		// Long options get an = separator, so --opt with x gives --opt=x, while short options are
		// joined directly, so -O with 2 gives -O2.
		if( command.startsWith("--") ) //$NON-NLS-1$
			command = command + '=';
		
		return command + parameter;
	}

}
