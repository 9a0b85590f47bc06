/*
 * Registers Spark SQL aggregation job configurations for a collection, creating each one only when
 * the Spark service returns none for its id. Each public factory method picks a job id from
 * SignalClientResource, builds SQL through SQLHelper, writes user-facing notes, and delegates to
 * getOrCreateSQLAggregationJob. That shared method looks the id up first. If nothing is found, it
 * adds signal-type weight and hidden parameters, creates a SQLTemplateJobConfig that reads the
 * signals collection and writes to its "_aggr" companion, then reads the stored config back. REST
 * failures are logged rather than thrown, so callers get null when nothing could be fetched or
 * created.
 */
package com.ixsadex.apollo.service.aggregation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.SQLTemplateJobConfig;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.SignalClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class DefaultClickAggregationRegistrar {
  private final static Logger log = LoggerFactory.getLogger(DefaultClickAggregationRegistrar.class);

  @WhenReady
  public void init(SparkClientResource sparkClientResource, CollectionClientResource collectionClientResource)
  throws RESTError {

  }

  /**
   * Either returns the existing config for aggJobId or creates one and returns it as reread from
   * the service. A null return means a lookup or create call failed with a RESTError.
   */
  public static SparkJobConfig getOrCreateSQLAggregationJob(SparkClientResource sparkClientResource,
      String collectionId,
      String signalsCollectionId,
      String aggJobId,
      String sql,
      String rollupSql,
      String shortJobDescription,
      List<KeyValue> initialParameters,
      String notes) {

    log.info("Looking for previous aggregation config for job \"{}\" with id: {}", shortJobDescription, aggJobId);

    // This stays null unless a lookup succeeds, and that null is what sends control into the
    // creation branch.
    SparkJobConfig aggJobConfig = null;
    try {
      aggJobConfig = sparkClientResource.getConfiguration(aggJobId);
    } catch (RESTError restError) {
      // A 404 means no such job exists yet, so it is passed over silently. Any other status is
      // logged, and creation is still attempted because aggJobConfig is still null.
      if (restError.getHttpStatus() != 404) {
        log.error("Failed to check if " + shortJobDescription + " aggregation job '" +
            aggJobId + "' exists due to: " + restError);
      }
    }

    // An existing config is returned unchanged, so changes to the SQL or notes passed here never
    // overwrite a job that is already stored.
    if (aggJobConfig != null) {
      log.debug("Aggregation job '{}' already exists.", aggJobId);
      return aggJobConfig;
    }

    log.debug("Created SQL for {} {} aggregation job: {}",
        new Object[]{signalsCollectionId, shortJobDescription, sql});

    try {
      // The list is a fresh copy, so the weight entry added below never changes the caller's list.
      // This matters because callers pass immutable lists such as Collections.emptyList() or
      // singletonList, which would reject add().
      List<KeyValue> parameters = new LinkedList<>();
      if (initialParameters != null)
        parameters.addAll(initialParameters);

      // Only the user query history job gets SQLHelper.typeWeightStrQuery(). Every other job id
      // gets typeWeightStr(). Both are stored under the same "signalTypeWeights" key.
      if (aggJobId.equals(SignalClientResource.getUserQueryHistorySparkJobId(collectionId))) {
        parameters.add(new KeyValue("signalTypeWeights", SQLHelper.typeWeightStrQuery()));
      } else {
        parameters.add(new KeyValue("signalTypeWeights", SQLHelper.typeWeightStr()));
      }

      // The pattern matches each name:weight pair followed by a comma or the end of the string and
      // replaces it with the quoted name plus that separator. Read as a global substitution,
      // "click:1.0,cart:5" becomes "'click','cart'", so signalTypes yields only the type names
      // from the weights.
      String regex = "_regex/signalTypeWeights/([\\w\\-\\.]*):([\\d\\.\\-]*)(,|$)/'$1'$3/g";

      // The hidden list holds signalTypes, which is derived from signalTypeWeights, plus the
      // click-only entry below. It is passed in its own constructor slot, separate from the
      // visible parameters.
      List<KeyValue> hiddenParameters = new LinkedList<>();
      hiddenParameters.add(new KeyValue("signalTypes", regex));

      // Add this for click aggregation only
      if (aggJobId.endsWith("_click_signals_aggregation")) {
        // The suffix test on the id means any job whose id ends with "_click_signals_aggregation"
        // gets this entry, not only the default click job.
        hiddenParameters.add(new KeyValue("optimizeOutput", "4"));
      }

      // The source is signalsCollectionId and the target is that id plus "_aggr", so "sigs" writes
      // to "sigs_aggr". The remaining null and boolean arguments are positional and keep the order
      // of the SQLTemplateJobConfig constructor.
      SQLTemplateJobConfig jobConfig = new SQLTemplateJobConfig(aggJobId,
          signalsCollectionId,
          signalsCollectionId + "_aggr",
          sql,
          rollupSql,
          parameters,
          null,
          null,
          false,
          true,
          true,
          null,
          hiddenParameters,
          true,
          notes,
          null);

      sparkClientResource.createConfiguration(jobConfig);

      // The config is read back after creation so the caller gets the service's stored form. If
      // this read throws, the catch below leaves aggJobConfig null.
      aggJobConfig = sparkClientResource.getConfiguration(aggJobId);
      String configJson = null;
      // A failed JSON serialization only degrades the log text to toString(). It does not count as
      // a failed creation.
      try {
        ObjectMapper json = new ObjectMapper();
        configJson = json.writeValueAsString(aggJobConfig);
      } catch (IOException e) {
        log.warn("Failed to serialize SparkJobConfig to JSON due to: " + e);
        configJson = aggJobConfig.toString();
      }

      // The full JSON config is logged only at debug level. Info level logs just the job id.
      if (log.isDebugEnabled()) {
        log.debug("Successfully created new SQL template aggregation job " + aggJobConfig.getId() + " with config: " + configJson);
      } else {
        log.info("Successfully created new SQL template aggregation job " + aggJobConfig.getId());
      }

    } catch (RESTError restError) {
      // One catch covers both the create call and the readback, and the full RESTError is passed
      // to the logger.
      log.error("Failed to create " + shortJobDescription + " aggregation job due to: " + restError, restError);
    }

    // Reached after a successful create or after a caught RESTError. In the second case the value
    // is whatever the last successful lookup assigned, which is null when no lookup succeeded.
    return aggJobConfig;
  }


  // key by query id + doc id, collect weight
  public static SparkJobConfig getOrCreateDefaultAggregatorJobForCollection(SparkClientResource sparkClientResource,
                                                                            String collectionId,
                                                                            String signalsCollectionId) {
    String notes = "Computes an aggregated weight for each query / item combination found in the signals collection. " +
        "The weight for each group is computed using an exponential time-decay on signal count (30 day half-life) " +
        "and a weighted sum based on the signal type. Use the 'signalTypeWeights' parameter to set the correct " +
        "signal types and weights for your dataset. The results of this job can be used to boost documents at " +
        "query time using the boosting stage.";

    // This is the only factory method that passes rollup SQL. The rollup SQL targets
    // signalsCollectionId + "_aggr", the same collection the created job writes to.
    return getOrCreateSQLAggregationJob(
        sparkClientResource,
        collectionId,
        signalsCollectionId,
        SignalClientResource.getClickSignalsSparkJobId(collectionId),
        SQLHelper.buildClickAggregationSQL(),
        SQLHelper.buildClickAggregationRollupSQL(signalsCollectionId + "_aggr"),
        "default signal",
        Collections.emptyList(),
        notes);
  }

  // key by user id + item id, collect weight
  public static SparkJobConfig getOrCreateDefaultUserItemPreferencesJobForCollection(SparkClientResource sparkClientResource,
                                                                                     String collectionId,
                                                                                     String signalsCollectionId) {

    String notes = "Computes an aggregated weight for each user / item combination found in the signals collection. " +
        "The weight for each group is computed using an exponential time-decay on signal count (30 day half-life) " +
        "and a weighted sum based on the signal type. Use the 'signalTypeWeights' parameter to set the correct " +
        "signal types and weights for your dataset. The results of this job can be used as input to the ALS recommendation job.";

    // "${inputCollection}" is passed as literal text for the job to substitute later, so the SQL
    // does not hard-code the signals collection name. No rollup SQL is given.
    return getOrCreateSQLAggregationJob(
        sparkClientResource,
        collectionId,
        signalsCollectionId,
        SignalClientResource.getUserItemPreferencesSparkJobId(collectionId),
        SQLHelper.buildUserItemPreferencesSQL("${inputCollection}"),
        null,
        "user/item preferences",
        Collections.emptyList(),
        notes);
  }


  // key by user-id + query, collect weight
  public static SparkJobConfig getOrCreateDefaultUserQueryHistorySparkJobIdJobForCollection(SparkClientResource sparkClientResource,
                                                                                            String collectionId,
                                                                                            String signalsCollectionId) {

    String notes = "Computes an aggregated weight for each user / query combination found in the signals collection. " +
        "The weight for each group is computed using an exponential time-decay on signal count (30 day half-life) " +
        "and a weighted sum based on the signal type. Use the 'signalTypeWeights' parameter to set the correct " +
        "signal types and weights for your dataset. The results of this job can be used to boost queries for a " +
        "user based on their past queries.";

    return getOrCreateSQLAggregationJob(
        sparkClientResource,
        collectionId,
        signalsCollectionId,
        SignalClientResource.getUserQueryHistorySparkJobId(collectionId),
        SQLHelper.buildUserQueryAggregationSQL("${inputCollection}"),
        null,
        "user-history",
        Collections.emptyList(),
        notes);
  }

  public static SparkJobConfig getOrCreateUserUnknownMetadataColumnAggregationSparkJobIdJobForCollection(SparkClientResource sparkClientResource,
                                                                                                         String collectionId,
                                                                                                         String signalsCollectionId,
                                                                                                         String metadataColumn) {

    // The SQL is built against this placeholder rather than the concrete column. The column stays
    // editable through the primaryCollectionMetadataField parameter below, but the job id still
    // embeds metadataColumn.
    String metadataColumnParam = "${primaryCollectionMetadataField}";
    // This supplies the initial value for the placeholder. getOrCreateSQLAggregationJob copies it
    // into its own list before adding signalTypeWeights.
    List<KeyValue> initialParameters = Collections.singletonList(new KeyValue("primaryCollectionMetadataField", metadataColumn));
    String notes = "Computes an aggregated weight for each user / item metadata combination, e.g. " + metadataColumn +
        ", found in the signals collection. The weight for each group is computed using an exponential time-decay on " +
        "signal count (30 day half-life) and a weighted sum based on the signal type. Use the 'signalTypeWeights' " +
        "parameter to set the correct signal types and weights for your dataset. Use the 'primaryCollectionMetadataField' " +
        "parameter to set the name of a field from the primary collection to join into the results. The results " +
        "of this job can be used to boost queries based on user preferences.";

    return getOrCreateSQLAggregationJob(
        sparkClientResource,
        collectionId,
        signalsCollectionId,
        SignalClientResource.getUserMetadataColumnAggregationSparkJobId(collectionId, metadataColumn),
        SQLHelper.buildUserMetadataColumnAggregationSQL(collectionId, metadataColumnParam),
        null,
        "user-metadata",
        initialParameters,
        notes);
  }

  public static SparkJobConfig getOrCreateQueryUnknownMetadataColumnAggregationSparkJobIdJobForCollection(
      SparkClientResource sparkClientResource,
      String collectionId,
      String signalsCollectionId,
      String metadataColumn) {

    // This uses the same placeholder-plus-parameter pairing as the user metadata job, but with the
    // query metadata job id and SQL builder.
    String metadataColumnParam = "${primaryCollectionMetadataField}";
    List<KeyValue> initialParameters = Collections.singletonList(new KeyValue("primaryCollectionMetadataField", metadataColumn));
    String notes = "Computes an aggregated weight for each query / item metadata combination, e.g. " + metadataColumn +
        ", found in the signals collection. The weight for each group is computed using an exponential time-decay on " +
        "signal count (30 day half-life) and a weighted sum based on the signal type. Use the 'signalTypeWeights' " +
        "parameter to set the correct signal types and weights for your dataset. Use the 'primaryCollectionMetadataField' " +
        "parameter to set the name of a field from the primary collection to join into the results.";

    return getOrCreateSQLAggregationJob(
        sparkClientResource,
        collectionId,
        signalsCollectionId,
        SignalClientResource.getQueryMetadataColumnAggregationSparkJobId(collectionId, metadataColumn),
        SQLHelper.buildQueryMetadataColumnAggregationSQL(collectionId, metadataColumnParam),
        null,
        "query metadata",
        initialParameters,
        notes);
  }

}
