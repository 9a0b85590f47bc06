package com.ixsadex.apollo.component;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Named resources (lookup lists, models, ...) that stages read by name, e.g. the blobs of the blob
 * store.
 */
public interface ResourceLoader {

  /**
   * The resource's content; the caller closes the stream.
   */
  InputStream get(String name) throws IOException;

  boolean exists(String name) throws IOException;

  List<String> listResources() throws IOException;
}
