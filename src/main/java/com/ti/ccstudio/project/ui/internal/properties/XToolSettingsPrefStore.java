package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.build.HexOutputNameProvider;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUITracing;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolListElement;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolSettingsPrefStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.osgi.util.NLS;

/**
 * A preference store for managing tool settings in the build configuration.
 */
@SuppressWarnings("restriction")
public class XToolSettingsPrefStore extends ToolSettingsPrefStore {

    /** Static instance. */
    private static XToolSettingsPrefStore xStore = null;

    /** Private tool instance. */
    private ITool tool = null;

    /** Current option category. */
    private IOptionCategory category;

    /** Current tool preference page. */
    private PreferencePage page;

    /** Last command-line processed for command files. */
    private String lastCommandFileCommandLine;

    /** The parsed results from the last processed command line for command files. */
    private ToolArgumentParser lastCommandFileParseResult;

    /** The status of the last attempt to process command files. */
    private IStatus lastCommandFileParseStatus;

    /** Last command-line processed for canonicalization. */
    private String lastCanonicalizeCommandLine;

    /** The parsed results from the last processed command line for canonicalization. */
    private ToolArgumentParser lastCanonicalizationResult;

    /** The status of the last attempt to canonicalize options. */
    private IStatus lastCanonicalizationStatus;

    /**
     * Gets the default instance.
     *
     * @return The default instance for the provider
     */
    public static XToolSettingsPrefStore getDefault() {
        // Created lazily on the first call and shared by every caller afterwards, so the cached
        // command-file and canonicalization results below are shared by all pages that use this
        // store.
        if (xStore == null) {
            xStore = new XToolSettingsPrefStore();
        }
        return xStore;
    }

    /**
     * Sets the selection for the instance.
     *
     * @see ToolSettingsPrefStore#setSelection(ICResourceDescription, ToolListElement, IOptionCategory)
     */
    public void setSelection(
            ICResourceDescription rd,
            ToolListElement element,
            IOptionCategory category,
            PreferencePage page) {
        // The base selection is applied before this class reads the tool, category and page, so
        // the validation below sees the new selection.
        setSelection(rd, element, category);

        // Invalidate cached data when the page container changes; rd/element/category
        // changes are not detected.
        if ((this.page != null) && (this.page.getContainer() != page.getContainer())) {
            // Clearing all six cached values forces the next validation to re-read the command
            // files and to run the canonicalization command again, even if the command lines match
            // the previous ones.
            this.lastCommandFileCommandLine = null;
            this.lastCommandFileParseResult = null;
            this.lastCommandFileParseStatus = null;

            this.lastCanonicalizeCommandLine = null;
            this.lastCanonicalizationResult = null;
            this.lastCanonicalizationStatus = null;
        }

        // Remember the selected tool, falling back to the element's option holder
        tool = element.getTool();
        if (tool == null) {
            // If the element has no tool, its option holder must be an ITool, or this cast throws
            // ClassCastException.
            tool = (ITool) element.getHoldOptions();
        }

        this.category = category;
        this.page = page;

        // Runs last because the checks use the tool, category and page stored just above.
        validateOptionSettings();
    }

    /**
     * Validates the current option settings and shows the most severe status on the page.
     */
    public void validateOptionSettings() {
        // The three checks run in a fixed order. A later status replaces an earlier one only if
        // its severity is strictly higher, so on a tie the earlier source's message is shown. Both
        // parsing steps also refresh the cached results that getImplicitlySetValue reads.
        IStatus status = checkOptionDeprecation();

        IStatus cmdFileStatus = parseCommandFiles();
        if (cmdFileStatus != null) {
            if (status == null || status.getSeverity() < cmdFileStatus.getSeverity()) {
                status = cmdFileStatus;
            }
        }

        IStatus canonicalizationStatus = runCanonicalizeCommand();
        if (canonicalizationStatus != null) {
            if (status == null || status.getSeverity() < canonicalizationStatus.getSeverity()) {
                status = canonicalizationStatus;
            }
        }

        if (status != null) {
            page.setMessage(status.getMessage(), toDialogMessageType(status));
        } else {
            page.setMessage(null);
        }
    }

