package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.AdvancedBoostStageConfig;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query Stage that adds boosts, read from a context property, to the request parameters. The boost values are added
 * into the parameter specified in the stage configuration
 */
@AutoDiscover(type = "adv-boost")
public class AdvancedBoostStage extends QueryStage<AdvancedBoostStageConfig> {

    private static Logger LOG = LoggerFactory.getLogger(AdvancedBoostStage.class);

    @Inject
    public AdvancedBoostStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
        String key = getConfiguration().getKey();
        String qParser = getConfiguration().getBoostingMethod();
        String boostParam = getConfiguration().getBoostingParam();
        String fieldName = getConfiguration().getBoostFieldName();
        AdvancedBoostStageConfig.ScaleRange scaleRange = getConfiguration().getScaleRange();

        // Ensuring the 'key' is present inside the context
        if (!context.hasProperty(key))
            throw new IllegalStateException("Cannot find the key '" + key + "' inside context properties");

        // Retrieving the boost values from the context
        List<DocumentResult> boostValues = context.getProperty(getConfiguration().getKey(), new TypeLiteral<List<DocumentResult>>() {});

        if (boostValues == null)
            LOG.warn("The value of key '" + getConfiguration().getKey() + "' is null. No boosts will be added");
        else if (boostValues.size() == 0)
            LOG.warn("No boost values in the key '" + key + "'. No boosts will be added");
        else {
            // Adding boosting parameters in the Solr request
            QueryBooster booster = new QueryBooster();
            booster.addBoostsToRequest(message.request, qParser, boostParam, fieldName, scaleRange, boostValues, false);
        }
        return message;
    }
}
