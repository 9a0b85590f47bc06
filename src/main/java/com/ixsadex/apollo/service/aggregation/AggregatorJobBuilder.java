package com.ixsadex.apollo.service.aggregation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.AggregatorJobConfig;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.partitioning.PartitionByTimeAssignmentStrategy;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.spark.catalog.SQLSupport;
import com.ixsadex.spark.job.SkippableJob;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.SparkPipelineWriter;
import com.ixsadex.spark.ml.recommenders.SolrCollection;
import com.ixsadex.spark.sql.SQLExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for the "aggregation" job type. It also implements SkippableJob, so a run can be skipped
 * when no source signals match.
 */
@Name("aggregation")
public class AggregatorJobBuilder implements SparkJobBuilder<AggregatorJobConfig>, SkippableJob<AggregatorJobConfig> {

    private static final Logger log = LoggerFactory.getLogger(AggregatorJobBuilder.class);

    /**
     * The deprecated keys are still honoured. When one is present in the configuration, it wins
     * over its fusion.* replacement and a warning is logged.
     */
    @Deprecated
    public static final String BUFFER_SIZE_KEY = "spark.pipeline.writer.size";

    @Deprecated
    public static final String SPARK_AGGREGATOR_SPLIT_SIZE = "spark.aggregator.maxSplitSize";

    @Deprecated
    public static final String SPARK_AGGREGATOR_SPLIT_FIELD = "spark.aggregator.splitFieldName";

    /**
     * Grouping fields used when an aggregation lists none.
     */
    private static final List<String> defaultFields = new ArrayList<>(Arrays.asList("doc_id", "query", "filters"));


    private final SearchClusterComponent searchClusterComponent;
    private final ServiceProviderCacheComponent serviceProviderCacheComponent;
    private final AggregatorFactory aggregatorFactory;
    private final AggregatorConfiguration configurationComponent;
    private final CollectionComponent collectionComponent;

    @Inject
    public AggregatorJobBuilder(SearchClusterComponent searchClusterComponent,
                                ServiceProviderCacheComponent serviceProviderCacheComponent,
                                AggregatorFactory aggregatorFactory, AggregatorConfiguration configurationComponent, CollectionComponent collectionComponent) {
        this.searchClusterComponent = searchClusterComponent;
        this.serviceProviderCacheComponent = serviceProviderCacheComponent;
        this.aggregatorFactory = aggregatorFactory;
        this.configurationComponent = configurationComponent;
        this.collectionComponent = collectionComponent;
    }

    /**
     * Null or empty becomes an empty list, so later code such as retrieveAggregatorImpl can call
     * size() without a null check. Callers must not add to the result.
     */
    private static List<String> retrieveTypes(List<String> types){
        if (types == null || types.isEmpty()){
            return Collections.emptyList();
        } else {
            return types;
        }
    }

    private static List<String> retrieveFields(List<String> fields){
        if (fields == null || fields.isEmpty()){
            return defaultFields;
        } else {
            return fields;
        }
    }

    /**
     * Fills defaults in place on the given aggregation type: empty signal types, a blank time
     * range becomes null, select query "*:*", default grouping fields, a random "aggr_norm_" id,
     * and aggregator "click". It must run before retrieveAggregatorImpl, which reads signalTypes.
     */
    public static void normalizeAggregationType(AggregationType aggregationType){
        aggregationType.signalTypes = retrieveTypes(aggregationType.signalTypes);
        // timerange
        if (aggregationType.timeRange == null || aggregationType.timeRange.trim().isEmpty()){
            aggregationType.timeRange = null;
        }

        if (aggregationType.selectQuery == null){
            aggregationType.selectQuery = "*:*";
        }

        // grouping fields
        aggregationType.groupingFields = retrieveFields(aggregationType.groupingFields);

        if (aggregationType.id == null){
            aggregationType.id = "aggr_norm_" + UUIDUtils.shortRandomId();
        }

        if (aggregationType.aggregator == null){
            aggregationType.aggregator = DEFAULT_AGGREGATOR_NAME;
        }
    }

