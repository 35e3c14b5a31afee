/*
 * Supplies tree children for projects in a navigator view. A non-system project with dependencies
 * gets a dependent-projects category, and a system project gets a core-projects category. That
 * category expands into CPUs or core configurations, then mapping configurations, project
 * configurations and their cached dependencies. Each node is a SystemViewNodeData that wraps the
 * owning project, an optional build configuration and one model object, and the type of that
 * object decides how the node expands. The dependency cache is filled by a background workspace
 * job, and project-state events clear one project's entry and reschedule the job; every access to
 * it synchronizes on the map itself. getElements and getParent contribute nothing, and dispose
 * only detaches the event listener.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.build.SystemProjectValidator;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * The getChildren method provides the various CCS projects associated with the system.xml or
 * contexts.xml file. The order of discovery is deterministic.
 */
public class SystemContentProvider implements ITreeContentProvider {

    /**
     * Cache from system project to each of its project configurations and the configurations that
     * one depends on. A project has no entry until the job has loaded and validated it, and
     * getDependencies then returns null, so such nodes show no dependency children. Both
     * LinkedHashMaps keep insertion order, and every read and write must hold the lock on this
     * map.
     */
    private final Map<
            IProject,
            Map<
                    SystemProjectSettings.ProjectConfiguration,
                    Set<SystemProjectSettings.ProjectConfiguration>>>
            systemProjectDependencies =
                    new LinkedHashMap<
                            IProject,
                            Map<
                                    SystemProjectSettings.ProjectConfiguration,
                                    Set<SystemProjectSettings.ProjectConfiguration>>>();

