package com.ixsadex.connectors.anda.cmis.impl.alfresco;

import com.ixsadex.connectors.anda.cmis.impl.CMISFetcher;

import crawler.common.config.CrawlConfigException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * CMIS fetcher for Alfresco repositories. The connection URL must be an absolute http(s) URL,
 * since the security filter derives the Alfresco people service from its host and port.
 */
public class AlfrescoFetcher extends CMISFetcher {

    @Override
    protected void validateConnectionURL(String connectionUrl) throws CrawlConfigException {
        if (connectionUrl == null || connectionUrl.trim().isEmpty()) {
            throw new CrawlConfigException(CMIS_CONNECTION_URL, "Please specify the CMIS connection URL");
        }
        try {
            URL url = new URL(connectionUrl.trim());
            if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
                throw new CrawlConfigException(CMIS_CONNECTION_URL, "The CMIS connection URL must use http or https: " + connectionUrl);
            }
        } catch (MalformedURLException e) {
            throw new CrawlConfigException(CMIS_CONNECTION_URL, "Invalid CMIS connection URL '" + connectionUrl + "': " + e.getMessage());
        }
    }
}
