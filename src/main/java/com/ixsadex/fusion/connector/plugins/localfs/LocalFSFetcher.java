/*
 * Hands the shared file system fetcher the local configuration, the local file system and the
 * per-file input validator; all fetching logic is inherited.
 */
package com.ixsadex.fusion.connector.plugins.localfs;

import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.localfs.fs.LocalFS;
import com.ixsadex.fusion.connector.support.fs.FSFile;
import com.ixsadex.fusion.connector.support.fs.FileSystemFetcher;

import javax.inject.Inject;

public class LocalFSFetcher extends FileSystemFetcher {

  /**
   * The validator comes from the fetch-input binding in the plugin's fetch module.
   */
  @Inject
  public LocalFSFetcher(LocalFSConfig config, LocalFS fs, Validator<FSFile, FetchInputValidationResult> validator) {
    super(config, fs, validator);
  }
}