    /**
     * Determines the most severe deprecation status of any tools options that are set to non-default values.
     *
     * @return Returns the status or <code>null</code> if there are no deprecated options.
     */
    private IStatus checkOptionDeprecation() {
        IStatus status = Status.OK_STATUS;

        for (IOption option : tool.getOptions()) {
            if (option.getCategory() == category) {
                IStatus optionStatus = checkOptionDeprecation(option);
                if (optionStatus != null && optionStatus.getSeverity() > status.getSeverity()) {
                    status = optionStatus;
                }
                // toStatus never yields anything above ERROR, so no later option can raise the
                // result once ERROR is reached.
                if (status.getSeverity() == IStatus.ERROR) {
                    break;
                }
            }
        }

        // This is an identity check: the result is null unless some option produced a status more
        // severe than OK.
        return (status != Status.OK_STATUS) ? status : null;
    }

    /**
     * Determines if the given option has been deprecated.
     * <p>
     * If the value of the option is equal to the default value, there is no deprecation.
     * </p><p>
     * If the value of the option is an enumeration member, that value is checked for deprecation.
     * It is possible to have both the option itself and the selected value be valid but deprecated.
     * </p>
     *
     * @param option The option whose values are to be checked for deprecation
     *
     * @return Returns a status with the most severe deprecation message and severity.
     *         Multiple sources may used to construct the status element. If no status is
     *         found, <code>null</code> is returned.
     */
    public IStatus checkOptionDeprecation(IOption option) {

        // ignore deprecations set by other owners
        if (option.getOptionHolder() != tool) {
            // Options inherited from another holder are not reported for this tool.
            return null;
        }

        // ignore cases where the value matches the default
        if (option.getValue().equals(option.getDefaultValue())) {
            return null;
        }

        IStatus status = Status.OK_STATUS;
        try {
            // deprecation of the option configuration
            IStatus optionStatus = Status.OK_STATUS;
            BuildDefinitionsGenerator.OptionMetadata optionMetadata = ProjectCorePlugin.getDefault().getOptionMetadata(option);
            if (optionMetadata != null) {
                if (optionMetadata.deprecate != null) {
                    // The option's own command is named in the message when the metadata carries
                    // no diagnostic text.
                    optionStatus = toStatus(optionMetadata.deprecate, option.getCommand());
                }
            }
            if (optionStatus.getSeverity() > status.getSeverity()) {
                status = optionStatus;
            }

            // deprecation of the enumerated value
            if (option.getValueType() == IOption.ENUMERATED) {
                IStatus valueStatus = Status.OK_STATUS;
                BuildDefinitionsGenerator.EnumeratedOptionValueMetadata enumMetadata =
                        ProjectCorePlugin.getDefault().getEnumeratedOptionValueMetadata(option, option.getStringValue());
                if (enumMetadata != null) {
                    if (enumMetadata.deprecate != null) {
                        // For an enumerated value, the message names that value's command instead
                        // of the option's command.
                        valueStatus = toStatus(enumMetadata.deprecate, option.getEnumCommand(option.getStringValue()));
                    }
                }
                if (valueStatus.getSeverity() > status.getSeverity()) {
                    status = valueStatus;
                }
            }

        } catch (BuildException e) {
            // ignored
        }

        // If a BuildException is thrown part way through, whatever status was found before it is
        // still returned.
        return (status != Status.OK_STATUS) ? status : null;
    }

    /**
     * Determine if the value of the given option was implicitly set either in a command file
     * or by the compiler defaults.
     *
     * @param option The option to check
     *
     * @return Returns a status indicating the most likely source of the value. If there is no
     *         implicitly set value, returns <code>null</code>.
     */
    public IStatus checkOptionImplicitSetting(IOption option) {
        IStatus status = Status.OK_STATUS;
        // One-element arrays serve as out parameters. A command-file value is found before a
        // compiler default, so at most one of the two flags is set.
        boolean[] isSetByCmdFile = new boolean[1];
        boolean[] isDefault = new boolean[1];
        Object implicitValue = getImplicitlySetValue(option, isSetByCmdFile, isDefault);

        if (implicitValue != null) {
            if (isSetByCmdFile[0]) {
                status = new Status(
                    IStatus.INFO,
                    "com.ti.ccstudio.project.ui",
                    ProjectUIMessages.xToolSettingsPrefStore_buildFlagSetByCmdFile);
            } else if (isDefault[0]) {
                status = new Status(
                    IStatus.INFO,
                    "com.ti.ccstudio.project.ui",
                    ProjectUIMessages.xToolSettingsPrefStore_buildFlagSetByDefault);
            }
        }

        return (status != Status.OK_STATUS) ? status : null;
    }

