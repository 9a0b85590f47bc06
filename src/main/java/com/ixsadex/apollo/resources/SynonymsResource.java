/*
 * Lets clients edit the synonym files named in a collection's Solr schema through a companion
 * single-shard Solr collection per file, with one document per synonym line. The companion is
 * named from the parent id plus the URL-safe Base64 of the file path. Whether it exists decides
 * READY versus NOT_READY. A Boolean flag in an item store records whether the file still matches
 * the companion's contents. changeState creates and loads the companion, writes enabled entries
 * back to the file, or deletes the companion. Item edits, CSV import and deletes write to the
 * companion and clear the flag, so the file reads NOT_SAVED until it is written back.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.client.resources.SolrConfigClientResource;
import com.ixsadex.apollo.client.resources.SynonymsClientResource;
import com.ixsadex.apollo.client.resources.SynonymsClientResource.SynonymFile.State;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.BufferingSolrServer;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.XmlUtils;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Every endpoint is nested under the parent collection id. The {path:.*} templates let a file path
 * contain slashes, so a file inside a config subdirectory can be addressed directly.
 */
@ServiceName("synonyms-editor")
@Path("/collections/{collection}/synonyms")
public class SynonymsResource extends AbstractResource implements SynonymsClientResource {

    private static final Logger LOG = LoggerFactory.getLogger(SynonymsResource.class);
    private final CollectionManager collectionManager;
    private final SolrClientFactory solrClientFactory;
    private final ConfigurationComponent config;
    private final ClientComponent clientComponent;
    private final ObjectMapper mapper;
    /**
     * Holds one Boolean per (collection, file) under "/synonyms-editor", keyed by getId; a missing
     * or false entry means the file is not in sync with its companion collection.
     */
    private ItemStore<Boolean> itemStore;
    /**
     * Shared by exportToCsv; it builds a fresh schema on every write, so one instance serves all
     * requests.
     */
    private final CsvMessageBodyWriter csvWriter;
    /**
     * Parses the "modified" values that come back from Solr documents before Jackson converts them
     * into entries.
     */
    private final DateUtils dateUtils = DateUtils.getDefault();

    @Inject
    public SynonymsResource(CollectionManager collectionManager,
                            SolrClientFactory solrClientFactory,
                            ConfigurationComponent config,
                            ClientComponent clientComponent,
                            MetricRegistry metricRegistry,
                            CuratorComponent curatorComponent,
                            ObjectMapper mapper,
                            ServiceInstanceFactory instanceFactory)
            throws Exception {
        super(instanceFactory);
        this.collectionManager = collectionManager;
        this.solrClientFactory = solrClientFactory;
        this.config = config;
        this.clientComponent = clientComponent;
        this.mapper = mapper;
        // Flags are stored as JSON Booleans through the injected mapper, so getSynchedFlag reads
        // back exactly what setSynchedFlag wrote.
        this.itemStore = new ItemStore<>(curatorComponent, metricRegistry, "/synonyms-editor",
                ItemReaders.newJacksonReader(mapper, Boolean.class), ItemWriters.newJacksonWriter(mapper, Boolean.class));
        this.csvWriter = new CsvMessageBodyWriter();
    }

