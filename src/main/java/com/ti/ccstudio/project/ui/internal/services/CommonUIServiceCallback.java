package com.ti.ccstudio.project.ui.internal.services;

import com.ti.common.project.core.services.CommonServiceCallback;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.swt.widgets.Shell;

/**
 * Implementation of {@link CommonServiceCallback} that provides the ability to construct a
 * multi-status containing all errors, warnings, and info from the <tt>open</tt> call. For
 * info-level events, the service can provide the managing-service an indicator that requests the
 * appropriate handling (extra detail item vs. an aggregate item with a 'related child causes'
 * description).
 */
public class CommonUIServiceCallback extends CommonServiceCallback
{
    /**
     * Status code for aggregating information onto a single node
     */
    public static final int STATUS_CODE__PROJECT_MULTISTATUS = -900;

    /**
     * Status code that requests placement of the status as detailed information on the parent's
     * multies-status.
     */
    public static final int STATUS_CODE__DETAILED_INFO = -990;

    public CommonUIServiceCallback()
    {
        super();
    }

    public CommonUIServiceCallback(int minSeverity)
    {
        super(minSeverity);
    }

    @Override
    public void handleEvent(int event, Object... data)
    {
        if (event == EVENT__PROJECT_CONTEXT)
        {
            // Each project-context event opens a new multi-status titled by data[0], which must be a
            // String, and makes it the context status. Its code is what gives it the project icon in
            // StatusSummaryDialog.
            issues.add(contextStatus = new MultiStatus("com.ti.ccstudio.project.ui",
                STATUS_CODE__PROJECT_MULTISTATUS, (String) data[0], null));
        }
    }

    @Override
    public void handleInfo(String message, int messageId, Object... data)
    {
        // map the messages so that they may be presented in the desired style.
        int code = 0;

        // A detailed-info message becomes detailed info, which StatusSummaryDialog leaves out of its
        // tree and its copy text.
        if (messageId == MESSAGE_ID__DETAILED_INFO)
        {
            code = STATUS_CODE__DETAILED_INFO;
        }

        captureStatus(IStatus.INFO, code, message, null);
    }

    @Override
    protected String decorateMessage(String message, int kind)
    {
        return message;
    }

    /**
     * Invokes the summary status dialog with the current project service resolution status
     * 
     * @return the current status of this callback
     */
    public IStatus openSummaryDialog(String header, Shell shell)
    {
        MultiStatus status = getMultiStatus();

        // An OK status shows nothing. The dialog may also skip itself when filtering leaves no
        // children.
        if (!status.isOK())
        {
            StatusSummaryDialog.open(shell, header, status);
        }

        return status;
    }
}
