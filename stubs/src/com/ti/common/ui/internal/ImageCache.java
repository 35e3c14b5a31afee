/*
 * Stand-in helper of the host's common UI: the images of the stand-in bundle, loaded from its
 * bundle-relative icon paths, shared (callers must not dispose them) and disposed with the display.
 * Overlay images are composed once per base image and overlay path.
 */
package com.ti.common.ui.internal;

import java.net.URL;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public final class ImageCache {

  private static ImageRegistry registry;

  /** The registry key of every image this cache handed out, to key overlays of overlays. */
  private static final Map<Image, String> keysOfImages = new IdentityHashMap<>();

  private ImageCache() {
  }

  /** The descriptor of the bundle entry at the path, or the "missing image" descriptor. */
  public static ImageDescriptor getImageDescriptor(String bundleRelativePath) {
    Bundle bundle = FrameworkUtil.getBundle(ImageCache.class);
    URL url = bundle != null ? bundle.getEntry(bundleRelativePath) : ImageCache.class.getClassLoader().getResource(bundleRelativePath);
    return url != null ? ImageDescriptor.createFromURL(url) : ImageDescriptor.getMissingImageDescriptor();
  }

  /** The shared image of the bundle entry at the path. */
  public static Image getImage(String bundleRelativePath) {
    return onUIThread(() -> getImageInUIThread(bundleRelativePath));
  }

  /** The shared image of the base image with the overlay (a bundle entry path) at its bottom right. */
  public static Image getImageWithOverlay(Image base, String overlayPath) {
    return onUIThread(() -> getImageWithOverlayInUIThread(base, overlayPath));
  }

  /** Images are made on the display's thread; callers on other threads wait for it. */
  private static Image onUIThread(java.util.function.Supplier<Image> supplier) {
    if (Display.getCurrent() != null) {
      return supplier.get();
    }
    Image[] result = new Image[1];
    Display.getDefault().syncExec(() -> result[0] = supplier.get());
    return result[0];
  }

  private static synchronized Image getImageInUIThread(String bundleRelativePath) {
    ImageRegistry reg = getRegistry();
    String key = "path:" + bundleRelativePath; //$NON-NLS-1$
    Image image = reg.get(key);
    if (image == null) {
      reg.put(key, getImageDescriptor(bundleRelativePath));
      image = reg.get(key);
      keysOfImages.put(image, key);
    }
    return image;
  }

  private static synchronized Image getImageWithOverlayInUIThread(Image base, String overlayPath) {
    if (base == null) {
      return getImageInUIThread(overlayPath);
    }
    ImageRegistry reg = getRegistry();
    String baseKey = keysOfImages.get(base);
    if (baseKey == null) {
      baseKey = "image@" + System.identityHashCode(base); //$NON-NLS-1$
    }
    String key = baseKey + "+" + overlayPath; //$NON-NLS-1$
    Image image = reg.get(key);
    if (image != null && image.isDisposed()) {
      reg.remove(key);
      image = null;
    }
    if (image == null) {
      DecorationOverlayIcon descriptor =
          new DecorationOverlayIcon(base, getImageDescriptor(overlayPath), IDecoration.BOTTOM_RIGHT);
      reg.put(key, descriptor);
      image = reg.get(key);
      keysOfImages.put(image, key);
    }
    return image;
  }

  private static ImageRegistry getRegistry() {
    if (registry == null) {
      Display display = Display.getCurrent();
      registry = new ImageRegistry(display);
      display.disposeExec(() -> {
        synchronized (ImageCache.class) {
          keysOfImages.clear();
          registry = null;
        }
      });
    }
    return registry;
  }
}
