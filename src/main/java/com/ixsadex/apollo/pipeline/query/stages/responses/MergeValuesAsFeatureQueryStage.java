/*
 * Copies a per-document weight from the pipeline context into each response document's feature
 * map. An earlier step is expected to leave, under the configured context key, a map from
 * join-field value to weight. process looks up each document's join-field value in that map,
 * stores the weight under the configured feature name, and writes the document list back to the
 * response. Without a response the message is returned untouched.
 */
package com.ixsadex.apollo.pipeline.query.stages.responses;

import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.responses.MergeValuesAsFeatureQueryStageConfig;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "response-doc-weights-to-ltr-feature")
public class MergeValuesAsFeatureQueryStage extends QueryStage<MergeValuesAsFeatureQueryStageConfig> {
    private static Logger log = LoggerFactory.getLogger(MergeValuesAsFeatureQueryStage.class);

    @Inject
    public MergeValuesAsFeatureQueryStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    @Override
    public void init() {

    }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {

        if (!message.response.isPresent()) {
            return message;
        }

        AbstractResponse response = message.response.get().getInnerResponse();
        List<ResponseDocument> docs = response.getDocuments();

        // The context value is cast unchecked to a String-to-Double map. When the key is absent an
        // empty map is used, so every document then gets weight 0.0.
        Map<String,Double> docWeights = (Map<String, Double>) context.getOrDefault(getConfiguration().getContextKey(), Maps.newHashMap());
        String joinField = getConfiguration().getJoinField();
        String featureName = getConfiguration().getFeatureName();
        for (ResponseDocument doc : docs) {
            // A join value that is not a String makes this cast throw ClassCastException.
            String joinFieldValue = (String) doc.getField(joinField);

            // A document whose join value is not in the map gets 0.0 rather than no feature: for
            // example, value "b" with the map {a=0.7}.
            Double weight = docWeights.getOrDefault(joinFieldValue, 0.0);

            LinkedHashMap<String, Double> features = doc.getFeatures();
            features.put(featureName, weight);
            doc.setFeatures(features);
        }

        response.updateDocuments(docs);

        return message;
    }
}
