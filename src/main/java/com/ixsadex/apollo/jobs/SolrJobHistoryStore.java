/*
 * Persists job runs in Solr and reads them back as lazily paged streams. addJobRun writes each run
 * twice: a history document with a fresh random id and a "latest" copy whose id is the job's
 * simple name, so a new add for the same job replaces it. Every read goes through findJobRuns,
 * which filters by document type and optionally by job, sorts newest first and walks cursor-mark
 * pages. getJobRuns also puts the ongoing run from JobStatusManager in front unless the newest
 * stored run has the same run id. updateJobRunHistory hands the status to JobStatusManager, which
 * calls addJobRun back when the run should be stored.
 */
package com.ixsadex.apollo.jobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.AbstractIterator;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.names.FusionResource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job history store implementation that stores job information in a Solr Collection.
 * <p/>
 * It adds two kind of documents per job run history:
 * <li>history: a record of the job run. </li>
 * <li>latest: contains the same information as the last history document for a job.</li>
 * <p/>
 * When a job is running at the time that job history information is requested, the ongoing
 * job run is put at the beginning of the returned runs.
 */
public class SolrJobHistoryStore implements JobHistoryManager {
  private static final Logger LOG = LoggerFactory.getLogger(SolrJobHistoryStore.class);
  public static final String DEFAULT_JOB_HISTORY_COLLECTION_NAME = "system_jobs_history";

  private static final String JOB_RESOURCE_NAME = "resource_s";
  private static final String JOB_RUN_ID = "jobRunId_s";
  private static final String JOB_STATUS_EXTRA_PREFIX = "extra_";
  private static final String JOB_STATUS_EXTRA_SUFFIX = "_t";
  private static final String STARTED_BY = "startedBy_s";
  public static final String TIMESTAMP = "timestamp_dt";
  private static final String END_TIME = "endTime_dt";
  private static final String START_TIME = "startTime_dt";
  private static final String STATUS = "status_s";
  /**
   * Holds the whole JobRun serialized as JSON in UTF-8 bytes; reads rebuild runs only from this
   * field, while the other fields serve filtering and sorting.
   */
  private static final String JSON = "_raw_content_";
  /**
   * Tells history documents apart from latest documents; every query filters on exactly one of the
   * two values.
   */
  public static final String TYPE = "type_s";
  public static final String TYPE_HISTORY = "history";
  private static final String TYPE_LATEST = "latest";

  private final String solrCollection;
  private final JobStatusManager jobStatusManager;
  private final SearchClusterComponent clusterComponent;
  private final ObjectMapper objectMapper;

  @Inject
  public SolrJobHistoryStore(
          JobStatusManager jobStatusManager,
          SearchClusterComponent searchClusterComponent,
          ObjectMapper objectMapper) throws RESTError {
    this(DEFAULT_JOB_HISTORY_COLLECTION_NAME, jobStatusManager, searchClusterComponent, objectMapper);
  }

  /**
   * Lets callers pick the collection name instead of the default.
   */
  @VisibleForTesting
  public SolrJobHistoryStore(
      String solrCollection,
      JobStatusManager jobStatusManager,
      SearchClusterComponent searchClusterComponent,
      ObjectMapper objectMapper) throws RESTError {
    this.solrCollection = solrCollection;
    this.jobStatusManager = jobStatusManager;
    this.clusterComponent = searchClusterComponent;
    this.objectMapper = objectMapper;
  }

  @Override
  public Stream<JobRun> getLatestJobRuns() {
    return findJobRuns(new Req().latestOnly());
  }

  /**
   * Example: stored runs r3, r2 with ongoing r4 give r4, r3, r2; with ongoing r3 they give r3, r2,
   * because r3 is already stored.
   */
  @Override
  public Stream<JobRun> getJobRuns(FusionResource jobResource) {
    // the ongoing job run, if any
    JobRun inProgress = jobStatusManager.getCurrentJobRun(jobResource);

    Stream<JobRun> stream = findJobRuns(new Req().forJobResource(jobResource));
    if (inProgress == null) {
      // in this case everything is on the persistent store
      return stream;
    }

    // insert the ongoing job at the beginning, unless the stored latest run is the same run
    Iterator<JobRun> iter = stream.iterator();
    // Calling iterator() consumed the stream, so the run peeked here is put back in front of the
    // remaining iterator.
    if (iter.hasNext()) {
      JobRun latest = iter.next();

      stream = Stream.concat(Stream.of(latest),
          StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, 0), false));

