/*
 * Trains small Spark ML pipelines once per class with the ML component's own local Spark session.
 * It packs them as an MLeap archive and as Spark ML archives, and serves them through a proxy blob
 * store backed by two static maps. Tests load models by id through MLComponent for direct
 * predictions. They also build index and query stages through Guice-backed factories, with either
 * an unlicensed manager or a proxy that grants only "fusion.ai", and check what the stages write.
 * Every test shares the static zk, home, blobs, contents and mlComponent set up in trainAndStore;
 * stop() shuts down Spark and ZooKeeper and clears FUSION_HOME.
 */
package com.ixsadex.spark.job.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.IndexStageFactory;
import com.ixsadex.apollo.pipeline.index.stages.ml.MLIndexStage;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.QueryStageFactory;
import com.ixsadex.apollo.pipeline.query.QueryStagesTest;
import com.ixsadex.apollo.pipeline.query.stages.MLQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.qna.DeepEncodingMLQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.responses.ResponseMLQueryStage;
import com.ixsadex.apollo.solr.response.JSONResponse;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.spark.ml.MleapSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.core.MultivaluedHashMap;

import org.apache.curator.test.TestingServer;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.bundle.SparkBundleContext;
import org.apache.spark.ml.classification.LogisticRegression;
import org.apache.spark.ml.feature.HashingTF;
import org.apache.spark.ml.feature.IndexToString;
import org.apache.spark.ml.feature.StringIndexer;
import org.apache.spark.ml.feature.StringIndexerModel;
import org.apache.spark.ml.feature.SQLTransformer;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A classifier trained with Spark ML in local mode, bundled with MLeap into a model zip and kept in a blob
 * store, is loaded by the ML component as an "mleap" model and predicts labels for new records, and so does the
 * same pipeline saved as a "spark-ml" model; the ML index stage
 * loads it at init and, without a licence for "fusion.ai", leaves documents as they are. With the licence, a text
 * model puts its prediction for the query into a param ("machine-learning-query") and into each result document
 * ("response-machine-learning"); the QnA encoding stage ("tf-deep-encoding-query") stays behind its licence.
 */
public class MleapModelTest {
  private static TestingServer zk;
  private static File home;
  /**
   * Blob per model id, filled by store() and read by the proxy blob store's getBlob.
   */
  private static Map<String, Blob> blobs = new HashMap<>();
  /**
   * Zip file per model id; each stored Blob's open() reads from here on every call.
   */
  private static Map<String, File> contents = new HashMap<>();
  private static MLComponent mlComponent;

