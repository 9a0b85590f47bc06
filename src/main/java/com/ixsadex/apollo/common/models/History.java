package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of history events, oldest first.
 */
public class History {
  private final List<HistoryEvent> events;

  @JsonCreator
  public History(@JsonProperty("events") List<HistoryEvent> events) {
    this.events = events != null ? events : new ArrayList<>();
  }

  public List<HistoryEvent> getEvents() {
    return events;
  }

  public int size() {
    return events.size();
  }
}
