/*
 * Reads the recommendation settings from dynamic configuration: the Solr collection, the allowed
 * types, the rollup field and rollup weight field names, and extra Solr query parameters stored
 * under a shared key prefix. The dynamic properties and the prefix subset are created in init
 * after injection, so the getters that use them only work once init has run. getSolrParams builds
 * a fresh parameter set on every call. It walks the subset's keys and feeds each split value
 * through setMultiValues, which joins sort values into one comma-separated value and keeps every
 * other key multi-valued.
 */
package com.ixsadex.apollo.service.recommendation;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicStringListProperty;
import com.netflix.config.DynamicStringProperty;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
/**
 * To set a different default field name to rollup docs, set
 * the following:
 * com.ixsadex.apollo.service.recommend.rollup.field=doc_id_s
 *
 * The name of the _weight_ field can be changed if its different from "weight_d"
 * add the following to control which Solr field name contains the document's weight:
 * com.ixsadex.apollo.service.recommend.rollup.weight.field=weight_d
 *
 * To add more Solr query parameters, just add <name=value> pairs as:
 * com.ixsadex.apollo.service.recommend.solr.query.<name>=<value>
 * e.g. add sorting by creation_date:
 * com.ixsadex.apollo.service.recommend.solr.query.sort=creation_date desc
 */
public class RecommendationConfig extends ConfigurationComponent {
  private static final Logger LOG = LoggerFactory.getLogger(RecommendationConfig.class);
  public static final String ALLOWED_TYPES =
      "com.ixsadex.apollo.service.recommend.allowed.types";
  public static final String SOLR_COLLECTION =
      "com.ixsadex.apollo.service.recommend.solr.collection";
  public static final String SOLR_QUERY_PREFIX =
      "com.ixsadex.apollo.service.recommend.solr.query";
  public static final String ROLLUP_FIELD_NAME =
      "com.ixsadex.apollo.service.recommend.rollup.field";
  public static final String ROLLUP_WEIGHT_FIELD_NAME =
      "com.ixsadex.apollo.service.recommend.rollup.weight.field";
  public static final String FEATURE_NAME = "recommendations";

  /**
   * Falls back to collection1 unless the configuration supplies a value under SOLR_COLLECTION;
   * getSolrCollection reads it through the supplier on every call.
   */
  @Configuration(SOLR_COLLECTION)
  Supplier<String> collection = Suppliers.ofInstance("collection1");

  DynamicStringListProperty allowedTypesProp;
  org.apache.commons.configuration.Configuration config;

  DynamicStringProperty rollupFieldName;
  DynamicStringProperty rollupWeightFieldName;

  @Inject
  public RecommendationConfig(ZooKeeperConfigurationComponent curatorComponent, MetricRegistry metricRegistry) {
    super(curatorComponent, metricRegistry);
  }

  /**
   * Runs after construction, and until then the property fields and config are null. The defaults
   * doc_id_s and weight_d apply when no property is set, and the allowed types default to an empty
   * list.
   */
  @PostConstruct
  public void init() {
    rollupFieldName = new DynamicStringProperty(ROLLUP_FIELD_NAME, "doc_id_s");
    rollupWeightFieldName = new DynamicStringProperty(ROLLUP_WEIGHT_FIELD_NAME, "weight_d");
    allowedTypesProp = new DynamicStringListProperty(ALLOWED_TYPES, new ArrayList<String>());
    // Taking the subset strips the prefix from each key, so
    // com.ixsadex.apollo.service.recommend.solr.query.sort arrives here as sort, which is then
    // used directly as the Solr parameter name.
    config =
        ConfigurationManager.getConfigInstance().subset(SOLR_QUERY_PREFIX);
  }

  public List<String> getAllowedTypes() {
    return allowedTypesProp.get();
  }

  public DynamicStringProperty getRollupFieldName() {
    return rollupFieldName;
  }

  public DynamicStringProperty getRollupWeightFieldName() {
    return rollupWeightFieldName;
  }

  public String getSolrCollection() {
    return collection.get();
  }

  public ModifiableSolrParams getSolrParams() {
    return iterateKeys();
  }

  /**
   * Builds a new parameter set on each call, so a caller can add to the result without affecting
   * what later calls return; each value is passed through split before being applied.
   */
  public ModifiableSolrParams iterateKeys() {
    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    Iterator<String> configFields = config.getKeys();
    while (configFields.hasNext()) {
      String key = configFields.next();
      List<String> queryParams = split(config.getString(key));
      setMultiValues(solrParams, key, queryParams);
    }
    return solrParams;
  }

  /**
   * Does nothing for a null or empty list, and skips values whose string form is empty. Sort
   * values are merged into one comma-separated value appended after any sort already present, so
   * entries creation_date desc then score desc end up as creation_date desc,score desc. Every
   * other key gets one added value per entry.
   */
  public static void setMultiValues(ModifiableSolrParams solrParams, String key,
      List<String> multiValues) {
    if (multiValues != null && !multiValues.isEmpty()) {
      for (Object v : multiValues) {
        String value = v.toString();
        if (value != null && !value.isEmpty()) {
          if (key.equals("sort")) {
            // when updating sort, we must decorate it with commas
            String prevValue = solrParams.get(key);
            if (prevValue == null) {
              LOG.debug("Setting "+key+" to value "+value);
              solrParams.set(key, value);
            } else {
              String newValue = prevValue + ',' + value;
              LOG.debug("Setting "+key+" to value "+newValue);
              solrParams.set(key, newValue);
            }
          } else {
            LOG.debug("Setting "+key+" to value "+value);
            solrParams.add(key, value);
          }
        }
      }
    }
  }
}
