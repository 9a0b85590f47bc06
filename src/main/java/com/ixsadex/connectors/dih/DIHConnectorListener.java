package com.ixsadex.connectors.dih;

import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.datasource.DataSourceEvent;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;

/**
 * Removes the DIH configuration associated with a data source when it is removed.
 */
public class DIHConnectorListener extends ConnectorListener {

  public void filteredEvent(DataSourceEvent event) {
    // Only successful events are handled; a failed removal leaves the configuration on disk.
    if (!DataSourceEvent.Status.OK.toString().equals(event.getStatus())) {
      return;
    }

    if (DataSourceEvent.Type.REMOVE.toString().equals(event.getType())) {
      // cleanup the data source's DIH configuration
      DataSource ds = event.getDataSource();
      File dir = new File(DIHConnector.DS_DIR, ds.getId());
      // Deletes the whole DIH configuration, unlike reset, which deletes only the properties file.
      new DIHConfigurationManager(dir).removeConfigs();
    }
  }
}
