package com.ixsadex.connectors.salesforce.dto;

import java.util.LinkedHashMap;

/**
 * The records of a query page keyed by their Id; each value is the record's field map.
 */
public class SalesforceRecordsDTO extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;
}
