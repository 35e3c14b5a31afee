package com.ti.ccstudio.project.ui.internal;

import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.system.setup.SystemSetupWriter;

import org.eclipse.swt.widgets.Shell;

/**
 * Delegate that supplies UI functionality for projects.
 */
public interface IProjectUIDelegate {
    /**
     * Callers use the can* queries, per target or per setup item, to decide whether to offer
     * identify or verify before calling start on the returned delegate.
     */
    IConnectionDiagnosticDelegate createConnectionDiagnosticDelegate(Shell shell);

    /**
     * Delegate class.
     */
    public interface IConnectionDiagnosticDelegate {
        /**
         * Whether this delegate can identify connections for the target.
         */
        boolean canIdentifyConnections(Target target);
        /**
         * Whether this delegate can verify connections for the target.
         */
        boolean canVerifyConnections(Target target);
        /**
         * Whether this delegate can identify the given connection.
         */
        boolean canIdentifyConnection(Target target, SystemSetupWriter.SetupItem si);
        /**
         * Whether this delegate can verify the given connection.
         */
        boolean canVerifyConnection(Target target, SystemSetupWriter.SetupItem si);

        /**
         * Starts the diagnostic for the given target and connection.
         */
        void start(Target target, SystemSetupWriter.SetupItem si);
    }
}
