/*
 * Runs a DIH import for one data source as a connector fetch job. init reads the batch id, so it
 * must run before start. start prepares a DIHImporter in the source's folder, then runs the import
 * on a new thread. That thread restores the last checkpoint into the DIH properties file, runs the
 * import, finishes the pipeline, reads the file back into a new checkpoint and sets the final job
 * state. stop and abort share the importer field with that thread.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.dih.driver.BlobStoreDriverSource;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attempts to connect to remote jdbc source and run Solr's Data Import Handler.
 */
public class DIHFetcher extends Fetcher {
  private static transient Logger LOG = LoggerFactory.getLogger(DIHFetcher.class);

  private final BlobClientResource blobStore;
  private final ConnectorManagerController connectorManagerController;

  /**
   * Assigned by each start call and read by the worker thread and by stop; null until start
   * reaches its creation.
   */
  private DIHImporter importer;
  private String batchId;

  @Inject
  public DIHFetcher(
      final ConnectorManagerController connectorManagerController,
      final BlobClientResource blobStore)
  {
    this.connectorManagerController = connectorManagerController;
    this.blobStore = blobStore;
  }

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);

    batchId = job.getPipelineContext().getString("batch_id");
  }

  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    final JobStatus status = job.getJobStatus();
    final DataSource ds = job.getDataSource();


    try {
      String dir = DIHConnector.DS_DIR + File.separator + ds.getId();
      importer = new DIHImporter(dir, batchId);
      importer.init();

      // Every occurrence of "_samplelw_tmp" is cut from the collection name before the jars are
      // copied, so "docs_samplelw_tmp" becomes "docs".
      String collection = ds.getCollection().contains("_samplelw_tmp") ? ds.getCollection().replace("_samplelw_tmp","") : ds.getCollection();

      BlobStoreDriverSource driverSource = new BlobStoreDriverSource(blobStore);
      importer.copyJdbcJars(driverSource, collection);
      importer.generateDihConfigs(ds);

      importer.startEmbeddedSolrServer();

      // The import runs on its own thread, so start returns as soon as setup is done.
      Thread t = new Thread("dihCrawl " + ds.getDescription() + " " + ds.getId()) {
        @Override
        public void run() {
          try {

            status.running();

            // The checkpoint is written into the properties file before runImport, so the file
            // already holds the saved values when the import begins.
            loadCheckpoint(lastCheckpoint);

            ForwardingUpdateProcessorFactory.setConnectorManagerControllerIfNull(connectorManagerController);

            DIHStatus res = importer.runImport(ds, null);

            LOG.info("DIHStatus fetch time {}", res.toString());

            // Finish Pipeline
            job.getPipeline().finish(ds.getBoolean("commit_on_finish", true), job.getPipelineContext());

            // Save Checkpoint Data
            saveCheckpoint();

            // update final status
            switch (status.getState()) {
              // stop() sets STOPPING before asking the importer to stop, so an import ended that
              // way finishes as STOPPED rather than FINISHED.
              case STOPPING:
                status.end(JobStatus.State.STOPPED);
                break;
              case ABORTING:
                status.end(JobStatus.State.ABORTED);
                break;
              default:
                // Otherwise the importer's result decides: FAILED marks the job failed with the
                // importer's error, and any other status ends it FINISHED.
                if (res.getStatus() == DIHStatus.Status.FAILED) {
                  status.failed(new RuntimeException("Data import handler returned failed status: " + res.getError()));
                } else {
                  status.end(JobStatus.State.FINISHED);
                }
            }
          } catch (Exception e) {
            LOG.error("Exception while fetching", e);
            status.failed(e);
          } finally {
            // Runs after success, failure and stop alike, so importer.shutdown is called however
            // the thread exits.
            importer.shutdown();
          }
        }
      };

      t.start();

    } catch (Throwable e) {
      // Setup failures, from creating the importer through starting the embedded server, end here
      // and mark the job failed without starting the thread.
      status.failed(e);
    }
  }

  public void stop() throws ConnectorException {
    if (!job.getJobStatus().isRunning())
      return;

    if (importer != null) {
      // The state is set before stopImport so the worker thread's final switch sees STOPPING; a
      // stopImport failure is rethrown as ConnectorException.
      job.getJobStatus().setState(JobStatus.State.STOPPING);
      try {
        importer.stopImport(job.getDataSource());
      } catch (Exception e) {
        throw new ConnectorException(e);
      }
    }
  }

  public void abort() throws ConnectorException {
    // Abort takes the same path as stop, so it sets STOPPING, not ABORTING.
    stop();
  }

  public String getBatchId() {
    return batchId;
  }

  private void loadCheckpoint(Checkpoint checkpoint) throws ConnectorException {
    if (checkpoint == null)
      return;

    DataSource ds = job.getDataSource();
    File dir = new File(DIHConnector.DS_DIR, ds.getId());
    File propFile = new File(dir, DIHConfigurationManager.CORE_NAME + File.separator + "conf" + File.separator
        + "dataimport_" + ds.getId() + ".properties");

    Map<String, Object> params = checkpoint.getParams();
    // Builds three lines joined by the platform line separator: the stored file.timestamp value as
    // is, then last_index_time=<value>, then root.last_index_time=<value>; any earlier file
    // content is replaced.
    String content = "";
    content += params.get("file.timestamp");
    content += System.getProperty("line.separator");
    content += "last_index_time=" + params.get("last_index_time");
    content += System.getProperty("line.separator");
    content += "root.last_index_time=" + params.get("root.last_index_time");

    try {
      Files.write(propFile.toPath(), content.getBytes(), StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    } catch (IOException e) {
      throw new ConnectorException(e);
    }
  }

  private void saveCheckpoint() throws ConnectorException {
    DataSource ds = job.getDataSource();
    File dir = new File(DIHConnector.DS_DIR, ds.getId());

    DIHConfigurationManager dihConfigsManager = new DIHConfigurationManager(dir);
    boolean dihPropsFileExists = dihConfigsManager.isDihPropFileExists(ds.getId());
    // If no properties file exists, the job checkpoint is left unchanged.
    if(!dihPropsFileExists)
      return;

    File propFile = new File(dir, DIHConfigurationManager.CORE_NAME + File.separator + "conf" + File.separator
            + "dataimport_" + ds.getId() + ".properties");

    List<String> lines = null;
    Map<String, Object> params = new HashMap<>();
    try {
      lines = Files.readAllLines(propFile.toPath(), Charset.forName("UTF-8"));
      if (lines != null) {
        for (String line : lines) {
          if (line.indexOf("=") != -1) {
            // A line containing "=" is split on "=", and its first two parts become key and value,
            // e.g. "last_index_time=X" gives key last_index_time with value X.
            String[] tokens = line.split("=");
            params.put(tokens[0], tokens[1]);
          } else if (line.startsWith("#")) {
            // A "#" line is kept whole under file.timestamp, the key loadCheckpoint writes back as
            // the first line; if there are several, the last one wins.
            params.put("file.timestamp", line);
          }
        }
      }
      job.setCheckpoint(params);
    } catch (IOException e) {
      throw new ConnectorException(e);
    }
  }
}
