/*
 * Supplies icons, plain text and styled text for the nodes of a system view tree. Each node is a
 * SystemViewNodeData whose obj field holds a core or CPU, a mapping context, a project
 * configuration or project, or a grouping string. getImage and getText branch on the runtime type
 * of that wrapped object and return null for anything else, including elements that are not
 * SystemViewNodeData. getStyledText builds on getText and appends the name of a build
 * configuration as a decoration when one can be found. The listener methods do nothing, and
 * isLabelProperty reports no property as affecting a label.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.CoreConfiguration;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.MappingConfiguration;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.ProjectConfiguration;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.navigator.SystemContentProvider.SystemViewNodeData;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.ui.CCStudioUIImages;
import com.ti.common.project.ui.internal.CommonProjectUIImages;

import java.text.MessageFormat;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class SystemLabelProvider implements IStyledLabelProvider, ILabelProvider 
{
    public void addListener(ILabelProviderListener listener) {
    }

    public void dispose() {
    }

    public boolean isLabelProperty(Object element, String property) {
        // Returning false tells viewers that no property change on an element alters its label, so
        // property updates never force labels to be fetched again.
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }

    public Image getImage(Object element) 
    {
    	if (element instanceof SystemViewNodeData)
    	{
    		SystemViewNodeData node = (SystemViewNodeData) element;
    		Object obj = node.obj;
    		// Icons for CPU or context objects, and linked projects
    		if (obj instanceof CoreConfiguration || obj instanceof Cpu) 
    		{
    			return CCStudioUIImages.getImage("IMG_OBJ_CPU");
    		}
    		else if (obj instanceof MappingConfiguration)
    		{
    			return CCStudioUIImages.getImage("IMG_OBJ_CONTEXT");
    		}
    		else if( obj instanceof ProjectConfiguration || obj instanceof IProject )
    		{
    			// Both a ProjectConfiguration and a plain IProject get the standard project icon
    			// with a link overlay in the bottom-right corner.
    			Image projectImage = CommonProjectUIImages.getImage("icons/obj16/project.gif");
    			return ProjectUIImages.getImageWithOverlay(projectImage, 
    					"icons/ovr16/link_ovr.png", ProjectUIImages.OverlayPosition.BOTTOM_RIGHT);
    		}
		    else if ( obj instanceof String )
    		{
		    	String value = (String) obj;
		    	// Only the two fixed group headings get the dependencies icon; any other string
		    	// falls through to the final null, so it shows no icon.
		    	if( value.equals(ProjectUIMessages.projectExplorer_coreProjects)  || 
		    		value.equals(ProjectUIMessages.projectExplorer_dependentProjects)  )
		    	return ProjectUIImages.getImage("icons/obj16/dependencies.gif");
    		}
    	}
    	
        return null;
    }

    public String getText(Object element) 
    {
        if (element instanceof SystemViewNodeData) {
            SystemViewNodeData wrapper = (SystemViewNodeData)element;
            Object obj = wrapper.obj;
            if (obj instanceof ProjectConfiguration) {
                ProjectConfiguration pc = (ProjectConfiguration)obj;
                return pc.project.getName();
            }
            else if (obj instanceof CoreConfiguration) {
                return ((CoreConfiguration)obj).coreId;
            }
            else if (obj instanceof Cpu) {
                return ((Cpu)obj).getId();
            }
            else if (obj instanceof MappingConfiguration) {
            	// A mapping context is labelled from its id alone, so an id of 2 shows as "Context
            	// 2".
            	return "Context " + ((MappingConfiguration)obj).id;
            }
            else if ( obj instanceof String )
	    	{
	    		return obj.toString();
	    	}
    	    else if ( obj instanceof IProject )
    	    {
    		    IProject proj = (IProject)obj;
			    return proj.getName();
    	    }
        }
        
        return null;
    }

	public StyledString getStyledText(Object element) {
		
		// getText returns null for anything that is not a SystemViewNodeData, so passing this
		// check is what makes the cast on the wrapper below succeed.
		String value = getText(element);
		if( value == null )
			return null;

		StyledString label = new StyledString(getText(element));
		IConfiguration configuration = null;
        SystemViewNodeData wrapper = (SystemViewNodeData)element;
        Object obj = wrapper.obj;
		
		if (obj instanceof ProjectConfiguration) 
		{
			ProjectConfiguration pc = (ProjectConfiguration)obj;
			// A ProjectConfiguration resolves its own build configuration, while a plain IProject
			// uses only the configuration stored on the wrapper, if any.
			configuration = pc.resolveBuildConfiguration();
        }
		else if( obj instanceof IProject && wrapper.configuration != null )
		{
			configuration = wrapper.configuration;
		}
		
		if( configuration != null ) {
		     // For a project named app with configuration Debug, the label becomes "app  [Debug]",
		     // with the bracketed part drawn in the decorations style.
		     String decoration = MessageFormat.format("  [{0}]", configuration.getName()); //$NON-NLS-1$
		     label.append(decoration,StyledString.DECORATIONS_STYLER);
		}
		
		return label;
	}


}
