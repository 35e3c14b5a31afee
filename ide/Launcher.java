/*
 * Writes config.ini, starts Equinox with it, then exits with the application's result. main sorts
 * the folder's jars and reads each one's Bundle-SymbolicName through symbolicName. It then writes
 * one osgi.bundles entry per bundle and passes the folders and the application on as standard
 * Eclipse arguments. EclipseStarter.run must return before shutdown and System.exit run.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the IDE: writes a fresh configuration/config.ini that lists every bundle of a folder,
 * runs the given application in Equinox, shuts the framework down and exits with the
 * application's result (EclipseStarter.main would never exit).
 *
 * Usage: java -cp org.eclipse.osgi.jar Launcher.java BUNDLES_DIR CONFIG_DIR WORKSPACE APPLICATION [more args]
 */
public class Launcher {

  private static final Map<String, String> START = Map.of(
      "org.apache.felix.scr", "@2:start",
      "org.eclipse.equinox.common", "@2:start",
      "org.eclipse.equinox.event", "@2:start",
      "org.eclipse.core.runtime", "@4:start");

  public static void main(String[] args) throws Exception {
    File bundles = new File(args[0]).getAbsoluteFile();
    File config = new File(args[1]).getAbsoluteFile();
    config.mkdirs();
    List<String> entries = new ArrayList<>();
    File[] jars = bundles.listFiles((d, n) -> n.endsWith(".jar"));
    // listFiles gives no order, so sorting keeps the osgi.bundles list the same from run to run.
    Arrays.sort(jars);
    for (File jar : jars) {
      String name = symbolicName(jar);
      // Jars without a symbolic name are not bundles. The framework jar itself already runs from
      // the class path, so it is not listed either.
      if (name == null || name.equals("org.eclipse.osgi")) {
        continue;
      }
      // "reference:" makes Equinox use each jar where it lies instead of copying it, e.g.
      // "reference:file:/b/org.eclipse.core.runtime.jar@4:start".
      entries.add("reference:" + jar.toURI() + START.getOrDefault(name, ""));
    }
    try (FileWriter w = new FileWriter(new File(config, "config.ini"))) {
      w.write("osgi.bundles.defaultStartLevel=4\n");
      // config.ini is read as a properties file, where a backslash would be taken as an escape.
      w.write("osgi.bundles=" + String.join(",", entries).replace("\\", "/") + "\n");
    }
    List<String> eclipseArgs = new ArrayList<>(List.of(
        "-configuration", config.toURI().toString(), "-data", new File(args[2]).getAbsolutePath(),
        "-application", args[3], "-consoleLog", "-nosplash"));
    eclipseArgs.addAll(Arrays.asList(args).subList(4, args.length));
    System.setProperty("osgi.checkConfiguration", "true");
    // Stays 1 if run throws.
    int code = 1;
    try {
      Object result = EclipseStarter.run(eclipseArgs.toArray(new String[0]), null);
      // A result that is not an Integer, such as null, counts as success.
      code = result instanceof Integer ? (Integer) result : 0;
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      try {
        // Runs in finally so the framework stops even when the application failed. A failure here
        // is only printed, so the exit still happens.
        EclipseStarter.shutdown();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    System.exit(code);
  }

  private static String symbolicName(File jar) throws IOException {
    try (JarFile f = new JarFile(jar)) {
      Manifest m = f.getManifest();
      String n = m == null ? null : m.getMainAttributes().getValue("Bundle-SymbolicName");
      // Drops the directives after the name, e.g. "a.b; singleton:=true" gives "a.b".
      return n == null ? null : n.split(";")[0].trim();
    }
  }
}
