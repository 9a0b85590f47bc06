/*
 * Models one file-system item through path, name, type, size and timestamp queries. The default
 * methods build on those queries: read loads the whole item through getInputStream after rejecting
 * missing items and directories, and getMetadata copies every query result into an immutable map
 * keyed by name.
 */
package com.ixsadex.fusion.connector.support.fs;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface FSFile {
    InputStream getInputStream();

    String getPath();

    String getName();

    boolean exists();

    boolean isDirectory();

    boolean isFile();

    long getLength();

    long getLastModified();

    /**
     * Read this item into a byte array
     * @return the byte array
     */
    default byte[] read() {
        // The buffer is sized from getLength cast to int, so the item must be smaller than 2 GiB;
        // a zero length gives an empty array.
        final byte[] retVal = new byte[(int) getLength()];
        read(retVal);
        return retVal;
    }

    /**
     * Read this item into a byte array
     * @param data the byte array
     */
    default void read(final byte[] data) {
        if (!exists()) {
            throw new FSException("'" + getPath() + "' does not exist");
        } else if (isDirectory()) {
            throw new FSException("'" + getPath() + "' is a directory");
        }
        try (final InputStream inputStream = getInputStream()) {
            // readFully must fill the whole array, so a stream that ends early throws an
            // EOFException, which is reported as a read failure below.
            ByteStreams.readFully(inputStream, data);
        } catch (final IOException e) {
            throw new FSException("Failed to read from " + getPath(), e);
        }
    }

    default Map<String, Object> getMetadata() {
        return new ImmutableMap.Builder<String, Object>()
                .put("path", getPath())
                .put("name", getName())
                .put("exists", exists())
                .put("isDirectory", isDirectory())
                .put("isFile", isFile())
                .put("length", getLength())
                .put("lastModified", getLastModified())
                .build();
    }
}