    /**
     * Finds and parses the command files embedded in the specified tool.
     *
     * @return Returns a status indicating failures to process command files. If all command files
     *         are successfully parsed, returns <code>null</code>.
     */
    private IStatus parseCommandFiles() {
        IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);

        // Tools without a command-file option return here, before the cached parse result is
        // touched.
        IOption cmdFileOption = ProjectCoreUtils.getCmdFileOption(tool);
        if (cmdFileOption == null) {
            return null;
        }

        IPath buildLocation = CTIProjectCoreUtils.getBuildDirectory(configuration);

        // read the command file contents, replacing new lines with spaces
        try {
            StringBuilder commandLineBuilder = new StringBuilder();
            Set<String> unresolvedCmdFiles = new LinkedHashSet<String>();

            // resolve all command files as absolute paths
            for (String cmdFile : cmdFileOption.getStringListValue()) {
                // Quotes are removed before macros are expanded, so a quoted path still resolves.
                cmdFile = CTIProjectCoreUtils.unquote(cmdFile);
                IPath resolvedPath = Path.fromOSString(
                    CTIProjectCoreUtils.expandMacros(cmdFile, cmdFileOption, tool));
                if (!resolvedPath.isAbsolute()) {
                    // Relative paths are resolved against the build directory. For example,
                    // "opts.cmd" becomes the build directory followed by "/opts.cmd".
                    resolvedPath = buildLocation.append(resolvedPath);
                }

                File cmdFileRef = resolvedPath.toFile();
                if (cmdFileRef.isFile()) {
                    // readAllLines decodes the file as UTF-8. A read failure jumps to the catch
                    // below, and the status from the previous call is returned unchanged.
                    List<String> lines = Files.readAllLines(cmdFileRef.toPath());
                    for (String line : lines) {
                        // Each line is followed by a space, so the lines "-O2" and "-g" give the
                        // command line "-O2 -g".
                        commandLineBuilder.append(line + ' ');
                    }
                } else {
                    // command file is not resolvable; continue with the other command files
                    unresolvedCmdFiles.add(cmdFile);
                }
            }

            // collect the command line from all valid command files
            String commandLine = commandLineBuilder.toString().trim();

            // only process changes
            if (!commandLine.equals(lastCommandFileCommandLine)) {
                // On the first call the cached line is null, so parsing always happens. After
                // that, identical text reuses the earlier parse.
                lastCommandFileCommandLine = commandLine;

                // parse the arguments
                lastCommandFileParseResult = new ToolArgumentParser(commandLine, tool);
            }

            // The status is recomputed on every call, even when the parse result is reused.
            lastCommandFileParseStatus = null;
            if (!unresolvedCmdFiles.isEmpty()) {
                lastCommandFileParseStatus = new Status(
                    IStatus.ERROR,
                    "com.ti.ccstudio.project.ui",
                    NLS.bind(
                            ProjectUIMessages.xToolSettingsPrefStore_cmdFileUnresolved,
                            unresolvedCmdFiles.iterator().next()));
            }
        } catch (Exception e) {
            // The failure is reported instead of the previous call's status.
            lastCommandFileParseStatus = new Status(IStatus.ERROR, "com.ti.ccstudio.project.ui", e.getLocalizedMessage(), e);
        }

