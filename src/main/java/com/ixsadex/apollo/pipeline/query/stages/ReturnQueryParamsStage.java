/*
 * Pipeline stage that echoes the request's parameters back in the response under the key
 * "query-params". If an earlier stage already produced a response, the parameter map is appended
 * to its inner response and the same message is returned. Otherwise a new JSON response is built
 * from an empty object to hold the parameters.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.ReturnQueryParamsStageConfig;
import com.ixsadex.apollo.solr.response.JSONResponse;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.internal.util.collection.ImmutableMultivaluedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage to return the list of params received in the request, under the response key "query-params".
 */
@AutoDiscover(type = "return-queryparams")
public class ReturnQueryParamsStage extends QueryStage<ReturnQueryParamsStageConfig> {
    private final Logger LOG = LoggerFactory.getLogger(ReturnQueryParamsStage.class);
    private final String RETURN_QP_NAME = "query-params";

    @Inject
    public ReturnQueryParamsStage(final @Assisted StageAssistFactoryParams params) {
        super(params);
    }


    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {

        // Holds every value of every parameter, so multi-valued parameters are echoed in full.
        MultivaluedMap<String, String> params = message.request.getParams();

        if (message.response.isPresent()) {
            Response response = message.response.get();
            response.getInnerResponse().appendMultiMap(RETURN_QP_NAME, params);
            return message;
        }

        // With no earlier response, "{}" starts a body whose only content is the echoed parameter
        // map.
        String emptyJSONString = "{}";
        JSONResponse json = JSONResponse.create(emptyJSONString);
        json.appendMultiMap(RETURN_QP_NAME, params);
        // The new response is paired with an empty immutable multivalued map, and the message's
        // totalTime carries over unchanged.
        return message.withResponse(new ImmutableMultivaluedMap<>(new MultivaluedHashMap<>()), json, message.totalTime);
    }
}
