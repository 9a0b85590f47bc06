/*
 * Crawls a Jive instance through its REST service and feeds fetched places, contents, attachments,
 * announcements and delete-by-query requests into the job's pipeline, while a per-data-source
 * crawl DB keeps progress so an interrupted or failed run can resume. init builds the
 * configuration context, the client, the service and the crawl DB. start then chooses a mode: it
 * walks the configured place and content types (a full crawl the first time, a
 * new/modified/deleted re-crawl once a start time is stored), or, when place filters are set, a
 * stack-driven place hierarchy crawl; announcements follow in either mode. All loops check the
 * shared stopped and aborted flags, which stop() and abort() set, between batches and between
 * items. Each batch records its request URL in the crawl DB before processing and commits
 * afterwards, and failed batch URLs and failed item URLs are stored so the next run retries them
 * first.
 */
package com.ixsadex.connectors.jive;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;
import com.ixsadex.connectors.jive.descriptor.JiveApiDescriptor;
import com.ixsadex.connectors.jive.exception.JiveNotFoundException;
import com.ixsadex.connectors.jive.exception.JiveUnauthorizedException;
import com.ixsadex.connectors.jive.impl.JiveRESTClient;
import com.ixsadex.connectors.jive.iterator.JivePlaceAnnouncementsIterator;
import com.ixsadex.connectors.jive.iterator.JivePlacesIterator;
import com.ixsadex.connectors.jive.iterator.JiveSystemAnnouncementsIterator;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.util.JiveCrawlDB;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;
import com.ixsadex.connectors.jive.wrapper.JivePipelineDocumentWrapper;
import com.ixsadex.connectors.jive.wrapper.JiveRecrawlURLQueries;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.apache.http.HttpHost;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-job state in its fields, so init must run before start, and one instance serves a
 * single job at a time.
 */
public class JiveFetcher extends Fetcher {

  private final Logger logger = LoggerFactory.getLogger(JiveFetcher.class);

  /**
   * Set by stop(); read before each batch and each item so a crawl ends at the next check, and
   * read again in start's finally block to pick the STOPPED state.
   */
  private AtomicBoolean stopped = new AtomicBoolean(false);
  /**
   * Set by abort(); checked at the same points as stopped, and in start's finally block it takes
   * priority over stopped, so a job that is both stopped and aborted ends as ABORTED.
   */
  private AtomicBoolean aborted = new AtomicBoolean(false);

  /**
   * Holds the current iteration cursor (startIteration, hasNext, getNextBatch*,
   * getCurrentBatchURL, getNextBatchURL). Each crawl step therefore restarts the iteration before
   * its loop, and the steps must run one after another, not interleaved.
   */
  private JiveService jiveService;

  /**
   * Either injected through the constructor or created in init as a REST client bound to the
   * context.
   */
  private JiveClient jiveClient;

  /**
   * Per-data-source store for start times, last and failed request URLs, failed item URLs, place
   * and announcement updated dates, attachment IDs, permissions and the hierarchy stack. Nothing
   * written to it is final until commit is called.
   */
  private JiveCrawlDB crawlDB;

  /**
   * Every time string stored or compared goes through this UTC formatter, so stringToDateTime can
   * read back what dateTimetoString wrote. The epoch, for example, prints as
   * 1970-01-01T00:00:00.000+0000.
   */
  private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZoneUTC();

  /**
   * Built by createContext in init. It is shared with the REST client, the service and the
   * announcement iterators, so all of them see the same configuration.
   */
  private JiveContext context;

  /**
   * Taken from the pipeline context in init; every pipeline error event and error metric goes
   * through it.
   */
  private ConnectorsCallback callback;

  /**
   * Copy of the place URLs stored in the crawl DB, loaded once in init. Its values are passed to
   * each content batch request, and this class does not change the map after init.
   */
  private Map<String, String> placeURLMap;

  /**
   * True when at least one place filter is configured; start then runs the hierarchy crawl instead
   * of the per-type loops.
   */
  private boolean indexPlaceHierarchy;

  /**
   * Set in start from the API version the instance reports, so it is null until start has run. The
   * hierarchy re-crawl asks it which new, modified and deleted queries the version supports.
   */
  private JiveApiDescriptor apiDescriptor;

  // Default Constructor
  public JiveFetcher() {
  }

  // Constructor with a given client
  public JiveFetcher(JiveClient jiveClient) {
    // init keeps a client passed here and only builds a REST client when this field is still null.
    this.jiveClient = jiveClient;
  }

