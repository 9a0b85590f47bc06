/*
 * Reads the crawl settings in init, then in start logs in through SalesforceService, loads the
 * permission data when security trimming is on and crawls each configured sObject followed by the
 * optional SOQL query. Each query is read one page at a time by following nextRecordsUrl. Each
 * record is turned into a parent document plus child documents, stamped with the fetch time and
 * passed to the job pipeline. The volatile stopped flag set by stop() is checked between concepts,
 * pages and records. The service is shut down and running cleared on every exit from start,
 * whether it succeeds or fails.
 */
package com.ixsadex.connectors.salesforce;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;
import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectDescribeDTO;
import com.ixsadex.connectors.salesforce.impl.SalesforceRESTClient;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceDocumentChildWrapper;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceFieldsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawls the sObjects listed in "objects_to_crawl" (every describe field of each) and the
 * records of an optional "soql_query", page by page, sending each record and its child records
 * as documents. With security trimming the users allowed to read an sObject go into its
 * documents' ACLs.
 */
public class SalesforceFetcher extends Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(SalesforceFetcher.class);

  /**
   * Keys of the data source properties; the four credential keys are read both by createRESTClient
   * and by init for the service.
   */
  private static final String USERNAME = "salesforce_username";
  private static final String PASSWORD = "salesforce_password";
  private static final String CLIENT_ID = "connected_app_client_id";
  private static final String CLIENT_SECRET = "connected_app_client_secret";
  private static final String OBJECTS_TO_CRAWL = "objects_to_crawl";
  private static final String DIAGNOSTIC_MODE = "diagnostic_mode";
  private static final String IS_PRODUCTION_ENVIRONMENT = "is_production_environment";
  private static final String SOQL_QUERY = "soql_query";
  /** Optional: the host whose /services/oauth2/token logs in, in place of login/test.salesforce.com. */
  static final String LOGIN_URL = "salesforce_login_url";

  /**
   * Built in init, so start must only be called after init.
   */
  private SalesforceService service;
  /**
   * A copy of objects_to_crawl that keeps the configured order; start crawls the concepts in this
   * order.
   */
  private List<String> concepts;
  /**
   * Volatile so that a stop() made on another thread is seen by the loops in start and crawlQuery.
   */
  private volatile boolean stopped;

  /**
   * Static, so a client can be built from a data source without a fetcher; diagnostic mode
   * defaults to false.
   */
  public static SalesforceClient createRESTClient(com.ixsadex.connectors.models.DataSource ds) {
    return new SalesforceRESTClient(ds.getString(USERNAME), ds.getString(PASSWORD), ds.getString(CLIENT_ID),
        ds.getString(CLIENT_SECRET), ds.getBoolean(DIAGNOSTIC_MODE, false));
  }

  @Override
  @SuppressWarnings("unchecked")
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    DataSource ds = job.getDataSource();
    Object objects = ds.getProperty(OBJECTS_TO_CRAWL);
    // Anything other than a List, such as a missing key or a single string, gives an empty list,
    // and then no concept is crawled. Elements are assumed to be strings.
    concepts = objects instanceof List ? new ArrayList<>((List<String>) objects) : new ArrayList<>();
    SalesforceClient client = createRESTClient(ds);
    // The service receives the same credentials and diagnostic flag as the client, a production
    // flag that defaults to true, and the concepts as an ordered set.
    service = new SalesforceService(client, ds.getString(USERNAME), ds.getString(PASSWORD),
        ds.getString(CLIENT_ID), ds.getString(CLIENT_SECRET), ds.getBoolean(DIAGNOSTIC_MODE, false),
        ds.getBoolean(IS_PRODUCTION_ENVIRONMENT, true), new LinkedHashSet<>(concepts));
    // Set unconditionally, so the value is null when salesforce_login_url is not configured.
    service.setLoginUrl(ds.getString(LOGIN_URL));
  }

  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    super.start(lastCheckpoint);
    DataSource ds = job.getDataSource();
    // The status is started before service.start(), so a failed login still ends as EXCEPTION
    // through the catch block.
    job.getJobStatus().start();
    try {
      service.start();
      boolean trimming = ds.isSecurityTrimmingEnabled();
      // The four loads run once per crawl, before any concept is crawled and only when trimming is
      // on.
      if (trimming) {
        service.loadUsers();
        service.loadAdministratorUsers();
        service.loadPermissionSetAssignment();
        service.loadObjectPermissions();
      }
      for (String concept : concepts) {
        if (stopped) {
          break;
        }
        crawlConcept(concept, trimming ? service.getAuthorizedUsersByConcept(concept) : Collections.emptySet());
      }
      String soql = ds.getString(SOQL_QUERY);
      // Runs after all concepts, unless the crawl was stopped. A null or blank query is skipped.
      // The fresh wrapper has null maps, so field suffixes come from the Java values and no child
      // relationships are read, and no ACLs are added.
      if (!stopped && soql != null && !soql.trim().isEmpty()) {
        crawlQuery(soql.trim(), new SalesforceFieldsWrapper(), Collections.emptySet());
      }
      // A stop during the crawl ends the job as STOPPED rather than FINISHED.
      job.getJobStatus().end(stopped ? JobStatus.State.STOPPED : JobStatus.State.FINISHED);
    } catch (Exception e) {
      LOG.error("Salesforce crawl of {} failed", ds.getId(), e);
      job.getJobStatus().end(JobStatus.State.EXCEPTION, e.getMessage());
      throw new ConnectorException(e.getMessage(), e);
    } finally {
      service.shutdown();
      running = false;
    }
  }

  @Override
  public void stop() throws ConnectorException {
    // The flag is set before super.stop() so the crawl loops can break as soon as possible.
    stopped = true;
    super.stop();
  }

  /**
   * Selects Id plus every field the describe lists. The LinkedHashSet drops the duplicate when the
   * describe also returns Id. For example, fields Id and Name of Account give "SELECT Id,Name FROM
   * Account".
   */
  private void crawlConcept(String concept, Set<String> acls) throws Exception {
    SalesforceSObjectDescribeDTO describe = service.getSObjectMetadata(concept);
    SalesforceFieldsWrapper fields = service.getFields(describe);
    Set<String> names = new LinkedHashSet<>();
    names.add("Id");
    names.addAll(fields.fieldTypeByFieldName.keySet());
    crawlQuery("SELECT " + String.join(",", names) + " FROM " + concept, fields, acls);
  }

  @SuppressWarnings("unchecked")
  private void crawlQuery(String soql, SalesforceFieldsWrapper fields, Set<String> acls) throws Exception {
    // The first page is fetched by the encoded query with no URL; each later page is fetched by
    // its next-page URL with a null query.
    SalesforceQueryPageDTO page = service.executeSOQL(service.encodeSOQLQuery(soql), null);
    while (page != null && !stopped) {
      // Each value is a record's field map, keyed by Id or by position as RecordDeserializer
      // builds it. A stop returns in the middle of a page.
      for (Object record : page.getRecords().values()) {
        if (stopped) {
          return;
        }
        SalesforceDocumentChildWrapper wrapper = service.processMetadata((Map<String, Object>) record, fields, acls);
        send(wrapper.document);
        for (PipelineDocument child : wrapper.children) {
          send(child);
        }
      }
      String next = page.getNextRecordsUrl();
      // A null next URL marks the last page and ends the loop.
      page = next == null ? null : service.executeSOQL(null, next);
    }
  }

  private void send(PipelineDocument doc) throws Exception {
    // Each document is stamped when it is sent, so a parent and its children can carry slightly
    // different times.
    addFetchTimeField(doc, System.currentTimeMillis());
    job.getPipeline().process(doc, job.getPipelineContext());
  }
}
