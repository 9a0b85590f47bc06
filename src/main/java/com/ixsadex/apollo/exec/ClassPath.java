package com.ixsadex.apollo.exec;

import java.io.IOException;
import java.util.Iterator;

/**
 * The entries (jars or folders) of a JVM's classpath, made when asked for.
 */
public interface ClassPath {

  Iterator<String> create() throws IOException;

  /**
   * The entries joined with the platform's path separator, as -cp takes them.
   */
  String asString() throws IOException;
}
