package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * What is logged about one search: the query, its timings and result size, the returned document
 * ids, the rules and experiment variants involved, and the request parameters. A timestamp of
 * "NOW" (or none) means the time of logging.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchLogEvent {
  public String id;
  public String timestamp;
  public String collection;
  public String q;
  public String httpMethod;
  public Long qtime;
  public Long totaltime;
  public Long numdocs = 0L;
  public List<String> docIds = new ArrayList<>();
  public List<String> ruleIds = new ArrayList<>();
  public List<String> experimentVariants = new ArrayList<>();
  public MultivaluedMap<String, String> params;

  public SearchLogEvent() {
  }

  public SearchLogEvent(String id) {
    this.id = id;
  }

  @Override
  public String toString() {
    return "SearchLogEvent{id='" + id + "', timestamp='" + timestamp + "', collection='" + collection + "', q='" + q
        + "', qtime=" + qtime + ", totaltime=" + totaltime + ", numdocs=" + numdocs + "}";
  }
}
