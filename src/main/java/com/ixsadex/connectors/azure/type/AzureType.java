/*
 * Declares the Azure data source type: the configuration schema for a data source and the checks
 * run when one is validated. addConnectorSpecificSchema registers the service type, account,
 * access key and the thread and connection limits. It also registers the table name and filter
 * read by AzureTableService, and the blob container and size limit, then groups them and adds the
 * commit settings. validate first runs the generic checks, then tries to connect to the storage
 * account, and only if that works checks that the configured blob container or table exists. Each
 * problem becomes a ValidationError keyed by the property at fault.
 */
package com.ixsadex.connectors.azure.type;

import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.azure.service.AzureService;
import com.ixsadex.connectors.azure.service.impl.AzureBlobService;
import com.ixsadex.connectors.azure.service.impl.AzureTableService;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.table.CloudTable;

import java.util.List;

/**
 * Data source type for Azure DataSources
 */
public class AzureType extends DataSourceType {

  /**
   * Property keys in the data source configuration. AzureTableService reads the same "tables" and
   * "table_filter_statement" keys as literal strings.
   */
  public static final String AZURE_SERVICE_TYPE = "service_type";
  public static final String AZURE_STORAGE_ACCOUNT = "storage_account";
  public static final String AZURE_MAX_THREADS = "max_threads";
  public static final String AZURE_MAX_CONNECTIONS = "max_connections";
  public static final String AZURE_STORAGE_CONTAINER = "storage_container";
  public static final String AZURE_TABLE_FILTER = "table_filter_statement";
  public static final String AZURE_TABLES = "tables";

  /**
   * The two allowed values of service_type; validate compares against them to choose which
   * resource to check.
   */
  public static final String AZURE_TABLE = "Azure Table";
  public static final String AZURE_BLOB = "Azure Blob";

  protected AzureType() {
    super("Repository", "Crawl Azure objects.", "Azure");
  }

  @Override
  protected void addConnectorSpecificSchema() {
    // Only these two strings are allowed as the service type.
    schema.withProperty(
      AZURE_SERVICE_TYPE,
      StringType
        .create()
        .withDescription("The Azure service type to crawl, either Blobs or Tables.")
        .withTitle("Azure service type")
        .withAllowedValues(
          new String[]{
            AZURE_TABLE,
            AZURE_BLOB
          })


    );

    schema.withProperty(
      AZURE_STORAGE_ACCOUNT,
      StringType
        .create()
        .withDescription("The Azure storage account name.")
        .withMinLength(1)
        .withTitle("Storage Account"));

    schema.withProperty(
      "token_secret",
      StringType.create().withDescription("A valid Azure Access Key for authentication.")
        .withMinLength(1)
        .withHints(new String[] { "secret" })
        .withTitle("Token Secret"));

    schema.withProperty(
      AZURE_MAX_THREADS,
      IntegerType.create()
        .withDescription("The maximum number of threads to use for fetching data. " +
          "Each thread will create a new connection to the repository, which may make overall throughput faster, " +
          "but will also require more system resources including CPU and memory.")
        .withDefaultValue(5L)
        .withTitle("Maximum number of threads")
    );

    schema.withProperty(
      AZURE_MAX_CONNECTIONS,
      IntegerType.create()
        .withDescription("Maximum number of simultaneous connections " +
          "to the repository. This value usually does not need to be changed.")
        .withDefaultValue(5_000L)
        .withTitle("Maximum number of connections")
    );

    schema.withProperty(
      AZURE_TABLES,
      StringType
        .create()
        .withDescription("The Azure table to index.")
        .withMinLength(1)
        .withTitle("Table name"));


    schema.withProperty(
      AZURE_TABLE_FILTER,
      StringType
        .create()
        .withDescription("A filter to apply to the crawl. This is using Azure's syntax for filtering table queries.")
        .withHints(new String[] { "lengthy" })
        .withTitle("Table Filter Statement"));

    schema.withProperty(
      AZURE_STORAGE_CONTAINER,
      StringType
        .create()
        .withDescription("The name of an Azure Blob container.")
        .withMinLength(1)
        .withTitle("Storage Container"));

    // The default comes from the shared datasource defaults under "max_bytes" rather than a fixed
    // number.
    schema.withProperty(
      "max_bytes",
      IntegerType
        .create()
        .withDescription("The maximum size, in bytes, of a document to crawl.")
        .withDefaultValue(com.ixsadex.common.models.Defaults.INSTANCE.getLong(
          com.ixsadex.common.models.Defaults.Group.datasource, "max_bytes"))
        .withTitle("Max Bytes"));

    // The table name and container are not required here, since which one is needed depends on
    // service_type.
    schema.withRequired("service_type", "storage_account", "token_secret");

    schema.withPropertyGroup("Crawl Performance", AZURE_MAX_THREADS, AZURE_MAX_CONNECTIONS);
    // The group names reuse the service type values, so each group holds the settings for that
    // service.
    schema.withPropertyGroup("Azure Table", AZURE_TABLES, AZURE_TABLE_FILTER);
    schema.withPropertyGroup("Azure Blob", AZURE_STORAGE_CONTAINER, "max_bytes");
    // Adds the shared commit settings after the Azure ones.
    addCommitSchema();
  }

