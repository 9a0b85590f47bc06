package com.ixsadex.apollo.exec;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Jar and classpath helpers.
 */
public class JarUtil {

  private JarUtil() {
  }

  /**
   * The URLs of the classpath the given class loader sees (see {@link InheritedClassPath}), less the
   * entries whose file name matches one of the exclusion patterns.
   */
  public static URLList getClasspathUrls(ClassLoader classLoader, List<String> exclusionPatterns,
                                         boolean keepPathingJars) throws IOException {
    Iterator<String> entries = new InheritedClassPath(classLoader, exclusionPatterns, Collections.emptyList(),
        keepPathingJars).create();
    List<URL> urls = new ArrayList<>();
    while (entries.hasNext()) {
      urls.add(new File(entries.next()).toURI().toURL());
    }
    return new URLList(urls);
  }
}
