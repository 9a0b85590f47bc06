/*
 * Gathers entries into an insertion-ordered set, so an entry found twice keeps its first place.
 * Class loader URLs from the given loader up to the root come first, then java.class.path, then
 * the extra entries.
 */
package com.ixsadex.apollo.exec;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

/**
 * The classpath this JVM was started with (the URLs of the class loader chain, else
 * java.class.path), less the entries whose file name matches an exclusion pattern, plus extra
 * entries. Pathing jars (a jar whose manifest Class-Path lists the real jars) are expanded unless
 * keepPathingJars is set.
 */
public class InheritedClassPath extends AbstractClassPath {

  private final ClassLoader classLoader;
  private final List<Pattern> exclusions = new ArrayList<>();
  private final List<String> extraEntries;
  private final boolean keepPathingJars;

  public InheritedClassPath(ClassLoader classLoader, List<String> exclusionPatterns, List<String> extraEntries,
                            boolean keepPathingJars) {
    this.classLoader = classLoader;
    for (String p : exclusionPatterns) {
      if (p != null && !p.trim().isEmpty()) {
        // Blank and null patterns are skipped, and the others are trimmed, so an invalid regex
        // fails here in the constructor.
        exclusions.add(Pattern.compile(p.trim()));
      }
    }
    this.extraEntries = extraEntries;
    this.keepPathingJars = keepPathingJars;
  }

  @Override
  public Iterator<String> create() throws IOException {
    Set<String> entries = new LinkedHashSet<>();
    for (ClassLoader cl = classLoader; cl != null; cl = cl.getParent()) {
      if (cl instanceof URLClassLoader) {
        for (URL url : ((URLClassLoader) cl).getURLs()) {
          if ("file".equals(url.getProtocol())) {
            add(entries, toPath(url));
          }
        }
      }
    }
    // Empty pieces, from a missing property or doubled separators, are skipped, and relative
    // entries are made absolute against the working directory.
    for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
      if (!entry.isEmpty()) {
        add(entries, new File(entry).getAbsolutePath());
      }
    }
    // Extra entries bypass add, so they are not excluded, expanded or made absolute.
    entries.addAll(extraEntries);
    return entries.iterator();
  }

  private void add(Set<String> entries, String path) throws IOException {
    File file = new File(path);
    String name = file.getName();
    for (Pattern p : exclusions) {
      // find matches anywhere in the name, so the pattern spark also drops spark-core.jar unless
      // it is anchored.
      if (p.matcher(name).find()) {
        return;
      }
    }
    String manifestClassPath = null;
    if (!keepPathingJars && name.endsWith(".jar") && file.isFile()) {
      try (JarFile jar = new JarFile(file)) {
        Manifest mf = jar.getManifest();
        manifestClassPath = mf != null ? mf.getMainAttributes().getValue("Class-Path") : null;
      }
    }
    if (manifestClassPath == null || manifestClassPath.trim().isEmpty()) {
      entries.add(path);
      return;
    }
    // a pathing jar: its entries are relative URLs to the jar's folder
    for (String ref : manifestClassPath.trim().split("\\s+")) {
      // References resolve against the jar's folder, so lib/a.jar in /opt/x/p.jar gives
      // /opt/x/lib/a.jar, and add runs again, which expands nested pathing jars.
      URL url = new URL(file.getParentFile().toURI().toURL(), ref);
      if ("file".equals(url.getProtocol())) {
        add(entries, toPath(url));
      }
    }
  }

  private static String toPath(URL url) {
    try {
      return new File(url.toURI()).getAbsolutePath();
    } catch (URISyntaxException | IllegalArgumentException e) {
      // Used when the URL is not a valid URI, for example a path with unescaped spaces.
      return new File(url.getPath()).getAbsolutePath();
    }
  }
}
