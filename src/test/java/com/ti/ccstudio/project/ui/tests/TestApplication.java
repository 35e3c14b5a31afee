/*
 * Runs this fragment's JUnit tests inside a live workbench and turns the outcome into the
 * application's exit code. start blocks in the workbench event loop, and postStartup hands the
 * tests to a background thread. That thread records the result in exitCode and then asks the UI
 * thread to close the workbench. Once the loop ends, start returns exitCode.
 */
package com.ti.ccstudio.project.ui.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the workbench and, once it is up, runs every *Test class of this fragment with JUnit on
 * a separate thread (UI work goes through Display.syncExec), prints "N passed, N failed", closes
 * the workbench and returns 0 when all passed. -Dtests=Name1,Name2 runs only those classes.
 */
public class TestApplication implements IApplication {

  /**
   * Starts at 1, so a run that never reaches the assignment reports failure. It is volatile
   * because the runner thread writes it and the main thread reads it after the workbench returns.
   */
  private volatile int exitCode = 1;

  @Override
  public Object start(IApplicationContext context) throws Exception {
    Display display = PlatformUI.createDisplay();
    try {
      PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
        @Override
        public void initialize(org.eclipse.ui.application.IWorkbenchConfigurer configurer) {
          IDE.registerAdapters();
        }

        @Override
        public String getInitialWindowPerspectiveId() {
          return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
        }

        @Override
        public org.eclipse.core.runtime.IAdaptable getDefaultPageInput() {
          return ResourcesPlugin.getWorkspace().getRoot();
        }

        @Override
        public void postStartup() {
          // Runs off the UI thread so the event loop keeps dispatching while tests wait. As a
          // daemon thread, it cannot keep the JVM alive after shutdown.
          Thread runner = new Thread(TestApplication.this::runTests, "test runner"); //$NON-NLS-1$
          runner.setDaemon(true);
          runner.start();
        }

        @Override
        public boolean preShutdown() {
          try {
            // A failed save is only printed, and shutdown still proceeds because the method
            // returns true.
            ResourcesPlugin.getWorkspace().save(true, null);
          } catch (Exception e) {
            e.printStackTrace();
          }
          return true;
        }
      });
    } finally {
      display.dispose();
    }
    return exitCode;
  }

  private void runTests() {
    try {
      List<Class<?>> classes = testClasses();
      Result result = new JUnitCore().run(classes.toArray(new Class<?>[0]));
      for (Failure f : result.getFailures()) {
        System.out.println("FAILED " + f.getTestHeader()); //$NON-NLS-1$
        System.out.println(f.getTrace());
      }
      int failed = result.getFailureCount();
      System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
      // Zero tests run counts as failure; for example, -Dtests naming no existing class gives 0
      // run, so the exit code is 1.
      exitCode = failed == 0 && result.getRunCount() > 0 ? 0 : 1;
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      // This runs in finally, so the workbench closes even if discovery throws, which lets start
      // return.
      PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
    }
  }

  private List<Class<?>> testClasses() throws ClassNotFoundException {
    Bundle host = FrameworkUtil.getBundle(TestApplication.class);
    String only = System.getProperty("tests"); //$NON-NLS-1$
    List<Class<?>> classes = new ArrayList<>();
    Enumeration<URL> entries = host.findEntries("/com", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
    for (URL url : entries == null ? Collections.<URL>emptyList() : Collections.list(entries)) {
      // For example, "/com/ti/x/FooTest.class" becomes "com.ti.x.FooTest".
      String name = url.getPath().substring(1).replace(".class", "").replace('/', '.'); //$NON-NLS-1$ //$NON-NLS-2$
      String simple = name.substring(name.lastIndexOf('.') + 1);
      // Names are matched exactly without trimming, so "-Dtests=A, B" never matches B.
      if (only == null || List.of(only.split(",")).contains(simple)) { //$NON-NLS-1$
        classes.add(host.loadClass(name));
      }
    }
    // Sorting gives a stable run order, since findEntries promises none.
    classes.sort((a, b) -> a.getName().compareTo(b.getName()));
    return classes;
  }

  @Override
  public void stop() {
  }
}
