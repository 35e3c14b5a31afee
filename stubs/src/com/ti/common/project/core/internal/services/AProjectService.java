/*
 * Stand-in for the host's base of the project services (creator, modifier, importer): reporting
 * to a service callback and file helpers.
 */
package com.ti.common.project.core.internal.services;

import com.ti.common.project.core.services.IServiceCallback;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public abstract class AProjectService {

  /** Clears the read-only flag of every file under the store. */
  public static void makeFilesWriteable(IFileStore root) throws CoreException {
    if (root == null) {
      return;
    }
    IFileInfo info = root.fetchInfo();
    if (!info.exists()) {
      return;
    }
    if (info.isDirectory()) {
      for (IFileStore child : root.childStores(EFS.NONE, null)) {
        makeFilesWriteable(child);
      }
    } else if (info.getAttribute(EFS.ATTRIBUTE_READ_ONLY)) {
      info.setAttribute(EFS.ATTRIBUTE_READ_ONLY, false);
      root.putInfo(info, EFS.SET_ATTRIBUTES, null);
    }
  }

  protected static void error(IServiceCallback callback, String pattern, Object... args) throws CoreException {
    String message = NLS.bind(pattern, args);
    if (callback == null) {
      throw new CoreException(new Status(IStatus.ERROR, "com.ti.ccstudio.project.core", message));
    }
    callback.handleError(message, 0);
  }

  protected static void warning(IServiceCallback callback, String pattern, Object... args) {
    if (callback != null) {
      callback.handleWarning(NLS.bind(pattern, args), 0);
    }
  }

  protected static void status(IServiceCallback callback, IStatus status) throws CoreException {
    if (callback == null) {
      if (status.getSeverity() == IStatus.ERROR) {
        throw new CoreException(status);
      }
      return;
    }
    callback.handleStatus(status);
  }

  /** Copies a file or a folder with its contents. */
  protected static void copy(File from, File to) throws java.io.IOException {
    if (from.isDirectory()) {
      to.mkdirs();
      File[] children = from.listFiles();
      if (children != null) {
        for (File child : children) {
          copy(child, new File(to, child.getName()));
        }
      }
    } else {
      to.getParentFile().mkdirs();
      java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
