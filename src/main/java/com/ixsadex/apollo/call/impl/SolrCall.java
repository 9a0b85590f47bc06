/*
 * Runs a prepared SolrJ request against one collection and returns the raw response text instead
 * of parsed results. A private parser captures the body as a string during the request.
 * executeInternal then maps a captured body to an XML "entity". Without a body it reports 204 when
 * nothing failed, or 500 with the failure. isAuthorized checks access to the Solr proxy operation
 * for the collection and the request path.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.AbstractCall;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrCall extends AbstractCall
{
    private final static Logger LOG = LoggerFactory.getLogger(SolrCall.class);
    final SolrClient server;
    SolrRequest req;
    private final String collection;

    /**
     * Keeps the whole response as text and returns no NamedList. getWriterType reports xml,
     * matching the wt=xml that SolrCallBuilder sets.
     */
    private static class BufferingXMLResponseParser extends ResponseParser
    {
        String body = null;
        IOException readError = null;

        @Override
        public String getWriterType()    {      return "xml"; }

        @Override
        public NamedList<Object> processResponse(InputStream body, String encoding) {
            try {
                // On a read failure the body is cleared and the exception kept, so executeInternal
                // can report it instead of a partial body.
                this.body = IOUtils.toString(body, encoding);
            } catch (IOException e) {
                this.body = null;
                this.readError = e;
                LOG.warn("Error processing Solr response", e);
            }
            return null;
        }

        @Override
        public NamedList<Object> processResponse(Reader reader) {
            try {
                this.body = IOUtils.toString(reader);
            } catch (IOException e) {
                this.body = null;
                this.readError = e;
                LOG.warn("Error processing Solr response", e);
            }
            return null;
        }
    }

    public SolrCall(SolrClient server, SolrRequest req, String collection) {
        this.server = server;
        this.req = req;
        this.collection = collection;
    }

    @Override
    protected Map<String, Object> executeInternal() throws Exception {
        Throwable error = null;

        BufferingXMLResponseParser buf = new BufferingXMLResponseParser();
        req.setResponseParser(buf);

        // Errors as well as exceptions are caught, so such failures become a 500 entry in the map
        // rather than propagating.
        try {
            server.request(req);
        } catch (Exception e1) {
            error = e1;
        } catch (Error e2) {
            error = e2;
        }

        if (error == null) {
            error = buf.readError;
        }

        Map<String, Object> map = new HashMap<>();

        // When a body was captured, any request or read error goes unreported and no "status" is
        // set.
        if (buf.body != null) {
            LOG.debug("Solr call response: {}", buf.body);

            map.put("mimeType", "application/xml");
            map.put("entity", buf.body);
        } else {
            if (error == null) {
                map.put("status", 204);
            } else {
                map.put("status", 500);
                map.put("error", error);
            }
        }

        return map;
    }

    @Override
    public boolean isAuthorized() throws Exception {
        return AuthorizationContextThreadLocal.getOrDefault().isAuthorized(SolrProxyResource.class, "proxyRequestToSolr", collection, this.req.getPath());
    }
}
