package com.ti.ccstudio.project.ui.internal.properties.device;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;
import com.ti.common.project.ui.internal.properties.IConfigurationPropertiesPageContribution;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Memory settings contribution to the configuration properties page.
 */
@SuppressWarnings("restriction")
//=========================================================================================================================
abstract class AMemorySettingsPropertiesPageContribution
		implements IConfigurationPropertiesPageContribution
{
	//== Inner Classes =================================================================================================

	protected static class MemorySegment
	{
		/**
		 * Addresses keep the device's text and are null when the device gives none. Permissions
		 * are in device order, which sets their bit positions.
		 */
		public final String id;
		public final String name;
		public final String start;
		public final String end;
		public final List<MemoryAccessPermission> permissions;

		public MemorySegment( String id, String name, String start, String end, List<MemoryAccessPermission> permissions )
		{
			this.id = id;
			this.name = name;
			this.start = start;
			this.end = end;
			this.permissions = permissions;
		}
	}

	protected static class MemoryAccessPermission
	{
		public final String name;
		/**
		 * Set from the device's default list. It is shown when no ASSERT_PUC value is defined.
		 */
		public boolean defaultAccess;

		public MemoryAccessPermission( String name )
		{
			this.name = name;
		}
	}

	//== Static fields =================================================================================================

	protected static final String PROP_SUFFIX__MEMORY_SEGMENTS = "_memorySegments"; //$NON-NLS-1$
	protected static final String PROP_SUFFIX__INFO_MEMORY_LIST = "_infoMemoryList"; //$NON-NLS-1$
	protected static final String PROP_SUFFIX__OPTIONS = "_properties"; //$NON-NLS-1$

	protected static final String OPT__ALLOW_LOCK = "lock"; //$NON-NLS-1$
	protected static final String OPT__ALLOW_ENABLE_NMI = "nmi"; //$NON-NLS-1$
	protected static final String OPT__INIT_LIBRARY = "initLib"; //$NON-NLS-1$
	protected static final String OPT__INIT_FILE = "initFile"; //$NON-NLS-1$

	protected static final String SYM_KEY__ENABLE = "ENABLE"; //$NON-NLS-1$
	protected static final String SYM_KEY__MANUAL = "MANUAL"; //$NON-NLS-1$
	protected static final String SYM_KEY__SEGMENT = "SEGMENT"; //$NON-NLS-1$
	protected static final String SYM_KEY__ASSERT_PUC = "ASSERT_PUC"; //$NON-NLS-1$
	protected static final String SYM_KEY__SEGIE = "SEGIE"; //$NON-NLS-1$
	protected static final String SYM_KEY__LOCK = "LOCK"; //$NON-NLS-1$
	protected static final String SYM_KEY__ENABLE_NMI = "ENABLE_NMI"; //$NON-NLS-1$

	/**
	 * Widget data keys set by the subclass on its controls and read here: the bound Text, the
	 * owning list, the index in that list, and the access bit.
	 */
	protected static final String DATA__BOUND_CONTROL = "BOUND_CONTROL"; //$NON-NLS-1$
	protected static final String DATA__OWNER_PROPERTY = "OWNER_PROPERTY"; //$NON-NLS-1$
	protected static final String DATA__SEGMENT_INDEX = "SEGMENT_INDEX"; //$NON-NLS-1$
	protected static final String DATA__ACCESS_RIGHT = "ACCESS_RIGHT"; //$NON-NLS-1$

	/**
	 * A segment's stored access value ORs these bits, so read, write and PUC give 1 | 2 | 8 = 11.
	 */
	protected static final int READ_ACCESS = 1 << 0;
	protected static final int WRITE_ACCESS = 1 << 1;
	protected static final int EXEC_ACCESS = 1 << 2;
	protected static final int PUC_ACCESS = 1 << 3;

	/**
	 * Modes are strings and are compared with equals.
	 */
	protected static final String MODE__AUTO = "0"; //$NON-NLS-1$
	protected static final String MODE__MANUAL = "1"; //$NON-NLS-1$

	//== Member fields =================================================================================================

	/** The parent page. */
	protected ConfigurationPropertiesPage page;

	/** The displayed configuration. */
	protected IConfiguration displayedConfiguration;

	/** The selected device. */
	protected Device device;

	/** Whether TI tool chain is being used. */
	protected boolean isUsingTIToolChain;

	/** Memory segments found on the selected device. */
	protected final List<MemorySegment> deviceMemorySegments = new LinkedList<MemorySegment>();

	/** List of information memory segments found on the selected device. */
	protected final List<MemorySegment> deviceInfoMemoryList = new LinkedList<MemorySegment>();

	/** Miscellaneous properties of the selected device. */
	protected final Map<String, String> deviceMemoryOptions = new HashMap<String, String>();

	/**
	 * Map<String, String> of supported symbol keys to the initial values of the corresponding symbols defined in the
	 * configuration. Symbols defined without a value map to {@code null}.
	 */
	protected final Map<String, String> initialSymbolKeysToValues = new HashMap<String, String>();

	// Controls

	/** Map<MemorySegment, Text[]> of memory ranges to their controls. Range is from index 0 to 1, inclusive. */
	protected final Map<MemorySegment, Text[]> memoryRangeControls = new LinkedHashMap<MemorySegment, Text[]>();

	/**
	 * Map<MemoryAccessPermission, Button> of memory access permissions to their controls. Each permission corresponds to
	 * a bit of the access value: read, write, execute and PUC.
	 */
	protected final Map<MemoryAccessPermission, Button> memoryPermissionControls = new LinkedHashMap<MemoryAccessPermission, Button>();

	private Composite parent;
	private Composite contributedArea;
	private Composite cmpNote;
	private Composite cmpAutoManualSwitch;
	private Composite cmpManualSettings;
	private Composite cmpIndependentOptions;
	private Composite cmpManualSettingsOptions;
	private Button chkEnable;
	private Button radAuto;
	private Button radManual;
	private Button chkLock;
	private Button chkEnableNmi;

	/** True if the memory settings should be configured. */
	protected boolean enableConfiguration;

	/**
	 * The setting mode. Options are {@link #MODE__AUTO} or {@link #MODE__MANUAL}.
	 */
	protected String mode;

	/** True if the configuration have been locked. */
	protected boolean lock;

	/** True if NMI (non-maskable interrupts) are enabled. */
	protected boolean enableNmi;

	/** True while the controls are being initialized. */
	protected boolean isInitializing;

	/**
	 * Becomes true once any subclass-supported property is found; controls are built only then.
	 */
	private boolean supportedDevicePropertiesFound;
	private AMemorySettingsPage injectedPage;

	/**
	 * Both are reset to 1024 on each load and may be replaced by device entries. Boundary
	 * alignment applies to each address, size alignment to end minus start.
	 */
	private long sizeAlignment;
	private long boundaryAlignment;

	//== Abstract members ==============================================================================================

	/**
	 * Get the array of strings naming the supported device properties. Devices which need to support multiple
	 * properties should provide all the associated keys.
	 * 
	 * @return A string array containing the relevant device property key names. May be empty, but not {@code null}.
	 */
	protected abstract String[] getSupportedDevicePropertyNames();

	/**
	 * Provides the map of device symbol keys to symbol names.
	 * 
	 * @return Map<String, String>; never null.
	 */
	protected abstract Map<String, String> getSupportedSymbolKeysToNames();

	/**
	 * <p>
	 * Create the injected page displayed to the user.
	 * <p>
	 * The created page need not have any controls contributed to it; such controls will be created in
	 * {@link #contributeControls(Composite)}.
	 * <p>
	 * The purpose of this method is simply to get the injected page, so that all controls can be inserted into
	 * {@code contributedArea}.
	 * 
	 * @return AMemorySettingsPage; never null.
	 */
	protected abstract AMemorySettingsPage createInjectedPage();

	/**
	 * Contribute the controls for a list of memory segments.
	 * 
	 * @param parent
	 *            - The parent into which the controls will be contributed.
	 * @param segments
	 *            - List of memory segments for which controls will be contributed.
	 */
	protected abstract void contributeMemorySegmentControls( Composite parent, List<MemorySegment> segments );

	/**
	 * <p>
	 * Contribute additional memory option controls.
	 * <p>
	 * Device-specific options are contributed on {@code manualSettingsArea}; this area is only displayed in "Manual"
	 * mode, and is hidden if it shows no options.
	 * <p>
	 * Device-independent memory options should be contributed on {@code independentSettingsArea}; these will be
	 * displayed whenever the configuration is enabled.
	 * 
	 * @param manualSettingsArea
	 *            - {@link Composite} to contribute device-specific options to.
	 * @param independentSettingsArea
	 *            - {@link Composite} to contribute device-independent options to.
	 */
	protected void contributeMemoryOptionsControls( Composite manualSettingsArea, Composite independentSettingsArea )
	{
		// Does nothing by default
	}

	/**
	 * Initialize the controls contributed via
	 * {@link #contributeMemoryOptionsControls(Composite, Composite)}.
	 */
	protected void initializeMemoryOptionsControls()
	{
		// Does nothing by default
	}

	/**
	 * <p>
	 * Save the memory options symbols. This method will be called after the permissions of segments and information
	 * memories are saved.
	 * <p>
	 * The option value string list is pre-populated with the existing values with the supported symbols removed,
	 * followed by the newly built memory settings symbols.
	 * 
	 * @param out_value
	 *            - The string list corresponding to all contents of the symbols option.
	 * @param option
	 *            - The option to store the built value into.
	 * @param tool
	 *            - The tool containing the option.
	 */
	protected void saveMemoryOptionsSymbols( List<String> out_value, IOption option, ITool tool )
	{
		// Does nothing by default
	}

	//== Controllable methods ==========================================================================================

	/**
	 * <p>
	 * Determines whether symbols and variable names corresponding to memory segments and information memories should
	 * be numbered, i.e. they are not allowed to override each other.
	 * <p>
	 * This will be checked when looking for the initial symbol names defined in {@link #initialSymbolKeysToValues}.
	 * 
	 * @return True if numbering is to be applied.
	 */
	protected boolean shouldNumberMemorySymbols()
	{
		return true;
	}

	/**
	 * Determines whether memory segment boundaries should be checked against the alignment requirements. A
	 * {@code true} value will trigger automatic boundary alignment checking and rounding.
	 * 
	 * @return True if rounding and validation should be enforced; otherwise, {@code false}.
	 */
	protected boolean shouldEnforceMemorySegmentBoundaryAlignment()
	{
		return true;
	}

	//== Standard implementation =======================================================================================

	public void init( ConfigurationPropertiesPage page, IConfiguration configuration)
	{
		this.page = page;
		this.displayedConfiguration = configuration;

		device = ProjectCoreUtils.getDevice( configuration );
		isUsingTIToolChain = ProjectCoreUtils.isUsingTIToolChain( configuration );

		loadDeviceMemoryProperties( device );

		// Set defaults

		enableConfiguration = false;
		mode = MODE__AUTO;
		lock = false;
		enableNmi = false;

		// Get initial values

		initialSymbolKeysToValues.clear();

		// The compiler's defined-symbols option supplies the initial values. A missing tool or
		// option leaves the defaults.
		ITool tool = ProjectCoreUtils.getCompilerTool( configuration.getToolChain() );
		if ( tool != null )
		{
			IOption option = ProjectCoreUtils.getDefinedSymbolsOption( tool );
			if ( option != null )
			{
				@SuppressWarnings("unchecked")
				List<String> valueList = (List<String>)option.getValue();
				for ( String value : valueList )
				{
					// The limit of 2 keeps any further '=' inside the value, so "A=B=C" gives name
					// "A" and value "B=C". A symbol without '=' yields a single element.
					String[] pair = value.split( "=", 2 ); //$NON-NLS-1$

					// Symbol-value pair

					String supportedSymbolKey = findSupportedSymbolKey( pair[0] );
					if ( supportedSymbolKey != null )
					{
						// Symbols defined without a value map to null
						initialSymbolKeysToValues.put( supportedSymbolKey, pair.length == 2 ? pair[1] : null );
					}
				}
			}
		}

		// Only the presence of these symbols matters; their values are ignored.
		if ( this.initialSymbolKeysToValues.containsKey( SYM_KEY__ENABLE ) )
		{
			this.enableConfiguration = true;
		}

		if ( this.initialSymbolKeysToValues.containsKey( SYM_KEY__MANUAL ) )
		{
			this.mode = MODE__MANUAL;
		}

		if ( this.initialSymbolKeysToValues.containsKey( SYM_KEY__LOCK ) )
		{
			this.lock = true;
		}

		if ( this.initialSymbolKeysToValues.containsKey( SYM_KEY__ENABLE_NMI ) )
		{
			this.enableNmi = true;
		}
	}

	/**
	 * Same as init, but symbols already defined are ignored, so everything starts from the
	 * defaults.
	 */
	public void initWithDefaults ( ConfigurationPropertiesPage page, IConfiguration configuration )
	{
		this.page = page;
		this.displayedConfiguration = configuration;

		this.device = ProjectCoreUtils.getDevice( configuration );
		this.isUsingTIToolChain = ProjectCoreUtils.isUsingTIToolChain( configuration );

		loadDeviceMemoryProperties( device );

		// Set defaults

		this.enableConfiguration = false;
		this.mode = MODE__AUTO;
		this.lock = false;
		this.enableNmi = false;

		// "Initial" values are the same as the defaults

		this.initialSymbolKeysToValues.clear();
	}

	/**
	 * The page is detached before it is disposed. Setting it to null prevents a second removal.
	 */
	public void dispose()
	{
		if ( this.injectedPage != null )
		{
			this.page.removeInjectedPage( this.injectedPage );
			this.injectedPage.dispose();

			this.injectedPage = null;
		}
	}

	public void forgetInitialValues_toolChainSpecific()
	{
		// Does nothing
	}

	public void forgetInitialValues_deviceSpecific()
	{
		// Does nothing
	}

	public String getErrorMessage()
	{
		if ( this.injectedPage != null )
		{
			return this.injectedPage.getErrorMessage();
		}

		return null;
	}

	public String getWarningMessage()
	{
		if ( this.injectedPage != null )
		{
			return this.injectedPage.getWarningMessage();
		}

		return null;
	}

	public String getInfoMessage()
	{
		return null;
	}

	public void contributeControls( Composite parent )
	{
		// Kept for the rebuild in updatePage.
		this.parent = parent;

		// Any earlier injected page is detached and disposed so a rebuild replaces it. Without
		// the TI tool chain or a supported property, no page is injected. injectedPage then stays
		// null, messages are null and saving is skipped.
		if ( this.injectedPage != null )
		{
			this.page.removeInjectedPage( this.injectedPage );
			this.injectedPage.dispose();
			this.injectedPage = null;
		}

		// Controls are contributed only for TI tool chain & supported devices
		if ( !this.isUsingTIToolChain || !this.supportedDevicePropertiesFound )
		{
			return;
		}

		this.injectedPage = createInjectedPage();
		this.page.addInjectedPage( this.injectedPage );
		this.contributedArea = new Composite( this.injectedPage.getControl(), SWT.NONE );

			GridLayout glContributedArea = new GridLayout();
				glContributedArea.marginWidth = 0;
				glContributedArea.marginHeight = 0;
				this.contributedArea.setLayout( glContributedArea );
				this.contributedArea.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );

			this.chkEnable = new Button( this.contributedArea, SWT.CHECK );
				this.chkEnable.setText( this.injectedPage.getLabel_Enable() );
				this.chkEnable.addSelectionListener( new SelectionListener()
				{
					public void widgetSelected( SelectionEvent e )
					{
						AMemorySettingsPropertiesPageContribution.this.enableConfiguration =
								AMemorySettingsPropertiesPageContribution.this.chkEnable.getSelection();
						updateEnablement();
					}
	
					public void widgetDefaultSelected( SelectionEvent e )
					{
						widgetSelected( e );
					}
				});

		CommonUIUtil.createSpace( this.contributedArea );

			Label spacer = new Label( this.contributedArea, SWT.SEPARATOR | SWT.HORIZONTAL );
				spacer.setLayoutData( new GridData(
						GridData.HORIZONTAL_ALIGN_FILL
						| GridData.VERTICAL_ALIGN_CENTER
						| GridData.GRAB_HORIZONTAL ) );

			String noteText = this.injectedPage.getNote();
			if ( noteText != null )
			{
				this.cmpNote = new Composite( this.contributedArea, SWT.NONE );

					GridLayout glNote = new GridLayout( 2, false );
						glNote.marginWidth = 0;
						glNote.marginHeight = 0;
						this.cmpNote.setLayout( glNote );
						this.cmpNote.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );

				CommonUIUtil.createSpace( this.cmpNote );

					Label lblNote = new Label( this.cmpNote, SWT.NONE );
						lblNote.setText( CommonUIMessages.label_note );
						lblNote.setFont( JFaceResources.getFontRegistry()
								.getBold( lblNote.getFont().getFontData()[0].getName() ) );
						lblNote.setLayoutData( new GridData( SWT.BEGINNING, SWT.TOP, false, false ) );

					Label lblNoteContent = new Label( this.cmpNote, SWT.WRAP );
						lblNoteContent.setText( noteText );
						GridData gdNoteContent = new GridData( SWT.FILL, SWT.TOP, true, false );
							gdNoteContent.widthHint = 100;
							lblNoteContent.setLayoutData( gdNoteContent );
			}

			this.cmpAutoManualSwitch = new Composite( this.contributedArea, SWT.NONE );

				GridLayout glAutoManualSwitch = new GridLayout();
					glAutoManualSwitch.marginWidth = 0;
					glAutoManualSwitch.marginHeight = 0;
					this.cmpAutoManualSwitch.setLayout( glAutoManualSwitch );
					this.cmpAutoManualSwitch.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );

			CommonUIUtil.createSpace( this.cmpAutoManualSwitch );

				this.radAuto = new Button( this.cmpAutoManualSwitch, SWT.RADIO );
					this.radAuto.setText( this.injectedPage.getLabel_ModeAuto() );
					this.radAuto.setLayoutData( new GridData() );
					this.radAuto.setSelection( true );
					this.radAuto.setToolTipText( ProjectUIMessages.aMemorySettingsPropertiesPageContribution_radAuto_tooltip );
					this.radAuto.addSelectionListener( new SelectionListener()
					{
						public void widgetSelected( SelectionEvent e )
						{
							AMemorySettingsPropertiesPageContribution.this.mode = MODE__AUTO;
							updateEnablement();
						}

						public void widgetDefaultSelected( SelectionEvent e )
						{
							widgetSelected( e );
						}
					});

				this.radManual = new Button( this.cmpAutoManualSwitch, SWT.RADIO );
					this.radManual.setText( this.injectedPage.getLabel_ModeManual() );
					this.radManual.setLayoutData( new GridData() );
					this.radManual.setSelection( false );
					this.radManual.addSelectionListener( new SelectionListener()
					{
						public void widgetSelected( SelectionEvent e )
						{
							AMemorySettingsPropertiesPageContribution.this.mode = MODE__MANUAL;
							updateEnablement();
						}
	
						public void widgetDefaultSelected( SelectionEvent e )
						{
							widgetSelected( e );
						}
					});

			this.cmpManualSettings = new Composite( this.contributedArea, SWT.NONE );

				GridLayout glManualSettings = new GridLayout();
					glManualSettings.marginWidth = 0;
					glManualSettings.marginHeight = 0;
					glManualSettings.marginLeft = 20;

					this.cmpManualSettings.setLayout( glManualSettings );
					this.cmpManualSettings.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );

					// The group is created only when segments or information memories exist. Both
					// share the group, segments first.
					if ( !this.deviceMemorySegments.isEmpty()
							|| !this.deviceInfoMemoryList.isEmpty() )
					{
						Group grpMemorySegments = new Group( this.cmpManualSettings, SWT.NONE );

						GridLayout tableCompGroupLayout = new GridLayout();
							tableCompGroupLayout.marginBottom = 5;
							grpMemorySegments.setLayout( tableCompGroupLayout );
							grpMemorySegments.setLayoutData( new GridData( GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL | GridData.FILL_VERTICAL | GridData.GRAB_VERTICAL ) );

						if ( !this.deviceMemorySegments.isEmpty() )
						{
							contributeMemorySegmentControls( grpMemorySegments, this.deviceMemorySegments );
						}
						if ( !this.deviceInfoMemoryList.isEmpty() )
						{
							contributeMemorySegmentControls( grpMemorySegments, this.deviceInfoMemoryList );
						}
					}

				this.cmpManualSettingsOptions = new Composite( this.cmpManualSettings, SWT.NONE );

					GridLayout glManualSettingsOptions = new GridLayout();
						glManualSettingsOptions.marginWidth = 0;
						glManualSettingsOptions.marginHeight = 0;

						this.cmpManualSettingsOptions.setLayout( glManualSettingsOptions );
						this.cmpManualSettingsOptions.setLayoutData( new GridData() );

					CommonUIUtil.createSpace( this.cmpManualSettingsOptions );
	
						this.chkLock = new Button( this.cmpManualSettingsOptions, SWT.CHECK );
							this.chkLock.setText( ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkLock_name );
							this.chkLock.setLayoutData( new GridData() );
							this.chkLock.addSelectionListener( new SelectionListener()
							{
								public void widgetSelected( SelectionEvent e )
								{
									AMemorySettingsPropertiesPageContribution.this.lock = AMemorySettingsPropertiesPageContribution.this.chkLock.getSelection();
								}

								public void widgetDefaultSelected( SelectionEvent e )
								{
									widgetSelected( e );
								}
							});

						this.chkEnableNmi = new Button( this.cmpManualSettingsOptions, SWT.CHECK );
							this.chkEnableNmi.setText( ProjectUIMessages.aMemorySettingsPropertiesPageContribution_chkEnableNMI_name );
							this.chkEnableNmi.setLayoutData( new GridData() );
							this.chkEnableNmi.addSelectionListener( new SelectionListener()
							{
								public void widgetSelected( SelectionEvent e )
								{
									AMemorySettingsPropertiesPageContribution.this.enableNmi = AMemorySettingsPropertiesPageContribution.this.chkEnableNmi.getSelection();
								}

								public void widgetDefaultSelected( SelectionEvent e )
								{
									widgetSelected( e );
								}
							});

			CommonUIUtil.createSpace( this.contributedArea );

			this.cmpIndependentOptions = new Composite( this.contributedArea, SWT.NONE );

				GridLayout glIndependentOptions = new GridLayout();
					glIndependentOptions.marginWidth = 0;
					glIndependentOptions.marginHeight = 0;
					this.cmpIndependentOptions.setLayout( glIndependentOptions );
					this.cmpIndependentOptions.setLayoutData( new GridData() );

			// Device-specific options go into the manual options area inside cmpManualSettings, so
			// they are enabled only in manual mode.
			contributeMemoryOptionsControls( this.cmpManualSettingsOptions, this.cmpIndependentOptions );
	}

	public final void initializeControls()
	{
		// Controls can only be initialized for TI tool chain & supported devices
		if ( !this.isUsingTIToolChain || !this.supportedDevicePropertiesFound )
		{
			return;
		}

		// This flag lets listeners tell programmatic changes from user input. The finally block
		// resets it even after an exception.
		this.isInitializing = true;
		try
		{
			// Memory properties
	
			if ( this.deviceMemorySegments.isEmpty() && this.deviceInfoMemoryList.isEmpty() )
			{
				// There are no memory segments
				this.cmpAutoManualSwitch.setVisible( false );
				( (GridData)this.cmpAutoManualSwitch.getLayoutData() ).exclude = true;
			}
	
			// Zero segments also take this branch, and then the loop does nothing. With several
			// segments, the counter advances only for segments that have range controls. This must
			// match the numbering used when saving.
			if ( this.deviceMemorySegments.size() != 1 )
			{
				int i = 1;
	
				for ( MemorySegment segment : this.deviceMemorySegments )
				{
					Text[] rangeControl = this.memoryRangeControls.get( segment );
	
					if ( rangeControl == null )
					{
						// Split segment
						continue;
					}
	
					// Get the corresponding symbol name and value - or default

					String segmentSymbolKey = SYM_KEY__SEGMENT;
					if ( shouldNumberMemorySymbols() )
					{
						segmentSymbolKey += i++;
					}
	
					// Start and boundary addresses
	
					String addressString = this.initialSymbolKeysToValues.get( segmentSymbolKey );
					if ( addressString == null )
					{
						addressString = segment.start;
					}

					// The bound control, if any, is given the same address.
					rangeControl[0].setText( addressString );
					Object boundControl = rangeControl[0].getData( DATA__BOUND_CONTROL );
					if ( boundControl instanceof Text )
					{
						( (Text)boundControl ).setText( addressString );
					}
				}
			}
			else
			{
				// A single memory segment: the symbols SEGMENT1 and SEGMENT2 contain its start and end address,
				// respectively.
	
				MemorySegment segment = this.deviceMemorySegments.get( 0 );
				// Range controls are assumed to exist for the only segment.
				Text[] rangeControl = this.memoryRangeControls.get( segment );
	
				String startAddressString = this.initialSymbolKeysToValues.get( SYM_KEY__SEGMENT + 1 );
				if ( startAddressString == null )
				{
					startAddressString = segment.start;
				}
	
				String endAddressString = this.initialSymbolKeysToValues.get( SYM_KEY__SEGMENT + 2 );
				if ( endAddressString == null )
				{
					endAddressString = segment.end;
				}
	
				rangeControl[0].setText( startAddressString );
				rangeControl[1].setText( endAddressString );
			}

			// Access values

			List<List<MemorySegment>> segmentProperties = new LinkedList<List<MemorySegment>>();
			segmentProperties.add( this.deviceMemorySegments );
			segmentProperties.add( this.deviceInfoMemoryList );

			for ( List<MemorySegment> property : segmentProperties )
			{
				if ( property.isEmpty() )
				{
					continue;
				}
	
				int segIndex = 0;
				for ( MemorySegment segment : property )
				{
					// Set the variables based on the current segment iterations

					String accessRightVariableId = SYM_KEY__ASSERT_PUC;

					// Memory segments are numbered from 1; information memories use 0
					if ( property == this.deviceMemorySegments )
					{
						accessRightVariableId += ( segIndex + 1 );
					}
					else if ( property == this.deviceInfoMemoryList )
					{
						accessRightVariableId += 0;
					}
	
					String accessValueString = this.initialSymbolKeysToValues.get( accessRightVariableId );

					int i = 0;
					for ( MemoryAccessPermission permission : segment.permissions )
					{
						boolean checked = false;
	
						if ( accessValueString == null )
						{
							// No value defined; display the default permission
							checked = permission.defaultAccess;
						}
						else
						{
							checked = false;
	
							// Get the appropriate mask value
							int accessRight = READ_ACCESS;
							// The permission's position selects its bit: first is read, second
							// write, third execute, fourth PUC, and any later one falls back to
							// read. The stored value is the decimal number written on save, so "5"
							// checks the first and third permissions (1 | 4).
							switch ( i )
							{
							case 0:
								accessRight = READ_ACCESS;
								break;
							case 1:
								accessRight = WRITE_ACCESS;
								break;
							case 2:
								accessRight = EXEC_ACCESS;
								break;
							case 3:
								accessRight = PUC_ACCESS;
								break;
							}
	
							if ( segment.permissions.size() == 1 )
							{
								// Only one supported permission, and this is the permission to assert PUC
								accessRight = PUC_ACCESS;
							}
	
							// Compare against the corresponding access values
							checked = ( ( Integer.valueOf( accessValueString ) & accessRight ) != 0 );
						}
	
						Button button = this.memoryPermissionControls.get( permission );
						if ( button != null )
						{
							button.setSelection( checked );
						}
	
						i++;
					}
	
					segIndex++;
				}
			}
	
			// Other values
	
			this.chkEnable.setSelection( this.enableConfiguration );
			this.radAuto.setSelection( this.mode.equals( MODE__AUTO ) );
			this.radManual.setSelection( this.mode.equals( MODE__MANUAL ) );
			this.chkLock.setSelection( this.lock );
			this.chkEnableNmi.setSelection( this.enableNmi );
	
			// Hidden with exclude set, so the GridLayout gives it no space. This must run before
			// the visible options are counted below.
			if ( !this.deviceMemoryOptions.containsKey( OPT__ALLOW_LOCK ) )
			{
				this.chkLock.setVisible( false );
				( (GridData)this.chkLock.getLayoutData() ).exclude = true;
			}
	
			if ( !this.deviceMemoryOptions.containsKey( OPT__ALLOW_ENABLE_NMI ) )
			{
				this.chkEnableNmi.setVisible( false );
				( (GridData)this.chkEnableNmi.getLayoutData() ).exclude = true;
			}
	
			boolean anyManualSettingsOptionsShown = false;
			// Counting happens before initializeMemoryOptionsControls, so visibility changes made
			// there are not seen here.
			for ( Control c : this.cmpManualSettingsOptions.getChildren() )
			{
				// Sub composites are not counted as shown options
				if ( ! ( c instanceof Composite )
						&& c.getVisible() )
				{
					anyManualSettingsOptionsShown = true;
					break;
				}
			}
	
			if ( !anyManualSettingsOptionsShown )
			{
				this.cmpManualSettingsOptions.setVisible( false );
				( (GridData)this.cmpManualSettingsOptions.getLayoutData() ).exclude = true;
			}

			// Descendent controls

			initializeMemoryOptionsControls();

			// Post-initialization configuration
	
			updateEnablement();
		}
		finally
		{
			this.isInitializing = false;
		}
	}

	/**
	 * Reads the checkbox and radio states rather than the fields, so it is valid only after
	 * contributeControls created them. The manual area is enabled only when configuration is
	 * enabled and the mode is manual. Independent options are enabled whenever configuration is
	 * enabled.
	 */
	protected final void updateEnablement()
	{
		boolean isConfigurationEnabled = this.chkEnable.getSelection();
		boolean isModeManual = this.radManual.getSelection();

		this.radAuto.setEnabled( isConfigurationEnabled );
		this.radManual.setEnabled( isConfigurationEnabled );

		if ( this.cmpNote != null )
		{
			CommonUIUtil.setEnabled( this.cmpNote, isConfigurationEnabled );
		}

		CommonUIUtil.setEnabled( this.cmpManualSettings, isConfigurationEnabled && isModeManual );
		CommonUIUtil.setEnabled( this.cmpIndependentOptions, isConfigurationEnabled );

		validateAddressControls();
	}

	/**
	 * Round the address in the {@link Text} specified by {@code txtBoundary} down to the boundary alignment of the
	 * device, and display it in hexadecimal.
	 * 
	 * @param txtBoundary - The {@link Text} to round.
	 */
	protected void roundToBoundary( Text txtBoundary )
	{
		// Empty or unparseable text is left as it is. Parsed text is always rewritten as uppercase
		// hex with 0x, so "4096" becomes "0x1000" even though it is already aligned.
		String currentText = txtBoundary.getText();
		if ( currentText.isEmpty() )
		{
			return;
		}

		long addressValue;
		String adjustedText = currentText;

		// Convert text & round down to the boundary
		try
		{
			addressValue = Long.decode( currentText );

			if ( shouldEnforceMemorySegmentBoundaryAlignment()
					&& addressValue % this.boundaryAlignment != 0 )
			{
				// Rounds down: with alignment 0x400, 0x1234 / 0x400 = 4.55, floor 4, result
				// 0x1000. Double arithmetic is exact only up to 2^53.
				addressValue = (long)(Math.floor( (double)addressValue / this.boundaryAlignment ) * this.boundaryAlignment);
			}

			adjustedText = "0x" + Long.toHexString( addressValue ).toUpperCase( Locale.ENGLISH ); //$NON-NLS-1$
		}
		catch ( NumberFormatException e )
		{
			// Ignore
		}

		// Setting the text only on a change avoids a modify event for identical text.
		if ( !adjustedText.equals( currentText ) )
		{
			txtBoundary.setText( adjustedText );
		}
	}

	/**
	 * Copies the text from the modified boundary {@link Text} into the bound {@link Text}, if any, and validates the
	 * address controls.
	 * 
	 * @param modifiedBoundaryControl
	 *            - The modified boundary {@link Text}.
	 */
	protected void updateAddressControls( Text modifiedBoundaryControl )
	{
		// Keeps the bound Text identical to the modified boundary before validating.
		Object boundControl = modifiedBoundaryControl.getData( DATA__BOUND_CONTROL );
		if ( boundControl instanceof Text )
		{
			( (Text)boundControl ).setText( modifiedBoundaryControl.getText() );
		}

		validateAddressControls();
	}

	/**
	 * Ranges are checked only when enabled and in manual mode. Only the first failing range
	 * reports, and validateSegmentRange sets its message. The message is cleared only when
	 * everything passes, and the page is synchronized either way.
	 */
	private void validateAddressControls()
	{
		boolean errorsExist = false;

		if ( this.chkEnable.getSelection()
				&& this.radManual.getSelection() )
		{
			// Check overall correctness

			MemorySegment previousSplitSegment = null;
			String previousStartBoundary = null;

			for ( MemorySegment segment : this.deviceMemorySegments )
			{
				// Validate segment range(s)

				Text[] rangeControl = this.memoryRangeControls.get( segment );
				if ( rangeControl == null )
				{
					// Null check as this might be the first part of a split segment
					previousStartBoundary = segment.start;
					continue;
				}

				String startBoundary = rangeControl[ 0 ].getText();
				String endBoundary = null;
				boolean validateStartBoundary = true;

				if ( rangeControl[ 1 ] != null )
				{
					// Segment is not split into separate boundaries
					endBoundary = rangeControl[ 1 ].getText();
				}
				else
				{
					// Segment is split into separate boundaries: the boundary ends the previous range
					// and starts the next one

					endBoundary = startBoundary;
					// A split boundary closes the range opened before it. Its start came from the
					// device or from the previous boundary, so start alignment is not checked
					// here.
					startBoundary = previousStartBoundary;
					validateStartBoundary = false;

					previousSplitSegment = segment;
					previousStartBoundary = endBoundary;
				}

				if ( !validateSegmentRange( startBoundary, validateStartBoundary, endBoundary, true ) )
				{
					errorsExist = true;
					break;
				}
			}

			// Finish up split segment validation if needed

			if ( !errorsExist
					&& previousSplitSegment != null )
			{
				// The last range runs from the final boundary to the device end of the last split
				// segment. That end is neither alignment- nor size-checked.
				if ( !validateSegmentRange( previousStartBoundary, true, previousSplitSegment.end, false ) )
				{
					errorsExist = true;
				}
			}
		}

		// Update page state

		if ( !errorsExist )
		{
			this.injectedPage.setErrorMessage( null );
		}

		this.injectedPage.synchronize();
	}

	/**
	 * Checks one range. Both ends are parsed with Long.decode, which accepts decimal, 0x or # hex,
	 * and leading-zero octal. The alignment of each end is checked only where requested, then the
	 * ends must be non-negative and ordered. Size alignment is checked only with the end. On
	 * failure the page error is set and false is returned. Equal ends give size 0, which passes.
	 * With a size alignment of 0x800, 0x8000..0x8400 fails because its size is 0x400.
	 */
	private boolean validateSegmentRange( String startBoundary, boolean validateStartBoundary, String endBoundary, boolean validateEndBoundary )
	{
		long startAddress = 0;
		long endAddress = 0;

		try
		{
			startAddress = Long.decode( startBoundary );

			if ( shouldEnforceMemorySegmentBoundaryAlignment()
					&& validateStartBoundary )
			{
				if ( startAddress % this.boundaryAlignment != 0 )
				{
					this.injectedPage.setErrorMessage( NLS.bind( ProjectUIMessages.aMemorySettingsPropertiesPageContribution_msg_invalidBoundaryAlignment,
							new Object[] { startBoundary, this.boundaryAlignment,
							"0x" + Long.toHexString( this.boundaryAlignment ).toUpperCase( Locale.ENGLISH ) } ) ); //$NON-NLS-1$
					return false;
				}
			}
		}
		catch ( NumberFormatException e )
		{
			this.injectedPage.setErrorMessage( NLS.bind( ProjectUIMessages.aMemorySettingsPropertiesPageContribution_msg_invalidBoundary,
					startBoundary ) );
			return false;
		}

		try
		{
			endAddress = Long.decode( endBoundary );

			if ( shouldEnforceMemorySegmentBoundaryAlignment()
					&& validateEndBoundary )
			{
				if ( endAddress % this.boundaryAlignment != 0 )
				{
					this.injectedPage.setErrorMessage( NLS.bind( ProjectUIMessages.aMemorySettingsPropertiesPageContribution_msg_invalidBoundaryAlignment,
							new Object[] { endBoundary, this.boundaryAlignment,
							"0x" + Long.toHexString( this.boundaryAlignment ).toUpperCase( Locale.ENGLISH ) } ) ); //$NON-NLS-1$
					return false;
				}
			}
		}
		catch ( NumberFormatException e )
		{
			this.injectedPage.setErrorMessage( NLS.bind( ProjectUIMessages.aMemorySettingsPropertiesPageContribution_msg_invalidBoundary,
					endBoundary ) );
			return false;
		}

		if ( startAddress < 0
				|| endAddress < 0
				|| endAddress < startAddress )
		{
			this.injectedPage.setErrorMessage( NLS.bind( ProjectUIMessages.aMemorySettingsPropertiesPageContribution_msg_invalidRange,
					startBoundary, endBoundary ) );
			return false;
		}

		long size = endAddress - startAddress;
		if ( validateEndBoundary
				&& ( size % this.sizeAlignment != 0 ) )
		{
			this.injectedPage.setErrorMessage( NLS.bind( ProjectUIMessages.aMemorySettingsPropertiesPageContribution_msg_invalidSizeAlignment,
					new Object[] { "0x" + Long.toHexString( size ).toUpperCase( Locale.ENGLISH ),//$NON-NLS-1$
					startBoundary, endBoundary, this.sizeAlignment, "0x" + Long.toHexString( this.sizeAlignment ).toUpperCase( Locale.ENGLISH ) } ) ); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	public void handleChange( String property )
	{
		ProjectAttributes context = this.page.getProjectAttributes();
		if ( context == null )
		{
			return;
		}

		// Determine whether relevant properties have changed:
		// - Device selection
		// - Tool chain selection
		boolean isRelevantChange = false;

		// Devices are compared by identity. A device change reloads its properties and clears the
		// initial symbols, so the rebuilt page shows the new device's defaults.
		Device newDevice = Device.getInstance( context.deviceId );
		if ( newDevice != this.device )
		{
			this.device = newDevice;
			isRelevantChange = true;

			loadDeviceMemoryProperties( device );
			this.initialSymbolKeysToValues.clear();
		}

		boolean newIsUsingTIToolChain = context.toolChain == ICommonTypes.ToolChain.TI;
		if ( newIsUsingTIToolChain != this.isUsingTIToolChain )
		{
			this.isUsingTIToolChain = newIsUsingTIToolChain;
			isRelevantChange = true;
		}

		if ( isRelevantChange )
		{
			updatePage();
		}
	}

	public void handleSideEffect( String sideEffect, Object... args )
	{
		// Does nothing
	}

	/**
	 * Rebuild page upon a device or tool chain change.
	 */
	protected void updatePage()
	{
		// Clean up stuff
		this.memoryRangeControls.clear();
		this.memoryPermissionControls.clear();

		// The old area is disposed so its widgets do not remain under the parent beside the
		// rebuilt ones. The control maps above were cleared for the subclass to refill them.
		if ( this.contributedArea != null )
		{
			this.contributedArea.dispose();
			this.contributedArea = null;
		}

		// Re-set content

		contributeControls( this.parent );
		initializeControls();

		// Force re-layout

		CommonUIUtil.repack( this.parent );
	}

	public boolean areAllModificationsTrivial()
	{
		// Always save modifications
		return true;
	}

	public boolean saveTrivialModifications()
	{
		return true;
	}

	public void saveCustomModifications()
	{
		// Does nothing if page has no modifications

		if ( this.injectedPage == null )
		{
			return;
		}

		// Both the compiler and the linker get the symbol list and library setting. A missing tool
		// is skipped.
		saveCustomModifications( ProjectCoreUtils.getCompilerTool( this.displayedConfiguration.getToolChain() ) );
		saveCustomModifications( ProjectCoreUtils.getLinkerTool( this.displayedConfiguration.getToolChain() ) );

		// Include or exclude initial setup file

		String initFileName = this.deviceMemoryOptions.get( OPT__INIT_FILE );
		if ( initFileName != null )
		{
			IProject project = this.displayedConfiguration.getOwner().getProject();
			IFile initFile = project.getFile( Path.fromOSString( initFileName ) );
			if ( initFile != null
					&& initFile.exists() )
			{
				// The setup file is excluded from the build whenever the configuration is disabled
				// and included otherwise. Only a file that exists in the project is touched.
				boolean isExcluded = !this.enableConfiguration;
				CTIProjectCoreUtils.excludeFromBuild( initFile, this.displayedConfiguration, isExcluded );
			}
		}
	}

	private void saveCustomModifications( ITool tool )
	{
		if ( tool == null )
		{
			return;
		}

		try
		{
			// Save memory settings symbols
	
			IOption optSymbols = ProjectCoreUtils.getDefinedSymbolsOption( tool );
			if ( optSymbols != null )
			{
				// Keep the current symbols which are not supported ones

				List<String> newValue = new LinkedList<String>();
				@SuppressWarnings("unchecked")
				List<String> valueList = (List<String>)optSymbols.getValue();
				for ( String optValue : valueList )
				{
					// Only the name before the first '=' is compared, so the split needs no limit
					// here.
					String[] pair = optValue.split( "=" ); //$NON-NLS-1$

					String supportedSymbolKey = findSupportedSymbolKey( pair[0] );
					if ( supportedSymbolKey == null )
					{
						newValue.add( optValue );
					}
				}

				// All supported symbols were dropped above, so a disabled configuration is saved
				// with none of them. The subclass hook runs only when enabled. Entries are
				// appended in this order: enable, manual, lock, NMI, segment addresses, access
				// rights, SEGIE, then the subclass symbols.
				if ( this.enableConfiguration )
				{
					newValue.add( getSupportedSymbolName( SYM_KEY__ENABLE ) );

					if ( this.mode.equals( MODE__MANUAL ) )
					{
						newValue.add( getSupportedSymbolName( SYM_KEY__MANUAL ) );

						// Lock

						if ( this.deviceMemoryOptions.containsKey( OPT__ALLOW_LOCK )
								&& this.chkLock.getSelection() )
						{
							newValue.add( getSupportedSymbolName( SYM_KEY__LOCK ) );
						}

						// Enable NMI

						if ( this.deviceMemoryOptions.containsKey( OPT__ALLOW_ENABLE_NMI )
								&& this.chkEnableNmi.getSelection() )
						{
							newValue.add( getSupportedSymbolName( SYM_KEY__ENABLE_NMI ) );
						}

						// Save segment addresses

						String baseSegmentSymbolName = getSupportedSymbolName( SYM_KEY__SEGMENT );
						if ( baseSegmentSymbolName != null )
						{
							if ( this.deviceMemorySegments.size() != 1 )
							{
								// Must number exactly as initializeControls does: segments without
								// range controls are skipped, so the Nth symbol belongs to the Nth
								// segment that has controls.
								int i = 1;
								for ( MemorySegment segment : this.deviceMemorySegments )
								{
									Text[] rangeControl = this.memoryRangeControls.get( segment );
									if ( rangeControl == null )
									{
										// A segment may have no controls; skip it
										continue;
									}

									String segmentSymbolName = baseSegmentSymbolName;
									if ( shouldNumberMemorySymbols() )
									{
										segmentSymbolName = segmentSymbolName + i++;
									}

									newValue.add( segmentSymbolName + '=' + rangeControl[0].getText() );
								}
							}
							else
							{
								// A single segment: numbered symbols 1 and 2 hold its start and end address

								MemorySegment segment = this.deviceMemorySegments.get(0);

								Text[] rangeControl = this.memoryRangeControls.get( segment );

								// With exactly one segment, symbol 1 holds the start and symbol 2
								// the end, so a start of "0x8000" is written as the base name
								// followed by "1=0x8000".
								newValue.add( baseSegmentSymbolName + 1 + '=' + rangeControl[0].getText() );
								newValue.add( baseSegmentSymbolName + 2 + '=' + rangeControl[1].getText() );
							}
						}

						// Access rights

						if ( !this.memoryPermissionControls.isEmpty() )
						{
							Integer[] memorySegAccessRights = null;
							if ( !this.deviceMemorySegments.isEmpty() )
							{
								memorySegAccessRights = new Integer[this.deviceMemorySegments.size()];
								for ( int i = 0; i < memorySegAccessRights.length; i++ )
								{
									memorySegAccessRights[i] = 0;
								}
							}
							Integer[] infoAccessRights = null;
							if ( !this.deviceInfoMemoryList.isEmpty() )
							{
								infoAccessRights = new Integer[this.deviceInfoMemoryList.size()];
								for ( int i = 0; i < infoAccessRights.length; i++ )
								{
									infoAccessRights[i] = 0;
								}
							}

							for ( Button button : this.memoryPermissionControls.values() )
							{
								if ( button.getSelection() )
								{
									// This data is set by the subclass on each permission button:
									// the access bit, the segment's index within its list, and the
									// owning list. The owning list is compared by identity.
									int right = ((Integer)button.getData( DATA__ACCESS_RIGHT )).intValue();
									int index = ((Integer)button.getData( DATA__SEGMENT_INDEX )).intValue();

									@SuppressWarnings("unchecked")
									List<MemorySegment> ownerProperty = (List<MemorySegment>)button.getData( DATA__OWNER_PROPERTY );

									// Merge the rights in with other enabled reserved values for the same segment

									if ( ownerProperty == this.deviceMemorySegments )
									{
										if ( memorySegAccessRights != null
												&& index < memorySegAccessRights.length )
										{
											// Rights from several checked buttons of one segment
											// are ORed, so read plus PUC gives 1 | 8 = 9. An index
											// outside the array is ignored.
											memorySegAccessRights[index] = memorySegAccessRights[index] == null ? right : memorySegAccessRights[index] | right;
										}
									}
									else if ( ownerProperty == this.deviceInfoMemoryList )
									{
										if ( infoAccessRights != null
												&& index < infoAccessRights.length )
										{
											infoAccessRights[index] = infoAccessRights[index] == null ? right : infoAccessRights[index] | right;
										}
									}
								}
							}

							boolean pucSet = false;
							if ( memorySegAccessRights != null
									&& memorySegAccessRights.length > 0 )
							{
								for ( int i = 0; i < memorySegAccessRights.length; i++ )
								{
									// Every memory segment gets an ASSERT_PUC symbol numbered from
									// 1, even when its value is 0. An empty list leaves its array
									// null, and nothing is written for it.
									pucSet |= ( ( memorySegAccessRights[i] & PUC_ACCESS ) > 0 );
									newValue.add( getSupportedSymbolName( SYM_KEY__ASSERT_PUC ) + ( i + 1 )
											+ '=' + memorySegAccessRights[i] );
								}
							}
							if ( infoAccessRights != null
									&& infoAccessRights.length > 0 )
							{
								for ( int i = 0; i < infoAccessRights.length; i++ )
								{
									pucSet |= ( ( infoAccessRights[i] & PUC_ACCESS ) > 0 );
									// Each information memory writes under the same ASSERT_PUC0
									// name, one entry per information memory.
									newValue.add( getSupportedSymbolName( SYM_KEY__ASSERT_PUC ) + 0
											+ '=' + infoAccessRights[i] );
								}
							}

							// Add SEGIE only if no PUC access right is set

							if ( !pucSet )
							{
								String segieSymbolName = getSupportedSymbolName( SYM_KEY__SEGIE );
								if ( segieSymbolName != null )
								{
									newValue.add( segieSymbolName );
								}
							}
						}
					}

					// Save any additional symbols

					saveMemoryOptionsSymbols( newValue, optSymbols, tool );
				}

				CTIProjectCoreUtils.setBuildOption( tool, optSymbols, newValue );
			}
	
			// Save library marked for exclusion if applicable
	
			String initLibrary = this.deviceMemoryOptions.get( OPT__INIT_LIBRARY );
			if ( initLibrary != null )
			{
				IOption optLibrary = ProjectCoreUtils.getLibraryOption( tool );
				if ( optLibrary != null )
				{
					if ( !this.enableConfiguration )
					{
						// To exclude library, mark with !, and include otherwise
						initLibrary = '!' + initLibrary;
					}
					// Runs whether enabled or not, so the library entry is switched between
					// included and excluded rather than removed.
					CTIProjectCoreUtils.setBuildOption( tool, optLibrary, initLibrary );
				}
			}
		}
		catch ( BuildException x )
		{
			// Each tool is saved in its own call, so a build failure on one is logged and the
			// other is still processed.
			ProjectUIPlugin.log( x );
		}
	}

	private String getSupportedSymbolName( String key )
	{
		return getSupportedSymbolKeysToNames().get( key );
	}

	/**
	 * Maps a defined symbol name back to its key, or returns null when the name is not a supported
	 * symbol. Entries are tried in the map's iteration order, and the first match wins. A name
	 * that only starts with the SEGMENT or ASSERT_PUC symbol name also matches. If its last
	 * character is a digit, that digit is appended to the key, so a name ending in "3" yields
	 * "SEGMENT3"; with no trailing digit the bare key is returned.
	 */
	private String findSupportedSymbolKey( String name )
	{
		if ( name == null
				|| name.isEmpty() )
		{
			return null;
		}

		for ( Map.Entry<String, String> e : getSupportedSymbolKeysToNames().entrySet() )
		{
			String supportedKey = e.getKey();
			String supportedName = e.getValue();

			if ( name.equals( supportedName ) )
			{
				return supportedKey;
			}

			// Allow for segment symbols which include a suffixed segment index

			if ( name.startsWith( supportedName )
					&& ( supportedKey.equals( SYM_KEY__SEGMENT )
							|| supportedKey.equals( SYM_KEY__ASSERT_PUC ) ) )
			{
				// Only the final character is taken, so a key built here carries at most one
				// digit.
				char lastChar = name.charAt( name.length() - 1 );
				if ( Character.isDigit( lastChar ) )
				{
					supportedKey += lastChar;
				}

				return supportedKey;
			}
		}

		return null;
	}

	public Map<String, Object> getUserData()
	{
		return Collections.emptyMap();
	}

	//== Local methods =================================================================================================

	private void loadDeviceMemoryProperties( Device device )
	{
		// Lists are reset and both alignments default to 1024 before parsing, so a device without
		// alignment entries keeps 1024. The device property holds entries separated by ';', each
		// written as name(body). Any exception stops parsing and keeps what was already read,
		// including supportedDevicePropertiesFound.
		this.deviceMemorySegments.clear();
		this.deviceInfoMemoryList.clear();
		this.deviceMemoryOptions.clear();
		this.supportedDevicePropertiesFound = false;

		this.sizeAlignment = 1024;
		this.boundaryAlignment = 1024;

		if ( device == null )
		{ // No device is selected, do nothing
			return;
		}

		String prop_settings = device.getStringProperty( "AccessManagementOptions" );//$NON-NLS-1$
		if ( prop_settings == null )
		{
			return;
		}

		String[] properties;
		String[] segments;
		// Split property accordingly
		try
		{
			properties = prop_settings.split( "\\s*;\\s*" );//$NON-NLS-1$
			for ( String s_property : properties )
			{
				if ( s_property == null )
				{
					continue;
				}

				int i_braceOpen = s_property.indexOf( '(' );
				int i_braceClose = s_property.indexOf( ')', i_braceOpen + 1 );
				if ( i_braceOpen < 0
						|| i_braceClose < 0 )
				{ // Failed the sanity check of a valid property
					continue;
				}

				String propertyName = s_property.substring( 0, i_braceOpen );
				String s_propertyBody = s_property.substring( i_braceOpen + 1, i_braceClose );

				// Only property names given by the subclass are read, and the name's suffix
				// decides the kind. A supported name with none of the suffixes still marks the
				// device as supported.
				HashSet<String> supportedPropertyNames = new HashSet<String>( Arrays.asList( getSupportedDevicePropertyNames() ) );
				if ( supportedPropertyNames.contains( propertyName ) )
				{
					this.supportedDevicePropertiesFound = true;

					boolean isMemorySegmentsProperty = propertyName.endsWith( PROP_SUFFIX__MEMORY_SEGMENTS );
					boolean isInfoMemoryListProperty = propertyName.endsWith( PROP_SUFFIX__INFO_MEMORY_LIST );
					boolean isMemoryOptionsProperty = propertyName.endsWith( PROP_SUFFIX__OPTIONS );

					if ( isMemorySegmentsProperty
							|| isInfoMemoryListProperty )
					{
						List<MemorySegment> segmentsProperty = null;
						if ( isMemorySegmentsProperty )
						{
							segmentsProperty = this.deviceMemorySegments;
						}
						else if ( isInfoMemoryListProperty )
						{
							segmentsProperty = this.deviceInfoMemoryList;
						}

						// The body holds comma-separated items written as id[name]{params}. The
						// ids sizeAlignment and boundaryAlignment instead carry a single number. A
						// bad number there ends the whole parse through the outer catch.
						segments = s_propertyBody.split( "\\s*,\\s*" );//$NON-NLS-1$
						for ( String s_segmentInfo : segments )
						{
							// Validate the segment info format - identifier{body}
							int i_curlyBraceOpen = s_segmentInfo.indexOf( '{' );
							int i_curlyBraceClose = s_segmentInfo.indexOf( '}', i_curlyBraceOpen + 1 );
							if ( i_curlyBraceOpen < 0
									|| i_curlyBraceClose < 0 )
							{ // Failed the sanity check of format - ignore
								continue;
							}

							String[] segmentIdAndName = parseId( s_segmentInfo.substring( 0, i_curlyBraceOpen ) );
							String s_segmentParameters = s_segmentInfo.substring( i_curlyBraceOpen + 1, i_curlyBraceClose );

							String segmentId = segmentIdAndName[0];
							String segmentName = segmentIdAndName[1];
							String segmentStart = null;
							String segmentEnd = null;
							Map<String, MemoryAccessPermission> segmentPermissions = new LinkedHashMap<String, MemoryAccessPermission>();

							if ( segmentId.equals( "sizeAlignment" ) ) //$NON-NLS-1$
							{
								// Size Alignment Entry -- just a number
								this.sizeAlignment = Long.decode( s_segmentParameters );
							}
							else if ( segmentId.equals( "boundaryAlignment" ) ) //$NON-NLS-1$
							{
								// Boundary Alignment Entry -- just a number
								this.boundaryAlignment = Long.decode( s_segmentParameters );
							}
							else
							{ // Process other segments
								// Parameters are separated by '@', each as key=value. Unknown keys
								// and items without '=' are ignored. Start and end stay as text
								// and remain null when absent.
								String[] parameters = s_segmentParameters.split( "\\s*\\@\\s*" );//$NON-NLS-1$
								for ( String s_segmentParameter : parameters )
								{
									String[] pair = s_segmentParameter.split( "\\s*=\\s*", 2 );//$NON-NLS-1$
									if ( pair.length == 2 )
									{
										if ( pair[0].equals( "start" ) ) //$NON-NLS-1$
										{
											segmentStart = pair[1];
										}
										else if ( pair[0].equals( "end" ) ) //$NON-NLS-1$
										{
											segmentEnd = pair[1];
										}
										else if ( pair[0].equals( "access" ) ) //$NON-NLS-1$
										{
											// The access list is ':'-separated, and parseId strips
											// any display name. Duplicates are kept once, in
											// first-seen order. That order fixes which access bit
											// each permission stands for.
											String[] permissions = pair[1].split( "\\s*\\:\\s*" );//$NON-NLS-1$
											for ( String token : permissions )
											{
												String permissionName = parseId( token )[0];

												if ( !segmentPermissions.containsKey( permissionName ) )
												{
													segmentPermissions.put( permissionName, new MemoryAccessPermission( permissionName ) );
												}
											}
										}
										else if ( pair[0].equals( "default" ) ) //$NON-NLS-1$
										{
											// The default list only marks permissions already
											// added, so it must come after the access list. Its
											// names are compared as written, without parseId.
											String[] defaults = pair[1].split( "\\s*\\:\\s*" );//$NON-NLS-1$
											for ( String defaultPermissionName : defaults )
											{
												MemoryAccessPermission permission = segmentPermissions.get( defaultPermissionName );
												if ( permission != null )
												{
													permission.defaultAccess = true;
												}
											}
										}
									}
								}

								segmentsProperty.add( new MemorySegment( segmentId, segmentName,
										segmentStart, segmentEnd,
										new LinkedList<MemoryAccessPermission>( segmentPermissions.values() ) ) );
							}
						}
					}
					else if ( isMemoryOptionsProperty )
					{
						// Options are ':'-separated, each key or key=value. A key without a value
						// maps to null but still counts as present for the containsKey checks.
						String[] options = s_propertyBody.split( "\\s*:\\s*" ); //$NON-NLS-1$
						for ( String property : options )
						{
							String[] pair = property.split( "\\s*=\\s*", 2 );//$NON-NLS-1$
							String key = pair[0];
							String value = null;
							if ( pair.length == 2 )
							{
								value = pair[1];
							}
							this.deviceMemoryOptions.put( key, value );
						}
					}
				}
			}
		}
		catch ( Exception e )
		{ // Invalid property found; bail out
			return;
		}
	}

	/**
	 * Parses a string and separates into an identifier and a name.
	 * <p>
	 * An identifier identifies a corresponding string in source files that represents the same segment. A name is a
	 * simple description string for the segment shown to the user.
	 * 
	 * @param s
	 *            - The string to parse
	 * @return String[] of two elements: [0] is the identifier and [1] is the name. If the string cannot be
	 *         parsed into separate parts, both values will be set to the string.
	 */
	private static String[] parseId( String s )
	{
		// Group 1 is greedy, so the split happens at the last unescaped '[' that has a later
		// unescaped ']'. Text after that ']' is ignored. "SEG1[Main \[A\]]" gives id "SEG1" and
		// name "Main [A]". The id is not unescaped.
		Pattern p = Pattern.compile( "(.*)(?<!\\\\)\\[(.*)(?<!\\\\)\\]" );//$NON-NLS-1$
		Matcher m = p.matcher( s );
		if ( m.find() )
		{
			String id = m.group( 1 );
			String name = m.group( 2 );

			// Unescape brackets in the name

			name = name.replaceAll( "\\\\\\[", "[" ); //$NON-NLS-1$ //$NON-NLS-2$
			name = name.replaceAll( "\\\\\\]", "]" ); //$NON-NLS-1$ //$NON-NLS-2$

			return new String[] { id, name };
		}
		return new String [] { s, s };
	}
}
