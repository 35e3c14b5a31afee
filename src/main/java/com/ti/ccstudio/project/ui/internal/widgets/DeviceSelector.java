package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.IProjectUIDelegate;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;
import com.ti.common.ui.util.CommonUIUtil;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * The UI controls to select a device, device core and connection used by a {@link IConfiguration
 * configuration}.
 */
public class DeviceSelector extends AbstractModificationSettingsSelector {

	/**
	 * Property indicating a change to the device filter selection.
	 */
	private static final String PROP__DEVICE_FILTER = "DEVICE_FILTER"; //$NON-NLS-1$

	/**
	 * Property indicating a change to the device selection.
	 */
	private static final String PROP__DEVICE = "DEVICE"; //$NON-NLS-1$

	/**
	 * Property indicating a change to the device core selection.
	 */
	private static final String PROP__DEVICE_CORE = "DEVICE_CORE"; //$NON-NLS-1$

	/**
	 * Property indicating a change to the connection selection.
	 */
	private static final String PROP__CONNECTION = "CONNECTION"; //$NON-NLS-1$

	/**
	 * Property indicating a change to the the auto generate target configuration selection.
	 */
	private static final String PROP__AUTOGEN_TARGET_CONFIGURATION = "AUTOGEN_TARGET_CONFIGURATION"; //$NON-NLS-1$

	/**
	 * Dummy property to use to initialize this class.
	 */
	private static final String PROP__INITIALIZE_ME = "INIT_" + DeviceSelector.class.getSimpleName(); //$NON-NLS-1$

	/**
	 * Widget data key indicating whether this control should display its drop list at the
	 * appropriate time.
	 *
	 * @see #cboDevice
	 */
	private static final String DATA__SHOW_LIST = "SHOW_LIST"; //$NON-NLS-1$

	/**
	 * The ISA family of the configuration.
	 *
	 * @see #initWithDefaults(IConfiguration)
	 */
	private ISAFamily fixedFamily;

	/**
	 * The initial device as defined by the configuration.
	 *
	 * @see #initWithDefaults(IConfiguration)
	 * @see #cboDevice
	 */
	private Device initialDevice;

	/**
	 * The initial device subfamily core used for the device as defined by the configuration.
	 *
	 * @see #init(IConfiguration)
	 * @see #cboDeviceCore
	 */
	private SystemSetupReader.Cpu initialDeviceCore;

	/**
	 * The initial connection as defined by the configuration's project.
	 *
	 * @see #init(IConfiguration)
	 * @see #cboConnection
	 */
	private SystemSetupWriter.SetupItem initialConnection;

	/**
	 * Non-null if the device ID associated with the configuration is not a recognized device.
	 *
	 * @see #init(IConfiguration)
	 */
	private String unrecognizedDeviceId;

	private Group clientArea;

	private Label lblDevice;
	private CommonUIUtil.XCombo cboDeviceFamily;
	private CommonUIUtil.XCombo cboDeviceFilter;
	private CommonUIUtil.XCombo cboDevice;
	private CommonUIUtil.XCombo cboDeviceCore;
	private Label lblConnection;
	private CommonUIUtil.XCombo cboConnection;
	private Button chkAutoGenerateTargetConfiguration;
	private Button btnTestConnection;

	/**
	 * These controls are shown or hidden together when the output type lacks debug capability.
	 * Every one of them must carry GridData, because updateConnection casts its layout data.
	 */
	private final Set<Control> connectionControls = new LinkedHashSet<Control>();

	/**
	 * Job used to filter devices when the device selector filter changes.
	 */
	private final FilterDevicesJob filterDevicesJob = new FilterDevicesJob();

	/**
	 * Devices that are available for this configuration.
	 */
	private Set<Device> filteredDevices;

	/**
	 * The device that was selected when the user started typing in the device filter.
	 *
	 * @see #getSelectedDevice()
	 * @see #updateDeviceCore(String)
	 */
	private Device transientDevice;

	/**
	 * Flag set to {@code true} while the user is typing in the device filter text control.
	 *
	 * @see #filterDevicesJob
	 * @see #transientDevice
	 */
	private boolean isFiltering;

	/**
	 * Flag set to {@code true} if focus events on the controls in this selector should be ignored.
	 *
	 * @see #setIgnoreFocusEvents(boolean)
	 */
	private boolean isIgnoreFocusEvents;

	/**
	 * Flag indicating whether or not the target configuration for the configuration's project is
	 * auto-generated or manually managed by the user.
	 *
	 * @see CCSProjectSettings#isTargetConfigurationManual(IProject)
	 */
	private boolean isTargetConfigurationManual;

	private int numColumns;

	private IProjectUIDelegate.IConnectionDiagnosticDelegate connectionDiagnosticDelegate;

	/**
	 * Job to filter the list of devices when the device selector filter changes.
	 *
	 * @see #filterDevicesJob
	 * @see #narrowingDown
	 */
	private class FilterDevicesJob extends Job {

		/**
		 * The device filter entered in the UI. By default, this value is "" which will result in no
		 * filter being set.
		 */
		private String filter = ""; //$NON-NLS-1$

		/**
		 * Flag indicating that the device selector text forms a sequence over time that, if taken the
		 * current value is a subset of the previous value
		 * {@code (filter.startsWith(previousFilter)}. This is useful for searching a smaller set of
		 * currently available devices instead of the much larger set of all available devices.
		 */
		private boolean narrowingDown;

		/**
		 * If a scheduled job is active or not.
		 */
		private boolean scheduled;

		/**
		 * Sole constructor with default values.
		 */
		public FilterDevicesJob() {
			super(""); //$NON-NLS-1$
		}

