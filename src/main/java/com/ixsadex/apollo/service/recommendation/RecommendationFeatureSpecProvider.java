package com.ixsadex.apollo.service.recommendation;

import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.FeatureStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class RecommendationFeatureSpecProvider {
  private static final Logger LOG = LoggerFactory.getLogger(RecommendationFeatureSpecProvider.class);

  public static final String NAME = "recommendations";

  /**
   * Registers the default spec as a side effect of construction, once per injector since the class
   * is bound as a singleton. NAME holds the same string as RecommendationConfig.FEATURE_NAME.
   */
  @Inject
  public RecommendationFeatureSpecProvider(FeatureStore store) throws Exception {
    CallParams callback = new CallParams();
    callback.uri = "service://recommend/_changed";
    callback.method = CallMethod.POST;

    // default settings of the feature
    Map<String,Object> defaults = new HashMap<String,Object>();
    // Item-based recommendations are on by default; the query-based ones are off.
    defaults.put("itemsForItem", true);
    defaults.put("itemsForUser", true);
    defaults.put("queriesForQuery",false);
    defaults.put("itemsForQuery", false);
    defaults.put("idField", "id");

    FeatureSpec spec = new FeatureSpec(NAME,defaults);
    spec.callback = callback;
    LOG.info("Registering feature: {}", spec);
    store.putDefaultFeature(spec);
  }


}
