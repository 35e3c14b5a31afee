/*
 * Stand-in for the host UI's startup: it tells whether the host's version, its install location or
 * the workspace location changed since the workspace was last started: it compares the running
 * values with those stored by the last session (instance preferences of the node "com.ti.ccstudio.ui",
 * i.e. in the workspace; no stored value counts as a change). The running ones are stored when the
 * workbench shuts down, so the answers stay the same for the whole session. The host's version
 * is the version of the stand-in bundle. As an org.eclipse.ui.startup extension it also hooks the
 * contributed editor-part listeners (DecorationDelegateManager) to the workbench.
 */
package com.ti.ccstudio.ui;

import com.ti.ccstudio.ui.internal.decorations.DecorationDelegateManager;

import java.net.URL;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;

public class CCStudioUIStartup implements IStartup {

  /** The preference node holding the values of the last start. */
  public static final String QUALIFIER = "com.ti.ccstudio.ui"; //$NON-NLS-1$

  public static final String PREF__LAST_VERSION = "lastHostVersion"; //$NON-NLS-1$

  public static final String PREF__LAST_INSTALL_LOCATION = "lastInstallLocation"; //$NON-NLS-1$

  public static final String PREF__LAST_WORKSPACE_LOCATION = "lastWorkspaceLocation"; //$NON-NLS-1$

  @Override
  public void earlyStartup() {
    IWorkbench workbench = PlatformUI.getWorkbench();
    workbench.addWorkbenchListener(new IWorkbenchListener() {
      @Override
      public boolean preShutdown(IWorkbench w, boolean forced) {
        storeRunningValues();
        return true;
      }

      @Override
      public void postShutdown(IWorkbench w) {
      }
    });
    workbench.getDisplay().asyncExec(() -> {
      if (!workbench.isClosing()) {
        DecorationDelegateManager.install(workbench);
      }
    });
  }

  /** Whether the host's version differs from the one of the workspace's last start. */
  public static boolean hasCCSVersionChanged() {
    return !getHostVersion().equals(getStoredValue(PREF__LAST_VERSION));
  }

  /** Whether the host was started from another install location than at the workspace's last start. */
  public static boolean hasCCSInstallLocationChanged() {
    return !getInstallLocation().equals(getStoredValue(PREF__LAST_INSTALL_LOCATION));
  }

  /** Whether the workspace is at another location than at its last start (it was moved or copied). */
  public static boolean hasCCSWorkspaceLocationChanged() {
    return !getWorkspaceLocation().equals(getStoredValue(PREF__LAST_WORKSPACE_LOCATION));
  }

  private static String getStoredValue(String key) {
    return InstanceScope.INSTANCE.getNode(QUALIFIER).get(key, null);
  }

  /** Stores the running version and locations, for the next session to compare with. */
  private static void storeRunningValues() {
    IEclipsePreferences node = InstanceScope.INSTANCE.getNode(QUALIFIER);
    node.put(PREF__LAST_VERSION, getHostVersion());
    node.put(PREF__LAST_INSTALL_LOCATION, getInstallLocation());
    node.put(PREF__LAST_WORKSPACE_LOCATION, getWorkspaceLocation());
    try {
      node.flush();
    } catch (BackingStoreException e) {
      Platform.getLog(CCStudioUIStartup.class).error("Cannot store the host's version and locations", e); //$NON-NLS-1$
    }
  }

  private static String getHostVersion() {
    Bundle bundle = FrameworkUtil.getBundle(CCStudioUIStartup.class);
    return bundle != null ? bundle.getVersion().toString() : "0.0.0"; //$NON-NLS-1$
  }

  private static String getInstallLocation() {
    return getLocation(Platform.getInstallLocation());
  }

  private static String getWorkspaceLocation() {
    IPath workspacePath = ResourcesPlugin.getWorkspace().getRoot().getLocation();
    return workspacePath != null ? workspacePath.toOSString() : getLocation(Platform.getInstanceLocation());
  }

  private static String getLocation(Location location) {
    URL url = location != null ? location.getURL() : null;
    return url != null ? url.toExternalForm() : ""; //$NON-NLS-1$
  }
}
