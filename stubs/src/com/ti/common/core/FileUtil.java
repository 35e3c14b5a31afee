/*
 * Stand-in for the host's file helpers, not available outside the host.
 */
package com.ti.common.core;

import java.io.File;

public final class FileUtil {

  private FileUtil() {
  }

  /**
   * Deletes a file, or a directory with everything in it.
   *
   * @return true if nothing is left at that location
   */
  public static boolean delete(File file) {
    if (file == null) {
      return true;
    }
    if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) {
          delete(child);
        }
      }
    }
    return file.delete() || !file.exists();
  }
}
