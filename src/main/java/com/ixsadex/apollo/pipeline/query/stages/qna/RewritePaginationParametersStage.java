/*
 * Widens the Solr fetch so that later stages see a larger candidate set, then restores the
 * caller's page at the end of the pipeline. process records the original start and rows, which
 * default to 0 and 10. It rewrites the request to start 0, with rows taken from the config or from
 * the rowsFromSolrToRerank request parameter. It then replaces the shared responseTransformer with
 * a wrapper that runs the previous one first and then calls paginate. paginate cuts the requested
 * window out of the full document list and puts the original start and rows back into the response
 * header.
 */
package com.ixsadex.apollo.pipeline.query.stages.qna;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.qna.RewritePaginationParametersStageConfig;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Rewrites the user issued pagination parameters so that the upstream stages fetch more rows from solr,
 * and re-applies the original pagination to the response.
 */
@AutoDiscover(type="fusion-reranking")
public class RewritePaginationParametersStage extends QueryStage<RewritePaginationParametersStageConfig> {

    /**
     * Request parameter that, when present, overrides the configured number of rows to fetch.
     */
    public static final String ROWS_FROM_SOLR_TO_RERANK_PARAM = "rowsFromSolrToRerank";
    private final LicenseManager licenseManager;

    @Inject
    public RewritePaginationParametersStage(@Assisted StageAssistFactoryParams params,
                                            final LicenseManager licenseManager) {
        super(params);
        this.licenseManager = licenseManager;
    }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
        if (!licenseManager.isCapable("fusion.ai.qa")) {
            throw new UnsupportedOperationException("Required licensed capability not found: fusion.ai.qa");
        }
        // These are read before the rewrite below overwrites them. A missing or non-numeric value
        // falls back to the default.
        final int originalStart = getParamAsInteger(message.request, "start", 0);
        final int originalRows = getParamAsInteger(message.request, "rows", 10);
        final int rowsFromSolr = getRowsFromSolr(message);

        // E.g. start 20 and rows 10 with 500 configured becomes start 0 and rows 500, so positions
        // 20 to 29 of the reordered list can be taken later.
        message.request.putSingleParam("rows", String.valueOf(rowsFromSolr));
        message.request.putSingleParam("start", "0");

        // pagination belongs at the end of the pipeline
        final Function<QueryRequestAndResponse, QueryRequestAndResponse> transformer =
            (Function<QueryRequestAndResponse, QueryRequestAndResponse>) context.getProperty("responseTransformer", Function.class);
        // The previous transformer is captured before being replaced, so transformers compose: the
        // earlier one runs first, and pagination is applied to its output.
        context.setShared("responseTransformer", new Function<QueryRequestAndResponse, QueryRequestAndResponse>() {
            @Nullable
            @Override
            public QueryRequestAndResponse apply(@Nullable QueryRequestAndResponse input) {
                if (transformer != null) {
                    input = transformer.apply(input);
                }

                // A null produced by the earlier transformer, or a null input, is passed on
                // without paginating.
                if (input == null) {
                    return null;
                }

                if (input.response.isPresent()) {
                    // originalStart and originalRows are captured per call to process, so each
                    // request is paginated by its own values.
                    paginate(input, originalStart, originalRows);
                }

                return input;
            }
        });

        return message;
    }


    private Integer getRowsFromSolr(QueryRequestAndResponse message) {
        Integer rowsFromSolr = getConfiguration().getRowsFromSolrToRerank();
        // The override is parsed directly, so a non-numeric value throws NumberFormatException out
        // of process.
        if (message.request.hasParam(ROWS_FROM_SOLR_TO_RERANK_PARAM)) {
            rowsFromSolr = Integer.parseInt(message.request.getFirstParam(ROWS_FROM_SOLR_TO_RERANK_PARAM));
        }
        return rowsFromSolr;
    }

    void paginate(QueryRequestAndResponse input, final int originalStart, final int originalRows) {
        AbstractResponse innerResponse = input.response.get().getInnerResponse();
        List<ResponseDocument> documents = innerResponse.getDocuments();
        List<ResponseDocument> paginatedDocuments = Lists.newArrayList();
        try {
            // Example: start 20 and rows 10 over 25 documents gives subList(20, 25), which is five
            // documents. Start 30 gives subList(30, 25), which throws and leaves the empty list.
            final int endOffset = Math.min(originalStart + originalRows, documents.size());
            paginatedDocuments = documents.subList(originalStart, endOffset);
        } catch (IndexOutOfBoundsException | IllegalArgumentException oob) {
            // out-of-range pages yield an empty result
        }

        innerResponse.updateDocuments(paginatedDocuments);
        final Map<String, Object> responseHeaderParams = innerResponse.getResponseHeaderParams();
        // replace only changes keys already in the header, so absent start or rows keys are not
        // added.
        responseHeaderParams.replace("start", originalStart);
        responseHeaderParams.replace("rows", originalRows);
        innerResponse.updateResponseHeaderParams(responseHeaderParams);
        // The response's own start is set as well, alongside the header params.
        innerResponse.setStart((long) originalStart);
    }

    /**
     * Any failure, including a missing parameter, yields the default value.
     */
    private int getParamAsInteger(Request request, String paramName, int defaultValue) {
        int ret;
        try {
            ret = Integer.parseInt(request.getFirstParam(paramName));
        } catch (Exception exc) {
            ret = defaultValue;
        }
        return ret;
    }

}
