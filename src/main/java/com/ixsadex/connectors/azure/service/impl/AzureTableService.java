/*
 * Crawls one Azure storage table and turns each entity into a PipelineDocument whose ID is its
 * partition key and row key joined by a hyphen. start opens the table and runs discoveryMethod on
 * its own thread. That thread streams the query results and submits one TableTask per entity to
 * the shared executor. Meanwhile start waits until no task completes within a second, the pool is
 * idle and continueFetching has been cleared. A discovery failure is passed back through a
 * volatile field and rethrown in start, so the commit and the removal of deleted items are
 * skipped. Each TableTask maps entity properties to fields whose names carry a type suffix.
 */
package com.ixsadex.connectors.azure.service.impl;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;
import com.ixsadex.connectors.azure.service.AzureService;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.CloudTableClient;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EdmType;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableQuery;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawls a single Azure table. Each Entity is converted to a single PipelineDocument. Document ID is the composite key:
 * Partition Key + - + Row Key;
 */
public class AzureTableService extends AzureService {
  private static final Logger LOG = LoggerFactory.getLogger(AzureBlobService.class);

  private String tableName;
  private String tableFilter;
  private CloudTable cloudTable;
  /**
   * Written by the discovery thread and read by start after its wait loop; it is volatile so the
   * waiting thread sees the failure.
   */
  private volatile RuntimeException discoveryError;

  public AzureTableService(DataSource dataSource, PipelineProcessor pipeline, Context pipelineContext, ConnectorJob connectorJob) {
    super(dataSource, pipeline, pipelineContext, connectorJob);
  }

  @Override
  public void init() {
    // init must run before start, because getAzureCloudTable and discoveryMethod both read these
    // two values.
    this.tableName = dataSource.getString("tables");
    this.tableFilter = dataSource.getString("table_filter_statement");
  }

  @Override
  protected void discoveryMethod() {
    TableQuery<DynamicTableEntity> query;
    // A null, empty or whitespace-only filter reads the whole table; any other text is passed
    // unchanged as the query filter.
    if(null!=tableFilter && !"".equals(tableFilter.trim())){
      query =
        TableQuery.from(DynamicTableEntity.class)
          .where(tableFilter);
    } else {
      query =
        TableQuery.from(DynamicTableEntity.class);
    }
    try {
      // Results are read as the loop advances. A stop request ends the loop early, and
      // checkBatchSize runs before each submit.
      for(DynamicTableEntity entity : cloudTable.execute(query)){
        if(stopped) break;
        checkBatchSize();
        executor.submit(new TableTask(entity), null);
      }
    } catch (RuntimeException e) {
      // Saved so start can rethrow it after its wait, and rethrown here so the discovery thread
      // ends.
      discoveryError = e;
      throw e;
    } finally {
      // Clearing this flag lets the wait loop in start finish. It is cleared once the query is
      // fully read, a stop was seen or the query failed.
      continueFetching.set(false);
    }
  }

  /**
   * Static so AzureType.validate can check that the table exists without building a service
   * instance.
   */
  public static CloudTable getAzureCloudTable(DataSource dataSource, String tableName) throws Exception{
    CloudStorageAccount account = getAzureConnection(dataSource);
    CloudTableClient tableClient = account.createCloudTableClient();
    return  tableClient.getTableReference(tableName);
  }

  private CloudTable getAzureCloudTable() throws Exception{
    return getAzureCloudTable(dataSource, tableName);
  }

  @Override public void start() {
    try {
      beginUpdates();
      cloudTable = getAzureCloudTable();
      //Initiate the crawl.
      discoveryThread = new Thread(new Runnable() {
        public void run() {
          discoveryMethod();
        }
      }, "Discovery thread");
      discoveryThread.start();

      // Keeps waiting while tasks finish within each one-second poll, while pool threads are still
      // busy, or while discovery has not yet cleared continueFetching.
      while (executor.poll(1000, TimeUnit.MILLISECONDS) != null || pool.getActiveCount() > 0
          || continueFetching.get()) {
      }
      // A failed query skips the commit and the removal of deleted items, so a partial crawl is
      // not committed; the catch below logs the error.
      if (discoveryError != null) {
        throw discoveryError;
      }

      commitUpdates();
      removeDeletedItems();
    } catch (Throwable t) {
      LOG.error("Error on start:", t);
    }
  }

  private class TableTask extends BaseTask {

    private DynamicTableEntity entity;
    private String documentId;

    public TableTask(DynamicTableEntity t) {
      entity = t;
      // For partition key "p1" and row key "r7" the ID is "p1-r7".
      documentId = entity.getPartitionKey() + "-" + entity.getRowKey();
    }

    /**
     * Appends a suffix that names the target field type, so an INT32 column "age" becomes "age_l".
     * NULL-typed properties return null.
     */
    private String fixFieldKey(String col, EntityProperty property){
      String fixedFieldKey = null;
      EdmType type = property.getEdmType();
      switch(type) {
        case NULL:
          //no value -- do nothing
          break;
        case INT16:
        case INT32:
        case INT64:
          fixedFieldKey = col+"_l";
          break;
        case DOUBLE:
          fixedFieldKey = col+"_d";
          break;
        case BOOLEAN:
          fixedFieldKey = col+"_b";
          break;
        case DATE_TIME:
        case DATE_TIME_OFFSET:
          fixedFieldKey = col+"_dt";
          break;
        default:
          // String, Guid or Binary which will be cast to string.
          fixedFieldKey = col+"_s";
          break;
      }
      return fixedFieldKey;
    }

    /**
     * Picks the getter from the suffix set by fixFieldKey. Checking "_dt" after "_d" is still
     * correct, because a key ending in "_dt" does not end in "_d". Keys ending in "_s" fall
     * through to the string branch.
     */
    private Object fixFieldValue(String fieldKey, EntityProperty property){
      if (fieldKey.endsWith("_l")){
        return property.getValueAsLong();
      } else if(fieldKey.endsWith("_d")){
        return property.getValueAsDouble();
      } else if(fieldKey.endsWith("_b")){
        return property.getValueAsBoolean();
      } else if(fieldKey.endsWith("_dt")){
        return property.getValueAsDate();
      } else {
        return property.getValueAsString();
      }
    }

    @Override public PipelineDocument buildPipelineDocument() {
      // Times only the conversion; Fetcher.addFetchTimeField stores the nanosecond difference on
      // the document.
      long startTime = System.nanoTime();
      Map<String, EntityProperty> map = entity.getProperties();
      Set<String> columns = map.keySet();
      PipelineDocument document = new PipelineDocument();
      document.setId(documentId);
      for (String col : columns) {
        EntityProperty property = map.get(col);
        String fieldKey = fixFieldKey(col, property);
        // properties without a value have no field key and are skipped
        if (fieldKey == null) {
          continue;
        }
        Object value = fixFieldValue(fieldKey, property);
        document.setField(fieldKey, value);
      }

      long endTime = System.nanoTime();
      long elapsedTime = endTime - startTime;
      Fetcher.addFetchTimeField(document, elapsedTime);
      return document;
    }

    @Override public String getDocumentId() {
      return documentId;
    }

    @Override public long getLastModified() {
      // Milliseconds taken from the entity's service timestamp.
      return entity.getTimestamp().getTime();
    }

    @Override public long getLength() {
      return 0l;
    }

  }


}
