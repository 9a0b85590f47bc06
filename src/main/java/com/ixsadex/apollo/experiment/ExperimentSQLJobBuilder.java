/*
 * Turns an experiment SQL job config into an ExperimentSQLSparkJob. It first substitutes the
 * experiment id into the SQL and cleans the result. It then resolves three kinds of collections
 * through the collection and search cluster components: the base signals collection as input,
 * every table named in the SQL, and a "<collection>_job_reports" output collection.
 * getSolrCollection returns null instead of throwing when a collection cannot be found, so the job
 * can receive a null input or output collection. The build time is captured once and handed to the
 * job as its execution time.
 */
package com.ixsadex.apollo.experiment;

import com.google.common.base.Optional;
import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.spark.catalog.SQLSupport;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.ExperimentSQLJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;
import com.ixsadex.spark.sql.SQLExecutor;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * This builds a Spark Job to execute an experiment SQL query against one or more Solr Collections.
 *
 */
@Name("experiment_sql")
public class ExperimentSQLJobBuilder implements SparkJobBuilder<ExperimentSQLJobConfig> {

    private static final Logger log = LoggerFactory.getLogger(ExperimentSQLJobBuilder.class);

    private final ConfigurationComponent configurationComponent;
    private final CollectionComponent collectionComponent;
    private final SearchClusterComponent searchClusterComponent;

    @Inject
    public ExperimentSQLJobBuilder(ConfigurationComponent configurationComponent,
                                   CollectionComponent collectionComponent,
                                   SearchClusterComponent searchClusterComponent) {
        this.configurationComponent = configurationComponent;
        this.collectionComponent = collectionComponent;
        this.searchClusterComponent = searchClusterComponent;
    }

    /**
     * Resolves the signals input collection, the tables referenced in the SQL and the job report
     * collection of the experiment, and builds the Spark job from them.
     */
    @Override
    public SparkJob<ExperimentSQLJobConfig> buildSparkJob(String jobRunId, ExperimentSQLJobConfig config) throws RESTError {
        // Substitution runs before cleaning, so placeholders are replaced in the raw SQL text. For
        // example, "WHERE exp = '${experimentId}'" with id "e1" becomes "WHERE exp = 'e1'".
        final String sql = SQLSupport.cleanSQL(setVariables(config.getSql(), config.getExperiment().getId()));

        final SolrCollection inputCollection = getSolrCollection(
                configurationComponent.getSolrSignalCollection(config.getExperiment().getBaseSignalsCollection()));

        // Table names are resolved from the cleaned, substituted SQL, so they reflect the final
        // query text.
        final Map<String, SolrCollection> solrCollections = SQLExecutor.resolveTablesInSql(collectionComponent,
                searchClusterComponent, null, sql);

        // The report collection name is derived from the main collection of the base signals collection
        String outputCollectionName = configurationComponent.getCollectionFromSignalsCollection(
                    config.getExperiment().getBaseSignalsCollection()
                ) + "_job_reports";

        // The name is built by appending "_job_reports" to the main collection name. For example,
        // main collection "products" gives "products_job_reports".
        final SolrCollection outputCollection = getSolrCollection(outputCollectionName);

        // The timestamp is taken when the job is built, not when Spark runs it.
        Date now = new Date();

        return new ExperimentSQLSparkJob(jobRunId, config, sql, inputCollection, solrCollections, outputCollection, now);
    }

    /**
     * Looks up a collection by name and wraps it with the connect string of its search cluster. It
     * returns null when the lookup is empty or throws ItemStoreException; that exception is only
     * logged at debug level.
     */
    private SolrCollection getSolrCollection(String tableName) {
        Collection coll = null;
        try {
            // Find collection
            com.google.common.base.Optional<Collection> maybeColl = collectionComponent.getCollection(tableName);
            if (maybeColl.isPresent()) {
                coll = maybeColl.get();
            }
        } catch (ItemStoreException ioExc) {
            log.debug("Collection for table {} not found due to: {}", tableName, ioExc);
        }

        SolrCollection solrCollection = null;

        if (coll != null) {
            // Create Solr Collection Object
            SearchCluster sc = searchClusterComponent.getSearchCluster(coll.getId());
            // The Solr collection name from the collection's solrParams is used instead of the
            // lookup name, and no extra option is passed.
            solrCollection = new SolrCollection(
                    sc.getConnectString(),
                    // NOTE: Always defaulting to the SOLR collection name
                    coll.solrParams.name,
                    Option.empty()
            );
        }
        return solrCollection;
    }

    private String setVariables(String sql, String experimentId) {
        // String.replace swaps every literal occurrence of the placeholder, with no regex, so
        // experimentId must not be null.
        return sql.replace("${experimentId}", experimentId);
    }
    
    @Override
    public Class<ExperimentSQLJobConfig> getConfigClass() {
        return ExperimentSQLJobConfig.class;
    }
}
