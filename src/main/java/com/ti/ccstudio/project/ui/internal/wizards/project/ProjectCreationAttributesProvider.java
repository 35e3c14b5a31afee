package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.IProjectAttributesProvider;

import java.util.Map;

/**
 * The attributes of the project that one device tab of the new project wizard would create, as
 * the tab's current choices (compiler version, output type, endianness, ...) imply them.
 */
public class ProjectCreationAttributesProvider implements IProjectAttributesProvider {

    private final ProjectSettingsPageViewer viewer;

    private final Device device;

    public ProjectCreationAttributesProvider(ProjectSettingsPageViewer viewer, Device device) {
        this.viewer = viewer;
        this.device = device;
    }

    /**
     * @return the attributes of the tab's current choices, or null while the tab does not exist
     */
    @Override
    public ProjectAttributes getProjectAttributes() {
        Map<String, Object> userData = viewer.getUserData(device);
        if (userData == null) {
            return null;
        }
        return ProjectAttributes.createFrom(userData);
    }

    @Override
    public boolean isExistingProject() {
        return false;
    }
}