		/**
		 * Schedules a new job to filter the set of devices given the filter of this selector
		 *
		 * @param filter - text used given in the CCS device selector
		 */
		public void schedule(String filter) {
			if (filter.equals(this.filter)) { // do nothing if the device selector's filter hasn't changed
				return; // since the last call to schedule
			}

			// The flag and this.filter are shared with run(), which reads and clears them under
			// the same lock. narrowingDown is computed only by the first call after a run has
			// started or finished, against the filter that run last used. For example, "F28"
			// followed by "F280" and then "F2803" narrows, while "F28" followed by "F2" does not.
			synchronized (FilterDevicesJob.this) {
				if (!scheduled) {
					scheduled = true;
					narrowingDown = filter.startsWith(this.filter);
				}
				this.filter = filter; // it MUST be the final filter given after this, not just the first
			}
			// Each keystroke reschedules the same job with a 300 ms delay, so a burst of typing
			// ends in a run that reads the newest filter rather than one run per keystroke.
			schedule(300L);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			final boolean narrowingDown;
			String filter;
			Set<Device> filteredDevices = null;
			// Snapshot the request and clear scheduled in one locked step. A schedule() call that
			// arrives during this run then sets scheduled again, recomputes narrowingDown, and
			// makes the UI callback below skip its notification.
			synchronized (FilterDevicesJob.this) {
				scheduled = false;
				narrowingDown = this.narrowingDown;
				filter = this.filter;
				if (DeviceSelector.this.filteredDevices != null) {
					// A copy of the current result is taken because, when narrowing, the lookup
					// can fail and the new filter is then matched against this smaller set instead
					// of all devices. The set is still null before initializeControls has run.
					filteredDevices = new LinkedHashSet<Device>(DeviceSelector.this.filteredDevices);
				}
			}

			boolean matchingNeeded = false;
			if (narrowingDown) { // try to compute the sub-set first
				matchingNeeded = true; // but make sure we do this step later
				Set<Device> testFilteredDevices = Device.getInstances(fixedFamily, filter, true);
				if (testFilteredDevices != null) {
					filteredDevices = testFilteredDevices;
					matchingNeeded = false; // superfluous
				}
			} else {
				matchingNeeded = false; // we can compute the final answer now
				filteredDevices = Device.getInstances(fixedFamily, filter, true);
				if (filteredDevices == null) { // this happens when searching for very oddly formed filters
					filteredDevices = Device.getInstances(fixedFamily, true); // return all devices
					matchingNeeded = true;
				}
			}
			// Both lookups can return null. An empty set keeps updateDevice and the match loop
			// free of nulls.
			if (filteredDevices == null) {
				filteredDevices = Collections.emptySet();
			}

			if (matchingNeeded) {
				// Match against the full device name...
				Set<Device> newFilteredDevices = new LinkedHashSet<Device>();
				// Turn the wildcard filter into a regex: "*" becomes ".*" unless it already
				// follows a ".", and "?" becomes ".". The whole thing is wrapped so it matches
				// anywhere in the name, ignoring case. For example, "f28*x" becomes ".*f28.*x.*".
				// Other characters reach the regex unchanged.
				filter = filter.replaceAll("(?<!\\.)\\*", ".*"); //$NON-NLS-1$ //$NON-NLS-2$
				filter = filter.replaceAll("\\?", "."); //$NON-NLS-1$ //$NON-NLS-2$
				filter = ".*" + filter + ".*"; //$NON-NLS-1$ //$NON-NLS-2$
				Pattern pattern;
				try {
					pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
				} catch (PatternSyntaxException e) {
					// A filter that is no valid expression, such as "f28(", matches no device.
					pattern = Pattern.compile("(?!)"); //$NON-NLS-1$
				}
				for (Device device : filteredDevices) {
					Matcher matcher = pattern.matcher(device.getName());
					if (matcher.matches()) {
						newFilteredDevices.add(device);
					}
				}
				filteredDevices = newFilteredDevices;
			}

			// The result is published under the job's monitor, which updateDevice also locks
			// before it copies the set.
			synchronized (FilterDevicesJob.this) {
				DeviceSelector.this.filteredDevices = filteredDevices;
			}

			// Notify in the UI thread that the device filter has been changed
			final boolean narrowing = narrowingDown;
			Display.getDefault()
					.asyncExec(new Runnable() {
						@Override
						public void run() {
							// scheduled is true again only if schedule() ran after this job took
							// its snapshot. That newer run will notify with the newer result.
							if (scheduled) { // if the device filter has changed in the meantime, don't notify
								return; // and let the rerun of this job notify instead
							}
							// A filter that did not narrow the list may have dropped the items the
							// open list was showing, so the list is closed and the paint listener
							// stops reopening it.
							if (!narrowing) {
								cboDevice.setData(DATA__SHOW_LIST, false);
								cboDevice.setListVisible(false);
							}
							viewer.notifyChange(PROP__DEVICE_FILTER);
							setIsDirty();
						}
					});

			return Status.OK_STATUS;
		}
	}

	/**
	 * Creates a new instance associated with the given viewer.
	 */
	public DeviceSelector(BasePropertiesPageViewer viewer) {
		super(viewer);
	}

	@Override
	public Device init(IConfiguration configuration) {
		super.init(configuration);
		fixedFamily = ProjectCoreUtils.getISAFamily(configuration);
		initialDevice = ProjectCoreUtils.getDevice(configuration);
		initialDeviceCore = ProjectCoreUtils.getDeviceCore(configuration);
		// The connection belongs to the project, not the configuration.
		initialConnection = ProjectCoreUtils.getConnection(configuration.getOwner().getProject());
		// unrecognizedDeviceId is set only when the id does not resolve. updateDevice then lists
		// the raw id so it stays visible.
		if (initialDevice == null) {
			unrecognizedDeviceId = ProjectCoreUtils.getDeviceId(configuration);
		}
		isTargetConfigurationManual = CCSProjectSettings.isTargetConfigurationManual(configuration.getOwner()
				.getProject());
		return initialDevice;
	}

