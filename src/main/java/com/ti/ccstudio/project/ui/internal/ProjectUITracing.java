package com.ti.ccstudio.project.ui.internal;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;

/**
 * Trace switches of the plug-in, read once from its debug options (the ".options" entries under
 * {@value #OPTION_PREFIX}) when the platform runs in debug mode, and the trace output they guard.
 */
public final class ProjectUITracing
{
    private static final String OPTION_PREFIX = ProjectUIPlugin.PLUGIN_ID + "/debug"; //$NON-NLS-1$

    /** Traces the compiler runs that canonicalize the build flags of a tool's options page. */
    public static boolean TRACE__CANONICALIZE_BUILD_FLAGS_CALLS = isEnabled("/canonicalizeBuildFlagsCalls"); //$NON-NLS-1$

    private ProjectUITracing()
    {
        // Static access only
    }

    private static boolean isEnabled(String option)
    {
        if (!Platform.isRunning() || !Platform.inDebugMode())
        {
            return false;
        }
        // The master switch must be on as well as the option itself.
        return "true".equalsIgnoreCase(Platform.getDebugOption(OPTION_PREFIX)) //$NON-NLS-1$
                && "true".equalsIgnoreCase(Platform.getDebugOption(OPTION_PREFIX + option)); //$NON-NLS-1$
    }

    /**
     * Writes one trace line, {@link MessageFormat} pattern filled with the arguments, to the
     * standard output, where the platform's tracing goes.
     */
    public static void trace(String pattern, Object... args)
    {
        String message = (args == null || args.length == 0) ? pattern : MessageFormat.format(pattern, args);
        System.out.println("[" + ProjectUIPlugin.PLUGIN_ID + "] " + message); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
