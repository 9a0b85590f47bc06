/*
 * Names one fetch phase, pairing a fetcher type with an optional query for the states the phase
 * works on. The two-argument constructor leaves the query null, so callers of getFetchQuery must
 * allow for that; toString prints all three fields in quotes.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;

public class Phase {

  private final String name;
  private FetcherType type;
  private final FetchQuery fetchQuery;

  public Phase(FetcherType type, String name, FetchQuery fetchQuery) {
    this.type = type;
    this.name = name;
    this.fetchQuery = fetchQuery;
  }

  public Phase(FetcherType type, String name) {
    this.type = type;
    this.name = name;
    this.fetchQuery = null;
  }

  public String getName() {
    return name;
  }

  public FetcherType getType() {
    return type;
  }

  public FetchQuery getFetchQuery() {
    return fetchQuery;
  }

  @Override
  public String toString() {
    return "Phase{"
        + "name='" + name + '\''
        + ", type='" + type + '\''
        + ", fetchQuery='" + fetchQuery + '\''
        + '}';

  }

}
