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
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a file manager using temporary files stored on the local filesystem
 */
@Singleton
public class TmpFileImportFileManager implements ImportFileManager {
    private static final Logger LOG = LoggerFactory.getLogger(TmpFileImportFileManager.class);
    private static final int TEMP_FILE_EXPIRATION_IN_HOURS = 1;
    private static final int EXPIRATION_CHECK_FREQUENCY_IN_MINUTES = 10;
    private static final int EXPIRATION_CHECK_INIT_DELAY_IN_MINUTES = 10;

    /**
     * Entries expire one hour after the last read or write, so each getFile call extends a file's
     * life. The listener deletes the file whenever an entry leaves the cache, whether by expiry or
     * by deleteFile.
     */
    private final Cache<String, File> tmpZipFiles = CacheBuilder.newBuilder()
            .expireAfterAccess(TEMP_FILE_EXPIRATION_IN_HOURS, TimeUnit.HOURS)
            .removalListener(notification -> {
                // Expired entries are reported as evicted and invalidated ones are not. That
                // difference only changes the log message, since the file is deleted either way.
                if (notification != null && notification.getValue() != null) { // if somehow there was no value, we can't delete a file...
                    if (notification.wasEvicted()) {
                        LOG.info("Expiring temp import zip file '" + notification.getValue().toString() + "' for token " + notification.getKey());
                    } else {
                        LOG.info("Deleting temp import zip file '" + notification.getValue().toString() + "' for token " + notification.getKey());
                    }
                    FileUtils.deleteQuietly(notification.getValue());
                }
            })
            .build();

    @Inject
    public TmpFileImportFileManager(ScheduledRunnableComponent scheduler) {
        // just clean up the cache periodically. The removal listener will do the work of deleting expired files
        scheduler.scheduleWithFixedDelay("Remove temp import zip files", () -> {
            try {
                // Guava caches drop expired entries only during later cache activity. Without this
                // call, an idle cache would keep expired files on disk. A file can therefore
                // outlive its last access by up to about 70 minutes: one hour of expiry plus one
                // 10-minute check interval.
                tmpZipFiles.cleanUp();
            } catch (Exception ex) {
                LOG.error("Error while removing temp import zip files");
                // swallow
            }
        }, EXPIRATION_CHECK_INIT_DELAY_IN_MINUTES, EXPIRATION_CHECK_FREQUENCY_IN_MINUTES, TimeUnit.MINUTES);
    }

    /***
     * Creates a token associated with a new temp file.
     * @return the token -> file pair
     * @throws RESTError If there is a problem creating the temp file.
     */
    @Override
    public Pair<String, File> newFile() throws RESTError {
        File tmpZipFile;
        try {
            tmpZipFile = getTempImportFile();
        } catch (IOException ex) {
            LOG.error("Can't create temporary import file", ex);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ImportExportErrors.CantCreateTmpImportFile, ex);
        }

        String token = UUID.randomUUID().toString();
        // The file is registered before it is returned, so it gets removed on expiry even if the
        // caller never calls deleteFile.
        tmpZipFiles.put(token, tmpZipFile);
        LOG.info("Created temp import zip file '" + tmpZipFile.toString() + "' for token " + token);
        return new Pair<>(token, tmpZipFile);
    }

    /***
     * Returns a valid file for a token.
     * @param importToken must be a valid token previously returned by a call to {@link #newFile()}.
     * @return the file matching the provided token if it exists and file can be retrieved. Exception otherwise.
     * @throws RESTError If there is a problem retrieving the file: unknown or expired token, or missing file.
     */
    @Override
    public File getFile(String importToken) throws RESTError {
        File tmpZipFile = tmpZipFiles.getIfPresent(importToken);
        if (tmpZipFile == null) {
            throw new RESTError(Response.Status.BAD_REQUEST, ImportExportErrors.InvalidImportToken, "Invalid or expired import token " + importToken);
        }
        LOG.info("Got temp import zip file '" + tmpZipFile.toString() + "' for token " + importToken);

        // An entry can still be present after its file has been removed from disk outside this
        // manager.
        if (!tmpZipFile.exists()) {
            throw new RESTError(Response.Status.BAD_REQUEST, ImportExportErrors.InvalidImportToken, "Invalid import token, file " + tmpZipFile.toString() + " does not exist");
        }

        return tmpZipFile;
    }

    /**
     * Creates a temporary file for use by an import.
     *
     * @return the created temporary file.
     * @throws IOException Problem creating the file.
     */
    private static File getTempImportFile() throws IOException {
        File temp = java.nio.file.Files.createTempFile("importFile", ".tmp").toFile();
        LOG.info("Created temp import file '" + temp.toString() + "'");
        // This only applies when the JVM terminates normally.
        temp.deleteOnExit(); // just in case stuff gets left behind
        return temp;
    }

    /**
     * Deletes the file associated with the token. Does nothing if the token is unknown.
     * @param token may be unknown or token be null. If null, nothing is done.
     */
    @Override
    public void deleteFile(String token) {
        // Guava's invalidate rejects null keys, so null has to be handled here.
        if (token == null) {
            return;
        }
        tmpZipFiles.invalidate(token);
    }
}
