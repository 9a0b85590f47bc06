/*
 * Hands an injected, string-keyed map of stage assist factories for QueryRequestAndResponse stages
 * to the generic AssistedStageFactory, which then serves as the factory for query pipeline stages.
 */
package com.ixsadex.apollo.pipeline.query;

import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageAssistFactory;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.AssistedStageFactory;

import java.util.Map;

import javax.inject.Inject;

public class AssistedQueryStageFactory extends AssistedStageFactory<QueryRequestAndResponse> {

    @Inject
    public AssistedQueryStageFactory(Map<String, StageAssistFactory<QueryRequestAndResponse, ? extends Stage<QueryRequestAndResponse, ? extends StageConfig>>> stringStageAssistFactoryMap) {
        super(stringStageAssistFactoryMap);
    }
}
