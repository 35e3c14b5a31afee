/*
 * Builds the extra tree that a project navigator shows under a project for files tied to the tool
 * that getSysConfigTool finds in the active build configuration. For a loaded project with that
 * tool, getChildren adds a Generated Source group, and it adds a Referenced Source group when at
 * least one script reports referenced names. Each group makes one SysConfigToolNode per file of
 * the sysConfigScript content type. Each tool node asks the tool's output name provider for output
 * or referenced paths, resolves relative ones against the build directory, and wraps every
 * existing file in a SourceFileReferenceNode. All nodes are built anew on each call, so their
 * equals and hashCode, based on project, tool, script and parent class, let the viewer match old
 * and new nodes across refreshes.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import com.ti.ccstudio.project.core.internal.build.SysConfigOutputNameProvider;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIImages;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.internal.core.model.ExternalTranslationUnit;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * Needed because ExternalTranslationUnit comes from a CDT internal package.
 */
@SuppressWarnings("restriction")
public class GeneratedCodeContentProvider implements ITreeContentProvider {

    /**
     * Group node for files the tool writes; its label and icon are fixed, and its children are
     * worked out again on each call.
     */
    public static class GeneratedSourceNode extends BaseNode {
        /**
         * True shows one tool node per script; false lifts each tool node's files straight into
         * this group. The provider creates groups only with true.
         */
        private final boolean showToolNode;

        private GeneratedSourceNode(IProject project, boolean showToolNode) {
            super(project);
            this.showToolNode = showToolNode;
        }

        @Override
        public StyledString getStyledText(Object element) {
            return new StyledString(ProjectUIMessages.projectExplorer_generatedSource);
        }

        @Override
        public ImageDescriptor getImageDescriptor(Object element) {
            return ProjectUIImages.getImageDescriptor("icons/obj16/generated_source.gif");
        }

        @Override
        public Object[] getChildren(Object element) {
            // A LinkedHashSet keeps the scripts' order and drops equal nodes, so with showToolNode
            // false a file named by two scripts appears once.
            Set<Object> children = new LinkedHashSet<Object>();
            // Null when the project is not a CCS project or has no active configuration, and the
            // group then has an empty array of children rather than null.
            ITool sysConfigTool = getSysConfigTool(project);
            if (sysConfigTool != null) {
                for (IFile syscfgFile : ProjectCoreUtils.findAllFilesOfContentType(
                        "com.ti.common.core.sysConfigScript", project)) {
                    SysConfigToolNode toolNode =
                            new SysConfigToolNode(syscfgFile, sysConfigTool, project, this);
                    if (showToolNode) {
                        children.add(toolNode);
                    } else {
                        // The element passed here is ignored by SysConfigToolNode.getChildren,
                        // which works only from its own fields.
                        children.addAll(Arrays.asList(toolNode.getChildren(element)));
                    }
                }
            }
            return children.toArray();
        }
    }

    /**
     * Same as GeneratedSourceNode except for label and icon; passing this group as parent makes
     * each tool node ask for referenced names instead of output names.
     */
    public static class ReferencedSourceNode extends BaseNode {
        private final boolean showToolNode;

        private ReferencedSourceNode(IProject project, boolean showToolNode) {
            super(project);
            this.showToolNode = showToolNode;
        }

        @Override
        public StyledString getStyledText(Object element) {
            return new StyledString(ProjectUIMessages.projectExplorer_referencedSource);
        }

        @Override
        public ImageDescriptor getImageDescriptor(Object element) {
            return ProjectUIImages.getImageDescriptor("icons/obj16/referenced_source.gif");
        }

        @Override
        public Object[] getChildren(Object element) {
            Set<Object> children = new LinkedHashSet<Object>();
            ITool sysConfigTool = getSysConfigTool(project);
            if (sysConfigTool != null) {
                for (IFile syscfgFile : ProjectCoreUtils.findAllFilesOfContentType(
                        "com.ti.common.core.sysConfigScript", project)) {
                    SysConfigToolNode toolNode =
                            new SysConfigToolNode(syscfgFile, sysConfigTool, project, this);
                    if (showToolNode) {
                        children.add(toolNode);
                    } else {
                        children.addAll(Arrays.asList(toolNode.getChildren(element)));
                    }
                }
            }
            return children.toArray();
        }
    }

