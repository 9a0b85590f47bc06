/*
 * Resolves and validates the on-disk archive layout: one folder per raw document under a root,
 * holding one JSON metadata file per collection, numbered version_N subfolders and a curr.version
 * file. Each helper first checks that a caller-supplied name stays relative and inside the root,
 * then checks that the expected file or folder exists, throwing ArchivingException with a specific
 * error code when it does not. The collection metadata and latest-version lookups go through the
 * raw document folder check first.
 */
package com.ixsadex.apollo.archiving.fs;

import com.ixsadex.apollo.archiving.ArchivingChecks;
import com.ixsadex.apollo.archiving.ArchivingException;
import com.ixsadex.apollo.common.error.ArchivingErrors;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public interface FSBase {

    String VERSION = "version_";
    String METADA_FILE_SUFFIX = ".json";
    String CURRENT_VERSION_FILE = "curr.version";
    String LAST_CHUNK_SUFFIX = ".last";

    /**
     * Lookup-only form: a missing folder is an error rather than being created.
     */
    @NotNull
    static File ensureRawDocumentExists(String root,
                                           String rawDocumentName) throws ArchivingException {
        return ensureRawDocumentExists(root, rawDocumentName,false);
    }

    @NotNull
    static File ensureRawDocumentExists(String root,
                                           String rawDocumentName, boolean createIfNotExist) throws ArchivingException {
        // After normalization a name is rejected if it is absolute, empty or still climbs upward;
        // for example "a/../../b" becomes "../b" and fails, while "a/../b" becomes "b" and passes.
        Path rawDocumentPath = Paths.get(rawDocumentName).normalize();
        if (rawDocumentPath.getRoot() != null || rawDocumentPath.toString().isEmpty() || rawDocumentPath.startsWith("..")) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "Invalid raw document name " + rawDocumentName);
        }
        File rawDocumentFolder = new File(root, rawDocumentName);
        if (!rawDocumentFolder.isDirectory()) {
            if (!createIfNotExist) {
                throw new ArchivingException(ArchivingErrors.RawDocNotExist, "Folder " + rawDocumentFolder.toString() + " does not exist");
            }
            // mkdir creates only the final folder level, not any missing parents.
            rawDocumentFolder.mkdir();
        }
        return rawDocumentFolder;
    }

    @NotNull
    static File ensureCollectionMetadataExist(String root,
                                           String rawDocumentName,
                                           String collectionId) throws ArchivingException {
        File rawDocumentFolder = ensureRawDocumentExists(root, rawDocumentName);
        // The same escape check is applied to the metadata file name, so a collection id cannot
        // point outside the raw document folder.
        Path metadataPath = Paths.get(collectionId + METADA_FILE_SUFFIX).normalize();
        if (metadataPath.getRoot() != null || metadataPath.toString().isEmpty() || metadataPath.startsWith("..")) {
            throw new ArchivingException(ArchivingErrors.CollectionMetadataNotExist, "Invalid collection id " + collectionId);
        }
        File metadataFile = new File(rawDocumentFolder, collectionId + METADA_FILE_SUFFIX);
        if (!metadataFile.exists()) {
            throw new ArchivingException(ArchivingErrors.CollectionMetadataNotExist, "No file " + metadataFile.toString() + " exists");
        }
        return metadataFile;
    }

    static int getLatestVersion(String root, String rawDocumentName) throws ArchivingException {
        ArchivingChecks.checkArgument(rawDocumentName, "raw document name");
        File rawDocFolder = FSBase.ensureRawDocumentExists(root, rawDocumentName);
        // Takes entries named version_<n>, parses n and returns the largest; version_1 and
        // version_3 give 3. With no version folders the result is 0, so the first version saved
        // becomes 1. A suffix that is not an integer makes Integer.valueOf throw
        // NumberFormatException.
        return Arrays.stream(rawDocFolder.list((d, name) -> name.startsWith(VERSION)))
                .map(v -> Integer.valueOf(v.substring(VERSION.length())))
                .max(Integer::compareTo)
                .orElse(0);
    }

    static File ensureVersionExists(String root, String rawFileName, int version) throws ArchivingException {
        Path rawFilePath = Paths.get(rawFileName).normalize();
        if (rawFilePath.getRoot() != null || rawFilePath.toString().isEmpty() || rawFilePath.startsWith("..")) {
            throw new ArchivingException(ArchivingErrors.VerNotExist, "Invalid raw document name " + rawFileName);
        }
        // Only the final version_<version> path is required to be a directory; the raw document
        // folder is not looked up separately first.
        Path versionFolderPath = Paths.get(root, rawFileName, VERSION + version);
        File versionFolder = new File(versionFolderPath.toString());
        if (!versionFolder.isDirectory()) {
            throw new ArchivingException(ArchivingErrors.VerNotExist, "Folder " + versionFolder.toString() + " does not exist");
        }

        return  versionFolder;
    }
}
