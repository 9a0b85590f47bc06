/*
 * Turns stage configuration into Solr edismax parameters on the outgoing request, then passes the
 * same message on. defType and mm are written with putSingleParam, rows, start and sort with
 * putSingleParamIfAbsent, and qf and fl with addParam, so each configured query field or return
 * field contributes its own value.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.SearchFieldsConfig;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@AutoDiscover(type = "search-fields")
public class SearchFieldsStage extends QueryStage<SearchFieldsConfig> {

    @Inject
    public SearchFieldsStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
        // for search-fields stage, defType must be edismax
        message.request.putSingleParam("defType", "edismax");
        // Each of rows, start and sort is skipped entirely when its configured value is null;
        // otherwise its toString form is sent.
        if (getConfiguration().getRows() != null) {
            message.request.putSingleParamIfAbsent("rows", getConfiguration().getRows().toString());
        }
        if (getConfiguration().getStart() != null) {
            message.request.putSingleParamIfAbsent("start", getConfiguration().getStart().toString());
        }
        if (getConfiguration().getSort() != null) {
            message.request.putSingleParamIfAbsent("sort", getConfiguration().getSort().toString());
        }
        for (SearchFieldsConfig.FieldAndBoost queryField : getConfiguration().getQueryFields()) {
            // A boost is joined to the field with a caret, so field title with boost 2 becomes
            // title^2 in the boost's own string form; without a boost the bare field name is sent.
            if (queryField.getBoost() != null) {
                message.request.addParam("qf", queryField.field + "^" + queryField.getBoost());
            } else {
                message.request.addParam("qf", queryField.field);
            }
        }
        for (String returnField : getConfiguration().getReturnFields()) {
            message.request.addParam("fl", returnField);
        }
        // A null, empty or whitespace-only minimum match leaves mm untouched.
        if (!StringUtils.isBlank(getConfiguration().getMinimumMatch())) {
            message.request.putSingleParam("mm", getConfiguration().getMinimumMatch());
        }

        return message;
    }
}