    /**
     * Node for one script under one group; the group it is given decides which list of names
     * becomes its children.
     */
    public static class SysConfigToolNode extends ToolNode {
        private final IFile syscfgFile;
        /**
         * Read by getChildren to pick output or referenced names, and part of equals and hashCode.
         */
        private final BaseNode parentNode;

        private SysConfigToolNode(IFile syscfgFile, ITool tool, IProject project,
                BaseNode parentNode) {
            super(syscfgFile, tool, project);
            this.syscfgFile = syscfgFile;
            this.parentNode = parentNode;
        }

        @Override
        public Object[] getChildren(Object element) {
            Set<Object> children = new LinkedHashSet<Object>();
            // The cast requires the tool's primary output type to use a
            // SysConfigOutputNameProvider; any other provider throws ClassCastException here.
            SysConfigOutputNameProvider onp =
                    (SysConfigOutputNameProvider) tool.getPrimaryOutputType().getNameProvider();
            IPath buildDirectoryLocation = CTIProjectCoreUtils.getBuildDirectory(project);
            ICProject cProject = CoreModel.getDefault().create(project);
            IPath[] outputFiles = null;
            // The name provider gets one input, the script's location in the file system.
            IPath[] inputFiles = new IPath[] {syscfgFile.getLocation()};
            if (parentNode instanceof GeneratedSourceNode) {
                outputFiles = onp.getOutputNames(tool, inputFiles);
            } else {
                outputFiles = onp.getReferencedNames(tool, inputFiles);
            }
            // A script that reports no names has no children.
            if (outputFiles == null) {
                return children.toArray();
            }
            for (IPath outputName : outputFiles) {
                // Relative names are resolved in the build directory: with build directory
                // /ws/p/Debug, the name gen/a.c becomes /ws/p/Debug/gen/a.c.
                if (!outputName.isAbsolute()) {
                    outputName = buildDirectoryLocation.append(outputName);
                }
                // Names whose file does not exist yet, or is a directory, are skipped, so the node
                // is empty until a build has written the files.
                if (outputName.toFile().isFile()) {
                    // If the C model gives a translation unit for the location it is used as is;
                    // any other result, null included, falls to an ExternalSourceFile so the file
                    // still shows.
                    ICElement cElement = CoreModel.getDefault().create(outputName);
                    if (cElement instanceof ITranslationUnit) {
                        children.add(new SourceFileReferenceNode((ITranslationUnit) cElement));
                    } else {
                        // Building an ExternalSourceFile also sets the file on disk read-only if
                        // it is writable.
                        children.add(new SourceFileReferenceNode(
                                new ExternalSourceFile(cProject, outputName)));
                    }
                }
            }
            return children.toArray();
        }

        /**
         * The same script's node under Generated Source and under Referenced Source has other
         * children, so the parent node is part of the identity too.
         */
        @Override
        public int hashCode() {
            // Parents of one project differ by their class only.
            return super.hashCode() ^ parentNode.getClass().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // super.equals is true only for another SysConfigToolNode.
            return super.equals(obj) && parentNode.equals(((SysConfigToolNode) obj).parentNode);
        }
    }

    /**
     * A build tool, optionally tied to one source file; subclasses supply the children.
     */
    public abstract static class ToolNode extends BaseNode {
        public final ITool tool;
        public final IFile sourceFile;

        private ToolNode(ITool tool, IProject project) {
            // With no source file the label has no bracketed path and equals ignores files.
            this(null, tool, project);
        }

        private ToolNode(IFile sourceFile, ITool tool, IProject project) {
            super(project);
            this.tool = tool;
            this.sourceFile = sourceFile;
        }

        @Override
        public StyledString getStyledText(Object element) {
            // For a tool named T and a script at src/app.syscfg the label is T followed by two
            // spaces and [src/app.syscfg], the bracket drawn in decoration style.
            StyledString label = new StyledString(this.tool.getName());
            if (sourceFile != null) {
                label.append(MessageFormat.format("  [{0}]", sourceFile.getProjectRelativePath()),
                        StyledString.DECORATIONS_STYLER);
            }
            return label;
        }

