package com.ixsadex.connectors.salesforce.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The sObjects of an org keyed by their API name; each value is the sObject's describe summary.
 */
public class SalesforceSObjectMap extends LinkedHashMap<String, Map<String, Object>> {
  private static final long serialVersionUID = 1L;
}
