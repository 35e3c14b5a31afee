// Stand-in for CDT's project description manager: the listeners of project description events.
package org.eclipse.cdt.internal.core.settings.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.cdt.internal.core.StubLog;
import org.eclipse.core.resources.IProject;

public final class CProjectDescriptionManager {
  private static final CProjectDescriptionManager INSTANCE = new CProjectDescriptionManager();

  private static final class Entry {
    final ICProjectDescriptionListener listener;
    final int mask;

    Entry(ICProjectDescriptionListener listener, int mask) {
      this.listener = listener;
      this.mask = mask;
    }
  }

  private final List<Entry> listeners = new CopyOnWriteArrayList<Entry>();

  public static CProjectDescriptionManager getInstance() {
    return INSTANCE;
  }

  public void addListener(ICProjectDescriptionListener listener, int eventTypes) {
    removeListener(listener);
    listeners.add(new Entry(listener, eventTypes));
  }

  public void removeListener(ICProjectDescriptionListener listener) {
    listeners.removeIf(e -> e.listener == listener);
  }

  /** Calls the listeners of that event type in the caller's thread. */
  public void fire(int type, IProject project, ICProjectDescription newDes, ICProjectDescription oldDes) {
    CProjectDescriptionEvent event = new CProjectDescriptionEvent(type, project, newDes, oldDes);
    for (Entry e : listeners) {
      if ((e.mask & type) != 0) {
        try {
          e.listener.handleEvent(event);
        } catch (RuntimeException x) {
          StubLog.error("A project description listener failed", x);
        }
      }
    }
  }
}