        @Override
        public ImageDescriptor getImageDescriptor(Object element) {
            return CommonProjectUIImages.getImageDescriptor("icons/obj16/tool.gif");
        }

        @Override
        public int hashCode() {
            // super.hashCode is the project's hash, so project, tool and file all feed the result.
            int hashCode = super.hashCode() ^ tool.hashCode();
            if (sourceFile != null) {
                hashCode ^= sourceFile.hashCode();
            }
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // super.equals below also needs the exact same class, so a ToolNode equals only a node
            // of its own concrete type.
            if (!(obj instanceof ToolNode)) {
                return false;
            }
            ToolNode other = (ToolNode) obj;
            boolean equals = super.equals(obj) && tool.equals(other.tool);
            // When this node has no source file, the other node's file is not compared.
            if (sourceFile != null) {
                equals = equals && sourceFile.equals(other.sourceFile);
            }
            return equals;
        }
    }

    /**
     * Root of all nodes here: a WorkbenchAdapter bound to one project, equal to another node only
     * of the exact same class and project.
     */
    abstract static class BaseNode extends WorkbenchAdapter implements IAdaptable {
        public final IProject project;

        protected BaseNode(IProject project) {
            this.project = project;
        }

        @Override
        public String getLabel(Object object) {
            return project.getName();
        }

        @Override
        public int hashCode() {
            return project.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class match keeps a project's Generated Source and Referenced Source groups
            // unequal although they share a project.
            if (getClass() != obj.getClass()) {
                return false;
            }
            return project.equals(((BaseNode) obj).project);
        }

        @Override
        public <T> T getAdapter(Class<T> adapter) {
            if (adapter == IWorkbenchAdapter.class) {
                return adapter.cast(this);
            }
            if (adapter == IProject.class || adapter == IResource.class) {
                return adapter.cast(project);
            }
            return null;
        }
    }

    /**
     * Leaf node for one file; label, icon and children come from the translation unit's own
     * workbench adapter.
     */
    public static class SourceFileReferenceNode extends BaseNode {
        public final ITranslationUnit tu;
        public final IWorkbenchAdapter adapter;

        private SourceFileReferenceNode(ITranslationUnit tu) {
            // For an ExternalSourceFile the C project is the one passed at creation, so the node
            // belongs to the project whose tool named the file.
            super(tu.getCProject().getProject());
            this.tu = tu;
            // Fetched once and reused by the label, icon and children methods.
            this.adapter = tu.getAdapter(IWorkbenchAdapter.class);
        }

        @Override
        public String getLabel(Object element) {
            return adapter.getLabel(tu);
        }

        @Override
        public StyledString getStyledText(Object element) {
            // Starts from the adapter's plain label, usually the file name, then appends the
            // folder as a qualifier.
            StyledString label = super.getStyledText(element);

            IPath path = null;
            IFile file = tu.getFile();
            // A workspace file gives a project-relative path; otherwise the unit's path is used,
            // which for an external file is its absolute location.
            if (file != null && file.exists()) {
                path = file.getProjectRelativePath();
            } else {
                path = tu.getPath();
            }
            // Worked through with project at /ws/p and file /ws/p/Debug/gen/a.c: the path becomes
            // Debug/gen/a.c, then Debug/gen, and the label reads a.c - Debug/gen.
            if (project.getLocation().isPrefixOf(path)) {
                path = path.makeRelativeTo(project.getLocation());
            }
            path = path.removeLastSegments(1);
            // A file in the project root leaves an empty path, so no qualifier is added.
            if (!path.isEmpty()) {
                label.append(MessageFormat.format(" - {0}", path),
                        StyledString.QUALIFIER_STYLER);
            }
            return label;
        }

        @Override
        public ImageDescriptor getImageDescriptor(Object element) {
            // The adapter's icon gets a link overlay in its bottom right corner.
            Image baseImage = ProjectUIImages.getImage(adapter.getImageDescriptor(tu));
            return ProjectUIImages.getImageDescriptorWithOverlay(baseImage,
                    "icons/ovr16/link_ovr.png", ProjectUIImages.OverlayPosition.BOTTOM_RIGHT);
        }

        @Override
        public Object[] getChildren(Object element) {
            return adapter.getChildren(tu);
        }

