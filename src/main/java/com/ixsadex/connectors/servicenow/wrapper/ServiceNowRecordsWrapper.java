/*
 * Holds the records of one Table API page; getResult gives an empty list when result was set to
 * null.
 */
package com.ixsadex.connectors.servicenow.wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of Table API records ({"result": [...]}).
 */
public class ServiceNowRecordsWrapper {
  private List<Map<String, Object>> result = new ArrayList<>();

  public List<Map<String, Object>> getResult() {
    return result == null ? new ArrayList<>() : result;
  }
}
