/*
 * Fetches uploaded files from blob storage, parses them and feeds each parsed document into the
 * job's pipeline. start runs the base start, then processBatches pages through a Solr collection,
 * one row at a time, for manifest documents whose id equals the data source's fileId. processBatch
 * loads a Blob container for each manifest and hands manifest and blob to the processor built by
 * getBlobProcessor. That processor opens the blob's content stream and calls processInputStream,
 * whose parse callbacks send each result through indexParsedDocument to job.process. The job's
 * RUNNING state is checked before each batch and in each parse callback.
 */
package com.ixsadex.connectors.fileupload;

import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.BlobConfiguration;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.pipeline.parse.api.DocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.ErrorHandler;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.DocumentHelper;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.connectors.ParsingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on the inherited job for the data source, status and processing; the four injected
 * collaborators are set once in the constructor.
 */
public class FileUploadFetcher extends Fetcher {

  private static final Logger logger = LoggerFactory.getLogger(FileUploadFetcher.class);
  private final SolrClientFactory solrClientFactory;
  private final BlobConfiguration blobConfiguration;
  private final BlobClientResource blobStore;
  private final Parsers parsers;

  @Inject
  public FileUploadFetcher(SolrClientFactory solrClientFactory, BlobConfiguration blobConfiguration,
                           BlobClientResource blobStore, Parsers parsers) {
    this.solrClientFactory = solrClientFactory;
    this.blobConfiguration = blobConfiguration;
    this.blobStore = blobStore;
    this.parsers = parsers;
  }

  /**
   * The finally block picks the end state from isRunning, so it runs whether or not fetching
   * threw. A job still running afterwards is marked FINISHED, and any other state is marked
   * STOPPED.
   */
  @Override
  public void start(Checkpoint cp) throws ConnectorException {
    try {
      super.start(cp);

      processBatches(getBlobProcessor());
    } finally {
      if (job.getJobStatus().isRunning()) {
        job.getJobStatus().end(JobStatus.State.FINISHED);
      } else {
        job.getJobStatus().end(JobStatus.State.STOPPED);
      }
    }

  }

  /**
   * True only when the state equals RUNNING exactly, so any other state set elsewhere stops the
   * batch loop and further indexing.
   */
  private boolean jobIsRunning() {
    return job.getJobStatus().getState().equals(JobStatus.State.RUNNING);
  }

  @NotNull
  private BiConsumer<SolrDocument, Blob> getBlobProcessor() {
    // The processor uses only the blob and ignores the manifest. The raw document id combines the
    // data source type, the data source id and the blob id.
    return (manifest, blob) ->
    {
      ParserContext localParserContext = ParsingHelper.newContext(blob.getId(),
          getMediaType(job.getDataSource(), blob),
          ArchivingHelper.buildRawDocumentId(job.getDataSource().getType(),
                                             job.getDataSource().getId(),
                                             blob.getId()),
          job.getDataSource().getCollection(),
          job.getDataSource().getPipeline(),
          job.getDataSource().getParserId());

      logger.info("Opening InputStream for blob: {}", blob.getId());

      try {
        // This second getBlob call reads the content stream, which processInputStream closes.
        // processBatch already used a getBlob response to build the Blob container.
        Response response = blobStore.getBlob(blob.getId());
        InputStream stream = response.readEntity(InputStream.class);

        processInputStream(blob, stream, localParserContext);

      } catch (RESTError restError) {
        // The RESTError is wrapped unchecked because a BiConsumer cannot throw it. It escapes
        // processBatches and start, and start's finally block still ends the status.
        throw new RuntimeException(restError);
      }
    };
  }

