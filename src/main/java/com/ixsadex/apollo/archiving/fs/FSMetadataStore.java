/*
 * Stores archiving metadata on the local file system under the root folder from
 * ArchivingConfiguration, using the layout and checks in FSBase. saveMetadata writes a
 * collection's indexing context as <collectionId>.json inside the raw document folder, creating
 * that folder if needed, and reserves the next version number by creating its version_N folder.
 * markVersionSaved then records a version number in curr.version. currentVersion and readMetadata
 * depend on that file, so until it has been written for a raw document both throw
 * ArchivingException with CurrVerNotExist.
 */
package com.ixsadex.apollo.archiving.fs;

import com.google.inject.Inject;
import com.ixsadex.apollo.archiving.ArchivingChecks;
import com.ixsadex.apollo.archiving.ArchivingConfiguration;
import com.ixsadex.apollo.archiving.ArchivingException;
import com.ixsadex.apollo.archiving.MetadataStore;
import com.ixsadex.apollo.common.error.ArchivingErrors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FSMetadataStore implements MetadataStore {

    private final ArchivingConfiguration conf;

    @Inject
    public FSMetadataStore(ArchivingConfiguration conf) {
        this.conf = conf;
    }

    @Override
    public int saveMetadata(String rawDocumentName, String rawDocumentType, String collectionId, String indexingContext) throws IOException {
        ArchivingChecks.checkArgument(indexingContext, "indexing context");
        ArchivingChecks.checkArgument(rawDocumentName, "raw document name");
        ArchivingChecks.checkArgument(rawDocumentType, "raw document type");
        ArchivingChecks.checkArgument(collectionId, "collection id");

        // The collection id is checked before anything is written, so an escaping id fails without
        // creating the raw document folder.
        checkCollectionId(collectionId);
        File rawDocumentFolder = FSBase.ensureRawDocumentExists(getRoot(), rawDocumentName, true);
        File metadataFile = new File(rawDocumentFolder, collectionId + FSBase.METADA_FILE_SUFFIX);
        // There is one metadata file per collection, so a later save for the same collection
        // overwrites the earlier context regardless of the version number reserved below.
        FileUtils.writeStringToFile(metadataFile, indexingContext, "UTF8");

        int nextVersion;
        File versionFolder;
        // mkdir returns false when the folder already exists, for example when a concurrent save
        // claimed the same number, so the latest version is rescanned and the next number tried;
        // with version_1 and version_2 present the first attempt creates version_3 and returns 3.
        do {
           nextVersion = FSBase.getLatestVersion(getRoot(), rawDocumentName) + 1;
           versionFolder = new File(rawDocumentFolder, FSBase.VERSION + nextVersion);
        } while (!versionFolder.mkdir());
        // The reserved version is not made current here; it becomes current only when passed to
        // markVersionSaved.
        return nextVersion;
    }

    @Override
    public MetadataRecord readMetadata(String rawDocumentName, String collectionId) throws IOException {
        ArchivingChecks.checkArgument(rawDocumentName, "raw document name");
        ArchivingChecks.checkArgument(collectionId, "collection id");

        File metadataFile = FSBase.ensureCollectionMetadataExist(getRoot(), rawDocumentName, collectionId);
        // Version and timestamp come from curr.version rather than from the version folders, so a
        // reserved but unmarked version is not reported.
        try (FileInputStream metadataStream = new FileInputStream(metadataFile)) {
            return new MetadataRecord(
                    currentVersion(rawDocumentName),
                    IOUtils.toString(metadataStream, "UTF8"),
                    currentVersionTimestamp(rawDocumentName),
                    "doc" // document
            );
        }
    }

    @Override
    public boolean markVersionSaved(String rawDocumentName, int version) throws IOException {
        File rawDocumentFolder = FSBase.ensureRawDocumentExists(getRoot(), rawDocumentName);
        File currentVersionFile = new File(rawDocumentFolder, FSBase.CURRENT_VERSION_FILE);
        // Writes the bare decimal number, which is exactly the form currentVersion parses back.
        FileUtils.writeStringToFile(currentVersionFile, String.valueOf(version), "UTF8");
        return true;
    }

    @Override
    public int currentVersion(String rawDocumentName) throws IOException {
        File rawDocumentFolder = FSBase.ensureRawDocumentExists(getRoot(), rawDocumentName);
        File currentVersionFile = new File(rawDocumentFolder, FSBase.CURRENT_VERSION_FILE);
        if (!currentVersionFile.exists()) {
            throw new ArchivingException(ArchivingErrors.CurrVerNotExist, "File " + currentVersionFile.toString() + " does not exist");
        }
        // The content must be an integer with no surrounding whitespace, otherwise Integer.valueOf
        // throws NumberFormatException.
        return Integer.valueOf(FileUtils.readFileToString(currentVersionFile, "UTF8"));
    }

    private long currentVersionTimestamp(String rawDocumentName) throws IOException {
        File rawDocumentFolder = FSBase.ensureRawDocumentExists(getRoot(), rawDocumentName);
        File currentVersionFile = new File(rawDocumentFolder, FSBase.CURRENT_VERSION_FILE);
        if (!currentVersionFile.exists()) {
            throw new ArchivingException(ArchivingErrors.CurrVerNotExist, "File " + currentVersionFile.toString() + " does not exist");
        }
        // The timestamp is the last-modified time of curr.version in milliseconds since the epoch,
        // so it reflects when a version was last marked saved.
        return currentVersionFile.lastModified();
    }

    private static void checkCollectionId(String collectionId) throws ArchivingException {
        // Uses the same escape rule as FSBase.ensureCollectionMetadataExist, applied here before
        // any file is written.
        Path metadataPath = Paths.get(collectionId + FSBase.METADA_FILE_SUFFIX).normalize();
        if (metadataPath.getRoot() != null || metadataPath.toString().isEmpty() || metadataPath.startsWith("..")) {
            throw new ArchivingException(ArchivingErrors.CollectionMetadataNotExist, "Invalid collection id " + collectionId);
        }
    }

    private String getRoot() throws ArchivingException {
        // The configuration field is read and checked on every call rather than cached in this
        // store.
        String root = conf.root;
        ArchivingChecks.checkArgument(root, "Archiver root folder can't be empty");
        return conf.root;
    }
}
