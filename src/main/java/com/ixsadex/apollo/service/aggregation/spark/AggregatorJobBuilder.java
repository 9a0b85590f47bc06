/*
 * Turns an AggregatorJobConfig into a runnable Spark aggregation job. buildSparkJob normalizes the
 * config's aggregation type and writes the reference and aggregation times into its parameter map.
 * It then resolves an aggregator name through the factory, records the resolved names on the
 * config, and fills in a missing output collection. Finally it builds pipeline writers sized from
 * configuration and passes them, with the input collection's search cluster, to
 * AggregatorSparkJob. The config passed in is changed as a side effect of building.
 */
package com.ixsadex.apollo.service.aggregation.spark;

import com.google.inject.Inject;
import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.ixsadex.apollo.resources.SignalAggregatorResource;
import com.ixsadex.apollo.service.aggregation.AggregatorFactory;
import com.ixsadex.apollo.service.aggregation.AggregatorJobConfig;
import com.ixsadex.apollo.service.aggregation.AggregatorSparkJob;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.SparkPipelineWriter;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Name("aggregation")
public class AggregatorJobBuilder implements SparkJobBuilder<AggregatorJobConfig> {
    private static final Logger log = LoggerFactory.getLogger(AggregatorJobBuilder.class);
    /**
     * Read both from global configuration and from the aggregation type's numeric parameters, and
     * the per-type value wins when present.
     */
    public static final String BUFFER_SIZE_KEY = "spark.pipeline.writer.size";
    public static final int DEFAULT_BUFFER_SIZE = 500;
    /**
     * Aggregator name used whenever retrieveAggregatorImpl cannot resolve a registered one.
     */
    private static final String DEFAULT_AGGREGATOR_NAME = "simple";
    private final SearchClusterComponent searchClusterComponent;
    private final ServiceProviderCacheComponent serviceProviderCacheComponent;
    private final AggregatorFactory aggregatorFactory;
    private final ConfigurationComponent configurationComponent;

    @Inject
    public AggregatorJobBuilder(SearchClusterComponent searchClusterComponent,
                                ServiceProviderCacheComponent serviceProviderCacheComponent,
                                AggregatorFactory aggregatorFactory,
                                ConfigurationComponent configurationComponent) {
        this.searchClusterComponent = searchClusterComponent;
        this.serviceProviderCacheComponent = serviceProviderCacheComponent;
        this.aggregatorFactory = aggregatorFactory;
        this.configurationComponent = configurationComponent;
    }

    @Override
    public SparkJob<?, AggregatorJobConfig> buildSparkJob(AggregatorJobConfig config) {
        AggregationType aggregationType = config.getAggregationType();
        SignalAggregatorResource.normalizeAggregationType(aggregationType);
        // Both times are stored as the string form of getTime(), so the aggregator reads them back
        // as text parameters.
        aggregationType.getParamMap().put("referenceTime", String.valueOf(config.getReferenceTime().getTime()));
        aggregationType.getParamMap().put("aggregationTime", String.valueOf(config.getAggregationTime().getTime()));

        String customAggregator = aggregationType.getParameter("aggregator");
        // Passing false makes the lookup consult the type's aggregator field rather than
        // rollupAggregator.
        String aggregatorName = retrieveAggregatorImpl(aggregatorFactory, aggregationType, customAggregator, false);
        String aggregationName = AggregationType.getAggregationName(aggregatorName, aggregationType);

        String inputCollectionName = config.getInputCollection();

        // These properties expose the resolved names to the job, which only receives the config
        // object.
        config.addAdditionalProperty("aggregationName", aggregationName);
        config.addAdditionalProperty("aggregatorName", aggregatorName);

        // Resolution order is the explicit output collection, then the configured
        // signal-aggregation collection for the input, then the input collection itself; for
        // example, input "logs" with nothing configured writes back into "logs".
        if (config.getAggregationType().outputCollection == null) {
            config.getAggregationType().outputCollection = configurationComponent.getSolrSignalAggrCollection(inputCollectionName);
            if (config.getAggregationType().outputCollection == null) {
                config.getAggregationType().outputCollection = inputCollectionName;
            }
        }

        ServiceCache serviceCache = serviceProviderCacheComponent.get();

        String outputPipelineName = config.getAggregationType().outputPipeline;
        String outputCollection = config.getAggregationType().outputCollection;

        int bufferSize = configurationComponent.getInt(BUFFER_SIZE_KEY, DEFAULT_BUFFER_SIZE);
        // The per-type parameter overrides the global setting: with a global value of 1000 and a
        // parameter of 200, the writers buffer 200.
        if (aggregationType.getNumericParam(BUFFER_SIZE_KEY) != null) {
            bufferSize = aggregationType.getNumericParam(BUFFER_SIZE_KEY, DEFAULT_BUFFER_SIZE).intValue();
        }
        SparkPipelineWriter pipelineWriter = new SparkPipelineWriter(serviceCache, outputPipelineName, outputCollection, bufferSize);

        // Stays null unless outputRollup is set, and AggregatorSparkJob then receives no rollup
        // writer; a rollup writer shares the output collection and buffer size but uses
        // rollupPipeline.
        SparkPipelineWriter rollupWriter = null;

        if (config.getAggregationType().outputRollup) {
            rollupWriter = new SparkPipelineWriter(serviceCache, config.getAggregationType().rollupPipeline, outputCollection, bufferSize);
        }

        return new AggregatorSparkJob(config, searchClusterComponent.getSearchCluster(inputCollectionName), pipelineWriter, rollupWriter);
    }

    public Class<AggregatorJobConfig> getConfigClass() {
        return AggregatorJobConfig.class;
    }

    /**
     * An explicit aggregator name takes priority. Without one, the method uses the type's
     * aggregator (or rollupAggregator), and then the sole signal type if there is exactly one. The
     * factory maps the chosen name to a registered name. For example, signalTypes ["click"] looks
     * up "click", while two signal types fall through to "simple".
     */
    private static String retrieveAggregatorImpl(AggregatorFactory aggregatorFactory, AggregationType aggregationType, String customAggregator, boolean rollup) {
        String retType = null;
        if (customAggregator != null) {
            retType = aggregatorFactory.getRegisteredName(customAggregator);
        } else {
            // no custom aggregator given, so derive it from the aggregation type or its single signal type
            String type = rollup ? aggregationType.rollupAggregator : aggregationType.aggregator;
            if (type == null) {
                type = (aggregationType.signalTypes.size() == 1) ? aggregationType.signalTypes.get(0) : null;
            }
            if (type != null) {
                retType = aggregatorFactory.getRegisteredName(type);
            }
        }

        if (retType == null) {
            log.warn("Unable to determine aggregator type, using 'simple'.");
            retType = DEFAULT_AGGREGATOR_NAME;
        }
        return retType;
    }

    /**
     * Makes a deep copy by converting the template to a Jackson tree and binding it back, so only
     * properties that Jackson serializes survive the copy.
     */
    private static AggregatorJobConfig clone(AggregatorJobConfig template, ObjectMapper objectMapper) throws IOException {
        ObjectNode existing = (ObjectNode) objectMapper.valueToTree(template);
        return objectMapper.readValue(existing, AggregatorJobConfig.class);
    }
}
