/*
 * Issues Solr requests for a named collection through the server's Solr proxy resource, using the
 * injected FusionClient to build typed targets. Updates, deletes and commits post JSON bodies to
 * the update/json handler, while reads go to select or to the real-time get handler. Paged reads
 * walk the result set with Solr's cursorMark, feeding each page to a caller-supplied consumer
 * until the cursor stops moving. deleteAll and commit first confirm the collection exists through
 * the collection resource and return false if it does not. Checked exceptions raised inside a
 * resource call are rethrown wrapped in RuntimeException.
 */
package com.ixsadex.fusion.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.SolrProxyClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.fusion.service.helper.FusionClientHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.SolrQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FusionSolrProxy {

    private static final Logger logger = LoggerFactory.getLogger(FusionSolrProxy.class);

    private final FusionClient fusionClient;

    /**
     * Built once in the constructor and shared by delete and update, so those writes ask Solr to
     * commit within 60000 ms (60 seconds) rather than immediately.
     */
    private final RequestParams commitWithinRequestParam;

    /**
     * Shared by all instances; used only to serialise the getByIds request body.
     */
    private static final ObjectMapper om = new ObjectMapper();

    @Inject
    public FusionSolrProxy(FusionClient fusionClient) {
        this.fusionClient = fusionClient;
        this.commitWithinRequestParam = new RequestParams();
        this.commitWithinRequestParam.putSingle("commitWithin", "60000");
    }

    /**
     * The body maps delete to the id collection and is serialised before the call; a failed
     * response is logged and rethrown as a checked Exception carrying the error, so true is the
     * only value returned.
     */
    public boolean delete(String collectionName, Collection<String> ids) throws Exception {
        InputStream inputStream = FusionClientHelper
                .mapToJsonInputStream(Collections.singletonMap("delete", ids));
        FusionValueResponse<Response> resp = getSolrProxyTarget()
                .header("content-type", MediaType.APPLICATION_JSON)
                .get(resource -> {
                    try {
                        return resource.proxyPostRequestToSolr(collectionName, "update/json", null,
                                commitWithinRequestParam, inputStream);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        if (!resp.isSuccessful()) {
            logger.error("Problem deleting documents", resp.getError());
            throw new Exception(resp.getError());
        }
        return true;
    }

    /**
     * Returns false without sending anything when the collection lookup fails; otherwise deletes
     * by the match-all query *:* and, unlike delete, passes commit=true so the removal is
     * committed by that request.
     */
    public boolean deleteAll(String collectionName) throws Exception {
        if (!isValidCollection(collectionName)) {
            logger.warn("Collection [{}] does not exist", collectionName);
            return false;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("delete", Collections.singletonMap("query", "*:*"));

        RequestParams params = new RequestParams();
        params.putSingle("commit", "true");

        InputStream inputStream = FusionClientHelper.mapToJsonInputStream(map);
        FusionValueResponse<Response> resp = getSolrProxyTarget()
                .header("content-type", MediaType.APPLICATION_JSON)
                .get(resource -> {
                    try {
                        return resource.proxyPostRequestToSolr(collectionName, "update/json", null,
                                params, inputStream);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        if (!resp.isSuccessful()) {
            logger.error("Problem deleting documents", resp.getError());
            throw new Exception(resp.getError());
        }
        return true;
    }

    /**
     * Sends an empty commit object with no request parameters; a missing collection yields false,
     * while a failed commit throws an unchecked RuntimeException instead of the checked Exception
     * used by delete.
     */
    public boolean commit(String collectionName) {
        if (!isValidCollection(collectionName)) {
            logger.warn("Collection [{}] does not exist", collectionName);
            return false;
        }

        InputStream inputStream = FusionClientHelper
                .mapToJsonInputStream(Collections.singletonMap("commit", Maps.newHashMap()));
        FusionValueResponse<Response> resp = getSolrProxyTarget()
                .header("content-type", MediaType.APPLICATION_JSON)
                .get(resource -> {
                    try {
                        return resource.proxyPostRequestToSolr(collectionName, "update/json", null,
                                null, inputStream);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        if (!resp.isSuccessful()) {
            throw new RuntimeException(resp.getError());
        }
        return true;
    }

    /**
     * Streams every matching document to consumer one at a time, 1000 rows per request. Solr
     * cursor paging needs a sort that includes the unique key, hence the fixed sort on id
     * ascending.
     */
    public void doPageableQuery(String collectionName, String query, String fq,
                                Consumer<Map<String, Object>> consumer) {
        FusionTarget<SolrProxyClientResource> target = getSolrProxyTarget()
                .queryParam("q", query)
                .queryParam("rows", String.valueOf(1000))
                .queryParam("sort", "id " + SolrQuery.ORDER.asc)
                .queryParam("wt", "json");
        if (fq != null) {
            target = target.queryParam("fq", fq);
        }
        // "*" is Solr's start cursor; each pass replaces the cursorMark parameter rather than
        // adding a second one.
        String cursorMark = "*";
        while (true) {
            target = target.replaceQueryParam("cursorMark", cursorMark);
            FusionValueResponse<Response> resp = target
                    .get(resource -> {
                        try {
                            return resource.proxyRequestToSolr(collectionName, "select", null, null);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
            String data = resp.get().readEntity(String.class);
            Map<String, Object> mapResponse = FusionClientHelper.convertResponseToMap(data);
            String nextCursorMark = (String) mapResponse.get("nextCursorMark");
            // Documents are handed over before the stop check, so the last page's documents are
            // still delivered.
            FusionClientHelper.convertToMapDocuments(mapResponse).forEach(consumer);
            // Solr returns the same cursor once no further results remain, so an unchanged or
            // absent nextCursorMark ends the loop; e.g. requests sent with *, then A, then B stop
            // when the third reply again names B.
            if (nextCursorMark == null || cursorMark.equals(nextCursorMark)) {
                break;
            }
            cursorMark = nextCursorMark;
        }
    }

    /**
     * Same cursor walk as doPageableQuery, but consumer receives each page as one list of up to
     * 1000 documents, including the final page, which may be empty.
     */
    public void doPageableQueryList(String collectionName, String query, String fq,
                                Consumer<List<Map<String, Object>>> consumer) {
        FusionTarget<SolrProxyClientResource> target = getSolrProxyTarget()
                .queryParam("q", query)
                .queryParam("rows", String.valueOf(1000))
                .queryParam("sort", "id " + SolrQuery.ORDER.asc)
                .queryParam("wt", "json");
        if (fq != null) {
            target = target.queryParam("fq", fq);
        }
        String cursorMark = "*";
        while (true) {
            target = target.replaceQueryParam("cursorMark", cursorMark);
            FusionValueResponse<Response> resp = target
                    .get(resource -> {
                        try {
                            return resource.proxyRequestToSolr(collectionName, "select", null, null);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
            String data = resp.get().readEntity(String.class);
            Map<String, Object> mapResponse = FusionClientHelper.convertResponseToMap(data);
            String nextCursorMark = (String) mapResponse.get("nextCursorMark");
            consumer.accept(FusionClientHelper.convertToMapDocuments(mapResponse));
            if (nextCursorMark == null || cursorMark.equals(nextCursorMark)) {
                break;
            }
            cursorMark = nextCursorMark;
        }
    }

    /**
     * Posts a JSON body to Solr's real-time get handler, which returns documents by id even before
     * they are committed; expandMacros=false keeps Solr from expanding ${...} macros in the id
     * values.
     */
    public List<Map<String, Object>> getByIds(String collectionName, List<String> ids) {
        Map<String, Map<String, List<String>>> requestMap = ImmutableMap.<String, Map<String, List<String>>>builder()
                .put("params", ImmutableMap.<String, List<String>>builder()
                        .put("ids", ids.stream().map(id -> id.replaceAll(",", "\\\\,")).collect(Collectors.toList()))
                        .put("expandMacros", Arrays.asList("false"))
                        .build()).build();
        FusionTarget<SolrProxyClientResource> target = getSolrProxyTarget()
                .header("content-type", MediaType.APPLICATION_JSON);
        FusionValueResponse<Response> resp = target
                .get(resource -> {
                    try {
                        return resource.proxyPostRequestToSolr(collectionName, "get", null, null, new ByteArrayInputStream(om.writeValueAsBytes(requestMap)));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        if (!resp.isSuccessful()) {
            throw new RuntimeException(resp.getError());
        }
        Response response = resp.get();
        String data = response.readEntity(String.class);
        Map<String, Object> mapResponse = FusionClientHelper.convertResponseToMap(data);
        // The handler answers with a single doc entry in some cases and a response.docs list in
        // others; both are returned here as a list.
        if (mapResponse.containsKey("doc")) {
            logger.debug("received {} doc from Solr real time get", 1);
            return Collections.singletonList((Map<String, Object>) mapResponse.get("doc"));
        }
        List<Map<String, Object>> docs = (List<Map<String, Object>>)
                ((Map<String, Object>) mapResponse.get("response")).get("docs");
        logger.debug("received {} doc from Solr real time get", docs.size());
        return docs;
    }

    /**
     * Throws RuntimeException when no document is found; otherwise returns the first document from
     * a repeated lookup of the same id.
     */
    public Map<String, Object> getById(String collectionName, String id) throws Exception {
        List<Map<String, Object>> results = getByIds(collectionName, Collections.singletonList(id));
        if (results.isEmpty()) {
            throw new RuntimeException("Document with id '" + id + "' not found!");
        }
        return getByIds(collectionName, Collections.singletonList(id)).get(0);
    }

    /**
     * Protected so a subclass can supply a different target for proxy and collection calls.
     */
    protected FusionTarget<SolrProxyClientResource> getSolrProxyTarget() {
        return fusionClient.target(SolrProxyClientResource.class);
    }

    protected FusionTarget<CollectionClientResource> getCollectionTarget() {
        return fusionClient.target(CollectionClientResource.class);
    }

    /**
     * Any unsuccessful collection lookup, not only a missing collection, is reported as invalid.
     */
    private boolean isValidCollection(String collectionName) {
        FusionValueResponse<com.ixsadex.apollo.common.models.Collection> response = getCollectionTarget()
                .get(resource -> {
                    return resource.getCollection(collectionName);
                });
        return response.isSuccessful();
    }

    /**
     * Only numFound is read from the reply, so the ten returned rows are discarded; the cast needs
     * numFound to be held as a Long in the parsed map.
     */
    public long getCount(String collectionName, String query, String fq) {
        FusionTarget<SolrProxyClientResource> target = getSolrProxyTarget()
                .queryParam("q", query)
                .queryParam("rows", "10")
                .queryParam("wt", "json");
        if (fq != null) {
            target = target.queryParam("fq", fq);
        }
        FusionValueResponse<Response> resp = target
                .get(resource -> {
                    try {
                        return resource.proxyRequestToSolr(collectionName, "select", null, null);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        String data = resp.get().readEntity(String.class);
        Map<String, Object> mapResponse = FusionClientHelper.convertResponseToMap(data);
        Map<String, Object> response = (Map<String, Object>) mapResponse.get("response");
        return (Long) response.get("numFound");
    }

    /**
     * Posts the request's serialised adds and deletes in one body with the shared commitWithin
     * parameter; a failure is logged and rethrown as a checked Exception.
     */
    public boolean update(String collectionName, FusionSolrUpdateRequest updateRequest) throws Exception {
        InputStream inputStream = updateRequest.toInputStream();
        FusionValueResponse<Response> resp = getSolrProxyTarget()
                .header("content-type", MediaType.APPLICATION_JSON)
                .get(resource -> {
                    try {
                        return resource.proxyPostRequestToSolr(collectionName, "update/json", null,
                                commitWithinRequestParam, inputStream);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        if (!resp.isSuccessful()) {
            logger.error("Problem updating documents", resp.getError());
            throw new Exception(resp.getError());
        }
        return true;
    }

}
