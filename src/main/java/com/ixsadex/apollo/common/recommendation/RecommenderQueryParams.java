package com.ixsadex.apollo.common.recommendation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a recommendation request. Depending on the kind of recommendation only some are
 * set: a query (items for a query), a document id (queries or items for an item), a user or item
 * id with a model (model-based recommendations).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecommenderQueryParams {

  /** How the weights of documents rolled up into one are combined. */
  public enum RollupWeightStrategy {
    sum, max
  }

  public static final int DEFAULT_ROWS = 10;
  public static final int DEFAULT_AGGR_ROWS = 100;

  private String query;
  private List<String> filterQueries = new ArrayList<>();
  private String docId;
  private String modelId;
  private int rows = DEFAULT_ROWS;
  private Integer aggrRows = DEFAULT_AGGR_ROWS;
  private String collection;
  private String aggrType;
  private int shinglesLimit;
  private int termsLimit;
  private boolean debug;
  private String rollupField;
  private String rollupWeightField;
  private RollupWeightStrategy rollupWeightStrategy;

  /** Queries for an item: the item's id, how many, where and which aggregation. */
  public RecommenderQueryParams(String docId, int rows, String collection, String aggrType) {
    this.docId = docId;
    this.rows = rows;
    this.collection = collection;
    this.aggrType = aggrType;
  }

  /** Model-based recommendations for a user or item id. */
  public RecommenderQueryParams(String docId, String modelId, Integer rows, String collection) {
    this.docId = docId;
    this.modelId = modelId;
    this.rows = rows == null ? DEFAULT_ROWS : rows;
    this.collection = collection;
  }

  /** Items for a query. */
  public RecommenderQueryParams(String query, List<String> filterQueries, Integer rows, Integer aggrRows,
                                String collection, String aggrType, Boolean debug) {
    this.query = query;
    this.filterQueries = filterQueries == null ? new ArrayList<>() : new ArrayList<>(filterQueries);
    this.rows = rows == null ? DEFAULT_ROWS : rows;
    this.aggrRows = aggrRows == null ? DEFAULT_AGGR_ROWS : aggrRows;
    this.collection = collection;
    this.aggrType = aggrType;
    this.debug = debug != null && debug;
  }

  /** Items for an item, through the queries that led to it (shingled into one query). */
  public RecommenderQueryParams(String docId, int aggrRows, int rows, String collection, int shinglesLimit,
                                int termsLimit, String aggrType) {
    this.docId = docId;
    this.aggrRows = aggrRows;
    this.rows = rows;
    this.collection = collection;
    this.shinglesLimit = shinglesLimit;
    this.termsLimit = termsLimit;
    this.aggrType = aggrType;
  }

  /** Items for a query, rolled up by a field of the aggregated documents. */
  public RecommenderQueryParams(String query, List<String> filterQueries, Integer rows, Integer aggrRows,
                                String collection, String aggrType, String rollupField, String rollupWeightField,
                                RollupWeightStrategy rollupWeightStrategy) {
    this(query, filterQueries, rows, aggrRows, collection, aggrType, false);
    this.rollupField = rollupField;
    this.rollupWeightField = rollupWeightField;
    this.rollupWeightStrategy = rollupWeightStrategy;
  }

  @JsonProperty("query")
  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  @JsonProperty("filterQueries")
  public List<String> getFilterQueries() {
    return filterQueries;
  }

  @JsonProperty("docId")
  public String getDocId() {
    return docId;
  }

  @JsonProperty("modelId")
  public String getModelId() {
    return modelId;
  }

  @JsonProperty("rows")
  public Integer getRows() {
    return rows;
  }

  @JsonProperty("aggrRows")
  public Integer getAggrRows() {
    return aggrRows;
  }

  @JsonProperty("collection")
  public String getCollection() {
    return collection;
  }

  @JsonProperty("aggrType")
  public String getAggrType() {
    return aggrType;
  }

  @JsonProperty("shinglesLimit")
  public int getShinglesLimit() {
    return shinglesLimit;
  }

  @JsonProperty("termsLimit")
  public int getTermsLimit() {
    return termsLimit;
  }

  @JsonProperty("debug")
  public boolean isDebug() {
    return debug;
  }

  /** The field whose values documents are rolled up by; empty when not rolling up. */
  @JsonProperty("rollupField")
  public String getRollupField() {
    return rollupField == null ? "" : rollupField;
  }

  @JsonProperty("rollupWeightField")
  public String getRollupWeightField() {
    return rollupWeightField == null ? "" : rollupWeightField;
  }

  @JsonProperty("rollupWeightStrategy")
  public RollupWeightStrategy getRollupWeightStrategy() {
    return rollupWeightStrategy;
  }

  @Override
  public String toString() {
    return "RecommenderQueryParams{query='" + query + "', filterQueries=" + filterQueries + ", docId='" + docId
        + "', modelId='" + modelId + "', rows=" + rows + ", aggrRows=" + aggrRows + ", collection='" + collection
        + "', aggrType='" + aggrType + "', shinglesLimit=" + shinglesLimit + ", termsLimit=" + termsLimit
        + ", debug=" + debug + ", rollupField='" + rollupField + "', rollupWeightField='" + rollupWeightField
        + "', rollupWeightStrategy=" + rollupWeightStrategy + "}";
  }
}