	@Override
	public Device initWithDefaults(IConfiguration configuration) {
		// Only the family and device are reset here. The core, connection and manual flag keep
		// their previous values.
		super.initWithDefaults(configuration);
		fixedFamily = ProjectCoreUtils.getISAFamily(configuration);
		initialDevice = ProjectCoreUtils.getDevice(configuration);
		if (initialDevice == null) {
			unrecognizedDeviceId = ProjectCoreUtils.getDeviceId(configuration);
		}
		return initialDevice;
	}

	@Override
	public void forgetInitialValues_deviceSpecific() {
		initialDevice = null;
		initialDeviceCore = null;
		initialConnection = null;
		unrecognizedDeviceId = null;
	}

	@Override
	public void createControls(Composite parent) {
		clientArea = new Group(parent, SWT.NONE);
		clientArea.setText(ProjectUIMessages.configurationPropertiesPageContribution_device);
		clientArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout glClientArea = new GridLayout(2, false);
		glClientArea.horizontalSpacing = 20;
		clientArea.setLayout(glClientArea);
		registerGridForColumnAlignment(clientArea);

		{ // ROW 1 - Device Family
			Label lbl = new Label(clientArea, SWT.NONE);
			lbl.setText(ProjectUIMessages.configurationPropertiesPageContribution_family);
			cboDeviceFamily = CommonUIUtil.createCombo(clientArea, SWT.BORDER | SWT.READ_ONLY);
			cboDeviceFamily.getControl()
					.setLayoutData(CommonUIUtil.createGridData(cboDeviceFamily.getControl(), true, false));
			// The family comes from the configuration and cannot be changed here.
			cboDeviceFamily.getControl()
					.setEnabled(false);
		}
		{ // ROW 2
			// Device SubFamily
			lblDevice = new Label(clientArea, SWT.NONE);
			lblDevice.setText(ProjectUIMessages.configurationPropertiesPageContribution_variant);
			// Device Filtering Box, Drop Down Box and Device Core
			Composite cmp = new Composite(clientArea, SWT.NONE);
			{
				GridLayout glCmp = new GridLayout(3, true);
				glCmp.marginHeight = 0;
				glCmp.marginWidth = 0;
				cmp.setLayout(glCmp);
				cmp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
				cboDeviceFilter = CommonUIUtil.createCombo(cmp, SWT.BORDER);
				cboDeviceFilter.getControl()
						.setLayoutData(CommonUIUtil.createGridData(cboDeviceFilter.getControl(), true, false));
				cboDeviceFilter.getControl()
						.addFocusListener(new FocusListener() {
							@Override
							public void focusGained(FocusEvent e) {
								if (isIgnoreFocusEvents) {
									return;
								}
								isFiltering = true;
								// While the filter has focus, getSelectedDevice returns this
								// device, so rebuilding the list under a new filter does not
								// change the device seen by the core and connection controls.
								transientDevice = getSelectedDevice();
								// Clear the filter text if it is 'None' the default text.
								if (ProjectCoreMessages.device_filter_none.equals(cboDeviceFilter.getText())) {
									// An empty filter text lets the user type without first
									// deleting the "None" placeholder.
									cboDeviceFilter.setText(""); //$NON-NLS-1$
								}
							}

							@Override
							public void focusLost(FocusEvent e) {
								if (isIgnoreFocusEvents) {
									return;
								}
								transientDevice = null;
								isFiltering = false;
								cboDevice.setData(DATA__SHOW_LIST, false);
								cboDevice.setListVisible(false);
								// Force the device filter to be 'None' if it is empty.
								if (cboDeviceFilter.getText()
										.trim()
										.length() == 0) {
									// An empty filter is shown as "None". The modify listener
									// treats that text as an empty filter.
									cboDeviceFilter.setText(ProjectCoreMessages.device_filter_none);
								}
								// Once filtering ends, the device actually shown in the combo
								// becomes the selection again, so the dependent controls are
								// refreshed for it.
								viewer.notifyChange(PROP__DEVICE, true, false);
							}
						});
				cboDeviceFilter.addModifyListener(new ModifyListener() {
					/**
					 * So that we can ignore events where the text is unchanged from before.
					 */
					private String text = ""; //$NON-NLS-1$

					@Override
					public void modifyText(ModifyEvent e) {
						if (isIgnoreEvents(cboDeviceFilter)) {
							return;
						}
						String newText = cboDeviceFilter.getText();
						// Treat the default text as an empty string.
						if (newText.equals(ProjectCoreMessages.device_filter_none)) {
							newText = ""; //$NON-NLS-1$
						}
						if (!newText.equals(text)) {
							text = newText;
							filterDevicesJob.schedule(text);
						}
					}
				});

				// Device Drop Down List
				cboDevice = CommonUIUtil.createCombo(cmp, SWT.BORDER | SWT.READ_ONLY);
				cboDevice.getControl()
						.setLayoutData(CommonUIUtil.createGridData(cboDevice.getControl(), true, false));
				cboDevice.addModifyListener(new ModifyListener() {

					/**
					 * So that we can ignore events where the selection is unchanged from before.
					 */
					private Device device;

					@Override
					public void modifyText(ModifyEvent e) {
						if (isIgnoreEvents(cboDevice)) {
							return;
						}
						Device newDevice = getSelectedDevice();
						if (newDevice != device) {
							boolean deviceChanged = false;
							// Devices are compared by identity. A change counts as a device change
							// only between two recognized devices after initialization, not on
							// first fill or when selecting or clearing an unrecognized entry.
							if (device != null && newDevice != null && isInitialized) {
								// The device was changed...
								deviceChanged = true;
							}
							device = newDevice;
							viewer.notifyChange(PROP__DEVICE, deviceChanged, false);
							setIsDirty();
						}
					}
				});
				cboDevice.getControl()
						.addPaintListener(new PaintListener() {

							@Override
							public void paintControl(PaintEvent e) {
								// setData(..., true) autoboxes to Boolean.TRUE, so the identity
								// check is reliable. A null or false flag never reopens the list.
								if (cboDevice.getData(DATA__SHOW_LIST) == Boolean.TRUE && !cboDevice.getListVisible()
										&& cboDevice.getItemCount() != 0) {
									// The device filter text was entered and then the focus is later returned.
									// Only when the device drop down list is not visible and there is at least
									// one item in the list should the device list be open.
									cboDevice.getControl()
											.setFocus();
								}
							}
						});

				// Device Subfamily Core
				cboDeviceCore = CommonUIUtil.createCombo(cmp, SWT.BORDER | SWT.READ_ONLY);
				cboDeviceCore.getControl()
						.setLayoutData(CommonUIUtil.createGridData(cboDeviceCore.getControl(), true, false));
				cboDeviceCore.addModifyListener(new ModifyListener() {

					/**
					 * So we can ignore events where the selection is unchanged from before.
					 */
					private SystemSetupReader.Cpu core;

					@Override
					public void modifyText(ModifyEvent e) {
						if (isIgnoreEvents(cboDeviceCore)) {
							return;
						}
						SystemSetupReader.Cpu newCore = getSelectedDeviceCore();
						if (newCore != core) {
							core = newCore;
							viewer.notifyChange(PROP__DEVICE_CORE, false, false);
							setIsDirty();
						}
					}
				});
			}

			if (ProjectCoreUtils.isSysConfigEnabledProject(displayedConfiguration.getOwner()
					.getProject())) {
				ControlDecoration decorator = new ControlDecoration(cboDevice.getControl(), SWT.LEFT);
				decorator.setImage(ProjectUIImages.getImage(ProjectUIImages.OVR__INFO));
				decorator.setDescriptionText(ProjectUIMessages.deviceSelector_msg_useSysConfigEditor);
				decorator.setMarginWidth(3);
			}
		}
		{ // ROW 3 - Connection
			lblConnection = new Label(clientArea, SWT.NONE);
			lblConnection.setText(ProjectUIMessages.configurationPropertiesPageContribution_connection);
			connectionControls.add(lblConnection);

			Composite cmp = new Composite(clientArea, SWT.NONE);
			cmp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			GridLayout glCmp = new GridLayout(2, false);
			glCmp.marginWidth = 0;
			glCmp.marginHeight = 0;
			cmp.setLayout(glCmp);
			connectionControls.add(cmp);
			{ // Connection List
				cboConnection = CommonUIUtil.createCombo(cmp, SWT.BORDER | SWT.READ_ONLY, true);
				cboConnection.getControl()
						.setLayoutData(CommonUIUtil.createGridData(cboConnection.getControl(), true, false));
				cboConnection.addModifyListener(new ModifyListener() {

					/**
					 * So we can ignore events where the connection selection is unchanged from before.
					 *
					 * @see DeviceSelector#PROP__CONNECTION
					 */
					private SystemSetupWriter.SetupItem connection;

					@Override
					public void modifyText(ModifyEvent e) {
						if (isIgnoreEvents(cboConnection)) {
							return;
						}
						SystemSetupWriter.SetupItem newConnection = getSelectedConnection();
						if (newConnection != connection) {
							connection = newConnection;
							viewer.notifyChange(PROP__CONNECTION);
							setIsDirty();
						}
					}
				});
			}

			{ // Check Connection
				btnTestConnection = new Button(cmp, SWT.PUSH);
				btnTestConnection.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnTestConnection), SWT.DEFAULT));
				btnTestConnection.addSelectionListener(new SelectionListener() {

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						widgetSelected(e);
					}

					@Override
					public void widgetSelected(SelectionEvent e) {
						connectionDiagnosticDelegate.start(getSelectedTarget(), getSelectedConnection());
					}
				});
				ControlDecoration decorator = new ControlDecoration(cboConnection.getControl(), SWT.LEFT);
				decorator.setImage(ProjectUIImages.getImage(ProjectUIImages.OVR__INFO));
				decorator.setDescriptionText(ProjectUIMessages.deviceSelector_msg_connection);
				decorator.setMarginWidth(3);
			}

		}
		{ // ROW 4
			// This empty label fills the first column so the checkbox lines up under the combos.
			connectionControls.add(new Label(clientArea, SWT.NONE));

			chkAutoGenerateTargetConfiguration = new Button(clientArea, SWT.CHECK);
			chkAutoGenerateTargetConfiguration.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			chkAutoGenerateTargetConfiguration.setText(ProjectUIMessages.configurationPropertiesPageContribution_autoGenerateTargetConfiguration);
			chkAutoGenerateTargetConfiguration.setToolTipText(ProjectUIMessages.configurationPropertiesPageContribution_autoGenerateTargetConfiguration_tooltip);
			chkAutoGenerateTargetConfiguration.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					isTargetConfigurationManual = !chkAutoGenerateTargetConfiguration.getSelection();
					viewer.notifyChange(PROP__AUTOGEN_TARGET_CONFIGURATION);
					setIsDirty();
				}
			});
			connectionControls.add(chkAutoGenerateTargetConfiguration);
		}

		// The delegate is created last. updateTestConnectionButton tolerates it being null.
		connectionDiagnosticDelegate = ProjectUIPlugin.getDefault()
				.getProjectUIDelegate()
				.createConnectionDiagnosticDelegate(clientArea.getShell());
	}

	@Override
	public void initializeControls() {
		updateDeviceFamily();
		// This sets numColumns, which updateDeviceCore uses when it hides the core combo.
		updateDeviceFilter();
		// This must be set before handleChange, because updateDevice copies this set. It also
		// serves as the base set when a later filter run falls back to matching.
		filteredDevices = Device.getInstances(fixedFamily, true);
		handleChange(PROP__INITIALIZE_ME);
		super.initializeControls();
	}

	@Override
	public void handleChange(String property) {
		// PROP__INITIALIZE_ME passes this check and the property check of every update method, so
		// one call fills all the controls. The order matters: the core, connection and test button
		// updates read the device (and then the connection) that the earlier update selected.
		boolean isRelevant = isInitialized || property.equals(PROP__INITIALIZE_ME);
		if (!isRelevant) {
			return;
		}
		updateDevice(property);
		updateDeviceCore(property);
		updateConnection(property);
		updateTestConnectionButton(property);
		super.handleChange(property);
	}

	/**
	 * Update the Device Family widget.
	 * <p>
	 * This control is not changeable and not linked to the project configurations, therefore it does
	 * not care about the property.
	 */
	private void updateDeviceFamily() {
		// This adds one item on each call, so it is meant to run once per set of controls.
		cboDeviceFamily.add(fixedFamily.getName());
		cboDeviceFamily.setText(fixedFamily.getName());
	}

	/**
	 * Updates the Device Filter widget.
	 */
	private void updateDeviceFilter() {
		startUpdate(cboDeviceFilter);
		try {
			cboDeviceFilter.removeAll();
			cboDeviceFilter.setText(""); //$NON-NLS-1$
			Set<String> deviceFilters = Device.getIndexFilters(fixedFamily);
			boolean hideControls = deviceFilters == null || deviceFilters.isEmpty()
					|| ProjectCoreUtils.isSysConfigEnabledProject(displayedConfiguration.getOwner()
							.getProject());
			if (!hideControls) {
				cboDeviceFilter.getControl()
						.setVisible(true);
				((GridData) cboDeviceFilter.getControl()
						.getLayoutData()).exclude = false;
				GridLayout layout = (GridLayout) cboDeviceFilter.getControl()
						.getParent()
						.getLayout();
				// numColumns records the column count of the device row so that updateDeviceCore
				// can drop one column when it hides the core combo. For example, with the filter
				// shown and the core hidden the row has 2 columns; with both hidden it has 1.
				numColumns = 3;
				layout.numColumns = 3;
				for (String filter : deviceFilters) {
					cboDeviceFilter.add(filter);
				}
				// The first index filter is selected, so a filter run starts at once.
				cboDeviceFilter.select(0); // select the first element
				cboDeviceFilter.setVisibleItemCount(CommonUIUtil.computeListHeight(cboDeviceFilter.getItemCount()));
			} else {
				cboDeviceFilter.getControl()
						.setVisible(false);
				((GridData) cboDeviceFilter.getControl()
						.getLayoutData()).exclude = true;
				GridLayout layout = (GridLayout) cboDeviceFilter.getControl()
						.getParent()
						.getLayout();
				numColumns = 2;
				layout.numColumns = 2;
			}

			cboDeviceFilter.getControl()
					.getParent()
					.layout();

		} finally {
			endUpdate(cboDeviceFilter);
		}
	}

	/**
	 * Update the Device widget.
	 *
	 * @see #PROP__DEVICE_FILTER
	 */
	private void updateDevice(String property) {
		if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__DEVICE_FILTER)) {
			return;
		}
		startUpdate(cboDevice);
		try {
			cboDevice.removeAll();
			cboDevice.setText(""); //$NON-NLS-1$
			Map<String, String> deviceIDsToDeviceNames = new HashMap<String, String>();
			Map<String, Set<Device>> nameCollisions = new HashMap<String, Set<Device>>();
			final Set<Device> filteredDevices;
			synchronized (filterDevicesJob) {
				// Get a copy of the set of filteredDevices so there is no modification issues and
				// to retain the order.
				filteredDevices = new LinkedHashSet<Device>(this.filteredDevices);
			}
			// The first time a name repeats, the item already added under that name is removed and
			// re-added with its ISA appended, e.g. "X [A]". That item moves to the end of the
			// list. Every later device with the same name is also qualified, so each item text
			// maps to one device through setData.
			for (Device device : filteredDevices) {
				String deviceName = device.getName();
				Set<Device> nameCollision = nameCollisions.get(deviceName);
				if (nameCollision == null) {
					nameCollisions.put(deviceName, nameCollision = new HashSet<Device>());
				} else {
					// There is a device name collision...
					// Format: DISPLAY NAME [CORE ISA]
					String fmt_collisionQualifiedName = "{0} [{1}]"; //$NON-NLS-1$
					// The set holds one device only on the second occurrence of a name, so the
					// earlier item is renamed exactly once.
					if (nameCollision.size() == 1) {
						Device nameCollisionDevice = nameCollision.iterator()
								.next();
						// 1st: Update the existing drop list item...
						cboDevice.remove(deviceName);
						deviceName = MessageFormat.format(fmt_collisionQualifiedName,
								nameCollisionDevice.getName(),
								nameCollisionDevice.getISA()
										.getName());
						cboDevice.add(deviceName);
						cboDevice.setData(deviceName, nameCollisionDevice);
						deviceIDsToDeviceNames.put(nameCollisionDevice.getId(), deviceName);
					}

					// 2nd: Apply the qualified name to the device that just
					// collided...
					deviceName = MessageFormat.format(fmt_collisionQualifiedName,
							device.getName(),
							device.getISA()
									.getName());
				}
				cboDevice.add(deviceName);
				cboDevice.setData(deviceName, device);
				deviceIDsToDeviceNames.put(device.getId(), deviceName);
				nameCollision.add(device);
			}
			// Determine what to select, if anything.
			boolean selectionMade = false;
			if (initialDevice != null) {
				String deviceNameToSelect;
				// A legacy initial device is put at the top of the list and mapped by id, so that
				// the lookup below can find it and select it.
				if (initialDevice.getType() == Device.Type.LEGACY) {
					// Add the initial legacy device to the drop list
					cboDevice.add(initialDevice.getName(), 0);
					cboDevice.setData(initialDevice.getName(), initialDevice);
					deviceIDsToDeviceNames.put(initialDevice.getId(), initialDevice.getName());
				}
				deviceNameToSelect = deviceIDsToDeviceNames.get(initialDevice.getId());
				if (deviceNameToSelect == null) {
					deviceNameToSelect = ""; //$NON-NLS-1$
				}
				cboDevice.setText(deviceNameToSelect);
				// The text stays empty when the initial device is not among the listed items. In
				// that case the default choice below is used.
				if (getText(cboDevice).length() != 0) {
					// As long as the control shows some text, a selection was made.
					selectionMade = true;
				}
			} else if (unrecognizedDeviceId != null) {
				// Add the unrecognized device to the drop list and select it.
				cboDevice.add(unrecognizedDeviceId, 1); // Insert below the 'None' option.
				cboDevice.select(1);
				selectionMade = true;
			}
			if (!selectionMade && !filteredDevices.isEmpty()) {
				Device firstDevice = filteredDevices.iterator()
						.next();
				// Index 1 is chosen only when a second item exists. Otherwise a lone custom device
				// is still selected.
				if (firstDevice.getType() == Device.Type.CUSTOM && filteredDevices.size() > 1) {
					// Select the second item because the first is a custom device
					cboDevice.select(1);
				} else {
					// Select the first item
					cboDevice.select(0);
				}
			}
			cboDevice.setVisibleItemCount(CommonUIUtil.computeListHeight(cboDevice.getItemCount())); // displays-all
			// The DATA__SHOW_LIST flag lets the paint listener reopen the list after focus
			// returns. It is cleared when the filter loses focus or is widened.
			if (isFiltering && !cboDevice.getListVisible() && cboDevice.getItemCount() > 0) {
				// The device filter text was entered so open the list over all the items.
				cboDevice.setListVisible(true);
				cboDevice.setData(DATA__SHOW_LIST, true);
			}

			if (ProjectCoreUtils.isSysConfigEnabledProject(displayedConfiguration.getOwner()
					.getProject())) {
				// SysConfig projects show the device but do not let it be changed here.
				cboDevice.getControl()
						.setEnabled(false);
			}

		} finally {
			endUpdate(cboDevice);
		}
	}

	/**
	 * Updated the Device Sub-Family Core widget.
	 *
	 * @see #PROP__DEVICE_CORE
	 */
	private void updateDeviceCore(String property) {
		if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__DEVICE)) {
			return;
		}
		Device device = getSelectedDevice();
		ICommonTypes.DeviceFamily deviceFamily = null;
		if (device != null) {
			deviceFamily = device.getISAFamily()
					.toCommonType();
		}
		// Should the controls be hidden because we don't have the required information
		// for them to make any sense?
		boolean hideControls = !CTIProjectCoreUtils.getOutputType(displayedConfiguration)
				.supportsLinkCapability()
				|| deviceFamily == ICommonTypes.DeviceFamily.MSP430 || deviceFamily == ICommonTypes.DeviceFamily.MSP432;
		// Disable the controls if they should not be used.
		boolean disableControls = device == null || !device.isReal()
				|| ((RealDevice) device).getCompatibleCores()
						.size() == 1
				|| ProjectCoreUtils.isSysConfigEnabledProject(displayedConfiguration.getOwner()
						.getProject());
		if (hideControls) {
			cboDeviceCore.getControl()
					.setVisible(false);
			((GridData) cboDeviceCore.getControl()
					.getLayoutData()).exclude = true;
			((GridLayout) cboDeviceCore.getControl()
					.getParent()
					.getLayout()).numColumns = numColumns - 1;
			lblDevice.setText(ProjectUIMessages.configurationPropertiesPageContribution_variant);
		} else {
			cboDeviceCore.getControl()
					.setVisible(true);
			((GridData) cboDeviceCore.getControl()
					.getLayoutData()).exclude = false;
			((GridLayout) cboDeviceCore.getControl()
					.getParent()
					.getLayout()).numColumns = numColumns;
			lblDevice.setText(ProjectUIMessages.configurationPropertiesPageContribution_variantAndCore);
			if (disableControls) {
				disable(cboDeviceCore);
			} else {
				enable(cboDeviceCore);
			}
		}

		startUpdate(cboDeviceCore);
		try {
			// The combo is cleared even when hidden, so that getSelectedDeviceCore finds no stale
			// core. The return inside the try still runs endUpdate.
			cboDeviceCore.removeAll();
			cboDeviceCore.setText(""); //$NON-NLS-1$
			if (hideControls) {
				return;
			}
			if (device != null && device.isReal()) {
				Set<SystemSetupReader.Cpu> availableCores = ((RealDevice) device).getCompatibleCores();
				// The "any core" item has no data attached, so selecting it makes
				// getSelectedDeviceCore return RealDevice.ANY_CORE.
				if (availableCores.size() > 1) {
					// There are multiple cores available. Add the ANY CORE option.
					cboDeviceCore.add(ProjectUIMessages.deviceSelector_anyCore);
				}
				// Add all the available cores. Even if there is only 1, it will be selected below.
				for (SystemSetupReader.Cpu core : availableCores) {
					cboDeviceCore.add(core.getDecoratedLabelText());
					// Items are keyed by their decorated label text. The initial core below is
					// selected by that same text.
					cboDeviceCore.setData(core.getDecoratedLabelText(), core);
				}
				// Determine what to select, if anything.
				boolean selectionMade = false;
				if (initialDeviceCore != null) {
					cboDeviceCore.setText(initialDeviceCore.getDecoratedLabelText());
					selectionMade = true;
				}
				if (!selectionMade && availableCores.size() == 1) {
					cboDeviceCore.select(0);
					selectionMade = true;
				}
				if (!selectionMade) {
					cboDeviceCore.setText(ProjectUIMessages.deviceSelector_anyCore);
					selectionMade = true;
				}
			} else {
				cboDeviceCore.add(ProjectUIMessages.deviceSelector_anyCore);
				cboDeviceCore.setText(ProjectUIMessages.deviceSelector_anyCore);
			}

		} finally {
			endUpdate(cboDeviceCore);
		}
	}

	/**
	 * Updates the Connection widgets.
	 *
	 * @see #PROP__CONNECTION
	 */
	private void updateConnection(String property) {
		if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__DEVICE)
				&& !property.equals(PROP__AUTOGEN_TARGET_CONFIGURATION)) {
			return;
		}
		Device device = getSelectedDevice();
		boolean hideControls = !CTIProjectCoreUtils.getOutputType(displayedConfiguration)
				.supportsDebugCapability();
		boolean disableControls = device == null || !device.isReal();
		if (hideControls) {
			for (Control c : connectionControls) {
				c.setVisible(false);
				((GridData) c.getLayoutData()).exclude = true;
			}
		} else {
			for (Control c : connectionControls) {
				c.setVisible(true);
				((GridData) c.getLayoutData()).exclude = false;
			}
			// Without a real device the checkbox is shown unchecked, but
			// isTargetConfigurationManual keeps its value and is still saved.
			if (disableControls) {
				disable(cboConnection, lblConnection, btnTestConnection, chkAutoGenerateTargetConfiguration);
				// Show the "auto generate target configuration" check box as unselected.
				// Values in the model are not affected.
				chkAutoGenerateTargetConfiguration.setSelection(false);
			} else {
				enable(cboConnection, lblConnection, btnTestConnection, chkAutoGenerateTargetConfiguration);
				chkAutoGenerateTargetConfiguration.setSelection(!isTargetConfigurationManual);
				// A manually managed target configuration leaves the checkbox enabled but locks
				// the connection choice and the test button.
				if (isTargetConfigurationManual) {
					disable(cboConnection, lblConnection, btnTestConnection);
				}
			}
		}

		startUpdate(cboConnection);
		try {
			cboConnection.removeAll();
			cboConnection.setText(""); //$NON-NLS-1$
			if (hideControls) {
				return;
			}
			if (device == null || !device.isReal()) {
				return;
			}

			Set<SystemSetupWriter.SetupItem> connections = device.getISA()
					.getSupportedConnections(((RealDevice) device).getSetupItem());

			SystemSetupWriter.SetupItem defaultValue = ((RealDevice) device).pickDefaultConnection(connections);

			cboConnection.setData(DATA__DEFAULT_VALUE, defaultValue);
			String defaultValue_displayString = null;
			if (defaultValue != null) {
				defaultValue_displayString = NLS.bind(
						ProjectUIMessages.configurationPropertiesPageContribution_connection_default_label,
						defaultValue.name);
			}
			for (SystemSetupWriter.SetupItem connection : connections) {
				String displayString = connection.name;
				if (defaultValue != null) {
					// The default connection is matched by fileName and shown with the default
					// label. Its item key is that label, not the connection name.
					if (defaultValue.fileName.equals(connection.fileName)) {
						displayString = defaultValue_displayString;
					}
				}
				cboConnection.add(displayString);
				cboConnection.setData(displayString, connection);
			}
			// Determine what to select, if anything.
			boolean selectionMade = false;
			if (initialConnection != null) {
				// The same label rule is applied so that the text set here equals an item key and
				// getSelectedConnection finds the connection.
				String initialConnection_displayString = initialConnection.name;
				if (defaultValue != null) {
					if (defaultValue.fileName.equals(initialConnection.fileName)) {
						initialConnection_displayString = defaultValue_displayString;
					}
				}
				cboConnection.setText(initialConnection_displayString);
				selectionMade = true;
			}
			// The default is filled in only while the combo is enabled. A manual target
			// configuration or a missing device leaves it empty.
			if (!selectionMade && defaultValue != null && cboConnection.getControl()
					.isEnabled()) {
				cboConnection.setText(defaultValue_displayString);
				selectionMade = true;
			}

			if (cboConnection.getControl()
					.isEnabled()) {
				// If only one connection is available, disable the Connection control.
				cboConnection.getControl()
						.setEnabled(cboConnection.getItemCount() != 1);
			}
			if (!disableControls) {
				// handleChange does not update the button for PROP__AUTOGEN_TARGET_CONFIGURATION.
				// This call keeps the button in step with the enabled state and connection set
				// above.
				updateTestConnectionButton(PROP__CONNECTION);
			}
		} finally {
			endUpdate(cboConnection);
		}
	}

	private void updateTestConnectionButton(String property) {
		if (!property.equals(PROP__INITIALIZE_ME) && !property.equals(PROP__DEVICE)
				&& !property.equals(PROP__CONNECTION)) {
			return;
		}
		// The button starts from the connection combo's enabled state. The delegate can only
		// narrow it further. Verifying is preferred over identifying, and with no delegate the
		// verify label is kept on a disabled button.
		boolean isEnabled = connectionDiagnosticDelegate != null && cboConnection.getControl()
				.isEnabled();
		String label = ProjectUIMessages.configurationPropertiesPageContribution_verifyConnection;
		if (connectionDiagnosticDelegate != null) {
			Target target = getSelectedTarget();
			SystemSetupWriter.SetupItem connection = getSelectedConnection();
			if (connectionDiagnosticDelegate.canVerifyConnections(target)) {
				isEnabled = isEnabled && connectionDiagnosticDelegate.canVerifyConnection(target, connection);
				label = ProjectUIMessages.configurationPropertiesPageContribution_verifyConnection;
			} else if (connectionDiagnosticDelegate.canIdentifyConnections(target)) {
				isEnabled = isEnabled && connectionDiagnosticDelegate.canIdentifyConnection(target, connection);
				label = ProjectUIMessages.configurationPropertiesPageContribution_identifyConnection;
			}
		}
		btnTestConnection.setEnabled(isEnabled);
		btnTestConnection.setText(label);
	}

	/**
	 * @return the target selected in this selector or {@code null}.
	 */
	public Target getSelectedTarget() {
		// Unlike getSelectedDevice, this ignores transientDevice and isInitialized and reads the
		// combo directly.
		Device selectedDevice = (Device) cboDevice.getData(getText(cboDevice));
		if (selectedDevice == null) { // there is no device selected
			return null;
		}
		return Target.getInstance(selectedDevice);
	}

	/**
	 * Save out the changed modification without setting the isDirty flag.
	 */
	public void saveCustomModifications() {
		IProject project = displayedConfiguration.getOwner()
				.getProject();
		if (!isTargetConfigurationManual) {
			// If the target configuration is generated automatically...
			Device selectedDevice = getSelectedDevice();
			SystemSetupWriter.SetupItem selectedConnection = getSelectedConnection();
			// Setting the connection also updates the target configuration so
			// the target configuration will be auto-generated based on the selected
			// device and connection
			ProjectCoreUtils.setConnection(project, selectedConnection, selectedDevice, true);
		}
		CCSProjectSettings.setIsTargetConfigurationManual(project, isTargetConfigurationManual);
	}

	@Override
	public String getErrorMessage() {
		// An empty device list is reported before the selection check.
		if (cboDevice.getItemCount() == 0) {
			return ProjectUIMessages.configurationPropertiesPageContribution_error_noDevices;
		}
		Device device = getSelectedDevice();
		// A null device here covers an unrecognized id shown in the list. Its text is named in the
		// message.
		if (device == null) {
			return NLS.bind(
					ProjectUIMessages.configurationPropertiesPageContribution_msg_deviceNotRecognized,
					cboDevice.getText());
		}
		return super.getErrorMessage();
	}

	@Override
	public boolean isComplete() {
		// if there is no valid (legal/possible) device, then we can not be complete.
		if (getSelectedDevice() == null) {
			return false;
		}
		return super.isComplete();
	}

	/**
	 * Set whether focus changes in this selector should be ignored (e.g. not update the internal
	 * state of this selector).
	 *
	 * @see #isIgnoreFocusEvents
	 */
	public void setIgnoreFocusEvents(boolean ignore) {
		isIgnoreFocusEvents = ignore;
	}

	/**
	 * @return The device that has been selected given the current state of this widget or the initial
	 *         device, or {@code null} if no device is selected.
	 */
	public Device getSelectedDevice() {
		// Before initialization the three getters return the values read from the configuration
		// instead of the widgets.
		if (!isInitialized) {
			return initialDevice;
		}
		// If no item is selected, null is returned even while filtering, because transientDevice
		// is consulted only after a selection is found.
		Device selectedDevice = (Device) cboDevice.getData(getText(cboDevice));
		if (selectedDevice == null) { // there is no device selected
			return null;
		}
		if (transientDevice != null) { // The user is filtering; keep the device selected before filtering.
			return transientDevice;
		}
		return selectedDevice;
	}

	/**
	 * @return the Device Sub-family Core that is selected or {@link RealDevice#ANY_CORE} if no
	 *         specific core is selected.
	 */
	public SystemSetupReader.Cpu getSelectedDeviceCore() {
		if (!isInitialized) {
			return initialDeviceCore;
		}
		SystemSetupReader.Cpu selectedCore = (SystemSetupReader.Cpu) this.cboDeviceCore.getData(getText(this.cboDeviceCore));
		// Any text without core data, including the "any core" item and an empty combo, yields
		// RealDevice.ANY_CORE.
		if (selectedCore == null) { // there is no core selected so return the 'any core'.
			selectedCore = RealDevice.ANY_CORE;
		}
		return selectedCore;
	}

	/**
	 * @return the connection selected in this selector or {@code null}.
	 */
	public SystemSetupWriter.SetupItem getSelectedConnection() {
		if (!isInitialized) {
			return initialConnection;
		}
		// This returns null when the combo text matches no connection item, e.g. when the combo is
		// empty or hidden.
		return (SystemSetupWriter.SetupItem) cboConnection.getData(getText(cboConnection));
	}
}
