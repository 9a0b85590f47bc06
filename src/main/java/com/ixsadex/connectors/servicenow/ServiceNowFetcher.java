package com.ixsadex.connectors.servicenow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;
import com.ixsadex.connectors.servicenow.client.ServiceNowClient;
import com.ixsadex.connectors.servicenow.client.impl.ServiceNowRESTClient;
import com.ixsadex.connectors.servicenow.crawldb.ServiceNowCrawlDB;
import com.ixsadex.connectors.servicenow.deserializer.ServiceNowFieldsDeserializer;
import com.ixsadex.connectors.servicenow.deserializer.ServiceNowListDeserializer;
import com.ixsadex.connectors.servicenow.deserializer.ServiceNowTablesDeserializer;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowCrawlIterator;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowDeletedIterator;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowNewAndModifiedIterator;
import com.ixsadex.connectors.servicenow.util.ServiceNowUtil;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowACLWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupRolesWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRoleWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowTablesWrapper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceNow fetcher class that performs the crawl processes against ServiceNow.
 * 
 */
public class ServiceNowFetcher extends Fetcher {

  // Logger
  private Logger logger = LoggerFactory.getLogger(ServiceNowFetcher.class);

  // ServiceNow rest client
  private ServiceNowClient client;

  // ServiceNow context
  private ServiceNowContext context;

  // ServiceNow service for rest client
  private ServiceNowService service;

  // Stopped flag
  private boolean stopped = false;

  // Aborted flag
  private boolean aborted = false;

  // Set when the crawl of the current table failed
  private boolean tableFailed = false;

  // Crawl DB
  private ServiceNowCrawlDB crawlDB;

  // Formatter
  private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

  // ServiceNow object mapper
  private Gson objectMapper = createServiceNowGson();

  /** default constructor */
  public ServiceNowFetcher() {
  }

  /**
   * Constructor to inject a custom ServiceNow client that will be used by the fetcher.
   * 
   * @param serviceNowClient client used by the fetcher
   */
  public ServiceNowFetcher(ServiceNowClient serviceNowClient) {
    // An injected client is kept; init only builds a REST client when none was given.
    this();
    this.client = serviceNowClient;
  }

  /**
   * Static method used to create the ServiceNow GSON that will be used to deserialize ServiceNow responses.
   * 
   * @return a ServiceNow gson
   */
  public static Gson createServiceNowGson() {
    // Gson builder
    GsonBuilder builder = new GsonBuilder();

    // Register custom deserializers
    builder.registerTypeAdapter(ServiceNowFieldsWrapper.class, new ServiceNowFieldsDeserializer());
    builder.registerTypeAdapter(ServiceNowTablesWrapper.class, new ServiceNowTablesDeserializer());
    // Each list wrapper is read by the same deserializer keyed on a different field; role and
    // group-role lists both take "role.sys_id".
    builder.registerTypeAdapter(ServiceNowACLWrapper.class, new ServiceNowListDeserializer("sys_user_role.sys_id"));
    builder.registerTypeAdapter(ServiceNowRoleWrapper.class, new ServiceNowListDeserializer("role.sys_id"));
    builder.registerTypeAdapter(ServiceNowGroupsWrapper.class, new ServiceNowListDeserializer("group.sys_id"));
    builder.registerTypeAdapter(ServiceNowGroupRolesWrapper.class, new ServiceNowListDeserializer("role.sys_id"));

    // Return object mapper
    return builder.setPrettyPrinting().create();
  }

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    // Properties are loaded before the client and service are built, since both are created from
    // this context.
    super.init(job);

    // Loading ServiceNow properties
    this.context = ServiceNowUtil.loadProperties(job.getDataSource());

    // Creating client if it wasn't injected
    if (client == null) {
      client = new ServiceNowRESTClient(context);
    }

    // Initializing service
    service = new ServiceNowService(client, context, objectMapper);

    // Crawl DB
    crawlDB = new ServiceNowCrawlDB(job.getDataSource().getId());

