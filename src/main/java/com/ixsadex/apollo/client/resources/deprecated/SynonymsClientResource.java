package com.ixsadex.apollo.client.resources.deprecated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * A collection's synonyms.txt as a list of rules.
 */
@ServiceName("synonyms")
@Path("/synonyms")
@Deprecated
public interface SynonymsClientResource extends AbstractSolrResourceClientResource {

    @PUT
    @Path("{collection}")
    @Consumes(MediaType.APPLICATION_JSON)
    void put(@PathParam("collection") String collection, List<Synonym> body) throws RESTError;

    @GET
    @Path("{collection}")
    @Produces(MediaType.APPLICATION_JSON)
    List<Synonym> get(@PathParam("collection") String collection) throws RESTError;

    /**
     * One rule: the terms to match and, for a one-way mapping, what they are replaced with; without
     * replace the match terms are equivalent.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    class Synonym {
        public List<String> match;
        public List<String> replace;
    }
}
