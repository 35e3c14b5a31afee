/*
 * Checks that turning on the filter with id FILTER in the Project Explorer hides a file excluded
 * from the active build configuration, while an ordinary file stays listed. The test records the
 * filters active beforehand, activates that set plus FILTER, and in a finally block reactivates
 * exactly the recorded set, so later tests find the explorer as it was. Items are looked up with
 * testFindItem, which finds only items already created, so the viewer is expanded to level 2
 * before each lookup.
 */
package com.ti.ccstudio.project.ui.internal.navigator;

import static com.ti.ccstudio.project.ui.tests.TestSupport.createProject;
import static com.ti.ccstudio.project.ui.tests.TestSupport.ui;
import static com.ti.ccstudio.project.ui.tests.TestSupport.waitForJobs;
import static com.ti.ccstudio.project.ui.tests.TestSupport.writeFile;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.ICommonFilterDescriptor;
import org.eclipse.ui.navigator.INavigatorFilterService;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.ui.tests.TestSupport;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/** The Project Explorer filter that hides resources excluded from the build. */
public class ExcludedResourceFilterTest {

  private static final String FILTER = "com.ti.ccstudio.project.ui.filters.excludedResources";

  @After
  public void tearDown() throws Exception {
    TestSupport.deleteAllProjects();
  }

  @Test
  public void projectExplorerHidesExcludedFilesWhileTheFilterIsOn() throws Exception {
    IProject p = createProject("filtered", "MSP430.MSP430F1000", ToolChain.TI,
        "com.ti.common.project.core.emptyProjectTemplate");
    IFile main = writeFile(p, "main.c", "int main(void) { return 0; }\n");
    IFile extra = writeFile(p, "extra.c", "int extra;\n");
    // Excludes extra.c in the active configuration only; saveBuildInfo stores the exclusion, and
    // waitForJobs lets the resulting work finish before the explorer is shown.
    CTIProjectCoreUtils.excludeFromBuild(extra, CTIProjectCoreUtils.getActiveBuildConfiguration(p), true);
    CTIProjectCoreUtils.saveBuildInfo(p);
    waitForJobs();

    CommonNavigator explorer = ui(() -> (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
        .getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER));
    CommonViewer viewer = explorer.getCommonViewer();
    // the IDE's page input is the workspace root; the test application's workbench gives none
    ui(() -> {
      if (viewer.getInput() == null) {
        viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
      }
      return null;
    });
    INavigatorFilterService filters = explorer.getNavigatorContentService().getFilterService();
    List<String> before = new ArrayList<>();
    // Records the ids active now so the finally block can put them back.
    for (ICommonFilterDescriptor d : filters.getVisibleFilterDescriptors()) {
      if (filters.isActive(d.getId())) {
        before.add(d.getId());
      }
    }
    try {
      ui(() -> {
        viewer.expandToLevel(2);
        return null;
      });
      // With FILTER off, the excluded file is listed, so the null found later comes from the
      // filter.
      assertNotNull(ui(() -> viewer.testFindItem(extra)));

      List<String> with = new ArrayList<>(before);
      with.add(FILTER);
      ui(() -> {
        // activateFilterIdsAndUpdateViewer takes the whole set of active ids, so the recorded ids
        // are passed along with FILTER.
        filters.activateFilterIdsAndUpdateViewer(with.toArray(new String[0]));
        // Expanded again so the lookups below see the refiltered items.
        viewer.expandToLevel(2);
        return null;
      });
      assertNull(ui(() -> viewer.testFindItem(extra)));
      assertNotNull(ui(() -> viewer.testFindItem(main)));
    } finally {
      ui(() -> {
        filters.activateFilterIdsAndUpdateViewer(before.toArray(new String[0]));
        return null;
      });
    }
  }
}
