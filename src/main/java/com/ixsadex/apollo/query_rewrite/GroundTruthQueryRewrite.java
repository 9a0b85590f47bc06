/*
 * Holds a ground-truth query rewrite, which pairs a query string with a document id and a weight;
 * Jackson handles it under the type name "ground_truth". The shared metadata goes to the
 * QueryRewrite base: source, dates, reviewer, review, deployment flag and tags. The three extra
 * values are stored exactly as given, with no defaults or validation, so any of them may be null.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;

import java.util.Date;
import java.util.List;

@JsonTypeName("ground_truth")
public class GroundTruthQueryRewrite extends QueryRewrite {

  private final String query;
  private final String docId;
  /**
   * A boxed Double, so an absent weight stays null rather than turning into 0.
   */
  private final Double weight;

  @JsonCreator
  public GroundTruthQueryRewrite(@JsonProperty("id") String id,
                                 @JsonProperty("query") String query,
                                 @JsonProperty("docId") String docId,
                                 @JsonProperty("weight") Double weight,
                                 @JsonProperty("source") String source,
                                 @JsonProperty("sourceType") String sourceType,
                                 @JsonProperty("createdOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date createdOn,
                                 @JsonProperty("updatedOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date updatedOn,
                                 @JsonProperty("reviewer") String reviewer,
                                 @JsonProperty("reviewedOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date reviewedOn,
                                 @JsonProperty("review") Review review,
                                 @JsonProperty("deployed") Boolean deployed,
                                 @JsonProperty("tags") List<String> tags)
  {
    // Unlike PhraseQueryRewrite, the id is passed on unchanged, so a null id reaches the base as
    // null.
    super(id, source, sourceType, createdOn, updatedOn, reviewer, reviewedOn, review, deployed, tags);
    this.query = query;
    this.docId = docId;
    this.weight = weight;
  }

  @JsonProperty("query")
  public String getQuery() {
    return query;
  }

  @JsonProperty("docId")
  public String getDocId() { return docId; }

  @JsonProperty("weight")
  public Double getWeight() {
    return weight;
  }
}
