package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

/**
 * The end of a fetcher's start call.
 */
public class StartResult extends FetcherResult
{
}