  private void processInputStream(Blob blob, InputStream is, ParserContext localParserContext) {

    // helper to handle repeatable closing of stream
    AtomicBoolean closed = new AtomicBoolean(false);
    // Both the success handler and the finally block call this. The compareAndSet makes sure the
    // stream is closed only once, and an IOException from close is rethrown unchecked.
    Runnable closeHandler = () ->
    {
      try {
        if (closed.compareAndSet(false, true)) {
          logger.info("Closing InputStream for blob: {}", blob.getId());
          is.close();
        }
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    };

    // helper for successful parse
    DocumentEmitter successHandler = (pd, pc) ->
    {
      // Once the job has left RUNNING, the document is not indexed and the stream is closed early.
      if (!jobIsRunning()) {
        closeHandler.run();
        return;
      }

      logger.debug("Parser callback PipelineDocument: {}", pd);

      // Indexing failures are only logged, so one bad document does not end parsing of the rest.
      try {
        indexParsedDocument(blob, pd, pc);
      } catch (Exception e) {
        logger.error("Could not process document to the pipeline", e);
      }
    };

    // helper for unsuccessful parsing
    ErrorHandler errorHandler = (parsingException, context) ->
    {
      // Parse errors raised after the stream has been closed are not logged, so stopping a job
      // does not produce warnings.
      if (!closed.get()) {
       logger.warn("Parse error when parsing '{}'", context.getAbsoluteResourceName(),
                   parsingException);
      }
    };

    try {
      ParsingComponent parsingComponent = parsers.getParsingComponent(job.getDataSource().getParserId());
      parsingComponent.parse(is, localParserContext, successHandler, errorHandler);
    } catch (IOException e) {
      logger.error(String.format("Error while parsing document %s", blob.getId()), e);
      job.getJobStatus().incrementCounter("failed");
    } finally {
      closeHandler.run();
    }
  }

  private static String getMediaType(DataSource uploadDataSource, Blob blob) {
    // The "mediaType" data source property overrides the blob's content type. For example, a
    // property of text/plain is used even when the blob reports application/pdf.
    return uploadDataSource.getProperties().getOrDefault("mediaType", blob.getContentType())
        .toString();
  }

  /**
   * Works on a copy of the parsed document. A document with no id gets the context's absolute
   * resource name.
   */
  private void indexParsedDocument(Blob blob, PipelineDocument pd, ParserContext pc) throws Exception {
    PipelineDocument doc = new PipelineDocument(pd);

    if (doc.getId() == null) {
      doc.setId(pc.getAbsoluteResourceName());
    }

    // The file name field holds the blob id.
    DocumentHelper.setFieldWithHints(doc, PipelineDocument.metadataKey("file", "name"), blob.getId(),
                                     "type_string");

    Optional<String> ct = pc.getContentType();

    // The content type field is set only when the context has one.
    ct.ifPresent(s -> DocumentHelper.setFieldWithHints(doc,
                                        PipelineDocument.metadataKey("file", "content_type", "s"), s,
                                        "type_string", "name_finalized"));

    DocumentHelper.setFieldWithHints(doc, PipelineDocument.metadataKey("file", "md5"), blob.getMD5(),
                                     "type_string", "name_finalized");
    DocumentHelper.setFieldWithHints(doc, PipelineDocument.metadataKey("file", "modified"),
                                     blob.getModifiedTime(), "type_date", "name_finalized");
    DocumentHelper.setFieldWithHints(doc, PipelineDocument.metadataKey("file", "size"), blob.getSize(),
                                     "type_double", "name_finalized");

    // Save Blob's custom metadata
    for (String metadataKey : blob.getMetadata().keySet()) {
      DocumentHelper.setFieldWithHints(doc, PipelineDocument.metadataKey("metadata", metadataKey),
                        blob.getMetadata().get(metadataKey), "type_string", "name_finalized");
    }

    ParsingHelper.assignParserMetadataFields(doc, pc);
    // "input" is counted before process and "output" after it. If process throws, only "input"
    // rises, and the success handler logs the exception.
    job.getJobStatus().incrementCounter("input");
    job.process(doc);
    job.getJobStatus().incrementCounter("output");

    // currently all files are considered new
    job.getJobStatus().incrementCounter("new");
  }

  /**
   * With a batch size of 1, offsets go 0, 1, 2 and so on. The while condition adds batchSize and
   * stays true while the offset is positive, so in practice the loop ends on an empty page, an
   * interrupt or a job that has left RUNNING.
   */
  private void processBatches(BiConsumer<SolrDocument, Blob> consumer) throws ConnectorException {
    DataSource ds = job.getDataSource();

    SolrClient solrClient = solrClientFactory.getSolrServer(blobConfiguration.solrCollection);

    int batchSize = 1;
    int currentBatch = 0;
    // The query matches one exact id taken from the data source's "fileId" property.
    String q = String.format("id:\"%s\"", ds.getProperties().get("fileId"));

    do {
      if (Thread.currentThread().isInterrupted() || !jobIsRunning()) {
        break;
      }
    } while (processBatch(solrClient, q, currentBatch, batchSize, consumer)
                 && (currentBatch += batchSize) > 0);
  }

  private boolean processBatch(SolrClient solrClient, String q, int currentBatch, int batchSize,
                               BiConsumer<SolrDocument, Blob> consumer) throws ConnectorException {
    // 1. get batch
    ModifiableSolrParams query = new ModifiableSolrParams();
    query.set("q", q);
    // The filter query restricts results to manifest documents.
    query.add("fq", "type_s:" + "manifest");
    // rows and start give a page of batchSize documents beginning at offset currentBatch.
    query.set("rows", batchSize);
    query.set("start", currentBatch);

    QueryResponse resp;
    try {
      logger.info("Executing Blob select query: {}", query);
      resp = solrClient.query(query);
    } catch (IOException | SolrServerException e) {
      // Query failures stop the whole fetch as a ConnectorException.
      throw new ConnectorException(String.format("Problem fetching blobs with query: %s", query),
                                   e);
    }

    SolrDocumentList results = resp.getResults();
    // An empty page is the only way processBatch reports that there is nothing left to process.
    if (results.size() == 0) {
      logger.debug("0 blobs found for current batch {} - done", currentBatch);
      return false;
    }

    for (SolrDocument manifest : results) {
      String id = manifest.getFieldValue("id").toString();
      // 2. load blob for a document
      logger.debug("Fetching blob with ID: {}", id);
      Blob blob;

      try {
        // The container comes from a getBlob response. A RESTError is wrapped unchecked and ends
        // the fetch.
        blob = Blob.fromResponse(id, blobStore.getBlob(id));
        logger.debug("Got Blob container: {}", blob);
      } catch (RESTError restError) {
        throw new RuntimeException(restError);
      }

      // A null container skips only this manifest, and the rest of the page continues.
      if (blob == null) {
        logger.warn("Blob InputStream not available for {}", id);
        continue;
      }

      logger.debug("Resolved Blob: {} -> {}", blob.getId(), blob.getMetadata());

      consumer.accept(manifest, blob);
    }

    // Returning true tells processBatches to advance the offset and query again.
    return true;
  }
}
