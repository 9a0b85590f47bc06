package com.ixsadex.apollo.solr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Small file and query helpers for Solr work.
 */
public class Utils {

  private Utils() {
  }

  /**
   * A new empty temp file, or temp directory when directory is true, removed on JVM exit if still
   * there.
   */
  public static File createTempFile(boolean directory) throws IOException {
    File file = directory
        ? Files.createTempDirectory("fusion-solr-").toFile()
        : Files.createTempFile("fusion-solr-", ".tmp").toFile();
    file.deleteOnExit();
    return file;
  }

  /**
   * Escapes a value for use inside single quotes of Solr local params, e.g. {!field v='...'}:
   * backslashes and single quotes get a backslash.
   */
  public static String escapeLocalParamChars(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length() + 8);
    for (char c : value.toCharArray()) {
      if (c == '\\' || c == '\'') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Unpacks a zip file into a directory. Entries that would land outside the directory are
   * refused.
   */
  public static void extract(File zipFile, File destDir) throws IOException {
    Path dest = destDir.toPath().toAbsolutePath().normalize();
    Files.createDirectories(dest);
    try (ZipFile zip = new ZipFile(zipFile)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        Path target = dest.resolve(entry.getName()).normalize();
        if (!target.startsWith(dest)) {
          throw new IOException("Zip entry outside of the target directory: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
  }
}
