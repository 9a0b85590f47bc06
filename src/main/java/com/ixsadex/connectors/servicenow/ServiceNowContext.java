/*
 * Holds one ServiceNow data source's settings as public mutable fields, alongside access and
 * refresh token fields, and renders the settings as tab-indented text for logging.
 */
package com.ixsadex.connectors.servicenow;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ServiceNow context class that represents the ServiceNow data source configuration.
 *
 */
public class ServiceNowContext {
  public String instanceURL;
  public String username;
  public String password;
  public String oauthApplicationClientId;
  public String oauthApplicationClientSecret;
  public List<String> tablesToCrawl;
  public int batchSize;
  public boolean diagnosticMode;
  public boolean enableSecurityTrimming;

  public String accessToken;
  public String refreshToken;
  /**
   * Must be non-null before toString is called, because its loop reads entrySet without a null
   * check.
   */
  public Map<String, Set<String>> excludedFieldValuesByFieldNames;

  /**
   * The password, client secret and both tokens are left out of this text, so logging it in
   * diagnostic mode does not print them.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ServiceNow context");
    builder.append("\n\tInstance URL:\t\t").append(instanceURL);
    builder.append("\n\tUsername:\t\t").append(username);
    builder.append("\n\tBatch size:\t\t").append(batchSize);
    builder.append("\n\tOAuth Application Client Id:\t\t").append(oauthApplicationClientId);
    builder.append("\n\tTables to crawl:\t\t").append(tablesToCrawl);
    builder.append("\n\tDiagnostic Mode:\t\t").append(diagnosticMode);
    builder.append("\n\tSecurity trimming enabled:\t\t").append(enableSecurityTrimming);
    builder.append("\n\tExcluded Field values by Field name:");

    // Each entry becomes one line showing the key, then its set of values.
    for (Map.Entry<String, Set<String>> currentEntry : excludedFieldValuesByFieldNames.entrySet()) {
      builder.append("\n\t\t").append(currentEntry.getKey()).append(" - ").append(currentEntry.getValue());
    }

    return builder.toString();
  }
}
