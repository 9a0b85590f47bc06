/*
 * Responds to a data source removal by resetting the connector's state for that source, deleting
 * its Jive crawl storage directory, and deleting its documents from the index through the
 * connector's pipeline. Other event types are only logged.
 */
package com.ixsadex.connectors.jive;

import com.ixsadex.Constants;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DataSourceEvent;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveConnectorListener extends ConnectorListener{
  private final Logger logger = LoggerFactory.getLogger(JiveConnectorListener.class);

  public JiveConnectorListener() {
    logger.info("Creating JiveConnectorListener");
  }

  @Override public void filteredEvent(DataSourceEvent event) {
    logger.info("Calling filteredEvent: {}", event.getType());
    DataSource datasource = event.getDataSource();
    // Event types are compared as strings, so only an exact match with REMOVE's name triggers
    // cleanup.
    if (DataSourceEvent.Type.REMOVE.toString().equals(event.getType())) {
      String datasourceID = datasource.getId();
      logger.info("Removing datasource: {}", datasourceID);
      try {
        // The reset and the directory deletion share one try, so if the reset throws, the storage
        // directory is left in place; either failure is only logged.
        this.cc.reset(datasourceID);
        File datasourceCrawlDBDirectory = new File(Constants.CONNECTORS_CRAWLDB_DIR + File.separator + "lucid.jive" + File.separator + datasourceID + File.separator + "storage");
        if (datasourceCrawlDBDirectory.exists()) {
          FileUtils.deleteDirectory(datasourceCrawlDBDirectory);
          logger.info("CrawlDB of datasource: {} in path: {}, was removed", datasourceID, datasourceCrawlDBDirectory.getAbsolutePath());
        } else {
          logger.info("MapDB directory for datasource {} does not exist", datasourceID);
        }
      } catch (Throwable t) {
        logger.info("MapDB directory of datasource {} was not deleted", datasourceID, t);
      }
      try {
        // This runs in its own try, so the index delete is attempted even when the reset or
        // directory step failed. It matches documents whose _lw_data_source_s equals the removed
        // id.
        String deleteQuery = String.format("_query_:{!field f='_lw_data_source_s' v='%s'}", datasourceID);
        logger.info("Query to delete documents of datasource {}: {}", datasourceID, deleteQuery);
        PipelineDocument deleteDocument = PipelineDocument.newDeleteByQuery(deleteQuery, true);
        Context context = DataSourceUtils.createContext(null, datasource, new ConnectorsCallback(datasourceID));
        this.cc.getPipeline().process(deleteDocument, context);
      } catch (Throwable t) {
        logger.info("Documents of datasource {} were not deleted from Solr index", datasourceID, t);
      }
    }
  }

}
