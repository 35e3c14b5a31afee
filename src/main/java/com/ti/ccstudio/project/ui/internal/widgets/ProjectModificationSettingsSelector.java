/*
 * Gathers the core-settings and toolchain selectors for a project properties panel behind one
 * modification-selector interface, passing each lifecycle, validation and change call to them in
 * list order. The selectors list is the shared state: the core selector comes first and the
 * toolchain selector second, and the toolchain selector is given a reference to the core selector.
 * When the viewer shows neither compile nor link capabilities, init or initWithDefaults drops the
 * core selector from the list and from the toolchain selector. The codegen version then comes from
 * the displayed configuration instead.
 */
package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Aggregate selector widget for all user selections on the 'CCS Properties'
 * panel in the Project Properties dialog of a CCS C-language project. The
 * following settings are managed:
 * <ul>
 * <li>CCS core version (handled by {@link #coreSettingsSelector})+</li>
 * <li>device-specific compiler version (handled by
 * {@link #coreSettingsSelector})+</li>
 * <li>output type (library vs. executable) from toolchain (handled by
 * {@link #toolChainSettingsSelector})+</li>
 * <li>endianness from toolchain (handled by
 * {@link #toolChainSettingsSelector})+</li>
 * <li>target output file format (handled by
 * {@link #toolChainSettingsSelector})+</li>
 * <li>linker command file and optional runtime supportlibrary (handled by
 * {@link #toolChainSettingsSelector})+</li>
 * </ul>
 * 
 * @see ProjectCreationSettingsSelector
 * @see AbstractModificationSettingsSelector
 */
public class ProjectModificationSettingsSelector extends
		AbstractModificationSettingsSelector
{
	// === Members ===
	private final CoreSettingsSelector coreSettingsSelector;
	private final ToolChainSettingsSelector toolChainSettingsSelector;
	/**
	 * The order of entries sets which child is asked first, and so whose message wins: the core
	 * selector, then the toolchain selector. Every delegating method below walks only the entries
	 * still in this list.
	 */
	private final List<IModificationSettingsSelector> selectors = new LinkedList<IModificationSettingsSelector>();

	// === Constructor ===
	public ProjectModificationSettingsSelector(BasePropertiesPageViewer viewer,
			Device selectedDevice)
	{
		super(viewer);
		selectors.add(coreSettingsSelector = new CoreSettingsSelector(viewer,
				selectedDevice));
		selectors.add(toolChainSettingsSelector = new ToolChainSettingsSelector(
				viewer, selectedDevice));
		// Gives the toolchain selector a link to the core selector. Both the init paths clear this
		// link when the core selector is dropped.
		toolChainSettingsSelector.setCoreSettingsSelector(coreSettingsSelector);
	}

	// === Methods ===
	@Override
	public Object init(IConfiguration displayedConfiguration)
	{
		super.init(displayedConfiguration);
		// Each child is initialized, including the core selector, before the capability check
		// below may remove it.
		for (IModificationSettingsSelector s : selectors)
		{
			s.init(displayedConfiguration);
		}
		if (!viewer.showingCompileCapabilities()
				&& !viewer.showingLinkCapabilities())
		{
			// After this removal, later calls that walk the list skip the core selector. A second
			// removal finds nothing to remove and leaves the list as it is.
			selectors.remove(coreSettingsSelector);
			toolChainSettingsSelector.setCoreSettingsSelector(null);
		}
		return null;
	}

	@Override
	public Object initWithDefaults(IConfiguration currentConfiguration)
	{
		super.initWithDefaults(currentConfiguration);
		for (IModificationSettingsSelector s : selectors)
		{
			s.initWithDefaults(currentConfiguration);
		}
		// Applies the same pruning as init, so the list ends the same whichever initializer ran.
		if (!viewer.showingCompileCapabilities()
				&& !viewer.showingLinkCapabilities())
		{
			selectors.remove(coreSettingsSelector);
			toolChainSettingsSelector.setCoreSettingsSelector(null);
		}
		return null;
	}

	@Override
	public void forgetInitialValues_deviceSpecific()
	{
		for (IModificationSettingsSelector s : selectors)
		{
			s.forgetInitialValues_deviceSpecific();
		}
	}

	@Override
	public void forgetInitialValues_toolChainSpecific()
	{
		for (IModificationSettingsSelector s : selectors)
		{
			s.forgetInitialValues_toolChainSpecific();
		}
	}

	@Override
	public void dispose()
	{
		// The finally block makes super.dispose run even when a child's dispose throws.
		try
		{
			for (IModificationSettingsSelector s : selectors)
			{
				s.dispose();
			}
		}
		finally
		{
			super.dispose();
		}
	}

	@Override
	public void createControls(Composite parent)
	{
		// ****************** DEFAULT COMPOSITE ************************* /
		GridData gd = new GridData(SWT.FILL,
				SWT.TOP, true, false);

		// Only the toolchain selector gets controls, inside a wrapper composite with no vertical
		// margin. The core selector takes part in init, validation and changes but draws nothing
		// here.
		Composite cmp = new Composite(parent, SWT.NULL);
		cmp.setLayoutData(gd);
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		cmp.setLayout(gl);

		toolChainSettingsSelector.createControls(cmp);
	}

	@Override
	public void initializeControls()
	{
		for (IModificationSettingsSelector s : selectors)
		{
			s.initializeControls();
		}
		super.initializeControls();
	}

	@Override
	public Set<Composite> getGridsRegisteredForColumnAlignment()
	{
		return toolChainSettingsSelector.getGridsRegisteredForColumnAlignment();
	}

	@Override
	public boolean isDirty()
	{
		// Returns true as soon as the superclass or any child reports a change. Children after the
		// first dirty one are not asked.
		if (super.isDirty())
		{
			return true;
		}
		for (IModificationSettingsSelector s : selectors)
		{
			if (s.isDirty())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isComplete()
	{
		if (!super.isComplete())
		{
			return false;
		}
		for (IModificationSettingsSelector s : selectors)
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
		// The superclass message comes first, then the first non-null child message in list order.
		// For example, if both children report errors, the core selector's message is shown.
		String msg = super.getErrorMessage();
		if (null != msg)
		{
			return msg;
		}
		for (IModificationSettingsSelector s : selectors)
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
		for (IModificationSettingsSelector s : selectors)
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
		for (IModificationSettingsSelector s : selectors)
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
	public void handleChange(String changedProperty)
	{
		// Children react to the change before the superclass does.
		for (IModificationSettingsSelector s : selectors)
		{
			s.handleChange(changedProperty);
		}
		super.handleChange(changedProperty);
	}

	@Override
	public void handleSideEffect(String sideEffect, Object... args)
	{
		for (IModificationSettingsSelector s : selectors)
		{
			s.handleSideEffect(sideEffect, args);
		}
		super.handleSideEffect(sideEffect, args);
	}

	public Version getSelectedCodegenVersion()
	{
		// When the core selector has been dropped, its selection is not consulted. The version is
		// read from the configuration being displayed instead.
		if (!viewer.showingCompileCapabilities()
				&& !viewer.showingLinkCapabilities())
		{
			return ProjectCoreUtils.getCodegenVersion(this.displayedConfiguration);
		}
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
}
