package com.ixsadex.fusion.connector.plugin.parsing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parser configuration a job runs with, as sent to the plugin when the fetcher starts.
 */
public class ParserConfigContainer {

  private final Map<String, Object> config;

  private ParserConfigContainer(Map<String, Object> config) {
    this.config = config;
  }

  /**
   * The parser config as a plain map; empty when the job has none.
   */
  public Map<String, Object> getConfig() {
    return config;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private Map<String, Object> config = Collections.emptyMap();

    public Builder withConfig(Map<String, Object> config) {
      this.config = config == null ? Collections.emptyMap() : new LinkedHashMap<>(config);
      return this;
    }

    public ParserConfigContainer build() {
      return new ParserConfigContainer(Collections.unmodifiableMap(config));
    }
  }
}
