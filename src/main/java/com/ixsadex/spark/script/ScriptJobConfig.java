/*
 * Holds a Scala script job's JSON settings: the script text, a row limit for results and extra
 * Spark settings, with the type fixed to "script".
 */
package com.ixsadex.spark.script;

import com.ixsadex.apollo.spark.SparkJobConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ScriptJobConfig extends SparkJobConfig {
  public static final String TYPE = "script";

  private final String script;
  private final static int DEFAULT_MAX_ROWS = 100; // how many rows to retrieve from RDD for aggregation
  private final int maxRows;
  /**
   * Copied into this map, so a null or absent input leaves it empty; the getter returns this same
   * mutable map.
   */
  private final Map<String, String> sparkConfig = new HashMap<String, String>();
  @JsonCreator
  public ScriptJobConfig(@JsonProperty("id") String id, @JsonProperty("script") String script,
                         @JsonProperty("maxRows") Integer maxRows, @JsonProperty("sparkConfig") Map<String, String> sparkConfig) {
    super(id, TYPE);
    this.script = script;
    // A null or negative value falls back to 100 (for example, -1 becomes 100), while 0 is kept.
    if (maxRows == null || maxRows < 0) {
      this.maxRows = DEFAULT_MAX_ROWS;
    } else {
      this.maxRows = maxRows;
    }
    if (sparkConfig != null && !sparkConfig.isEmpty()) {
      this.sparkConfig.putAll(sparkConfig);
    }
  }

  @JsonProperty("script")
  public String getScript() {
    return script;
  }

  @JsonProperty("maxRows")
  public int getMaxRows() {
    return maxRows;
  }

  @JsonProperty("sparkConfig")
  public Map<String,String> getSparkConfig() {
    return sparkConfig;
  }

}
