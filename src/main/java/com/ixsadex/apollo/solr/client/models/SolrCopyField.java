/*
 * Holds one copyField rule as a Jackson bean: a source name, a dest name and an optional character
 * limit. Null members are dropped on output and unknown input keys are ignored. The two static
 * functions pull out either name for keying or grouping.
 */
package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Function;

import java.util.Objects;

/**
 * A copyField rule of a Solr schema.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrCopyField {

  public static final Function<SolrCopyField, String> SOURCE_FUNCTION = new Function<SolrCopyField, String>() {
    @Override
    public String apply(SolrCopyField input) {
      return input.source;
    }
  };

  public static final Function<SolrCopyField, String> DEST_FUNCTION = new Function<SolrCopyField, String>() {
    @Override
    public String apply(SolrCopyField input) {
      return input.dest;
    }
  };

  public String source;
  public String dest;
  public Integer maxChars;

  public SolrCopyField() {
  }

  public SolrCopyField(String source, String dest) {
    this.source = source;
    this.dest = dest;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SolrCopyField)) return false;
    SolrCopyField that = (SolrCopyField) o;
    // maxChars is left out of equality and the hash, so two rules that differ only in their limit
    // count as duplicates in sets and maps.
    return Objects.equals(source, that.source) && Objects.equals(dest, that.dest);
  }

  @Override
  public int hashCode() {
    return Objects.hash(source, dest);
  }

  @Override
  public String toString() {
    return "SolrCopyField [source=" + source + ", dest=" + dest + "]";
  }
}
