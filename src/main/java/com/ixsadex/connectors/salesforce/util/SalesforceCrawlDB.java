package com.ixsadex.connectors.salesforce.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The on-disk crawl state of one Salesforce datasource, kept in
 * {@link SalesforceConstants#CRAWLDB_FOLDER}/id.
 */
public class SalesforceCrawlDB {

  private static final Logger logger = LoggerFactory.getLogger(SalesforceCrawlDB.class);

  private final File directory;
  private final boolean diagnosticMode;

  public SalesforceCrawlDB(String datasourceId, boolean diagnosticMode) {
    this.directory = new File(SalesforceConstants.CRAWLDB_FOLDER, datasourceId);
    this.diagnosticMode = diagnosticMode;
  }

  public File getDirectory() {
    return directory;
  }

  /** Deletes the datasource's crawl state; a missing directory is not an error. */
  public void removeDatabase() throws IOException {
    if (directory.exists()) {
      FileUtils.deleteDirectory(directory);
      if (diagnosticMode) {
        logger.info("Crawl database {} removed", directory.getAbsolutePath());
      }
    }
  }
}
