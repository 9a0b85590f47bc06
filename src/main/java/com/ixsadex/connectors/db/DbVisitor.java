package com.ixsadex.connectors.db;

/**
 * Receives the items of a connector DB table in key order, starting at the start key (or the
 * first item) and for at most {@link #getRows()} items.
 */
public abstract class DbVisitor {

  public static final int DEFAULT_ROWS = 10;

  private String startKey;
  private int rows = DEFAULT_ROWS;

  public abstract void visit(String key, Object value);

  public String getStartKey() {
    return startKey;
  }

  public void setStartKey(String startKey) {
    this.startKey = startKey;
  }

  public int getRows() {
    return rows;
  }

  public void setRows(int rows) {
    this.rows = rows;
  }
}
