/*
 * Stage that runs the query pipeline named in its configuration with the current request and
 * context, and returns that pipeline's result as its own. runPipeline is public and static and
 * takes the pipeline manager as an argument, so it can run without a stage instance. The target
 * pipeline shares the caller's Context, headers and authorization context.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryPipelineManager;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.RunQueryPipelineStageConfig;
import com.ixsadex.apollo.resources.QueryPipelineResource;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs another query pipeline
 */
@AutoDiscover(type = "run-query-pipeline")
public class RunQueryPipelineStage extends QueryStage<RunQueryPipelineStageConfig> {
    private static final Logger LOG = LoggerFactory.getLogger(RunQueryPipelineStage.class);

    /**
     * Passed to runQueryPipeline to find and run the target pipeline.
     */
    private final QueryPipelineManager qpManager;

    @Inject
    public RunQueryPipelineStage(final @Assisted StageAssistFactoryParams params, final QueryPipelineManager qpManager) {
        super(params);
        this.qpManager = qpManager;
    }

    @Override
    public QueryRequestAndResponse process(final QueryRequestAndResponse message, final Context context)
            throws Exception {
        RunQueryPipelineStageConfig conf = getConfiguration();
        return runPipeline(message, context, qpManager, conf.getPipelineToRun(),
                conf.getCollection(), conf.getSolrHandler());
    }

    /**
     * Wraps the request parameters in RequestParams and sets lw.pipelineId to the target pipeline.
     * An empty handler or collection is filled from the context. The target pipeline runs with the
     * caller's Context, and afterwards lw.pipelineId on the returned request is reset to the
     * caller's pipelineId.
     */
    public static QueryRequestAndResponse runPipeline(QueryRequestAndResponse message, Context context,
                                                      QueryPipelineManager qpManager, String pipelineId,
                                                      String collection, String requestHandler) throws Exception {
        AuthorizationContext authorizationContext = context.get("authorizationContext");

        RequestParams requestParams = new RequestParams(message.request.getParams());
        requestParams.putSingle("lw.pipelineId", pipelineId);

        // An empty configured handler falls back to the context's "requestHandler"; collection
        // falls back the same way to "collection".
        if (StringUtils.isEmpty(requestHandler)) {
            requestHandler = context.getString("requestHandler");
        }
        if (StringUtils.isEmpty(collection)) {
            collection = context.getString("collection");
        }

        // Always runs as POST, whatever the original method was. Optional.of throws if collection
        // is still null after the fallback, so either the configuration or the context must supply
        // one.
        QueryRequestAndResponse response = QueryPipelineResource.runQueryPipeline(pipelineId,
                qpManager, Optional.of(collection), requestHandler, requestParams,
                message.request.getHeaders(), "POST", authorizationContext, null, null, context);

        // restore the calling pipeline's id on the request
        response.request.putSingleParam("lw.pipelineId", context.getString("pipelineId"));

        return response;
    }

}
