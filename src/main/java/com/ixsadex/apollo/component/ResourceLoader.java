package com.ixsadex.apollo.component;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Loads named resources, such as the word and rule lists that stages read, from a backing store.
 */
public interface ResourceLoader {

  /** The resource's content; an IOException when it does not exist or cannot be read. */
  InputStream get(String name) throws IOException;

  boolean exists(String name) throws IOException;

  List<String> listResources() throws IOException;
}
