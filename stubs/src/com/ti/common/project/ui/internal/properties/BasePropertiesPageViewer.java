/*
 * Stand-in for the host's properties page viewer: the object that hosts a page's contributions and
 * their selectors. Selectors announce a changed property through notifyChange; the viewer passes it
 * to every contribution (which passes it on to its selectors) and then tells its update listeners
 * (the page), which re-read the messages and the completeness.
 */
package com.ti.common.project.ui.internal.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

public class BasePropertiesPageViewer {

  /** Told after every change that the viewer passed on, and whenever the page should be updated. */
  public interface IUpdateListener {
    void handleUpdate();
  }

  private final List<IPageContribution> contributions = new ArrayList<>();

  private final List<IUpdateListener> updateListeners = new ArrayList<>();

  private boolean showingCompileCapabilities = true;

  private boolean showingLinkCapabilities = true;

  private boolean isDisposed;

  public BasePropertiesPageViewer() {
  }

  /** Registers a contribution: it receives the changes and its messages count as the viewer's. */
  protected void addContribution(IPageContribution contribution) {
    if (!contributions.contains(contribution)) {
      contributions.add(contribution);
    }
  }

  /** Forgets a contribution (without disposing it). */
  protected void removeContribution(IPageContribution contribution) {
    contributions.remove(contribution);
  }

  /** The registered contributions, in registration order. */
  protected List<IPageContribution> getContributions() {
    return Collections.unmodifiableList(new ArrayList<>(contributions));
  }

  public void addUpdateListener(IUpdateListener listener) {
    if (!updateListeners.contains(listener)) {
      updateListeners.add(listener);
    }
  }

  /** Passes a property change to the contributions; same as notifyChange(property, false, false). */
  public void notifyChange(String property) {
    notifyChange(property, false, false);
  }

  /**
   * Passes a property change to the contributions. When the device or the tool chain changed, the
   * contributions first forget their device- or tool-chain-specific initial values, so the new
   * choice is not compared with the settings of the old one. Then the update listeners are told.
   */
  public void notifyChange(String property, boolean deviceChanged, boolean toolChainChanged) {
    if (isDisposed) {
      return;
    }
    for (IPageContribution contribution : getContributions()) {
      try {
        if (deviceChanged) {
          contribution.forgetInitialValues_deviceSpecific();
        }
        if (toolChainChanged) {
          contribution.forgetInitialValues_toolChainSpecific();
        }
        contribution.handleChange(property);
      } catch (RuntimeException e) {
        // one failing contribution must not keep the change from the others
        log().error("A page contribution failed to handle the change of " + property, e); //$NON-NLS-1$
      }
    }
    notifyUpdateListeners();
  }

  /** Tells the update listeners that the viewer's state (messages, completeness) may have changed. */
  protected void notifyUpdateListeners() {
    if (isDisposed) {
      return;
    }
    for (IUpdateListener listener : new ArrayList<>(updateListeners)) {
      listener.handleUpdate();
    }
  }

  /** Whether the page shows the compile settings (endianness, output format ...). */
  public boolean showingCompileCapabilities() {
    return showingCompileCapabilities;
  }

  /** Whether the page shows the link settings (linker command file, runtime library ...). */
  public boolean showingLinkCapabilities() {
    return showingLinkCapabilities;
  }

  /** From now on the page does not show the compile settings (e.g. for an output type that has none). */
  public void hideCompileCapabilities() {
    showingCompileCapabilities = false;
  }

  /** From now on the page does not show the link settings. */
  public void hideLinkCapabilities() {
    showingLinkCapabilities = false;
  }

  /** The first error message of the contributions, or null. */
  public String getErrorMessage() {
    for (IPageContribution contribution : getContributions()) {
      String msg = contribution.getErrorMessage();
      if (msg != null) {
        return msg;
      }
    }
    return null;
  }

  /** The first warning message of the contributions, or null. */
  public String getWarningMessage() {
    for (IPageContribution contribution : getContributions()) {
      String msg = contribution.getWarningMessage();
      if (msg != null) {
        return msg;
      }
    }
    return null;
  }

  /** The first info message of the contributions, or null. */
  public String getInfoMessage() {
    for (IPageContribution contribution : getContributions()) {
      String msg = contribution.getInfoMessage();
      if (msg != null) {
        return msg;
      }
    }
    return null;
  }

  public boolean isDisposed() {
    return isDisposed;
  }

  /** Disposes the registered contributions; afterwards changes are no longer passed on. */
  public void dispose() {
    if (isDisposed) {
      return;
    }
    isDisposed = true;
    for (IPageContribution contribution : getContributions()) {
      try {
        contribution.dispose();
      } catch (RuntimeException e) {
        log().error("A page contribution failed to dispose", e); //$NON-NLS-1$
      }
    }
    contributions.clear();
    updateListeners.clear();
  }

  private static ILog log() {
    return Platform.getLog(BasePropertiesPageViewer.class);
  }
}
