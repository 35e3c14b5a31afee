package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.properties.temp.BuildOptionSettingsUI;
import com.ti.common.project.ui.internal.properties.BasePropertyNode;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractToolSettingUI;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolListElement;
import org.eclipse.core.resources.IResource;

/**
 * Property page for the options of one option category of a build tool, shown under the tool's
 * node (or under its parent category's node).
 */
public class OptionCategoryPropertiesPage extends BaseBuildOptionsPropertiesPage {

    private final IOptionCategory category;

    private OptionCategoryPropertiesPage(IOptionCategory category, ITool tool, IConfiguration cfg, IResource res) {
        super(tool, cfg, res);
        this.category = category;
        this.setTitle(category.getName());
    }

    @Override
    protected AbstractToolSettingUI createViewer() {
        return new BuildOptionSettingsUI(this.configuration, this.tool.getParentResourceInfo(), this.tool,
            this.category);
    }

    @Override
    protected void resetPreferenceStore() {
        XToolSettingsPrefStore.getDefault().setSelection(
            this.getResDesc(), new ToolListElement(this.tool, this.category), this.category, this);
    }

    /**
     * A node of the Properties dialog's tree for an option category.
     */
    static public class Node extends BasePropertyNode {

        private final String label;

        /**
         * @param parent the node of the tool, or of the parent category
         */
        public Node(IOptionCategory category, ITool tool, IConfiguration cfg, IResource res, BasePropertyNode parent) {
            super(category.getId(), parent);
            this.setPage(new OptionCategoryPropertiesPage(category, tool, cfg, res));
            this.label = computeSortKey(category, tool, parent);
        }

        /**
         * Categories keep the order of the build definitions: the key is the category's position
         * among its siblings, e.g. "003".
         */
        @Override
        public String getLabel() {
            return this.label;
        }

        private static String computeSortKey(IOptionCategory category, ITool tool, BasePropertyNode parent) {
            IOptionCategory parentCategory = null;
            if (parent instanceof Node) {
                parentCategory = ((OptionCategoryPropertiesPage) ((Node) parent).getPage()).category;
            } else if (tool.getTopOptionCategory() != null) {
                parentCategory = tool.getTopOptionCategory();
            }

            int index = 0;
            if (parentCategory != null) {
                IOptionCategory[] siblings = parentCategory.getChildCategories();
                for (int i = 0; i < siblings.length; i++) {
                    if (siblings[i] == category) {
                        index = i;
                        break;
                    }
                }
            }
            return String.format("%03d", index); //$NON-NLS-1$
        }
    }
}
