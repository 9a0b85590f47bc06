package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

/**
 * Anything a fetcher receives or emits that names the item it is about.
 */
public interface Identifiable
{
    String getId();
}
