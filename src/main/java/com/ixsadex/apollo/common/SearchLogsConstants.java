package com.ixsadex.apollo.common;

/** Settings of the search logs feature of a collection. */
public final class SearchLogsConstants {

  /** Where searches are recorded: as signals or in the logs collection. */
  public enum Strategy {
    SIGNAL, LOG
  }

  private SearchLogsConstants() {
  }

  /** Whether a "strategy" feature parameter selects signals; unknown values do not. */
  public static boolean signalEnabled(Object strategy) {
    return strategy != null && Strategy.SIGNAL.name().equalsIgnoreCase(String.valueOf(strategy).trim());
  }
}