    /**
     * Scans all workspace projects and skips those already cached, those that are not system
     * projects, those whose settings fail to load and those whose system file fails validation.
     * Each remaining project gets a dependency set for every project configuration. Because cached
     * projects are skipped, a project is recomputed only after the listener has removed its entry.
     */
    private final WorkspaceJob systemProjectDependenciesCollectionJob =
            new WorkspaceJob(ProjectUIMessages.task_collectingSystemProjectDependencies) {

                @Override
                public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                    // The lock is held for the whole scan, so tree queries that need dependencies
                    // wait until the scan ends.
                    synchronized (systemProjectDependencies) {
                        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {

                            if (systemProjectDependencies.containsKey(project)) {
                                continue;
                            }

                            if (!ProjectCoreUtils.isSystemProject(project)) {
                                continue;
                            }

                            SystemProjectSettings systemProjectSettings =
                                    SystemProjectSettings.loadSystemProjectSettings(project);

                            if (systemProjectSettings == null) {
                                continue;
                            }

                            SystemProjectValidator systemProjectValidator =
                                    new SystemProjectValidator(systemProjectSettings);

                            // A project whose system file does not validate stays uncached, so its
                            // configuration nodes show no dependencies until a later event
                            // reschedules the job.
                            if (!systemProjectValidator.validateSystemFile()) {
                                continue;
                            }

                            Map<
                                            SystemProjectSettings.ProjectConfiguration,
                                            Set<SystemProjectSettings.ProjectConfiguration>>
                                    projectDependencies =
                                            new LinkedHashMap<
                                                    SystemProjectSettings.ProjectConfiguration,
                                                    Set<SystemProjectSettings.ProjectConfiguration>>();

                            for (SystemProjectSettings.ProjectConfiguration pc :
                                    systemProjectSettings.getProjectConfigurations()) {
                                // getDependencies is asked once for each configuration, and its
                                // result is stored as it is.
                                projectDependencies.put(pc, systemProjectValidator.getDependencies(pc));
                            }

                            systemProjectDependencies.put(project, projectDependencies);

                            // Touching the project posts a resource change for it after its entry
                            // is stored.
                            project.touch(new NullProgressMonitor());
                        }
                    }
                    // Returns OK once the scan completes; a CoreException thrown inside the loop
                    // ends the job with that exception instead.
                    return Status.OK_STATUS;
                }
            };

    /** This class contains meta-data that is displayed in the UI. */
    public class SystemViewNodeData extends WorkbenchAdapter implements IAdaptable {

        /**
         * project is the project whose tree holds the node. configuration is set only for
         * dependency nodes built from a configuration reference and is null elsewhere. obj is
         * either a category label String or the model object that decides the node's children.
         */
        public final IProject project;
        public final IConfiguration configuration;
        public final Object obj;

        /**
         * Private, so nodes are created only inside this provider.
         */
        private SystemViewNodeData(IProject project, IConfiguration config, Object o) {
            this.project = project;
            this.configuration = config;
            obj = o;
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.ui.model.WorkbenchAdapter#getLabel(java.lang.Object)
         */
        @Override
        public String getLabel(Object object) {
            // For IProject and ProjectConfiguration nodes this is the referenced project's name;
            // category, CPU, core and mapping nodes all show the owning project's name instead.
            IProject referencedProject = getReferencedProject();

            if (referencedProject != null) {
                return referencedProject.getName();
            } else {
                return project.getName();
            }
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // For the six listed object types, the hash XORs the object's hash with the owning
            // project's hash; any other type, including a null obj, falls back to the identity
            // hash. Nodes that equals matches are in the same typed branch, with equal projects
            // and equal objects, so they hash alike, and the LinkedHashSet in getChildren relies
            // on this.
            int parentHash = project.hashCode();
            if (obj instanceof String) {
                return ((String) obj).hashCode() ^ parentHash;
            } else if (obj instanceof IProject) {
                return ((IProject) obj).hashCode() ^ parentHash;
            } else if (obj instanceof SystemSetupReader.Cpu) {
                return ((SystemSetupReader.Cpu) obj).hashCode() ^ parentHash;
            } else if (obj instanceof SystemProjectSettings.CoreConfiguration) {
                return ((SystemProjectSettings.CoreConfiguration) obj).hashCode() ^ parentHash;
            } else if (obj instanceof SystemProjectSettings.MappingConfiguration) {
                return ((SystemProjectSettings.MappingConfiguration) obj).hashCode() ^ parentHash;
            } else if (obj instanceof SystemProjectSettings.ProjectConfiguration) {
                return ((SystemProjectSettings.ProjectConfiguration) obj).hashCode() ^ parentHash;
            }

            return super.hashCode();
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object other) {
            // Two nodes match only when they have the same owning project and their objects are of
            // the same listed type and equal; for example, the two category labels of one project
            // stay distinct. Any other pairing falls back to identity.
            if (other instanceof SystemViewNodeData) {
                SystemViewNodeData wrapper = (SystemViewNodeData) other;
                if (!wrapper.project.equals(project)) {
                    return false;
                }
                if ((obj instanceof String) && (wrapper.obj instanceof String)) {
                    return ((String) obj).equals(wrapper.obj);
                } else if ((obj instanceof IProject) && (wrapper.obj instanceof IProject)) {
                    return ((IProject) obj).equals(wrapper.obj);
                } else if ((obj instanceof SystemSetupReader.Cpu)
                        && (wrapper.obj instanceof SystemSetupReader.Cpu)) {
                    return ((SystemSetupReader.Cpu) obj).equals(wrapper.obj);
                } else if ((obj instanceof SystemProjectSettings.CoreConfiguration)
                        && (wrapper.obj instanceof SystemProjectSettings.CoreConfiguration)) {
                    return ((SystemProjectSettings.CoreConfiguration) obj)
                            .equals(wrapper.obj);
                } else if ((obj instanceof SystemProjectSettings.MappingConfiguration)
                        && (wrapper.obj instanceof SystemProjectSettings.MappingConfiguration)) {
                    return ((SystemProjectSettings.MappingConfiguration) obj)
                            .equals(wrapper.obj);
                } else if ((obj instanceof SystemProjectSettings.ProjectConfiguration)
                        && (wrapper.obj instanceof SystemProjectSettings.ProjectConfiguration)) {
                    return ((SystemProjectSettings.ProjectConfiguration) obj)
                            .equals(wrapper.obj);
                }
            }

            return super.equals(other);
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
         */
        @Override
        public <T> T getAdapter(Class<T> adapterClass) {
            // For IWorkbenchAdapter the node returns itself, so the label comes from getLabel. For
            // IProject or IResource it returns the referenced project if there is one, or else the
            // owning project; a CPU node therefore adapts to the system project. Every other class
            // gets null.
            if (adapterClass == IWorkbenchAdapter.class) {
                return adapterClass.cast(this);
            } else if (adapterClass == IProject.class || adapterClass == IResource.class) {
                IProject referencedProject = getReferencedProject();

                if (referencedProject != null) {
                    return adapterClass.cast(referencedProject);
                } else {
                    return adapterClass.cast(project);
                }
            } else {
                return null;
            }
        }

        // =====================================================================
        // Custom methods
        // =====================================================================

        /** Get the referenced project, if there is one. */
        public IProject getReferencedProject() {
            // Only IProject and ProjectConfiguration nodes refer to another project; for a
            // configuration it is that configuration's project field.
            if (obj instanceof IProject) {
                return (IProject) obj;
            } else if (obj instanceof SystemProjectSettings.ProjectConfiguration) {
                return ((SystemProjectSettings.ProjectConfiguration) obj).project;
            }

            return null;
        }
    }

    /** Keeps the cache up to date; removed on dispose. */
    private AProjectStateAdapter stateListener;

    public SystemContentProvider() {
        // Marks the job as a system job, which Eclipse keeps out of the normal progress display.
        systemProjectDependenciesCollectionJob.setSystem(true);

        // Every handled event goes to updateSystemProjectDependencies. That method drops only the
        // affected project's cache entry and reschedules the job, which then rebuilds entries for
        // any uncached system project.
        ProjectStateMonitor.INSTANCE.addListener(stateListener =
                new AProjectStateAdapter() {
                    @Override
                    public void onProjectLoaded(ICProjectDescription project) throws CoreException {
                        updateSystemProjectDependencies(project.getProject());
                    }

                    @Override
                    public void onProjectUnloaded(IProject project) throws CoreException {
                        updateSystemProjectDependencies(project);
                    }

                    @Override
                    public void onConfigurationModified(
                            ICProjectDescription project, ICConfigurationDescription configuration)
                            throws CoreException {
                        updateSystemProjectDependencies(project.getProject());
                    }

                    @Override
                    public void onActiveConfigurationChanged(
                            ICProjectDescription project,
                            ICConfigurationDescription newActiveConfiguration,
                            ICConfigurationDescription previousActiveConfiguration)
                            throws CoreException {
                        updateSystemProjectDependencies(project.getProject());
                    }

                    @Override
                    public void onResourceChanged(
                            IResource resource,
                            IResourceDelta delta,
                            IProject project,
                            IResourceChangeEvent event)
                            throws CoreException {
                        // Only changes to files named system.xml or contexts.xml count, and a
                        // delta whose flags are exactly MARKERS is ignored, so marker-only changes
                        // cause no rescan. A delta with MARKERS combined with other flags still
                        // passes.
                        if (resource.getName().equals("system.xml") //$NON-NLS-1$
                                && (delta.getFlags() != IResourceDelta.MARKERS)) {
                            updateSystemProjectDependencies(project);
                        } else if (resource.getName().equals("contexts.xml") //$NON-NLS-1$
                                && (delta.getFlags() != IResourceDelta.MARKERS)) {
                            updateSystemProjectDependencies(project);
                            // After a contexts.xml change, the system file of a system project is
                            // touched as well, so listeners for that file also see a change.
                            if (ProjectCoreUtils.isSystemProject(project)) {
                                SystemProjectSettings.findSystemFile(project)
                                        .touch(new NullProgressMonitor());
                            }
                        }
                    }

                    // The entry is removed under the lock, and the job is scheduled outside it.
                    // Scheduling a job that is already running makes Eclipse run it again after it
                    // ends, so a removal that lands during a scan is still recollected.
                    private void updateSystemProjectDependencies(IProject project) {
                        synchronized (systemProjectDependencies) {
                            systemProjectDependencies.remove(project);
                        }
                        systemProjectDependenciesCollectionJob.schedule();
                    }
                });
        // Projects loaded before this provider exists send no event, so they are collected once now.
        systemProjectDependenciesCollectionJob.schedule();
    }

    @Override
    public void dispose() {
        // The listener added in the constructor is removed so that events no longer reach this
        // provider.
        ProjectStateMonitor.INSTANCE.removeListener(stateListener);
    }

    @Override
    public Object[] getElements(Object element) {
        // Returns null rather than an array, so this provider gives no root elements of its own.
        return null;
    }

    @Override
    public boolean hasChildren(Object parent) {
        // Answers for each node type without building the children. Category labels always report
        // true, CPU and mapping nodes report true only when a project configuration is mapped,
        // configuration nodes need a non-empty cached set, and IProject nodes need project
        // dependencies. A bare IProject is not a SystemViewNodeData and gets false here.
        if (parent instanceof SystemViewNodeData) {
            SystemViewNodeData parentNode = (SystemViewNodeData) parent;

            if (parentNode.obj instanceof String) {
                return true;
            } else if (parentNode.obj instanceof SystemSetupReader.Cpu) {
                SystemSetupReader.Cpu cpu = (SystemSetupReader.Cpu) parentNode.obj;

                // Settings are loaded again each time a CPU node is queried.
                SystemProjectSettings systemSettings =
                        SystemProjectSettings.loadSystemProjectSettings(parentNode.project);
                // A missing or unreadable system file gives no settings and no children.
                if (systemSettings == null) {
                    return false;
                }

                // The CPU's id is the key that links it to a mapping configuration.
                SystemProjectSettings.MappingConfiguration mc =
                        systemSettings.findMappingConfiguration(cpu.getId());

                if ((mc != null) && (mc.findProjectConfiguration() != null)) {
                    return true;
                } else {
                    return false;
                }
            } else if (parentNode.obj instanceof SystemProjectSettings.CoreConfiguration) {
                return true;
            } else if (parentNode.obj instanceof SystemProjectSettings.MappingConfiguration) {
                if (((SystemProjectSettings.MappingConfiguration) parentNode.obj)
                        .findProjectConfiguration()
                        != null) {
                    return true;
                } else {
                    return false;
                }
            } else if (parentNode.obj instanceof SystemProjectSettings.ProjectConfiguration) {
                Set<SystemProjectSettings.ProjectConfiguration> dependencies =
                        getDependencies(parentNode);

                // null means the project is not cached yet or this configuration is missing from
                // its entry; both give false until the job fills the cache.
                if (dependencies != null) {
                    return !dependencies.isEmpty();
                } else {
                    return false;
                }
            } else if (parentNode.obj instanceof IProject) {
                // Checks the referenced project's own dependencies, not those of the node's stored
                // configuration.
                return !ProjectCoreUtils.getDependencies((IProject) parentNode.obj).isEmpty();
            }
        }
        return false;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        // The LinkedHashSet keeps insertion order and drops any node that
        // SystemViewNodeData.equals matches to one already added.
        Set<SystemViewNodeData> elements = new LinkedHashSet<SystemViewNodeData>();

        if (parentElement instanceof IProject) {
            IProject proj = (IProject) parentElement;

            // At most one category per project: a non-system project with dependencies gets
            // dependent projects, and a system project gets only core projects, even if it has
            // dependencies.
            if (!ProjectCoreUtils.getDependencies(proj).isEmpty()
                    && !ProjectCoreUtils.isSystemProject(proj)) {
                elements.add(new SystemViewNodeData(proj, null, ProjectUIMessages.projectExplorer_dependentProjects));
            } else if (ProjectCoreUtils.isSystemProject(proj)) {
                SystemProjectSettings systemSettings =
                        SystemProjectSettings.loadSystemProjectSettings(proj);
                // A missing or unreadable system file gives no settings and no category.
                if (systemSettings == null) {
                    return elements.toArray();
                }

                Set<SystemProjectSettings.CoreConfiguration> coreConfigs =
                        systemSettings.getCoreConfigurations();

                // A contexts project with no core configurations gets no category. Any other
                // system project always gets it, even when no CPU is mapped.
                if (!coreConfigs.isEmpty() || !SystemProjectSettings.isContextsProject(proj)) {
                    elements.add(new SystemViewNodeData(proj, null, ProjectUIMessages.projectExplorer_coreProjects));
                }
            }
        } else if (parentElement instanceof SystemViewNodeData) {
            SystemViewNodeData wrapper = (SystemViewNodeData) parentElement;

            IProject parentProject = wrapper.project;
            Object nodeObj = wrapper.obj;

            if ((nodeObj instanceof String)
                    && ((String) nodeObj).equals(ProjectUIMessages.projectExplorer_dependentProjects)) {
                // Set up the children
                // Show the dependent projects from the active configuration for this project

                Map<IProject, AConfigurationSettings.ConfigurationReference> dependentProjects =
                        ProjectCoreUtils.getDependencies(
                                ProjectCoreUtils.getActiveBuildConfiguration(parentProject));

                // Each dependency node stores the build configuration resolved from its reference,
                // which the IProject branch below uses to list that project's own dependencies.
                for (Map.Entry<IProject, AConfigurationSettings.ConfigurationReference> entry :
                        dependentProjects.entrySet()) {
                    elements.add(
                            new SystemViewNodeData(
                                    parentProject,
                                    entry.getValue().resolve(entry.getKey()),
                                    entry.getKey()));
                }
            } else if ((nodeObj instanceof String)
                    && ((String) nodeObj).equals(ProjectUIMessages.projectExplorer_coreProjects)) {

                SystemProjectSettings systemSettings =
                        SystemProjectSettings.loadSystemProjectSettings(parentProject);
                if (systemSettings == null) {
                    return elements.toArray();
                }

                // A contexts project lists its core configurations directly; otherwise the
                // device's target cores are listed, keeping only CPUs whose mapping has a project
                // configuration.
                if (SystemProjectSettings.isContextsProject(parentProject)) {
                    // Show every core configuration of the contexts project
                    Set<SystemProjectSettings.CoreConfiguration> coreConfigs =
                            systemSettings.getCoreConfigurations();

                    for (SystemProjectSettings.CoreConfiguration cc : coreConfigs) {
                        elements.add(new SystemViewNodeData(parentProject, null, cc));
                    }
                } else {
                    Device device = ProjectCoreUtils.getDevice(parentProject);

                    // A device that is not real gives the category no children.
                    if (device.isReal()) {
                        Target target = ((RealDevice) device).getTarget();

                        // Cores come grouped in sets, and nodes follow the order of that map and
                        // of each set.
                        for (Set<SystemSetupReader.Cpu> isaCores : target.getAllCores().values()) {
                            for (SystemSetupReader.Cpu core : isaCores) {
                                SystemProjectSettings.MappingConfiguration mc =
                                        systemSettings.findMappingConfiguration(core.getId());
                                if ((mc != null) && (mc.findProjectConfiguration() != null)) {
                                    elements.add(new SystemViewNodeData(parentProject, null, core));
                                }
                            }
                        }
                    }
                }
            } else if (nodeObj instanceof SystemSetupReader.Cpu) {
                SystemProjectSettings systemSettings =
                        SystemProjectSettings.loadSystemProjectSettings(parentProject);
                if (systemSettings == null) {
                    return elements.toArray();
                }

                SystemProjectSettings.MappingConfiguration mc =
                        systemSettings.findMappingConfiguration(((SystemSetupReader.Cpu) nodeObj).getId());

                // A CPU node expands into at most one child, the project configuration mapped to
                // it.
                if ((mc != null) && (mc.findProjectConfiguration() != null)) {
                    elements.add(new SystemViewNodeData(parentProject, null, mc.findProjectConfiguration()));
                }
            } else if (nodeObj instanceof SystemProjectSettings.CoreConfiguration) {
                SystemProjectSettings systemSettings =
                        SystemProjectSettings.loadSystemProjectSettings(parentProject);
                if (systemSettings == null) {
                    return elements.toArray();
                }

                // Each context id of the core configuration becomes a mapping node, in the order
                // of contextIds.
                for (String contextId : ((SystemProjectSettings.CoreConfiguration) nodeObj).contextIds) {
                    elements.add(
                            new SystemViewNodeData(
                                    parentProject, null, systemSettings.findMappingConfiguration(contextId)));
                }
            } else if (nodeObj instanceof SystemProjectSettings.MappingConfiguration) {
                SystemProjectSettings.MappingConfiguration mappingConfig =
                        (SystemProjectSettings.MappingConfiguration) nodeObj;

                // A mapping node has at most one child, its project configuration.
                if (mappingConfig.findProjectConfiguration() != null) {
                    elements.add(
                            new SystemViewNodeData(parentProject, null, mappingConfig.findProjectConfiguration()));
                }
            } else if (nodeObj instanceof SystemProjectSettings.ProjectConfiguration) {
                // Read from the cache; null while the project is not collected, which leaves the
                // node without children.
                Set<SystemProjectSettings.ProjectConfiguration> dependencies = getDependencies(wrapper);
                if (dependencies != null) {
                    for (SystemProjectSettings.ProjectConfiguration pc : dependencies) {
                        elements.add(new SystemViewNodeData(parentProject, null, pc));
                    }
                }
            } else if ((nodeObj instanceof IProject) && (wrapper.configuration != null)) {
                // A dependency project node expands into the dependencies of its own resolved
                // configuration, and every level keeps the same owning project. Nodes with a null
                // configuration get no children here.
                Map<IProject, AConfigurationSettings.ConfigurationReference> dependentProjects =
                        ProjectCoreUtils.getDependencies(wrapper.configuration);
                for (Map.Entry<IProject, AConfigurationSettings.ConfigurationReference> entry :
                        dependentProjects.entrySet()) {
                    elements.add(
                            new SystemViewNodeData(
                                    parentProject,
                                    entry.getValue().resolve(entry.getKey()),
                                    entry.getKey()));
                }
            }
        }

        return elements.toArray();
    }

    @Override
    public Object getParent(Object element) {
        // Nodes hold only their owning project and no parent link, so null is returned for every
        // element.
        return null;
    }

    /**
     * Looks up the cache first by the node's owning project and then by its project configuration.
     * It returns null for other node types, for uncached projects and for configurations missing
     * from the entry. The lookup depends on ProjectConfiguration equality matching the objects the
     * job stored as keys.
     */
    private Set<SystemProjectSettings.ProjectConfiguration> getDependencies(SystemViewNodeData node) {
        if ((node.obj instanceof SystemProjectSettings.ProjectConfiguration) && (node.project != null)) {
            synchronized (systemProjectDependencies) {
                Map<
                                SystemProjectSettings.ProjectConfiguration,
                                Set<SystemProjectSettings.ProjectConfiguration>>
                        projectDependencies = systemProjectDependencies.get(node.project);
                if (projectDependencies == null) {
                    return null;
                }

                // Returns the cached set itself, the same object stored by the job.
                return projectDependencies.get(node.obj);
            }
        }

        return null;
    }
}
