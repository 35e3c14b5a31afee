/*
 * Stand-in for the host UI's image registry: shared images by registry key. The keys the callers use
 * name the images of a device core (IMG_OBJ_CPU), an instruction set (IMG_OBJ_ISA) and a debug
 * context (IMG_OBJ_CONTEXT). The images are owned by the registry; callers must not dispose them.
 */
package com.ti.ccstudio.ui;

import com.ti.common.ui.internal.ImageCache;

import java.util.Map;

import org.eclipse.swt.graphics.Image;

public final class CCStudioUIImages {

  public static final String IMG_OBJ_CPU = "IMG_OBJ_CPU"; //$NON-NLS-1$
  public static final String IMG_OBJ_ISA = "IMG_OBJ_ISA"; //$NON-NLS-1$
  public static final String IMG_OBJ_CONTEXT = "IMG_OBJ_CONTEXT"; //$NON-NLS-1$

  private static final Map<String, String> PATHS = Map.of(
      IMG_OBJ_CPU, "icons/obj16/cpu.gif", //$NON-NLS-1$
      IMG_OBJ_ISA, "icons/obj16/isa.gif", //$NON-NLS-1$
      IMG_OBJ_CONTEXT, "icons/obj16/context.gif"); //$NON-NLS-1$

  private CCStudioUIImages() {
  }

  /** The image registered under the key, or null for an unknown key. */
  public static Image getImage(String key) {
    String path = PATHS.get(key);
    return path != null ? ImageCache.getImage(path) : null;
  }
}
