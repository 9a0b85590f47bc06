package com.ixsadex.connectors.servicenow.crawldb;

import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;

import java.io.File;
import java.util.Map;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-datasource store of the time each table was last crawled from, so the next crawl only asks
 * for records changed since then. Kept in {@link ServiceNowConstants#CRAWLDB_FOLDER}/id/storage.
 */
public class ServiceNowCrawlDB {

  private static final Logger logger = LoggerFactory.getLogger(ServiceNowCrawlDB.class);
  private static final String DATABASE_FILE = "database";
  private static final String START_TIMES_COLLECTION = "start_times_collection";

  private final String datasourceId;
  private DB database;
  private Map<String, String> startTimesMap;

  public ServiceNowCrawlDB(String datasourceId) {
    this.datasourceId = datasourceId;
  }

  public void init() {
    File parent = new File(ServiceNowConstants.CRAWLDB_FOLDER + datasourceId + File.separator + "storage");
    if (!parent.exists() && !parent.mkdirs()) {
      throw new IllegalStateException("Cannot create the crawl database directory " + parent.getAbsolutePath());
    }
    File storageFile = new File(parent, DATABASE_FILE);
    logger.info("ServiceNowCrawlDB storage file: {}", storageFile.getAbsolutePath());
    database = DBMaker.newFileDB(storageFile).closeOnJvmShutdown().make();
    startTimesMap = database.getTreeMap(START_TIMES_COLLECTION);
  }

  /** True when no table has been crawled yet. */
  public boolean isEmpty() {
    return startTimesMap.isEmpty();
  }

  public String getStartTime(String table) {
    return startTimesMap.get(table);
  }

  public void setStartTime(String table, String startTime) {
    startTimesMap.put(table, startTime);
  }

  public void commit() {
    database.commit();
  }

  /** Logs the stored start times, after the header if one is given. */
  public void printData(String header) {
    StringBuilder sb = new StringBuilder();
    if (header != null) {
      sb.append("\n\n").append(header).append("\n\n");
    }
    sb.append("Start times:");
    for (Map.Entry<String, String> e : startTimesMap.entrySet()) {
      sb.append("\n\t<").append(e.getKey()).append(" - ").append(e.getValue()).append(">");
    }
    logger.info(sb.toString());
  }

  public void close() {
    if (database != null && !database.isClosed()) {
      database.close();
    }
  }
}