    @Override
    public SparkJob<AggregatorJobConfig> buildSparkJob(String jobRunId, AggregatorJobConfig config) throws RESTError {
        AggregationType aggregationType = config.getAggregationType();
        normalizeAggregationType(aggregationType);
        // Aggregation time defaults to now, and reference time defaults to the aggregation time.
        // Both go into the param map as epoch-millisecond strings.
        long aggTime = config.getAggregationTime() != null ? config.getAggregationTime().getTime() : System.currentTimeMillis();
        aggregationType.getParamMap().put("aggregationTime", String.valueOf(aggTime));
        long refTime = config.getReferenceTime() != null ? config.getReferenceTime().getTime() : aggTime;
        aggregationType.getParamMap().put("referenceTime", String.valueOf(refTime));

        // An explicit "aggregator" parameter overrides the aggregator field. Passing rollup=false
        // selects the main aggregator rather than the rollup one.
        String customAggregator = aggregationType.getParameter("aggregator");
        String aggregatorName = retrieveAggregatorImpl(aggregatorFactory, aggregationType, customAggregator, false);
        String aggregationName = AggregationType.getAggregationName(aggregatorName, aggregationType);

        String inputCollectionName = config.getInputCollection();

        // A "catalog:" input is not a Solr collection, so the existence check and the partitioning
        // lookup are skipped for it.
        if (!inputCollectionName.startsWith("catalog:")) {
            try {
                Optional<Collection> inputCollection = this.collectionComponent.getCollection(inputCollectionName);
                if (!inputCollection.isPresent()) {
                    throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.NotExists, "Input collection '"
                            + inputCollectionName + "' does not exist");
                }
            } catch (ItemStoreException e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
            }
            // For time-partitioned collections, the partitioning feature is handed to the job as
            // JSON.
            DocumentAssignmentStrategy das = this.searchClusterComponent.getDocumentAssignmentStrategy(inputCollectionName);
            if(das!=null && das instanceof PartitionByTimeAssignmentStrategy){
                PartitionByTimeFeature feature=((PartitionByTimeAssignmentStrategy)das).getFeature();
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    config.setAdditionalProperty("partitionByTime",objectMapper.writeValueAsString(feature));
                } catch (IOException e) {
                    throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
                }
            }
        }

        config.setAdditionalProperty("aggregationName",aggregationName);
        config.setAdditionalProperty("aggregatorName",aggregatorName);

        // If the deprecated split-size key is present it takes precedence. Note that its fallback
        // of 1000000 differs from the newer default of 100000.
        if(configurationComponent.getConfiguration().containsKey(SPARK_AGGREGATOR_SPLIT_SIZE)){
            // warn for deprecation since 3.0
            log.warn("The config setting '{}' is deprecated from 3.0. Switch to use '{}' property",
                    SPARK_AGGREGATOR_SPLIT_SIZE, AggregatorConfigurationConstants.AGGREGATOR_MAX_SPLIT_SIZE);
            config.setAdditionalProperty("maxSplitSize",
                    configurationComponent.getLong(SPARK_AGGREGATOR_SPLIT_SIZE, 1000000L));
        }
        else{
            Long configuredSplitSize = configurationComponent.aggregatorMaxSplitSize.get();
            config.setAdditionalProperty("maxSplitSize", configuredSplitSize);
        }


        // Same precedence rule as split size. Both paths default to "_version_".
        if(configurationComponent.getConfiguration().containsKey(SPARK_AGGREGATOR_SPLIT_FIELD)){
            // warn for deprecation since 3.x
            log.warn("The config setting '{}' is deprecated since 3.x. Switch to use '{}' property",
                    SPARK_AGGREGATOR_SPLIT_FIELD, AggregatorConfigurationConstants.AGGREGATOR_SPLIT_FIELD_NAME);
            config.setAdditionalProperty("splitFieldName",
                    configurationComponent.getString(SPARK_AGGREGATOR_SPLIT_FIELD, "_version_"));
        }
        else{
            String configuredSplitFieldName = configurationComponent.aggregatorSplitFieldName.get();
            config.setAdditionalProperty("splitFieldName", configuredSplitFieldName);
        }

        SparkPipelineWriter pipelineWriter = null;
        SparkPipelineWriter rollupWriter = null;

        // The output collection is resolved in this order: the explicit value, then the configured
        // signal-aggregation collection for the input, then the input collection itself.
        if (config.getAggregationType().outputCollection == null) {
            // look up default for this collection based on collection-signal-aggr
            config.getAggregationType().outputCollection = configurationComponent.getSolrSignalAggrCollection(inputCollectionName);
            if (config.getAggregationType().outputCollection == null) {
                // default is to write results to the same collection if not otherwise defined
                config.getAggregationType().outputCollection = inputCollectionName;
            }
        }

        String outputCollectionName = config.getAggregationType().outputCollection;
        // "-" means no output. No writers are built, and the job receives null for both.
        if (outputCollectionName != null && !outputCollectionName.equals("-")) {
            try {
                Optional<Collection> outputCollection = this.collectionComponent.getCollection(outputCollectionName);
                if (!outputCollection.isPresent()) {
                    throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.NotExists, "Output collection '"
                            + outputCollectionName + "' does not exist");
                }
            } catch (ItemStoreException e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
            }
            ServiceCache serviceCache = serviceProviderCacheComponent.get();
            String outputPipelineName = config.getAggregationType().outputPipeline;
            // Buffer size precedence. If the deprecated global key is set, its value applies,
            // overridden only by a per-aggregation "spark.pipeline.writer.size" param. Otherwise
            // fusionPipelineWriterSize applies, overridden by a "fusion.pipeline.writer.size"
            // param, or failing that by the deprecated param.
            int bufferSize;
            if(configurationComponent.getConfiguration().containsKey(BUFFER_SIZE_KEY)){
                // warn for deprecation since 3.x
                log.warn("The config setting '{}' is deprecated since 3.x. Switch to use '{}' property",
                        BUFFER_SIZE_KEY, AggregatorConfigurationConstants.FUSION_PIPELINE_WRITER_SIZE);
                bufferSize = configurationComponent.getInt(BUFFER_SIZE_KEY, AggregatorConfigurationConstants.DEFAULT_FUSION_PIPELINE_WRITER_SIZE);
                // look for buffer size
                if(aggregationType.getNumericParam(BUFFER_SIZE_KEY) != null){
                    bufferSize = aggregationType.getNumericParam(BUFFER_SIZE_KEY, AggregatorConfigurationConstants.DEFAULT_FUSION_PIPELINE_WRITER_SIZE).intValue();
                }
            }
            else{
                bufferSize = configurationComponent.fusionPipelineWriterSize.get();
                if(aggregationType.getNumericParam(AggregatorConfigurationConstants.FUSION_PIPELINE_WRITER_SIZE) != null){
                    bufferSize = aggregationType.getNumericParam(AggregatorConfigurationConstants.FUSION_PIPELINE_WRITER_SIZE, AggregatorConfigurationConstants.DEFAULT_FUSION_PIPELINE_WRITER_SIZE).intValue();
                }
                else if(aggregationType.getNumericParam(BUFFER_SIZE_KEY) != null){
                    // fall back to the deprecated aggregator parameter
                    log.warn("The aggregator config '{}' is deprecated since 3.x. Switch to use '{}' property",
                            BUFFER_SIZE_KEY, AggregatorConfigurationConstants.FUSION_PIPELINE_WRITER_SIZE);
                    bufferSize = aggregationType.getNumericParam(BUFFER_SIZE_KEY, AggregatorConfigurationConstants.DEFAULT_FUSION_PIPELINE_WRITER_SIZE).intValue();
                }
            }

            pipelineWriter = new SparkPipelineWriter(serviceCache, outputPipelineName, outputCollectionName, bufferSize);

            // The rollup writer shares the output collection and buffer size. Its pipeline falls
            // back to the output pipeline when rollupPipeline is unset.
            if (config.getAggregationType().outputRollup) {
                String rollupPipeline = config.getAggregationType().rollupPipeline;
                if (rollupPipeline == null) {
                    rollupPipeline = config.getAggregationType().outputPipeline;
                }
                rollupWriter = new SparkPipelineWriter(serviceCache, rollupPipeline, outputCollectionName, bufferSize);
            }
        }

        // A catalog input has no search cluster of its own, so the output collection's cluster is
        // used.
        SearchCluster searchCluster;
        if (inputCollectionName.startsWith("catalog:")) {
            searchCluster = searchClusterComponent.getSearchCluster(outputCollectionName);
        } else {
            searchCluster = searchClusterComponent.getSearchCluster(inputCollectionName);
        }

        // SQL is rewritten and its tables resolved only for non-catalog input. Each resolved table
        // is passed as zkhost plus collection under its table name, so Spark can read it.
        if (config.getAggregationType().sql != null) {
            String inputCollection = config.getInputCollection();
            if (!inputCollection.startsWith("catalog:")) {

                String sql = SQLHelper.prepareSql(inputCollection, config.getAggregationType().sql);
                log.debug("SQL modified from '{}' to '{}'", config.getAggregationType().sql, sql);

                // Let's determine how the SQL references other collections (if at all) so that we can send info about how to
                // connect to them so that we can create DataFrames in Spark to read the source docs from the input collection
                Map<String, SolrCollection> resolvedTables = SQLExecutor.resolveTablesInSql(collectionComponent,
                        searchClusterComponent, inputCollection, sql);

                log.info("Set resolvedTables=" + resolvedTables);
                if (!resolvedTables.isEmpty()) {
                    Map<String, Map<String, String>> rt = new HashMap<>();
                    for (String key : resolvedTables.keySet()) {
                        SolrCollection sc = resolvedTables.get(key);
                        Map<String,String> tabOpts = new HashMap<>();
                        tabOpts.put("zkhost", sc.zkConnect());
                        tabOpts.put("collection", sc.collectionName());
                        rt.put(key, tabOpts);
                    }
                    config.setAdditionalProperty("resolvedTables", rt);
                }
            }
        }

        // if users specify splits_per_shard, use the one they specified ...
        String sps_param_name = "splits_per_shard";
        // The splits_per_shard read option is added only when absent, so a value set in the job
        // config is never replaced.
        List<KeyValue> tm = config.getReadOptions().stream()
                .filter(kv -> sps_param_name.equals(kv.key))
                .collect(Collectors.toList());

        if (tm.isEmpty()) {
            // add setting for splits_per_shard if not already set
            Integer sps = configurationComponent.getInt(AggregatorConfigurationConstants.AGGREGATOR_SPLITS_PER_SHARD, AggregatorConfigurationConstants.AGGREGATOR_SPLITS_PER_SHARD_DEFAULT);
            config.getReadOptions().add(new KeyValue(sps_param_name, sps.toString()));
            log.debug("Set {} to default value {} for reading input data from Solr; you can override this value by setting the {} read option in the job config.",
                    sps_param_name, sps, sps_param_name);
        }

        return new AggregatorSparkJob(jobRunId, config, searchCluster, pipelineWriter, rollupWriter);
    }

    @Override
    public Class<AggregatorJobConfig> getConfigClass() {
        return AggregatorJobConfig.class;
    }

    private static final String DEFAULT_AGGREGATOR_NAME = "click";

    /**
     * Resolution order: the explicit customAggregator, then the aggregator field (or
     * rollupAggregator when rollup is true), then the sole signal type when there is exactly one.
     * A name the factory does not register falls back to "click" with a warning. signalTypes must
     * be non-null.
     */
    private static String retrieveAggregatorImpl(AggregatorFactory aggregatorFactory, AggregationType aggregationType,
                                                 String customAggregator, boolean rollup) {
        String retType = null;
        if (customAggregator != null) {
            retType = aggregatorFactory.getRegisteredName(customAggregator);
        } else {
            String type = rollup ? aggregationType.rollupAggregator : aggregationType.aggregator;
            if (type == null) {
                if (aggregationType.signalTypes.size() == 1) {
                    type = aggregationType.signalTypes.get(0);
                } else {
                    type = null;
                }
            }
            if (type != null) {
                retType = aggregatorFactory.getRegisteredName(type);
            }
        }
        if (retType == null) {
            log.warn("Using default aggregator '" + DEFAULT_AGGREGATOR_NAME + "'.");
            retType = DEFAULT_AGGREGATOR_NAME;
        }
        return retType;
    }

    /**
     * Returns the union of type filters found in the SQL and the trimmed, non-blank signal types.
     * Duplicates collapse because it is a Set.
     */
    protected Set<String> extractTypeFilters(AggregationType definition) {
        Set<String> typeFilters = new HashSet<String>();
        if (definition.sql != null) {
            typeFilters.addAll(SQLSupport.findTypeFilters(definition.sql));
        }
        if (definition.signalTypes != null) {
            for (String signalType : definition.signalTypes) {
                String nextType = signalType.trim();
                if (!nextType.isEmpty()) {
                    typeFilters.add(nextType);
                }
            }
        }
        return typeFilters;
    }

    @Override
    public boolean isSkipped(String jobRunId, AggregatorJobConfig config) {
        String jobConfigId = config.getId();
        String collectionId = config.getInputCollection();
        if (collectionId.startsWith("catalog:")) {
            return false;
        }

        // users can disable this check if needed
        boolean skipCheckEnabled = (config.getSkipCheckEnabled() == null) ? true : config.getSkipCheckEnabled().booleanValue();
        boolean sourceCatchup = config.getAggregationType().sourceCatchup;
        if (!skipCheckEnabled || !sourceCatchup) {
            log.debug("Not doing job skip check because skipCheckEnabled=" + skipCheckEnabled
                    + ", sourceCatchup=" + sourceCatchup);
            return false;
        }

        boolean skipJobIfSignalsEmpty =
                configurationComponent.getBoolean("fusion.spark.skipJobIfSignalsEmpty", true);
        String catchupRange = (String)config.getAdditionalProperties().get("catchupRange");
        if (log.isDebugEnabled()) {
            log.debug("Seeing if job " + config.getId() + " is skipped; collectionId=" + collectionId
                    + "; skipJobIfSignalsEmpty=" + skipJobIfSignalsEmpty + "; catchupRange=" + catchupRange);
        }

        if (!skipJobIfSignalsEmpty || collectionId == null || "-".equals(collectionId)) {
            return true;
        }

        try {
            DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
            long numFound = 0;
            SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
            // Issue a fast query to determine if there are any source signals
            // to use, if no, then skip the job
            String catchupFilter = null;
            AggregationType definition = config.getAggregationType();
            // For example, with the default field "timestamp_tdt" and catchupRange R, the filter
            // is "timestamp_tdt:R".
            if (catchupRange != null) {
                String timestampField = "timestamp_tdt";
                if (definition.getParameter("timestampField") != null) {
                    timestampField = definition.getParameter("timestampField");
                }
                catchupFilter = timestampField + ":" + catchupRange;
            }

            String typeFilter = null;
            Set<String> typeFilters = extractTypeFilters(definition);
            log.debug("Found type filters {} to check if job {} should be skipped.", typeFilters, jobConfigId);
            if (!typeFilters.isEmpty()) {
                // An unset or empty typeFieldName falls back to "type".
                String typeFieldName = "type";
                if (definition.typeFieldName != null) {
                    String tmp = definition.typeFieldName;
                    if (tmp.isEmpty() == false) {
                        typeFieldName = tmp;
                    }
                }
                // For example, {click} gives "type:click", and {click, cart} gives "type:(click OR
                // cart)". OR term order follows HashSet iteration and is not fixed.
                Iterator<String> iter = typeFilters.iterator();
                if (typeFilters.size() == 1) {
                    String next = iter.next();
                    typeFilter = typeFieldName + ":" + next;
                } else {
                    while (iter.hasNext()) {
                        if (typeFilter == null) {
                            typeFilter = typeFieldName + ":(" + iter.next();
                        } else {
                            typeFilter += " OR " + iter.next();
                        }
                    }
                    typeFilter += ")";
                }
            }

            SearchAPI searchApi = solrClient.getSearchAPI();

            // Each request is a count-only query (rows=0) against one partition. The loop stops at
            // the first partition with hits, so a logged numFound can be lower than the full
            // total.
            for (String p : das.getPartitions(true)) {
                SearchAPI.SearchRequest req = new SearchAPI.SearchRequest(p, "*:*", "select");
                req.additionalParams.add("rows", "0");
                req.additionalParams.add("group", "false");
                if (catchupFilter != null) {
                    req.additionalParams.add("fq", catchupFilter);
                }

                if (typeFilter != null) {
                    req.additionalParams.add("fq", typeFilter);
                }

                if (log.isDebugEnabled()) {
                    log.debug("Sending aggregation job " + jobConfigId + " short circuit query to Solr collection " + p + ": " + req);
                }

                numFound += searchApi.doSearch(req).response.numFound;
                if (numFound > 0) {
                    break;
                }
            }

            // The run is skipped only when every partition returned zero matches.
            if (numFound == 0L) {
                log.debug("Skipped running signals aggregation job {} because no new docs found in {} matching catch-up filter {}.",
                        jobConfigId, collectionId, catchupFilter);
                return true;
            }

            log.debug("Found {} new docs in collection {} matching catch-up filter {} for aggregation job {}",
                    numFound, collectionId, catchupFilter, jobConfigId);

        } catch (Exception exc) {
            // Any failure during the check means the job runs rather than being skipped.
            log.warn("Failed to determine num docs in " + collectionId
                    + " to short-circuit signals job due to: " + exc);
        }

        return false;
    }
}
