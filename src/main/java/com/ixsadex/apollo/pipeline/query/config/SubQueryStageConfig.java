/*
 * Configures an asynchronous stage that runs another query. It names the target collection, the
 * request handler, the HTTP method, extra parameters and headers, the request parameters to copy
 * over, the context keys to roll up and the context key the response is stored under. The
 * constructor fills in defaults and makes immutable copies of the lists, and the getters return
 * those copies, while the async settings go to the base class.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.async.AbstractAsyncStageConfig;
import com.ixsadex.apollo.pipeline.async.AsyncStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.Collections;
import java.util.List;

/**
 * Runs a second query against a collection and puts its response into the context under a key.
 */
@JsonTypeName(SubQueryStageConfig.TYPE)
@Schema(type = SubQueryStageConfig.TYPE, title = "Sub Query",
    description = "Run another query and store its response in the context", category = "Fetch Data", categoryPriority = 5)
public class SubQueryStageConfig extends AbstractAsyncStageConfig {
  private static final long serialVersionUID = 1L;

  public static final String TYPE = "sub-query";

  @SchemaProperty(title = "Context Key", description = "The context key the response is stored under", required = true)
  private final String key;

  @SchemaProperty(title = "Collection", required = true)
  private final String collectionId;

  @SchemaProperty(title = "Request Handler", defaultValue = "select")
  private final String handler;

  @SchemaProperty(title = "HTTP Method", defaultValue = "GET")
  @StringProperty(allowedValues = {"GET", "POST"})
  private final String method;

  @SchemaProperty(title = "Query Parameters")
  private final List<KeyValue> params;

  @SchemaProperty(title = "Headers")
  private final List<KeyValue> headers;

  @SchemaProperty(title = "Parent Parameters", description = "Parameters of the request copied to the sub query")
  private final List<String> parentParams;

  @SchemaProperty(title = "Rollup Keys", description = "Context keys of document results added to the sub query, with their weights")
  private final List<String> rollupKeys;

  @JsonCreator
  public SubQueryStageConfig(@JsonProperty("id") String id,
                             @JsonProperty("key") String key,
                             @JsonProperty("collectionId") String collectionId,
                             @JsonProperty("handler") String handler,
                             @JsonProperty("method") String method,
                             @JsonProperty("params") List<KeyValue> params,
                             @JsonProperty("headers") List<KeyValue> headers,
                             @JsonProperty("parentParams") List<String> parentParams,
                             @JsonProperty("rollupKeys") List<String> rollupKeys,
                             @JsonProperty("asyncConfig") AsyncStageConfig asyncConfig) {
    // The id and the async settings are kept by the async base class, not by this class.
    super(id, asyncConfig);
    // The key and collectionId get no default, so a missing one stays null.
    this.key = key;
    this.collectionId = collectionId;
    // A missing handler becomes select and a missing method becomes GET, matching the schema
    // defaults. A given method is kept exactly as written, with no change of case.
    this.handler = handler == null ? "select" : handler;
    this.method = method == null ? "GET" : method;
    // Missing params and headers become empty lists, so callers can iterate them without a null
    // check. Given lists are copied into immutable ones, and Guava's copy rejects any null
    // element.
    this.params = params == null ? Collections.emptyList() : ImmutableList.copyOf(params);
    this.headers = headers == null ? Collections.emptyList() : ImmutableList.copyOf(headers);
    // Unlike params and headers, missing parentParams and rollupKeys stay null. A null list
    // therefore stays distinct from an empty one, and callers of these getters must check for
    // null.
    this.parentParams = parentParams == null ? null : ImmutableList.copyOf(parentParams);
    this.rollupKeys = rollupKeys == null ? null : ImmutableList.copyOf(rollupKeys);
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  @JsonProperty("collectionId")
  public String getCollectionId() {
    return collectionId;
  }

  @JsonProperty("handler")
  public String getHandler() {
    return handler;
  }

  @JsonProperty("method")
  public String getMethod() {
    return method;
  }

  @JsonProperty("params")
  public List<KeyValue> getParams() {
    return params;
  }

  @JsonProperty("headers")
  public List<KeyValue> getHeaders() {
    return headers;
  }

  @JsonProperty("parentParams")
  public List<String> getParentParams() {
    return parentParams;
  }

  @JsonProperty("rollupKeys")
  public List<String> getRollupKeys() {
    return rollupKeys;
  }
}
