/*
 * Resolves a receiver (a resource, a C model element or any adaptable) to an IResource and its
 * project, then answers one of five named properties about it for Eclipse expression evaluation. A
 * receiver that yields no resource makes every property false. An unknown property name also falls
 * through to false. A CoreException raised while checking, for instance by hasNature, is swallowed
 * and also gives false.
 */
package com.ti.ccstudio.project.ui.internal;

import com.ti.ccstudio.project.ui.internal.navigator.GeneratedCodeContentProvider;
import com.ti.ccstudio.project.ui.internal.navigator.SystemContentProvider;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.common.core.internal.CommonCorePlugin;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/**
 * Provides property tests for: - IProject or IResource adaptable - ICElement
 * 
 * Available properties: - isCCSProjectNature [string project nature id] -
 * isProjectReference [no args] - isFileReference [no args] - isSysConfigFile [no
 * args] - hasValidTargetConfigFile [no args]
 */
public class ProjectUIPropertyTester extends PropertyTester
{
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
    {
        // Get the IResource associated with the receiver
        IResource res = null;
        if (receiver instanceof IResource)
        {
            res = (IResource) receiver;
        }
        else if (receiver instanceof ICElement)
        {
            res = ((ICElement) receiver).getResource();
        }
        else if (receiver instanceof IAdaptable)
        {
            // Adapters are tried for IResource first and IProject second; IProject extends
            // IResource, so either result fits the same variable.
            res = ((IAdaptable) receiver).getAdapter(IResource.class);
            if (res == null)
            {
                res = ((IAdaptable) receiver).getAdapter(IProject.class);
            }
        }

        if (res == null)
        {
            return false;
        }

        // For a project receiver this is the project itself, and for a file or folder it is the
        // enclosing project. The nature and target-configuration checks therefore always work at
        // project level.
        IProject project = res.getProject();

        try
        {
            // Check for an attached nature
            if ("isCCSProjectNature".equals(property))
            {
                // The accessibility check comes first because hasNature fails on a project that is
                // closed or missing.
                if (project.isAccessible()
                        && project.hasNature(toString(expectedValue)))
                {
                    return true;
                }
            }

            // Check for a referenced project
            else if ("isProjectReference".equals(property))
            {
                // Only the navigator node type can match here, so a plain IProject receiver is
                // never reported as a project reference.
                if ((receiver instanceof SystemContentProvider.SystemViewNodeData)
                        && (((SystemContentProvider.SystemViewNodeData) receiver).getReferencedProject() != null))
                {
                    return true;
                }
            }

            else if ("isFileReference".equals(property))
            {
                // This is decided by receiver type alone, but the receiver must still have
                // resolved to a resource above or false was already returned.
                return (receiver instanceof GeneratedCodeContentProvider.SourceFileReferenceNode);
            }

            // Check for a SysConfig script file
            else if ("isSysConfigFile".equals(property))
            {
                // Must be a file (not folder)
                if ((res.getType() == IResource.FILE)
                        && CommonCorePlugin.isFileOfContentType(res.getName(),
                                "com.ti.common.core.sysConfigScript"))
                {
                    return true;
                }
            }

            else if ("hasValidTargetConfigFile".equals(property))
            {
                // True only when the manager returns a non-null, non-empty target configuration
                // path for the project.
                IPath path = TargetConfigurationManager.INSTANCE
                        .getTargetConfigurationLocation(project);
                if ((path != null) && !path.isEmpty())
                {
                    return true;
                }
            }
        }
        catch (CoreException e)
        {
        }

        return false;
    }

    /**
     * Null-safe conversion that turns a missing argument into an empty string rather than
     * throwing.
     */
    protected String toString(Object obj)
    {
        return (obj == null) ? "" : obj.toString(); //$NON-NLS-1$
    }
}
