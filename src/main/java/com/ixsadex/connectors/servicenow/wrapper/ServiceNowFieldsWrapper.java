package com.ixsadex.connectors.servicenow.wrapper;

import java.util.LinkedHashMap;

/**
 * The columns of a table: field name to ServiceNow internal type (e.g. "string", "glide_date_time",
 * "reference").
 */
public class ServiceNowFieldsWrapper extends LinkedHashMap<String, String> {
  private static final long serialVersionUID = 1L;
}
