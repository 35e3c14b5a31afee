package com.ti.ccstudio.project.ui.internal.navigator;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filter out files and folders that have been explicitly excluded from build.
 */
public class ExcludedResourceFilter extends ViewerFilter {
    /**
     * @see ViewerFilter#select(Viewer, Object, Object)
     */
    @Override
    public boolean select(Viewer viewer, Object parent, Object element) {
        // Elements that are not resources are always shown, and resources are hidden only when
        // excluded from build.
        if (element instanceof IResource) {
            return !CTIProjectCoreUtils.isExcludedFromBuild((IResource)element);
        }
        return true;
    }

}
