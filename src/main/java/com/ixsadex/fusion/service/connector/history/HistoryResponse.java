/*
 * Wraps a history result map as a future message; an error is signalled by the presence of the
 * HistoryOperationError key, whose value is read back as a string.
 */
package com.ixsadex.fusion.service.connector.history;

import com.ixsadex.apollo.message.FutureMessage;

import java.util.Map;

public class HistoryResponse extends FutureMessage<Map<String, Object>> {

  public final static String HISTORY_RESPONSE_ERROR = "HistoryOperationError";

  final private Map<String, Object> response;

  public HistoryResponse(Map<String, Object> response) {
    this.response = response;
  }

  public Map<String, Object> getHistory() {
    return response;
  }

  public String getError() {
    return (String)response.get(HISTORY_RESPONSE_ERROR);
  }

  public boolean hasError() {
    return response.containsKey(HISTORY_RESPONSE_ERROR);
  }
}
