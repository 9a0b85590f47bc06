/*
 * Stores Spark job server state in platform services: jars go to a blob store, job run records to
 * a history store and job configs to a Zookeeper-backed item store. Each jar is keyed by a blob id
 * that joins the app name and upload time, and listings rebuild name and time pairs by parsing
 * those ids back. The blob client may come from the client component at construction, but the
 * config store exists only after init, so the config methods throw IllegalStateException until
 * then. Lookups are returned as immutable Scala maps for the JobDAO interface.
 */
package com.ixsadex.spark;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.solr.response.RawResponse;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

import javax.ws.rs.core.Response;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Function0;
import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.immutable.Map;
import scala.collection.immutable.Map$;

import spark.jobserver.io.JarInfo;
import spark.jobserver.io.JobDAO;
import spark.jobserver.io.JobInfo;

public class SolrJobDAO implements JobDAO {

  private static final Logger log = LoggerFactory.getLogger(SolrJobDAO.class);

  public static final String STORE_PATH = "/spark-job-configs";
  public static final String CONTENT_TYPE = "application/java-archive+spark-job";
  public static final String TIME_SEPERATOR = ":time:";
  public static final String SERVICE_NAME = "spark-job-server";
  public static final String BLOB_ID_PREFIX = "spark-job-jar-";

  private final MetricRegistry metricRegistry;
  /**
   * Absent until the constructor finds a blob client or init supplies one; assertBlobStore guards
   * its use.
   */
  Optional<BlobClientResource> blobStore = Optional.absent();
  /**
   * Set only by init; assertItemStore guards its use.
   */
  Optional<ItemStore<byte[]>> zkJobConfigStore = Optional.absent();
  final HistoryStore historyStore;
  /**
   * Used both to print and to parse the time part of blob ids, so getBlobId and splitBlobId must
   * keep using the same format.
   */
  private static final DateTimeFormatter isoDateFormat = ISODateTimeFormat.basicDateTime();

  public SolrJobDAO(ClientComponent clientComponent, HistoryStore historyStore, MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
    if(clientComponent != null) {
      blobStore = clientComponent.getResourceClient(BlobClientResource.class);
    }
    this.historyStore = historyStore;
  }

  /**
   * Creates the config store under STORE_PATH and replaces any blob client the constructor found.
   */
  public void init(CuratorComponent curator, BlobClientResource blobClientResource, HistoryStore historyStore) {
    this.zkJobConfigStore = Optional.of(new ItemStore<>(curator, metricRegistry, STORE_PATH,
            ItemReaders.<byte[]> newDefaultReader(),
            ItemWriters.<byte[]> newDefaultWriter()
            ));
    this.blobStore = Optional.of(blobClientResource);

  }

  public void saveJar(String appName, DateTime uploadTime, byte[] jarBytes) {
    assertBlobStore();
    try {
      // Both length arguments are the jar size, and the id ties the jar to its app and upload time
      // for later lookup by retrieveJarFile.
      blobStore.get().putBlob(getBlobId(appName, uploadTime), IfMatchHeader.DEFAULT, CONTENT_TYPE, jarBytes.length, jarBytes.length, null, new ByteArrayInputStream(jarBytes));
    } catch (RESTError restError) {
      restError.printStackTrace();
      log.error("Error uploading jar: ", restError);
      throw new RuntimeException("Error uploading jar " + appName, restError);
    }
  }

  private void assertBlobStore() {
    if(!blobStore.isPresent())  {
      throw new IllegalStateException("Not yet initialized; no BlobResource available in the cluster yet. Is the Fusion API service running?");
    }
  }

  private void assertItemStore() {
    if(!zkJobConfigStore.isPresent())  {
      throw new IllegalStateException("Not yet initialized; No connection to Zookeeper available yet.");
    }
  }

  /**
   * Keeps only the newest upload per app: TreeMultimap sorts each app's times in ascending order,
   * so last() is the latest, e.g. uploads at t1 < t2 give t2.
   */
  public Map<String, DateTime> getApps() {
    assertBlobStore();
    java.util.Map<String, DateTime> results = new HashMap<>();
    SortedSetMultimap<String,DateTime> allJars = getAllJars();
    for(String key: allJars.keySet()) {
      SortedSet<DateTime> values = allJars.get(key);
      if(values != null && !values.isEmpty()) {
        results.put(key, values.last());
      }
    }
    return toScalaMap(results);
  }