  /**
   * Order matters: super.init sets job, the context is built next because the client, service and
   * crawl DB all read it, and the pipeline context must hold a ConnectorsCallback under the
   * "_callback_" key for the cast to succeed.
   */
  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);

    // Any configuration error thrown by createContext, such as a malformed proxy address, ends
    // init before any client is created.
    this.context = createContext(job.getDataSource());

    if (jiveClient == null) {
      jiveClient = new JiveRESTClient(this.context);
    }

    // The service wraps the client and receives the diagnostic flag separately, so it logs more
    // detail in diagnostic mode.
    jiveService = new JiveService(jiveClient, this.context, this.context.diagnosticMode);

    // Opened with the data source ID, so state from earlier runs of the same data source decides
    // whether start crawls, re-crawls or resumes.
    crawlDB = new JiveCrawlDB(job.getDataSource().getId(), this.context.diagnosticMode);

    // This local variable shadows the field of the same name; from here on, this.context is the
    // Jive configuration and context is the pipeline context.
    Context context = job.getPipelineContext();

    callback = (ConnectorsCallback) context.get("_callback_");

    // Wrapped in a new HashMap, so this fetcher works on its own mutable copy of the stored place
    // URLs.
    this.placeURLMap = new HashMap<String, String>(crawlDB.getPlaceURLs());

    // For example, one filter entry selects the hierarchy crawl and places_to_crawl is then
    // ignored, while contents_to_crawl still decides which content types are queried under each
    // place.
    this.indexPlaceHierarchy = this.context.placesFilters.size() > 0;
  }

  /**
   * Creates a JiveContext object that keeps the configuration of the data source.
   *
   * @param dataSource
   * @return
   * @throws ConnectorException
   */
  public static JiveContext createContext(DataSource dataSource) throws ConnectorException {

    // Maps data source properties onto a new JiveContext. Required values are read with getString
    // or getLong, and optional ones carry the defaults shown.
    JiveContext context = new JiveContext();
    context.jiveInstanceURL = dataSource.getString("jive_instance_url");

    // Only a single trailing slash is removed: "a/b/" becomes "a/b", and "a/b//" becomes "a/b/".
    if (context.jiveInstanceURL.endsWith("/")) {
      context.jiveInstanceURL = context.jiveInstanceURL.substring(0, context.jiveInstanceURL.length() - 1);
    }

    // An absent or empty proxy address means a direct connection. Any other value goes through
    // buildProxyHost, which throws a ConnectorException for a bad scheme, syntax or port, and that
    // exception aborts createContext.
    String proxyAddress = (String) dataSource.getProperty("proxy_address", null);
    if (!Strings.isNullOrEmpty(proxyAddress)) {
      context.proxy = buildProxyHost(proxyAddress);
    }

    context.username = dataSource.getString("jive_username");
    context.password = dataSource.getString("jive_password");

    context.clientId = dataSource.getString("jive_client_id");
    context.clientSecret = dataSource.getString("jive_client_secret");

    // The stored long is narrowed to int. The same batch size becomes the count parameter of the
    // hierarchy page URLs.
    context.batchSize = (int) dataSource.getLong("batch_size");

    // Fixed at one request thread, whatever the data source holds.
    context.requestThreadCount = 1;
    context.requestTimeout = (int) dataSource.getLong("requests_timeout");
    // A missing property gives an empty list, so no content type is excluded.
    List<String> excludedContentTypes = (List<String>) dataSource.getProperty("excluded_content_types", Collections.EMPTY_LIST);
    context.setExcludedContentTypes(excludedContentTypes);

    // When true, documents produced by the hierarchy crawl receive acl_ss permissions through
    // appendAcls.
    context.enableSecurityTrimming = dataSource.getBoolean("enable_security_trimming");

    //Max content size proccesed in the pipeline in bytes
    context.maxFileSize = dataSource.getLong("max_file_size", 10 * 1024 * 1024);

    // Turns on per-item logging throughout this class and prints the configuration below.
    context.diagnosticMode = dataSource.getBoolean("diagnostic_mode");

    // OAuth is chosen as soon as either value is non-empty. For example, a client ID with an empty
    // secret still selects OAuth, and only when both are null or empty is basic authentication
    // with the username and password used.
    if ((context.clientId != null && !context.clientId.isEmpty()) || (context.clientSecret != null && !context.clientSecret.isEmpty())) {
      context.useOAuth = true;
    } else {
      context.useOAuth = false;
    }

    // A missing property falls back to an empty string, which JiveType turns into the list of
    // types to crawl.
    context.contentsToCrawl = JiveType.getContents(dataSource.getString("contents_to_crawl", ""));
    context.placesToCrawl = JiveType.getPlaces(dataSource.getString("places_to_crawl", ""));

    // Announcements are fetched unless the data source turns them off.
    context.fetchAnnouncements = dataSource.getBoolean("fetch_announcements", true);

    // The parsed filters map a place object type to a set of object IDs, which fillRootPlaces uses
    // to find the root places of the hierarchy crawl. A missing property gives an empty map and
    // the non-hierarchical mode.
    context.placesFilters = JiveType.parsePlaceFilters((List<Map<String, Object>>) dataSource.getProperty("places_filter", Collections.EMPTY_LIST));

    // Defaults to 0 when the property is missing.
    context.requestDelay = dataSource.getLong("request_delay", 0);

    if (context.diagnosticMode) {
      context.printConfiguration();
    }

    return context;
  }

  /**
   * This method starts the crawl process by using the Jive REST API service class. Verifies if the crawl is incremental(uses the
   * crawl DB), normal(does different handling in case of failures ) or specific(crawls places hierarchy).
   *
   * @param lastCheckpoint
   * @throws ConnectorException
   */
  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    // The status goes to starting and then straight to running before any request is made.
    super.start(lastCheckpoint);

    job.getJobStatus().starting();

    job.getJobStatus().running();

    // Marks that the catch block already ended the job with EXCEPTION, so the finally block does
    // not overwrite that with FINISHED.
    boolean failed = false;

    try {
      // The OAuth token is obtained before the API version request and before any crawl request.
      if (context.useOAuth) {
        jiveService.getAccessToken();

        logger.info("OAuth authentication will be used");
      } else {
        logger.info("Basic authentication will be used");
      }

      // The descriptor is chosen from the version string the instance returns and is kept for the
      // hierarchy re-crawl.
      this.apiDescriptor = JiveApiDescriptor.getApiDescriptor(jiveService.getJiveApiVersion());

      logger.info("Jive API descriptor: [{}]", this.apiDescriptor.getApiVersion());

      // Collections for every configured content type are prepared before any content type is
      // crawled.
      crawlDB.initCollections(job.getDataSource().getId(), context.contentsToCrawl);

      // Place types are crawled before content types. Each type runs to completion, or until its
      // own loop sees a flag, before the next type begins, and a stop or abort skips the remaining
      // types.
      if (!this.indexPlaceHierarchy) {
        for (String place : context.placesToCrawl) {
          if (stopped.get() || aborted.get()) {
            break;
          }

          doCrawl(JiveService.Service.PLACES, place);
        }

        for (String currentContent : context.contentsToCrawl) {
          if (stopped.get() || aborted.get()) {
            break;
          }

          doCrawl(JiveService.Service.CONTENTS, currentContent);
        }
      } else {
        this.doHierarchicalCrawl();
      }

      // Announcement items that failed in a previous run are retried before the fresh fetch, which
      // records new failures under the same two keys.
      if (context.fetchAnnouncements) {
        Map<String, String> failedSystemAnnouncements = crawlDB.getFailedCrawlURLItem("system_announcement");

        if (failedSystemAnnouncements != null)
          this.handleFailedContents("system_announcement", failedSystemAnnouncements);

        Map<String, String> failedPlaceAnnouncements = crawlDB.getFailedCrawlURLItem("place_announcement");

        if ("place_announcement" != null)
          this.handleFailedContents("place_announcement", failedPlaceAnnouncements);

        // System announcements run before place announcements. Both use the crawl DB's
        // last-job-completed flag, its remaining-announcements list and its temporary announcement
        // map.
        fetchSystemAnnouncements();
        fetchPlaceAnnouncements();
      }

      crawlDB.printData(null);
    } catch (Throwable t) {
      // Catches Errors as well as exceptions. The job ends as EXCEPTION with the message, and the
      // cause is rethrown wrapped once the finally block has run.
      logger.error(t.getMessage(), t);

      failed = true;

      job.getJobStatus().end(JobStatus.State.EXCEPTION);
      job.getJobStatus().setMessage(t.getMessage());

      crawlDB.printData(null);

      throw new ConnectorException("Job failed, error: " + t.getMessage(), t);
    } finally {
      // Runs on success and on failure: the service is stopped and the crawl DB closed. The final
      // state is then set from the flags, with abort winning over stop; a failed run keeps EXCEPTION.
      jiveService.stop();

      crawlDB.close();

      if (aborted.get()) {
        job.getJobStatus().end(JobStatus.State.ABORTED);
      } else if (stopped.get()) {
        job.getJobStatus().end(JobStatus.State.STOPPED);
      } else if (!failed) {
        job.getJobStatus().end(JobStatus.State.FINISHED);
      }
    }
  }

  /**
   * Chooses how one type is processed. On a first run there is no failed URL and no start time, so
   * handleCrawl starts from the first page and stores a start time. On later runs the stored start
   * time leads to handleRecrawl. If a previous crawl query failed, that query is resumed with
   * handleCrawl instead of re-crawling.
   */
  private void doCrawl(JiveService.Service service, String type) throws ConnectorException {

    // First of all, is it necessary to restart any previous request which may have failed?
    String failedCrawlURLQuery = crawlDB.getFailedCrawlURL(type);

    // If there is any failed item to crawl, handle it before continue the crawl assuming that this
    // job could fail in-between
    Map<String, String> failedCrawlItemURLQuery = crawlDB.getFailedCrawlURLItem(type);

    if (failedCrawlItemURLQuery != null)
      this.handleFailedContents(type, failedCrawlItemURLQuery);

    // handleCrawl clears this failed URL when its loop finishes, so the next run returns to the
    // start time check.
    if (failedCrawlURLQuery != null) {
      // A failed query request with error, then repeat it and all response contents
      this.handleCrawl(service, type, failedCrawlURLQuery, null);
    } else {
      // Do a re-crawl job starting from last start crawl time of this content type
      String currentContentTypeStartTime = crawlDB.getStartTime(type);

      // If start time is null, this is a normal crawl job
      if (currentContentTypeStartTime == null) {
        this.handleCrawl(service, type, null, null);
      } else {
        // Null when no new, modified or deleted query failed before; each re-crawl step then
        // starts from its last request URL, or from the first page if there is none.
        JiveRecrawlURLQueries failedRecrawlURLQueries = crawlDB.getFailedRecrawlURL(type);

        this.handleRecrawl(service, type, failedRecrawlURLQueries);
      }
    }

    // The status message shows where each request chain last stopped, as the crawl DB reports it.
    job.getJobStatus().setMessage("Last URLs " + crawlDB.getLastURLsAsString(type));
  }

  /**
   * Only sets a flag and stops the service; the crawl loops exit at their next flag check, and
   * start's finally block records STOPPED.
   */
  @Override
  public void stop() throws ConnectorException {
    logger.info("Calling Stop");
    super.stop();

    stopped.set(true);

    // The crawl methods treat a SocketException, or an IOException whose message contains "Stream
    // closed", as a close: they log it at info level and record no failed URL.
    jiveService.stop();
  }

  /**
   * Unlike stop(), the service is left running, so a request already in flight completes and the
   * loops exit at their next flag check.
   */
  @Override
  public void abort() throws ConnectorException {
    logger.info("Calling Abort");
    super.abort();

    // start's finally block checks this flag first, so ABORTED wins over STOPPED.
    aborted.set(true);
  }

  /**
   * Handles failed content instances trying again, in case of an Http 404 error means that object does not exist more on Jive, then
   * there's no need to put it on Solr, just failed it and move on.
   *
   * @param content
   * @param failedItemQueries
   * @throws ConnectorException
   */
  private void handleFailedContents(String content, Map<String, String> failedItemQueries) throws ConnectorException {
    // If there is any failed item to crawl, repeat it
    if (failedItemQueries == null || failedItemQueries.isEmpty())
      return;

    // This set includes items that have URIs responding statuses of 200 OK and 404
    Set<String> retrievedItemRestURLs = new HashSet<String>();

    // The states in the map are item_new, item_crawl, item_recrawl and item_modify; the state
    // decides how attachments are handled once the item is fetched again.
    try {
      // Entries may be rewritten through setValue while iterating, and the whole map is pruned and
      // saved back after the loop.
      for (Map.Entry<String, String> item : failedItemQueries.entrySet()) {
        String restURL = item.getKey();
        String stateItem = item.getValue();

        logger.info("Detected a failure in previous job process, repeating request URL: {}", restURL);

        Map<String, Object> currentContent = null;

        try {
          // A 404 means the item is gone from Jive, so it counts as handled and leaves the failed
          // list. Any other error keeps it listed for the next run.
          currentContent = jiveService.getContentDocument(restURL);
        } catch (JiveNotFoundException e) {
          logger.error("Failed at getting crawl URL content {} it does not exist more on jive", restURL, e);

          retrievedItemRestURLs.add(restURL);

          continue;
        } catch (Throwable t) {
          logger.error("Failed at getting crawl URL content {}", restURL, t);

          continue;
        }

        // A null document means generation failed. The item stays in the failed map, and, when the
        // wrapper carries a throwable, an error event is added.
        JivePipelineDocumentWrapper documentWrapper = jiveService.generateDocument(currentContent, true);

        // For example, an item that fails again in state item_crawl is saved as item_recrawl; one
        // already in item_recrawl, item_new or item_modify keeps its state.
        if (documentWrapper.document == null) {
          // Updating error message
          job.getJobStatus().incrementCounter("failed");

          if (documentWrapper.throwable != null) {
            String documentId = jiveService.getResourcesHTMLRef(currentContent);

            this.addMessageErrorOnPipeline(documentId, documentWrapper.throwable);

            // Mark the item to be re-crawled
            if (stateItem.equalsIgnoreCase("item_crawl")) {
              // setValue on an entry from entrySet writes into failedItemQueries itself, which
              // removeFailedCrawlURLItems later stores back.
              item.setValue("item_recrawl");
            }
          }

          continue;
        }

        // Marked as retrieved before sending. sendDocument swallows pipeline errors, so the item
        // leaves the failed list even if the pipeline rejects it.
        retrievedItemRestURLs.add(restURL);

        String documentId;
        // Announcements are keyed by their REST self URL, the same ID processAnnouncementBatch
        // gives them, and place announcements also get placeID_s from their parent URL. Every
        // other content type uses its HTML URL.
        boolean isPlaceAnnouncement = content.equals("place_announcement");

        if (content.equals("system_announcement") || isPlaceAnnouncement) {
          documentId = jiveService.getResourcesSelfRef(currentContent);

          if (isPlaceAnnouncement) {
            documentWrapper.document.setField("placeID_s", jiveService.getPlaceId((String) currentContent.get("parent")));
          }
        } else {
          documentId = jiveService.getResourcesHTMLRef(currentContent);

        }

        // The document ID is the HTML URL, or the REST URL for announcements
        documentWrapper.document.setId(documentId);

        sendDocument(documentWrapper.document);

        // New, crawl and recrawl states record attachments under the document's own
        // resources.self.ref_s value, while the modify state below uses the REST URL taken from
        // the map key.
        String crawledURL = (String) documentWrapper.document.getFirstFieldValue("resources.self.ref_s");

        // The first three states send every attachment and record the set. item_modify compares
        // with the recorded set and deletes attachments that are gone. Any other state skips
        // attachments.
        if (stateItem.equalsIgnoreCase("item_new") || stateItem.equalsIgnoreCase("item_crawl") || stateItem.equalsIgnoreCase("item_recrawl")) {
          findNewAttachmentContents(content, crawledURL, documentWrapper.attachments);
        } else if (stateItem.equalsIgnoreCase("item_modify")) {
          findModifiedContentAttachments(content, restURL, documentWrapper.attachments);
        }
      }

      // Runs only after every entry was tried, then persists the smaller list.
      removeFailedCrawlURLItems(content, retrievedItemRestURLs, failedItemQueries);
      crawlDB.commit();
    } catch (JiveUnauthorizedException e) {
      throw new ConnectorException("Authentication error: " + e.getMessage(), e);
    } catch (SocketException e) {
      // Returns without pruning, so every item is retried on the next run, even those just sent.
      logger.info("Socket was closed", e);
    } catch (IOException e) {
      if (e.getMessage() != null && e.getMessage().contains("Stream closed")) {
        logger.info("Stream was closed", e);
      } else {
        logger.error("Error while handling content: {}", content, e);

        // Progress is still saved: items already retrieved are removed and the rest, with any
        // rewritten states, are stored.
        removeFailedCrawlURLItems(content, retrievedItemRestURLs, failedItemQueries);
        crawlDB.commit();
      }
    } catch (Throwable t) {
      logger.error("Error while handling content: {}", content, t);

      removeFailedCrawlURLItems(content, retrievedItemRestURLs, failedItemQueries);
      crawlDB.commit();
    }
  }

  /**
   * Mutates failedItemQueries through its key set. For example, if three URLs failed before and
   * two were retrieved now, one entry is stored; if all three were retrieved, the content type's
   * entry is removed. The caller commits.
   */
  private void removeFailedCrawlURLItems(String content, Set<String> retrievedItemRestURLs, Map<String, String> failedItemQueries) {
    // There was responses regarding some URLs(200 and 404)
    if (!retrievedItemRestURLs.isEmpty()) {
      failedItemQueries.keySet().removeAll(retrievedItemRestURLs);

      logger.info("Removing failed crawl URLs of content type: {}: {}", content,
          retrievedItemRestURLs.toString());
    }

    if (!failedItemQueries.isEmpty()) {
      crawlDB.setFailedCrawlURLItem(content, failedItemQueries);
    } else {
      crawlDB.removeFailedCrawlURLItemByContentType(content);
    }
  }

  /**
   * Crawls places or contents and creates the PipelineDocuments, it handles failed items and complete queries.
   *
   * @param content
   * @param lastFailedURL
   * @param lastCrawlURL
   * @throws ConnectorException
   */
  private void handleCrawl(JiveService.Service service, String content, String lastFailedURL, String lastCrawlURL) throws ConnectorException {
    // Collects items of this call whose document could not be generated; they are saved at the end
    // or in handleCrawlException.
    Map<String, String> failedItemURLs = new HashMap<String, String>();

    // If lastFailedURL is null, then start the job in the first page of results otherwise start it from last point
    String nextBatchURL = null;

    try {
      // A failed URL wins over the last crawl URL. When both are null the result is null, and the
      // iteration starts on the first page.
      nextBatchURL = getStartURL(JiveConstants.REQUEST_TYPE.CRAWL, lastFailedURL, lastCrawlURL);

      logger.info("Performing crawl process of content: {}", content);

      // Taken before the first request, so an item changed while this crawl runs still falls after
      // the start time that the next re-crawl uses.
      String currentTime = getCurrentDate();

      jiveService.startIteration(service, content, null, nextBatchURL);

      // Only a crawl from the first page stores a start time. A resumed crawl keeps the earlier
      // time, so the following re-crawl still covers the whole span since the first page was
      // requested.
      if (nextBatchURL == null) {
        crawlDB.setStartTime(content, currentTime);
        crawlDB.commit();
      }

      // Stopping between batches leaves the last request URL stored, and completePreviousCrawl
      // resumes from it on the next re-crawl.
      while (jiveService.hasNext() && !stopped.get() && !aborted.get()) {
        // Content batches receive the stored place URLs; place batches receive null.
        List<Map<String, Object>> contentsList = jiveService.getNextBatch((service == JiveService.Service.CONTENTS) ? placeURLMap.values() : null);

        // Updates the value of the crawl request URL in the CrawlDB so if there is any failure the job can be restarted there and avoids having
        // big quantity of repeated data on the pipeline
        crawlDB.addLastCrawlJobRequestURL(content, jiveService.getCurrentBatchURL());

        // A flag seen here leaves the rest of the batch unsent, while the batch URL already stored
        // lets the next run repeat the batch.
        for (Map<String, Object> currentContent : contentsList) {
          if (stopped.get() || aborted.get()) {
            break;
          }

          try {
            String restURL = jiveService.getResourcesSelfRef(currentContent);

            String htmlURL = jiveService.getResourcesHTMLRef(currentContent);

            if (context.diagnosticMode) {
              logger.info("Fetched content: {}, {}", restURL, htmlURL);
            }

            JivePipelineDocumentWrapper documentWrapper = jiveService.generateDocument(currentContent, true);

            // Every null document is counted as failed, but only one with a throwable is queued as
            // item_crawl for retry.
            if (documentWrapper.document == null) {
              // Updating error message
              job.getJobStatus().incrementCounter("failed");

              if (documentWrapper.throwable != null) {
                // Catch up on the process if there are failed items to crawl
                failedItemURLs.put(restURL, "item_crawl");

                this.addMessageErrorOnPipeline(htmlURL, documentWrapper.throwable);
              }

              continue;
            }

            // The stored updated date becomes the baseline that findNewOrModifiedContents compares
            // against to decide whether a place changed.
            if (service == JiveService.Service.PLACES) {
              String updatedDate = (String) currentContent.get("updated");

              // Adds the date updated of the subject and updates if the value exists
              crawlDB.addPlaceUpdatedDate(content, restURL, updatedDate);
            }

            sendDocument(documentWrapper.document);

            // Begin crawl for attachments
            findNewAttachmentContents(content, restURL, documentWrapper.attachments);
          } catch (Throwable t) {
            // Any error for one item is logged and the item is skipped without being queued, so
            // the rest of the batch still runs.
            logger.info("Problem while processing batch item. Item will be ignored", t);
          }
        }

        // Committing per batch persists the batch URL together with the place dates and attachment
        // IDs recorded for its items.
        crawlDB.commit();
      }

      // Set failed items URL content
      if (!failedItemURLs.isEmpty()) {
        crawlDB.setFailedCrawlURLItem(content, failedItemURLs);
      }

      // A completed loop clears the last crawl URL, which tells completePreviousCrawl there is
      // nothing to resume. A stopped or aborted loop keeps it.
      if (!aborted.get() && !stopped.get()) {
        // Set to null so we know the job was completed
        crawlDB.addLastCrawlJobRequestURL(content, null);
      }

      // The failed URL is cleared even after a stop, because the loop got past the request that
      // had failed.
      crawlDB.removeCrawlFailedURL(content);

      crawlDB.commit();
    } catch (JiveUnauthorizedException e) {
      throw new ConnectorException("Authentication error: " + e.getMessage(), e);
    } catch (SocketException e) {
      logger.info("Socket was closed", e);
    } catch (IOException e) {
      if (e.getMessage() != null && e.getMessage().contains("Stream closed")) {
        logger.info("Stream was closed", e);
      } else {
        // getNextBatchURL is the request that was pending when the error happened; storing it as
        // the failed URL makes doCrawl resume from it on the next run.
        this.handleCrawlException(content, jiveService.getNextBatchURL(), failedItemURLs, e);
      }
    } catch (Throwable t) {
      this.handleCrawlException(content, jiveService.getNextBatchURL(), failedItemURLs, t);
    }
  }

  /**
   * Shared by the crawl and announcement paths; the announcement paths pass an empty map, so only
   * the query URL is saved for them. The failed counter, error event, failed query URL and failed
   * items are all recorded, then committed.
   */
  private void handleCrawlException(String content, String failedQueryURL, Map<String, String> failedItemURLs, Throwable t) {
    logger.error("Error handling content: {}", content, t);

    job.getJobStatus().incrementCounter("failed");

    this.addMessageErrorOnPipeline(failedQueryURL, t);

    crawlDB.setCrawlFailedURL(content, failedQueryURL);

    // Set failed items URL content(non-blocking)
    if (!failedItemURLs.isEmpty()) {
      crawlDB.setFailedCrawlURLItem(content, failedItemURLs);
    }

    crawlDB.commit();
  }

  private void handleRecrawl(JiveService.Service service, String content, JiveRecrawlURLQueries failedRecrawlURLQueries) throws ConnectorException {
    // Logged only when no failed query is being resumed.
    if (failedRecrawlURLQueries == null) {
      logger.info("Performing re-crawl process of content: {}", content);
    }

    String startTime = crawlDB.getStartTime(content);

    if (context.diagnosticMode) {
      logger.info("Stored last crawl time: {}", startTime);
    }

    // A missing or empty start time falls back to the epoch, "1970-01-01T00:00:00.000+0000", so
    // every item counts as new or modified.
    if (startTime == null || startTime.isEmpty()) {
      startTime = dateTimetoString(new DateTime(0));

      logger.info("Invalid start crawl time for {}. Setting start crawl time to {}", content, startTime);
    }

    try {
      // Taken before any query, and stored as the next start time only if the run is not stopped
      // or aborted.
      String currentTime = getCurrentDate();

      // Handles any previous UNCOMPLETED crawl job(for complete crawl or re-crawl)
      completePreviousCrawl(content);

      // Only the contents has new contents urls
      if (service != JiveService.Service.PLACES) {
        // New items come before modified ones. Each step resumes from its own failed query, or
        // else from its last request URL.
        this.findNewContents(service, content, startTime, failedRecrawlURLQueries, crawlDB.getLastNewContentRequestURL(content));

        this.findModifiedContents(service, content, startTime, failedRecrawlURLQueries, crawlDB.getLastModifiedContentRequestURL(content));
      } else {
        // Places use a single new-or-modified query, which resumes from the stored
        // modified-content request URL.
        this.findNewOrModifiedContents(service, content, startTime, failedRecrawlURLQueries, crawlDB.getLastModifiedContentRequestURL(content));
      }

      // Deletions are processed after new and modified items.
      removeDeletedContents(service, content, failedRecrawlURLQueries, crawlDB.getLastDeletedContentRequestURL(content));

      // Each find step catches its own failures and stores a failed query, so the start time still
      // advances. The next run's doCrawl then passes those failed queries back into this method to
      // resume them.
      if (!stopped.get() && !aborted.get()) {
        crawlDB.setStartTime(content, currentTime);

        crawlDB.commit();
      }
    } catch (Throwable t) {
      // Reached mainly by authentication failures rethrown from the steps. The crawl DB is
      // committed before the rethrow, so progress made so far is kept.
      logger.error("Error finding new/modified/deleted: {}", content, t);

      crawlDB.commit();

      throw new ConnectorException("Error while recrawling content " + content + " : " + t.getMessage(), t);
    }
  }

  private void findModifiedContents(JiveService.Service service, String content, String startTime, JiveRecrawlURLQueries failedRecrawlURLQueries, String previousRequestURL) throws ConnectorException {

    // Uses the failed modified-content query if one exists, otherwise the last modified-content
    // request URL, otherwise null for the first page.
    String startBatchURL = getStartURL(JiveConstants.REQUEST_TYPE.MODIFIED_CONTENT, failedRecrawlURLQueries, previousRequestURL);
    Map<String, String> failedModifiedItemURLs = new HashMap<String, String>();

    logger.info("Finding modified instances of content type: {}", content);

    try {
      // The start time limits the iteration to items modified after it.
      jiveService.startIteration(service, content, startTime, startBatchURL);

      while (jiveService.hasNext() && !stopped.get() && !aborted.get()) {
        List<Map<String, Object>> contentsList = jiveService.getNextModifiedContentBatch(placeURLMap.values());

        // Updates the value of the crawl request URL in the CrawlDB if there is any failure the job can be restarted there and avoids have
        // big quantity of repeated data on the pipeline
        crawlDB.addLastModifiedContentJobRequestURL(content, jiveService.getCurrentBatchURL());

        for (Map<String, Object> currentContent : contentsList) {
          if (stopped.get() || aborted.get()) {
            break;
          }

          try {
            String restURL = jiveService.getResourcesSelfRef(currentContent);
            String htmlURL = jiveService.getResourcesHTMLRef(currentContent);

            if (context.diagnosticMode) {
              logger.info("Modified content: {}, {}", restURL, htmlURL);
            }

            JivePipelineDocumentWrapper documentWrapper = jiveService.generateDocument(currentContent, true);

            // A failed modified item is queued as item_modify, so a later retry compares its
            // attachments against the recorded ones instead of only adding them.
            if (documentWrapper.document == null && documentWrapper.throwable != null) {
              String documentId = jiveService.getResourcesHTMLRef(currentContent);

              failedModifiedItemURLs.put(restURL, "item_modify");

              // When there is an error related with a modified instance is necessary to update the URL state to avoid unnecessary
              // entries on the collection
              Map<String, String> failedCrawlMap = crawlDB.getFailedCrawlURLItem(content);

              // When the item already has a failed entry, its earlier error event is replaced and
              // the failed counter is not raised again. This keeps one error per item across
              // repeated failures.
              if (failedCrawlMap != null && failedCrawlMap.containsKey(restURL)) {
                logger.info("Failed Crawl URL content currently recorded: " + restURL);

                this.updateMessageErrorOnPipeline(documentId, documentWrapper.throwable);
              } else {
                // Logging error
                job.getJobStatus().incrementCounter("failed");

                this.addMessageErrorOnPipeline(documentId, documentWrapper.throwable);
              }

              // Skips sending and attachment handling for this item only.
              continue;
            }

            sendDocument(documentWrapper.document);

            // Begin crawl for attachments
            findModifiedContentAttachments(content, restURL, documentWrapper.attachments);
          } catch (Throwable t) {
            logger.info("Problem while processing batch item. Item will be ignored", t);
          }
        }

        crawlDB.commit();
      }

      // Set failed items URL content
      if (!failedModifiedItemURLs.isEmpty()) {
        // These failed items are stored with the item_modify state, which handleFailedContents
        // reads on the next run.
        crawlDB.setFailedCrawlURLItem(content, failedModifiedItemURLs);
      }

      // Cleared only when the loop finished, so a stopped run resumes this step from the stored
      // URL.
      if (!aborted.get() && !stopped.get()) {
        crawlDB.addLastModifiedContentJobRequestURL(content, null);
      }

      crawlDB.removeFailedModifiedContentURLQuery(content);

      crawlDB.commit();
    } catch (JiveUnauthorizedException e) {
      throw new ConnectorException("Authentication error: " + e.getMessage(), e);
    } catch (SocketException e) {
      logger.info("Socket was closed", e);
    } catch (IOException e) {
      if (e.getMessage() != null && e.getMessage().contains("Stream closed")) {
        logger.info("Stream was closed", e);
      } else {
        // Records the pending batch URL as the failed modified-content query. On the next run
        // doCrawl passes it back, and getStartURL resumes this step from there.
        logger.error("Error handling content: {}", content, e);

        String nextBatchURLFailed = jiveService.getNextBatchURL();

        job.getJobStatus().incrementCounter("failed");

        this.addMessageErrorOnPipeline(nextBatchURLFailed, e);

        // Updating last failed request on CrawlDB
        crawlDB.setFailedModifiedContentURLQuery(content, nextBatchURLFailed);

        // Set failed items URL content
        if (!failedModifiedItemURLs.isEmpty()) {
          crawlDB.setFailedCrawlURLItem(content, failedModifiedItemURLs);
        }

        crawlDB.commit();
      }
    } catch (Throwable t) {
      // Same recording as the IOException branch, for every other non-authentication error.
      logger.error("Error handling content: {}", content, t);

      String nextBatchURLFailed = jiveService.getNextBatchURL();

      job.getJobStatus().incrementCounter("failed");

      this.addMessageErrorOnPipeline(nextBatchURLFailed, t);

      crawlDB.setFailedModifiedContentURLQuery(content, nextBatchURLFailed);

      // Set failed items URL content
      if (!failedModifiedItemURLs.isEmpty()) {
        crawlDB.setFailedCrawlURLItem(content, failedModifiedItemURLs);
      }

      crawlDB.commit();
    }
  }

  private void findNewOrModifiedContents(JiveService.Service service, String content, String startTime, JiveRecrawlURLQueries failedRecrawlURLQueries, String previousRequestURL) throws ConnectorException {
    // Place re-crawls reuse the modified-content request type and slots, so a failed or unfinished
    // place query resumes through the same stored URLs.
    String startBatchURL = getStartURL(JiveConstants.REQUEST_TYPE.MODIFIED_CONTENT, failedRecrawlURLQueries, previousRequestURL);

    logger.info("Finding modified instances of place type: {}", content);

    try {
      jiveService.startIteration(service, content, startTime, startBatchURL);

      while (jiveService.hasNext() && !stopped.get() && !aborted.get()) {
        // Returns places changed after the start time, read from the iteration that startIteration
        // opened above.
        List<Map<String, Object>> contentsList = jiveService.getNextNewOrModifiedPlacesBatch();

        // Updates the value of the crawl request URL in the CrawlDB if there is any failure the job can be restarted there and avoids have
        // big quantity of repeated data on the pipeline
        crawlDB.addLastModifiedContentJobRequestURL(content, jiveService.getCurrentBatchURL());

        for (Map<String, Object> currentContent : contentsList) {

          try {
            String contentRestURL = jiveService.getResourcesSelfRef(currentContent);
            String updatedDate = (String) currentContent.get("updated");
            // Returns null for a missing date and throws for an unparsable one, which the per-item
            // catch logs and skips.
            DateTime updatedDateTime = this.stringToDateTime(updatedDate);
            String previousUpdatedDate = crawlDB.getPlaceUpdatedDate(content, contentRestURL);
            DateTime previousUpdatedDateTime = this.stringToDateTime(previousUpdatedDate);
            // Stops at the first place that was not updated after the stored date
            if (previousUpdatedDateTime != null && !previousUpdatedDateTime.isBefore(updatedDateTime)) {
              logger.info("Found all updated places of type " + content + ", crawl completed.");
              break;
            }

            if (context.diagnosticMode) {
              String htmlURL = jiveService.getResourcesHTMLRef(currentContent);

              logger.info("Modified content: {}, {}", contentRestURL, htmlURL);
            }

            JivePipelineDocumentWrapper documentWrapper = jiveService.generateDocument(currentContent, true);

            if (documentWrapper.document == null) {
              job.getJobStatus().incrementCounter("failed");

              continue;
            }

            // The modified file can actually have a different/new ID
            String deleteMovedPlaceQuery = String.format("resources.self.ref_s:\"%s\" AND !id:\"%s\"", documentWrapper.document.getFirstFieldValue("resources.self.ref_s"), documentWrapper.document.getId());

            if (context.diagnosticMode) {
              logger.info("Delete moved place query: {}", deleteMovedPlaceQuery);
            }

            PipelineDocument deleteMovedPlaceDocument = PipelineDocument.newDeleteByQuery(deleteMovedPlaceQuery, true);

            sendDocument(documentWrapper.document);
            sendDocument(deleteMovedPlaceDocument);

            // We fix the updated date time to something standard in order to find a match every crawl and avoid do unnecessary indexing
            String updatedDateString = dateTimetoString(updatedDateTime);

            if (context.diagnosticMode) {
              logger.info("Updated content: {}, updated: {}", documentWrapper.document.getId(), updatedDateString);
            }

            // When the updated date is missing, the published_tdt field is stored as the baseline
            // instead.
            if (updatedDateTime != null) {
              crawlDB.addPlaceUpdatedDate(content, contentRestURL, updatedDateString);
            } else {
              DateTime publishedDateTime = this.stringToDateTime((String) documentWrapper.document.getFirstFieldValue("published_tdt"));

              crawlDB.addPlaceUpdatedDate(content, contentRestURL, dateTimetoString(publishedDateTime));
            }

            // Begin crawl for attachments
            findModifiedContentAttachments(content, contentRestURL, documentWrapper.attachments);
          } catch (Throwable t) {
            logger.info("Problem while processing batch item. Item will be ignored", t);
          }
        }

        crawlDB.commit();
      }

      if (!aborted.get() && !stopped.get()) {
        crawlDB.addLastModifiedContentJobRequestURL(content, null);
      }

      crawlDB.removeFailedModifiedContentURLQuery(content);

      crawlDB.commit();
    } catch (Throwable t) {
      logger.info("Error handling content: {}", content, t);

      crawlDB.setFailedModifiedContentURLQuery(content, jiveService.getNextBatchURL());

      crawlDB.commit();

      if (t instanceof JiveUnauthorizedException) {
        throw new ConnectorException(t.getMessage());
      }
    }
  }

  /**
   * Sends the new attachments of a modified content and deletes from Solr the previously crawled attachments that are no longer
   * attached to it.
   *
   * @param content
   * @param contentRestURL
   * @param attachments
   * @throws Exception
   */
  private void findModifiedContentAttachments(String content, String contentRestURL, List<PipelineDocument> attachments) throws Exception {
    // Attachments are tracked only for document, discussion and post types; for any other type
    // this method does nothing.
    if (content.equalsIgnoreCase("document") || content.equalsIgnoreCase("discussion") || content.equalsIgnoreCase("post")) {

      List<String> previousAttachmentURLs = crawlDB.getCrawledAttachmentIds(content, contentRestURL);

      // With no recorded attachment list, the method returns before sending or storing anything.
      if (previousAttachmentURLs == null) {
        return;
      }

      List<String> currentAttachmentURLs = new ArrayList<String>();
      Set<String> toDeleteFromSolr = new HashSet<String>();

      // For example, with a recorded list of [a, b] and current attachments [b, c], only c is
      // sent, a is deleted, and [b, c] is stored.
      for (PipelineDocument attached : attachments) {
        currentAttachmentURLs.add(attached.getId());

        if (previousAttachmentURLs.contains(attached.getId())) {
          continue;
        }

        sendDocument(attached);
      }

      // Finds deleted attachments upon content update
      for (String previous : previousAttachmentURLs) {
        if (!currentAttachmentURLs.contains(previous)) {
          toDeleteFromSolr.add(previous);
        }
      }

      if (!toDeleteFromSolr.isEmpty()) {
        // deleteFromSolr fills the %s placeholders from each ID, so documents whose
        // attachments.url_s equals the ID, or starts with the ID followed by "#", are removed.
        jiveService.deleteFromSolr(toDeleteFromSolr, "_query_:{!field f='attachments.url_s' v='%s'} OR _query_:{!prefix f='attachments.url_s' v='%s#'}", job);
      }

      // Lastly updates the retrieved attachments URLs into the crawl DB
      crawlDB.addCrawledAttachedId(content, contentRestURL, currentAttachmentURLs);
    }
  }

  private void findNewContents(JiveService.Service service, String content, String startTime, JiveRecrawlURLQueries failedRecrawlURLQueries, String previousRequestURL) throws ConnectorException {
    // Uses the failed new-content query if one exists, otherwise the last new-content request URL.
    String startBatchURL = getStartURL(JiveConstants.REQUEST_TYPE.NEW_CONTENT, failedRecrawlURLQueries, previousRequestURL);
    Map<String, String> failedNewItemURLs = new HashMap<String, String>();

    logger.info("Finding new instances of content type: {}", content);

    try {
      jiveService.startIteration(service, content, startTime, startBatchURL);

      while (jiveService.hasNext() && !stopped.get() && !aborted.get()) {
        // Returns items created after the start time, filtered by the stored place URLs.
        List<Map<String, Object>> contentsList = jiveService.getNextNewContentBatch(placeURLMap.values());

        // Updates the value of the crawl request URL in the CrawlDB if there is any failure the job can be restarted there and avoids have
        // big quantity of repeated data on the pipeline
        crawlDB.addLastNewContentJobRequestURL(content, jiveService.getCurrentBatchURL());

        for (Map<String, Object> currentContent : contentsList) {
          if (stopped.get() || aborted.get()) {
            break;
          }

          try {
            String restURL = jiveService.getResourcesSelfRef(currentContent);
            String htmlURL = jiveService.getResourcesHTMLRef(currentContent);

            if (context.diagnosticMode) {
              logger.info("New content: {}, {}", restURL, htmlURL);
            }

            JivePipelineDocumentWrapper documentWrapper = jiveService.generateDocument(currentContent, true);

            if (documentWrapper.document == null) {
              // Updating error message
              job.getJobStatus().incrementCounter("failed");

              if (documentWrapper.throwable != null) {
                String documentId = jiveService.getResourcesHTMLRef(currentContent);

                // Putting the document into the failed crawl queue for trying again in the failed workflow
                failedNewItemURLs.put(restURL, "item_new");

                this.addMessageErrorOnPipeline(documentId, documentWrapper.throwable);
              }

              continue;
            }

            sendDocument(documentWrapper.document);

            findNewAttachmentContents(content, restURL, documentWrapper.attachments);
          } catch (Throwable t) {
            logger.info("Problem while processing batch item. Item will be ignored", t);
          }
        }

        crawlDB.commit();
      }

      // Set failed items URL content
      if (!failedNewItemURLs.isEmpty()) {
        // Stored with the item_new state, so a retry sends and records all attachments.
        crawlDB.setFailedCrawlURLItem(content, failedNewItemURLs);
      }

      // Cleared only when the loop finished, so a stopped run resumes from the stored URL.
      if (!aborted.get() && !stopped.get()) {
        crawlDB.addLastNewContentJobRequestURL(content, null);
      }

      crawlDB.removeFailedNewContentURLQuery(content);

      crawlDB.commit();
    } catch (JiveUnauthorizedException e) {
      throw new ConnectorException("Authentication error: " + e.getMessage(), e);
    } catch (SocketException e) {
      logger.info("Socket was closed", e);
    } catch (IOException e) {
      if (e.getMessage() != null && e.getMessage().contains("Stream closed")) {
        logger.info("Stream was closed", e);
      } else {
        // Records the pending batch URL as the failed new-content query, together with any failed
        // items, then commits.
        logger.error("Error handling content: {}", content, e);

        String nextBatchURLFailed = jiveService.getNextBatchURL();

        job.getJobStatus().incrementCounter("failed");

        this.addMessageErrorOnPipeline(nextBatchURLFailed, e);

        // Updating last failed request on CrawlDB
        crawlDB.setFailedNewContentURLQuery(content, nextBatchURLFailed);

        // Set failed item URLs content
        if (!failedNewItemURLs.isEmpty()) {
          crawlDB.setFailedCrawlURLItem(content, failedNewItemURLs);
        }

        crawlDB.commit();
      }
    } catch (Throwable t) {
      // Same recording as the IOException branch, for every other non-authentication error.
      logger.error("Error handling content: {}", content, t);

      String nextBatchURLFailed = jiveService.getNextBatchURL();

      job.getJobStatus().incrementCounter("failed");

      this.addMessageErrorOnPipeline(nextBatchURLFailed, t);

      crawlDB.setFailedNewContentURLQuery(content, nextBatchURLFailed);

      // Set failed item URLs content
      if (!failedNewItemURLs.isEmpty()) {
        crawlDB.setFailedCrawlURLItem(content, failedNewItemURLs);
      }

      crawlDB.commit();
    }
  }

  /**
   * Sends the attachments of a new content and stores their URLs in the crawl DB.
   *
   * @param content
   * @param contentRestURL
   * @param attachments
   * @throws Exception
   */
  private void findNewAttachmentContents(String content, String contentRestURL, List<PipelineDocument> attachments) throws Exception {
    // Only document, discussion and post types keep attachment records. The list is stored even
    // when empty, which gives findModifiedContentAttachments a baseline to compare against.
    if (content.equalsIgnoreCase("document") || content.equalsIgnoreCase("discussion") || content.equalsIgnoreCase("post")) {
      // Storing the current attachment URLs for the parent content
      List<String> attachmentURLs = new ArrayList<String>();

      for (PipelineDocument attached : attachments) {
        sendDocument(attached);

        attachmentURLs.add(attached.getId());
      }

      // Lastly updates the retrieved attachments URLs into the crawl DB
      crawlDB.addCrawledAttachedId(content, contentRestURL, attachmentURLs);
    }
  }

  private void removeDeletedContents(JiveService.Service service, String content, JiveRecrawlURLQueries failedRecrawlURLQueries, String previousRequestURL) throws ConnectorException {
    // Uses the failed deleted-content query if one exists, otherwise the last deleted-content
    // request URL.
    String startBatchURL = getStartURL(JiveConstants.REQUEST_TYPE.DELETED_CONTENT, failedRecrawlURLQueries, previousRequestURL);

    logger.info("Finding deleted instances of content type: {}", content);

    try {
      // No start time is passed; which deletions the query covers is decided by the service and
      // the resume URL.
      jiveService.startIteration(service, content, null, startBatchURL);

      while (jiveService.hasNext() && !stopped.get() && !aborted.get()) {
        List<Map<String, Object>> deletedContentsList = jiveService.getNextDeletedContentBatch();

        // Updates the value of the crawl request URL in the CrawlDB so if there is any failure the job can be restarted there and avoids having
        // big quantity of repeated data in Solr
        this.crawlDB.addLastDeletedContentJobRequestURL(content, jiveService.getCurrentBatchURL());

        // Built fresh for each batch, so every batch is deleted with its own call.
        Set<String> toDeleteFromSolr = new HashSet<String>();

        for (Map<String, Object> currentDeletedContent : deletedContentsList) {
          if (stopped.get() || aborted.get()) {
            break;
          }

          try {
            // Deleted entries carry the removed item's REST URL under "url".
            String deletedURL = (String) currentDeletedContent.get("url");

            if (context.diagnosticMode) {
              logger.info("Deleted Content: {}", deletedURL);
            }

            // Dropping the stored updated date means a place that reappears is no longer compared
            // against an old baseline.
            crawlDB.removePlaceUpdatedDate(content, deletedURL);

            toDeleteFromSolr.add(deletedURL);
          } catch (Throwable t) {
            logger.info("Problem while processing batch item. Item will be ignored", t);
          }
        }

        // The crawl DB is committed before the delete request, so the batch URL and removed dates
        // persist even if the delete fails.
        crawlDB.commit();

        // Removes each deleted item and every attachment whose parent is that item, matching
        // either the URL exactly or the URL followed by "#".
        jiveService.deleteFromSolr(toDeleteFromSolr, "_query_:{!field f='resources.self.ref_s' v='%s'} OR _query_:{!prefix f='resources.self.ref_s' v='%s#'} OR _query_:{!field f='attachments.parent.resources.self.ref_s' v='%s'} OR _query_:{!prefix f='attachments.parent.resources.self.ref_s' v='%s#'}", job);
      }

      // Cleared only when the loop finished, so a stopped run resumes from the stored URL.
      if (!aborted.get() && !stopped.get()) {
        crawlDB.addLastDeletedContentJobRequestURL(content, null);
      }

      crawlDB.removeFailedDeletedContentURLQuery(content);

      crawlDB.commit();
    } catch (SocketException e) {
      logger.info("Socket was closed", e);
    } catch (IOException e) {
      if (e.getMessage() != null && e.getMessage().contains("Stream closed")) {
        logger.info("Stream was closed", e);
      } else {
        logger.error("Error handling content: {}", content, e);

        // Records the pending batch URL as the failed deleted-content query, then commits.
        crawlDB.setFailedDeletedContentURLQuery(content, jiveService.getNextBatchURL());

        crawlDB.commit();
      }
    } catch (Throwable t) {
      logger.error("Error handling content: {}", content, t);

      // Authentication failures land here as well: the pending URL is stored and committed before
      // the failure is rethrown.
      crawlDB.setFailedDeletedContentURLQuery(content, jiveService.getNextBatchURL());

      crawlDB.commit();

      if (t instanceof JiveUnauthorizedException) {
        throw new ConnectorException("Authentication error: " + t.getMessage(), t);
      }
    }
  }

  /**
   * Picks the stored failed query that matches the request type. CRAWL, and any type without a
   * case here, gets null. When no failed queries are stored at all, the call goes straight to the
   * string overload with null.
   */
  private String getStartURL(JiveConstants.REQUEST_TYPE requestType, JiveRecrawlURLQueries recrawlURLQueries, String lastQueryURL) {
    String recrawlQuery = null;

    if (recrawlURLQueries == null) {
      return getStartURL(requestType, recrawlQuery, lastQueryURL);
    }

    switch (requestType) {
      case CRAWL:
        recrawlQuery = null;
        break;
      case NEW_CONTENT:
        recrawlQuery = recrawlURLQueries.newContentURLQuery;
        break;
      case MODIFIED_CONTENT:
        recrawlQuery = recrawlURLQueries.modifiedContentURLQuery;
        break;
      case DELETED_CONTENT:
        recrawlQuery = recrawlURLQueries.deletedContentURLQuery;
        break;
    }

    return getStartURL(requestType, recrawlQuery, lastQueryURL);
  }

  /**
   * A failed URL takes precedence over the last query URL, and both being null yields null,
   * meaning the first page. For example, with a failed URL and a last URL both set, the failed URL
   * is returned.
   */
  private String getStartURL(JiveConstants.REQUEST_TYPE requestType, String lastFailedURL, String lastQueryURL) {
    String startURL = null;

    if (lastFailedURL != null) {
      startURL = lastFailedURL;

      logger.info("Detected a failure in previous job({}), restarting it from URL: {}", requestType.name().toLowerCase(), lastFailedURL);
    } else if (lastQueryURL != null) {
      startURL = lastQueryURL;

      logger.info("Restarting previous job from url: {}", lastQueryURL);
    }

    return startURL;
  }

  /**
   * The current instant, formatted in UTC with the shared formatter.
   */
  public String getCurrentDate() {
    DateTime currentDateTime = DateTime.now();

    return dateTimetoString(currentDateTime);
  }

  public String dateTimetoString(DateTime dateTime) {
    return this.formatter.print(dateTime);
  }

  /**
   * Null passes through as null; a string the pattern cannot parse throws
   * IllegalArgumentException.
   */
  public DateTime stringToDateTime(String date) {
    return (date == null) ? null : this.formatter.parseDateTime(date);
  }

  private void sendDocument(PipelineDocument document) {
    // Null is ignored without touching any counter.
    if (document == null) {
      return; // just in case
    }

    try {
      // Input is counted before processing; new and output are counted only after process returns.
      // Every sent item is counted as new, delete-by-query requests included.
      job.getJobStatus().incrementCounter("input");
      job.getPipeline().process(document, job.getPipelineContext());
      job.getJobStatus().incrementCounter("new");
      job.getJobStatus().incrementCounter("output");
      logger.info("Document successfully sent : {}, {}", document.getFirstFieldValue("resources.self.ref_s"), document.getId());
    } catch (Throwable t) {
      // Pipeline errors are counted and logged but not rethrown, so callers carry on as if the
      // document were sent.
      job.getJobStatus().incrementCounter("failed");
      logger.error("Error for document {} ", document.getId(), t);
    }
  }

  /**
   * Adds messages to the error queue in pipeline
   *
   * @param documentId
   * @param throwable
   */
  private void addMessageErrorOnPipeline(String documentId, Throwable throwable) {
    // Each call marks the error meter, raises the errors counter, and adds a history event whose
    // "id" detail updateMessageErrorOnPipeline later searches for.
    callback.getMetricRegistry().meter("error").mark();
    callback.getMetricRegistry().counter("stage.jive-data-ingestion.status.errors").inc();

    Map<String, Object> details = new HashMap<String, Object>();
    details.put("id", documentId);
    details.put("exception_message", throwable.getMessage());
    details.put("recommended", "recrawl the datasource");

    callback.addEvent("jive-data-ingestion", "error", details, throwable);

    logger.warn("Error in jive-data-ingestion, docId=" + documentId);
  }

  /**
   * Replaces the existing pipeline error message of the document with a new one
   *
   * @param documentId
   * @param throwable
   */
  private void updateMessageErrorOnPipeline(String documentId, Throwable throwable) {
    // Only the first history event whose "id" matches case-insensitively is removed, and the
    // errors counter is decremented for it. Together with the add below, the counter stays level
    // while the error meter is marked again.
    Iterator<HistoryEvent> eventsIterator = callback.getHistory().iterator();

    while (eventsIterator.hasNext()) {
      HistoryEvent he = eventsIterator.next();
      String url = (String) he.details.get("id");

      if (url != null && url.equalsIgnoreCase(documentId)) {
        eventsIterator.remove();

        callback.getMetricRegistry().counter("stage.jive-data-ingestion.status.errors").dec();

        break;
      }
    }

    this.addMessageErrorOnPipeline(documentId, throwable);
  }

  /**
   * Runs in the case of trying to complete a previous crawl job(crawl or re-crawl) which does not ended due to an exception or interruption,
   * if any object of that crawl job failed it will be handled by the failure block.
   *
   * @param content
   */
  private void completePreviousCrawl(String content) throws ConnectorException {
    // The stored last crawl URL is non-null only when an earlier handleCrawl stopped before
    // finishing.
    String lastCrawlRequestURL = crawlDB.getLastCrawlRequestURL(content);

    // Handles any previous unfinished crawl jobs
    if (lastCrawlRequestURL != null) {
      logger.info("Previous crawl process was not completed. Restarting it from request: {}", lastCrawlRequestURL);

      job.getJobStatus().setMessage("Complete crawl from URL " + lastCrawlRequestURL);

      // Types listed in ALL_PLACE_TYPES resume as a place crawl; every other type resumes as a
      // content crawl.
      if (JiveConstants.ALL_PLACE_TYPES.contains(content)) {
        this.handleCrawl(JiveService.Service.PLACES, content, null, lastCrawlRequestURL);
      } else {
        this.handleCrawl(JiveService.Service.CONTENTS, content, null, lastCrawlRequestURL);
      }
    }
  }

  public void fetchSystemAnnouncements() throws ConnectorException {
    // The failed URL stored under "system_announcement" wins over the last announcement request
    // URL. Both are strings, so the string overload of getStartURL is used.
    String startBatchURL = getStartURL(JiveConstants.REQUEST_TYPE.SYSTEM_ANNOUNCEMENT, crawlDB.getFailedCrawlURL("system_announcement"), crawlDB.getLastSystemAnnouncementJobRequestURL());

    Map<String, String> failedModifiedItemURLs = new HashMap<String, String>();

    logger.info("Finding System announcement instances");

    JiveSystemAnnouncementsIterator iterator = new JiveSystemAnnouncementsIterator(jiveService, context, startBatchURL);

    try {
      while (iterator.hasNext() && !stopped.get() && !aborted.get()) {
        // Read before next(), so the URL stored below is the request for the batch now being
        // processed.
        String currentQueryURL = iterator.getNextQueryURL();

        List<Map<String, Object>> contentsList = iterator.next();

        crawlDB.addLastSystemAnnouncementJobRequestURL(currentQueryURL);

        // Failed items are added to the shared map, which is saved after the loop.
        this.processAnnouncementBatch(JiveConstants.REQUEST_TYPE.SYSTEM_ANNOUNCEMENT, contentsList, failedModifiedItemURLs);

        crawlDB.commit();
      }

      // Set failed items URL content
      if (!failedModifiedItemURLs.isEmpty()) {
        crawlDB.setFailedCrawlURLItem("system_announcement", failedModifiedItemURLs);
      }

      // On completion, the crawl DB's remaining announcements are deleted in groups of ten, and
      // one final call handles the rest. For example, 23 entries lead to calls with 10, 10 and 3.
      if (!aborted.get() && !stopped.get()) {
        crawlDB.addLastSystemAnnouncementJobRequestURL(null);
        crawlDB.setIsLastJobCompleted(true);
        Set<String> toDelete = new HashSet<String>();
        int counter = 0;
        for (String announcementToDelete : crawlDB.getRemainingAnnouncements())
        {
          toDelete.add(announcementToDelete);
          if (++counter == 10) {
            jiveService.deleteFromSolr(toDelete, "_query_:{!field f='resources.self.ref_s' v='%s'} OR _query_:{!prefix f='resources.self.ref_s' v='%s#'} OR _query_:{!field f='attachments.parent.resources.self.ref_s' v='%s'} OR _query_:{!prefix f='attachments.parent.resources.self.ref_s' v='%s#'}", job);
            counter = 0;
            toDelete.clear();
          }
        }
        if(toDelete.size()!=0)
          jiveService.deleteFromSolr(toDelete, "_query_:{!field f='resources.self.ref_s' v='%s'} OR _query_:{!prefix f='resources.self.ref_s' v='%s#'} OR _query_:{!field f='attachments.parent.resources.self.ref_s' v='%s'} OR _query_:{!prefix f='attachments.parent.resources.self.ref_s' v='%s#'}", job);

        // Cleared only after the deletions, so an interrupted run keeps the data for next time.
        crawlDB.clearTemporalAnnouncementMap();
      } else {
        // A stopped or aborted run is marked as not completed.
        crawlDB.setIsLastJobCompleted(false);
      }

      // The failed URL is cleared even after a stop, since the loop got past it.
      crawlDB.removeCrawlFailedURL("system_announcement");

      crawlDB.commit();
    } catch (JiveUnauthorizedException e) {
      throw new ConnectorException("Authentication error: " + e.getMessage(), e);
    } catch (SocketException e) {
      logger.info("Socket was closed", e);
    } catch (IOException e) {
      // Any failure marks the job as not completed. Unless the stream was closed, the iterator's
      // next query URL becomes the failed URL that the start URL reads on the next run.
      crawlDB.setIsLastJobCompleted(false);
      if (e.getMessage() != null && e.getMessage().contains("Stream closed")) {
        logger.info("Stream was closed", e);
      } else {
        this.handleCrawlException("system_announcement", iterator.getNextQueryURL(), new HashMap<String, String>(), e);
      }
    } catch (Throwable t) {
      crawlDB.setIsLastJobCompleted(false);
      // Errors other than authentication and socket failures end here, with an empty failed-item
      // map, so items collected in this run are not saved.
      this.handleCrawlException("system_announcement", iterator.getNextQueryURL(), new HashMap<String, String>(), t);
    }
  }

  /**
   * Shared by system and place announcements. An item whose stored updated date equals its current
   * one is skipped. Any other item is regenerated, sent under its REST URL, and its date stored
   * for the next comparison.
   */
  public void processAnnouncementBatch(JiveConstants.REQUEST_TYPE requestType, List<Map<String, Object>> contentsList, Map<String, String> failedModifiedItemURLs) throws ConnectorException {
    for (Map<String, Object> currentContent : contentsList) {
      if (stopped.get() || aborted.get()) {
        break;
      }

      String contentRestURL = jiveService.getResourcesSelfRef(currentContent);
      String htmlURL = jiveService.getResourcesHTMLRef(currentContent);

      String updatedDate = (String) currentContent.get("updated");
      DateTime updatedDateTime = this.stringToDateTime(updatedDate);
      // A missing stored date gives null, so the item is treated as new.
      DateTime previousUpdatedDateTime = this.stringToDateTime(crawlDB.getAnnouncementUpdatedDate(contentRestURL));

      logger.info("Content({}) {}, {}, Updated date:[{}], Previous Updated date:[{}]", requestType.name(), contentRestURL, htmlURL, currentContent.get("updated"), crawlDB.getAnnouncementUpdatedDate(contentRestURL));

      String updatedDateString = dateTimetoString(updatedDateTime);

      // Both dates come from the same UTC formatter, so equal timestamps compare equal. For
      // example, matching stored and fetched strings mean no document is sent.
      if (previousUpdatedDateTime != null && previousUpdatedDateTime.equals(updatedDateTime)) {
        if (context.diagnosticMode) {
          logger.info("{} was not modified: {}, {}, {}", requestType.name(), contentRestURL, htmlURL, currentContent.get("subject"));
        }

        // The date is stored again even when nothing changed.
        crawlDB.addAnnouncementUpdatedDate(contentRestURL, updatedDateString);

        continue;
      }

      if (context.diagnosticMode) {
        logger.info("Modified/new {}: {}, {}, {}", requestType.name(), contentRestURL, htmlURL, currentContent.get("subject"));
      }

      JivePipelineDocumentWrapper documentWrapper = jiveService.generateDocument(currentContent, true);

      // A failed item is queued under its REST URL as item_crawl; handleFailedContents retries it
      // later with the announcement ID rules.
      if (documentWrapper.document == null) {
        job.getJobStatus().incrementCounter("failed");

        if (documentWrapper.throwable != null) {
          String documentId = jiveService.getResourcesHTMLRef(currentContent);
          String queryURL = jiveService.getResourcesSelfRef(currentContent);
          failedModifiedItemURLs.put(queryURL, "item_crawl");

          this.addMessageErrorOnPipeline(documentId, documentWrapper.throwable);
        }

        continue;
      }

      if (documentWrapper.document == null) {
        job.getJobStatus().incrementCounter("failed");

        if (documentWrapper.throwable != null) {
          String documentId = jiveService.getResourcesHTMLRef(currentContent);
          String queryURL = jiveService.getResourcesSelfRef(currentContent);
          failedModifiedItemURLs.put(queryURL, "item_crawl");

          this.addMessageErrorOnPipeline(documentId, documentWrapper.throwable);
        }

        continue;
      }

      // Set the contentRestURL as the document ID
      documentWrapper.document.setId(contentRestURL);

      if (requestType.equals(JiveConstants.REQUEST_TYPE.PLACE_ANNOUNCEMENT)) {
        documentWrapper.document.setField("placeID_s", jiveService.getPlaceId((String) currentContent.get("parent")));
      }

      sendDocument(documentWrapper.document);

      // A missing updated date falls back to published_tdt as the stored baseline.
      if (updatedDateTime != null) {
        crawlDB.addAnnouncementUpdatedDate(contentRestURL, updatedDateString);
      } else {
        DateTime publishedDateTime = this.stringToDateTime((String) documentWrapper.document.getFirstFieldValue("published_tdt"));

        crawlDB.addAnnouncementUpdatedDate(contentRestURL, dateTimetoString(publishedDateTime));
      }
    }
  }

  public void fetchPlaceAnnouncements() throws ConnectorException {
    // The failed URL stored under "place_announcement" wins over the last place announcement
    // request URL.
    String startBatchURL = getStartURL(JiveConstants.REQUEST_TYPE.PLACE_ANNOUNCEMENT, crawlDB.getFailedCrawlURL("place_announcement"), crawlDB.getLastPlaceAnnouncementJobRequestURL());

    Map<String, String> failedModifiedItemURLs = new HashMap<String, String>();

    logger.info("Finding place announcements instances");

    // Pages are walked over places; announcements are then fetched per place.
    JivePlacesIterator placesIterator = new JivePlacesIterator(jiveService, context, startBatchURL);

    String currentQuery = null;

    try {
      while (placesIterator.hasNext() && !stopped.get() && !aborted.get()) {
        currentQuery = placesIterator.getNextQueryURL();

        List<Map<String, Object>> placesList = placesIterator.next();

        // Only the places page URL is stored, so a resumed run reprocesses every place on that
        // page.
        crawlDB.addLastPlaceAnnouncementJobRequestURL(currentQuery);

        for (Map<String, Object> currentPlace : placesList) {
          if (stopped.get() || aborted.get()) {
            break;
          }

          String placeID = (String) currentPlace.get("placeID");

          // Places without a placeID are skipped.
          if (placeID == null || placeID.isEmpty())
            continue;

          logger.info("Place id found: {}", placeID);

          // Each place's announcements start from the first page, since no start URL is passed.
          JivePlaceAnnouncementsIterator placeAnnouncementsIterator = new JivePlaceAnnouncementsIterator(placeID, jiveService, context, null);

          while (placeAnnouncementsIterator.hasNext() && !stopped.get() && !aborted.get()) {

            List<Map<String, Object>> announcementsList = placeAnnouncementsIterator.next();

            this.processAnnouncementBatch(JiveConstants.REQUEST_TYPE.PLACE_ANNOUNCEMENT, announcementsList, failedModifiedItemURLs);

            // Committed after each announcement batch, and again after each place.
            crawlDB.commit();
          }

          crawlDB.commit();
        }
      }

      // Set failed items URL content
      if (!failedModifiedItemURLs.isEmpty()) {
        crawlDB.setFailedCrawlURLItem("place_announcement", failedModifiedItemURLs);
      }

      if (!aborted.get() && !stopped.get()) {
        crawlDB.addLastPlaceAnnouncementJobRequestURL(null);
        if (crawlDB.isLastJobCompleted()) {
          crawlDB.setIsLastJobCompleted(true);
        }
        // Same grouping as the system announcements: remaining entries are deleted ten at a time,
        // with one call for the rest.
        Set<String> toDelete = new HashSet<String>();
        int counter = 0;
        for (String announcementToDelete : crawlDB.getRemainingAnnouncements()) {
          toDelete.add(announcementToDelete);
          if (++counter == 10) {
            jiveService.deleteFromSolr(toDelete, "_query_:{!field f='resources.self.ref_s' v='%s'} OR _query_:{!prefix f='resources.self.ref_s' v='%s#'} OR _query_:{!field f='attachments.parent.resources.self.ref_s' v='%s'} OR _query_:{!prefix f='attachments.parent.resources.self.ref_s' v='%s#'}", job);
            counter = 0;
            toDelete.clear();
          }
        }
        if (!toDelete.isEmpty()) {
          jiveService.deleteFromSolr(toDelete, "_query_:{!field f='resources.self.ref_s' v='%s'} OR _query_:{!prefix f='resources.self.ref_s' v='%s#'} OR _query_:{!field f='attachments.parent.resources.self.ref_s' v='%s'} OR _query_:{!prefix f='attachments.parent.resources.self.ref_s' v='%s#'}", job);
        }
        crawlDB.clearTemporalAnnouncementMap();
      } else {
        crawlDB.setIsLastJobCompleted(false);
      }

      crawlDB.removeCrawlFailedURL("place_announcement");

      crawlDB.commit();
    } catch (JiveUnauthorizedException e) {
      throw new ConnectorException("Authentication error: " + e.getMessage(), e);
    } catch (SocketException e) {
      logger.info("Socket was closed", e);
    } catch (IOException e) {
      // Marks the job as not completed; the current places page URL becomes the failed URL, or
      // null if the error happened before the first page.
      crawlDB.setIsLastJobCompleted(false);
      if (e.getMessage() != null && e.getMessage().contains("Stream closed")) {
        logger.info("Stream was closed", e);
      } else {
        this.handleCrawlException("place_announcement", currentQuery, new HashMap<String, String>(), e);
      }
    } catch (Throwable t) {
      crawlDB.setIsLastJobCompleted(false);
      this.handleCrawlException("place_announcement", currentQuery, new HashMap<String, String>(), t);
    }
  }

  protected JiveContext getJiveContext() {
    return context;
  }

  protected ConnectorsCallback getCallback() {
    return callback;
  }

  private void doHierarchicalCrawl() throws Exception {
    // The top of the persisted hierarchy stack decides the mode. An empty stack with an empty
    // hierarchy map starts a first crawl, and an empty stack with recorded places starts a
    // re-crawl. A non-empty stack resumes whichever crawl its top entry belongs to.
    Map.Entry<String, String> top = crawlDB.peekHierarchyStack();

    // Taken before any request and stored only if the run is not stopped or aborted; the next
    // re-crawl's deleted-content query uses it.
    String startTime = getCurrentDate();

    if (top == null) {
      if (crawlDB.getHierarchyMap().size() == 0) {
        logger.info("Starting first hierarchical crawl");

        this.crawlPlacesHierarchy();
      } else {
        logger.info("Starting hierarchical re-crawl");

        this.reCrawlPlacesHierarchy();
      }
    } else {
      String key = top.getKey();

      switch (key) {
        case "crawl_place":
        case "CRAWL_PLACE_PLACES":
        case "CRAWL_PLACE_CONTENTS":
          logger.info("Completing hierarchical crawl");

          this.crawlPlacesHierarchy();
          break;
        case "re_crawl_place":
        case "re_crawl_new_contents":
        case "re_crawl_modifed_contents":
        case "re_crawl_deleted_contents":
          logger.info("Completing hierarchical re-crawl");

          this.reCrawlPlacesHierarchy();
          break;
        // An unknown key is only logged, so neither crawl runs in this job.
        default:
          logger.warn("Invalid stack url type: [{}]", key);
          break;
      }
    }

    if (!stopped.get() && !aborted.get()) {
      crawlDB.setStartTime("hierarchical_crawl_start_time", startTime);

      crawlDB.commit();
    }
  }

  /**
   * Each handler removes the entry it was given before pushing follow-up entries, and commits the
   * stack, so an interrupted crawl resumes from the persisted stack.
   */
  private void crawlPlacesHierarchy() {
    // Root places are pushed only when the stack is empty, which is the case for a first crawl.
    if (crawlDB.peekHierarchyStack() == null) {
      this.fillRootPlaces();
    }

    Map.Entry<String, String> currentEntry = null;

    while ((currentEntry = crawlDB.peekHierarchyStack()) != null && !stopped.get() && !aborted.get()) {
      logger.info("Processing hierarchy element(crawl): [{}]", currentEntry.toString());

      String urlType = currentEntry.getKey();
      String url = currentEntry.getValue();

      switch (urlType) {
        case "crawl_place":
          this.processSinglePlace(url);
          break;
        case "CRAWL_PLACE_CONTENTS":
          this.processPlaceContents(url);
          break;
        case "CRAWL_PLACE_PLACES":
          this.processPlacePlaces(url);
          break;
      }
    }
  }

  private void fillRootPlaces() {
    try {
      logger.info("Getting specific places");

      // Each filter maps a place object type to the IDs of the places to crawl; each place found
      // is pushed as a "crawl_place" entry.
      for (Map.Entry<String, Set<String>> currentFilter : context.placesFilters.entrySet()) {
        if (stopped.get() || aborted.get()) {
          break;
        }

        String objectTypeId = currentFilter.getKey();

        for (String currentObjectId : currentFilter.getValue()) {
          Map<String, Object> placeData = jiveService.getPlaceByEntityDescriptor(objectTypeId, currentObjectId);

          // A place that returns no data is counted as failed and skipped.
          if (placeData.isEmpty()) {
            job.getJobStatus().incrementCounter("failed");

            logger.warn("Can not retrieve data from place: [{}]", currentObjectId);

            continue;
          }

          String restURL = jiveService.getResourcesSelfRef(placeData);

          // Add place URL to the stack for immediate processing
          crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("crawl_place", restURL));
        }
      }

      // A single commit after all filters. Any error stops the filling, and it is only logged.
      crawlDB.commit();
    } catch (Throwable t) {
      logger.error("Error while crawling specific places", t);
    }
  }

  /**
   * Sends the place document, records the place in the hierarchy map, and stores a per-place start
   * time for the re-crawl. It then pushes the first page of its sub-places and one first page per
   * configured content type.
   */
  private void processSinglePlace(String placeURL) {
    try {
      // A place reached again is removed from the stack without another request.
      if (crawlDB.isProcessedPlace(placeURL)) {
        logger.info("Place: [{}] was processed before, skipping it", placeURL);

        crawlDB.pollHierarchyStack();

        crawlDB.commit();

        return;
      }

      Map<String, Object> placeData = this.getSingleObject(placeURL);

      // getSingleObject has already removed the entry, so a place that cannot be fetched is not
      // retried.
      if (placeData == null) {
        crawlDB.commit();

        return;
      }

      String htmlURL = jiveService.getResourcesHTMLRef(placeData);

      this.generateAndSend(placeData, htmlURL);

      crawlDB.addHierarchyMapElement(placeURL, jiveService.getResourcesHTMLRef(placeData));

      // Stored before its contents are crawled; recrawlSinglePlace later queries changes after
      // this time.
      crawlDB.setStartTime(placeURL, this.getCurrentDate());

      String placePlacesURL = jiveService.getResourcesPlacesRef(placeData);

      if (placePlacesURL != null && !placePlacesURL.isEmpty()) {
        List<String> urlParameters = new ArrayList<>();

        // Each parameter is a template with its placeholder replaced; quoteReplacement stops
        // characters such as $ or \ in the value from being read as group references.
        urlParameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
        urlParameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement("" + context.batchSize)));

        String placePlacesPageURL = jiveService.buildQuery(placePlacesURL, null, urlParameters);

        crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("CRAWL_PLACE_PLACES", placePlacesPageURL));
      }

      String placeContentsURL = jiveService.getResourcesContentsRef(placeData);

      if (placeContentsURL != null && !placeContentsURL.isEmpty()) {

        // This loop will create a different query for each one of the resources to crawl
        for (String currentContentType : context.contentsToCrawl) {
          List<String> urlParameters = new ArrayList<>();

          urlParameters.add(JiveConstants.FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)").replaceAll(Matcher.quoteReplacement(currentContentType)));
          urlParameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
          urlParameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement("" + context.batchSize)));

          String placeContentsPageURL = jiveService.buildQuery(placeContentsURL, null, urlParameters);

          // One contents query is pushed for each configured content type.
          crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("CRAWL_PLACE_CONTENTS", placeContentsPageURL));
        }
      }

      crawlDB.commit();
    } catch (Throwable t) {
      // Errors are logged only. By then the entry is usually gone from the stack, so this place is
      // not retried.
      logger.error("Error while getting place data: " + t.getMessage(), t);
    }
  }

  /**
   * Sends every item on one page of a place's contents and pushes the next page, if any, under the
   * same key.
   */
  private void processPlaceContents(String placeContentsURL) {
    try {
      JivePageWrapper pageWrapper = this.getPage(placeContentsURL);

      if (pageWrapper == null) {
        crawlDB.commit();

        return;
      }

      logger.info("retrieved {} contents", pageWrapper.list.size());

      for (Map<String, Object> currentContentData : pageWrapper.list) {
        if (stopped.get() || aborted.get()) {
          // Returns without committing and without pushing the next page.
          return;
        }

        String htmlURL = jiveService.getResourcesHTMLRef(currentContentData);

        this.generateAndSend(currentContentData, htmlURL);
      }

      if (pageWrapper.links != null) {
        String nextPageURL = jiveService.getNextBatchURL(pageWrapper.links);

        if (nextPageURL != null && !nextPageURL.isEmpty()) {
          // Drop the repeated place filter from the next page URL
          nextPageURL = jiveService.removeRepeatedPlaceFilter(nextPageURL);

          crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("CRAWL_PLACE_CONTENTS", nextPageURL));
        }
      }

      crawlDB.commit();
    } catch (Throwable t) {
      logger.error("Error while getting place content page: " + t.getMessage(), t);
    }
  }

  /**
   * Pushes every sub-place on the page as "crawl_place" and the next page, if any, as
   * "CRAWL_PLACE_PLACES".
   */
  private void processPlacePlaces(String placePlacesURL) {
    try {
      JivePageWrapper pageWrapper = this.getPage(placePlacesURL);

      if (pageWrapper == null) {
        crawlDB.commit();

        return;
      }

      logger.info("retrieved {} sub-places", pageWrapper.list.size());

      for (Map<String, Object> currentSubPlaceData : pageWrapper.list) {
        if (stopped.get() || aborted.get()) {
          return;
        }

        String restURL = jiveService.getResourcesSelfRef(currentSubPlaceData);

        crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("crawl_place", restURL));
      }

      if (pageWrapper.links != null) {
        String nextPageURL = jiveService.getNextBatchURL(pageWrapper.links);

        if (nextPageURL != null && !nextPageURL.isEmpty()) {
          crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("CRAWL_PLACE_PLACES", nextPageURL));
        }
      }

      crawlDB.commit();
    } catch (Throwable t) {
      logger.error("Error while getting place places page: " + t.getMessage(), t);
    }
  }

  /**
   * When the stack is empty, it is refilled with deleted-content queries since the last
   * hierarchical start time and a "re_crawl_place" entry for every recorded place. The loop then
   * drains it the same way crawlPlacesHierarchy does.
   */
  private void reCrawlPlacesHierarchy() throws Exception {
    // If stack was empty then generate the recrawl batch else start/continue the recrawl with pending elements
    if (crawlDB.peekHierarchyStack() == null) {
      // This code will be run if the crawl/recrawl was completed
      if (apiDescriptor.canFindDeletedContents()) {
        // A missing time falls back to the epoch, so every deletion is requested.
        String lastHierarchicalCrawlStartTime = crawlDB.getStartTime("hierarchical_crawl_start_time");

        if (lastHierarchicalCrawlStartTime == null || lastHierarchicalCrawlStartTime.isEmpty()) {
          lastHierarchicalCrawlStartTime = dateTimetoString(new DateTime(0));
        }

        // URL-encoded because the value goes into a query string; the "+0000" offset would
        // otherwise be read as a space.
        lastHierarchicalCrawlStartTime = URLEncoder.encode(lastHierarchicalCrawlStartTime, "UTF-8");

        for (String contentType : context.contentsToCrawl) {
          String deletedContentsPageURL = jiveService.generateDeletedContentQuery(lastHierarchicalCrawlStartTime, contentType);

          crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("re_crawl_deleted_contents", deletedContentsPageURL));
        }
      }

      // Do a crawl/re-crawl for the previous crawled places
      for (Map.Entry<String, String> crawledPlaceURL : crawlDB.getHierarchyMap().entrySet()) {
        // Every place recorded in the hierarchy map is queued again.
        crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("re_crawl_place", crawledPlaceURL.getKey()));
      }
    }

    Map.Entry<String, String> currentEntry = null;

    while ((currentEntry = crawlDB.peekHierarchyStack()) != null && !stopped.get() && !aborted.get()) {
      logger.info("Processing hierarchy element(re-crawl): [{}]", currentEntry.toString());

      String urlType = currentEntry.getKey();
      String url = currentEntry.getValue();

      switch (urlType) {
        case "re_crawl_place":
          recrawlSinglePlace(url);
          break;
        case "re_crawl_new_contents":
          processRecrawlBatch(url, "re_crawl_new_contents");
          break;
        case "re_crawl_modifed_contents":
          processRecrawlBatch(url, "re_crawl_modifed_contents");
          break;
        case "re_crawl_deleted_contents":
          processDeleteBatch(url);
          break;
      }
    }
  }

  /**
   * Sends the refreshed place document. It then pushes modified and new content queries per
   * content type, covering changes since the place's stored start time and limited to what the API
   * descriptor supports.
   */
  private void recrawlSinglePlace(String placeURL) {
    try {
      Map<String, Object> placeData = this.getSingleObject(placeURL);

      if (placeData == null) {
        crawlDB.commit();

        return;
      }

      String htmlURL = jiveService.getResourcesHTMLRef(placeData);

      this.generateAndSend(placeData, htmlURL);

      String startTime = crawlDB.getStartTime(placeURL);

      // A missing time falls back to the epoch.
      if (startTime == null || startTime.isEmpty()) {
        startTime = dateTimetoString(new DateTime(0));
      }

      startTime = URLEncoder.encode(startTime, "UTF-8");

      // The new start time is stored before the queued queries run; they use the old value,
      // encoded above.
      crawlDB.setStartTime(placeURL, getCurrentDate());

      if (apiDescriptor.canFindModifiedContents()) {
        for (String contentType : context.contentsToCrawl) {
          String modifiedContentsPageURL = jiveService.generateModifiedContentQuery(startTime, contentType, placeURL);

          crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("re_crawl_modifed_contents", modifiedContentsPageURL));
        }
      }

      if (apiDescriptor.canFindNewContents()) {
        for (String contentType : context.contentsToCrawl) {
          String newContentsPageURL = jiveService.generateNewContentQuery(startTime, contentType, placeURL);

          crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("re_crawl_new_contents", newContentsPageURL));
        }
      }

      crawlDB.commit();
    } catch (Throwable t) {
      logger.error("Error while getting place data(re-crawl): " + t.getMessage(), t);
    }
  }

  /**
   * Sends every item on one page and pushes the next page under the same action key, so new and
   * modified query chains continue with their own type.
   */
  private void processRecrawlBatch(String batchContentURL, String recrawlAction) {
    try {
      JivePageWrapper pageWrapper = this.getPage(batchContentURL);

      if (pageWrapper == null) {
        crawlDB.commit();

        return;
      }

      logger.info("retrieved {} contents, {}", pageWrapper.list.size(), recrawlAction);

      for (Map<String, Object> currentContentData : pageWrapper.list) {
        if (stopped.get() || aborted.get()) {
          return;
        }

        String htmlURL = jiveService.getResourcesHTMLRef(currentContentData);

        this.generateAndSend(currentContentData, htmlURL);
      }

      if (pageWrapper.links != null) {
        String nextPageURL = jiveService.getNextBatchURL(pageWrapper.links);

        if (nextPageURL != null && !nextPageURL.isEmpty()) {
          // Drop the repeated place filter from the next page URL
          nextPageURL = jiveService.removeRepeatedPlaceFilter(nextPageURL);

          crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>(recrawlAction, nextPageURL));
        }
      }

      crawlDB.commit();
    } catch (Throwable t) {
      logger.error("Error while getting re-crawl contents page: " + t.getMessage(), t);
    }
  }

  /**
   * Collects the "url" of every deleted item on the page, deletes them with a single call, then
   * pushes the next page.
   */
  private void processDeleteBatch(String batchContentURL) {
    try {
      JivePageWrapper pageWrapper = this.getPage(batchContentURL);

      if (pageWrapper == null) {
        crawlDB.commit();

        return;
      }

      logger.info("retrieved {} contents, {}", pageWrapper.list.size(), "re_crawl_deleted_contents");

      Set<String> toDeleteSet = new HashSet<String>();

      for (Map<String, Object> currentContentData : pageWrapper.list) {
        if (stopped.get() || aborted.get()) {
          return;
        }

        String deletedContentURL = (String) currentContentData.get("url");

        toDeleteSet.add(deletedContentURL);
      }

      // Removes each item and its attachments, matching the URL exactly or the URL followed by
      // "#".
      jiveService.deleteFromSolr(toDeleteSet, "_query_:{!field f='resources.self.ref_s' v='%s'} OR _query_:{!prefix f='resources.self.ref_s' v='%s#'} OR _query_:{!field f='attachments.parent.resources.self.ref_s' v='%s'} OR _query_:{!prefix f='attachments.parent.resources.self.ref_s' v='%s#'}", job);

      if (pageWrapper.links != null) {
        String nextPageURL = jiveService.getNextBatchURL(pageWrapper.links);

        if (nextPageURL != null && !nextPageURL.isEmpty()) {
          // Drop the repeated place filter from the next page URL
          nextPageURL = jiveService.removeRepeatedPlaceFilter(nextPageURL);

          crawlDB.addHierarchyStackElement(new AbstractMap.SimpleEntry<>("re_crawl_deleted_contents", nextPageURL));
        }
      }

      crawlDB.commit();
    } catch (Throwable t) {
      logger.error("Error while getting re-crawl contents page: " + t.getMessage(), t);
    }
  }

  /**
   * Shared by the hierarchy crawl and re-crawl. A document with a generation error is counted and
   * reported; otherwise ACLs are added when security trimming is on, and the document is sent.
   */
  private void generateAndSend(Map<String, Object> objectData, String htmlURL) {
    JivePipelineDocumentWrapper documentWrapper = jiveService.generateDocument(objectData, false);

    if (documentWrapper.document == null && documentWrapper.throwable != null) {
      // Logging error
      job.getJobStatus().incrementCounter("failed");

      this.addMessageErrorOnPipeline(htmlURL, documentWrapper.throwable);

      return;
    }

    // ACLs are added before sending, so the pipeline receives the permissions along with the
    // document.
    if (this.context.enableSecurityTrimming) {
      this.appendAcls(objectData, documentWrapper.document);
    }

    sendDocument(documentWrapper.document);
  }

  /**
   * Removes the stack entry whether the request succeeds or fails, so a URL that keeps failing is
   * dropped instead of retried forever. Returns null on failure.
   */
  private Map<String, Object> getSingleObject(String placeURL) {
    try {
      Map<String, Object> placeData = jiveService.doSingleRequest(placeURL);

      crawlDB.pollHierarchyStack();

      return placeData;
    } catch (Exception e) {
      logger.error("Error while querying: [{}]", placeURL, e);

      crawlDB.pollHierarchyStack();
    }

    return null;
  }

  /**
   * Same rule as getSingleObject: the stack entry is removed on success and on failure, and null
   * is returned on failure.
   */
  private JivePageWrapper getPage(String pageURL) {
    try {
      JivePageWrapper pageWrapper = jiveService.doRequest(pageURL);

      crawlDB.pollHierarchyStack();

      return pageWrapper;
    } catch (Exception e) {
      logger.error("Error while querying: [{}]", pageURL, e);

      crawlDB.pollHierarchyStack();
    }

    return null;
  }

  /**
   * Place types compute their own permissions; content types take them from their parent place.
   * Any other type, or a failed lookup, leaves permissions null, and an error event is reported
   * instead of adding acl_ss.
   */
  private void appendAcls(Map<String, Object> objectData, PipelineDocument document) {
    String objectType = (String) objectData.get("type");
    List<String> permissions = null;
    String objectRestURL = jiveService.getResourcesSelfRef(objectData);
    String objectHtmlURL = jiveService.getResourcesHTMLRef(objectData);

    switch (objectType) {
      case "group":
        permissions = getGroupPermissions(objectData, objectRestURL, objectHtmlURL);
        break;
      case "space":
        permissions = getSpacePermissions(objectRestURL);
        break;
      case "project":
        permissions = getProjectPermissions(objectData, objectRestURL, objectHtmlURL);
        break;
      case "blog":
        permissions = getBlogPermissions(objectData, objectRestURL, objectHtmlURL);
        break;
      case "discussion":
      case "document":
      case "file":
      case "poll":
      case "post":
      case "task":
        String contentParent = (String) objectData.get("parent");

        permissions = getParentPermissions(contentParent, objectType, objectRestURL, objectHtmlURL);
        break;
    }

    if (permissions != null) {
      logger.info("Permissions for [{},{}]: {}", objectRestURL, objectHtmlURL, permissions);

      document.addField("acl_ss", permissions);
    } else {
      this.reportError(objectHtmlURL, "Permissions for place parent not found", "Clear the data source and crawl again");
    }
  }

  /**
   * Fetches the group first because the cached path needs its data and HTML URL; returns null if
   * the request fails.
   */
  private List<String> getGroupPermissions(String groupRestURL) {
    Map<String, Object> groupPlaceData = null;

    try {
      groupPlaceData = jiveService.doSingleRequest(groupRestURL);
    } catch (Throwable t) {
      logger.error("Problem while querying URL: [" + groupRestURL + "]", t);

      return null;
    }

    String groupHtmlURL = jiveService.getResourcesHTMLRef(groupPlaceData);

    return this.getGroupPermissions(groupPlaceData, groupRestURL, groupHtmlURL);
  }

  /**
   * Group permissions are cached with a null content type, because the same list applies to every
   * content type.
   */
  private List<String> getGroupPermissions(Map<String, Object> groupData, String groupRestURL, String groupHtmlURL) {
    List<String> permissions = crawlDB.getPlacePermissions(groupRestURL, null);

    // For groups the groupPermissions are the same regardless of the content type itself
    if (permissions == null) {
      permissions = jiveService.getGroupPermissions(groupData, groupRestURL, groupHtmlURL);

      crawlDB.addGroupPermission(groupRestURL, permissions);

      crawlDB.commit();
    }

    return permissions;
  }

  /**
   * A cached entry under the null content type is used first; otherwise the permissions are
   * requested and stored.
   */
  private List<String> getSpacePermissions(String spaceRestURL) {
    List<String> permissions = crawlDB.getPlacePermissions(spaceRestURL, null);

    if (permissions != null)
      return permissions;

    permissions = getAndStoreEntitlements(spaceRestURL);

    return permissions;
  }

  /**
   * Fetches the project and delegates to the data-based overload; returns null if the request
   * fails.
   */
  private List<String> getProjectPermissions(String projectRestURL) {
    Map<String, Object> projectPlaceData = null;

    try {
      projectPlaceData = jiveService.doSingleRequest(projectRestURL);
    } catch (Throwable t) {
      logger.error("Problem while querying URL: [" + projectRestURL + "]", t);

      return null;
    }

    String groupHtmlURL = jiveService.getResourcesHTMLRef(projectPlaceData);

    return this.getProjectPermissions(projectPlaceData, projectRestURL, groupHtmlURL);
  }

  /**
   * A project inherits its parent place's permissions. The project-to-parent link is stored in
   * each path that has a parent URL, so getParentPermissions can later follow it for items inside
   * the project.
   */
  private List<String> getProjectPermissions(Map<String, Object> projectData, String projectRestURL, String projectHtmlURL) {
    List<String> permissions = null;

    String parentURL = (String) projectData.get("parent");

    if (parentURL == null) {
      logger.warn("Parent was not found for project: [{},{}]", projectRestURL, projectHtmlURL);
      return null;
    }

    // If the parent does not match this must give null
    permissions = crawlDB.getPlacePermissions(parentURL, null);

    if (permissions != null) {
      // Even if the permissions were retrieved, the parent URL should be stored
      crawlDB.addProjectParent(projectRestURL, parentURL);

      crawlDB.commit();

      return permissions;
    }

    // The parent type is requested from Jive, not the crawl DB. Only group and space parents give
    // permissions; for any other type the list stays null.
    String parentType = (String) jiveService.getPlaceField(parentURL, "type");

    if (parentType == null) {
      logger.warn("Parent type was not found for project: [{},{}]", projectRestURL, projectHtmlURL);

      return null;
    }

    switch (parentType) {
      case "group":
        permissions = this.getGroupPermissions(parentURL);
        break;
      case "space":
        permissions = this.getSpacePermissions(parentURL);
        break;
    }

    crawlDB.addProjectParent(projectRestURL, parentURL);

    crawlDB.commit();

    return permissions;
  }

  /**
   * A blog also inherits from its parent. The parent type is read from the crawl DB first and
   * requested online only when missing, and a project parent is supported besides group and space.
   */
  private List<String> getBlogPermissions(Map<String, Object> blogData, String blogRestURL, String blogHtmlURL) {
    List<String> permissions = null;

    String parentURL = (String) blogData.get("parent");

    if (parentURL == null) {
      logger.warn("Parent was not found for blog: [{},{}]", blogRestURL, blogHtmlURL);

      return null;
    }

    // If the parent does not match this must give null
    permissions = crawlDB.getPlacePermissions(parentURL, null);

    if (permissions != null) {
      // Even if the permissions were retrieved, the parent URL should be stored
      crawlDB.addBlogParent(blogRestURL, parentURL);

      crawlDB.commit();

      return permissions;
    }

    // The crawl DB is checked first, so a known parent type needs no request.
    String parentType = crawlDB.getParentType(parentURL);

    if (parentType == null) {
      // If no parent type was found, search online
      parentType = (String) jiveService.getPlaceField(parentURL, "type");

      if (parentType == null) {
        logger.warn("Parent type was not found for blog: [{},{}]", blogRestURL, blogHtmlURL);

        return null;
      }
    }

    switch (parentType) {
      case "group":
        permissions = crawlDB.getPlacePermissions(parentURL, null);

        if (permissions == null) {
          permissions = this.getGroupPermissions(parentURL);
        }
        break;
      case "space":
        permissions = crawlDB.getPlacePermissions(parentURL, null);

        if (permissions == null) {
          permissions = this.getSpacePermissions(parentURL);
        }
        break;
      case "project":
        permissions = this.getProjectPermissions(parentURL);
        break;
    }

    crawlDB.addBlogParent(blogRestURL, parentURL);

    crawlDB.commit();

    return permissions;
  }

  /**
   * Uses only crawl DB lookups, no requests. Group parents give their shared permissions, space
   * parents give the permissions for this content type, and project or blog parents are followed
   * through their stored parent link. For example, a post in a blog under a space resolves to that
   * space's "post" permissions.
   */
  private List<String> getParentPermissions(String parentRestURL, String contentType, String contentRestURL, String contentHtmlURL) {
    if (parentRestURL == null || parentRestURL.isEmpty()) {
      logger.warn("Parent field was not found for: [{},{}]", contentRestURL, contentHtmlURL);

      return null;
    }

    // Without a stored parent type, null is returned, and appendAcls reports an error.
    String parentType = crawlDB.getParentType(parentRestURL);

    if (parentType == null) {
      logger.warn("Parent type was not found for: [{},{}]", contentRestURL, contentHtmlURL);

      return null;
    }

    List<String> permissions = null;

    // First check if the permissions for the parent items where stored, at some point in the past
    switch (parentType) {
      case "group":
        permissions = crawlDB.getPlacePermissions(parentRestURL, null);
        break;
      case "space":
        permissions = crawlDB.getPlacePermissions(parentRestURL, contentType);
        break;
      case "project":
        String projectParentURL = crawlDB.getParentURL(parentRestURL);

        permissions = this.getParentPermissions(projectParentURL, contentType, contentRestURL, contentHtmlURL);
        break;
      case "blog":
        String blogParentURL = crawlDB.getParentURL(parentRestURL);

        permissions = this.getParentPermissions(blogParentURL, contentType, contentRestURL, contentHtmlURL);
        break;
    }

    return permissions;
  }

  /**
   * The service returns content type to permission list. Each list is stored, and their union is
   * stored under "self" and returned. For example, document [a, b] and post [b, c] give self [a,
   * b, c], in HashSet order.
   */
  private List<String> getAndStoreEntitlements(String spaceRestURL) {
    List<String> permissions = null;
    Map<String, List<String>> spacePermissions = jiveService.getSpacePermissions(spaceRestURL);

    Set<String> temporalSpacePermissions = new HashSet<String>();

    for (Map.Entry<String, List<String>> currentEntry : spacePermissions.entrySet()) {
      String contentType = currentEntry.getKey();

      List<String> contentPermissions = currentEntry.getValue();

      // Store each particular permissions
      crawlDB.addSpacePermission(spaceRestURL, contentType, contentPermissions);

      temporalSpacePermissions.addAll(contentPermissions);
    }

    permissions = new ArrayList<String>(temporalSpacePermissions);

    // Storing this URL under a "self" key, this means that the permissions must be independent from the content
    crawlDB.addSpacePermission(spaceRestURL, "self", permissions);

    crawlDB.commit();

    return permissions;
  }

  /**
   * Reports like addMessageErrorOnPipeline, but with a text message and no throwable.
   */
  private void reportError(String documentId, String exceptionMessage, String recommendation) {
    callback.getMetricRegistry().meter("error").mark();
    callback.getMetricRegistry().counter("stage.jive-data-ingestion.status.errors").inc();

    Map<String, Object> details = new HashMap<String, Object>();
    details.put("id", documentId);
    details.put("exception_message", exceptionMessage);
    details.put("recommended", recommendation);

    callback.addEvent("jive-data-ingestion", "error", details, null);

    logger.warn("Error in jive-data-ingestion, docId=" + documentId);
  }

  /*********************************************************************************
   * Public Utility Methods
   *********************************************************************************/
  public static HttpHost buildProxyHost(String proxyAddress) throws ConnectorException {
    if (proxyAddress == null) {
      throw new ConnectorException("No proxy address set");
    }

    proxyAddress = proxyAddress.trim();

    if (!proxyAddress.startsWith("http")) {
      throw new ConnectorException("Invalid URL scheme, must be either http or https");
    }

    URI proxyURI = null;
    try {
      proxyURI = new URI(proxyAddress);
    } catch (URISyntaxException e) {
      throw new ConnectorException(e);
    }

    if (proxyURI != null && proxyURI.getPort() == -1) {
      throw new ConnectorException("Invalid proxy host, specify proxy in <scheme>://<host>:<port> format with a valid scheme and port number");
    }

    return new HttpHost(proxyURI.getHost(), proxyURI.getPort(), proxyURI.getScheme());
  }
}
