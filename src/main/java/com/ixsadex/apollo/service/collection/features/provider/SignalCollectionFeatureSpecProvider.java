/*
 * Registers a default "signals" feature in the injected FeatureStore when the injector builds this
 * singleton. The feature's callback is a POST to the signals service's change endpoint; any
 * exception from the store escapes the constructor and fails construction.
 */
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

@AutoBindSingleton
@Singleton
public class SignalCollectionFeatureSpecProvider {
    private static final Logger LOG = LoggerFactory.getLogger(SignalCollectionFeatureSpecProvider.class);

    @Inject
    public SignalCollectionFeatureSpecProvider(FeatureStore store) throws Exception {

        CallParams callback = new CallParams();
        callback.uri = "service://signals/_changed";
        callback.method = CallMethod.POST;
        FeatureSpec spec = new FeatureSpec("signals");
        spec.callback = callback;
        LOG.info("Registering feature: {}", spec);
        store.putDefaultFeature(spec);
    }
}
