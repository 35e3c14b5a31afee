package com.ti.ccstudio.project.ui.internal.actions;

import com.ti.ccstudio.project.core.internal.build.CompilerOutputNameProvider;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.internal.build.IXManagedOutputNameProvider;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Abstract base class for actions on build files.
 */
abstract class BaseBuildFileAction extends ActionDelegate
		implements IWorkbenchWindowActionDelegate {
	protected IAction action;

	protected List<IFile> selectedBuildableFiles = new LinkedList<IFile>();

	/**
	 * Registered in init(IAction) and removed in dispose, so state is refreshed when a
	 * configuration is modified.
	 */
	private UpdateListener updateListener = new UpdateListener();

	@Override
    public void init(IWorkbenchWindow window) {
		// We don't need to set window here
	}

	@Override
    public void init(IAction action) {
		super.init(action);
		this.action = action;
		ProjectStateMonitor.INSTANCE.addListener(this.updateListener);
	}

	@Override
    public void dispose() {
		super.dispose();
		ProjectStateMonitor.INSTANCE.removeListener(this.updateListener);
	}

	@Override
    public void selectionChanged(IAction action, ISelection selection) {
		updateSelectedBuildableFiles(selection);
		updateState();
	}

	/**
	 * Only ever disables the action and never enables it. Until a selectionChanged sets
	 * selectedBuildableFiles, no file is selected.
	 */
	protected void updateState() {
		if (selectedBuildableFiles.size() == 0) {
			action.setEnabled(false);
		}
	}

	/**
	 * Finds the tool in the given configuration that builds given file. If no
	 * such tool is found it will return <code>null</code>.
	 */
	protected ITool findToolThatBuildsFile(IFile inputFile,
			IConfiguration configuration) {
		// find the tool that builds
		ITool tool = null;
		// The first tool in chain order that claims the extension wins.
		for (ITool cTool : configuration.getToolChain().getTools()) {
			if (cTool.buildsFileType(inputFile.getFileExtension())) {
				// found
				tool = cTool;
				break;
			}
		}
		if (tool != null) {
			// find most specific tool
			IResourceConfiguration rc = configuration
					.getResourceConfiguration(inputFile
							.getFullPath().toString());
			if (rc != null) {
				for (ITool rcTool : rc.getTools()) {
					// Identity check: the per-file tool is the one whose superclass is the
					// configuration-level tool found above.
					if (rcTool.getSuperClass() == tool) {
						tool = rcTool;
						break;
					}
				}
				// rc is configured but not for builds file, so we'll use default
			}
		}
		return tool;
	}

	/**
	 * Finds the output file paths for the given input file.
	 * 
	 * @param inputFile
	 *        the input file
	 * @param workingDirectory
	 * @param tool
	 * @param configuration
	 * @param buildKind
	 * @return set of project-relative output file paths, never
	 *         <code>null</code>
	 */
	protected Set<IPath> findOutputFilePaths(IFile inputFile,
			IPath workingDirectory, ITool tool, IConfiguration configuration,
			int buildKind) {
		IProject project = inputFile.getProject();
		IPath inputFilePath = inputFile.getProjectRelativePath();
		ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);
		// Insertion order is kept, and duplicate paths from several output types collapse to one.
		Set<IPath> outputFilePaths = new LinkedHashSet<IPath>();

		String baseToolId = CTIProjectCoreUtils
				.getRootSuperClass(tool).getId();

		// Special case for compiler tool
		if (baseToolId
				.equals("com.ti.ccstudio.buildDefinitions.baseCompilerTool")) {
			// Swaps the source extension for the compiler's output extension. For example,
			// src/main.c with "obj" gives src/main.obj, and with an explicit object directory D it
			// gives D/main.obj.
			IPath outputFilePath = inputFilePath.removeFileExtension()
					.addFileExtension(
							CompilerOutputNameProvider.getOutputExtension(tool,
									toolChain));

			IPath explicitObjDirectoryPath = CompilerOutputNameProvider
					.getExplicitObjDirectoryPath(inputFile.getLocation(),
							tool, project, workingDirectory, true);
			if (explicitObjDirectoryPath != null) {
				outputFilePath = explicitObjDirectoryPath
						.append(outputFilePath.lastSegment());
			}

			outputFilePaths.add(outputFilePath);
			return outputFilePaths;
		}

		// All other special tools like linker, archiver, ...
		for (IOutputType ot : tool.getOutputTypes()) {
			IInputType it = ot.getPrimaryInputType();
			if (it == null) {
				continue;
			}

			// If the input type is the same as requested file-type, then we found
			// the output file path.
			if (it.isSourceExtension(tool, inputFile.getFileExtension())) {
				IManagedOutputNameProvider np = ot.getNameProvider();
				if (np != null) {
					IPath[] outputNames = null;
					// Use possible available extended interface
					if (np instanceof IXManagedOutputNameProvider) {
						outputNames = ((IXManagedOutputNameProvider) np)
								.getAllOutputNames(tool,
										new IPath[] { inputFilePath },
										buildKind);
					} else {
						outputNames = np.getOutputNames(tool,
								new IPath[] { inputFilePath });
					}
					if (outputNames != null) {
						outputFilePaths.addAll(Arrays.asList(outputNames));
					}
				} else if (ot.getOutputNames() != null) {
					// No name provider attached. We may have a tool that
					// always produces a static output file name.
					for (String outputName : ot.getOutputNames()) {
						// Fixed output names are taken as OS path strings as given.
						outputFilePaths.add(Path.fromOSString(outputName));
					}
				}
			}
		}
		return outputFilePaths;
	}

	/**
	 * Collects the buildable, not excluded files of the given selection into
	 * <code>selectedBuildableFiles</code>.
	 */
	private void updateSelectedBuildableFiles(ISelection selection) {
		List<IFile> files = new LinkedList<IFile>();

		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			for (Object o : structuredSelection.toList()) {
				IFile file = convertToIFile(o);
				// Files excluded from build, or not buildable, are dropped. Unconvertible objects
				// are skipped.
				if (file != null && CTIProjectCoreUtils.isBuildableFile(file)
						&& !CTIProjectCoreUtils.isExcludedFromBuild(file)) {
					files.add(file);
				}
			}
		}
		this.selectedBuildableFiles = files;
	}

	/**
	 * Attempts to convert given selected object to IFile.
	 */
	private IFile convertToIFile(Object object) {
		// Tried in order: a direct IFile, then an IFile adapter, then a translation unit's
		// resource if that is a file.
		if (object instanceof IFile) {
			return (IFile) object;
		}

		if (object instanceof IAdaptable) {
			IAdaptable adaptable = (IAdaptable) object;
			IFile file = adaptable.getAdapter(IFile.class);
			if (file != null) {
				return file;
			}
		}

		if (object instanceof ITranslationUnit) {
			IResource resource = ((ITranslationUnit) object).getResource();
			if (resource instanceof IFile) {
				return (IFile) resource;
			}
		}
		return null;
	}

	private class UpdateListener extends AProjectStateAdapter {

		@Override
		public void onConfigurationModified(ICProjectDescription project,
				ICConfigurationDescription configuration) throws CoreException {
			BaseBuildFileAction.this.updateState();

		}

	}

}
