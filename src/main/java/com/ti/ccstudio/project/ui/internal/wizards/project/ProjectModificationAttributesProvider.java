package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.IProjectAttributesProvider;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPageViewer;

import java.util.Map;

/**
 * The attributes of an existing project's configuration as the General page currently shows
 * them (the choices not yet applied included).
 */
public class ProjectModificationAttributesProvider implements IProjectAttributesProvider {

    private final ConfigurationPropertiesPageViewer viewer;

    public ProjectModificationAttributesProvider(ConfigurationPropertiesPageViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * @return the attributes of the page's current choices, or null while the page has none
     */
    @Override
    public ProjectAttributes getProjectAttributes() {
        Map<String, Object> userData = viewer.getUserData();
        if (userData == null) {
            return null;
        }
        return ProjectAttributes.createFrom(userData);
    }

    @Override
    public boolean isExistingProject() {
        return true;
    }
}