    // Printing context
    if (context.diagnosticMode) {
      logger.info(context.toString());
    }
  }

  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    // The status moves through starting and then running, in that order.
    running = true;
    job.getJobStatus().starting();
    job.getJobStatus().running();

    try {
      // Init crawlDB
      crawlDB.init();

      // Getting access token
      service.getAccessToken(false);

      // An empty crawlDB means a full crawl is needed
      boolean alreadyCrawled = crawlDB.isEmpty();

      // Performing the crawl process
      for (String currentTable : context.tablesToCrawl) {
        logger.info("Processing table: {}", currentTable);

        // Saving start time
        String startTime = getCurrentDate();

        // Stays null when security trimming is off and is passed to processBatch as null.
        ServiceNowACLWrapper aclsList = null;

        // If user activate security trimming
        if (context.enableSecurityTrimming) {
          // Getting ACLs
          aclsList = service.getACLByTablename(currentTable);

          if (context.diagnosticMode) {
            logger.info("ACLs for table {}:\n{}", currentTable, aclsList.toString());
          }
        }

        // Performing crawl
        tableFailed = false;
        if (alreadyCrawled) {
          handleCrawl(currentTable, aclsList);
        } else {
          handleRecrawl(currentTable, aclsList);
        }

        // Updating crawlDB
        if (!tableFailed) {
          crawlDB.setStartTime(currentTable, startTime);
        }
        // handleCrawl and handleRecrawl swallow their own errors; the start time is only saved
        // when this table did not fail part-way.
        crawlDB.commit();
      }

      if (context.diagnosticMode) {
        crawlDB.printData(null);
      }
    } catch (Throwable t) {
      logger.error(t.getMessage(), t);
      // The finally block still ends the job status after it is marked failed.
      job.getJobStatus().failed(t);
      throw new ConnectorException(t.getMessage(), t);
    } finally {
      // Shutdown and crawl DB close run on every path, success or failure.
      service.shutdown();
      crawlDB.close();

      // Marking job as finished
      if (this.aborted) {
        // aborted is checked first, since abort() also sets stopped through stop().
        job.getJobStatus().end(JobStatus.State.ABORTED);
      } else if (this.stopped) {
        job.getJobStatus().end(JobStatus.State.STOPPED);
      } else {
        job.getJobStatus().end(JobStatus.State.FINISHED);
      }
    }
  }

  public void stop() throws ConnectorException {
    this.running = false;
    this.stopped = true;
    // Shuts down the client that any in-flight start() calls are using.
    client.shutdown();
  }

  public void abort() throws ConnectorException {
    this.aborted = true;
    this.stop();
  }

  /**
   * Errors are logged and swallowed so the remaining tables are still processed.
   */
  private void handleCrawl(String currentTable, ServiceNowACLWrapper aclsList) {
    try {
      // Getting the table fields
      ServiceNowFieldsWrapper fieldsWrapper = service.getFields(currentTable);

      logger.info("Performing crawl process of table: {}", currentTable);
      ServiceNowCrawlIterator iterator = new ServiceNowCrawlIterator(service, context, currentTable, objectMapper);
      while (iterator.hasNext()) {
        ServiceNowRecordsWrapper recordsList = iterator.next();
        service.processBatch(currentTable, recordsList, fieldsWrapper, job, aclsList);
      }
    } catch (Throwable t) {
      tableFailed = true;
      logger.error(t.getMessage(), t);
    }
  }

  private void handleRecrawl(String currentTable, ServiceNowACLWrapper aclsList) {
    try {
      // Getting the table fields
      ServiceNowFieldsWrapper fieldsWrapper = service.getFields(currentTable);

      logger.info("Performing recrawl process of table: {}", currentTable);

      // Getting the previous start time
      String previousStartTime = crawlDB.getStartTime(currentTable);
      if (previousStartTime == null || previousStartTime.isEmpty()) {
        // Without a stored time, epoch 0 is used in the JVM default zone, e.g. "1970-01-01
        // 00:00:00" under UTC, so every record counts as new or modified.
        previousStartTime = formatter.print(0L);
        logger.info("Previous start time was not found for table {}, using: {}", currentTable, previousStartTime);
      }

      ServiceNowNewAndModifiedIterator newModifiedIterator = new ServiceNowNewAndModifiedIterator(service, context,
          currentTable, previousStartTime, objectMapper);
      while (newModifiedIterator.hasNext()) {
        ServiceNowRecordsWrapper recordsList = newModifiedIterator.next();
        service.processBatch(currentTable, recordsList, fieldsWrapper, job, aclsList);
      }

      // Deletions are processed only after all new and modified records of the table.
      ServiceNowDeletedIterator deletedIterator = new ServiceNowDeletedIterator(service, context, currentTable,
          objectMapper);
      while (deletedIterator.hasNext()) {
        ServiceNowRecordsWrapper recordsList = deletedIterator.next();
        service.deleteBatch(currentTable, recordsList, job);
      }
    } catch (Throwable t) {
      tableFailed = true;
      logger.error(t.getMessage(), t);
    }
  }

  /**
   * Getting current time to store as last crawl time to be use by next process.
   * Example: 2017-07-01 15:20:01
   * 
   * @return current time
   */
  public String getCurrentDate() {
    // The time is printed in the JVM default zone and stored without a zone marker.
    DateTime currentDateTime = DateTime.now();
    return formatter.print(currentDateTime);
  }
}
