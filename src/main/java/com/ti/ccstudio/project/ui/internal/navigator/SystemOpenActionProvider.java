/*
 * Supplies the Open action for a common navigator view. When run, the action takes the first
 * element of the current selection. For a system view node it selects and reveals the referenced
 * project; for a generated source file node it opens an editor on the file. init must run before
 * fillActionBars, because fillActionBars registers the openAction field that init creates as the
 * global handler for the OPEN action id. Any exception raised while handling the selection is
 * logged through the plugin rather than propagated.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;

import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;

public class SystemOpenActionProvider extends CommonActionProvider {
	
	/**
	 * Created by init and handed to the action bars by fillActionBars.
	 */
	private Action openAction = null;

	@Override
	public void init(ICommonActionExtensionSite aSite) {
	    
        openAction = new Action("", null) { //$NON-NLS-1$
            @Override
            public void run() {
                //see if this can be opened
                Object selection = null;
                
                // The selection is read each time the action runs, so it always reflects the
                // current one. Only the first element of a structured selection is used; any other
                // kind of selection, or an empty one, leaves selection null and the action does
                // nothing.
                ISelection context = getContext().getSelection();
                if (context instanceof IStructuredSelection)
                    selection = ((IStructuredSelection)context).getFirstElement();
                
                if (selection == null)
                    return;
            	
            	IWorkbenchWindow window = 
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                IWorkbenchPage page = window.getActivePage();
            	
                try {
                	
                    if( selection instanceof SystemContentProvider.SystemViewNodeData )
                    {
                        SystemContentProvider.SystemViewNodeData info = (SystemContentProvider.SystemViewNodeData)selection;
                        // Nodes that reference no project are ignored.
                        IProject proj = info.getReferencedProject();
                        if( proj != null )
                        	
                            //select the project associated with the node
                            ProjectUIUtils.selectAndReveal(proj, null);
                    }
                	else if( selection instanceof GeneratedCodeContentProvider.SourceFileReferenceNode )
                    {
                    	// handle generated source file navigation
                        GeneratedCodeContentProvider.SourceFileReferenceNode ref = 
                            (GeneratedCodeContentProvider.SourceFileReferenceNode)selection;
                        ITranslationUnit tu = ref.tu;
                        // A translation unit backed by a workspace file is opened through that
                        // resource. Otherwise it is opened by its location URI, using the C editor
                        // id and activating the editor.
                        if( tu.getFile() != null  )
                            IDE.openEditor(page, tu.getFile());
                        else
                            IDE.openEditor(page, tu.getLocationURI(), "org.eclipse.cdt.ui.editor.CEditor", true /* activate */); //$NON-NLS-1$
                    }
                    
                } catch( Exception x ) {
                    // Exceptions from opening editors, and runtime exceptions too, are only
                    // logged, so a failed open produces no dialog.
                    ProjectUIPlugin.log(x);
                }
            }
            
        };		
	}
	
	public void fillActionBars(IActionBars actionBars) {
		// Registering under ICommonActionConstants.OPEN makes the navigator run this action on its
		// open gesture, such as a double-click.
		actionBars.setGlobalActionHandler(ICommonActionConstants.OPEN, openAction);
	}
}