        @Override
        public int hashCode() {
            // Identity is the project plus the translation unit, matching equals below.
            return super.hashCode() ^ tu.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof SourceFileReferenceNode))
                return false;
            if (!super.equals(obj)) {
                return false;
            }
            if (!tu.equals(((SourceFileReferenceNode) obj).tu)) {
                return false;
            }
            return true;
        }

        @Override
        public <T> T getAdapter(Class<T> adapter) {
            // ICElement gives the unit, IResource its workspace resource when it has one; all
            // other requests, and IResource for external files, go to BaseNode.
            if (adapter == ICElement.class) {
                return adapter.cast(tu);
            }
            if (adapter == IResource.class && tu.getResource() != null) {
                return adapter.cast(tu.getResource());
            }
            return super.getAdapter(adapter);
        }
    }

    /**
     * Translation unit for a file outside the workspace, placed under the given C project.
     */
    private static class ExternalSourceFile extends ExternalTranslationUnit {
        public ExternalSourceFile(ICElement parent, IPath location) {
            super(parent, location, null);
            // Make this file read-only
            File externalFile = location.toFile();
            // This changes the file on disk, and the change stays after the viewer is closed.
            if (externalFile.canWrite()) {
                externalFile.setReadOnly();
            }
        }
    }

    @Override
    public Object[] getElements(Object input) {
        /*
         * We only display IProject elements in this viewer, so this should never be called.
         */
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // A project has children only when it is loaded and has the tool; referenced code also
        // needs a script that reports names.
        if (element instanceof IProject) {
            if (hasGeneratedCode((IProject) element) || hasReferencedCode((IProject) element)) {
                return true;
            }
            return false;
        }
        // Every node reports children, even a group or tool node whose list turns out empty on
        // expansion.
        if (element instanceof BaseNode) {
            return true;
        }
        return false;
    }

    @Override
    public Object[] getChildren(Object element) {
        // Fresh nodes on every call; the viewer matches them with old ones through equals and
        // hashCode.
        if (element instanceof IProject) {
            List<Object> children = new LinkedList<Object>();
            if (hasGeneratedCode((IProject) element)) {
                children.add(new GeneratedSourceNode((IProject) element, true));
            }
            if (hasReferencedCode((IProject) element)) {
                children.add(new ReferencedSourceNode((IProject) element, true));
            }
            return children.toArray();
        }
        if (element instanceof BaseNode) {
            return ((BaseNode) element).getChildren(element);
        }
        // Elements of any other type get null, not an empty array.
        return null;
    }

    @Override
    public Object getParent(Object element) {
        // Nodes keep no link upward, so the viewer cannot walk from a node to its parent.
        return null;
    }

    private static boolean hasGeneratedCode(IProject project) {
        // Projects the ProjectStateMonitor does not report as loaded show no groups.
        if (ProjectStateMonitor.INSTANCE.isLoaded(project)) {
            if (getSysConfigTool(project) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first script whose referenced names are non-null and non-empty; it runs
     * the name provider for each script, so the cost grows with the number of scripts.
     */
    private static boolean hasReferencedCode(IProject project) {
        if (ProjectStateMonitor.INSTANCE.isLoaded(project)) {
            ITool sysconfigTool = getSysConfigTool(project);
            if (sysconfigTool != null) {
                for (IFile syscfgFile : ProjectCoreUtils.findAllFilesOfContentType(
                        "com.ti.common.core.sysConfigScript", project)) {
                    SysConfigOutputNameProvider onp = (SysConfigOutputNameProvider) sysconfigTool
                            .getPrimaryOutputType().getNameProvider();
                    IPath[] referencedFiles = onp.getReferencedNames(sysconfigTool,
                            new IPath[] {syscfgFile.getLocation()});
                    if (referencedFiles != null && referencedFiles.length > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null when the project is not a CCS project or has no active configuration; otherwise
     * whatever ProjectCoreUtils finds in that configuration's toolchain.
     */
    private static ITool getSysConfigTool(IProject project) {
        if (!ProjectCoreUtils.isCCSProject(project)) {
            return null;
        }
        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
        if (configuration == null) {
            return null;
        }
        return ProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
    }
}
