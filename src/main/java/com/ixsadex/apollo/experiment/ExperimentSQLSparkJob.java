/*
 * Runs an experiment SQL query on Spark by passing the prepared SQL, the input, table and output
 * collections, and the fixed execution time to ExperimentSQL.runLoadSave. It then summarises the
 * output. The record count in the result is the number of variant results, and the output's
 * confidence is added as an extra property. All inputs are fixed at construction by the builder,
 * so a job instance always runs the same query.
 */
package com.ixsadex.apollo.experiment;

import com.google.common.base.Joiner;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.experiment.ExperimentSQL;
import com.ixsadex.spark.experiment.ExperimentSQLOutput;
import com.ixsadex.spark.experiment.VariantResult;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.ExperimentSQLJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;

public class ExperimentSQLSparkJob extends SparkJob<ExperimentSQLJobConfig> {
    private static final Logger log = LoggerFactory.getLogger(ExperimentSQLSparkJob.class);

    private final SolrCollection inputCollection;
    private final Map<String, SolrCollection> solrCollections;
    private final SolrCollection outputCollection;
    private final String sql;
    private final Date executionTime;

    public ExperimentSQLSparkJob(String jobId, ExperimentSQLJobConfig jobConfig, String sql,
                                 SolrCollection inputCollection, Map<String, SolrCollection> otherSolrCollectionMap,
                                 SolrCollection outputCollection, Date executionTime) {
        super(jobId, jobConfig);
        this.inputCollection = inputCollection;
        this.solrCollections = otherSolrCollectionMap;
        this.sql = sql;
        this.executionTime = executionTime;
        this.outputCollection = outputCollection;
    }

    @Override
    public SparkJobResult run(JavaSparkContext sparkContext) {
        ExperimentSQLOutput output = ExperimentSQL.runLoadSave(sparkContext.sc(), jobRunId, jobConfig, inputCollection,
                solrCollections, outputCollection, executionTime);

        List<VariantResult> variantResults;
        // The Scala output can carry null results; these are treated as an empty list, giving a
        // count of 0.
        if (output.results() != null) {
            // bufferAsJavaList wraps the Scala buffer as a Java List view instead of building a
            // new list.
            variantResults = JavaConversions.bufferAsJavaList(output.results());
        } else {
            variantResults = Collections.emptyList();
        }

        // Joiner puts "\n - " only between elements, so the first variant has no dash. For
        // example, variants A and B log as "confidence: c\nA\n - B".
        log.info("Experiment SQL results: \n - confidence: " + output.confidence() + "\n" + Joiner.on("\n - ").join(variantResults));
        // The job config id and the run id are kept separate here. For example, three variant
        // results give a count of 3L.
        SparkJobResult result = new SparkJobResult(jobConfig.getId(), jobRunId, (long) variantResults.size());
        result.addAdditionalProperty("confidence", output.confidence());
        return result;
    }
}
