/*
 * Stand-in for CDT's editor input of a file outside the workspace (org.eclipse.cdt.ui): a
 * storage, path and URI editor input over a file of the local file system.
 */
package org.eclipse.cdt.internal.ui.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PlatformUI;

public class ExternalEditorInput extends PlatformObject implements IStorageEditorInput, IPathEditorInput, IURIEditorInput {
  private final IPath location;

  /** An input for the file at the given local file-system location. */
  public ExternalEditorInput(IPath location) {
    this.location = location;
  }

  /** An input for the local file with the given file URI. */
  public ExternalEditorInput(URI uri) {
    this(new Path(new File(uri).getAbsolutePath()));
  }

  @Override
  public IStorage getStorage() {
    return new FileStorage();
  }

  @Override
  public IPath getPath() {
    return location;
  }

  @Override
  public URI getURI() {
    return location.toFile().toURI();
  }

  @Override
  public boolean exists() {
    return location.toFile().exists();
  }

  @Override
  public ImageDescriptor getImageDescriptor() {
    return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(getName());
  }

  @Override
  public String getName() {
    return location.lastSegment();
  }

  @Override
  public IPersistableElement getPersistable() {
    return null;
  }

  @Override
  public String getToolTipText() {
    return location.toOSString();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ExternalEditorInput && location.equals(((ExternalEditorInput) obj).location);
  }

  @Override
  public int hashCode() {
    return location.hashCode();
  }

  /** The file's contents, read-only when the file cannot be written. */
  private class FileStorage extends PlatformObject implements IStorage {
    @Override
    public InputStream getContents() throws CoreException {
      try {
        return new FileInputStream(location.toFile());
      } catch (FileNotFoundException e) {
        throw new CoreException(new Status(IStatus.ERROR, ExternalEditorInput.class, e.getMessage(), e));
      }
    }

    @Override
    public IPath getFullPath() {
      return location;
    }

    @Override
    public String getName() {
      return location.lastSegment();
    }

    @Override
    public boolean isReadOnly() {
      return !location.toFile().canWrite();
    }
  }
}
