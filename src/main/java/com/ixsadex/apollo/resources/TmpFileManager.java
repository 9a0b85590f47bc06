/*
 * Contract for creating temporary files from a prefix, and for fetching and deleting them by file
 * name.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.util.Pair;

import java.io.File;

public interface TmpFileManager {
  Pair<String, File> newFile(String prefix) throws RESTError;
  File getFile(String fileName) throws RESTError;
  void deleteFile(String fileName);
}
