package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.ProjectUIConstants;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.ui.internal.properties.BasePropertyNode;

import org.eclipse.cdt.ui.newui.AbstractPage;
import org.eclipse.core.resources.IResource;

/**
 * The "Build" page of the Properties dialog: it shows the build property tabs contributed to CDT's
 * property tab extension point for this page's class (dependencies, validator settings, build
 * behaviour), for the selected configuration. The build tools' nodes are its children.
 */
public class BuildSettingsPage extends AbstractPage {

    public static final String PAGE_ID = ProjectUIConstants.PROPERTY_PAGE_ID__CCS_BUILD;

    private BuildSettingsPage(IResource resource) {
        setElement(resource);
        setTitle(ProjectUIMessages.buildSettingsPage_title);
    }

    @Override
    public String getTitle() {
        return DynamicPropertiesPageManager.INSTANCE.composeDynamicPageTitle(ProjectUIMessages.buildSettingsPage_title);
    }

    @Override
    protected boolean isSingle() {
        return false;
    }

    /**
     * The node of the Build page, the parent of the build tools' nodes.
     */
    public static class Node extends BasePropertyNode {

        /**
         * @param selectedResource the resource whose properties the dialog shows
         */
        public Node(IResource selectedResource) {
            super(PAGE_ID);
            setPage(new BuildSettingsPage(selectedResource));
        }

        @Override
        public String getLabel() {
            return ProjectUIConstants.PROPERTY_PAGE_ORDINAL__CCS_BUILD;
        }
    }
}
