package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPreferences;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPageViewer;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Aggregate selector widget for all user selections on the first page of the
 * "CCS Properties" panel in the Project Creation wizard. The following settings
 * are managed:
 * <ul>
 * <li>project name (handled by {@link ProjectNameSelector})+</li>
 * <li>project location (handled by {@link ProjectNameSelector})+</li>
 * <li>CCS core version (handled by {@link CoreSettingsSelector})+</li>
 * <li>device-specific compiler version (handled by {@link CoreSettingsSelector})+</li>
 * <li>output type (library vs. executable) from toolchain (handled by
 * {@link ToolChainSettingsSelector})+</li>
 * <li>endianness from toolchain (handled by
 * {@link ToolChainSettingsSelector})+</li>
 * <li>target output file format (handled by
 * {@link ToolChainSettingsSelector})+</li>
 * <li>linker command file and optional runtime supportlibrary (handled by
 * {@link ToolChainSettingsSelector})+</li>
 * <li>template (handled by {@link TemplateSelector})+</li>
 * </ul>
 * 
 * @see ProjectModificationSettingsSelector
 * 
 */
public class ProjectCreationSettingsSelector extends
		AbstractCreationSettingsSelector
{
	// === Members ===
	private static final String PREF__EXPANDED_AREA = ProjectCreationSettingsSelector.class.getSimpleName() + //$NON-NLS-1$
			".EXPANDED_AREA"; //$NON-NLS-1$
	/**
	 * These IDs key the areas in the mutex map and are also the values stored under the
	 * expanded-area preference. Renaming one means a stored value no longer matches any area, and
	 * initializeControls then leaves every area collapsed unless test mode is on or only one area
	 * is registered.
	 */
	private static final String XCMP_ID__TOOLCHAIN = "CCS.TOOLCHAIN";//$NON-NLS-1$
	private static final String XCMP_ID__TEMPLATES = "CCS.TEMPLATES";//$NON-NLS-1$

	private final ProjectNameSelector projectNameSelector;
	private final CoreSettingsSelector coreSettingsSelector;
	private final ToolChainSettingsSelector toolChainSettingsSelector;
	private final TemplateSelector templateSelector;
	private final SlaveProjectSelector slaveProjectSelector;
	private final List<ICreationSettingsSelector> selectors = new LinkedList<ICreationSettingsSelector>();

	/** Used to ensure that only one expandable area is open at a time. */
	private final ExpandableAreaMutex expandableAreaMutex = new ExpandableAreaMutex();

	/**
	 * The parent in which the controls are created - needed for repacking.
	 * <code>null</code> if the controls aren't created.
	 */
	private Composite parent;

	// === Constructor ===
	public ProjectCreationSettingsSelector(ProjectSettingsPageViewer viewer,
			Device selectedDevice, int selectedVariantIndex)
	{
		// The order of this list fixes the order of init, validation, change handling and capture,
		// and it decides which child's message wins. Template and slave selectors receive this
		// aggregate so they can call back into it.
		super(viewer);
		selectors.add(projectNameSelector = new ProjectNameSelector(viewer,
				selectedDevice, selectedVariantIndex));
		selectors.add(coreSettingsSelector = new CoreSettingsSelector(viewer,
				selectedDevice));
		selectors.add(toolChainSettingsSelector = new ToolChainSettingsSelector(
				viewer, selectedDevice));
		selectors.add(templateSelector = new TemplateSelector(this, viewer,
				selectedDevice));
		selectors.add(slaveProjectSelector = new SlaveProjectSelector(this,
				viewer, selectedDevice, selectedVariantIndex));
		// The name selector needs the core settings selector, which exists only from this point
		// on.
		projectNameSelector.setCoreSettingsSelector(coreSettingsSelector);
	}

	// === Methods ===
	@Override
	public Target init(ProjectCreator.CCSProjectCreationCommand cmd, IDialogSettings tabSettings)
	{
		super.init(cmd, tabSettings);
		for (ICreationSettingsSelector s : selectors)
		{
			s.init(cmd, tabSettings);
		}
		return null;
	}

	@Override
	public void forgetInitialValues_deviceSpecific()
	{
		for (ICreationSettingsSelector s : selectors)
		{
			s.forgetInitialValues_deviceSpecific();
		}
	}

	@Override
	public void forgetInitialValues_toolChainSpecific()
	{
		for (ICreationSettingsSelector s : selectors)
		{
			s.forgetInitialValues_toolChainSpecific();
		}
	}

	@Override
	public void dispose()
	{
		// Un-register from central mutex:
		try
		{
			// This only drops the areas from the map. Their listeners stay attached and can still
			// reach the other entries.
			expandableAreaMutex.unregisterArea(XCMP_ID__TOOLCHAIN);
			expandableAreaMutex.unregisterArea(XCMP_ID__TEMPLATES);

			for (ICreationSettingsSelector s : selectors)
			{
				s.dispose();
			}
		}
		finally
		{
			// Super is disposed even if a child's dispose throws. The children after the failing
			// one are skipped.
			super.dispose();
		}
	}

	@Override
	public void createControls(Composite parent)
	{
		// Kept for the repack calls made by the expansion listener and by
		// ExpandableAreaMutex.initializeControls.
		this.parent = parent;

		projectNameSelector.createControls(parent);

		// Toolchain expandable composite:
		CommonUIUtil.createSpace(parent);
		ExpandableComposite toolChainArea = new ExpandableComposite(parent, SWT.NONE,
				ExpandableComposite.TWISTIE | ExpandableComposite.COMPACT);
		toolChainArea.setText(ProjectUIMessages.configurationPropertiesPageContribution_toolChain);
		toolChainArea.setLayoutData(new GridData(SWT.FILL,
				SWT.TOP, true, false));
		toolChainArea.setLayout(new GridLayout());
		toolChainArea.clientVerticalSpacing = 0;
		expandableAreaMutex.registerArea(toolChainArea, XCMP_ID__TOOLCHAIN);

		// Toolchain client:
		Composite toolChainClient = new Composite(toolChainArea, SWT.NULL);
		toolChainClient.setLayoutData(new GridData(SWT.FILL,
				SWT.TOP, true, false));
		toolChainClient.setLayout(new GridLayout());
		toolChainArea.setClient(toolChainClient);
		toolChainSettingsSelector.createControls(toolChainClient);

		// Template expandable composite:
		CommonUIUtil.createSpace(parent);
		ExpandableComposite templatesArea = new ExpandableComposite(parent, SWT.NONE,
				ExpandableComposite.TWISTIE | ExpandableComposite.COMPACT);
		templatesArea.setText(ProjectUIMessages.projectSettingsPage_projectTemplates);
		// Unlike the toolchain area, which only takes width, the templates area also grabs the
		// remaining vertical space.
		templatesArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		templatesArea.setLayout(new GridLayout());
		templatesArea.clientVerticalSpacing = 0;
		expandableAreaMutex.registerArea(templatesArea, XCMP_ID__TEMPLATES);

		// Template client:
		Composite templatesClient = new Composite(templatesArea, SWT.NULL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		templatesClient.setLayoutData(gd);
		GridLayout gl = new GridLayout();
		gl.marginHeight = 5;
		// No side margin, so the template controls line up with the rest of the page.
		gl.marginWidth = 0;
		templatesClient.setLayout(gl);
		templatesArea.setClient(templatesClient);
		templateSelector.createControls(templatesClient);

		slaveProjectSelector.createControls(parent);
	}

	@Override
	public void initializeControls()
	{
		for (ICreationSettingsSelector s : selectors)
		{
			s.initializeControls();
		}
		// The expanded state is applied after the children have filled their areas, so the single
		// repack sees the final content.
		expandableAreaMutex.initializeControls();
		super.initializeControls();
	}

	/**
	 * Must run after initializeControls.
	 */
	public void postInitializeControls()
	{
		// Templates represent project specific contributions and trigger the
		// creation of a corresponding project when they are selected. Project
		// references created by selected templates must be taken into account
		// when selecting slave projects. Therefore, these components are
		// initialized after all other components.
		templateSelector.postInitializeControls();
		slaveProjectSelector.postInitializeControls();
	}

	@Override
	public boolean isComplete()
	{
		if (!super.isComplete())
		{
			return false;
		}
		for (ICreationSettingsSelector s : selectors)
		{
			if (!s.isComplete())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public String getErrorMessage()
	{
		// Only one message is reported: super's takes precedence, then the first non-null one in
		// list order.
		String msg = super.getErrorMessage();
		if (null != msg)
		{
			return msg;
		}
		for (ICreationSettingsSelector s : selectors)
		{
			msg = s.getErrorMessage();
			if (null != msg)
			{
				return msg;
			}
		}
		return null;
	}

	@Override
	public String getWarningMessage()
	{
		String msg = super.getWarningMessage();
		if (null != msg)
		{
			return msg;
		}
		for (ICreationSettingsSelector s : selectors)
		{
			msg = s.getWarningMessage();
			if (null != msg)
			{
				return msg;
			}
		}
		return null;
	}

	@Override
	public String getInfoMessage()
	{
		String msg = super.getInfoMessage();
		if (null != msg)
		{
			return msg;
		}
		for (ICreationSettingsSelector s : selectors)
		{
			msg = s.getInfoMessage();
			if (null != msg)
			{
				return msg;
			}
		}
		return null;
	}

	@Override
	public void persistPageSettings(IDialogSettings pageSettings)
	{
		super.persistPageSettings(pageSettings);
		for (ICreationSettingsSelector s : selectors)
		{
			s.persistPageSettings(pageSettings);
		}
	}

	@Override
	public void handleChange(String property)
	{
		// Children handle the change before super, the reverse of init, validation and
		// persistence.
		for (ICreationSettingsSelector s : selectors)
		{
			s.handleChange(property);
		}
		super.handleChange(property);
	}

	@Override
	public void captureUserInput(ProjectCreator.CCSProjectCreationCommand cmd)
	{
		// Only the children write into the command; super is not called here.
		for (ICreationSettingsSelector s : selectors)
		{
			s.captureUserInput(cmd);
		}
	}

	/**
	 * Rereads the preference and reapplies it, collapsing whatever the user opened since.
	 */
	public void reExpandCurrentlyExpandedArea()
	{
		expandableAreaMutex.initializeControls();
	}

	public String getSelectedProjectName()
	{
		return projectNameSelector.getSelectedProjectName();
	}

	public IPath getSelectedProjectLocation()
	{
		return projectNameSelector.getSelectedProjectLocation();
	}

	public Version getSelectedCodegenVersion()
	{
		return coreSettingsSelector.getSelectedCodegenVersion();
	}

	public OutputTypeReference getSelectedOutputType()
	{
		return toolChainSettingsSelector.getSelectedOutputType();
	}

	public ICommonTypes.Endianness getSelectedEndianness()
	{
		return toolChainSettingsSelector.getSelectedEndianness();
	}

	public ICommonTypes.OutputFormat getSelectedOutputFormat()
	{
		return toolChainSettingsSelector.getSelectedOutputFormat();
	}

	public IPath getSelectedLinkerCommandFile()
	{
		return toolChainSettingsSelector.getSelectedLinkerCommandFile();
	}

	public IPath getSelectedRuntimeSupportLibrary()
	{
		return toolChainSettingsSelector.getSelectedRuntimeSupportLibrary();
	}

	public Text getProjectNameControl()
	{
		return projectNameSelector.getProjectNameControl();
	}

	public Set<String> getEnabledSlaveProjectDirectives()
	{
		return slaveProjectSelector.getEnabledSlaveProjectDirectives();
	}

	public Set<Device> getCandidateSlaveDevices()
	{
		return slaveProjectSelector.getCandidateSlaveDevices();
	}

	/**
	 * Controls which of the page's expandable areas is expanded; basically, it
	 * ensures that only one of them can be open at a time.
	 */
	private class ExpandableAreaMutex
	{
		/**
		 * ({@link String}): Used to identify an expandable area through a
		 * {@link Widget}'s data map.
		 */
		private final String ID_DATA = ExpandableAreaMutex.class.getName() + ".ID"; //$NON-NLS-1$

		/**
		 * ({@link String}): Used to identify an unset expandable area. If this
		 * value is found in the preferences, the templates area
		 * (<code>{@value #XCMP_ID__TEMPLATES}</code>) is expanded instead.
		 */
		private final String XCMP_ID__NONE = "none";//$NON-NLS-1$

		/**
		 * ({@link String}): The ID of the area (composite) that's currently
		 * expanded. See {@link #XCMP_ID__NONE} for details on the handling of
		 * this field.
		 */
		private String currentlyExpandedAreaId;

		/**
		 * ({@link Map}): The list of registered expandable areas (registered
		 * through {@link #registerArea(ExpandableComposite, String)}).
		 */
		private final Map<String, ExpandableComposite> composites = new HashMap<String, ExpandableComposite>();

		// === Methods ===
		/**
		 * Adds an area to the set of areas being tracked by <code>this</code>.
		 */
		public void registerArea(final ExpandableComposite area, String id)
		{
			// The ID is kept in the widget's data map so the listener can recover it from the
			// event source alone.
			area.setData(ID_DATA, id);
			this.composites.put(id, area);
			area.addExpansionListener(new IExpansionListener()
			{

				@Override
				public void expansionStateChanging(ExpansionEvent e)
				{
					if (e.getState())
					{
						// Update #currentlyExpandedAreaId:
						currentlyExpandedAreaId = (String) ((Widget) e.getSource()).getData(ID_DATA);

						// Collapse all other areas:
						for (ExpandableComposite cmp : composites.values())
						{
							if (cmp == e.getSource())
							{
								continue;
							}
							// Keeps at most one area open when the user expands one.
							cmp.setExpanded(false);
						}
					}
					else
					{
						// Reset #currentlyExpandedAreaId:
						currentlyExpandedAreaId = XCMP_ID__NONE;

						// Ensure that another area gets expanded:
						for (ExpandableComposite cmp : composites.values())
						{
							// Collapsing an area expands the first other area in map iteration
							// order. With two areas that is always the other one, so exactly one
							// stays open. With a single area no other exists and the ID stays
							// "none".
							if (cmp == e.getSource())
							{
								continue;
							}
							cmp.setExpanded(true);
							currentlyExpandedAreaId = (String) cmp.getData(ID_DATA);
							break;
						}
					}
					// Update preference:
					ProjectUIPreferences.set(PREF__EXPANDED_AREA, currentlyExpandedAreaId);
				}

				@Override
				public void expansionStateChanged(ExpansionEvent e)
				{
					// Repacked after the state change, so the layout is computed from the new
					// size.
					CommonUIUtil.repack(parent);
				}
			});
		}

		/**
		 * Remove an area from the set of areas being tracked by
		 * <code>this</code>.
		 * <p>
		 * This method is intended to be invoked during a call to
		 * {@link ProjectCreationSettingsSelector#dispose()}, so other
		 * considerations are not taken into account here.
		 */
		public void unregisterArea(String id)
		{
			this.composites.remove(id);
		}

		/**
		 * Initializes the ('expanded') state of the page's expandable areas
		 * according to whichever area is stored in the preferences. If no area
		 * is stored (or {@link #XCMP_ID__NONE}), the templates area is
		 * expanded. In test mode, or if only one area is registered, all areas
		 * are expanded.
		 */
		public void initializeControls()
		{
			// A missing preference or the "none" marker falls back to the templates area.
			currentlyExpandedAreaId = ProjectUIPreferences.get(PREF__EXPANDED_AREA);
			if (null == currentlyExpandedAreaId
					|| XCMP_ID__NONE.equals(currentlyExpandedAreaId))
			{
				currentlyExpandedAreaId = XCMP_ID__TEMPLATES;
			}
			// In test mode, or with a single area, every area is expanded regardless of the
			// preference.
			boolean expand = CommonCorePlugin.inTestMode() || this.composites.size() == 1;
			boolean repack = false;
			for (ExpandableComposite cmp : this.composites.values())
			{
				boolean next = expand || currentlyExpandedAreaId.equals(cmp.getData(ID_DATA));
				// The state is touched only where it differs, and a repack happens only if
				// something changed.
				if (next != cmp.isExpanded())
				{
					cmp.setExpanded(next);
					repack = true;
				}
			}
			if (repack)
			{
				CommonUIUtil.repack(parent);
			}
		}
	}
}
