// Stand-in for CDT's C project element.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject extends ICElement {
  IProject getProject();
}
