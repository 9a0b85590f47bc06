package com.ixsadex.apollo.component;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An id that stays the same across restarts: it is read from the file named by the key in the
 * component's directory, and made (a random UUID) and written there the first time.
 */
public abstract class AbstractConsistentIdComponent {

  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected String id;

  protected abstract File getDirectory();

  protected abstract String getKey();

  protected void init() throws IOException {
    File file = new File(getDirectory(), getKey());
    if (file.isFile()) {
      id = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }
    if (id == null || id.isEmpty()) {
      id = UUID.randomUUID().toString();
      Files.write(file.toPath(), id.getBytes(StandardCharsets.UTF_8));
    }
  }

  public String getId() {
    return id;
  }
}
