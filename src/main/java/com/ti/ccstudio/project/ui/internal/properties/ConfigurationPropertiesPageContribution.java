/*
 * Adds a device selector to a configuration properties page and, once a device is known, a project
 * settings selector for that device, then forwards lifecycle, change, message and save calls to
 * both. Callers are expected to run init or initWithDefaults first, because they create the
 * selectors, then contributeControls to build the widgets, then initializeControls. When
 * handleChange finds that the selected device has changed, the settings selector is replaced by
 * one built with defaults and only the device-specific widget area is rebuilt. getUserData turns
 * the current selections into the argument map used by the initializer commands.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.ui.internal.widgets.AbstractSettingsSelector;
import com.ti.ccstudio.project.ui.internal.widgets.DeviceSelector;
import com.ti.ccstudio.project.ui.internal.widgets.ProjectModificationSettingsSelector;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.initializer.CTIInitializerCommand;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPageViewer;
import com.ti.common.project.ui.internal.properties.IConfigurationPropertiesPageContribution;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ConfigurationPropertiesPageContribution
	implements IConfigurationPropertiesPageContribution
{
	/**
	 * The viewer that this contribution is added to.
	 */
	private ConfigurationPropertiesPageViewer viewer;

	/**
	 * The configuration that is currently displayed.
	 */
	private IConfiguration displayedConfiguration;

	/**
	 * The device that the settings selector is currently being displayed for.
	 */
	private Device currentDevice;
	
	/**
	 * The area into which content offered by this contribution is placed.
	 */
	private Composite contributedArea;

	/**
	 * The area into which content that depends on a selected device is placed.
	 */
	private Composite deviceSpecificArea;

	/**
	 * The device selector.
	 */
	private DeviceSelector deviceSelector;

	/**
	 * The settings selector for the selected device.
	 */
	private ProjectModificationSettingsSelector projectSettingsSelector;
	
	/**
	 * A flag indicating whether the page has already been loaded.
	 */
	private boolean isInitialized;
	
	/**
	 * Whether the project's target configuration differs from the current settings of the page controls.
	 */
	private boolean isDirty;

	/**
	 * Indicates that the page should be marked dirty once its controls are initialized.
	 */
	private boolean isDirty_pending;
	

	/**
	 * Builds the selectors from the configuration's existing settings; the settings selector
	 * exists only when the device selector reports a device, so every later method treats a null
	 * projectSettingsSelector as "no device".
	 */
	public void init(ConfigurationPropertiesPage page, IConfiguration configuration)
	{
		viewer = page.getViewer();
		displayedConfiguration = configuration;

		deviceSelector = new DeviceSelector(viewer);
		currentDevice = deviceSelector.init(configuration);

		if (currentDevice != null)
		{
			projectSettingsSelector = new ProjectModificationSettingsSelector(viewer, currentDevice);
			projectSettingsSelector.init(configuration);
		}
	}

	/**
	 * Same steps as init, but both selectors take default values, which makes the page differ from
	 * the stored configuration.
	 */
	public void initWithDefaults(ConfigurationPropertiesPage page, IConfiguration configuration)
	{
		viewer = page.getViewer();
		displayedConfiguration = configuration;

		deviceSelector = new DeviceSelector(viewer);
		currentDevice = deviceSelector.initWithDefaults(configuration);

		if (currentDevice != null)
		{
			projectSettingsSelector = new ProjectModificationSettingsSelector(viewer, currentDevice);
			projectSettingsSelector.initWithDefaults(configuration);
		}

		// Controls are not initialized yet, so setIsDirty would drop the mark now;
		// initializeControls applies it later.
		isDirty_pending = true;
	}

	/**
	 * Initial values are forgotten before the selectors are disposed; disposing contributedArea
	 * also disposes deviceSpecificArea, since SWT disposes a composite's children with it.
	 */
	public void dispose()
	{
		forgetInitialValues();

		deviceSelector.dispose();
		if (projectSettingsSelector != null)
			projectSettingsSelector.dispose();

		if (contributedArea != null)
		{
			contributedArea.dispose();
			contributedArea = null;
		}
	}

	/**
	 * Forgets original settings so that changes can be detected.
	 */
	private void forgetInitialValues()
	{
		forgetInitialValues_deviceSpecific();
		forgetInitialValues_toolChainSpecific();
	}

	public void forgetInitialValues_deviceSpecific()
	{
		deviceSelector.forgetInitialValues_deviceSpecific();
		if (projectSettingsSelector != null)
			projectSettingsSelector.forgetInitialValues_deviceSpecific();
	}

	public void forgetInitialValues_toolChainSpecific()
	{
		deviceSelector.forgetInitialValues_toolChainSpecific();
		if (projectSettingsSelector != null)
			projectSettingsSelector.forgetInitialValues_toolChainSpecific();
	}

	/**
	 * Relies on init having created deviceSelector, and on the parent using a GridLayout because
	 * of the cast below.
	 */
	public void contributeControls(Composite parent)
	{
		contributedArea = new Composite(parent, SWT.NONE);
		GridData gdContributedArea = new GridData(SWT.FILL, SWT.TOP, true, false);
		// Spans the full parent row, e.g. a parent grid with 3 columns gives a horizontalSpan of
		// 3.
		gdContributedArea.horizontalSpan = ((GridLayout)parent.getLayout()).numColumns;
		contributedArea.setLayoutData(gdContributedArea);
		GridLayout glContributedData = new GridLayout();
		glContributedData.verticalSpacing = 0;
		glContributedData.marginWidth = 0;
		glContributedData.marginHeight = 0;
		contributedArea.setLayout(glContributedData);

		{
			Composite cmpDeviceSelector = new Composite(contributedArea, SWT.NONE);
			cmpDeviceSelector.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			cmpDeviceSelector.setLayout(new GridLayout());
			deviceSelector.createControls(cmpDeviceSelector);
		}

		// Kept separate so handleChange can rebuild only this part when the device changes.
		contributeDeviceSpecificControls();
	}

	/**
	 * Adds controls specific to the currently selected device.
	 */
	private void contributeDeviceSpecificControls()
	{
		// Removes the previous area first, so repeated calls after device changes never stack
		// composites.
		if (deviceSpecificArea != null)
		{
			deviceSpecificArea.dispose();
			deviceSpecificArea = null;
		}

		// With no device, only the device selector remains on the page.
		if (currentDevice == null)
			return;

		deviceSpecificArea = new Composite(contributedArea, SWT.NONE);
		deviceSpecificArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout glDeviceSpecificArea = new GridLayout();
		glDeviceSpecificArea.marginWidth = 0;
		glDeviceSpecificArea.marginHeight = 0;
		deviceSpecificArea.setLayout(glDeviceSpecificArea);

		if (projectSettingsSelector != null)
			projectSettingsSelector.createControls(deviceSpecificArea);

		// Runs even when there is no settings selector, so the device selector's columns still get
		// aligned.
		AbstractSettingsSelector.alignGridColumns(deviceSelector, projectSettingsSelector);
	}

	/**
	 * isInitialized must be set before the pending dirty mark is applied, because setIsDirty
	 * ignores calls until then.
	 */
	public void initializeControls()
	{
		deviceSelector.initializeControls();
		if (projectSettingsSelector != null)
			projectSettingsSelector.initializeControls();

		isInitialized = true;
		if (isDirty_pending)
		{
			isDirty_pending = false;
			setIsDirty();
		}
	}
	
	public void setVisible(boolean visible)
	{
		if (visible)
		{	// this contribution was just made visible; forget the initial values
			forgetInitialValues();
		}
	}
	
	/**
	 * Marks the page as dirty.
	 */
	private void setIsDirty()
	{
		// Calls made before the controls are initialized are ignored; initWithDefaults relies on
		// isDirty_pending instead.
		if (!isInitialized)
			return;
		
		isDirty = true;
	}
	
	/**
	 * Returns whether the selector contributed by this contribution differs
	 * from the configuration that it is displaying the settings of.
	 */
	private boolean isDirty()
	{
		// The page is dirty if it was marked dirty or if either selector reports a change.
		if (isDirty || deviceSelector.isDirty())
			return true;
		if (projectSettingsSelector != null)
		{
			if (projectSettingsSelector.isDirty())
				return true;
		}
		return false;
	}

	/**
	 * Returns null until contributeControls has built the area; a device selector message takes
	 * priority over the settings selector's, and the first non-null one is returned.
	 */
	public String getErrorMessage()
	{
		if (contributedArea == null)
			return null;
		
		String msg = deviceSelector.getErrorMessage();
		if (msg != null)
			return msg;
		
		if (projectSettingsSelector != null)
		{
			msg = projectSettingsSelector.getErrorMessage();
			if (msg != null)
				return msg;
		}
		
		return null;
	}

	/**
	 * Same order and priority as getErrorMessage.
	 */
	public String getWarningMessage()
	{
		if (contributedArea == null)
			return null;
		
		String msg = deviceSelector.getWarningMessage();
		if (msg != null)
			return msg;

		if (projectSettingsSelector != null)
		{
			msg = projectSettingsSelector.getWarningMessage();
			if (msg != null)
				return msg;
		}

		return null;
	}
	
	/**
	 * Same order and priority as getErrorMessage.
	 */
	public String getInfoMessage()
	{
		if (contributedArea == null)
			return null;
		
		String msg = deviceSelector.getInfoMessage();
		if (msg != null)
			return msg;

		if (projectSettingsSelector != null)
		{
			msg = projectSettingsSelector.getInfoMessage();
			if (msg != null)
				return msg;
		}

		return null;
	}

	/**
	 * Returns null when no device is selected; otherwise packs output type, device and codegen
	 * version into a new argument map, and the two null slots are left unset.
	 */
	public Map<String, Object> getUserData()
	{
		if (projectSettingsSelector == null)
			return null;
		
		SystemSetupReader.Cpu deviceCore = deviceSelector.getSelectedDeviceCore();
		SystemSetupWriter.SetupItem connection = deviceSelector.getSelectedConnection();
		OutputTypeReference outputType = projectSettingsSelector.getSelectedOutputType();
		Version codegenToolVersion = projectSettingsSelector.getSelectedCodegenVersion();

		// create arguments data collection for this configuration's command
		Map<String, Object> args = CCSInitializerCommand.createArguments(outputType, currentDevice, null, codegenToolVersion, null);

		// Device core and connection are added only when the device selector has one selected.
		if (deviceCore != null)
			CCSInitializerCommand.setDeviceCore(deviceCore, args);

		if (connection != null)
			CCSInitializerCommand.setConnection(connection, args);

		// Endianness and output format are added only when the viewer shows compile capabilities,
		// and the linker command file and runtime library only when it shows link capabilities.
		if (viewer.showingCompileCapabilities())
		{
			CTIInitializerCommand.setEndianness(projectSettingsSelector.getSelectedEndianness(), args);
			CTIInitializerCommand.setOutputFormat(projectSettingsSelector.getSelectedOutputFormat(), args);
		}

		if (viewer.showingLinkCapabilities())
		{
			CCSInitializerCommand.setLinkerCommandFile(projectSettingsSelector.getSelectedLinkerCommandFile(), args);
			CCSInitializerCommand.setRuntimeSupportLibrary(projectSettingsSelector.getSelectedRuntimeSupportLibrary(), args);
		}

		return args;
	}

	public boolean areAllModificationsTrivial()
	{
		// Any change at all counts as non-trivial, so only an unchanged page is reported as
		// trivial.
		if (!isDirty())
			return true;
		
		return false;
	}

	/**
	 * Nothing is ever saved on this path; changes go through saveCustomModifications or
	 * getUserData.
	 */
	public boolean saveTrivialModifications()
	{
		return false;
	}

	public void saveCustomModifications()
	{
		// only the device selector saves custom modifications
		deviceSelector.saveCustomModifications();
	}

	/**
	 * The device selector handles the property first, so the device comparison below sees its
	 * updated selection.
	 */
	public void handleChange(String property)
	{
		deviceSelector.handleChange(property);
		Device newDevice = deviceSelector.getSelectedDevice();
		// Devices are compared by reference; a different instance is treated as a device change.
		if (newDevice != currentDevice)
		{
			currentDevice = newDevice;
			if (projectSettingsSelector != null)
			{
				projectSettingsSelector.dispose();
				projectSettingsSelector = null;
			}
			if (currentDevice != null)
			{
				projectSettingsSelector = new ProjectModificationSettingsSelector(viewer, currentDevice);
				// The new selector starts from defaults for the displayed configuration rather
				// than its stored settings.
				projectSettingsSelector.initWithDefaults(displayedConfiguration);
			}
			contributeDeviceSpecificControls();
			// Before the page is initialized, initializeControls will initialize the new
			// selector's controls itself.
			if (isInitialized && projectSettingsSelector != null)
				projectSettingsSelector.initializeControls();

			// Repacks because the device-specific controls were replaced and the area's size can
			// change.
			CommonUIUtil.repack(contributedArea);
		}
		else
		{
			// The device is unchanged, so the property only concerns the existing settings
			// selector.
			if (projectSettingsSelector != null)
				projectSettingsSelector.handleChange(property);
		}
	}

	/**
	 * Side effects go to both selectors, device selector first.
	 */
	public void handleSideEffect(String sideEffect, Object... args)
	{
		deviceSelector.handleSideEffect(sideEffect, args);
		if (projectSettingsSelector != null)
			projectSettingsSelector.handleSideEffect(sideEffect, args);
	}

	/**
	 * Reads the live selection from the selector, which can differ from currentDevice until
	 * handleChange has run.
	 */
	public Device getSelectedDevice()
	{
		return deviceSelector.getSelectedDevice();
	}
}
