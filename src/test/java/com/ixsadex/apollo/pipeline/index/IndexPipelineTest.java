/*
 * Builds each pipeline in run(). The stage JSON is read into StageConfig objects with schema
 * defaults filled in. A Guice injector then supplies an IndexStageFactory over nine stage classes,
 * along with metrics, the Solr schema loader, the Solr clients and an in-memory ResourceLoader.
 * The pipeline is started, each document is passed to send(), and the pipeline is stopped. The
 * callback in send() collects what the last stage emits into out and the ids of failing stages
 * into failedStages, and the tests assert on both.
 */
package com.ixsadex.apollo.pipeline.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.component.SolrSchemaLoader;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.index.config.filter.ExclusionListFilterConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.RegexFilterConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.JsonParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FindReplaceConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.SolrDynamicFieldNameMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.stages.filter.ExclusionListFilterStage;
import com.ixsadex.apollo.pipeline.index.stages.filter.RegexFilterStage;
import com.ixsadex.apollo.pipeline.index.stages.parse.CsvParsingStage;
import com.ixsadex.apollo.pipeline.index.stages.parse.JsonParsingStage;
import com.ixsadex.apollo.pipeline.index.stages.parse.TikaParsingStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.FieldMappingStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.FindReplaceStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.SolrDynamicFieldNameMappingStage;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.component.ZkAwareCachingSolrSchemaLoader;
import com.ixsadex.apollo.pipeline.index.config.route.SolrPartialUpdateIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.stages.route.SolrPartialUpdateIndexStage;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Index pipelines built from JSON stage configs through the Guice stage factory process a document:
 * the field-mapping stage moves a field, the regex-filter stage drops the fields whose values match
 * and the dynamic-field stage gives the rest Solr dynamic-field names; the find-replace and
 * exclusion-filter stages read their word lists through the resource loader; parse stages split
 * raw CSV and JSON content into documents and extract the text of raw HTML through Tika; the partial-update
 * stage sets a field of a document stored in Solr, checked against the collection's schema; a stage that fails on the document is reported and the document goes no further.
 */
