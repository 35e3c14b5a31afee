/*
 * Stand-in for the host's debug plug-in, which contributes the project UI delegate. No debug probe
 * exists here: a connection can be verified only in the sense that the check runs and reports
 * that no probe answered; identification needs a probe and is never offered.
 */
package ide.stubs.debug;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.ui.internal.IProjectUIDelegate;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

public class ProjectUIDelegate implements IProjectUIDelegate {

  @Override
  public IConnectionDiagnosticDelegate createConnectionDiagnosticDelegate(final Shell shell) {
    return new IConnectionDiagnosticDelegate() {
      public boolean canIdentifyConnections(Target target) {
        return false;
      }

      public boolean canVerifyConnections(Target target) {
        return target != null;
      }

      public boolean canIdentifyConnection(Target target, SetupItem si) {
        return false;
      }

      public boolean canVerifyConnection(Target target, SetupItem si) {
        return target != null && si != null;
      }

      public void start(Target target, SetupItem si) {
        MessageDialog.openInformation(shell, "Test Connection", //$NON-NLS-1$
            "No debug probe answered for " + target + (si == null ? "" : " over " + si) + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }
    };
  }
}
