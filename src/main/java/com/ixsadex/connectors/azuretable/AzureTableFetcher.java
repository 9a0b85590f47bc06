/*
 * Crawls one Azure table and sends each entity through the job's pipeline as a document. init must
 * run first: it caches the job, pipeline, context and data source that every later method reads.
 * start then runs the query on the caller's thread and closes the job status. stop, usually called
 * from another thread, sets a flag that the crawl loop checks after each entity. Each entity
 * becomes a document whose id joins its partition and row keys and whose fields are its properties
 * as strings, while the job's "input", "new", "output" and "failed" counters record progress.
 */
package com.ixsadex.connectors.azuretable;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.microsoft.windowsazure.services.core.storage.CloudStorageAccount;
import com.microsoft.windowsazure.services.table.client.CloudTableClient;
import com.microsoft.windowsazure.services.table.client.DynamicTableEntity;
import com.microsoft.windowsazure.services.table.client.EntityProperty;
import com.microsoft.windowsazure.services.table.client.TableQuery;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureTableFetcher extends Fetcher {
  private static final Logger logger = LoggerFactory.getLogger(AzureTableFetcher.class);
  
  private ConnectorJob job;
  private PipelineProcessor pipeline;
  private Context ctx;
  private DataSource ds;
  /**
   * Volatile because stop writes it from another thread while the crawl loop reads it.
   */
  private volatile boolean stopped = false;
  
  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    this.job = job;
    this.pipeline = job.getPipeline();
    this.ctx = job.getPipelineContext();
    this.ds = job.getDataSource();
  }
  
  /**
   * The checkpoint is not read, so each run queries the table from the beginning.
   */
  public void start(Checkpoint initialCheckpoint) {
    try {
      getAzureTableData();
    }
    catch(Throwable t) {
      logger.warn("Exception in azure table crawl", t);
      job.getJobStatus().failed(t);
    }
    finally {
      if (stopped) {
        logger.info("Stopped");
        job.getJobStatus().end(JobStatus.State.STOPPED);
      }
      else {
        logger.info("Finished");
        job.getJobStatus().end(JobStatus.State.FINISHED);
      }
    }
    
  }
  
  public synchronized void stop() {
    stopped = true;
  }
  
  /**
   * Builds an https connection string from the "storage_account" name and the "token_secret" key;
   * parse throws InvalidKeyException or URISyntaxException on a bad key or string, and
   * getAzureTableData handles both.
   */
  private CloudStorageAccount getAzureConnection() throws InvalidKeyException, URISyntaxException {
    String azureAccount = ds.getString(AzureTableType.AZURE_STORAGE_ACCOUNT);
    String azurePwd = ds.getString("token_secret");
    String storageConnectionString =
        "DefaultEndpointsProtocol=https;" + "AccountName=" + azureAccount + ";" + "AccountKey=" + azurePwd;
    CloudStorageAccount account = CloudStorageAccount.parse(storageConnectionString);
    return account;
  }
  
  private void getAzureTableData() throws FileNotFoundException, IOException {
    
    TableQuery<DynamicTableEntity> query = null;
    try {
      String tableName = ds.getString(AzureTableType.AZURE_TABLES);
      String filter = ds.getString(AzureTableType.AZURE_TABLE_FILTER);
      logger.info("Table to be crawled: " + tableName);
      CloudStorageAccount account = getAzureConnection();
      CloudTableClient tableClient = account.createCloudTableClient();
      
      // Apply the configured filter statement, if any
      if (null != filter && !"".equals(filter.trim())) {
        query = TableQuery.from(tableName, DynamicTableEntity.class).where(filter);        
      } else {
        query = TableQuery.from(tableName, DynamicTableEntity.class);
      }
      
      // Loop through the results, sending each entity through the pipeline
      for (DynamicTableEntity ent : tableClient.execute(query)) {
        long startTime = System.nanoTime();
        PipelineDocument doc = getContent(ent);
        long endTime = System.nanoTime();
        addFetchTimeField(doc, (endTime - startTime));
        // getContent returns null when building the document throws.
        if (doc == null) {
          job.getJobStatus().incrementCounter("failed");
          continue;
        }
        try {
          // "input" is counted before processing, but "new" and "output" only once process returns
          // normally, so a failing entity adds to "input" and "failed" only.
          job.getJobStatus().incrementCounter("input");
          pipeline.process(doc, ctx);
          job.getJobStatus().incrementCounter("new");
          job.getJobStatus().incrementCounter("output");
        } catch (Throwable t) {
          job.getJobStatus().incrementCounter("failed");
          logger.error(t.getMessage(), t);
        }
        // Checked after each entity, so a stop request takes effect only once the current entity
        // has finished processing.
        if (stopped) {
          return;
        }
      }
    } catch (InvalidKeyException ike) {
      logger.error(ike.getMessage(), ike);
      job.getJobStatus().failed(ike);
    } catch (URISyntaxException use) {
      logger.error(use.getMessage(), use);      
      job.getJobStatus().failed(use);
    }    
  }
  
  private PipelineDocument getContent(DynamicTableEntity ent) {
    HashMap<String, EntityProperty> map = ent.getProperties();
    Set<String> columns = map.keySet();
    PipelineDocument document = new PipelineDocument();
    try {
      // For partition key "p1" and row key "42" the id is "p1-42".
      String docId = ent.getPartitionKey() + "-" + ent.getRowKey();
      document.setId(docId);
      
      for (String column : columns) {
        EntityProperty entityProperty = map.get(column);
        // Every property value, whatever its type, is stored as its string form under the property
        // name.
        document.setField(column, entityProperty.getValueAsString());
      }
      return document;
    } catch (Exception exc) {
      logger.error(exc.getMessage(), exc);
    }
    return null;
  }
}
