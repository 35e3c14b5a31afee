/*
 * Stand-in for the host's common project UI image registry: shared images of the common project UI
 * icons by their plug-in relative path (e.g. "icons/obj16/project.gif"), and images with an overlay
 * icon at the bottom right. The images are owned by the registry; callers must not dispose them.
 */
package com.ti.common.project.ui.internal;

import com.ti.common.ui.internal.ImageCache;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class CommonProjectUIImages {

  private CommonProjectUIImages() {
  }

  public static Image getImage(String pluginRelativePath) {
    return ImageCache.getImage(pluginRelativePath);
  }

  public static ImageDescriptor getImageDescriptor(String pluginRelativePath) {
    return ImageCache.getImageDescriptor(pluginRelativePath);
  }

  public static Image getImageWithOverlay(Image base, String overlayPath) {
    return ImageCache.getImageWithOverlay(base, overlayPath);
  }

  public static Image getImageWithOverlay(String basePath, String overlayPath) {
    return ImageCache.getImageWithOverlay(getImage(basePath), overlayPath);
  }
}
