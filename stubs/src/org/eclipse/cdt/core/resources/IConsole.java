// Stand-in for CDT's build console interface.
package org.eclipse.cdt.core.resources;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface IConsole {
  /** Starts output for the project: shows and clears its console. */
  void start(IProject project);

  ConsoleOutputStream getOutputStream() throws CoreException;

  ConsoleOutputStream getInfoStream() throws CoreException;

  ConsoleOutputStream getErrorStream() throws CoreException;
}
