package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

/**
 * The end of a fetch call for one input.
 */
public class FetchResult extends FetcherResult
{
}
