package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.properties.temp.BuildToolSettingUI;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.properties.BasePropertyNode;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractToolSettingUI;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolListElement;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.IPreferenceNode;

/**
 * Property page for one build tool's settings. The nested Node places it in the preference tree
 * and sets its sort order.
 */
public class ToolPropertiesPage extends BaseBuildOptionsPropertiesPage {

    private ToolPropertiesPage( ITool tool, IConfiguration cfg, IResource res ) {
        super( tool, cfg, res );

        this.setTitle( tool.getName() );

        // Default and Apply buttons are hidden only when checkElement() passes and the page is for
        // the project, not a configuration or file.
        if( this.checkElement() && this.isForProject() ) noDefaultAndApplyButton();
    }

    @Override
    protected AbstractToolSettingUI createViewer() {
        return new BuildToolSettingUI( this.configuration, this.tool.getParentResourceInfo(), this.tool );
    }

    @Override
    protected void resetPreferenceStore() {
        XToolSettingsPrefStore.getDefault().setSelection(
            this.getResDesc(), new ToolListElement( this.tool ), (IOptionCategory) this.tool, this );
    }

    @Override
    public void performApply() {
    }

    @Override
    public void performDefaults() {

        // Reset the command and explicitly remove the options held by this tool
        if( !this.tool.getCustomBuildStep() ) {
            this.tool.setToolCommand( null );
            this.tool.setCommandLinePattern( null );
        }

        // Each option is tested for whether this tool holds it.
        IOption[] allOpts = this.tool.getOptions();

        for ( IOption next : allOpts ) {
            // Only options held by this tool are removed. Options inherited from superclass tools
            // stay, so their values show once the local overrides are gone.
            if( next.getOptionHolder() == this.tool ) this.tool.removeOption( next );
        }

        // Switch the page back to "dirty"
        this.viewer.setDirty( true );

        // Update the UI
        this.viewer.setValues();
    }

    /**
     * Represents a preference node in a preference hierarchy.
     */
    static public class Node extends BasePropertyNode {

        private final ITool tool;

        private final List<IPreferenceNode> hiddenSubNodes = new LinkedList<IPreferenceNode>();

        /**
         * @param tool (tool)
         * @param cfg (configuration)
         * @param res (resource)
         * @param parent (parent node)
         */
        public Node( ITool tool, IConfiguration cfg, IResource res, BasePropertyNode parent ) {
            // The node id is the tool id, so tools with the same id get the same node id.
            super( tool.getId(), parent );
            this.tool = tool;
            this.setPage( new ToolPropertiesPage( tool, cfg, res ) );
        }

        public ITool getTool() {
            return this.tool;
        }

        // This implementation overrides the baseclass by making sure the root and it's
        // immediate children (categories) ALWAYS appear in the listed order provided here.
        // The children's children (options) are not covered here, instead this must be done
        // on the page updateData (base page does not do such ordering).
        @Override
        public String getLabel() {
            // The label is a sort key, not display text, and keys compare as strings. SysConfig
            // "10" < OptiShare "11" < "12_<name>" < compiler "13" < linker "14" < archiver "15" <
            // hex "16" < custom post-build "99".
            String baseTool = CTIProjectCoreUtils.getRootSuperClass( this.tool ).getId();

            if( "com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals( baseTool ) ) {
                return "13"; //$NON-NLS-1$
            }

            if( "com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals( baseTool ) ) {
                return "14"; //$NON-NLS-1$
            }

            if( "com.ti.ccstudio.buildDefinitions.baseArchiverTool".equals( baseTool ) ) {
                return "15"; //$NON-NLS-1$
            }

            if( "com.ti.ccstudio.buildDefinitions.baseSysConfigTool".equals( baseTool ) ) {
                return "10"; //$NON-NLS-1$
            }

            else if( "com.ti.ccstudio.buildDefinitions.baseOptiShareTool".equals( baseTool ) ) {
                return "11"; //$NON-NLS-1$
            }

            if( "com.ti.ccstudio.buildDefinitions.baseHexTool".equals( baseTool ) ) {
                return "16"; //$NON-NLS-1$
            }

            if( "com.ti.ccstudio.buildDefinitions.baseCustomPostBuildTool".equals( baseTool ) ) {
                return "99"; //$NON-NLS-1$
            }

            // Any other tool sorts between "11" and "13", ordered by name among themselves:
            // "12_Alpha" comes before "12_Beta".
            return "12_" + this.tool.getName(); //$NON-NLS-1$
        }

        /**
         * Enables or disables this node. When disabled, its subnodes are removed and
         * kept aside, and the page title is marked as disabled; enabling restores them.
         * @param doEnable (enable this node's page)
         */
        @Override
        public void enable( boolean doEnable ) {

            // Restore this page's subnodes
            if( doEnable && !this.hiddenSubNodes.isEmpty() ) {

                // Restore only when something was hidden. Disabling twice does nothing more,
                // because the list is already non-empty.
                for( IPreferenceNode subNode : this.hiddenSubNodes ) {
                    this.add( subNode );
                }

                // Cleared so the next disable captures the subnodes present at that time.
                this.hiddenSubNodes.clear();
                this.getPage().setTitle( this.tool.getName() );

            } else if( !doEnable && this.hiddenSubNodes.isEmpty() ) {

                // Store the subnodes so they can be restored later
                this.hiddenSubNodes.addAll( Arrays.asList( this.getSubNodes() ) );

                // Removal runs over the stored copy after it has been filled from getSubNodes().
                for( IPreferenceNode subNode : this.hiddenSubNodes ) {
                    this.remove( subNode );
                }

                // Show that this page is not editable
                this.getPage().setTitle( this.tool.getName() + "  [Disabled]" ); //$NON-NLS-1$
            }
        }
    }
}
