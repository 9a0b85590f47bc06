package crawler.common;

/**
 * The stage of the crawl an item was in when something happened to it.
 */
public enum CrawlPhase {
    FETCH,
    PARSE,
    EMIT
}
