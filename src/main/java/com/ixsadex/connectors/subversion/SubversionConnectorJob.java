/*
 * Job type for the Subversion connector; start and stop only delegate to ConnectorJob and add no
 * behavior of their own.
 */
package com.ixsadex.connectors.subversion;

import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;

public class SubversionConnectorJob extends ConnectorJob {
    @Override
    public void start() throws ConnectorException {
        super.start();
    }

    @Override
    public void stop() throws ConnectorException {
        super.stop();
    }

}
