/*
 * Crawls a Subversion repository through JavaHL and feeds each file to the job's pipeline as a
 * document. start reads the URL and credentials and starts the pipeline, then traverseRepository
 * loads the native library if needed and lists the repository recursively. For every file, the
 * registered ListCallbackImpl calls processEntries, which fetches content and properties, builds a
 * PipelineDocument and counts it as input, new or failed. stop only sets a flag shared with that
 * callback, and svnClient is created and disposed within traverseRepository.
 */
package com.ixsadex.connectors.subversion;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.Depth;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.SVNClient;

public class SubversionFetcher extends Fetcher {
  private static final Logger LOG = LoggerFactory.getLogger(SubversionFetcher.class);
  /**
   * Shared with ListCallbackImpl: it aborts the listing and selects the STOPPED end state.
   */
  private AtomicBoolean stopped = new AtomicBoolean(false);
  private SVNClient svnClient;
  private String svnURL;
  private DataSource dataSource;

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    this.dataSource = job.getDataSource();
  }

  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    job.getJobStatus().starting();

    this.svnURL = job.getDataSource().getString("url");
    if (this.svnURL == null) {
      throw new ConnectorException("No Subversion repository URL specified!");
    }
    // A trailing slash lets processEntries append entry paths directly, so a URL ending in repo
    // becomes repo/.
    if (!svnURL.endsWith("/")) {
      svnURL += "/";
    }
    // Empty strings count as unset, and unset credentials fall back to anonymous below.
    String username = processProperty(job.getDataSource().getString("username"));
    String password = processProperty(job.getDataSource().getString("password"));
    try {
      try {
        job.getPipeline().start(job.getPipelineContext());
        traverseRepository(username != null ? username : "anonymous", password != null ? password : "anonymous");
      } catch (Throwable t) {
        // Any failure, including the exception a stop request causes, is recorded here and not
        // rethrown, so control falls through to end the status.
        job.getJobStatus().failed(t);
      }
    } catch (Throwable e) {
      // Reached only if recording the failure itself throws; the status is still ended before
      // rethrowing.
      if (stopped.get()) {
        job.getJobStatus().end(JobStatus.State.STOPPED);
      } else {
        job.getJobStatus().end(JobStatus.State.FINISHED);
      }
      throw e;
    }
    // A stop request ends the job as STOPPED even when a failure was also recorded.
    if (stopped.get()) {
      job.getJobStatus().end(JobStatus.State.STOPPED);
      return;
    }
    job.getJobStatus().end(JobStatus.State.FINISHED);

  }

  public void stop() throws ConnectorException {

    stopped.set(true);
  }

  /**
   * The main method to traverse the repository of Subversion
   */
  private void traverseRepository(String username, String password) throws Exception {
    job.getJobStatus().running();
    String pathSO  = dataSource.getString(SubversionType.SUBVERSION_NATIVE_LIBRARY);

    // The loaded path is static and shared, so the library is loaded only when the configured path
    // differs, ignoring case, from the one recorded by an earlier traversal.
    if (!SubversionConnector.previousJavahlPath.equalsIgnoreCase(pathSO)) {
      SubversionConnector.previousJavahlPath = pathSO;
      loadJavahl(pathSO);
    }

    try {

      svnClient = new SVNClient();

      svnClient.username(username);
      svnClient.password(password);
      // The listing recurses to full depth and returns only after the callback has seen every
      // entry or thrown.
      ListCallbackImpl callback = new ListCallbackImpl(this, stopped);

      // -1 requests all dirent fields
      svnClient.list(svnURL, null, null, Depth.infinityOrImmediates(true), -1, false, callback);

    } catch (Throwable e) {
      LOG.error("Traverse error", e);
      throw new Exception("TraverseRepository got SVNException: " + e);
    } finally {
      if (svnClient != null) {
        svnClient.dispose();
      }
    }
  }

  /**
   * Processes the repository entries and creates document.
   *
   * @param dirEntry dirEntry to be processed
   */
  protected void processEntries(DirEntry dirEntry) {
    // Called by ListCallbackImpl once per file entry; the entry path is appended to svnURL to form
    // the URL used for both content and properties.
    String filename = dirEntry.getPath();
    String fileURL = svnURL + filename;
    if (LOG.isDebugEnabled()) {
      LOG.debug("checking: " + fileURL + " (author: '" + dirEntry.getLastAuthor() + "'; revision: " + dirEntry.getLastChangedRevisionNumber()
              + "; date: " + dirEntry.getLastChanged() + ")");
      LOG.debug("Getting file: " + fileURL);

    }
    byte[] content = null;
    Map<String, String> properties = null;
    // On ClientException, the entry is counted as failed and no document is built.
    try {
      // get file content and properties
      content = svnClient.fileContent(fileURL, null, null);
      properties = listProperties(dirEntry, fileURL);
    } catch (ClientException svne) {
      LOG.warn("Got SVNException: " + svne + ",file:" + dirEntry.getAbsPath() + "/" + filename);
      job.getJobStatus().incrementCounter("failed");
      return;
    }

    PipelineDocument pipelineDocument = getContent(filename, properties, content, dirEntry);
    if (pipelineDocument == null) {
      LOG.warn("Doc failed: " + fileURL);
      job.getJobStatus().incrementCounter("failed");
      return;
    }
    try {
      // Input is counted before processing, so each document that reaches the pipeline adds to
      // input and then to new or failed.
      job.getJobStatus().incrementCounter("input");
      job.getPipeline().process(pipelineDocument, job.getPipelineContext());
      job.getJobStatus().incrementCounter("new");
    } catch (Throwable t) {

      job.getJobStatus().incrementCounter("failed");
    }
  }

  private Map<String, String> listProperties(DirEntry entry, String path) throws ClientException {
    PropertiesListCallbackImpl callback = new PropertiesListCallbackImpl();
    // getProperties looks up the same URL string passed here; if the callback reported the path
    // under another key, only the three svn:last-* entries come back.
    svnClient.properties(path, null, null, 0, null, callback);
    return callback.getProperties(path, entry);
  }

  /**
   * The relative path becomes the document id; any exception yields null, which processEntries
   * counts as failed.
   */
  private PipelineDocument getContent(String filename, Map<String, String> fileProperties, byte[] content, DirEntry entry) {
    try {
      PipelineDocument pipelineDocument = new PipelineDocument();
      pipelineDocument.setContent(content);
      pipelineDocument.setId(filename);
      if (fileProperties != null) {
        for (Map.Entry<String, String> property : fileProperties.entrySet()) {
          pipelineDocument.addMetadata(property.getKey(), property.getValue());
        }
      }

      if (content != null) {
        pipelineDocument.addMetadata("Content-Length", String.valueOf(content.length));
      }
      return pipelineDocument;
    } catch (Throwable e) {
      LOG.warn("getContent exception", e);
    }
    return null;
  }

  private void loadJavahl(final String pathSO) {
    // package is the default SubversionType falls back to when no known install path exists, and
    // it selects the bundled binaries; any other value is used as the JavaHL library path.
    if (pathSO.equalsIgnoreCase("package")) {
      LOG.info("Loading javahl binaries from Fusion");
      SubversionConnectorBinariesLoader.loadBinaries();
    } else {
      LOG.info("Loading javahl:" + pathSO);
      System.setProperty("subversion.native.library", pathSO);
    }
  }

  /**
   * Maps an empty string to null, so a blank username or password falls back to anonymous.
   */
  private String processProperty(String propertyValue) {
    if (propertyValue != null && propertyValue.isEmpty()) {
      return null;
    }
    return propertyValue;
  }


}
