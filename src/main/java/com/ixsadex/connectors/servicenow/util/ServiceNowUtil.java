/*
 * loadProperties builds a new context on each call from the datasource's stored properties. It
 * trims the instance URL and strips its trailing slashes, defaults the batch size to 100 and
 * diagnostic mode to false, and copies the list of tables. It parses "field=value" exclusions into
 * a map from field name to a set of values. Apart from skipping malformed exclusions, it validates
 * nothing.
 */
package com.ixsadex.connectors.servicenow.util;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.servicenow.ServiceNowContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a ServiceNow datasource's properties into a {@link ServiceNowContext}.
 */
public final class ServiceNowUtil {

  /**
   * Keys of the stored datasource properties; changing one changes which stored setting is read.
   */
  private static final String INSTANCE_URL = "servicenow_instance_url";
  private static final String USERNAME = "servicenow_username";
  private static final String PASSWORD = "servicenow_password";
  private static final String BATCH_SIZE = "batch_size";
  private static final String CLIENT_ID = "oauth_application_client_id";
  private static final String CLIENT_SECRET = "oauth_application_client_secret";
  private static final String TABLES_TO_CRAWL = "tables_to_crawl";
  private static final String DIAGNOSTIC_MODE = "diagnostic_mode";
  private static final String EXCLUDE_FIELD_NAME_VALUE = "exclude_field_name_value";

  private ServiceNowUtil() {
  }

  /**
   * The instance URL loses trailing slashes; exclusions "field=value" are grouped by field name
   * (malformed entries are skipped, validation reports them).
   */
  @SuppressWarnings("unchecked")
  public static ServiceNowContext loadProperties(com.ixsadex.connectors.models.DataSource ds) {
    ServiceNowContext context = new ServiceNowContext();
    // A missing URL becomes "", so instanceURL is never null after loading.
    String url = ds.getString(INSTANCE_URL, "").trim();
    while (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    context.instanceURL = url;
    context.username = ds.getString(USERNAME);
    context.password = ds.getString(PASSWORD);
    context.oauthApplicationClientId = ds.getString(CLIENT_ID);
    context.oauthApplicationClientSecret = ds.getString(CLIENT_SECRET);
    // Absent means 100. A stored zero or negative value passes through, and the iterators replace
    // it with 100.
    context.batchSize = ds.getInt(BATCH_SIZE, 100);
    context.diagnosticMode = ds.getBoolean(DIAGNOSTIC_MODE, false);
    context.enableSecurityTrimming = ds.isSecurityTrimmingEnabled();
    // Copied into a new ArrayList, so later changes to context.tablesToCrawl do not touch the
    // datasource's own list.
    context.tablesToCrawl = new ArrayList<>((List<String>) ds.getProperty(TABLES_TO_CRAWL, Collections.emptyList()));
    Map<String, Set<String>> excluded = new HashMap<>();
    for (String clause : (List<String>) ds.getProperty(EXCLUDE_FIELD_NAME_VALUE, Collections.emptyList())) {
      // Splits on every "=". "state=7" adds 7 to the set for state. "a=b=c" gives three parts and
      // is skipped. "state=" gives one part, because trailing empty strings are dropped, and is
      // skipped. Repeated values for a field collapse in the set.
      String[] split = clause.split("=");
      if (split.length == 2 && !split[0].isEmpty() && !split[1].isEmpty()) {
        excluded.computeIfAbsent(split[0], k -> new HashSet<>()).add(split[1]);
      }
    }
    context.excludedFieldValuesByFieldNames = excluded;
    return context;
  }
}
