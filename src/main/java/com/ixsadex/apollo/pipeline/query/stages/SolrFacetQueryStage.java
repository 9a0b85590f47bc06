/*
 * Adds Solr field faceting to the query: process turns faceting on and, for each configured field,
 * addFacetParametersToRequest appends a facet.field value plus per-field f.<field>.facet.* options
 * for every setting that is configured. The helper is public and static, taking any Request and a
 * single field config.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.FacetStageConfig;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

@AutoDiscover(type = "facet")
public class SolrFacetQueryStage extends QueryStage<FacetStageConfig> {

    @Inject
    public SolrFacetQueryStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    /**
     * All parameters are added rather than put, so two configs for the same field give two
     * facet.field values and repeated per-field options.
     */
    public static void addFacetParametersToRequest(Request req, FacetStageConfig.FacetFieldConfig fieldConfig) {
        // the facet.field value keeps any inline params; per-field options are keyed by the bare field name
        req.addParam("facet.field", fieldConfig.getField());
        String facetField = fieldConfig.getFieldWithoutParams();
        String facetPrefix = fieldConfig.getPrefix();
        // A blank prefix is skipped, and a non-blank one is trimmed before sending.
        if (StringUtils.isNotBlank(facetPrefix))
            req.addParam("f." + facetField + ".facet.prefix", facetPrefix.trim());

        if (fieldConfig.getSort() != null)
            req.addParam("f." + facetField + ".facet.sort", fieldConfig.getSort());

        // Non-string options go out through toString, e.g. limit 10 on a field whose bare name is
        // category becomes f.category.facet.limit=10; each option is omitted when null.
        if (fieldConfig.getLimit() != null)
            req.addParam("f." + facetField + ".facet.limit", fieldConfig.getLimit().toString());

        if (fieldConfig.getOffset() != null)
            req.addParam("f." + facetField + ".facet.offset", fieldConfig.getOffset().toString());

        if (fieldConfig.getMinCount() != null)
            req.addParam("f." + facetField + ".facet.mincount", fieldConfig.getMinCount().toString());

        if (fieldConfig.getMissing() != null)
            req.addParam("f." + facetField + ".facet.missing", fieldConfig.getMissing().toString());

        if (fieldConfig.getMethod() != null)
            req.addParam("f." + facetField + ".facet.method", fieldConfig.getMethod());

        if (fieldConfig.getEnumCacheMinDf() != null)
            req.addParam("f." + facetField + ".facet.enum.cache.minDf", fieldConfig.getEnumCacheMinDf().toString());

        if (fieldConfig.getThreads() != null)
            req.addParam("f." + facetField + ".facet.threads", fieldConfig.getThreads().toString());
    }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
        // facet=true is set even when no fields are configured.
        message.request.putSingleParam("facet", "true");

        // Fields are added in configured order, one call per field config.
        for (FacetStageConfig.FacetFieldConfig fieldConfig : getConfiguration().getFieldFacets()) {
            addFacetParametersToRequest(message.request, fieldConfig);
        }

        return message;
    }
}
