package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * Fetches the content of one crawl id (a URL or a source-specific link) and the links found in
 * it. One instance serves all fetch threads of a crawl.
 */
public interface Fetcher {

    /** Reads the component's properties; called once before the first fetch. */
    void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException;

    /**
     * @param id           the crawl id
     * @param lastModified the last-modified time recorded by the previous crawl, 0 if none
     * @param signature    the signature recorded by the previous crawl, or null
     * @return the content, {@link Content#DELETED} if the item is gone, or null if there is nothing
     */
    Content fetch(String id, long lastModified, String signature) throws Exception;

    /** Checks a configuration before it is used; may contact the source. */
    void validateConfig(CrawlConfig.View<?> config) throws CrawlConfigException;

    void shutdown();
}
