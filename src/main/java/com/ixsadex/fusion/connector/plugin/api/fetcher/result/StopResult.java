package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

/**
 * The end of a fetcher's stop call.
 */
public class StopResult extends FetcherResult
{
}
