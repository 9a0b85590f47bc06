package com.ixsadex.fusion.connector.support.fs;

import java.util.List;

/**
 * A file system a connector crawls: opened before fetching starts, closed after.
 */
public interface FS {

  void open();

  void close();

  boolean isOpen();

  /**
   * The URI scheme of the file system's paths, e.g. "file".
   */
  String getScheme();

  String getFileSeparator();

  /**
   * The file at the path; it need not exist.
   */
  FSFile get(String path);

  List<FSFile> getChildren(FSFile parent);
}
