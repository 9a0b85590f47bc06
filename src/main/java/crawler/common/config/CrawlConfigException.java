package crawler.common.config;

/**
 * A crawl configuration value that is missing or wrong; names the offending property.
 */
public class CrawlConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String property;

    public CrawlConfigException(String property, String message) {
        super(property + ": " + message);
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