  @Override
  public List<ValidationError> validate(DataSource ds) {
    // The generic checks run first; if they report anything, no connection to Azure is attempted.
    List<ValidationError> errors = super.validate(ds);

    // no need to try connecting to Azure if other problems
    if (!errors.isEmpty())
      return errors;

    CloudStorageAccount cloudStorageAccount = null;
    try {
      // A failed connection is reported against storage_account, even when the access key is the
      // cause.
      cloudStorageAccount = AzureService.getAzureConnection(ds);
    }catch (Exception e){
      errors.add(new ValidationError(
        AZURE_STORAGE_ACCOUNT,
        ds.getString(AzureType.AZURE_STORAGE_ACCOUNT),
        "Unable to connect to Azure with the supplied credentials. "
          + "Check the credentials and that the Azure service is available.",
        e));
    }

    // no need for more Azure errors since we can't connect
    if (cloudStorageAccount == null)
      return errors;

    // check the container if the service type is Azure blob
    if(ds.getString(AZURE_SERVICE_TYPE).equals(AZURE_BLOB)) {
      // A missing container and an error while checking it give the same message; only the second
      // attaches the exception.
      String azureStorageContainer = ds.getString(AZURE_STORAGE_CONTAINER);
      try{
        CloudBlobContainer cloudBlobContainer = AzureBlobService.getAzureBlobContainer(ds, azureStorageContainer );
        if(!cloudBlobContainer.exists()){
          errors.add(new ValidationError(
            AZURE_STORAGE_CONTAINER, ds.getString(AzureType.AZURE_STORAGE_CONTAINER),
            "The Azure storage container: "+azureStorageContainer+" does not exist."));
        }
      } catch(Exception e){
        errors.add(new ValidationError(
          AZURE_STORAGE_CONTAINER, ds.getString(AzureType.AZURE_STORAGE_CONTAINER),
          "The Azure storage container: "+azureStorageContainer+" does not exist.", e));
      }
    }

    // A separate if rather than else-if, but the two values differ, so at most one branch runs.
    if(ds.getString(AZURE_SERVICE_TYPE).equals(AZURE_TABLE)) {
      String tableName = ds.getString(AZURE_TABLES);
      try {
        // Uses the same static lookup as AzureTableService.start, so a name that passes here
        // resolves to the same table during the crawl.
        CloudTable cloudTable = AzureTableService.getAzureCloudTable(ds, tableName);
        if (!cloudTable.exists()) {
          errors.add(new ValidationError(
            AZURE_TABLES, ds.getString(AzureType.AZURE_TABLES),
            "The Azure table: " + tableName + " does not exist."));
        }
      } catch (Exception e) {
        errors.add(new ValidationError(
          AZURE_TABLES, ds.getString(AzureType.AZURE_TABLES),
          "The Azure table: " + tableName + " does not exist.", e));
      }
    }
    // Returns every error found; an empty list means the data source passed all checks.
    return errors;
  }

}
