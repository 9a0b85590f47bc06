/*
 * Hands out temporary files keyed by random UUID tokens and deletes each file from disk once its
 * token leaves an in-memory Guava cache. newFile creates a file and registers its token, getFile
 * turns a token back into the file, and deleteFile drops a token early. A removal listener on the
 * cache deletes the file for every removed entry. Entries expire one hour after their last read or
 * write, and a scheduled task runs cache cleanup every ten minutes.
 */
package com.ixsadex.apollo.resources;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.util.Pair;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;
import com.ixsadex.apollo.service.importexport.ImportExportErrors;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TmpFileManagerImpl implements TmpFileManager {

  private static final Logger LOG = LoggerFactory.getLogger(TmpFileManagerImpl.class);

  /**
   * Used with expireAfterAccess, so each successful getFile restarts the one-hour window for that
   * token.
   */
  private static final int TEMP_FILE_EXPIRATION_IN_HOURS = 1;
  private static final int EXPIRATION_CHECK_FREQUENCY_IN_MINUTES = 10;
  private static final int EXPIRATION_CHECK_INIT_DELAY_IN_MINUTES = 10;

  private final Cache<String, File> tmpFiles;

  @Inject
  public TmpFileManagerImpl(ScheduledRunnableComponent scheduler) {
    // Files are deleted from disk whenever their token leaves the cache
    this.tmpFiles = CacheBuilder.newBuilder()
      .expireAfterAccess(TEMP_FILE_EXPIRATION_IN_HOURS, TimeUnit.HOURS)
      .removalListener(notification -> {
        if (notification != null && notification.getValue() != null) {
          // Expiry counts as an eviction; an explicit invalidate from deleteFile does not, so it
          // takes the second log branch.
          if (notification.wasEvicted()) {
            LOG.info("Expiring temp file '" + notification.getValue().toString() + "' for token " + notification.getKey());
          } else {
            LOG.info("Deleting temp file '" + notification.getValue().toString() + "' for token " + notification.getKey());
          }
          FileUtils.deleteQuietly((File) notification.getValue());
        }
      }).build();

    // Guava runs expiry only during other cache calls, so without this periodic cleanUp an idle
    // cache would keep expired files on disk.
    scheduler.scheduleWithFixedDelay("Remove temp files", () -> {
      try {
        tmpFiles.cleanUp();
      } catch (Exception ex) {
        LOG.error("Error while removing temp files");
      }
    }, EXPIRATION_CHECK_INIT_DELAY_IN_MINUTES, EXPIRATION_CHECK_FREQUENCY_IN_MINUTES, TimeUnit.MINUTES);
  }

  @Override
  public Pair<String, File> newFile(String operation) throws RESTError {
    File tmpFile;
    try {
      tmpFile = getTempImportFile(operation);
    } catch (IOException ex) {
      LOG.error("Can't create temporary " + operation + " file", ex);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ImportExportErrors.CantCreateTmpFile,
        "Can't create temporary " + operation + " file", ex);
    }

    // A fresh random UUID avoids replacing an existing key, since a replacement would also fire
    // the listener and delete the earlier file.
    String token = UUID.randomUUID().toString();
    tmpFiles.put(token, tmpFile);
    LOG.info("Created temp " + operation + " file '" + tmpFile.toString() + "' for token " + token);
    return new Pair<>(token, tmpFile);
  }

  @Override
  public File getFile(String token) throws RESTError {
    // getIfPresent counts as an access, so a lookup also extends the entry's lifetime.
    File tmpZipFile = tmpFiles.getIfPresent(token);
    if (tmpZipFile == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, ImportExportErrors.InvalidImportToken,
              "Invalid or expired import token " + token);
    }
    LOG.info("Got temp import zip file '" + tmpZipFile.toString() + "' for token " + token);

    // The file can vanish from disk while its token is still cached; both this case and an unknown
    // token give BAD_REQUEST with InvalidImportToken.
    if (!tmpZipFile.exists()) {
      throw new RESTError(Response.Status.BAD_REQUEST, ImportExportErrors.InvalidImportToken,
              "Invalid import token, file " + tmpZipFile.toString() + " does not exist");
    }

    return tmpZipFile;
  }

  private static File getTempImportFile(String operation) throws IOException {
    // Creates the file in the default temp directory, for example operation "export" gives a name
    // like exportFile<random>.tmp.
    File temp = Files.createTempFile(operation + "File", ".tmp").toFile();
    LOG.info("Created temp " + operation + " file '" + temp.toString() + "'");
    // Covers files whose tokens are still cached when the JVM shuts down normally.
    temp.deleteOnExit();
    return temp;
  }

  @Override
  public void deleteFile(String token) {
    // Guava rejects a null key, so a null token is ignored here; an unknown token makes invalidate
    // a no-op.
    if (token == null) return;
    tmpFiles.invalidate(token);
  }
}
