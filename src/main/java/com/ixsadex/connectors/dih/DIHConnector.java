/*
 * Resets JDBC data sources stored under DS_DIR, one folder per data-source id. reset deletes that
 * source's DIH properties file and then runs the base reset. resetAll calls reset for each listed
 * data source that belongs to this connector and matches the collection.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.util.List;

/**
 * Controller for managing DihImport Jobs.
 */
public class  DIHConnector extends Connector {
  public static String DATA_DIR = ConnectorsConstants.CONNECTORS_DATA_DIR + File.separator + "lucid.jdbc";
  public static String DS_DIR = DATA_DIR + File.separator + "datasources";

  @Override
  public void init() {
    super.init();
  }

  @Override
  public void reset(String dsId) throws Exception {
    File dir = new File(DS_DIR, dsId);

    new DIHConfigurationManager(dir).removeDihPropFile(dsId);

    super.reset(dsId);
  }

  public void resetAll(String collection) throws Exception {
    List<DataSource> datasources = getDataSources(collection);

    for (DataSource dataSource : datasources) {

      if (!dataSource.getConnector().equals(getConfig().getName()))
        continue;
      // When collection is null this check passes, so every data source of this connector is
      // reset.
      if (collection != null && !collection.equals(dataSource.getCollection()))
        continue;

      reset(dataSource.getId());
    }
  }
}
