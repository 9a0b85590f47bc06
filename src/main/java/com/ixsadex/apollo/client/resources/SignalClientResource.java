/*
 * Declares the REST interface of the signals service under /signals, together with the naming
 * rules for the Spark jobs that aggregate a collection's signals. Signals are posted as a list of
 * events to one collection. A separate call creates the side collections that hold the signals and
 * their aggregations and answers with their names in CollectionNames. The static helpers build job
 * ids by joining the collection id with fixed text and need no server call.
 */
package com.ixsadex.apollo.client.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Event;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("signals")
@Path("/signals")
public interface SignalClientResource extends AbstractClientResource {

    /**
     * Each suffix starts with an underscore, which separates it from the collection id it is
     * appended to.
     */
    String CLICK_SIGNALS_AGGREGATION_SUFFIX = "_click_signals_aggregation";
    String USER_ITEM_PREFERENCES_AGGREGATION_SUFFIX = "_user_item_preferences_aggregation";
    String USER_QUERY_HISTORY_AGGREGATION_SUFFIX = "_user_query_history_aggregation";

    /**
     * Spark job ids of the default aggregations of a collection's signals, e.g. for collection
     * "shop": "shop_click_signals_aggregation".
     */
    static String getClickSignalsSparkJobId(String collectionId) {
        return collectionId + CLICK_SIGNALS_AGGREGATION_SUFFIX;
    }

    static String getUserItemPreferencesSparkJobId(String collectionId) {
        return collectionId + USER_ITEM_PREFERENCES_AGGREGATION_SUFFIX;
    }

    /**
     * String concatenation turns a null collection id into the text "null", e.g.
     * "null_user_query_history_aggregation", rather than failing.
     */
    static String getUserQueryHistorySparkJobId(String collectionId) {
        return collectionId + USER_QUERY_HISTORY_AGGREGATION_SUFFIX;
    }

    /**
     * Aggregation of user signals per value of a metadata column, e.g. "shop_user_brand_aggregation".
     */
    static String getUserMetadataColumnAggregationSparkJobId(String collectionId, String metadataColumn) {
        // The metadata column sits between "_user_" and "_aggregation" exactly as given, with no
        // escaping, e.g. collection "shop" and column "color" give "shop_user_color_aggregation".
        return collectionId + "_user_" + metadataColumn + "_aggregation";
    }

    /**
     * Uses the same pattern with "_query_", e.g. "shop" and "brand" give
     * "shop_query_brand_aggregation".
     */
    static String getQueryMetadataColumnAggregationSparkJobId(String collectionId, String metadataColumn) {
        return collectionId + "_query_" + metadataColumn + "_aggregation";
    }

    /**
     * commit is a primitive boolean, so it binds as false when absent, while async is boxed and
     * binds as null.
     */
    @POST
    @Path("{collection}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    void createSignals(@PathParam("collection") String collectionId,
                       @QueryParam("pipeline") String pipelineId,
                       @QueryParam("commit") boolean commit,
                       @QueryParam("async") Boolean async,
                       List<Event> signals) throws RESTError;

    /**
     * Creates the signals and aggregated signals collections of a collection.
     */
    @POST
    @Path("create/{collection}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    CollectionNames createSignalsCollections(@PathParam("collection") String collectionId, Map<String, Object> params) throws RESTError;

    /**
     * The collections holding a collection's signals and their aggregations.
     */
    class CollectionNames {
        private final String collection;
        private final String signalsCollection;
        private final String signalsAggrCollection;

        /**
         * Jackson builds this immutable object through the constructor, matching each JSON
         * property by name; a missing property becomes null.
         */
        @JsonCreator
        public CollectionNames(@JsonProperty("collection") String collection,
                               @JsonProperty("signalsCollection") String signalsCollection,
                               @JsonProperty("signalsAggrCollection") String signalsAggrCollection) {
            this.collection = collection;
            this.signalsCollection = signalsCollection;
            this.signalsAggrCollection = signalsAggrCollection;
        }

        public String getCollection() {
            return collection;
        }

        public String getSignalsCollection() {
            return signalsCollection;
        }

        public String getSignalsAggrCollection() {
            return signalsAggrCollection;
        }
    }
}
