/*
 * Declares the configuration schema of the Azure Table data source: which settings it has, which
 * are required, and how a form should show them. The fetcher reads these settings by the same
 * keys.
 */
package com.ixsadex.connectors.azuretable;

import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.connectors.common.models.DataSourceType;

public class AzureTableType extends DataSourceType {
  public static final String AZURE_STORAGE_URL = "storage_url";
  public static final String AZURE_STORAGE_CONTAINER = "storage_container";
  /**
   * Read by the fetcher as the account name in the connection string.
   */
  public static final String AZURE_STORAGE_ACCOUNT = "storage_account";
  /**
   * Optional; when blank the fetcher queries the whole table.
   */
  public static final String AZURE_TABLE_FILTER = "table_filter_statement";
  public static final String AZURE_TABLES = "tables";
  
  protected AzureTableType() {
    super("Repository", "Crawl an Azure Table instance.", "Azure Table");
  }
  
  /**
   * Storage account, token secret and tables are required and must have at least one character;
   * the filter has no minimum length, so an empty filter is allowed.
   */
  protected void addConnectorSpecificSchema() {
    schema
        .withRequired(
            new String[] { AZURE_STORAGE_ACCOUNT, "token_secret", AZURE_TABLES });
    
    schema.withProperty(
        AZURE_STORAGE_ACCOUNT,
        StringType.create().withDescription("The Azure storage account name.").withMinLength(1)
            .withTitle("Storage Account"));
    
    // The literal "token_secret" must stay the same as the key the fetcher reads for the account
    // key.
    schema.withProperty("token_secret",
        StringType.create().withDescription("The Azure storage account token for authentication.")
            .withMinLength(1).withHints("secret").withTitle("Token Secret"));
    
    schema
        .withProperty(AZURE_TABLES,
            StringType.create().withDescription("The Azure tables to index.").withMinLength(1)
                .withTitle("Tables"));
 
    schema.withProperty(AZURE_TABLE_FILTER,
        StringType.create().withDescription("A filter to apply to the crawl.").withHints("lengthy")
            .withTitle("Table Filter Statement"));
    
    // Adds the shared commit settings after the connector's own properties.
    addCommitSchema();    
  }
}
