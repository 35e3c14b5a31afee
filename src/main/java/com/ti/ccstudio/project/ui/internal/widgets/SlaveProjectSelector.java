package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPageViewer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

/**
 * Selects the slave projects that are created together with the project of a device tab: the
 * projects of the other cores that the device's master core drives. The device model here
 * describes no master/slave relation between cores, so a device has no slave candidates and the
 * selector adds no controls; the wizard then creates exactly the projects of the tabs the user
 * filled in.
 */
public class SlaveProjectSelector extends AbstractCreationSettingsSelector
{
    /** The slave devices offered for the device, in the order shown. */
    private final Set<Device> candidateSlaveDevices = new LinkedHashSet<Device>();

    /** The directives of the slave projects the user chose to create. */
    private final Set<String> enabledSlaveProjectDirectives = new LinkedHashSet<String>();

    public SlaveProjectSelector(ProjectCreationSettingsSelector owner, ProjectSettingsPageViewer viewer,
            Device device, int selectedVariantIndex)
    {
        // The owner and the device would locate the slave cores; see the class comment.
        super(viewer);
    }

    @Override
    public void createControls(Composite parent)
    {
        // No slave candidates, so nothing to choose from (see the class comment).
    }

    /**
     * Runs after the templates are set up, because projects referenced by a template are no
     * longer offered as slaves. Without candidates there is nothing to update.
     */
    public void postInitializeControls()
    {
        // Nothing to update (see the class comment)
    }

    /**
     * @return the directives of the slave projects to create with the project (never null)
     */
    public Set<String> getEnabledSlaveProjectDirectives()
    {
        return Collections.unmodifiableSet(enabledSlaveProjectDirectives);
    }

    /**
     * @return the devices whose projects are created before this device's project when their tabs
     *         are filled in (never null)
     */
    public Set<Device> getCandidateSlaveDevices()
    {
        return Collections.unmodifiableSet(candidateSlaveDevices);
    }
}
