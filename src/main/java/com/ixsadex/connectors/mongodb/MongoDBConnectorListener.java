/*
 * Clears local crawl data for MongoDB data sources when they are removed. Only events with status
 * OK are acted on, and of those only REMOVE events. For each such event it resets the crawl state
 * through cc, then deletes the data source's crawl directory and the fetcher's timestamp file for
 * it.
 */
package com.ixsadex.connectors.mongodb;

import com.ixsadex.Constants;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DataSourceEvent;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBConnectorListener extends ConnectorListener {

    private static final Logger LOG = LoggerFactory.getLogger(MongoDBConnectorListener.class);

    @Override
    public void filteredEvent(DataSourceEvent event) {
        // Status and type are compared as strings through the enum's toString, so any other
        // status, including null, returns early with no changes.
        if (!DataSourceEvent.Status.OK.toString().equals(event.getStatus()))
            return;

        DataSource ds = event.getDataSource();

        if (DataSourceEvent.Type.REMOVE.toString().equals(event.getType())) {
            try {
                // if deleting a datasource, reset its crawl state and remove the local crawl dir and timestamp file
                cc.reset(ds.getId());

                // The directory path is the crawl DB root, then the connector, then the data
                // source id; a missing directory is skipped rather than treated as an error.
                File directory = new File(Constants.CONNECTORS_CRAWLDB_DIR + File.separator + ds.getConnector() + File.separator + ds.getId());
                if (directory.exists())
                    FileUtils.deleteDirectory(directory);

                // The timestamp file is named after the data source id with a .timestamp suffix,
                // inside the fetcher's data directory.
                File timeStamp = new File(MongoDBFetcher.DATA_DIR + File.separator + ds.getId() + ".timestamp");
                if (timeStamp.exists())
                    FileUtils.deleteQuietly(timeStamp);

            } catch (Exception e) {
                // Any failure in the reset or in either deletion is logged and swallowed, and it
                // skips the remaining steps in the block.
                LOG.warn("Unable to reset state for dsId=" + ds.getId(), e);
            }

        }


    }
}