  /**
   * Runs once before all tests: it starts ZooKeeper, builds the ML component and stores the three
   * models "size", "size-spark" and "topic".
   */
  @BeforeClass
  public static void trainAndStore() throws Exception {
    home = Files.createTempDirectory("ml-home").toFile();
    zk = new TestingServer(true);
    CuratorConfiguration config = new CuratorConfiguration();
    config.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    config.startupConnectMs = Suppliers.ofInstance(5000);
    Injector core = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(config);
      binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    });
    // FUSION_HOME points at the temp home before the ConfigurationComponent is obtained, and
    // stop() clears it.
    System.setProperty("FUSION_HOME", home.getAbsolutePath());
    ConfigurationComponent configuration = core.getInstance(ConfigurationComponent.class);

    // a blob store that serves the stored zips (only getBlob is asked for)
    BlobStore blobStore = (BlobStore) Proxy.newProxyInstance(MleapModelTest.class.getClassLoader(), new Class<?>[]{BlobStore.class},
        (proxy, method, args) -> {
          // Any method other than getBlob throws, naming the method, so an unexpected call fails
          // the test. Unknown ids such as "nope" yield an absent Optional.
          if (!method.getName().equals("getBlob")) throw new UnsupportedOperationException(method.getName());
          return Optional.fromNullable(blobs.get((String) args[0]));
        });
    mlComponent = new MLComponent(configuration, blobStore);

    // the component's own local Spark session trains the models, so the test runs one Spark context
    SparkSession spark = mlComponent.getLocalSparkSQLContext().sparkSession();
    StructType schema = new StructType().add("price", DataTypes.DoubleType).add("weight", DataTypes.DoubleType)
        .add("label", DataTypes.StringType);
    // The four "small" rows have price and weight of at most 2.0 and the four "large" rows at
    // least 7.0, so the two classes are far apart.
    List<Row> rows = Arrays.asList(
        RowFactory.create(1.0, 1.0, "small"), RowFactory.create(2.0, 1.5, "small"), RowFactory.create(1.5, 0.5, "small"),
        RowFactory.create(0.5, 2.0, "small"), RowFactory.create(9.0, 8.0, "large"), RowFactory.create(8.5, 9.5, "large"),
        RowFactory.create(10.0, 7.0, "large"), RowFactory.create(7.5, 9.0, "large"));
    Dataset<Row> training = spark.createDataFrame(rows, schema);
    // The indexer is fitted first so its labels can be given to IndexToString, which maps a
    // prediction index back to "small" or "large".
    StringIndexerModel labels = new StringIndexer().setInputCol("label").setOutputCol("labelIndex").fit(training);
    PipelineModel model = new Pipeline().setStages(new PipelineStage[]{labels,
        new VectorAssembler().setInputCols(new String[]{"price", "weight"}).setOutputCol("features"),
        new LogisticRegression().setLabelCol("labelIndex").setMaxIter(50).setRegParam(0.01),
        new IndexToString().setInputCol("prediction").setOutputCol("predictedLabel").setLabels(labels.labels())}).fit(training);

    // The bundle context is given the model's output on the training data.
    SparkBundleContext bundleContext = SparkBundleContext.defaultContext().withDataset(model.transform(training));
    Map<String, String> metadata = new HashMap<>();
    // Comma-separated feature fields; mleapModelPredictsLabelsOfNewRecords expects
    // getFeatureFields to return "price" and "weight" in this order.
    metadata.put("featureField", "price,weight");
    File zip = MleapSupport.buildMleapArchive(bundleContext, "size", model, metadata);
    store("size", zip, "mleap");

    // the same pipeline saved as a Spark ML model, with its feature fields typed
    HashMap<String, String> sparkMetadata = new HashMap<>();
    sparkMetadata.put("modelClassName", SparkMLTransformerModel.class.getName());
    // For the Spark ML archive each feature field carries its Spark SQL type after a colon.
    sparkMetadata.put("featureField", "price:DoubleType,weight:DoubleType");
    store("size-spark", ModelStorageHelper.buildModelArchive(spark.sparkContext(), "size-spark", model, sparkMetadata), SparkMLTransformerModel.TYPE);

    // a text classifier for the query stages: its one feature field takes the concatenated text (a query's
    // param values arrive joined with backslash-escaped spaces, so words are split on non-letters)
    Dataset<Row> texts = spark.createDataFrame(Arrays.asList(RowFactory.create("cheap flights to paris", "travel"),
        RowFactory.create("hotel in rome", "travel"), RowFactory.create("train tickets to berlin", "travel"),
        RowFactory.create("laptop battery", "tech"), RowFactory.create("phone charger cable", "tech"),
        RowFactory.create("laptop screen repair", "tech")), new StructType().add("text", DataTypes.StringType).add("label", DataTypes.StringType));
    // The words are hashed into 256 term-frequency features. The training texts give "travel" the
    // words hotel, paris, rome, berlin, flights and to, and give "tech" laptop, charger, phone and
    // others.
    StringIndexerModel topics = new StringIndexer().setInputCol("label").setOutputCol("labelIndex").fit(texts);
    PipelineModel topicModel = new Pipeline().setStages(new PipelineStage[]{topics,
        new SQLTransformer().setStatement("SELECT *, split(lower(text), '[^a-z]+') AS words FROM __THIS__"), new HashingTF().setInputCol("words").setOutputCol("features").setNumFeatures(256),
        new LogisticRegression().setLabelCol("labelIndex").setMaxIter(50).setRegParam(0.01),
        new IndexToString().setInputCol("prediction").setOutputCol("predictedLabel").setLabels(topics.labels())}).fit(texts);
    HashMap<String, String> topicMetadata = new HashMap<>();
    topicMetadata.put("modelClassName", SparkMLTransformerModel.class.getName());
    topicMetadata.put("featureField", "text");
    store("topic", ModelStorageHelper.buildModelArchive(spark.sparkContext(), "topic", topicModel, topicMetadata), SparkMLTransformerModel.TYPE);
  }

  /**
   * Records the model type under the component's metadata key and keeps the zip in contents. The
   * Blob subclass opens a new FileInputStream on each open(), looking the file up by getId(). It
   * wraps FileNotFoundException unchecked because open() declares no checked exception.
   */
  private static void store(String id, File zip, String type) {
    Map<String, String> metadata = new HashMap<>();
    metadata.put(MLComponent.ML_METADATA_MODEL_TYPE, type);
    contents.put(id, zip);
    blobs.put(id, new Blob(id, id, "/", id, "application/zip", zip.length(), new java.util.Date(), 1L, null, metadata) {
      @Override
      public InputStream open() {
        try {
          return new FileInputStream(contents.get(getId()));
        } catch (java.io.FileNotFoundException e) {
          throw new UncheckedIOException(e);
        }
      }
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    // getOrCreate returns the active session, which here is the ML component's, so this stops the
    // one Spark context the tests used.
    SparkSession.builder().getOrCreate().stop();
    zk.close();
    System.clearProperty("FUSION_HOME");
  }

  @Test
  public void mleapModelPredictsLabelsOfNewRecords() throws Exception {
    Map<String, Object> parcel = new HashMap<>();
    parcel.put("price", 9.5);
    parcel.put("weight", 8.5);
    // Price 9.5 and weight 8.5 lie among the "large" training rows; 1.0 and 1.2 in the next check
    // lie among the "small" ones.
    assertEquals(Collections.singletonList("large"), mlComponent.prediction("size", parcel));
    parcel.put("price", 1.0);
    parcel.put("weight", 1.2);
    assertEquals(Collections.singletonList("small"), mlComponent.prediction("size", parcel));
    assertEquals(Arrays.asList("price", "weight"), Arrays.asList(mlComponent.getFeatureFields("size")));
  }

  /** With pre-processors, the one feature field is the field the first pre-processor reads. */
  @Test
  public void mleapModelWithPreProcessorsPredictsFromItsFeatureField() throws Exception {
    // The extra model is trained on the component's session, so the test still runs a single Spark
    // context.
    SparkSession spark = mlComponent.getLocalSparkSQLContext().sparkSession();
    Dataset<Row> flags = spark.createDataFrame(Arrays.asList(RowFactory.create(0.0, "low"), RowFactory.create(1.0, "high"),
        RowFactory.create(0.0, "low"), RowFactory.create(1.0, "high")), new StructType().add("flag", DataTypes.DoubleType).add("label", DataTypes.StringType));
    StringIndexerModel labels = new StringIndexer().setInputCol("label").setOutputCol("labelIndex").fit(flags);
    PipelineModel model = new Pipeline().setStages(new PipelineStage[]{labels,
        new VectorAssembler().setInputCols(new String[]{"flag"}).setOutputCol("features"),
        new LogisticRegression().setLabelCol("labelIndex").setMaxIter(50).setRegParam(0.01),
        new IndexToString().setInputCol("prediction").setOutputCol("predictedLabel").setLabels(labels.labels())}).fit(flags);
    File dir = Files.createTempDirectory("flag-model").toFile();
    // The bundle is written straight into a temp directory rather than into a zip, and is loaded
    // below without the blob store.
    MleapSupport.buildMleapBundle(SparkBundleContext.defaultContext().withDataset(model.transform(flags)), "flag", model, dir.getAbsolutePath());
    // The pre-processor reads "score" and writes "flag", so callers supply a score instead of the
    // trained flag column.
    Map<String, Object> threshold = new HashMap<>();
    threshold.put("name", "scalar_to_binary_class_label_index");
    threshold.put("input_field", "score");
    threshold.put("output_field", "flag");
    Map<String, Object> spec = new HashMap<>();
    spec.put("modelClassName", MleapModel.class.getName());
    spec.put("pre_processors", Collections.singletonList(threshold));
    MleapModel mleap = new MleapModel();
    // init takes the model id, the bundle directory and a spec map directly, bypassing
    // MLComponent.
    mleap.init("flag", dir, spec);
    assertEquals(Collections.singletonList("score"), Arrays.asList(mleap.getFeatureFields()));
    // The model was trained with flag 1.0 as "high" and 0.0 as "low", so these checks hold only if
    // the pre-processor turns 0.9 into 1.0 and 0.2 into 0.0.
    assertEquals(Collections.singletonList("high"), mleap.prediction(new Object[]{0.9}));
    assertEquals(Collections.singletonList("low"), mleap.prediction(new Object[]{0.2}));
  }

  @Test
  public void sparkMlModelPredictsLabelsOfNewRecords() throws Exception {
    Map<String, Object> parcel = new HashMap<>();
    parcel.put("price", 8.0);
    parcel.put("weight", 9.0);
    // Price 8.0 and weight 9.0 lie among the "large" training rows.
    assertEquals(Collections.singletonList("large"), mlComponent.prediction("size-spark", parcel));
    assertTrue(mlComponent.getModel("size-spark") instanceof SparkMLTransformerModel);
  }

  @Test
  public void unlicensedIndexStageLoadsTheModelButLeavesDocumentsAlone() throws Exception {
    LicenseManager unlicensed = QueryStagesTest.unlicensed();
    // A one-element array lets the module lambda hand back the factory it builds from the binder.
    IndexStageFactory[] factory = new IndexStageFactory[1];
    Guice.createInjector(binder -> {
      binder.bind(LicenseManager.class).toInstance(unlicensed);
      binder.bind(MLComponent.class).toInstance(mlComponent);
      factory[0] = new IndexStageFactory(ImmutableSet.of(MLIndexStage.class), binder);
    });
    // The stage uses the "size" model with "price" as the document's feature field and "size_s" as
    // its prediction field.
    StageConfig config = ObjectMapperFactory.create().readValue("{\"type\":\"machine-learning\",\"id\":\"ml\",\"modelId\":\"size\","
        + "\"docFeatureFieldName\":\"price\",\"predictionFieldName\":\"size_s\",\"failOnError\":false,\"storeInContext\":false,\"includeRawPredictions\":false}", StageConfig.class);
    IndexStage<?> stage = (IndexStage<?>) factory[0].createStage("machine-learning",
        new StageAssistFactoryParams("ml", DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config));
    // init loads the model from the blob store even without a licence; process then leaves the
    // document without "size_s".
    stage.init();
    PipelineDocument doc = new PipelineDocument("1");
    doc.setField("price", 9.0);
    doc.setField("weight", 9.0);
    ((MLIndexStage) stage).process(doc, DefaultContext.newContext());
    assertFalse(doc.hasField("size_s"));

    // Same stage config but with model id "nope", which the blob store does not hold.
    StageConfig missing = ObjectMapperFactory.create().readValue("{\"type\":\"machine-learning\",\"id\":\"ml2\",\"modelId\":\"nope\","
        + "\"docFeatureFieldName\":\"price\",\"predictionFieldName\":\"size_s\",\"failOnError\":false,\"storeInContext\":false,\"includeRawPredictions\":false}", StageConfig.class);
    IndexStage<?> bad = (IndexStage<?>) factory[0].createStage("machine-learning",
        new StageAssistFactoryParams("ml2", DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), missing));
    try {
      bad.init();
      fail("a stage on a model the blob store lacks must not start");
    } catch (IllegalArgumentException expected) {
      // The failure must name the missing model id.
      assertTrue(expected.getMessage().contains("nope"));
    }
  }

  /** A query stage of a licensed install, built by the query stage factory from its JSON config. */
  private static QueryStage<?> licensedQueryStage(String json) throws Exception {
    // Every LicenseManager call answers whether its first argument equals "fusion.ai", so
    // "fusion.ai.qa" is refused.
    LicenseManager licensed = (LicenseManager) Proxy.newProxyInstance(MleapModelTest.class.getClassLoader(),
        new Class<?>[]{LicenseManager.class}, (proxy, method, args) -> "fusion.ai".equals(args[0]));
    QueryStageFactory[] factory = new QueryStageFactory[1];
    Guice.createInjector(binder -> {
      binder.bind(LicenseManager.class).toInstance(licensed);
      binder.bind(MLComponent.class).toInstance(mlComponent);
      factory[0] = new QueryStageFactory(ImmutableSet.of(MLQueryStage.class, ResponseMLQueryStage.class, DeepEncodingMLQueryStage.class), binder);
    });
    StageConfig config = ObjectMapperFactory.create().readValue(json, StageConfig.class);
    // The stage type and id both come from the parsed config, so one helper serves all three stage
    // classes.
    QueryStage<?> stage = (QueryStage<?>) factory[0].createStage(config.getType(),
        new StageAssistFactoryParams(config.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config));
    stage.init();
    return stage;
  }

  @Test
  public void queryStagePutsThePredictedTopicIntoAParam() throws Exception {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    // Hotel, flights, to and berlin all come from "travel" training texts; "and" occurs in none of
    // them.
    params.add("q", "hotel and flights to berlin");
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    licensedQueryStage("{\"type\":\"machine-learning-query\",\"id\":\"mlq\",\"modelId\":\"topic\",\"queryFeatureFieldName\":\"q\","
        + "\"predictionFieldName\":\"topic\",\"failOnError\":true,\"storeInContext\":false}").process(query, DefaultContext.newContext());
    assertEquals("travel", query.request.getFirstParam("topic"));
    // The query param must not keep the model's feature field name "text".
    assertFalse(query.request.hasParam("text"));
  }

  /** tf-deep-encoding-query, a QnA stage, starts on its model but refuses queries without "fusion.ai.qa". */
  @Test
  public void deepEncodingQueryStageIsRefusedWithoutItsLicence() throws Exception {
    // The stage starts on the "topic" model although it is not an encoding model; the licence
    // check fails before the model is used.
    QueryStage<?> stage = licensedQueryStage("{\"type\":\"tf-deep-encoding-query\",\"id\":\"enc\",\"modelId\":\"topic\",\"queryFeatureField\":\"q\","
        + "\"vectorContextKey\":\"v\",\"clustersContextKey\":\"c\",\"distancesContextKey\":\"d\",\"numClusters\":1,"
        + "\"documentsClustersField\":\"clusters_ss\",\"failOnError\":false,\"storeInContext\":true}");
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "hotel in rome");
    try {
      stage.process(QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET"), DefaultContext.newContext());
      fail("encoded a query without a licence");
    } catch (UnsupportedOperationException expected) {
      // The message names the capability the proxy licence manager refuses.
      assertEquals("Required licensed capability not found: fusion.ai.qa", expected.getMessage());
    }
  }

  // failOnError and storeInContext are optional: a stage whose config leaves them out starts
  @Test
  public void responseStageStartsWithoutItsOptionalFlags() throws Exception {
    assertTrue(licensedQueryStage("{\"type\":\"response-machine-learning\",\"id\":\"rml2\",\"modelId\":\"topic\","
        + "\"predictionFieldName\":\"topic_s\"}") instanceof ResponseMLQueryStage);
  }

  @Test
  public void responseStagePredictsATopicPerResultDocument() throws Exception {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "*:*");
    // The response holds two documents whose "title" fields feed the model.
    QueryRequestAndResponse answered = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET").withResponse(new MultivaluedHashMap<>(),
        JSONResponse.create("{\"response\":{\"numFound\":2,\"docs\":[{\"id\":\"1\",\"title\":\"laptop charger\"},{\"id\":\"2\",\"title\":\"hotel in paris\"}]}}"), 1);
    licensedQueryStage("{\"type\":\"response-machine-learning\",\"id\":\"rml\",\"modelId\":\"topic\",\"docFeatureFieldName\":\"title\","
        + "\"predictionFieldName\":\"topic_s\",\"failOnError\":true,\"storeInContext\":false}").process(answered, DefaultContext.newContext());
    // Reads the docs list from the JSON response's underlying map, where the stage wrote its
    // predictions.
    List<?> docs = (List<?>) ((Map<?, ?>) ((JSONResponse) answered.response.get().getInnerResponse()).getUnderlyingObject().get("response")).get("docs");
    // "laptop charger" shares laptop and charger with the "tech" texts; "hotel in paris" shares
    // hotel, in and paris with the "travel" ones.
    assertEquals("tech", ((Map<?, ?>) docs.get(0)).get("topic_s"));
    assertEquals("travel", ((Map<?, ?>) docs.get(1)).get("topic_s"));
  }
}
