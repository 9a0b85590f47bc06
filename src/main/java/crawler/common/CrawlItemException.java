package crawler.common;

/**
 * Failure of one crawl item; the crawl itself goes on. Carries the phase the item failed in.
 */
public class CrawlItemException extends Exception {

    private static final long serialVersionUID = 1L;

    private final CrawlPhase phase;

    public CrawlItemException(String message, CrawlPhase phase) {
        super(message);
        this.phase = phase;
    }

    public CrawlItemException(String message, CrawlPhase phase, Throwable cause) {
        super(message, cause);
        this.phase = phase;
    }

    public CrawlPhase getPhase() {
        return phase;
    }

    @Override
    public String getMessage() {
        return "[" + phase + "] " + super.getMessage();
    }
}