      // Blank run ids never match, so in that case the ongoing run is prepended even if it may
      // already be stored.
      if (StringUtils.isNotBlank(latest.getRunId()) // this shouldn't be null/empty but just in case
          && StringUtils.isNotBlank(inProgress.getRunId())
          && latest.getRunId().equals(inProgress.getRunId())) {

        return stream; // same job run already stored... nothing to do
      }
    } else {
      // Replaces the consumed stream, which cannot be used again.
      stream = Stream.empty();
    }

    // even if no latest or latest is a different job, if we have one on memory, return that
    return Stream.concat(Stream.of(inProgress), stream);
  }


  /**
   * Only one latest document exists per job because its id is the job name; a page size of 1
   * fetches just that document and findFirst needs no further page.
   */
  @Override
  public Optional<JobRun> getLatestJobRun(FusionResource jobResource) {
    return findJobRuns(
        new Req()
            .latestOnly()
            .forJobResource(jobResource)
            .withPageSize(1)).findFirst(); // we know there is only one doc so fine
  }

  /**
   * Query options for findJobRuns; the defaults are history documents of every job, 100 per page.
   */
  static class Req {
    boolean latestOnly = false;
    Optional<FusionResource> jobResource = Optional.empty();
    int pageSize = 100;

    Req latestOnly() {
      this.latestOnly = true;
      return this;
    }

    Req forJobResource(FusionResource jobResource) {
      // A null resource becomes empty, meaning no job filter.
      this.jobResource = Optional.ofNullable(jobResource);
      return this;
    }

    Req withPageSize(int pageSize) {
      this.pageSize = pageSize;
      return this;
    }
  }

  private Stream<JobRun> findJobRuns(Req req) {
    SolrClient solrClient = clusterComponent.getSolrServer(solrCollection);
    SolrQuery query = new SolrQuery();

    query.set("q", "*:*");

    if (req.jobResource.isPresent()) {
      // Escaping keeps characters in the job name from being read as query syntax.
      query.add("fq", JOB_RESOURCE_NAME + ":" + ClientUtils.escapeQueryChars(req.jobResource.get().getSimpleName()));
    }

    // we actually only want one type of document per call
    query.add("fq", TYPE + ":" + (req.latestOnly ? TYPE_LATEST : TYPE_HISTORY));

    // Cursor-mark paging needs a sort that ends on the unique key, so id breaks ties between equal
    // timestamps.
    query.addSort(TIMESTAMP, SolrQuery.ORDER.desc);
    query.addSort("id", SolrQuery.ORDER.asc); // for deep paging

    // Only id and the JSON field are fetched, since fromSolrDocument reads nothing else.
    query.setFields("id", JSON);
    query.setRows(req.pageSize);

    // Each element is one page of runs; a Solr query runs only when the consumer reaches the next
    // page.
    Iterator<Stream<JobRun>> iterator = new AbstractIterator<Stream<JobRun>>() {
      private String cursorMark = "*";
      private QueryResponse queryResponse;
      private boolean hasMore = true;

      @Override
      protected Stream<JobRun> computeNext() {
        if (!hasMore) return endOfData();
        // The cursor starts at "*" and is replaced by each response's next cursor mark.
        query.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
        try {
          queryResponse = solrClient.query(query);
        } catch (SolrServerException | IOException e) {
          // A failed query is logged and ends the stream, so callers get a shorter or empty result
          // instead of an exception.
          LOG.error("Exception while getting " +
                  (req.jobResource.isPresent() ? req.jobResource.get().getSimpleName() : "all") +
                  " job run history from Solr", e);
          return endOfData();
        }
        if (queryResponse == null || queryResponse.getResults() == null || queryResponse.getResults().size() == 0) {
          return endOfData();
        }
        String nextCursorMark = queryResponse.getNextCursorMark();
        // Stops after this page when the cursor did not move or the page was short, for example 37
        // results with a page size of 100.
        if (cursorMark.equals(nextCursorMark) || queryResponse.getResults().size() < req.pageSize) {
          hasMore = false;
        }
        cursorMark = nextCursorMark;
        // Documents that fail to deserialize come back null and are dropped here.
        return queryResponse.getResults().stream()
            .map(doc -> fromSolrDocument(doc))
            .filter(Objects::nonNull);
      }
    };

    // Flattens the pages into one stream of runs in newest-first order.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), false)
            .flatMap(Function.identity());
  }

  @Override
  public void addJobRun(JobRun jobRun) {
    SolrClient solrClient = clusterComponent.getSolrServer(solrCollection);
    try {
      SolrInputDocument historyItem = toSolrInputDocument(jobRun);

      // The deep copy keeps the changes below from touching the history document.
      SolrInputDocument latestItem = historyItem.deepCopy();
      latestItem.setField(TYPE, TYPE_LATEST);
      latestItem.setField("id", jobRun.getResource().getSimpleName());

      // Both documents go in one request, and the commit makes them visible to the next read; any
      // failure is logged and not reported to the caller.
      solrClient.add(solrCollection, Arrays.asList(historyItem, latestItem));
      solrClient.commit(solrCollection);
      LOG.debug("Added jobRun {} into Solr", jobRun);
    } catch (Exception e) {
      LOG.error("Exception while adding jobRun {} into Solr", jobRun, e);
    }
  }

  @Override
  public void updateJobRunHistory(JobStatus jobStatus) {
    // JobStatusManager decides whether to persist now and then calls addJobRun with the run.
    jobStatusManager.getOrCreateJobRun(jobStatus, this::addJobRun);
  }

  private SolrInputDocument toSolrInputDocument(JobRun jobRun) throws IOException {
    SolrInputDocument doc = new SolrInputDocument();

    // A fresh id per call makes each history document a new record instead of replacing an earlier
    // one.
    doc.setField("id", UUIDUtils.timedRandomId()); // all items will have different IDs
    doc.setField(JOB_RUN_ID, jobRun.getRunId());
    doc.setField(JOB_RESOURCE_NAME, jobRun.getResource().getSimpleName());
    doc.setField(STARTED_BY, jobRun.getStartedBy());
    doc.setField(START_TIME, jobRun.getStartDate());
    // The sort timestamp is the end date for finished runs and the start date otherwise, so a
    // running run sorts by when it began.
    Optional<Date> endDate = jobRun.getEndDate();
    if (endDate.isPresent()) {
      doc.setField(END_TIME, endDate.get());
      doc.setField(TIMESTAMP, endDate.get());
    } else {
      // fallback to start date when end date is not available yet
      doc.setField(TIMESTAMP, jobRun.getStartDate());
    }
    doc.setField(STATUS, jobRun.getLastState().name());
    doc.setField(TYPE, TYPE_HISTORY);

    Map<String, Object> extras = jobRun.getExtra();
    // Each extra becomes its own text field, for example key "rows" becomes "extra_rows_t".
    for (String key : extras.keySet()) {
      doc.setField(JOB_STATUS_EXTRA_PREFIX + key + JOB_STATUS_EXTRA_SUFFIX, extras.get(key));
    }

    String json = objectMapper.writeValueAsString(jobRun);
    doc.setField(JSON, json.getBytes(StandardCharsets.UTF_8));
    return doc;
  }

  private JobRun fromSolrDocument(SolrDocument solrDocument) {
    // The cast relies on the JSON field having been stored as a byte array by toSolrInputDocument.
    byte[] ba = (byte[]) solrDocument.getFirstValue(JSON);
    String json = new String(ba, StandardCharsets.UTF_8);
    try {
      return objectMapper.readValue(json, JobRun.class);
    } catch (IOException e) {
      // shouldn't happen!!
      LOG.warn("Could not deserialize job run info from job history document " + json, e);
      return null;
    }
  }
}
