/*
 * Registers a default feature named partitionByTime with the feature store as a side effect of
 * construction, so it is in place once the injector builds this singleton. The feature carries a
 * POST callback to a collection-scoped partitions change URI.
 */
package com.ixsadex.apollo.service.collection;

import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.FeatureStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class PartitionByTimeFeatureSpecProvider {
  private static final Logger LOG = LoggerFactory.getLogger(PartitionByTimeFeatureSpecProvider.class);

  @Inject
  public PartitionByTimeFeatureSpecProvider(FeatureStore store) throws Exception {
    CallParams callback = new CallParams();
    // The {collection} placeholder is left unexpanded here.
    callback.uri = "service://collections/{collection}/partitions/_changed";
    callback.method = CallMethod.POST;

    FeatureSpec spec = new FeatureSpec("partitionByTime");
    spec.callback = callback;

    LOG.info("Registering feature: {}", spec);
    // An exception from the store escapes the constructor and fails injection.
    store.putDefaultFeature(spec);
  }



}
