package com.ti.ccstudio.project.ui.internal;

import com.ti.ccstudio.ui.BaseCCSUIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;

public class ProjectUIPlugin extends BaseCCSUIPlugin
{

  public static final String PLUGIN_ID = "com.ti.ccstudio.project.ui"; //$NON-NLS-1$

  /**
   * Set by singletonInit and cleared by singletonDispose, so getDefault returns null outside that
   * span. The static helpers below then throw NullPointerException.
   */
  private static ProjectUIPlugin plugin;

  public static ProjectUIPlugin getDefault()
  {
    return plugin;
  }


// ===========================================================================
// internal methods

  @Override
  protected void singletonInit()
  {
    plugin = this;
  }

  @Override
  protected void singletonDispose()
  {
    plugin = null;
  }


//===========================================================================
// external methods

  private IProjectUIDelegate projectUIDelegate;

  /**
   * Returns the first project UI delegate that can be created from the
   * projectUIDelegate extension point; failures are logged and skipped.
   */
  public synchronized IProjectUIDelegate getProjectUIDelegate()
  {
    // Cached after the first success, and synchronized so concurrent callers never create two
    // delegates. If nothing can be created, the field stays null and every call rescans the
    // registry.
    if (projectUIDelegate == null) {
      IExtensionPoint ep = Platform.getExtensionRegistry()
          .getExtensionPoint("com.ti.ccstudio.project.ui.projectUIDelegate"); //$NON-NLS-1$
      // The first element whose class instantiates wins. Registry order across plug-ins is not
      // defined.
      for (IExtension ext: ep.getExtensions()) {
        for (IConfigurationElement eDelegate: ext.getConfigurationElements()) {
          try {
            projectUIDelegate = (IProjectUIDelegate)eDelegate
                .createExecutableExtension("class"); //$NON-NLS-1$
            return projectUIDelegate;
          }
          catch (CoreException e) {
            log(e);
          }
        }
      }
    }
    return projectUIDelegate;
  }

  /**
   * Returns an image descriptor for the image file at the given path in this
   * plug-in.
   *
   * @param path the image path
   *
   * @return an {@link ImageDescriptor}
   */
  public static ImageDescriptor getImageDescriptor(String path)
  {
    // Path is relative to this plug-in's root.
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }

  /**
   * Convenience method to create an {@link IStatus} with the data necessary to
   * use in an exception.
   *
   * @param severity the severity of the status
   * @param code A developer defined code to identify this error
   * @param msg a human readable message, localized to the current locale
   * @param t the low-level exception, or <code>null</code> if not applicable
   *
   * @return an {@link IStatus}
   */
  public static IStatus createStatus(int severity, int code, String msg,
      Throwable t)
  {
    return getDefault().doCreateStatus(severity, code, msg, t);
  }

  public static void log(IStatus status)
  {
    getDefault().doLog(status);
  }

  public static void log(Throwable t)
  {
    getDefault().doLog(t);
  }

  public static void log(String message, Throwable t)
  {
    getDefault().doLog(message, t);
  }

}
