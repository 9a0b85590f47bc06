/*
 * Takes the "parallel-bulk-loader" slot in job building but refuses to build a job directly.
 * Callers use toScriptJobConfig instead, which keeps the loader config's id and its Spark, shell
 * and env options and replaces the loader's work with a generated Scala script. buildScript reads
 * the ZooKeeper connection from the curator configuration and lists collections through a
 * CollectionClientResource client to find the Solr name behind the output collection. It then
 * resolves that collection's details through the search cluster component and fills a script
 * template that runs SparkSQLLoader with the user's transform.
 */
package com.ixsadex.spark.job.sql;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.ScriptJobConfig;
import com.ixsadex.spark.job.config.sql.SparkSQLLoaderJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;
import com.ixsadex.spark.util.FusionUtil;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Loader jobs cannot be built directly; this builder converts a loader job config into a
 * script job config whose generated Scala script runs the loader.
 */
@Name("parallel-bulk-loader")
public class SparkSQLLoaderJobBuilder implements SparkJobBuilder<SparkSQLLoaderJobConfig> {

  private final SearchClusterComponent searchClusterComponent;
  private final CuratorConfiguration curatorConfiguration;

  @Inject
  public SparkSQLLoaderJobBuilder(SearchClusterComponent searchClusterComponent, CuratorConfiguration curatorConfiguration) {
    this.searchClusterComponent = searchClusterComponent;
    this.curatorConfiguration = curatorConfiguration;
  }

  @Override
  public SparkJob<SparkSQLLoaderJobConfig> buildSparkJob(String jobRunId, SparkSQLLoaderJobConfig config) throws RESTError {
    // Failing here forces every loader run through toScriptJobConfig, since nothing in this class
    // returns a SparkJob.
    throw new IllegalStateException("SparkSQLLoaderJobs are not buildable; please convert to a custom script job instead!");
  }

  @Override
  public Class<SparkSQLLoaderJobConfig> getConfigClass() {
    return SparkSQLLoaderJobConfig.class;
  }

  public ScriptJobConfig toScriptJobConfig(SparkSQLLoaderJobConfig loaderJobConfig) throws RESTError {
    return new ScriptJobConfig(
      loaderJobConfig.getId(),
      buildScript(loaderJobConfig),
      loaderJobConfig.getSparkConfig(),
      loaderJobConfig.getShellOptions(),
      loaderJobConfig.getEnvOptions());
  }

  protected String buildScript(SparkSQLLoaderJobConfig loaderJobConfig) throws RESTError {
    ZKConnection zkConnection = FusionClient.getZKConnection(curatorConfiguration);

    String fusionCollectionName = loaderJobConfig.getOutputCollection();

    // Map fusion collection names to solr collection names, taking aliases into account
    String aliasedSolrCollectionName = null;
    CollectionClientResource collectionClientResource = FusionClient.clientFor(FusionUtil.getApiZKConnection(),
      CollectionClientResource.class);
    List<Collection> collections = collectionClientResource.getCollections(AuthorizationContext.DEFAULT);
    // This is a linear scan in which the first collection whose id equals the output name wins; if
    // none matches, the alias stays null.
    for (Collection collection : collections) {
      if (collection.id.equals(fusionCollectionName)) {
        aliasedSolrCollectionName = collection.solrParams.name;
        break;
      }
    }
    // When no matching collection was found, an empty Optional is passed instead of an alias.
    SolrCollection outputSolrCollection = SparkUtil.getCollectionDetails(
      searchClusterComponent,
      fusionCollectionName,
      // this is to support blob aliases, where the Fusion collection for a blob has a different solr collection name
      Optional.ofNullable(aliasedSolrCollectionName), "outputCollection");

    String transformScala = loaderJobConfig.getTransformScala();
    // Without a user transform, an identity function is supplied so that the script's call to
    // transform still has a definition.
    if (transformScala == null) {
      transformScala = "def transform(inputDF: Dataset[Row]) : Dataset[Row] = {\n" +
        "  inputDF\n" +
        "}";
    }

    // The six values fill the %s slots in order: the Fusion ZK connect string and namespace, the
    // Solr ZK connect string, the output collection name, a Scala Option literal (None when
    // unaliased, or Option("x") for alias x), and then the transform definition. The script never
    // defines spark, jobRunId or jobId, so they must already be in scope wherever it runs.
    String script = String.format(
      "import com.ixsadex.spark.job.sql.SparkSQLLoader\n" +
        "import com.ixsadex.spark.ml.recommenders.SolrCollection\n" +
        "import com.ixsadex.spark.ZKConnection\n" +
        "import org.apache.spark.sql.functions._\n" +
        "import org.apache.spark.sql.{Dataset, Row}\n" +
        "val fusionZKConn = ZKConnection(\"%s\", \"%s\")\n" + // fusion zk conn and namespace
        "val solrCollection = SolrCollection(\"%s\",\"%s\", %s)\n\n" + // solr zk conn and output collection name
        "%s\n" +
        "val output = SparkSQLLoader.runLoaderJob(spark, fusionZKConn, solrCollection, jobRunId, jobId, transform)\n" +
        "println(SparkSQLLoader.debugOutput(output))\n",
      zkConnection.zkConnect(),  // fusionZKConn
      zkConnection.zkNamespace(),
      outputSolrCollection.zkConnect(),
      outputSolrCollection.collectionName(),
      aliasedSolrCollectionName == null ? "None" : "Option(\"" + aliasedSolrCollectionName + "\")",
      transformScala // transform user defined fcn
    );

    return script;
  }
}
