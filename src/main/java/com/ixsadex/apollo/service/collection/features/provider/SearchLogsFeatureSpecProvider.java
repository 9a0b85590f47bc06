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
 * Registers the "searchLogs" collection feature: turning it on or off calls the search-logs
 * service's change callback, which creates or drops the collection's search-logs collection.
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
