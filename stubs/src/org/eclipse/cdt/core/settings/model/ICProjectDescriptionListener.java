// Stand-in for CDT's project description listener.
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescriptionListener {
  void handleEvent(CProjectDescriptionEvent event);
}
