package crawler.common;

/**
 * Thrown when a crawler component (fetcher, filesystem) cannot be initialised from its config.
 */
public class ComponentInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public ComponentInitException(String message) {
        super(message);
    }

    public ComponentInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
