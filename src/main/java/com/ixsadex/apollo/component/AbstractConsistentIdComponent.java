package com.ixsadex.apollo.component;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An id that stays the same across restarts: it is kept in a file named after {@link #getKey()}
 * in {@link #getDirectory()}, and a random one is written there on first use. Subclasses call
 * {@link #init()} once their fields are set.
 */
public abstract class AbstractConsistentIdComponent {
  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected String id;

  protected abstract File getDirectory();

  protected abstract String getKey();

  protected void init() throws IOException {
    File file = new File(getDirectory(), getKey());
    if (file.isFile()) {
      String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
      if (!stored.isEmpty()) {
        id = stored;
        return;
      }
    }
    id = UUID.randomUUID().toString();
    File dir = file.getParentFile();
    if (dir != null) {
      dir.mkdirs();
    }
    Files.write(file.toPath(), id.getBytes(StandardCharsets.UTF_8));
    log.info("Created {} {} in {}", getKey(), id, file);
  }

  public String getId() {
    return id;
  }
}
