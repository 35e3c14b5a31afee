/*
 * Stand-in for the host's common core plug-in, not available outside the host: test-mode flag,
 * content-type checks by file name, and (stand-in only) access to the plain data files shipped in
 * the stand-in bundle and to the stand-in's "installation" (the folder the host's installed
 * compilers, device support files and products would be in).
 */
package com.ti.common.core.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class CommonCorePlugin {

  /** Symbolic name of the stand-in bundle that ships the data files. */
  public static final String PLUGIN_ID = "ide.stubs"; //$NON-NLS-1$

  /** System property (or "-testMode" program argument) that switches the host into test mode. */
  public static final String TEST_MODE_PROPERTY = "com.ti.common.core.testMode"; //$NON-NLS-1$

  private static final String DATA_FOLDER = "data/"; //$NON-NLS-1$
  private static final String INSTALL_FOLDER = "install"; //$NON-NLS-1$

  private static IPath installLocation;

  private CommonCorePlugin() {
  }

  /**
   * True when the host runs in test mode: the system property {@value #TEST_MODE_PROPERTY} is
   * "true" or the program arguments hold "-testMode".
   */
  public static boolean inTestMode() {
    if (Boolean.getBoolean(TEST_MODE_PROPERTY)) {
      return true;
    }
    try {
      String[] args = Platform.getApplicationArgs();
      return args != null && Arrays.asList(args).contains("-testMode"); //$NON-NLS-1$
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * True if a content type registered for this file name is, or is a kind of, the content type
   * with the given id. False for an unknown id.
   */
  public static boolean isFileOfContentType(String fileName, String contentTypeId) {
    if (fileName == null || contentTypeId == null) {
      return false;
    }
    IContentTypeManager manager = Platform.getContentTypeManager();
    IContentType wanted = manager.getContentType(contentTypeId);
    if (wanted == null) {
      return false;
    }
    for (IContentType type : manager.findContentTypesFor(fileName)) {
      if (type.isKindOf(wanted)) {
        return true;
      }
    }
    return false;
  }

  // == stand-in extras ===========================================================================

  /** The stand-in bundle, or null outside OSGi. */
  public static Bundle getBundle() {
    Bundle bundle = FrameworkUtil.getBundle(CommonCorePlugin.class);
    if (bundle == null) {
      try {
        bundle = Platform.getBundle(PLUGIN_ID);
      } catch (RuntimeException e) {
        // not running in OSGi
      }
    }
    return bundle;
  }

  /** The URL of a data file, given relative to the bundle's data folder; null if absent. */
  public static URL findDataEntry(String relativePath) {
    Bundle bundle = getBundle();
    if (bundle != null) {
      return bundle.getEntry(DATA_FOLDER + relativePath);
    }
    return CommonCorePlugin.class.getClassLoader().getResource(DATA_FOLDER + relativePath);
  }

  /** Opens a data file, given relative to the bundle's data folder. */
  public static InputStream openDataFile(String relativePath) throws IOException {
    URL url = findDataEntry(relativePath);
    if (url == null) {
      throw new IOException("Missing data file " + DATA_FOLDER + relativePath); //$NON-NLS-1$
    }
    return url.openStream();
  }

  /**
   * The stand-in's installation folder on the file system: the bundle's data/install tree, copied
   * once into the bundle's state location (again when the bundle changed). Compilers live under
   * tools/, device support files under base/, products under products/.
   */
  public static synchronized IPath getInstallLocation() {
    if (installLocation == null) {
      installLocation = materializeInstallation();
    }
    return installLocation;
  }

  /** Parses a data XML file (relative to the data folder) and returns its root element. */
  public static Element readDataXml(String relativePath) throws IOException {
    try (InputStream in = openDataFile(relativePath)) {
      return newDocumentBuilder().parse(in).getDocumentElement();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot read data file " + relativePath, e); //$NON-NLS-1$
    }
  }

  /**
   * A model loaded from a data XML file (relative to the data folder) on first use, once; a file
   * that cannot be read or loaded is logged as "Cannot load WHAT from FILE".
   */
  public static final class DataXmlModel<M> {
    private final String relativePath;
    private final Supplier<M> create;
    private final BiConsumer<Element, M> loader;
    private final String what;
    private volatile M model;

    public DataXmlModel(String relativePath, Supplier<M> create, BiConsumer<Element, M> loader, String what) {
      this.relativePath = relativePath;
      this.create = create;
      this.loader = loader;
      this.what = what;
    }

    public M get() {
      M m = model;
      if (m == null) {
        synchronized (this) {
          m = model;
          if (m == null) {
            m = create.get();
            try {
              loader.accept(readDataXml(relativePath), m);
            } catch (Exception e) {
              log("Cannot load " + what + " from " + relativePath, e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            model = m;
          }
        }
      }
      return m;
    }

    /** True once the model is loaded. */
    public boolean isLoaded() {
      return model != null;
    }
  }

  /** A namespace-unaware document builder that reads no external entities. */
  public static DocumentBuilder newDocumentBuilder() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
    factory.setExpandEntityReferences(false);
    return factory.newDocumentBuilder();
  }

  /** The child elements of an element with this tag name (all children for null), in order. */
  public static List<Element> children(Element parent, String tagName) {
    List<Element> result = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (tagName == null || tagName.equals(((Element) n).getTagName()))) {
        result.add((Element) n);
      }
    }
    return result;
  }

  /** An attribute's trimmed value, or null when it is absent or blank. */
  public static String attr(Element element, String name) {
    String v = element.getAttribute(name);
    return v == null || v.trim().isEmpty() ? null : v.trim();
  }

  /** An attribute as a comma-separated list (empty when absent). */
  public static List<String> listAttr(Element element, String name) {
    List<String> result = new ArrayList<>();
    String v = attr(element, name);
    if (v != null) {
      for (String s : v.split(",")) { //$NON-NLS-1$
        if (!s.trim().isEmpty()) {
          result.add(s.trim());
        }
      }
    }
    return result;
  }

  /** An element's trimmed text content. */
  public static String text(Element element) {
    return element.getTextContent() == null ? "" : element.getTextContent().trim(); //$NON-NLS-1$
  }

  /** Logs a problem of the stand-ins to the stand-in bundle's log. */
  public static void log(String message, Throwable t) {
    Bundle bundle = getBundle();
    IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, message, t);
    if (bundle != null) {
      Platform.getLog(bundle).log(status);
    } else {
      System.err.println(message);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }

  private static IPath materializeInstallation() {
    Bundle bundle = getBundle();
    if (bundle == null) {
      // Outside OSGi the data folder is used in place when it is a folder on the class path.
      URL url = findDataEntry(INSTALL_FOLDER);
      if (url != null && "file".equals(url.getProtocol())) { //$NON-NLS-1$
        return new Path(new File(url.getPath()).getAbsolutePath());
      }
    }
    File root;
    try {
      root = Platform.getStateLocation(bundle).append(INSTALL_FOLDER).toFile();
    } catch (RuntimeException e) {
      root = new File(System.getProperty("java.io.tmpdir"), PLUGIN_ID + '-' + INSTALL_FOLDER); //$NON-NLS-1$
    }
    String stamp = bundle != null ? bundle.getVersion() + "@" + bundle.getLastModified() : "classpath"; //$NON-NLS-1$ //$NON-NLS-2$
    File stampFile = new File(root, ".stamp"); //$NON-NLS-1$
    try {
      if (stampFile.isFile() && stamp.equals(Files.readString(stampFile.toPath(), StandardCharsets.UTF_8))) {
        return new Path(root.getAbsolutePath());
      }
      root.mkdirs();
      if (bundle != null) {
        Enumeration<URL> entries = bundle.findEntries(DATA_FOLDER + INSTALL_FOLDER, "*", true); //$NON-NLS-1$
        String prefix = "/" + DATA_FOLDER + INSTALL_FOLDER + "/"; //$NON-NLS-1$ //$NON-NLS-2$
        while (entries != null && entries.hasMoreElements()) {
          URL entry = entries.nextElement();
          String path = entry.getPath();
          if (!path.startsWith(prefix)) {
            continue;
          }
          File target = new File(root, path.substring(prefix.length()));
          if (path.endsWith("/")) { //$NON-NLS-1$
            target.mkdirs();
            continue;
          }
          target.getParentFile().mkdirs();
          try (InputStream in = entry.openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
      Files.writeString(stampFile.toPath(), stamp, StandardCharsets.UTF_8);
    } catch (IOException e) {
      log("Cannot set up the stand-in installation in " + root, e); //$NON-NLS-1$
    }
    return new Path(root.getAbsolutePath());
  }
}