public class IndexPipelineTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared by every run() call in a test. The stage subtypes are registered on it each time before
   * stage JSON is read.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * Filled by the callback in send(). out holds only documents emitted by the last stage.
   */
  private final List<PipelineDocument> out = new CopyOnWriteArrayList<>();
  private final List<String> failedStages = new CopyOnWriteArrayList<>();
  /**
   * Answers absent for every collection, so stages in the other tests see no Solr schema.
   */
  private SolrSchemaLoader schemaLoader = collection -> Optional.absent();
  /**
   * By default getSolrServer returns null. The partial-update test replaces this field with a
   * factory over its cluster.
   */
  private SolrClientFactory solrClients = clientsOf(null);
  private Map<String, String> requestProperties = ImmutableMap.of();

  @Test
  public void stagesProcessADocumentInOrder() throws Exception {
    // Stages run in the listed order. name is moved to title, and secret is dropped because
    // "pw123" matches ^pw.*. The dynamic-field stage is expected to turn the integer field pages
    // into pages_i while title keeps its name.
    run(new PipelineDocument("doc-1").addField("name", "Lucene in Action").addField("secret", "pw123")
        .addField("pages", 475),
        "{\"type\":\"field-mapping\",\"id\":\"map\",\"mappings\":"
            + "[{\"source\":\"name\",\"target\":\"title\",\"operation\":\"move\"}]}",
        "{\"type\":\"regex-filter\",\"id\":\"filter\",\"filters\":"
            + "[{\"field\":\"secret\",\"pattern\":\"^pw.*\"}]}",
        "{\"type\":\"solr-dynamic-field-name-mapping\",\"id\":\"names\"}");

    assertEquals(failedStages.toString(), 0, failedStages.size());
    assertEquals(1, out.size());
    PipelineDocument result = out.get(0);
    assertEquals(result.toString(), "Lucene in Action", result.getFirstFieldValue("title"));
    assertEquals(475, result.getFirstFieldValue("pages_i"));
    assertFalse(result.hasField("name"));
    assertFalse(result.hasField("secret"));
  }

  @Test
  public void aFailingStageIsReportedAndTheDocumentGoesNoFurther() throws Exception {
    // The raw value is not valid JSON, so the json stage fails. The callback records its id, and
    // the field-mapping stage never emits.
    run(new PipelineDocument("doc-2").addField("raw", "{\"title\": unquoted"),
        "{\"type\":\"json-parser\",\"id\":\"json\",\"sourceField\":\"raw\",\"sourceEncoding\":\"binary\",\"splitPath\":\"/\"}",
        "{\"type\":\"field-mapping\",\"id\":\"map\",\"mappings\":[]}");

    assertEquals("[json]", failedStages.toString());
    assertEquals(0, out.size());
  }

  @Test
  public void stagesReadTheirListsThroughTheResourceLoader() throws Exception {
    // Document a has category news, and its "darn" is replaced case-insensitively by ***. Document
    // b has category spam, which is listed in categories.txt, and skipDocument drops it, so one
    // document remains.
    run(Arrays.asList(new PipelineDocument("a").addField("body", "well darn it").addField("category", "news"),
            new PipelineDocument("b").addField("body", "buy now").addField("category", "spam")),
        "{\"type\":\"find-replace\",\"id\":\"words\",\"findListReplaceRules\":[{\"sourceField\":\"body\","
            + "\"listLocation\":\"words.txt\",\"replacementValue\":\"***\",\"caseSensitive\":false}]}",
        "{\"type\":\"exclusion-filter\",\"id\":\"spam\",\"filters\":[{\"sourceField\":\"category\","
            + "\"location\":\"categories.txt\",\"caseSensitive\":true,\"skipDocument\":true}]}");

    assertEquals(failedStages.toString(), 0, failedStages.size());
    assertEquals(1, out.size());
    assertEquals("well *** it", out.get(0).getFirstFieldValue("body"));
  }

  @Test
  public void aParseStageSplitsRawContentIntoDocuments() throws Exception {
    // With headersHandling set to parse, the first line names the columns, so the two data rows
    // become two documents. out.get(1) is the Emma row, and its price is expected as the string
    // "5.50".
    run(new PipelineDocument("books.csv").addField("raw", "title,price\nDune,9.99\nEmma,5.50\n"),
        "{\"type\":\"csv-parser\",\"id\":\"csv\",\"sourceField\":\"raw\",\"sourceEncoding\":\"binary\",\"headersHandling\":\"parse\"}");

    assertEquals(failedStages.toString(), 0, failedStages.size());
    assertEquals(out.toString(), 2, out.size());
    assertEquals("Emma", out.get(1).getFirstFieldValue("title"));
    assertEquals("5.50", out.get(1).getFirstFieldValue("price"));
  }

  // json-parser: raw JSON is split at the split path into a document per record
  @Test
  public void theJsonStageSplitsRecordsIntoDocuments() throws Exception {
    run(new PipelineDocument("feed").addField("raw", "{\"books\":[{\"title\":\"Dune\"},{\"title\":\"Emma\"}]}"),
        "{\"type\":\"json-parser\",\"id\":\"json\",\"sourceField\":\"raw\",\"sourceEncoding\":\"binary\",\"splitPath\":\"/books\"}");

    assertEquals(failedStages.toString(), 0, failedStages.size());
    assertEquals(out.toString(), 2, out.size());
    // Records split at /books are expected to take ids from the parent id, "#" and a number. The
    // second record, Emma, is feed#1.
    assertEquals("feed#1", out.get(1).getId());
    assertEquals("Emma", out.get(1).getFirstFieldValue("title"));
  }

  @Test
  public void theTikaStageExtractsTextFromRawContent() throws Exception {
    // The HTML goes in as UTF-8 bytes under _raw_content_. The expected title comes from the title
    // element, and the body text from the paragraph.
    run(new PipelineDocument("page.html").addField("_raw_content_",
            "<html><head><title>Release notes</title></head><body><p>Faster indexing.</p></body></html>".getBytes(StandardCharsets.UTF_8)),
        "{\"type\":\"tika-parser\",\"id\":\"tika\"}");

    assertEquals(failedStages.toString(), 0, failedStages.size());
    assertEquals(out.toString(), 1, out.size());
    assertEquals(out.toString(), "Release notes", out.get(0).getFirstFieldValue("title"));
    assertTrue(out.toString(), String.valueOf(out.get(0).getFirstFieldValue("body")).contains("Faster indexing."));
  }

  // tika-parser: an archive's entry, parsed as a document of its own, is held to the
  // compression ratio the stage allows
  @Test
  public void theTikaStageRefusesAZipBomb() throws Exception {
    java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
    try (java.util.zip.ZipOutputStream entries = new java.util.zip.ZipOutputStream(zip)) {
      entries.putNextEntry(new java.util.zip.ZipEntry("notes.txt"));
      // Two million identical characters compress at a ratio far above the limit of 100 set below,
      // so the tika stage is expected to fail on the entry.
      entries.write(new String(new char[2_000_000]).replace('\0', 'a').getBytes(StandardCharsets.UTF_8));
    }
    run(new PipelineDocument("bomb.zip").addField("_raw_content_", zip.toByteArray()),
        "{\"type\":\"tika-parser\",\"id\":\"tika\",\"zipBombCompressionRatio\":100}");

    assertEquals("[tika]", failedStages.toString());
  }

  @Test
  public void thePartialUpdateStageUpdatesADocumentInSolr() throws Exception {
    // A one-node Solr cloud in a temporary folder. It is shut down in the finally block even when
    // an assertion fails.
    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, tmp.newFolder().toPath(), JettyConfig.builder().build());
    try {
      // The books config set comes from the test classpath under /solr/books/conf.
      solr.uploadConfigSet(Paths.get(getClass().getResource("/solr/books/conf").toURI()), "books");
      CloudSolrClient client = solr.getSolrClient();
      // One shard and one replica. The wait below blocks until that replica is active, before any
      // document is added.
      CollectionAdminRequest.createCollection("books", "books", 1, 1).process(client);
      solr.waitForActiveCollection("books", 1, 1);
      client.setDefaultCollection("books");
      SolrInputDocument book = new SolrInputDocument("id", "b1", "title", "Dune");
      book.addField("price", 9.99f);
      client.add(book);
      client.commit();

      // From here on, the stage's Solr clients and schema loader use this cluster, and
      // requestProperties names the collection. run() binds these current values.
      solrClients = clientsOf(client);
      schemaLoader = new ZkAwareCachingSolrSchemaLoader(solrClients);
      requestProperties = ImmutableMap.of("collection", "books");
      // The incoming document has id b1. Its set update is expected to replace price with "12.5"
      // and leave the stored title as it is.
      run(new PipelineDocument("b1").addField("note_s", "reprint"),
          "{\"type\":\"solr-partial-update-index\",\"id\":\"update\",\"updatedFields\":"
              + "[{\"updateType\":\"set\",\"fieldName\":\"price\",\"values\":\"12.5\"}]}");
      client.commit();

      assertEquals(failedStages.toString(), 0, failedStages.size());
      SolrDocument stored = client.getById("b1");
      // price is expected back as the float 12.5 even though the config gives it as the string
      // "12.5".
      assertEquals(stored.toString(), 12.5f, stored.getFirstValue("price"));
      assertEquals("Dune", stored.getFirstValue("title"));
    } finally {
      solr.shutdown();
    }
  }

  /** Solr clients of the test's cluster: every collection is served by the one client. */
  private static SolrClientFactory clientsOf(CloudSolrClient client) {
    // Any method other than getSolrServer and getCommitWithin answers null. For a method with a
    // primitive return type, that null would make the proxy call throw.
    return (SolrClientFactory) Proxy.newProxyInstance(IndexPipelineTest.class.getClassLoader(), new Class<?>[] {SolrClientFactory.class},
        (proxy, method, args) -> method.getName().equals("getSolrServer") ? client : method.getName().equals("getCommitWithin") ? -1 : null);
  }

  private void run(PipelineDocument doc, String... stageJson) throws Exception {
    run(Collections.singletonList(doc), stageJson);
  }

  private void run(List<PipelineDocument> docs, String... stageJson) throws Exception {
    // Registered again on every call so that StageConfig reading can resolve each stage's type
    // name. Registering the same classes again adds nothing.
    mapper.registerSubtypes(FieldMappingConfig.class, RegexFilterConfig.class, JsonParsingConfig.class,
        SolrDynamicFieldNameMappingConfig.class, FindReplaceConfig.class, ExclusionListFilterConfig.class, CsvParsingConfig.class,
        TikaParsingConfig.class, SolrPartialUpdateIndexStageConfig.class);
    List<StageConfig> configs = new ArrayList<>();
    SchemaValidator schemas = new SchemaValidator(mapper);
    for (String json : stageJson) {
      // Properties left out take the defaults of the stage's schema.
      StageConfig given = mapper.readValue(json, StageConfig.class);
      // The default config for the class the type named is built from the schema and turned into a
      // JSON tree.
      ObjectNode config = mapper.valueToTree(schemas.newDefaultStageConfig(given.getClass()));
      // setAll replaces top-level keys only. Given keys win, and omitted keys keep their defaults,
      // but a nested object in the JSON replaces the default object whole.
      config.setAll((ObjectNode) mapper.readTree(json));
      configs.add(mapper.treeToValue(config, StageConfig.class));
    }
    // A Key with a TypeLiteral keeps the generic type, so the binding and getInstance both use
    // StageFactory<PipelineDocument>.
    Key<StageFactory<PipelineDocument>> key = Key.get(new TypeLiteral<StageFactory<PipelineDocument>>() {});
    StageFactory<PipelineDocument> factory = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
        // The fields are read when run() is called, which is how the partial-update test brings in
        // its cluster.
        bind(SolrSchemaLoader.class).toInstance(schemaLoader);
        bind(SolrClientFactory.class).toInstance(solrClients);
        bind(ResourceLoader.class).toInstance(new ResourceLoader() {
          // words.txt lists darn and heck, and categories.txt lists spam and ads, one entry per
          // line.
          final Map<String, String> lists = ImmutableMap.of("words.txt", "darn\nheck", "categories.txt", "spam\nads");

          @Override
          public InputStream get(String name) {
            // An unknown name makes lists.get return null, and getBytes then throws
            // NullPointerException. exists reports whether a name is known.
            return new ByteArrayInputStream(lists.get(name).getBytes(StandardCharsets.UTF_8));
          }

          @Override
          public boolean exists(String name) {
            return lists.containsKey(name);
          }

          @Override
          public List<String> listResources() {
            return new ArrayList<>(lists.keySet());
          }
        });
        // Every stage type the tests name in JSON has its class in this set. The binder is passed
        // to the factory along with the set.
        bind(key).toInstance(new IndexStageFactory(
            ImmutableSet.of(FieldMappingStage.class, RegexFilterStage.class, JsonParsingStage.class,
                SolrDynamicFieldNameMappingStage.class, FindReplaceStage.class, ExclusionListFilterStage.class,
                CsvParsingStage.class, TikaParsingStage.class,
                SolrPartialUpdateIndexStage.class), binder()));
      }
    }).getInstance(key);

    // Built fresh for each run() with the merged configs, the factory and new metric registries.
    IndexPipeline pipeline = new IndexPipeline("instance-1", "pipe", configs, factory, new MetricRegistry(), new MetricRegistry(),
        new ConfigurationComponent(new ZooKeeperConfigurationComponent(), new MetricRegistry()), ImmutableMap.of());
    // Every document is sent between start and stop, and the assertions run after stop returns.
    pipeline.start();
    for (PipelineDocument doc : docs) {
      send(pipeline, doc);
    }
    pipeline.stop();
  }

  private void send(IndexPipeline pipeline, PipelineDocument doc) {
    pipeline.send(doc, requestProperties, new StageCallback<PipelineDocument>() {
      @Override
      public void onStageEmit(PipelineDocument message, Context context, String stageId, StageConfig config, boolean isLast) {
        // Only emits from the last stage are collected, so out counts documents that passed every
        // stage.
        if (isLast) {
          out.add(message);
        }
      }

      @Override
      public void onStageError(PipelineDocument message, Context context, String stageId, StageConfig config, Throwable t) {
        // Records the id of the failing stage. The tests expect no later emit for that document.
        failedStages.add(stageId);
      }

      @Override
      public void onStageEvent(Object event) {
      }
    });
  }
}
