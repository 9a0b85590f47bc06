/*
 * Holds one node of a report's bucket tree. Jackson builds it through the annotated constructor
 * because every field is final.
 */
package com.ixsadex.apollo.common.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** One bucket of a report: its value (term, range start...), the count and optional sub-buckets. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Bucket {
  @JsonProperty("value")
  public final Object value;
  @JsonProperty("count")
  public final long count;
  @JsonProperty("buckets")
  public final List<Bucket> buckets;

  @JsonCreator
  public Bucket(@JsonProperty("value") Object value,
                @JsonProperty("count") long count,
                @JsonProperty("buckets") List<Bucket> buckets) {
    this.value = value;
    this.count = count;
    this.buckets = buckets;
  }

  @Override
  public String toString() {
    // Nested buckets print in list form: value "a", count 3 and one sub-bucket "b"=1 give "a=3
    // [b=1]"; with no sub-buckets it is just "a=3".
    return value + "=" + count + (buckets == null ? "" : " " + buckets);
  }
}
