package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.google.common.base.Strings;

/**
 * Items with the same affinity key are fetched by the same plugin node.
 */
public interface FetchAffinityKey
{
    String getAffinityKey();

    default boolean hasAffinityKey()
    {
        return !Strings.isNullOrEmpty(getAffinityKey());
    }
}
