/*
 * Declares the REST interface of the synonym editor below /collections/{collection}/synonyms. A
 * file path may span several segments, and the items and suggestions endpoints sit after it. Items
 * can be listed as JSON or exported as CSV on the same path, imported from CSV, and added, updated
 * or deleted one at a time by id. The nested types carry a file with its editing state, one
 * synonym rule, and a page of rules with the total count.
 */
package com.ixsadex.apollo.client.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.RequestParams;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

/**
 * Editing of a collection's synonym files, one entry per rule, with the edits kept in a side
 * collection until they are saved back to the file.
 */
@ServiceName("synonyms-editor")
@Path("/collections/{collection}/synonyms")
public interface SynonymsClientResource extends AbstractClientResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    List<SynonymFile> listFiles(@PathParam("collection") String collectionId) throws RESTError;

    /**
     * The {path:.*} pattern accepts slashes, so "lang/synonyms.txt" arrives as one path value.
     * JAX-RS prefers the template with more literal characters, so a GET ending in /items reaches
     * getSynonyms instead of this method.
     */
    @GET
    @Path("{path:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    SynonymFile getFile(@PathParam("collection") String collectionId, @PathParam("path") String path) throws RESTError;

    /**
     * Moves the file to the state given in the body.
     */
    @PUT
    @Path("{path:.*}")
    @Consumes(MediaType.APPLICATION_JSON)
    void changeState(@PathParam("collection") String collectionId, @PathParam("path") String path, SynonymFile file) throws RESTError;

    /**
     * params is injected from the request context rather than bound from a single named query
     * parameter.
     */
    @GET
    @Path("{path:.*}/items")
    @Produces(MediaType.APPLICATION_JSON)
    SynonymItems getSynonyms(@PathParam("collection") String collectionId, @PathParam("path") String path,
                             @Context RequestParams params) throws RESTError;

    /**
     * This method shares its path with getSynonyms. The qs=0.9 server quality ranks it below the
     * JSON method, so a client that accepts both equally gets JSON.
     */
    @GET
    @Path("{path:.*}/items")
    @Produces("text/csv; qs=0.9")
    StreamingOutput exportToCsv(@PathParam("collection") String collectionId, @PathParam("path") String path,
                                @Context RequestParams params) throws RESTError;

    /**
     * The method is chosen by the request media type: a text/csv body reaches it, and a JSON body
     * on the same path reaches addSynonym.
     */
    @POST
    @Path("{path:.*}/items")
    @Consumes("text/csv; qs=0.9")
    void importFromCsv(@PathParam("collection") String collectionId, @PathParam("path") String path, InputStream is) throws RESTError;

    /**
     * The editing user comes from a request header rather than the body, and commit is true unless
     * the query string sets it false.
     */
    @POST
    @Path("{path:.*}/items")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    SynonymEntry addSynonym(@PathParam("collection") String collectionId, @PathParam("path") String path,
                            SynonymEntry synonym, @QueryParam("commit") @DefaultValue("true") Boolean commit,
                            @HeaderParam("fusion-user-name") String user) throws RESTError;

    @PUT
    @Path("{path:.*}/items/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    SynonymEntry updateSynonym(@PathParam("collection") String collectionId, @PathParam("path") String path,
                               @PathParam("id") String id, SynonymEntry synonym,
                               @QueryParam("commit") @DefaultValue("true") Boolean commit,
                               @HeaderParam("fusion-user-name") String user) throws RESTError;

    /**
     * commit is true unless the query string sets it false, as it is for add and update.
     */
    @DELETE
    @Path("{path:.*}/items/{id}")
    void deleteSynonym(@PathParam("collection") String collectionId, @PathParam("path") String path,
                       @PathParam("id") String id, @QueryParam("commit") @DefaultValue("true") Boolean commit) throws RESTError;

    @GET
    @Path("{path:.*}/suggestions")
    @Produces(MediaType.APPLICATION_JSON)
    List<String> getSuggestions(@PathParam("collection") String collectionId, @PathParam("path") String path,
                                @QueryParam("field") String field, @QueryParam("q") String q) throws RESTError;

    /**
     * A synonym file and its editing state.
     */
    class SynonymFile {
        /**
         * Jackson reads and writes the state by constant name, e.g. "NOT_SAVED".
         */
        public enum State {
            /** not loaded for editing */
            NOT_READY,
            /** loaded, with edits not yet saved to the file */
            NOT_SAVED,
            /** loaded and in step with the file */
            READY
        }

        public final String path;
        public final State state;

        @JsonCreator
        public SynonymFile(@JsonProperty("path") String path, @JsonProperty("state") State state) {
            this.path = path;
            this.state = state;
        }
    }

    /**
     * One rule of a synonym file, e.g. mapping "tv, television => tv".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    class SynonymEntry {
        /**
         * Public mutable fields replace accessors. With NON_NULL, any unset field is left out of
         * the JSON, but enabled starts as true and is written unless cleared.
         */
        public String id;
        public String mapping;
        public String category;
        public String user;
        public Date modified;
        /** Only enabled entries are written back to the file; entries are enabled unless turned off. */
        public Boolean enabled = true;

        /**
         * The no-argument constructor lets Jackson create an entry and then fill the public fields
         * directly.
         */
        public SynonymEntry() {
        }

        public SynonymEntry(String id, String mapping) {
            this.id = id;
            this.mapping = mapping;
        }
    }

    /**
     * A page of entries and the number of entries in all.
     */
    class SynonymItems {
        /**
         * numFound is a primitive long, so a JSON object without it reads as 0 rather than null.
         */
        public final long numFound;
        public final List<SynonymEntry> items;

        @JsonCreator
        public SynonymItems(@JsonProperty("numFound") long numFound, @JsonProperty("items") List<SynonymEntry> items) {
            this.numFound = numFound;
            this.items = items;
        }
    }
}
