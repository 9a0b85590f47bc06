package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

import java.util.Map;

/**
 * An item carrying metadata: values a fetcher keeps with the item in the crawl DB (for example
 * versions or timestamps to detect changes), not indexed.
 */
public interface Metadata
{
    Map<String, Object> getMetadata();

    default boolean hasMetadata()
    {
        return getMetadata() != null && !getMetadata().isEmpty();
    }
}
