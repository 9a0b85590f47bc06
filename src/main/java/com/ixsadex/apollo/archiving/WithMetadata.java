/*
 * Declares one accessor that exposes an object's archive metadata.
 */
package com.ixsadex.apollo.archiving;

public interface WithMetadata {
    ArchiveMetadata getMetadata();
}
