package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.util.Pair;

import java.io.File;

/**
 * Provides an interface for managing (creating and retrieving) temp files to be used for imports
 */
public interface ImportFileManager {

    /***
     * Creates a token associated with a new temp file.
     * @return the token -> file pair
     * @throws RESTError If there is a problem creating the temp file.
     */
    Pair<String, File> newFile() throws RESTError;

    /***
     * Returns a valid file for a token.
     * @param importToken must be a valid token previously returned by a call to {@link #newFile()}.
     * @return the file matching the provided token if it exists and file can be retrieved. Exception otherwise.
     * @throws RESTError If there is a problem retrieving the file: unknown or expired token, or missing file.
     */
    File getFile(String importToken) throws RESTError;

    /**
     * Deletes the file associated with the token. Does nothing if the token is unknown.
     * @param token may be unknown or token be null. If null, nothing is done.
     */
    void deleteFile(String token);
}
