/*
 * Gives labels and images for the nodes of GeneratedCodeContentProvider by asking each BaseNode
 * for its styled text, plain label or image descriptor; any element that is not a BaseNode gets
 * null.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import com.ti.ccstudio.project.ui.internal.ProjectUIImages;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class GeneratedCodeLabelProvider
        implements DelegatingStyledCellLabelProvider.IStyledLabelProvider, ILabelProvider {

    @Override
    public StyledString getStyledText(Object element) {
        if (element instanceof GeneratedCodeContentProvider.BaseNode) {
            return ((GeneratedCodeContentProvider.BaseNode) element).getStyledText(element);
        }
        return null;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof GeneratedCodeContentProvider.BaseNode) {
            return ((GeneratedCodeContentProvider.BaseNode) element).getLabel(element);
        }
        return null;
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof GeneratedCodeContentProvider.BaseNode) {
            // The node supplies a descriptor, and ProjectUIImages turns it into the Image the
            // viewer draws.
            return ProjectUIImages
                    .getImage(((GeneratedCodeContentProvider.BaseNode) element)
                            .getImageDescriptor(element));
        }
        return null;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // False means no property change forces a node to be labelled again.
        return false;
    }
}
