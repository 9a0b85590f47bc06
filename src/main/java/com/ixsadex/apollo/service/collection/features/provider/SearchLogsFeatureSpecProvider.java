package com.ixsadex.apollo.service.collection.features.provider;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.FeatureStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the default "searchLogs" feature spec; the searchLogs service is told of each change
 * of the feature on a collection. Registration is a side effect of construction.
 */
@AutoBindSingleton
@Singleton
public class SearchLogsFeatureSpecProvider {
    private static final Logger LOG = LoggerFactory.getLogger(SearchLogsFeatureSpecProvider.class);

    @Inject
    public SearchLogsFeatureSpecProvider(FeatureStore store) throws Exception {

        CallParams callback = new CallParams();
        callback.uri = "service://searchLogs/_changed";
        callback.method = CallMethod.POST;
        FeatureSpec spec = new FeatureSpec("searchLogs");
        spec.callback = callback;
        LOG.info("Registering feature: {}", spec);
        store.putDefaultFeature(spec);
    }
}
