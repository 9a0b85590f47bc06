package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.util.Map;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStreamBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton(baseClass=CallBuilder.class, multiple = true)
public class SolrCallBuilder implements CallBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(SolrCallBuilder.class);
    private final SolrClientFactory solrClientFactory;

    @Inject
    public SolrCallBuilder(SolrClientFactory solrClientFactory) {
        this.solrClientFactory = solrClientFactory;
    }

    @Override
    public Call build(CallParams callParams) throws Exception {
        URI uri = new URI(callParams.uri);
        String collection = uri.getHost();
        // java.net.URI returns a null host for authorities it cannot parse as a host name, such as
        // one containing an underscore, so the raw authority is used instead.
        if (collection == null) {
            collection = uri.getAuthority();
        }
        String path = uri.getPath();
        if (path == null) {
            path = "/";
        }

        LOG.info("-collection="+collection);
        LOG.info("-path="+path);

        SolrClient solrServer = solrClientFactory.getSolrServer(collection);
        ModifiableSolrParams solrParams = new ModifiableSolrParams();
        // Parameters are added, not set, so a name given both here and in the URI query ends up
        // with both values.
        if(callParams.queryParams != null) {
            for(Map.Entry<String, String> e : callParams.queryParams.entrySet()) {
                solrParams.add(e.getKey(), e.getValue());
            }
        }

        String query = uri.getQuery();
        if(query != null) {
            // Splits the already-decoded query by hand: "q=title:x&rows=10" yields q=title:x and
            // rows=10, and a bare "debug" yields debug with an empty value.
            String[] pars = query.split("&");
            if(pars.length > 0) {
                for(String par : pars) {
                    String[] kv = par.split("=");
                    if(kv.length > 0) {
                        String value = "";
                        if (kv.length > 1) {
                            value = kv[1];
                        }
                        solrParams.add(kv[0], value);
                    }
                }
            }
        }

        // set replaces any caller-supplied wt, so the response matches the XML-buffering parser in
        // SolrCall.
        solrParams.set(CommonParams.WT, "xml");
        CallMethod method = callParams.method;
        if (method == null) method = CallMethod.GET;

        SolrRequest request = null;

        switch (method) {
            case GET:
                request = new QueryRequest(solrParams, SolrRequest.METHOD.GET);
                break;
            case POST:
                // With a body, the request carries the merged parameters plus the entity's string
                // form as a content stream.
                if (callParams.entity != null) {
                    request = new SolrPayloadRequest();
                    ((ModifiableSolrParams) request.getParams()).add(solrParams);
                    request.setMethod(SolrRequest.METHOD.POST);
                    LOG.debug("Solr call entity: {}", callParams.entity);
                    ((SolrPayloadRequest)request).addContentStream(new ContentStreamBase.StringStream(String.valueOf(callParams.entity)));
                } else {
                    // POST without a body sends the parameters alone.
                    request = new QueryRequest(solrParams, SolrRequest.METHOD.POST);
                }
                break;
            default:
                // Any other method is rejected before a request is created.
                throw new Exception("Method " + callParams.method + " not supported, only GET and POST are supported for solr://");
        }

        request.setPath(path);

        LOG.info("Solr request params: " + request.getParams());
        LOG.info("Solr request path: " + request.getPath());
        LOG.info("Solr request method: " + request.getMethod());
        LOG.info("Solr content streams: " + request.getContentStreams());

        return new SolrCall(solrServer, request, collection);
    }

    @Override
    public String[] getSchemes() {
        return new String[] { "solr" };
    }
}
