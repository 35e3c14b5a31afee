package com.ti.ccstudio.project.ui.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.common.core.ICommonTypes.ToolChain;

/** Helpers the tests share: projects made by the stand-in's creator, UI calls, waiting. */
public final class TestSupport {

  private TestSupport() {
  }

  /** A project of the device (id as in the devices data, e.g. "MSP430.MSP430F1000"), made as the host's creator makes it. */
  public static IProject createProject(String name, String deviceId, ToolChain toolChain, String templateId)
      throws CoreException {
    ProjectCreator.CCSProjectCreationCommand cmd =
        new ProjectCreator.CCSProjectCreationCommand(name, Device.getInstance(deviceId));
    cmd.toolChain = toolChain;
    cmd.templateId = templateId;
    IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd, null);
    waitForJobs();
    return project;
  }

  public static IFile writeFile(IProject project, String path, String content) throws CoreException {
    IFile file = project.getFile(path);
    for (IResource parent = file.getParent(); parent instanceof IFolder && !parent.exists(); parent = parent.getParent()) {
      createFolders((IFolder) parent);
    }
    ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    if (file.exists()) {
      file.setContents(in, true, false, null);
    } else {
      file.create(in, true, null);
    }
    return file;
  }

  private static void createFolders(IFolder folder) throws CoreException {
    if (folder.getParent() instanceof IFolder && !folder.getParent().exists()) {
      createFolders((IFolder) folder.getParent());
    }
    folder.create(true, true, null);
  }

  /** Runs on the UI thread and returns its result; exceptions come back wrapped. */
  public static <T> T ui(Callable<T> call) {
    Object[] result = new Object[2];
    Display.getDefault().syncExec(() -> {
      try {
        result[0] = call.call();
      } catch (Throwable t) {
        result[1] = t;
      }
    });
    if (result[1] != null) {
      throw new RuntimeException((Throwable) result[1]);
    }
    @SuppressWarnings("unchecked")
    T value = (T) result[0];
    return value;
  }

  /** Waits (at most a minute) until no job runs or waits, letting the UI thread work meanwhile. */
  public static void waitForJobs() {
    long end = System.currentTimeMillis() + 60000;
    for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
      Display.getDefault().syncExec(() -> {
        while (Display.getDefault().readAndDispatch()) {
          // drain
        }
      });
      if (Job.getJobManager().isIdle()) {
        quiet++;
      } else {
        quiet = 0;
      }
      sleep(100);
    }
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static void deleteAllProjects() throws CoreException {
    for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      p.delete(true, true, null);
    }
    waitForJobs();
  }
}
