package com.ixsadex.connectors.dih;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The on-disk DataImportHandler configuration of one datasource: an embedded Solr core under the
 * datasource directory ({dir}/{@link #CORE_NAME}/conf) holding the DIH configs and the
 * "dataimport_{id}.properties" file in which DIH records its last index times.
 */
public class DIHConfigurationManager {

  private static final Logger LOG = LoggerFactory.getLogger(DIHConfigurationManager.class);

  public static final String CORE_NAME = "dih";

  private final File dir;

  public DIHConfigurationManager(File dir) {
    this.dir = dir;
  }

  public File getConfDir() {
    return new File(new File(dir, CORE_NAME), "conf");
  }

  public File getDihPropFile(String dsId) {
    return new File(getConfDir(), "dataimport_" + dsId + ".properties");
  }

  public boolean isDihPropFileExists(String dsId) {
    return getDihPropFile(dsId).isFile();
  }

  /** Forgets the last index times, so the next import is a full one. */
  public void removeDihPropFile(String dsId) throws IOException {
    File propFile = getDihPropFile(dsId);
    if (propFile.exists() && !propFile.delete()) {
      throw new IOException("Could not delete " + propFile.getAbsolutePath());
    }
  }

  /** Deletes the whole DIH configuration of the datasource; a failure is only logged. */
  public void removeConfigs() {
    if (dir.exists()) {
      try {
        FileUtils.deleteDirectory(dir);
        LOG.info("Removed DIH configuration {}", dir.getAbsolutePath());
      } catch (IOException e) {
        LOG.warn("Could not remove DIH configuration {}", dir.getAbsolutePath(), e);
      }
    }
  }
}
