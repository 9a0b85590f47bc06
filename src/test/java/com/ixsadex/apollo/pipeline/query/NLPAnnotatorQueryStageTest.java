/*
 * Sets up an NLP annotator query stage through the query stage factory and checks that it turns
 * the place names in a query into a request param. start() runs an in-process ZooKeeper server,
 * takes a ConfigurationComponent from a small injector, and points the home-directory system
 * property at a temp directory. It serves two zipped model files from an in-memory ResourceLoader
 * and builds the annotator factory over them. A license proxy and a second injector hand the
 * annotator factory and the license manager to the stage factory. stop() shuts down Spark, the
 * server and the property, in that order.
 */
package com.ixsadex.apollo.pipeline.query;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.nlp.DocumentAnnotatorFactory;
import com.ixsadex.apollo.nlp.NLPAnnotatorModelCache;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.query.stages.NLPAnnotatorQueryStage;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.spark.job.ml.MLComponent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.ws.rs.core.MultivaluedHashMap;
import org.apache.curator.test.TestingServer;
import org.apache.spark.sql.SparkSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The "nlp-annotator-query" stage of a licensed install annotates the query with the Spark NLP
 * models zipped in the blob store and puts the entities its rules ask for into request params.
 */
public class NLPAnnotatorQueryStageTest {
  /**
   * The in-process ZooKeeper server that the configuration component connects to; started in
   * start() and closed in stop().
   */
  private static TestingServer zk;
  /**
   * Assigned inside the second injector's configure lambda, so it is set only after that
   * createInjector call in start() has returned.
   */
  private static QueryStageFactory factory;

  /**
   * Builds a zip with one entry in memory; the stream is closed before the bytes are taken, so the
   * archive is complete.
   */
  private static byte[] zip(String name, String content) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      out.putNextEntry(new ZipEntry(name));
      out.write(content.getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    return bytes.toByteArray();
  }

  @BeforeClass
  public static void start() throws Exception {
    zk = new TestingServer(true);
    CuratorConfiguration config = new CuratorConfiguration();
    // The connect string points at the test server, and the startup connect wait is fixed at 5000.
    config.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    config.startupConnectMs = Suppliers.ofInstance(5000);
    Injector core = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(config);
      binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    });
    // The property is set before the configuration component is fetched, and stop() clears it so
    // it does not carry into later test classes.
    System.setProperty("FUSION_HOME", Files.createTempDirectory("nlp-query-home").toString());
    ConfigurationComponent configuration = core.getInstance(ConfigurationComponent.class);
    Map<String, byte[]> resources = new HashMap<>();
    // The keys match the model paths in the stage config; the POS file holds tab-separated weight
    // rows, and the NER file lists two phrases, each labelled LOC.
    resources.put("models/pos.zip", zip("weights.tsv", "bias\tNN\t0.1\nw=to\tTO\t2\nw=flights\tNNS\t2\nw=.\t.\t3\n"));
    resources.put("models/ner.zip", zip("entities.tsv", "new york\tLOC\nparis\tLOC\n"));
    // get hands out a new stream for each call, so every read starts at the beginning; for an
    // unknown name it returns null, and exists returns false.
    ResourceLoader loader = new ResourceLoader() {
      @Override public InputStream get(String name) {
        return resources.containsKey(name) ? new ByteArrayInputStream(resources.get(name)) : null;
      }
      @Override public boolean exists(String name) { return resources.containsKey(name); }
      @Override public List<String> listResources() { return new ArrayList<>(resources.keySet()); }
    };
    MLComponent mlComponent = new MLComponent(configuration, null);
    DocumentAnnotatorFactory annotators = new DocumentAnnotatorFactory(new NLPAnnotatorModelCache(loader, configuration, mlComponent), mlComponent);
    // Every call on the proxy returns whether its first argument equals one fixed feature name, so
    // that feature alone reads as licensed.
    LicenseManager licensed = (LicenseManager) Proxy.newProxyInstance(NLPAnnotatorQueryStageTest.class.getClassLoader(),
        new Class<?>[]{LicenseManager.class}, (proxy, method, args) -> "fusion.ai".equals(args[0]));
    // The factory is given this binder while the injector is being configured, which lets the
    // stage class see the annotator factory and license manager bound just above it.
    Guice.createInjector(binder -> {
      binder.bind(DocumentAnnotatorFactory.class).toInstance(annotators);
      binder.bind(LicenseManager.class).toInstance(licensed);
      factory = new QueryStageFactory(ImmutableSet.of(NLPAnnotatorQueryStage.class), binder);
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    // getOrCreate returns the active Spark session, or makes one, and then stops it so that no
    // session outlives the class.
    SparkSession.builder().getOrCreate().stop();
    zk.close();
    System.clearProperty("FUSION_HOME");
  }

  @Test
  public void placesInTheQueryBecomeAParam() throws Exception {
    // The stage reads param q. Its one extractor rule keeps NAMED_ENTITY annotations labelled LOC
    // and writes them to places, flattened into a single value. The expected value is each entity,
    // spelled as in the query and quoted, joined with a space, even though the NER file lists the
    // phrases in lower case.
    StageConfig config = ObjectMapperFactory.create().readValue("{\"type\":\"nlp-annotator-query\",\"id\":\"nlp\",\"inputParam\":\"q\","
        + "\"annotatorType\":\"sparknlp\",\"sparknlpPOSModel\":\"models/pos.zip\",\"sparknlpNERModel\":\"models/ner.zip\",\"config\":\"{}\","
        + "\"failOnError\":true,\"extractorRules\":[{\"extractedAnnotationType\":\"NAMED_ENTITY\",\"labelPattern\":\"LOC\","
        + "\"targetParamName\":\"places\",\"flattenList\":true}]}", StageConfig.class);
    QueryStage<?> stage = (QueryStage<?>) factory.createStage(config.getType(), new StageAssistFactoryParams(
        config.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config));
    stage.init();
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "flights from New York to Paris");
    // The request carries only q, with no headers, and uses method GET.
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    stage.process(query, DefaultContext.newContext());
    assertEquals("\"New York\" \"Paris\"", query.request.getFirstParam("places"));
  }
}
