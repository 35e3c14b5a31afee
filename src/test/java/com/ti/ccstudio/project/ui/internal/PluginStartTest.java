/*
 * Checks, inside the running workbench, that the plug-in's activator is active and has a delegate,
 * that every icon path in ProjectUIImages gives an image, and that every message in
 * ProjectUIMessages has text. The last two tests walk the public static String fields by
 * reflection, so a constant added to either class is checked without changing the tests.
 */
package com.ti.ccstudio.project.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The plug-in's start in the running IDE: activator, extension point, images and messages. */
public class PluginStartTest {

  @Test
  public void pluginIsActiveWithItsDelegate() {
    ProjectUIPlugin plugin = ProjectUIPlugin.getDefault();
    assertNotNull(plugin);
    assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
    assertNotNull(plugin.getProjectUIDelegate());
  }

  @Test
  public void everyIconPathGivesAnImage() throws Exception {
    for (Field f : ProjectUIImages.class.getFields()) {
      if (f.getType() == String.class && Modifier.isStatic(f.getModifiers())) {
        String path = (String) f.get(null);
        // The image lookup runs through Display.syncExec on the UI thread, and the path is the
        // assertion message, so a failure names the icon.
        Display.getDefault().syncExec(() -> assertNotNull(path, ProjectUIImages.getImage(path)));
      }
    }
  }

  @Test
  public void everyMessageHasText() throws Exception {
    List<String> missing = new ArrayList<>();
    for (Field f : ProjectUIMessages.class.getFields()) {
      if (f.getType() == String.class && Modifier.isStatic(f.getModifiers())) {
        String text = (String) f.get(null);
        // Eclipse NLS fills an unbound message field with text starting "NLS missing message", so
        // that prefix counts as missing, just as null does.
        if (text == null || text.startsWith("NLS missing message")) { //$NON-NLS-1$
          missing.add(f.getName());
        }
      }
    }
    // Names are gathered first, so one failure lists every missing key instead of stopping at the
    // first.
    assertTrue("no text for " + missing, missing.isEmpty()); //$NON-NLS-1$
  }
}
