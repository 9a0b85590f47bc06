/*
 * Names an access control node id to be fetched later, with the id of the node it was found under
 * and a metadata map, either of which may be null. Unlike the other emitted items, it has a public
 * constructor and no builder.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;

import java.util.Collections;
import java.util.Map;

/**
 * An access control node found by a fetcher that is to be fetched later in the access control
 * phase.
 */
public class AccessControlCandidate implements EmittedItem, Metadata
{
    private final String id;
    private final String parentId;
    private final Map<String, Object> metadata;

    public AccessControlCandidate(String id, String parentId, Map<String, Object> metadata)
    {
        this.id = id;
        this.parentId = parentId;
        this.metadata = metadata;
    }

    @Override
    public String getId()
    {
        return id;
    }

    public String getParentId()
    {
        return parentId;
    }

    @Override
    public Map<String, Object> getMetadata()
    {
        // The fetcher contexts pass null metadata, which reads back here as an empty map.
        return metadata == null ? Collections.emptyMap() : metadata;
    }

    @Override
    public String toString()
    {
        return "AccessControlCandidate{id='" + id + "', parentId='" + parentId + "'}";
    }
}