  /**
   * Counts only blobs with the job-jar content type and an id containing the time separator; a
   * REST failure is logged and the map gathered so far is returned.
   */
  private SortedSetMultimap<String,DateTime> getAllJars() {
    SortedSetMultimap<String,DateTime> multimap = TreeMultimap.create();
    try {
      List<Blob> blobs = blobStore.get().listBlobManifests();
      for (Blob blob: blobs) {
        if(CONTENT_TYPE.equals(blob.getContentType())) {
          Tuple2<String, DateTime> split = splitBlobId(blob.getName());
          if(split != null) {
            multimap.put(split._1(), split._2());
          }
        }
      }
    } catch (RESTError restError) {
      restError.printStackTrace();
      log.error("Error listing jars: ", restError);
    }
    return multimap;
  }

  /**
   * Takes a Scala view of the Java map, then builds an immutable Scala map from its entries; the
   * casts bridge Java generics to the Scala companion's apply.
   */
  private <T1, T2> Map<T1, T2> toScalaMap(java.util.Map<T1, T2> results) {
    return (Map<T1, T2>) (Object) Map$.MODULE$.apply(
            ((scala.collection.mutable.Map)JavaConverters.mapAsScalaMapConverter(results).asScala()).toSeq()
    );
  }

  /**
   * Streams the blob into a new temp .jar file and returns its absolute path; a REST or IO failure
   * is printed and ends in IllegalArgumentException.
   */
  public String retrieveJarFile(String appName, DateTime uploadTime) {
    try {
      final RawResponse rawResponse = blobStore.get().getBlob(getBlobId(appName, uploadTime));
      final File file = File.createTempFile("spark-jar-" + appName + "-" + isoDateFormat.print(uploadTime), ".jar");
      final FileOutputStream fileout = new FileOutputStream(file);
      try {
        IOUtils.copy(rawResponse.getRawResponse(), fileout);
      } finally {
        // Both streams are closed whether or not the copy succeeds.
        IOUtils.closeQuietly(rawResponse.getRawResponse());
        fileout.close();
      }
      return file.getAbsolutePath();
    } catch (RESTError restError) {
      restError.printStackTrace();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    throw new IllegalArgumentException("Jar "+appName+" from time "+isoDateFormat.print(uploadTime)+" not found");
  }

  public void saveJobInfo(JobInfo jobInfo) {
    // This saves the job into the history store
    RESTError error = null;
    // The job's error is wrapped in a RESTError so the history event can carry it; buildJobInfo
    // unwraps the cause when reading it back.
    if(jobInfo.error().nonEmpty()) {
      error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, (Throwable) jobInfo.error().get());
    }
    java.util.Map<String, Object> details = new HashMap<>();
    details.put("jobId", jobInfo.jobId());
    details.put("classPath", jobInfo.classPath());
    // Records the jar by its blob id, which buildJobInfo splits back into name and upload time.
    details.put("jarInfo", getBlobId(jobInfo.jarInfo().appName(), jobInfo.jarInfo().uploadTime()));
    Date endTime = null;
    if(!jobInfo.endTime().isEmpty()) {
      endTime = jobInfo.endTime().get().toDate();
    }
    // The status is error or success depending on isErroredOut, and the end time is null when the
    // job has none.
    HistoryEvent historyEvent = new HistoryEvent(jobInfo.startTime().toDate(), endTime, jobInfo.contextName(), jobInfo.jobId(), jobInfo.isErroredOut() ? "error" : "success", details, error);
    try {
      historyStore.addItemHistory(SERVICE_NAME, jobInfo.jobId(), historyEvent);
    } catch (RESTError restError) {
      restError.printStackTrace();
      throw new RuntimeException("Error saving job info for " + jobInfo.jobId(), restError);
    }
  }

