package com.ixsadex.apollo.common;

/** Names used for signal data. */
public final class SignalConstants {

  private SignalConstants() {
  }

  /**
   * The SQL table name of a collection: characters that are not letters, digits or underscores
   * become underscores, e.g. "my-app_signals" becomes "my_app_signals".
   */
  public static String collectionToTableName(String collection) {
    return collection == null ? null : collection.replaceAll("[^A-Za-z0-9_]", "_");
  }
}
