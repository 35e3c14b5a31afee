/*
 * Lets the user pick a device target, narrowed by an optional text filter, and a connection for
 * it, then verify or identify that connection. init chooses the starting target and connection
 * from the creation command or saved dialog settings, and createControls builds the combos, so
 * init must run first. Each property name goes through handleChange to updateTarget,
 * updateConnection and updateTestConnectionButton, in that order. Typing in the filter combo
 * schedules FilterTargetsJob, which computes filteredTargets off the UI thread under the job's
 * monitor. It then posts PROP__TARGET_FILTER back on the UI thread so that updateTarget rebuilds
 * the target list.
 */
package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.IProjectUIDelegate.IConnectionDiagnosticDelegate;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class TargetSelector extends AbstractCreationSettingsSelector {
	
	/**
	 * Property names passed to notifyChange and handleChange, keys for the dialog settings
	 * (STG__), and a data key on the target combo that drives the auto pop-up.
	 */
	private static final String PROP__TARGET_FILTER = "TARGET_FILTER";
	private static final String PROP__TARGET = "TARGET";
	private static final String PROP__CONNECTION = "CONNECTION";
	private static final String PROP__INITIALIZE_ME = "INIT_TargetSelector";
	private static final String STG__TARGET = "CCS.TARGET";
	private static final String STG__CONNECTION = "CCS.CONNECTION";
	private static final String DATA__SHOW_LIST = "SHOW_LIST";

	//**************************************************************************
	// Instance Data
	//**************************************************************************

	private Target initialTarget;
	/**
	 * Connection to preselect once a target is shown; cleared by
	 * forgetInitialValues_deviceSpecific.
	 */
	private SetupItem initialConnection;
	
	private Composite clientArea;
	private CommonUIUtil.XCombo cboTargetFilter;
	private CommonUIUtil.XCombo cboTarget;
    private Label lblConnection;
    private Label lblConnectionNote;
	private CommonUIUtil.XCombo cboConnection;
	private Button btnTestConnection;

	/**
	 * Besides filtering, the job instance is the monitor that guards filteredTargets on both the
	 * UI thread and the job thread.
	 */
	private final FilterTargetsJob filterTargetsJob = new FilterTargetsJob();
	/**
	 * Written by the job thread and copied by updateTarget; initializeControls sets it to every
	 * target before the first rebuild.
	 */
	private Set<Target> filteredTargets;
	/**
	 * Null means all targets are allowed; otherwise only targets with at least one device in the
	 * command's device range, in Target.getInstances() order.
	 */
	private Set<Target> targetRange;
	/**
	 * Set while the filter combo has focus, so getSelectedTarget keeps reporting the target chosen
	 * before filtering began.
	 */
	private Target transientTarget;
	
	/**
	 * True from focusGained to focusLost of the filter combo; while set, updateTarget opens the
	 * target list after each rebuild.
	 */
	private boolean isFiltering;
	private boolean isIgnoreFocusEvents;
	/**
	 * Set from the bit with value 8 in the command's wizardFlags; createControls disables the
	 * filter and target combos when it is set.
	 */
	private boolean flag_disallowDeviceEdit; 
	private IConnectionDiagnosticDelegate connectionDiagnosticDelegate;

	//**************************************************************************
	// Public Methods
	//**************************************************************************

	public TargetSelector(BasePropertiesPageViewer viewer) {
		super(viewer);
	}
	
	@Override
	public Target init(CCSProjectCreationCommand cmd, IDialogSettings pageSettings) {
		// Returns the target to start with. When cmd is null or has a device range, pageSettings
		// is read, so it must not be null then.
		super.init(cmd, pageSettings);
		
		// Get initial values
		if (cmd != null) {
			initialTarget = Target.getInstance(cmd.device);
			initialConnection = cmd.connection;
			// Example: wizardFlags 12 gives 12 & 8 = 8, so device edits are disallowed;
			// wizardFlags 4 gives 0.
			flag_disallowDeviceEdit = ((cmd.wizardFlags & 8) != 0);
			
			// Restrict targets to the device range and restore the target
			// persisted in page settings if it is within that range
			if (cmd.deviceRange != null) {
				Set<Target> targetRange = new LinkedHashSet<Target>();
				// The labeled continue adds a target once, at its first device inside the range,
				// and skips its other devices. Example: range {D1}, T1 has {D0}, T2 has {D1, D2},
				// so targetRange is {T2}.
				targetLoop: for (Target target : Target.getInstances()) {
					for (Device device : target.getDevices()) {
						if (cmd.deviceRange.contains(device)) {
							targetRange.add(target);
							continue targetLoop;
						}
					}
				}
				this.targetRange = targetRange;
				
				// A saved target outside the range is ignored, and the command's device stays. The
				// saved connection is restored only together with an accepted saved target, which
				// keeps the pair consistent.
				Target initialTarget = Target.findInstance(pageSettings.get(STG__TARGET));
				if (initialTarget != null && targetRange.contains(initialTarget)) {
					this.initialTarget = initialTarget;
					
					SetupItem initialConnection = SystemSetupWriter.getInstance().findConnection(pageSettings.get(STG__CONNECTION));
					if (initialConnection != null) {
						this.initialConnection = initialConnection;
					}
				}
			}
		}
		// Without a command, get initial value from page settings
		else {
			initialTarget = Target.findInstance(pageSettings.get(STG__TARGET));
			initialConnection = SystemSetupWriter.getInstance().findConnection(pageSettings.get(STG__CONNECTION));
		}

		// If the initial target cannot be determined, pick the first non-custom target
		if (initialTarget == null) {
			// Can still be null if every target's first device is CUSTOM.
			initialTarget = getDefaultInitialTarget();
		}
		
		return initialTarget;
	}
	/**
	 * Judges each target by its first device only, so every target must have at least one device.
	 * Otherwise iterator().next() throws NoSuchElementException. Returns null when no target
	 * qualifies.
	 */
	private Target getDefaultInitialTarget() {
		for (Target t : Target.getInstances()) {
			if (t.getDevices().iterator().next().getType() != Device.Type.CUSTOM) {
				return t;
			}
		}
		return null;
	}
	
	@Override
	public void forgetInitialValues_deviceSpecific() {
		initialTarget = null;
		initialConnection = null;
	}
	
	@Override
	public void createControls(Composite parent) {
		// Two columns: a label, then a composite holding the filter and target combos side by
		// side. Then a label, then a composite holding the connection combo and the test button.
		clientArea = new Composite(parent, SWT.NONE);
        clientArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout glClientArea = new GridLayout(2, false);
        glClientArea.marginWidth = 0;
        glClientArea.marginHeight = 0;
		clientArea.setLayout(glClientArea);
		
        Label lbl = new Label(clientArea, SWT.NONE); // Label
        lbl.setText(ProjectUIMessages.targetSelector_target);
		
        // Device group
		Composite cmp2 = new Composite(clientArea, SWT.NONE);
		GridLayout glCmp = new GridLayout(2, true);
		glCmp.marginHeight = 0;
		glCmp.marginWidth = 0;
        cmp2.setLayout(glCmp);
        cmp2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
        cboTargetFilter = CommonUIUtil.createCombo(cmp2, SWT.BORDER);
        cboTargetFilter.getControl().setLayoutData(CommonUIUtil.createGridData(cboTargetFilter.getControl(), true, false));
        cboTargetFilter.getControl().addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            	// setIgnoreFocusEvents lets callers move focus without starting or ending a
            	// filtering session.
            	if (isIgnoreFocusEvents) {
            		return;
            	}
            	
            	// Remember when the user filtered targets so that we can auto pop-up the list
                isFiltering = true;
            	
            	// Keep current selection until the user picks another
                transientTarget = getSelectedTarget();
            	
                // The "none" placeholder is cleared so the user types into an empty field rather
                // than after the placeholder text.
                if (ProjectCoreMessages.device_filter_none.equals(cboTargetFilter.getText())) {
                    cboTargetFilter.setText("");
                }
            }
            @Override
            public void focusLost(FocusEvent e) {
            	if (isIgnoreFocusEvents) {
            		return;
            	}
            	
            	// Dropping transientTarget lets getSelectedTarget report the combo's real
            	// selection again before listeners are told about PROP__TARGET.
            	transientTarget = null;
            	
            	isFiltering = false;
            	// Clearing the flag before hiding the list stops the paint listener from pulling
            	// focus to the target combo again.
            	cboTarget.setData(DATA__SHOW_LIST, false);
                cboTarget.setListVisible(false);
                
                if (cboTargetFilter.getText().trim().length() == 0) {
                    cboTargetFilter.setText(ProjectCoreMessages.device_filter_none);
                }
                
                viewer.notifyChange(PROP__TARGET, true, false);
            }
        });
        cboTargetFilter.addModifyListener(new ModifyListener() {
        	// Last filter handed to the job. The placeholder maps to "", so restoring it on
        	// focusLost after the field was emptied does not schedule another run.
        	private String text = "";
        	@Override
        	public void modifyText(ModifyEvent e) {
        		if (isIgnoreEvents(cboTargetFilter)) return;
        		
                String newText = cboTargetFilter.getText();
                if (newText.equals(ProjectCoreMessages.device_filter_none)) newText = "";
                if (!newText.equals(text)) {
                    text = newText;
            		filterTargetsJob.schedule(text);
                }
        	}
        });
        
        cboTarget = CommonUIUtil.createCombo(cmp2, SWT.BORDER | SWT.READ_ONLY);
        cboTarget.getControl().setLayoutData(CommonUIUtil.createGridData(cboTarget.getControl(), true, false));
        cboTarget.addModifyListener(new ModifyListener() {
            // Last target reported. targetChanged is true only when switching between two
            // recognized targets after initialization. The first fill and changes to or from
            // unrecognized text report false.
            private Target target;
        	@Override
        	public void modifyText(ModifyEvent e) {
        		if (isIgnoreEvents(cboTarget)) return;
        		
        		Target newTarget = getSelectedTarget();
        		if (newTarget == target) return;

        		boolean targetChanged = false;
        		if (target != null && newTarget != null && isInitialized) {
        			targetChanged = true;
        		}
        		
        		target = newTarget;
        		viewer.notifyChange(PROP__TARGET, targetChanged, false);
        	}
        });
        cboTarget.getControl().addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
            	// While the pop-up flag is set, the list has closed and there are items, each
            	// repaint moves focus to the target combo. Focus leaving the filter combo then
            	// runs its focusLost, which clears the flag.
            	if (cboTarget.getData(DATA__SHOW_LIST) == Boolean.TRUE && !cboTarget.getListVisible() && cboTarget.getItemCount() != 0) {
                	cboTarget.getControl().setFocus();
            	}
            }
        });
        
        lblConnection = new Label(clientArea, SWT.NONE);
        lblConnection.setText(ProjectUIMessages.configurationPropertiesPageContribution_connection);
        
        Composite cmp = new Composite(clientArea, SWT.NONE);
		cmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		cmp.setLayout(gl);
		cboConnection = CommonUIUtil.createCombo(cmp, SWT.BORDER | SWT.READ_ONLY, true);
		cboConnection.getControl().setLayoutData(CommonUIUtil.createGridData(cboConnection.getControl(), true, false));
        cboConnection.addModifyListener(new ModifyListener() {
            private SetupItem connection;
        	@Override
        	public void modifyText(ModifyEvent e) {
        		if (isIgnoreEvents(cboConnection)) return;
        		
        		SetupItem newConnection = getSelectedConnection();
        		if (newConnection == connection) return;

        		connection = newConnection;
        		viewer.notifyChange(PROP__CONNECTION);
        	}
        });
        
        btnTestConnection = new Button(cmp, SWT.PUSH);
        btnTestConnection.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnTestConnection), SWT.DEFAULT));
        btnTestConnection.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // updateTestConnectionButton disables this button whenever the delegate is null,
                // so a click only happens with a delegate.
                connectionDiagnosticDelegate.start(getSelectedTarget(), getSelectedConnection());
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            	widgetSelected(e);
            }
        });

        connectionDiagnosticDelegate = ProjectUIPlugin.getDefault().getProjectUIDelegate()
                .createConnectionDiagnosticDelegate(clientArea.getShell());

		// Requires init to have run first, since the flag is set there.
		if (flag_disallowDeviceEdit) {
			cboTargetFilter.getControl().setEnabled(false);
			cboTarget.getControl().setEnabled(false);
		}
	}
	
	@Override
	public void persistPageSettings(IDialogSettings pageSettings) {
		super.persistPageSettings(pageSettings);
		
		// The target id is always written, as null when nothing is recognized, so a stale saved
		// target cannot reappear.
		String targetId = null;
		Target target = getSelectedTarget();
		if (target != null) {
			targetId = target.getId();
		}
		pageSettings.put(STG__TARGET, targetId);
		
		String connectionFileName = null;
		SetupItem connection = getSelectedConnection();
        // The connection is saved only when the user changed that combo. A connection that was
        // only picked as the default is not pinned for the next run.
        if (isUserModified(cboConnection) && connection != null) {
        	connectionFileName = connection.fileName;
        }
        pageSettings.put(STG__CONNECTION, connectionFileName);
	}
	
	@Override
	public void initializeControls() {
		// filteredTargets must be non-null before handleChange, because updateTarget copies it
		// into a new LinkedHashSet.
		updateTargetFilter();
		filteredTargets = Target.getInstances();
		handleChange(PROP__INITIALIZE_ME);
		super.initializeControls();
	}
	
	@Override
	public void handleChange(String property) {
		// PROP__INITIALIZE_ME passes this check before isInitialized is set, which allows the
		// first fill.
		boolean isRelevant = isInitialized || property.equals(PROP__INITIALIZE_ME);
		if (!isRelevant) return;
		
		// The order matters: updateConnection reads the target just selected, and the button state
		// depends on both target and connection.
		updateTarget(property);
		updateConnection(property);
		updateTestConnectionButton(property);
		
		super.handleChange(property);
	}
	
	private void updateTargetFilter() {
		startUpdate(cboTargetFilter);
		try {
	        cboTargetFilter.removeAll();
	        cboTargetFilter.setText("");
	
	        Set<String> deviceFilters = Target.getIndexFilters();
	        // The filter combo is shown only when index filters exist and the combo is enabled.
	        // Otherwise it is excluded from layout and the target combo spans both columns.
	        if (deviceFilters != null && cboTargetFilter.getControl().getEnabled()) { 
	            ((GridData) cboTargetFilter.getControl().getLayoutData()).exclude = false; 
	            ((GridData) cboTarget.getControl().getLayoutData()).horizontalSpan = 1;
	        	for (String filter : deviceFilters) {
	        		cboTargetFilter.add(filter);
	        	}
	        }
	        else {
	            ((GridData) cboTargetFilter.getControl().getLayoutData()).exclude = true;
	            ((GridData) cboTarget.getControl().getLayoutData()).horizontalSpan = 2; 
	        }
			// Needed because the exclude flag and the span changed; the parent would keep its old
			// arrangement otherwise.
			cboTargetFilter.getControl().getParent().layout();
			
	        cboTargetFilter.select(0);
	        cboTargetFilter.setVisibleItemCount(CommonUIUtil.computeListHeight(cboTargetFilter.getItemCount()));
		}
		finally {
			endUpdate(cboTargetFilter);
			// In the finally block, so an empty filter combo is hidden even if filling it failed.
			cboTargetFilter.getControl().setVisible(cboTargetFilter.getItemCount() != 0);
		}
	}
	
	private void updateTarget(String property) {
        // Rebuilds only on initialization or when a filter run finished; other properties leave
        // the target list alone.
        if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__TARGET_FILTER)) return; 

		startUpdate(cboTarget);
		try {
	        // Keeps the shown name so the previous choice survives the rebuild when no initial
	        // target applies.
	        String lastValue = (cboTarget.getItemCount() > 0) ? cboTarget.getText() : "";

	        cboTarget.removeAll();
	        cboTarget.setText("");
	
			Set<Target> filteredTargets = null; 
			// Copied under the job's monitor because the job thread may replace the set at the
			// same time.
			synchronized(filterTargetsJob) {
				filteredTargets = new LinkedHashSet<Target>(this.filteredTargets);
			}
			if (targetRange != null) {
				filteredTargets.retainAll(targetRange);
			}
			
			for (Target target : filteredTargets) {
	        	cboTarget.add(target.getName());
	        	// The display name is the data key, so getSelectedTarget maps text back to a
	        	// Target. Targets sharing a name resolve to the last one added.
	        	cboTarget.setData(target.getName(), target);
	        }
	        
			// Selection precedence: the initial target's name, then the default target, then the
			// previous text, then the first item.
			if (initialTarget != null) {
	            String deviceNameToSelect = initialTarget.getName();
	            if (deviceNameToSelect == null) {
	                deviceNameToSelect = "";
	            }
	            cboTarget.setText(deviceNameToSelect);
	
	            // Fall back to the default target if the initial one is not in the list
	            if (getText(cboTarget).isEmpty()) {
	            	// This also replaces initialTarget itself, so later rebuilds start from the
	            	// default.
	            	initialTarget = getDefaultInitialTarget();
	            	cboTarget.setText(initialTarget.getName());
	            }
			}
	        
	        if (getText(cboTarget).isEmpty() && !lastValue.isEmpty()) {
	            cboTarget.setText(lastValue);
	        }
	        
	        if (getText(cboTarget).isEmpty() && !filteredTargets.isEmpty()) {
	        	cboTarget.select(0);
	        }
	
	        cboTarget.setVisibleItemCount(CommonUIUtil.computeListHeight(cboTarget.getItemCount()));
	
	        // Auto pop-up list when filtering
	        if (isFiltering && !cboTarget.getListVisible() && cboTarget.getItemCount() > 0) {
	        	cboTarget.setListVisible(true);
	        	cboTarget.setData(DATA__SHOW_LIST, true);
	        }
		}
		finally {
			endUpdate(cboTarget);
		}
	}
	
	private void updateConnection(String property) {
        // Rebuilt only on initialization or a target change.
        if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__TARGET)) return;
        
        Target target = getSelectedTarget();
        
        // Only real targets have connections to manage; for others the combo stays empty and
        // disabled.
        boolean isTargetConfigurationManageable = target != null && target.isReal();
        if (!isTargetConfigurationManageable) {
        	disableConnectionControls();
        }
        // Enable controls
        else {
        	enableConnectionControls();
        }
        
		startUpdate(cboConnection);
		try {
	        cboConnection.removeAll();
	        cboConnection.setText("");
	    	
	        if (target != null && target.isReal()) {
	            Set<SetupItem> connections = target.getSupportedConnections();
	            SetupItem defaultValue = target.pickDefaultConnection(connections);
	            cboConnection.setData(DATA__DEFAULT_VALUE, defaultValue);
	            String defaultValue_displayString = null;
	            if (defaultValue != null) {
	                defaultValue_displayString = NLS.bind(ProjectUIMessages.configurationPropertiesPageContribution_connection_default_label, defaultValue.name);
	            }
	
	            // The first item is blank. No data is stored for it, unlike every connection
	            // entry.
	            cboConnection.add("");
	            for (SetupItem st : connections) {
	                String displayString = st.name;
	                // The default is matched by fileName, and its entry shows the decorated
	                // default label. That label is also the data key for that SetupItem.
	                if ((defaultValue != null) && defaultValue.fileName.equals(st.fileName)) {
	                	displayString = defaultValue_displayString;
	                }
	                cboConnection.add(displayString);
	                cboConnection.setData(displayString, st);
	            }
	
	            boolean selectionMade = false;
	            // A connection carried in from init or settings takes precedence over the default.
	            if (initialConnection != null) {
	                String initialConnection_displayString = initialConnection.name;
	                if ((defaultValue != null) && defaultValue.fileName.equals(initialConnection.fileName)) {
	                	initialConnection_displayString = defaultValue_displayString;
	                }
	                cboConnection.setText(initialConnection_displayString);
	                selectionMade = true;
	            }
	            
	            // The default is applied only when the combo is enabled.
	            if (!selectionMade && defaultValue != null && cboConnection.getControl().isEnabled()) {
	            	cboConnection.setText(defaultValue_displayString);
	            	selectionMade = true;
	            }
	            
	            if (cboConnection.getControl().isEnabled()) {
	                // Example: a target with no supported connections leaves just the blank item,
	                // so the count is 1 and the combo is disabled.
	                cboConnection.getControl().setEnabled(cboConnection.getItemCount() != 1);	                
	            }
	        }
		}
		finally {
			endUpdate(cboConnection);
		}
	}
	
	private void updateTestConnectionButton(String property) {
        // Reacts to initialization and to target or connection changes.
        if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__TARGET) && !property.equals(PROP__CONNECTION)) return;
        
        boolean isEnabled = false;
        String label = ProjectUIMessages.configurationPropertiesPageContribution_verifyConnection;
        if (connectionDiagnosticDelegate != null) {
            Target target = getSelectedTarget();
            SetupItem connection = getSelectedConnection();
            // Verification is preferred over identification. With no delegate, or neither
            // capability, the button is disabled and keeps the verify label.
            if (connectionDiagnosticDelegate.canVerifyConnections(target)) {
            	isEnabled = connectionDiagnosticDelegate.canVerifyConnection(target, connection);
            	label = ProjectUIMessages.configurationPropertiesPageContribution_verifyConnection;
            }
            else if(connectionDiagnosticDelegate.canIdentifyConnections(target)) {
            	isEnabled = connectionDiagnosticDelegate.canIdentifyConnection(target, connection);
            	label = ProjectUIMessages.configurationPropertiesPageContribution_identifyConnection;
            }
        }
        btnTestConnection.setEnabled(isEnabled);
        btnTestConnection.setText(label);
	}

	@Override
	public String getErrorMessage() {
		// An empty target list is reported first. Otherwise text that maps to no Target is
		// reported together with that text.
		if (cboTarget.getItemCount() == 0) {
			return ProjectUIMessages.configurationPropertiesPageContribution_error_noDevices;
		}
		else {
			// The entered target cannot be mapped to a known target
			Target target = getSelectedTarget();
			if (target == null) {
        		return NLS.bind(ProjectUIMessages.configurationPropertiesPageContribution_msg_deviceNotRecognized, cboTarget.getText());
			}
		}
		
		return super.getErrorMessage();
	}
	
	@Override
	public boolean isComplete() {
		Target target = getSelectedTarget();
		if (target == null) return false;
		
		return super.isComplete();
	}

	//**************************************************************************
	// Public Methods
	//**************************************************************************

	public boolean isFiltering() {
		return isFiltering;
	}
	
	public void setIgnoreFocusEvents(boolean ignore) {
		isIgnoreFocusEvents = ignore;
	}
	
	/**
	 * The device comes from the caller rather than from the selected target; the connection is
	 * read from the combo.
	 */
	public void captureUserInput(Device device, CCSProjectCreationCommand cmd) {
		cmd.device = device;
		cmd.connection = getSelectedConnection();
	}
	
	public Target getSelectedTarget() {
		// Before initialization the combo is not filled yet, so the value chosen in init is
		// returned.
		if (!isInitialized) {
			return initialTarget;
		}
		
		Target selectedTarget = (Target) cboTarget.getData(getText(cboTarget));
		// Text with no mapped Target yields null even while transientTarget is set. Otherwise
		// transientTarget takes precedence during a filtering session.
		if (selectedTarget == null) return null;
		
		if (transientTarget != null) {
			return transientTarget;
		}
		return selectedTarget;
	}
	
	public SetupItem getSelectedConnection() {
    	// Resolves the shown display string through the data stored by updateConnection, including
    	// the decorated default label.
    	return (SetupItem) cboConnection.getData(getText(cboConnection));
	}

	//**************************************************************************
	// Helper Methods
	//**************************************************************************
	
	private void disableConnectionControls() {
		disable(cboConnection, lblConnection, lblConnectionNote);
	}

	private void enableConnectionControls() {
	    enable(cboConnection, lblConnection, lblConnectionNote);
	}

	/**
	 * Filters targets with a 300 ms delay after each change. filter, narrowingDown and scheduled
	 * are shared with the UI thread under this job's monitor.
	 */
	private class FilterTargetsJob extends Job {
		private String filter = "";
		private boolean narrowingDown;
		private boolean scheduled;
		
		public FilterTargetsJob() {
			super("");
		}
		
		public void schedule(String filter) {
			// A repeat of the current filter schedules nothing.
			if (filter.equals(this.filter)) return;
			
			synchronized (this) {
				// narrowingDown is set only on the first call of a burst before a run. Example:
				// "ab" to "abc" narrows, while "abc" to "ab" widens.
				if (!scheduled) {
					scheduled = true;
					narrowingDown = filter.startsWith(this.filter);
				}
				this.filter = filter;
			}
			
			schedule(300);
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// The shared state and the current list are copied in one locked block, so the rest of
			// the run works on a consistent snapshot.
			boolean narrowingDown = false;
			String filter = null;
			Set<Target> filteredTargets = null;
			synchronized (this) {
				scheduled = false;
				narrowingDown = this.narrowingDown;
				filter = this.filter;
				
				if (TargetSelector.this.filteredTargets != null) {
					filteredTargets = new LinkedHashSet<>(TargetSelector.this.filteredTargets); 
				}
			}
			
			boolean matchingNeeded = false;
			
			// When narrowing, an indexed set for the filter replaces the list. Without one, the
			// current, already narrower list is matched instead of all targets.
			if (narrowingDown) {
				Set<Target> testFilteredTargets = null;
				matchingNeeded = true;
				
				// Look up the targets indexed for the filter
				testFilteredTargets = Target.getInstances(filter); 
					
				// Use the indexed targets if there are any; otherwise match the current list
				if (testFilteredTargets != null) {
					filteredTargets = testFilteredTargets;
					matchingNeeded = false;
				}
			}
			else {
				matchingNeeded = false;

				// Look up the targets indexed for the filter, or fall back to all targets
				filteredTargets = Target.getInstances(filter); 
				// When widening, a missing index entry means matching against every target.
				if (filteredTargets == null) { 
					matchingNeeded = true; 
					filteredTargets = Target.getInstances();
				}
			}
			if (filteredTargets == null) {
				filteredTargets = Collections.emptySet();
			}
		
				
			if (matchingNeeded) {
				Set<Target> newFilteredTargets = new LinkedHashSet<Target>();
				
				// Convert the wildcard filter to a Java regular expression
				filter = filter.replaceAll("(?<!\\.)\\*", ".*");	// Convert * (not preceded by .) to .*
				filter = filter.replaceAll("\\?", ".");				// Convert ? to .
				// matches() must cover the whole name, so the surrounding .* makes the filter
				// match anywhere in the name, ignoring case.
				filter = ".*" + filter + ".*"; 				// Match the whole expression
				Pattern pattern;
				try {
					pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
				} catch (PatternSyntaxException e) {
					// A filter that is no valid expression, such as "f28(", matches no target.
					pattern = Pattern.compile("(?!)"); //$NON-NLS-1$
				}
				
				for (Target target : filteredTargets) {
					Matcher matcher = pattern.matcher(target.getName());
					if (matcher.matches()) {
						newFilteredTargets.add(target);
					}
				}
				
				filteredTargets = newFilteredTargets;
			}
			
			synchronized(this) {
				// Published under the monitor that updateTarget locks when copying.
				TargetSelector.this.filteredTargets = filteredTargets;
			}
            
            final boolean f_narrowingDown = narrowingDown;
            Display.getDefault().asyncExec(new Runnable() {
            	@Override
            	public void run() {
                	// Skipped when a newer filter is already pending, so only the latest result
                	// rebuilds the list. A widened result also closes the open list first.
                	if (scheduled) return;
                	
                	if (!f_narrowingDown) {
                    	cboTarget.setData(DATA__SHOW_LIST, false);
                		cboTarget.setListVisible(false);
                	}
                    
                	viewer.notifyChange(PROP__TARGET_FILTER);
            	}
            });
			
			return Status.OK_STATUS;
		}
	}

}
