/*
 * Stores and reads archived document chunks as files under a configured root, laid out as
 * root/rawFileName/version_N/ with one file per chunk. Chunk files are named by their number, and
 * the final chunk carries the .last suffix, which is how readChunk tells readers that nothing
 * follows. Every folder lookup goes through resolveVersionFolderPath, which rejects raw file names
 * that resolve outside the root. Saving creates the version folder on demand, reading requires it
 * to exist, and deleting returns quietly when it is missing.
 */
package com.ixsadex.apollo.archiving.fs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.archiving.AbstractArchivingComponentImpl;
import com.ixsadex.apollo.archiving.ArchivingChecks;
import com.ixsadex.apollo.archiving.ArchivingConfiguration;
import com.ixsadex.apollo.archiving.ArchivingException;
import com.ixsadex.apollo.archiving.ChunkInputStream;
import com.ixsadex.apollo.archiving.MetadataStore;
import com.ixsadex.apollo.common.error.ArchivingErrors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File System implementation of {@link com.ixsadex.apollo.archiving.ArchivingComponent}.
 *
 * Configuration parameters:
 * root - Folder where to archive to
 */
public class FSArchivingComponentImpl extends AbstractArchivingComponentImpl {
    private static final Logger LOG = LoggerFactory.getLogger(FSArchivingComponentImpl.class);

    @Inject
    public FSArchivingComponentImpl(ArchivingConfiguration conf,
                                    ObjectMapper mapper, MetadataStore metadataStore)
            throws ArchivingException {
        // The superclass stores conf first because getRoot reads it. The result of mkdirs is
        // ignored, so a root that cannot be created shows up later as a VerNotExist error from
        // ensureVersionExists.
        super(conf, metadataStore, mapper);

        // Make sure the root folder exists
        new File(getRoot()).mkdirs();
    }


    @Override
    protected void deleteVersion(String rawDocumentName, int version) throws IOException {
        // If version folder does not exist return since it was deleted meanwhile
        if (!checkVersionExists(getRoot(), rawDocumentName, version)) return;

        // Delete folder and all its content
        FileUtils.deleteDirectory(getVersionFolder(getRoot(), rawDocumentName, version));
    }

    @Override
    protected ChunkInputStream readChunk(String rawDocumentName, int version, int chunkNumber)
            throws IOException {
        File versionFolder = getVersionFolder(getRoot(), rawDocumentName, version);

        // Try the regular chunk file first
        File chunkFile = new File(versionFolder, String.valueOf(chunkNumber));
        boolean last = false;
        // For chunk 3 the files tried are 3 and then 3.last, and only the second one marks the
        // stream as last.
        if (!chunkFile.exists()) {
            // Try in case it is the last chunk
            chunkFile = new File(versionFolder, String.valueOf(chunkNumber) + LAST_CHUNK_SUFFIX);
            if (!chunkFile.exists()) {
                throw new ArchivingException(ArchivingErrors.ChunkNotExist, "File " +
                        chunkFile.toString() + " does not exist");
            }
            last = true;
        }

        // Return the chunk stream
        return new ChunkInputStream(new FileInputStream(chunkFile), (int)chunkFile.length(), last);
    }

    @Override
    protected void saveNextChunk(byte[] chunk, int offset, int size, String rawFileName, int version,
                                 int chunkNumber, boolean last) throws IOException {
        ArchivingChecks.checkArgument(chunkNumber, "chunkNumber");
        ArchivingChecks.checkPreCondition(offset >= 0, "invalid offset");
        ArchivingChecks.checkArgument(chunk, "chunk");
        ArchivingChecks.checkPreCondition(offset + size <= chunk.length, "invalid offset or size to save");

        // Create the version folder
        File versionFolder = ensureVersionExists(getRoot(), rawFileName, version);

        // Write content to new chunk file
        FileUtils.writeByteArrayToFile(new File(versionFolder, String.valueOf(chunkNumber) +
                (last ? LAST_CHUNK_SUFFIX : "")), chunk, offset, size);
    }

    /**
     * Reads conf.root on each call, so paths are always built from the current configured value,
     * and a missing root fails the argument check.
     */
    private String getRoot() throws ArchivingException {
        String root = conf.root;
        ArchivingChecks.checkArgument(root, "Archiver root folder can't be empty");
        return root;
    }

    static String VERSION = "version_";
    static String LAST_CHUNK_SUFFIX = ".last";

    /**
     * Builds root/rawFileName/version_N and requires its normalized absolute form to lie strictly
     * inside the normalized root. For root /data, rawFileName ../etc and version 1, the path
     * normalizes to /etc/version_1 and is rejected. The unnormalized path is what gets returned.
     */
    private static Path resolveVersionFolderPath(String root, String rawFileName, int version)
            throws ArchivingException {
        Path versionFolderPath = Paths.get(root, rawFileName, VERSION + String.valueOf(version));
        Path rootPath = Paths.get(root).toAbsolutePath().normalize();
        Path normalized = versionFolderPath.toAbsolutePath().normalize();
        ArchivingChecks.checkPreCondition(normalized.startsWith(rootPath) && !normalized.equals(rootPath),
                "Invalid raw file name " + rawFileName);
        return versionFolderPath;
    }

    static File ensureVersionExists(String root, String rawFileName, int version) throws ArchivingException {
        // Get folder for version
        Path versionFolderPath = resolveVersionFolderPath(root, rawFileName, version);
        File versionFolder = new File(versionFolderPath.toString());

        // Make sure version folder exists
        versionFolder.mkdirs();
        // mkdirs also returns false when the folder already exists, so the directory test is what
        // decides success.
        if (!versionFolder.isDirectory()) {
            throw new ArchivingException(ArchivingErrors.VerNotExist, "Folder " +
                    versionFolder.toString() + " does not exist");
        }
        return versionFolder;
    }


    static File getVersionFolder(String root, String rawFileName, int version) throws ArchivingException {
        Path versionFolderPath = resolveVersionFolderPath(root, rawFileName, version);
        File versionFolder = new File(versionFolderPath.toString());
        if (!versionFolder.isDirectory()) {
            throw new ArchivingException(ArchivingErrors.VerNotExist, "Folder " +
                    versionFolder.toString() + " does not exist");
        }
        return versionFolder;
    }

    /**
     * Uses exists, so any file at the version path counts as present, not only a directory.
     */
    static boolean checkVersionExists(String root, String rawFileName, int version) throws ArchivingException {
        Path versionFolderPath = resolveVersionFolderPath(root, rawFileName, version);
        File versionFolder = new File(versionFolderPath.toString());
        return versionFolder.exists();

    }
}
