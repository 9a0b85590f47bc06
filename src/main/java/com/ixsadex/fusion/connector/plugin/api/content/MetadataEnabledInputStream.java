/*
 * Wraps another stream and carries an optional content type beside it. Only read() and close()
 * pass to the wrapped stream; the other InputStream methods keep their base-class versions, so
 * bulk reads go through read() one byte at a time.
 */
package com.ixsadex.fusion.connector.plugin.api.content;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

@Deprecated
public class MetadataEnabledInputStream extends InputStream {

  /**
   * May be null; getContentType turns null into an empty Optional.
   */
  private final String contentType;
  private final InputStream delegate;

  public MetadataEnabledInputStream(InputStream delegate, String contentType) {
    this.delegate = delegate;
    this.contentType = contentType;
  }

  public Optional<String> getContentType() {
    return Optional.ofNullable(contentType);
  }

  @Override
  public int read() throws IOException {
    return delegate.read();
  }

  @Override
  public void close() throws IOException {
    delegate.close();
  }
}
