/*
 * Cleans up after a data source only when a REMOVE event arrives. It resets the data source
 * through cc, deletes its crawl database folder, then sends a delete-by-query for its documents
 * through cc's pipeline. The two stages sit in separate try blocks, so a failure in the first is
 * logged and the second still runs.
 */
package com.ixsadex.connectors.salesforce;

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

public class SalesforceConnectorListener extends ConnectorListener {

  private final Logger logger = LoggerFactory.getLogger(SalesforceConnectorListener.class);

  /**
   * Events whose type string is not REMOVE fall through with no action.
   */
  public void filteredEvent(DataSourceEvent event) {

    DataSource datasource = event.getDataSource();
    if (DataSourceEvent.Type.REMOVE.toString().equals(event.getType())) {

      String datasourceID = datasource.getId();
      logger.info("Removing datasource {}", datasourceID);

      // If reset throws, folder deletion is skipped too, since both share this try.
      try {
        // Reset the datasource
        cc.reset(datasourceID);

        // Delete datasource associated mapDB folder
        File datasourceCrawlDBDirectory = new File(Constants.CONNECTORS_CRAWLDB_DIR + File.separator + "lucid.salesforce" + File.separator + datasourceID);
        // A missing folder is only logged and is not treated as an error.
        if (datasourceCrawlDBDirectory.exists()) {
          FileUtils.deleteDirectory(datasourceCrawlDBDirectory);
        } else {
          logger.info("MapDB directory for datasource {} does not exist", datasourceID);
        }
      } catch (Throwable t) {
        logger.info("MapDB directory of datasource {} was not deleted", datasourceID, t);
      }

      try {
        // Delete documents in Solr
        String deleteQuery = String.format("_query_:{!field f='_lw_data_source_s' v='%s'}", datasourceID);
        // With id ds1 the query becomes _query_:{!field f='_lw_data_source_s' v='ds1'}, matching
        // that data source's documents.
        logger.info("Query to delete documents of datasource {}: {}", datasourceID, deleteQuery);
        PipelineDocument deleteDocument = PipelineDocument.newDeleteByQuery(deleteQuery, true);
        Context context = DataSourceUtils.createContext(null, datasource, new ConnectorsCallback(datasourceID));
        cc.getPipeline().process(deleteDocument, context);
      } catch (Throwable t) {
        // Failures here are logged and swallowed, so this handler never throws.
        logger.info("Documents of datasource {} were not deleted from Solr index", datasourceID, t);
      }
    }
  }
}
