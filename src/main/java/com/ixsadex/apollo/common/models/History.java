/*
 * Wraps a mutable list of events that is serialized as the "events" JSON property. add appends in
 * call order and returns this for chaining.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** The history of a service or item: its events, oldest first. */
public class History {
  private final List<HistoryEvent> events;

  public History() {
    // Passes null so the list starts empty rather than null.
    this(null);
  }

  @JsonCreator
  public History(@JsonProperty("events") List<HistoryEvent> events) {
    // Copies into a new ArrayList, so later changes to the caller's list don't show here and add
    // always has a growable list.
    this.events = events == null ? new ArrayList<>() : new ArrayList<>(events);
  }

  @JsonProperty("events")
  public List<HistoryEvent> getEvents() {
    return events;
  }

  public History add(HistoryEvent event) {
    events.add(event);
    return this;
  }

  public int size() {
    return events.size();
  }

  @Override
  public String toString() {
    return "History{events=" + events + "}";
  }
}