        return lastCommandFileParseStatus;
    }

    /**
     * Runs the canonicalization command and parses the values.
     *
     * @return Returns a status indicating any non-parsable output resulting from the canonicalization of
     *            options. If the output has no parsing issues, returns <code>null</code>.
     */
    private IStatus runCanonicalizeCommand() {
        IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);

        // only support TI ISA tools
        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);
        if (isaFamily == null) {
            return null;
        }

        Version toolVersion = ProjectCoreUtils.getCodegenVersion(configuration, true, true);
        if (toolVersion == null || toolVersion.toolChain != ICommonTypes.ToolChain.TI) {
            return null;
        }
        // The descriptor is only checked for existence; it is not used further here.
        CodegenToolDescriptor toolDescriptor = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
        if (toolDescriptor == null) {
            return null;
        }

        String commandLine = ProjectCoreUtils.getCanonicalizeOptionsCommandLine(tool, false);
        if (commandLine == null) {
            return null;
        }

        try {
            boolean runCommand = false;
            // invoke the command only if the command line has changed
            if (!commandLine.equals(lastCanonicalizeCommandLine)) {
                // The line is recorded before the command runs, so a run that fails is not retried
                // until the command line changes.
                lastCanonicalizeCommandLine = commandLine;
                runCommand = true;
            }

            if (runCommand) {
                // Both results are cleared first. A run that throws or prints nothing therefore
                // leaves them null rather than stale.
                lastCanonicalizationResult = null;
                lastCanonicalizationStatus = null;

                if (ProjectUITracing.TRACE__CANONICALIZE_BUILD_FLAGS_CALLS) {
                    ProjectUITracing.trace("Canonicalizing build-flags: {0}", commandLine);
                }

                String[] command = ToolArgumentParser.tokenizeCommandForJavaExec(commandLine);

                IProject project = configuration.getOwner().getProject();
                File workingDir = CTIProjectCoreUtils.getBuildDirectory(configuration).toFile();
                if (!workingDir.exists()) {
                    workingDir.mkdirs();
                    // The refresh lets the workspace see the newly created build folder.
                    project.refreshLocal(IResource.DEPTH_ONE, null);
                }

                // run the process and collect all of the output
                Process proc = Runtime.getRuntime().exec(command, null, workingDir);

                // Both streams are drained on their own threads while the process runs, so the
                // child cannot block on a full output pipe before waitFor returns.
                CTIProjectCoreUtils.StreamReader outStreamReader = new CTIProjectCoreUtils.StreamReader(proc.getInputStream());
                CTIProjectCoreUtils.StreamReader errStreamReader = new CTIProjectCoreUtils.StreamReader(proc.getErrorStream());

                // start stream reader threads
                try {
                    outStreamReader.start();
                    errStreamReader.start();
                    // If the wait is interrupted, the readers may hold only part of the output,
                    // and processing continues with it.
                    proc.waitFor();
                    outStreamReader.join();
                    errStreamReader.join();
                } catch (InterruptedException e) {
                    // ignored
                }

                // process error stream
                String errorMessage = errStreamReader.getResult();
                // Any text on the error stream yields at least an INFO status, even when no
                // pattern matches.
                if (errorMessage.length() > 0) {
                    int errorType = IStatus.INFO;

                    // remove extraneous information from the message
                    for (Map.Entry<String, Integer> e :
                        ProjectCoreUtils.CANONICALIZE_OPTIONS_COMMAND__ERROR_STREAM_PATTERNS.entrySet())
                    {
                        // DOTALL and MULTILINE let a pattern span several lines. Every pattern
                        // needs a first capturing group, because group(1) is used as the message.
                        // The first pattern that matches, in map iteration order, wins.
                        Pattern pattern = Pattern.compile("(?ms)" + e.getKey());
                        int type = e.getValue();
                        Matcher matcher = pattern.matcher(errorMessage);
                        if (matcher.find()) {
                            // Whitespace runs collapse to one space. For example, "bad\n   flag"
                            // becomes "bad flag".
                            errorMessage = matcher.group(1).replaceAll("\\s+", " ");
                            errorType = type;
                            break;
                        }
                    }

                    if (ProjectUITracing.TRACE__CANONICALIZE_BUILD_FLAGS_CALLS) {
                        ProjectUITracing.trace("...error/warning: {0}", errorMessage);
                    }

                    lastCanonicalizationStatus = new Status(
                        errorType,
                        "com.ti.ccstudio.project.ui",
                        errorMessage);
                }

                // process output stream
                String output = outStreamReader.getResult();
                if (output.length() > 0) {
                    // keep the compiler part before " -z " for compilers, the linker part after it for linkers
                    final String ZI = " -z ";
                    // For example, the output "-O2 -g -z -m app.map" gives "-O2 -g" for a compiler
                    // tool and "-m app.map" for a linker tool. Other tools, or output without " -z
                    // ", keep the whole text.
                    int zIndex = output.indexOf(ZI);
                    if (zIndex != -1) {
                        if (CTIProjectCoreUtils.getRootSuperClass(tool).getId().equals(
                                "com.ti.ccstudio.buildDefinitions.baseCompilerTool"))
                        {
                            output = output.substring(0, zIndex).trim();
                        } else if (CTIProjectCoreUtils.getRootSuperClass(tool).getId().equals(
                                "com.ti.ccstudio.buildDefinitions.baseLinkerTool"))
                        {
                            output = output.substring(zIndex + ZI.length()).trim();
                        }
                    }

                    if (ProjectUITracing.TRACE__CANONICALIZE_BUILD_FLAGS_CALLS) {
                        ProjectUITracing.trace("...canonical set: {0}", output);
                    }

                    // build the canonical version result
                    lastCanonicalizationResult = new ToolArgumentParser(output, tool);
                }
            }
        } catch (Exception e) {
            // ignored
        }

        // When the command was not rerun, the status from the last run is returned again.
        return lastCanonicalizationStatus;
    }

    @Override
    protected Object getOptionValue(String name) {
        // hex tool: use the computed default output file name when none is set
        if ("com.ti.ccstudio.buildDefinitions.baseHexTool".equals(CTIProjectCoreUtils.getRootSuperClass(tool).getId()))
        {
            IOption outputFileOption = ProjectCoreUtils.getOutputFileOption(tool);

            if (outputFileOption != null) {
                // The output-file option is matched by an id that starts with the requested name.
                // The computed default name is used only while the stored value is empty or blank.
                if (outputFileOption.getId().startsWith(name)) {
                    String outputFileString = (String) outputFileOption.getValue();
                    if (outputFileString == null || outputFileString.trim().isEmpty())
                    {
                        return HexOutputNameProvider.getDefaultOutputFileName(tool);
                    }
                }
            }
        }

        Object option[] = getOption(name);
        if (option != null && option.length > 1) {
            // The second element of the looked-up pair is the IOption. An implicit value is shown
            // only when the option is not set explicitly.
            Object value = getImplicitlySetValue((IOption) option[1], null, null);
            if (value != null) {
                return value;
            }
        }

        // let the super class do its thing
        return super.getOptionValue(name);
    }

    /**
     * Compute any value for the given option that is implicitly set by having
     * an embedded command file argument or by the compiler defaults.
     *
     * @param option  The option to be checked
     * @param out_isSetByCmdFile  Optional one-element array; its element is set to <code>true</code>
     *        if the returned value is implicitly defined in a command file.
     * @param out_isDefault  Optional one-element array; its element is set to <code>true</code>
     *        if the returned value is implicitly defined as a compiler default.
     *
     * @return Returns an object storing the value of the option in the same type as would be found in an <code>ITool</code> object,
     *         or <code>null</code> if there is no implicitly set value.
     */
    private Object getImplicitlySetValue(IOption option, boolean[] out_isSetByCmdFile, boolean[] out_isDefault) {
        try {
            // An explicit setting always wins over values from command files and compiler
            // defaults.
            if (isValueExplicitlySet(option)) {
                return null;
            }

            // Command-file values take priority over compiler defaults from canonicalization.
            if (lastCommandFileParseResult != null) {
                List<ToolArgumentParser.Arg> args = lastCommandFileParseResult.findArguments(option, tool);
                if (args != null && !args.isEmpty()) {
                    if (out_isSetByCmdFile != null) {
                        out_isSetByCmdFile[0] = true;
                    }
                    if (ProjectUITracing.TRACE__CANONICALIZE_BUILD_FLAGS_CALLS) {
                        ProjectUITracing.trace("...command file setting: {0}", args.get(0).getRawFlagString());
                    }
                    return extractParsedValue(option, args);
                }
            }

            if (lastCanonicalizationResult == null) {
                return null;
            }

            List<ToolArgumentParser.Arg> args = lastCanonicalizationResult.findArguments(option, tool);
            if (args == null || args.isEmpty()) {
                return null;
            }

            if (out_isDefault != null) {
                out_isDefault[0] = true;
            }
            if (ProjectUITracing.TRACE__CANONICALIZE_BUILD_FLAGS_CALLS) {
                ProjectUITracing.trace("...compiler default: {0}", args.get(0).getRawFlagString());
            }
            return extractParsedValue(option, args);
        } catch (BuildException e) {
            //ignored
        }

        return null;
    }

    /**
     * Check if the value of the given option is explicitly set. The presence of an explicit setting
     * is determined by comparing the value against the default null/empty value of a given type.
     *
     * @param option The option to be checked
     *
     * @return Returns <code>true</code> if the option has an explicitly set value.
     *
     * @throws BuildException
     */
    private boolean isValueExplicitlySet(IOption option) throws BuildException {
        // Options held by another holder count as not explicit, so implicit values can still be
        // shown for them.
        if (option.getOptionHolder() != tool) {
            return false;
        }

        switch (option.getBasicValueType()) {
        case IOption.BOOLEAN:
            String commandFalse = option.getCommandFalse();
            // A false boolean with no false command puts nothing on the command line, so it counts
            // as unset. A false value that has a false command counts as set.
            if (!option.getBooleanValue() && (commandFalse == null || commandFalse.isEmpty())) {
                return false;
            }
            break;
        case IOption.ENUMERATED:
            String command = option.getEnumCommand(option.getStringValue());
            // An enumerated value whose command is empty adds no flag, so it counts as unset.
            if (command == null || command.isEmpty()) {
                return false;
            }
            break;
        case IOption.STRING:
            String value = option.getStringValue();
            if (value == null || value.isEmpty()) {
                return false;
            }
            break;
        case IOption.STRING_LIST:
            String[] values = option.getStringListValue();
            if (values == null || values.length == 0) {
                return false;
            }
            break;
        // All other types always count as explicit, so they never receive implicit values.
        default:
            // any setting is assumed to be non-default
        }

        return true;
    }

    /**
     * Extracts the value represented by the given set of arguments in the same type as would be found in an <code>ITool</code> object.
     *
     * @param opt The option whose type is being extracted
     * @param args The string arguments
     *
     * @return Returns a string, boolean or string list depending on the option's value type.
     *
     * @throws BuildException
     */
    private static Object extractParsedValue(IOption opt, List<ToolArgumentParser.Arg> args) throws BuildException {
        switch (opt.getBasicValueType()) {
        case IOption.BOOLEAN:
            // Boolean.valueOf gives true only for "true", ignoring case. Any other text, or null,
            // gives false.
            return Boolean.valueOf(args.get(0).getValue());
        case IOption.ENUMERATED:
            // The parsed flag value is mapped back to the enumeration's value name.
            return opt.getEnumName(args.get(0).getValue());
        case IOption.STRING_LIST:
            // convert all arguments to unique values
            Set<String> setValue = new LinkedHashSet<String>();
            for (ToolArgumentParser.Arg arg : args) {
                setValue.add(arg.getValue());
            }
            return new ArrayList<String>(setValue);
        }

        // just take the first argument and set the value
        return args.get(0).getValue();
    }

    /**
     * Converts the deprecation information to an IStatus element.
     *
     * @param deprecate The deprecation information
     * @param flag The deprecated flag or value's string command
     *
     * @return Returns a corresponding IStatus element
     */
    private static IStatus toStatus(BuildDefinitionsGenerator.ADeprecationDetails deprecate, String flag) {
        int statusSeverity = IStatus.INFO;
        switch (deprecate.severity) {
        case WARNING:
            statusSeverity = IStatus.WARNING;
            break;
        case ERROR:
        case FATAL:
            statusSeverity = IStatus.ERROR;
            break;
        // Any other severity is shown as INFO.
        default:
        }

        String statusMessage = deprecate.diagnostic;
        // An empty diagnostic falls back to a generic message that names the flag.
        if (statusMessage.isEmpty()) {
            statusMessage = NLS.bind(ProjectUIMessages.xToolSettingsPrefStore_buildFlagDeprecated, flag);
        }

        return new Status(statusSeverity, "com.ti.ccstudio.project.ui",  statusMessage);
    }

    /**
     * Converts the IStatus severity to a status dialog message type.
     *
     * @param status The status
     *
     * @return Returns the severity represented as a dialog message type
     */
    private static int toDialogMessageType(IStatus status) {
        switch (status.getSeverity()) {
        case IStatus.WARNING:
            return IMessageProvider.WARNING;
        case IStatus.ERROR:
            return IMessageProvider.ERROR;
        // CANCEL and unknown severities are shown as information.
        case IStatus.CANCEL: // fall-thru
        case IStatus.INFO: // fall-thru
        case IStatus.OK: // fall-thru
        default:
            return IMessageProvider.INFORMATION;
        }
    }

}
