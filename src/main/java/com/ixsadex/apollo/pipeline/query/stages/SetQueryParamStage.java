/*
 * Applies configured parameter edits to the request, each with its own policy: REPLACE sets a
 * single value, APPEND adds another value, DEFAULT sets one only when the key is absent, and
 * REMOVE drops the key. Values are first passed through renderTemplate with the message and
 * context.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;
import com.ixsadex.apollo.pipeline.query.config.SetParamStageConfig;

import javax.inject.Inject;

@AutoDiscover(type = "set-params")
public class SetQueryParamStage extends QueryStage<SetParamStageConfig> {

    @Inject
    public SetQueryParamStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    public Class getStageConfigClass() { return SetParamStageConfig.class; }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {

        // Order matters because each entry sees the request as earlier entries left it: REMOVE q
        // followed by APPEND q leaves only the appended value.
        for (ParamAndValue param : getConfiguration().getParams()) {
            switch (param.getPolicy()) {
                case REPLACE:
                    message.request.putSingleParam(param.getKey(), renderTemplate(param.getValue(), message, context));
                    break;
                case APPEND:
                    message.request.addParam(param.getKey(), renderTemplate(param.getValue(), message, context));
                    break;
                case DEFAULT:
                    if (!message.request.hasParam(param.getKey())) {
                        message.request.putSingleParam(param.getKey(), renderTemplate(param.getValue(), message, context));
                    }
                    break;
                // REMOVE never renders a template, so its configured value plays no part.
                case REMOVE:
                    message.request.removeParam(param.getKey());
                    break;
            }
        }

        return message;
    }
}
