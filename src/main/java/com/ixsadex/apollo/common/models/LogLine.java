/*
 * Immutable log entry carrying text and an Instant, read from and written to JSON and ordered by
 * timestamp through one shared comparator. LogLineList is a named linked-list type for holding
 * entries.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedList;

/** One log entry (possibly several physical lines) and its timestamp; entries order by time. */
public class LogLine implements Comparable<LogLine> {
  /**
   * Null timestamps sort before all others instead of throwing. Entries with equal timestamps
   * compare as 0 whatever their text.
   */
  private static final Comparator<LogLine> BY_TIME =
      Comparator.comparing(LogLine::getTimestamp, Comparator.nullsFirst(Comparator.naturalOrder()));

  private final String line;
  private final Instant timestamp;

  @JsonCreator
  public LogLine(@JsonProperty("line") String line, @JsonProperty("timestamp") Instant timestamp) {
    this.line = line;
    this.timestamp = timestamp;
  }

  @JsonProperty("line")
  public String getLine() {
    return line;
  }

  @JsonProperty("timestamp")
  public Instant getTimestamp() {
    return timestamp;
  }

  @Override
  public int compareTo(LogLine other) {
    // Only the timestamp is compared, so compareTo can return 0 for entries that equals, which is
    // identity here, treats as different.
    return BY_TIME.compare(this, other);
  }

  @Override
  public String toString() {
    // Returns only the text, without the timestamp.
    return line;
  }

  /** Log entries in file order. */
  public static class LogLineList extends LinkedList<LogLine> {
    private static final long serialVersionUID = 1L;

    public LogLineList() {
    }
  }
}
