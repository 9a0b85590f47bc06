package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

/**
 * The end of a pre-fetch call.
 */
public class PreFetchResult extends FetcherResult
{
}