  /**
   * Rebuilds one JobInfo per history item from its newest event; a REST failure is printed and the
   * jobs read so far are returned.
   */
  public Map<String, JobInfo> getJobInfos() {
    java.util.Map<String, JobInfo> resultMap = new HashMap<>();

    try {
      List<String> jobIds = historyStore.listAllItemHistory(SERVICE_NAME);
      for (String jobId : jobIds) {
        History history = historyStore.getItemHistory(SERVICE_NAME, jobId);
        // Just pull the most recent event for each job
        HistoryEvent event = history.getEvents().get(history.size() -1);
        resultMap.put(jobId, buildJobInfo(jobId, event));
      }
    } catch (RESTError restError) {
      restError.printStackTrace();
    }

    return toScalaMap(resultMap);
  }

  /**
   * Reverses saveJobInfo: stored dates become DateTimes and a missing end becomes an empty Option.
   */
  private JobInfo buildJobInfo(String jobId, HistoryEvent event) {
    final Tuple2<String,DateTime> jarSplit = splitBlobId((String) event.details.get("jarInfo"));

    DateTime start = null;
    if(event.start != null) {
      start = new DateTime(event.start);
    }
    Option<DateTime> end = Option.empty();
    if(event.end != null) {
      end = Option.apply(new DateTime(event.end));
    }
    Option<Throwable> error = Option.empty();
    if(event.error != null) {
      // Prefers the wrapped cause so that the throwable saved by saveJobInfo comes back instead of
      // its RESTError wrapper.
      if(event.error.getCause() != null) {
        error = Option.apply(event.error.getCause());
      } else {
        error = Option.apply((Throwable)event.error);
      }
    }
    return new JobInfo(jobId, event.source, new JarInfo(jarSplit._1(), jarSplit._2()), event.details.get("classPath").toString(), start, end, error);
  }

  /**
   * The config is rendered to text and stored as UTF-8 bytes under the job id, and getJobConfigs
   * parses it back.
   */
  public void saveJobConfig(String jobId, Config jobConfig) {
    assertItemStore();
    String config = jobConfig.root().render();
    zkJobConfigStore.get().putItem(jobId, config.getBytes(Charsets.UTF_8));
  }

  /**
   * Reads every stored item and parses its UTF-8 text back into a Config keyed by the item id.
   */
  public Map<String, Config> getJobConfigs() {
    assertItemStore();
    java.util.Map<String, Config> results = new HashMap<>();
    List<String> itemIds = zkJobConfigStore.get().listItems();
    for (String itemId : itemIds) {
      final ItemReadStore.ItemAndVersion<byte[]> itemAndVersion = zkJobConfigStore.get().getItem(itemId);
      final Config jobConfig = ConfigFactory.parseString(new String(itemAndVersion.get(), Charsets.UTF_8));
      results.put(itemId, jobConfig);
    }


    return toScalaMap(results);
  }

  /**
   * Applies the same newest-upload rule as getApps to one app; an unknown app gives an empty
   * Option.
   */
  public Option<DateTime> getLastUploadTime(String appName) {
    SortedSet<DateTime> dates = getAllJars().get(appName);
    if(dates != null && !dates.isEmpty()) {
      return Option.apply(dates.last());
    }
    return Option.empty();
  }

  /**
   * Evaluates the getter and falls back to defValue only when the config key is missing; other
   * exceptions propagate.
   */
  public <T> T getOrElse(Function0<T> getter, T defValue) {
    try {
      return getter.apply();
    } catch (ConfigException.Missing e) {
      return defValue;
    }
  }

  @VisibleForTesting
  protected static String getBlobId(String appName, DateTime uploadTime) {
    return BLOB_ID_PREFIX + appName + TIME_SEPERATOR + uploadTime.toString(isoDateFormat);
  }

  @VisibleForTesting
  protected static Tuple2<String, DateTime> splitBlobId(String blobId) {
    // Splits at the last separator, so an app name that itself contains :time: still round-trips;
    // an id without the separator gives null, which getAllJars skips.
    int index = blobId.lastIndexOf(TIME_SEPERATOR);
    if(index < 0) {
      return null;
    }
    // Drops the 14-character prefix without checking that it is there; the text after the
    // separator is parsed with the same format getBlobId prints with.
    String name = blobId.substring(BLOB_ID_PREFIX.length(), index);
    String dtString = blobId.substring(index + TIME_SEPERATOR.length());
    DateTime dt = isoDateFormat.parseDateTime(dtString);
    return new Tuple2<>(name, dt);
  }

}
