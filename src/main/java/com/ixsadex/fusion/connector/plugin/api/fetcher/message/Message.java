package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

/**
 * Anything passed between the parts of a running connector job: items to fetch and what the
 * fetchers emit.
 */
public interface Message {
}