    /**
     * Derives each file's state from two facts. No companion collection gives NOT_READY. A
     * companion with the flag true gives READY. A companion with the flag false or missing gives
     * NOT_SAVED. For example, after addSynonym stores false, a READY file is listed as NOT_SAVED.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public List<SynonymFile> listFiles(@PathParam("collection") String collectionId) throws RESTError {
        // Fails with 404 for an unknown collection or 400 outside SolrCloud before any schema read
        // happens.
        Collection collection = checkCollection(collectionId);
        Set<String> synonymFiles = getSynonymFiles(collection);
        List<SynonymFile> res = new ArrayList<>(synonymFiles.size());

        for (String file : synonymFiles) {
            State state = State.NOT_READY;
            if (isReady(collectionId, file)) {
                state = isInSync(collectionId, file) ? State.READY : State.NOT_SAVED;
            }
            res.add(new SynonymFile(file, state));
        }
        return res;
    }

    @GET
    @Path("{path:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public SynonymFile getFile(@PathParam("collection") String collectionId,
                               @PathParam("path") String path) throws RESTError {

        // Resolves a single file by building the whole list, so the same existence, cloud-mode and
        // schema checks apply as in listFiles.
        List<SynonymFile> list = listFiles(collectionId);
        // Keys come from a Set of paths, so uniqueIndex never meets a duplicate path.
        Map<String, SynonymFile> map = Maps.uniqueIndex(list, new Function<SynonymFile, String>() {
            @Override
            public String apply(SynonymFile input) {
                return input.path;
            }
        });
        // A path that exists in config but is not referenced by any schema field type is reported
        // here as not found.
        if (map.containsKey(path)) {
            return map.get(path);
        } else {
            throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
                    "Synonym file '" + path + "' either non existent or not registered in schema");
        }
    }

    /**
     * Transitions run as follows. NOT_READY to READY creates, configures and loads the companion.
     * NOT_SAVED to READY writes enabled entries back to the file. READY to NOT_SAVED changes
     * nothing. NOT_READY from any state deletes the companion and its flag, which discards unsaved
     * edits. Any other request is rejected with 400.
     */
    @PUT
    @Path("{path:.*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Override
    public void changeState(@PathParam("collection") String collectionId,
                            @PathParam("path") String path,
                            SynonymFile file) throws RESTError {
        State currentState = getFile(collectionId, path).state;
        State newState = file.state;
        switch (newState) {
            case READY:
                switch (currentState) {
                    case NOT_READY:
                        // The flag is set only after loading returns. If loading throws after the
                        // collection was created, the missing flag makes the file list as
                        // NOT_SAVED rather than READY.
                        prepareCollection(collectionId, path);
                        setSynchedFlag(collectionId, path, true);
                        break;
                    case NOT_SAVED:
                        // Writes the file first and marks it synced only if that write did not
                        // throw.
                        flush(collectionId, path);
                        setSynchedFlag(collectionId, path, true);
                        break;
                    default: throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.Unknown,
                            "Resource is already in READY state");
                }
                break;
            case NOT_SAVED:
                switch (currentState) {
                    case READY:
                        // Requesting NOT_SAVED from READY is accepted but stores nothing; a file
                        // only becomes NOT_SAVED through an edit.
                        break;
                    case NOT_READY:
                        throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.Unknown,
                                "Please transition NOT_READY state to READY first");
                    default: throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.Unknown,
                            "Resource is already in NOT_SAVED state");
                }
                break;
            case NOT_READY:
                // Deletion is skipped when no companion exists, so repeating NOT_READY still
                // succeeds and just removes the flag.
                deleteSynonymsCollection(collectionId, path);
                resetSynchedFlag(collectionId, path);
                break;
        }
    }

    /**
     * Searches the companion collection. q defaults to *:*. When rows is absent, a count query
     * runs first and its numFound becomes rows, so all matches come back in one page; for example,
     * 250 matching entries leads to a second request with rows=250. Sort terms on mapping and
     * category are redirected to their _s copy fields.
     */
    @GET
    @Path("{path:.*}/items")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public SynonymItems getSynonyms(@PathParam("collection") String collectionId,
                                    @PathParam("path") String path,
                                    @Context RequestParams origParams) throws RESTError {
        // Rejects NOT_READY files with 400, since there is no companion collection to search.
        checkSynonymCollection(collectionId, path);
        String synonymsCollection = getSynonymsCollectionName(collectionId, path);

        SolrClient solrClient = solrClientFactory.getSolrClientForCollection(synonymsCollection);
        try {
            // Works on a new RequestParams built from the request's own, adding defaults only
            // where the caller gave none.
            RequestParams params = new RequestParams(origParams);
            if (origParams.getFirst("q") == null) {
                params.add("q", "*:*");
            }
            if (origParams.getFirst("rows") == null) {
                // The count query gets its own params with rows=0, so Solr returns only numFound
                // and no documents.
                RequestParams p = new RequestParams(params);
                p.add("rows", "0");
                SearchAPI.SearchResponse resp = solrClient.getSearchAPI().doSearch("/" + synonymsCollection + "/select", p);
                params.add("rows", Long.toString(resp.response.numFound));
            }
            String sort = params.getFirst("sort");
            if (sort != null) {
                params.remove("sort");
                // mapping and category are text_general, which is tokenized, so sorting uses the
                // copy fields; for example, "mapping asc" becomes "mapping_s asc". The replacement
                // is a plain substring replace over the whole sort string.
                String newSort = sort.replace("mapping", "mapping_s").replace("category", "category_s");
                params.add("sort", newSort);
            }
            // This result holds the documents; numFound in the returned SynonymItems is the total
            // match count, whatever rows was.
            SearchAPI.SearchResponse resp = solrClient.getSearchAPI().doSearch("/" + synonymsCollection + "/select", params);
            List<SynonymEntry> items = new ArrayList<>(resp.response.docs.size());
            for (Map<String, Object> doc : resp.response.docs) {
                // Each document's "modified" value is parsed in place before conversion; an
                // unparseable date raises IllegalArgumentException, which this catch does not
                // cover.
                items.add(convertDocToSynonymsEntry(doc));
            }
            return new SynonymItems(resp.response.numFound, items);
        } catch (SolrAPIException | IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read synonyms from '" + synonymsCollection + "' Solr collection", e);
        }
    }

    /**
     * Serves the same items as getSynonyms when the client asks for text/csv. qs=0.9 ranks CSV
     * below JSON when the Accept header favours neither. The items are fetched before streaming
     * starts, so a Solr failure surfaces as a RESTError rather than a truncated body.
     */
    @GET
    @Path("{path:.*}/items")
    @Produces("text/csv; qs=0.9")
    @Override
    public StreamingOutput exportToCsv(@PathParam("collection") String collectionId,
                                       @PathParam("path") String path,
                                       @Context RequestParams params) throws RESTError
    {
        final List<SynonymEntry> items = getSynonyms(collectionId, path, params).items;
        StreamingOutput stream = new StreamingOutput() {
            @Override
            public void write(OutputStream os) throws IOException, WebApplicationException {
                // Only the item list and the stream are used by writeTo; the other arguments are
                // passed as null. An empty list produces an empty body with no header row.
                csvWriter.writeTo(items, null, null, null, null, null, os);
            }
        };
        return stream;
    }

    /**
     * Replaces the whole companion collection with the rows of an uploaded CSV. The header row
     * names the SynonymEntry properties each column maps to. Input that parses to no rows is
     * rejected before anything is deleted, so an empty upload never clears the collection. After a
     * single commit the file is marked out of sync.
     */
    @POST
    @Path("{path:.*}/items")
    @Consumes("text/csv; qs=0.9")
    @Override
    public void importFromCsv(@PathParam("collection") String collectionId,
                              @PathParam("path") String path,
                              InputStream is) throws RESTError
    {
        checkSynonymCollection(collectionId, path);
        CsvMapper mapper = new CsvMapper();
        // An empty schema with a header makes the column set come from the first CSV line rather
        // than a fixed column order.
        CsvSchema bootstrapSchema = CsvSchema.emptySchema().withHeader();
        MappingIterator<SynonymEntry> items;
        try {
            // readValues returns a lazy iterator, so rows after the first are only parsed inside
            // the add loop below.
            items = mapper.reader(SynonymEntry.class).with(bootstrapSchema).readValues(is);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not parse synonyms from CSV input stream", e);
        }
        if (items == null || !items.hasNext()) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not parse synonyms from CSV input stream - no items");
        }

        String synonymsCollection = getSynonymsCollectionName(collectionId, path);
        try {
            org.apache.solr.client.solrj.SolrClient server = solrClientFactory.getSolrServer(synonymsCollection);
            // clean up
            server.deleteByQuery("*:*");
            // add all
            while (items.hasNext()) {
                SynonymEntry item = items.next();
                server.add(convertSynonymEntryToSolrDoc(item));
            }
            server.commit();
            // The file on disk no longer matches the collection, so the state becomes NOT_SAVED.
            setSynchedFlag(collectionId, path, false);

        } catch (SolrServerException | IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not write synonyms into '" + synonymsCollection + "' Solr collection", e);
        }
    }

    /**
     * Stores one entry in the companion collection. The server time overrides any modified value
     * from the body. The user is overridden only when the header is present, otherwise the body's
     * value is kept. With commit=false the entry may not show in searches until a later commit,
     * yet the file is still marked out of sync.
     */
    @POST
    @Path("{path:.*}/items")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public SynonymEntry addSynonym(@PathParam("collection") String collectionId,
                                   @PathParam("path") String path,
                                   SynonymEntry synonym,
                                   @QueryParam("commit") @DefaultValue("true") Boolean commit,
                                   @HeaderParam("fusion-user-name") String user) throws RESTError
    {
        checkSynonymCollection(collectionId, path);
        // Set before conversion so both the stored document and the returned entry carry the same
        // timestamp.
        synonym.modified = new Date();
        if (user != null) {
            synonym.user = user;
        }

        String synonymsCollection = getSynonymsCollectionName(collectionId, path);
        try {
            org.apache.solr.client.solrj.SolrClient server = solrClientFactory.getSolrServer(synonymsCollection);
            server.add(convertSynonymEntryToSolrDoc(synonym));
            if (commit) {
                server.commit();
            }
        } catch (SolrServerException | IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not write synonyms into '" + synonymsCollection + "' Solr collection", e);
        }

        // Runs only after the Solr write succeeded; a failed write leaves the flag as it was.
        setSynchedFlag(collectionId, path, false);
        return synonym;
    }

    @PUT
    @Path("{path:.*}/items/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public SynonymEntry updateSynonym(@PathParam("collection") String collectionId,
                                      @PathParam("path") String path,
                                      @PathParam("id") String id,
                                      SynonymEntry synonym,
                                      @QueryParam("commit") @DefaultValue("true") Boolean commit,
                                      @HeaderParam("fusion-user-name") String user) throws RESTError
    {
        // The id from the URL replaces any id in the body, and the entry is then written through
        // the same add path with the same commit and user handling.
        synonym.id = id;
        SynonymEntry res = addSynonym(collectionId, path, synonym, commit, user);
        setSynchedFlag(collectionId, path, false);
        return res;
    }

    /**
     * Removes the document with the given id from the companion collection and marks the file out
     * of sync. The flag is cleared even when no document had that id, since deleteById reports no
     * match count here.
     */
    @DELETE
    @Path("{path:.*}/items/{id}")
    @Override
    public void deleteSynonym(@PathParam("collection") String collectionId,
                                      @PathParam("path") String path,
                                      @PathParam("id") String id,
                                      @QueryParam("commit") @DefaultValue("true") Boolean commit) throws RESTError
    {
        checkSynonymCollection(collectionId, path);
        String synonymsCollection = getSynonymsCollectionName(collectionId, path);

        try {
            org.apache.solr.client.solrj.SolrClient server = solrClientFactory.getSolrServer(synonymsCollection);
            server.deleteById(id);
            if (commit) {
                server.commit();
            }
        } catch (SolrServerException | IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not write synonyms into '" + synonymsCollection + "' Solr collection", e);
        }

        setSynchedFlag(collectionId, path, false);
    }

    /**
     * Queries the /syn_suggest handler that configureSuggestComponent installs. field picks a
     * suggester by name, one of mapping, category or suggest_all. Without field, the handler's
     * default dictionary, suggest_all, is used and up to 10 terms come back.
     */
    @GET
    @Path("{path:.*}/suggestions")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public List<String> getSuggestions(@PathParam("collection") String collectionId,
                                       @PathParam("path") String path,
                                       @QueryParam("field") String field,
                                       @QueryParam("q") String q) throws RESTError
    {
        checkSynonymCollection(collectionId, path);
        String synonymsCollection = getSynonymsCollectionName(collectionId, path);
        SolrClient solrClient = solrClientFactory.getSolrClientForCollection(synonymsCollection);
        try {
            RequestParams params = new RequestParams();
            params.add("q", q);
            if (field != null) {
                params.add("suggest.dictionary", field);
            }
            SolrSuggesterResponse resp = solrClient.getSearchAPI().doGetRequest("/" + synonymsCollection + "/syn_suggest", params, SolrSuggesterResponse.class);
            return resp.getTerms();
        } catch (SolrAPIException | IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not read synonyms from '" + synonymsCollection + "' Solr collection", e);
        }
    }


    /**
     * Maps a suggester reply shaped as suggest → dictionary name → query text → {numFound,
     * suggestions:[{term}]}. Unknown properties at each level are ignored, so extra Solr output
     * does not fail parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class SolrSuggesterResponse extends SearchAPI.SearchResponse {
        @JsonProperty("suggest")
        Map<String, Map<String, SingleTermResponse>> suggest;

        @JsonIgnoreProperties(ignoreUnknown = true)
        private static class SingleTermResponse {
            @JsonProperty("numFound")
            int numFound;

            @JsonProperty("suggestions")
            List<Suggestion> suggestions;

            @JsonIgnoreProperties(ignoreUnknown = true)
            private static class Suggestion {
                @JsonProperty("term")
                String term;
            }
        }

        /**
         * Reads only the first dictionary and the first query key. That is enough because each
         * request names a single dictionary and a single q. For example,
         * {"mapping":{"tv":{"suggestions":[{"term":"tv"},{"term":"television"}]}}} yields [tv,
         * television]. An absent or empty level yields an empty list.
         */
        public List<String> getTerms() {
            List<String> res = new ArrayList<>();
            if (suggest == null || suggest.isEmpty()) {
                return res;
            } else {
                String suggester = suggest.keySet().toArray(new String[0])[0];
                Map<String, SingleTermResponse> suggesterResponse = suggest.get(suggester);
                if (suggesterResponse == null || suggesterResponse.isEmpty()) {
                    return res;
                } else {
                    String query = suggesterResponse.keySet().toArray(new String[0])[0];
                    SingleTermResponse resp = suggesterResponse.get(query);
                    if (resp.suggestions != null) {
                        for (SingleTermResponse.Suggestion term : resp.suggestions) {
                            res.add(term.term);
                        }
                    }
                }
            }
            return res;
        }
    }

    /*
    ==========================================================
    Helper methods
     */

    private SolrInputDocument convertSynonymEntryToSolrDoc(SynonymEntry synonym) {
        // Builds the Solr document from the entry's Jackson property map, leaving out null
        // properties so absent values are not sent as fields.
        SolrInputDocument doc = new SolrInputDocument();
        Map map = mapper.convertValue(synonym, Map.class);
        for (Object keyObj : map.keySet()) {
            Object val = map.get(keyObj);
            String key = keyObj.toString();
            if (val != null) {
                doc.setField(key, val);
            }
        }

        // Compose special "suggest_all" field to power suggestions
        StringBuffer suggest = new StringBuffer();
        // suggest_all joins the mapping's terms and the category into one whitespace-separated
        // field. "=>" and "," both become spaces. For example, mapping "tv, television => TV" with
        // category "electronics" gives "tv  television   TV electronics". The extra spaces are
        // harmless because text_ws splits on whitespace.
        suggest.append(StringUtils.replaceEach(synonym.mapping, new String[]{"=>", ","}, new String[]{" ", " "}));
        if (synonym.category != null) {
            suggest.append(" " + synonym.category);
        }
        doc.addField("suggest_all", suggest.toString());


        return doc;
    }

    /**
     * Mutates the given map: "modified" is replaced by a Date before Jackson converts the whole
     * map into a SynonymEntry.
     */
    private SynonymEntry convertDocToSynonymsEntry(Map<String, Object> doc) {
        Object obj = doc.get("modified");
        if (obj != null) {
            try {
                doc.put("modified", dateUtils.parse(obj).toDate());
            } catch (ParseException e) {
                throw new IllegalArgumentException("Could not parse " + obj, e);
            }
        }
        SynonymEntry res = mapper.convertValue(doc, SynonymEntry.class);

        return res;
    }

    /**
     * Creates the companion collection if needed, then indexes the file's lines into it. Any
     * loading failure is reported as a 500 naming the file.
     */
    private void prepareCollection(String collectionId, String path) throws RESTError {
        maybeCreateSynonymsCollection(collectionId, path);
        try {
            loadSynonyms(collectionId, path);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not load synonyms from '" + path + "' into Solr collection", e);
        }
    }

    private void checkSynonymCollection(String collectionId, String path) throws RESTError {
        // Going through getFile also enforces that the parent collection exists, runs in SolrCloud
        // and lists this file in its schema.
        SynonymFile synonymFile = getFile(collectionId, path);
        // check the state
        if (synonymFile.state == State.NOT_READY) {
            throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.Unknown, "Synonym file '" + path + "' is in " +
                    "NOT_READY state");
        }
    }

    /**
     * Ensures that collection exists
     * @param collectionId APO Collection id
     * @return APO Collection
     * @throws RESTError in case collection does not exists or if Solr collection is created in non-SolrCloud mode
     */
    private Collection checkCollection(String collectionId) throws RESTError {
        // Looks up the parent in the collection manager; a missing id gives 404 here.
        ItemReadStore.ItemAndVersion<Collection> collection = collectionManager.getCollection(collectionId);
        if (!collection.isPresent()) {
            throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
        }
        Collection res = collection.get();

        // Cloud mode is checked through the client for the parent collection, not through the
        // stored Collection record.
        SolrClient solrClient = solrClientFactory.getSolrClientForCollection(collectionId);
        if (!solrClient.isCloud()) {
            throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode, "Collection '" + collectionId + "' must be running in SolrCloud clustering mode in order to manage its configuration");
        }
        return res;
    }

    /**
     * Returns set of files paths such that they exist and are configured in schema
     * @param collection Collection
     * @return Set of files paths
     * @throws com.ixsadex.apollo.common.error.RESTError
     */
    private Set<String> getSynonymFiles(Collection collection) throws RESTError {
        // Field types are read from the Solr collection named by solrParams.name, through the
        // client for the parent id. Any failure there, checked or not, becomes a 500.
        List<SolrFieldType> fieldTypes;
        try {
            fieldTypes = solrClientFactory
                    .getSolrClientForCollection(collection.id)
                    .getSchemaAPI()
                    .getFieldTypes(collection.solrParams.name);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, e);
        }
        // Only the file paths, the map's keys, are used; the values are ignored here.
        Map<String, List<String>> synonymFiles = SolrFieldType.getSynonymFiles(fieldTypes);
        return synonymFiles.keySet();
    }

    /**
     * Uses URL-safe, unchunked Base64 of the UTF-8 path, so names have no '/' or line breaks and
     * the encoding adds no padding. For example, collection "products" and file "syn.txt" give
     * "products_syn_c3luLnR4dA".
     */
    private String getSynonymsCollectionName(String collectionId, String file) {
        String encoded = new String(Base64.encodeBase64(file.getBytes(Charset.forName("UTF-8")), false, true), Charset.forName("UTF-8"));
        return collectionId + "_syn_" + encoded;
    }

    /**
     * Creates and configures a branch Solr collection associated with  synonymsFile in parent APO collection with id of
     * collectionId. If this method
     * is called on the collection that already has synonym assigned then this method is a no-op.
     * @param collectionId APO collection id
     * @param synonymsFile Path to synonyms file
     * @throws com.ixsadex.apollo.common.error.RESTError
     */
    private void maybeCreateSynonymsCollection(String collectionId, String synonymsFile) throws RESTError {
        // The same name is derived again in isReady, configureSchema, configureSuggestComponent,
        // loadSynonyms and deleteSynonymsCollection, so all of them address one collection.
        String synonymsCollectionId = getSynonymsCollectionName(collectionId, synonymsFile);
        if (collectionManager.getCollection(synonymsCollectionId).isPresent()) {
            LOG.info("Synonyms Solr collection '" + synonymsCollectionId + "' is already created, nothing to do here");
            return;
        }
        // The new collection gets the current time and takes its commit window from
        // config.solrCommitWithin.
        Collection collection = new Collection(
                synonymsCollectionId,
                new Date(),
                "default",
                config.solrCommitWithin, null, null);
        // It is typed SYNONYMS, linked to its parent, and kept to one shard and one replica.
        collection.type = Collection.CollectionType.SYNONYMS;
        collection.setRelatedCollectionId(collectionId);
        collection.solrParams.numShards = 1;
        collection.solrParams.replicationFactor = 1;
        collectionManager.createCollection(collection, false);
        try {
            // Schema first: the suggesters added next read the mapping, category and suggest_all
            // fields. If either step throws, the created collection stays in place and the error
            // is reported as a 500.
            configureSchema(collectionId, synonymsFile);
            configureSuggestComponent(collectionId, synonymsFile);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, "Could not configure Solr synonyms collection for synonym file '" + synonymsFile + "'", e);
        }
    }

    /**
     * Adds the entry fields to the companion collection through the schema API, then reloads it
     * when the client is a SolrCloud client.
     */
    private void configureSchema(String collectionId, String synonymsFile) throws Exception {
        String synonymsCollectionId = getSynonymsCollectionName(collectionId, synonymsFile);
        SolrClient solrClient = solrClientFactory.getSolrClientForCollection(synonymsCollectionId);

        // fields
        solrClient.getSchemaAPI().addField(synonymsCollectionId, new SolrField("mapping", "text_general", true, true, false));
        solrClient.getSchemaAPI().addField(synonymsCollectionId, new SolrField("category", "text_general", true, true, false));
        solrClient.getSchemaAPI().addField(synonymsCollectionId, new SolrField("modified", "pdate", true, true, false));
        solrClient.getSchemaAPI().addField(synonymsCollectionId, new SolrField("user", "string", true, true, false));
        solrClient.getSchemaAPI().addField(synonymsCollectionId, new SolrField("enabled", "boolean", true, true, false));
        solrClient.getSchemaAPI().addField(synonymsCollectionId, new SolrField("type", "string", true, true, false));
        // The _s copies receive mapping and category values for sorting, which getSynonyms relies
        // on when it rewrites sort parameters.
        solrClient.getSchemaAPI().addCopyField(synonymsCollectionId, new SolrCopyField("mapping", "mapping_s"));
        solrClient.getSchemaAPI().addCopyField(synonymsCollectionId, new SolrCopyField("category", "category_s"));

        // for advanced suggester
        solrClient.getSchemaAPI().addField(synonymsCollectionId, new SolrField("suggest_all", "text_ws", true, true, false));

        // reload collection
        if (solrClient instanceof SolrCloudClient) {
            ((SolrCloudClient) solrClient).reloadCollection(synonymsCollectionId);
        }
    }

    /**
     * Adds suggestion support to the companion collection's solrconfig.xml. It downloads the file
     * through the config resource and appends a syn_suggest search component with one suggester
     * per field. It then appends a lazily started /syn_suggest handler that uses that component,
     * uploads the result and reloads the collection. The cast below assumes a SolrCloud client.
     */
    private void configureSuggestComponent(String collectionId, String synonymsFile) throws Exception, RESTError {
        String synonymsCollectionId = getSynonymsCollectionName(collectionId, synonymsFile);
        final String configFile = "solrconfig.xml";
        byte[] solrConfig = getSolrConfigClientResource().getConfigNodeAsBytes(synonymsCollectionId, configFile);
        Document doc = XmlUtils.parseXmlDocument(solrConfig);

        // Inserting suggest component into solrconfig.xml
        StringBuffer buffer = new StringBuffer("<searchComponent name=\"syn_suggest\" class=\"solr.SuggestComponent\">");
        // Each suggester is named after its field, which is why getSuggestions can pass the field
        // name as suggest.dictionary. buildOnCommit lets new entries appear in suggestions after
        // each commit.
        String[] fields = new String[] {"mapping", "category", "suggest_all"};
        for (String field : fields) {
            buffer.append(
                    "  <lst name=\"suggester\">" +
                            "    <str name=\"name\">" + field + "</str>" +
                            "    <str name=\"lookupImpl\">AnalyzingLookupFactory</str>" +
                            "    <str name=\"dictionaryImpl\">HighFrequencyDictionaryFactory</str>\u00a0\u00a0\u00a0\u00a0" +
                            "<str name=\"field\">" + field + "</str>" +
                            "    <str name=\"suggestAnalyzerFieldType\">text_ws</str>" +
                            "    <str name=\"buildOnStartup\">true</str>" +
                            "    <str name=\"buildOnCommit\">true</str> " +
                            "</lst>");
        }
        buffer.append("</searchComponent>");
        // The snippet is parsed and adopted into doc because DOM appendChild only accepts nodes
        // owned by the same document.
        Node sc = XmlUtils.parseXmlSnippetAndAdoptToDocument(buffer.toString().getBytes(Charset.forName("UTF-8")), doc);
        doc.getDocumentElement().appendChild(sc);

        // Programmatically insert defaults into solrconfig.xml
        String conf = "<requestHandler name=\"/syn_suggest\" class=\"solr.SearchHandler\" startup=\"lazy\" > " +
                " <lst name=\"defaults\">" +
                "    <str name=\"suggest\">true</str>" +
                "    <str name=\"suggest.dictionary\">suggest_all</str>" +
                "    <str name=\"suggest.count\">10</str>" +
                "  </lst>" +
                "  <arr name=\"components\">" +
                "    <str>syn_suggest</str>" +
                "  </arr>" +
                "</requestHandler>";
        Node rq = XmlUtils.parseXmlSnippetAndAdoptToDocument(conf.getBytes(Charset.forName("UTF-8")), doc);
        doc.getDocumentElement().appendChild(rq);

        // update solrconfig.xml and reload collection
        getSolrConfigClientResource().putFile(
                synonymsCollectionId, configFile, true, true, IfMatchHeader.DEFAULT,
                XmlUtils.serializeXmlDocument(doc));
        ((SolrCloudClient) solrClientFactory.getSolrClientForCollection(synonymsCollectionId)).reloadCollection(synonymsCollectionId);
    }

    /**
     * Download synonyms file contents and indexes them into Solr synonyms collection
     * @param collectionId APO collection id
     * @param synonymsFile Path to synonyms file
     * @throws com.ixsadex.apollo.common.error.RESTError
     */
    private void loadSynonyms(String collectionId, String synonymsFile) throws RESTError, Exception {
        String synonymsCollectionId = getSynonymsCollectionName(collectionId, synonymsFile);
        // The buffering server batches adds; flush below sends whatever is still buffered.
        BufferingSolrServer server = solrClientFactory.getBufferingSolrServer(synonymsCollectionId);

        // The file is read from the parent collection's config, not from the companion.
        String data = getSolrConfigClientResource().getConfigNodeAsString(collectionId, synonymsFile);
        LineNumberReader reader = new LineNumberReader(new StringReader(data));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // skip comments and empty lines
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                // Each line gets a fresh random id, so loading the same file twice produces
                // different ids for identical mappings.
                SynonymEntry synonym = new SynonymEntry(UUID.randomUUID().toString(), line.trim());
                SolrInputDocument doc = convertSynonymEntryToSolrDoc(synonym);
                server.add(doc);
            }
            // Buffered documents are flushed before commit so the commit covers all of them.
            server.flush();
            server.commit();
        } finally {
            reader.close();
        }
    }

    /**
     * Converts enabled elements of synonyms collection into synonyms file
     * @param collectionId APO collection id
     * @param path Path
     * @throws com.ixsadex.apollo.common.error.RESTError
     */
    private void flush(String collectionId, String path) throws RESTError {
        // Rebuilds the file from the entries whose enabled field is true. The search path returns
        // every match, one mapping per line. Comments and disabled entries do not reach the file.
        // For example, enabled "a,b" and disabled "c=>d" produce the file "a,b\n".
        checkSynonymCollection(collectionId, path);
        RequestParams params = new RequestParams();
        params.add("q", "*:*");
        params.add("fq", "enabled:true");
        // No rows are given, so getSynonyms counts the matches first and fetches them all in one
        // page.
        List<SynonymEntry> items = getSynonyms(collectionId, path, params).items;

        StringBuffer buffer = new StringBuffer();
        for (SynonymEntry item : items) {
            buffer.append(item.mapping);
            buffer.append("\n");
        }

        // Overwrites the file in the parent collection's config, which is the same file
        // loadSynonyms reads.
        getSolrConfigClientResource().putFile(
                collectionId, path, true, true, IfMatchHeader.DEFAULT, buffer.toString().getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Deletes matching synonyms branch collection
     * @param collectionId APO collection
     * @param synonymsFile Path to synonyms file
     * @throws com.ixsadex.apollo.common.error.RESTError
     */
    private void deleteSynonymsCollection(String collectionId, String synonymsFile) throws RESTError {
        // Checks presence first, so deleting an absent companion is a no-op rather than an error.
        String synonymsCollectionId = getSynonymsCollectionName(collectionId, synonymsFile);
        if (collectionManager.getCollection(synonymsCollectionId).isPresent()) {
            collectionManager.deleteCollection(synonymsCollectionId, true, false, false, IfMatchHeader.DEFAULT.toInt());
        }
    }

    /**
     * Looks up the config resource client on each call and fails with 500 when none is available,
     * which aborts the calling operation.
     */
    private SolrConfigClientResource getSolrConfigClientResource() throws RESTError {
        Optional<SolrConfigClientResource> maybeClient = clientComponent.getResourceClient(SolrConfigClientResource.class);
        if (!maybeClient.isPresent()) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not get /solr-config client resource");
        }
        return maybeClient.get();
    }

    /**
     * Mark file as synched or not synched in state store
     * @param collection collection id
     * @param filePath path to the file
     * @param synched current file state
     */
    private void setSynchedFlag(String collection, String filePath, boolean synched) {
        // Overwrites any earlier flag for the same key.
        itemStore.putItem(getId(collection, filePath), synched);
    }

    /**
     * Reset file state to default
     * @param collection collection id
     * @param filePath path to the file
     */
    private void resetSynchedFlag(String collection, String filePath) {
        // After removal getSynchedFlag reads false, the same as an explicit false.
        itemStore.deleteItem(getId(collection, filePath));
    }

    /**
     * Get file synced state
     * @param collection collection id
     * @param filePath path to the file
     * @return true  if file is in sync
     */
    private boolean getSynchedFlag(String collection, String filePath) {
        ItemReadStore.ItemAndVersion<Boolean> item = itemStore.getItem(getId(collection, filePath));
        // Only a present, non-null true counts as synced.
        if (item.isPresent() && item.get() != null && item.get()) {
            return true;
        }
        return false;
    }

    private boolean isReady(String collectionId, String filePath) {
        // READY versus NOT_READY depends only on whether the companion collection record exists,
        // not on whether it holds entries.
        return collectionManager.getCollection(getSynonymsCollectionName(collectionId, filePath)).isPresent();
    }

    private boolean isInSync(String collectionId, String path) {
        return getSynchedFlag(collectionId, path);
    }

    /**
     * Uses the same path encoding as the collection name, joined with "_"; for example, "products"
     * and "syn.txt" give the key "products_c3luLnR4dA".
     */
    private String getId(String collection, String filePath) {
        return collection + "_" + new String(Base64.encodeBase64(filePath.getBytes(Charset.forName("UTF-8")), false, true), Charset.forName("UTF-8"));
    }

    /**
     * Writes any Iterable as CSV. The column schema comes from the first element's class, so every
     * later element is written with that element's columns. The header goes out once, before the
     * first row.
     */
    public static class CsvMessageBodyWriter implements MessageBodyWriter<Iterable<?>> {

        private CsvMapper mapper = new CsvMapper();

        public CsvMessageBodyWriter() {
            super();
            // Turning off AUTO_CLOSE_TARGET stops each writeValue call from closing the shared
            // stream, which would otherwise end the output after the first row.
            mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        }

        @Override
        public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            // Accepts any Iterable type whatever the media type, so it relies on the resource's
            // produced media type to be chosen.
            return Iterable.class.isAssignableFrom(type);
        }

        @Override
        public long getSize(Iterable<?> t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            // -1 tells JAX-RS the length is unknown, so the body is streamed without a preset
            // Content-Length.
            return -1;
        }

        @Override
        public void writeTo(Iterable<?> t, Class<?> type, Type genericType,
                            Annotation[] annotations, MediaType mediaType,
                            MultivaluedMap<String, Object> httpHeaders,
                            OutputStream entityStream) throws IOException, WebApplicationException
        {
           // A null or empty Iterable writes an empty body with no header row.
           if (t == null) {
               return;
           }
            Iterator<?> iterator = t.iterator();
           if (!iterator.hasNext()) {
               // Write nothing
               return;
           }

            Object pojo = iterator.next();
            // The header row is built from the same schema as the first data row, so their column
            // order matches.
            CsvSchema schema = mapper.schemaFor(pojo.getClass()).withHeader();
            ObjectWriter writer = mapper.writer(schema);
            writer.writeValue(entityStream, pojo);

            // Later rows reuse the same columns without the header so it is not repeated for every
            // row.
            schema = schema.withoutHeader();
            writer = mapper.writer(schema);

            while (iterator.hasNext()) {
                pojo = iterator.next();
                writer.writeValue(entityStream, pojo);
            }
        }
    }
}
