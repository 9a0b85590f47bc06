/*
 * Checked exception thrown when clearing a config's job history in the store fails.
 */
package com.ixsadex.fusion.service.connector.history;

public class DeleteHistoryException extends Exception {

  public DeleteHistoryException(String msg) {
    super(msg);
  }
}
