/*
 * Thrown by the filesystem code; as an IOException, callers may catch it together with other I/O
 * failures.
 */
package crawler.common.filesystem;

import java.io.IOException;

/**
 * A failed filesystem operation.
 */
public class FSException extends IOException {

  private static final long serialVersionUID = 1L;

  public FSException(String message) {
    super(message);
  }

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }
}
