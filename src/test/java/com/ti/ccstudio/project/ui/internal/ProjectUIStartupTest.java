/*
 * Runs the plug-in's startup, found under org.eclipse.ui.startup, after writing into the
 * com.ti.ccstudio.ui instance preferences the values that the startup compares with. setUp stores
 * the current install and workspace locations, so only the value a test then changes differs. It
 * also clears every configuration's rebuild flag, so any later needsRebuild can only come from the
 * startup. One test expects an older stored host version to bring a validation error, and the
 * other expects a changed workspace location to flag both configurations for rebuild.
 */
package com.ti.ccstudio.project.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.IStartup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ti.ccstudio.project.core.internal.build.ProjectValidator;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;

/**
 * The plug-in's startup as plugin.xml declares it: after the host's version or the workspace's
 * location changed since the last start (what the host stored then), it revalidates the projects
 * and, after a workspace move, marks their configurations for rebuild.
 */
public class ProjectUIStartupTest {

  private IProject project;

  private IConfiguration active;

  private IEclipsePreferences lastStart;

  @Before
  public void setUp() throws Exception {
    // The null template id gives a project without template content.
    project = TestSupport.createProject("revalidated", "MSP430.MSP430F1000", ToolChain.TI, null);
    active = ProjectCoreUtils.getActiveBuildConfiguration(project);
    // Clearing the flag on every configuration makes needsRebuild in the tests depend on the
    // startup alone.
    for (IConfiguration cfg : active.getManagedProject().getConfigurations()) {
      cfg.setRebuildState(false);
    }
    // what the host stored at the last start: this installation and workspace
    lastStart = InstanceScope.INSTANCE.getNode("com.ti.ccstudio.ui"); //$NON-NLS-1$
    lastStart.put("lastInstallLocation", Platform.getInstallLocation().getURL().toExternalForm()); //$NON-NLS-1$
    lastStart.put("lastWorkspaceLocation", ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString()); //$NON-NLS-1$
  }

  @After
  public void tearDown() throws Exception {
    TestSupport.deleteAllProjects();
  }

  @Test
  public void olderHostVersionRevalidatesProjects() throws Exception {
    // The compiler version is set to 99.0.0 without any validation running, so no problem exists
    // until the startup revalidates.
    new CCSConfigurationSettings(active).setCompilerVersion(new Version("99.0.0", ToolChain.TI)); //$NON-NLS-1$
    assertEquals(0, validationProblems().length);

    // Storing an older host version than the running one is what makes the startup revalidate.
    lastStart.put("lastHostVersion", "0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
    runStartup();

    IMarker[] problems = validationProblems();
    // Exactly one marker is expected, of error severity, and its message must name 99.0.0 (it is
    // also the assertion's failure text).
    assertEquals(1, problems.length);
    assertEquals(IMarker.SEVERITY_ERROR, problems[0].getAttribute(IMarker.SEVERITY, -1));
    assertTrue(problems[0].getAttribute(IMarker.MESSAGE, ""), //$NON-NLS-1$
        problems[0].getAttribute(IMarker.MESSAGE, "").contains("99.0.0")); //$NON-NLS-1$ //$NON-NLS-2$
    // the workspace did not move: nothing to rebuild
    assertFalse(active.needsRebuild());
  }

  @Test
  public void workspaceMoveMarksEveryConfigurationForRebuild() throws Exception {
    // A workspace path that cannot match the current one counts as a workspace move.
    lastStart.put("lastWorkspaceLocation", "/elsewhere/workspace"); //$NON-NLS-1$ //$NON-NLS-2$
    runStartup();

    IConfiguration[] configurations = active.getManagedProject().getConfigurations();
    // The created project has two configurations, and each one must be flagged for rebuild.
    assertEquals(2, configurations.length);
    for (IConfiguration cfg : configurations) {
      assertTrue(cfg.getName(), cfg.needsRebuild());
    }
  }

  private IMarker[] validationProblems() throws Exception {
    // With includeSubtypes false and DEPTH_ZERO, only markers of exactly the validator's type on
    // the project resource itself are counted.
    return project.findMarkers(ProjectValidator.MARKER_TYPE, false, IResource.DEPTH_ZERO);
  }

  private static void runStartup() throws Exception {
    // The startup is found through the extension registry, so the test fails if plugin.xml does
    // not declare the class, and createExecutableExtension builds it as the platform would.
    for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup")) { //$NON-NLS-1$
      if (ProjectUIStartup.class.getName().equals(e.getAttribute("class"))) { //$NON-NLS-1$
        ((IStartup) e.createExecutableExtension("class")).earlyStartup(); //$NON-NLS-1$
        // Waiting for jobs lets the work the startup schedules finish before any assertion.
        TestSupport.waitForJobs();
        return;
      }
    }
    fail("ProjectUIStartup is not declared under org.eclipse.ui.startup"); //$NON-NLS-1$
  }
}
