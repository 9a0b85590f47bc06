/*
 * Describes a Spark data source as a format name plus options, read and written by Jackson through
 * the annotated constructor and getters. The constructor copies any incoming option map into its
 * own HashMap as text, so the options always stay a Map<String, String>.
 */
package com.ixsadex.apollo.spark;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Spark data source specification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SparkDataSource implements Serializable {

  private static final long serialVersionUID = -3066638872098200316L;

  @Annotations.SchemaProperty(
      title = "Data source format",
      description = "Supported Spark data source format (eg. json, solr)."
  )
  private final String format;

  @Annotations.SchemaProperty(
      title = "Format options",
      description = "Format options, eg. path, Solr collection / query, etc."
  )
  private final Map<String, String> options = new HashMap<>();

  @JsonCreator
  public SparkDataSource(@JsonProperty("format") String format,
                         @JsonProperty("options") Map<?, ?> options) {
    this.format = format;
    if (options != null) {
      for (Map.Entry<?, ?> e : options.entrySet()) {
        // String.valueOf turns each key and value into text, so JSON {"path":"/x","rows":5} is
        // stored with rows as "5", and a null key or value becomes "null"; a null map leaves the
        // options empty.
        this.options.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
      }
    }
  }

  @JsonProperty("options")
  public Map<String, String> getOptions() {
    return options;
  }

  @JsonProperty("format")
  public String getFormat() {
    return format;
  }

  @Override
  public String toString() {
    return "SparkDataSource{" +
        "format='" + format + '\'' +
        ", options=" + options +
        '}';
  }
}
