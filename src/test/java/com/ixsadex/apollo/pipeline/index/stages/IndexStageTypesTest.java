/*
 * Runs each index stage type from its JSON config through IndexStageFactory and a real
 * IndexPipeline, then checks the documents, contexts or outgoing calls it produces. run merges the
 * JSON onto the schema defaults and builds a Guice injector that pairs WhenReadyModule with
 * proxies for messaging, blobs, Solr, HTTP calls and resources. It marks the client proxies ready,
 * waits on a latch until readyBeforeSending is satisfied, sends every document, and collects
 * last-stage emits in out and contexts and stage errors in failedStages. A test sets any backing
 * service it needs before calling run: solrClient, blobStore, ignite, or an extra entry in
 * readyBeforeSending. JUnit builds a fresh instance per test, so none of these lists leak between
 * tests.
 */
package com.ixsadex.apollo.pipeline.index.stages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.blob.sql.BlobStoreBackedDataSourceProvider;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.call.impl.HttpCall;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.index.IndexPipeline;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.IndexStageFactory;
import com.ixsadex.apollo.pipeline.index.config.LoggingIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.SetPropertyIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.LookupExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexReplacementConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.IncludeDocConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.ShortLengthFilterConfig;
import com.ixsadex.apollo.pipeline.index.config.message.LoggingMessageStageConfig;
import com.ixsadex.apollo.pipeline.index.config.message.PagerDutyMessageStageConfig;
import com.ixsadex.apollo.pipeline.index.config.message.SMTPMessageStageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.ApolloStageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.UpdateRelatedDocConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.GeoipLookupConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.HTMLTransformConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.IndexingRPCConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.JDBCIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.ManagedJavascriptIndexConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.MultivalueResolverConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.SignalFormatterConfig;
import com.ixsadex.apollo.pipeline.index.stages.extract.LookupExtractorStage;
import com.ixsadex.apollo.pipeline.index.stages.extract.RegexReplacementStage;
import com.ixsadex.apollo.pipeline.index.stages.filter.IncludeDocStage;
import com.ixsadex.apollo.pipeline.index.stages.filter.ShortLengthFilterStage;
import com.ixsadex.apollo.pipeline.index.stages.messaging.LoggingIndexMessageStage;
import com.ixsadex.apollo.pipeline.index.stages.messaging.PagerDutyIndexMessageStage;
import com.ixsadex.apollo.pipeline.index.stages.messaging.SMTPIndexMessageStage;
import com.ixsadex.apollo.pipeline.index.stages.route.ApolloStage;
import com.ixsadex.apollo.pipeline.index.stages.route.UpdateRelatedDocStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.GeoipLookupStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.HTMLTransformStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.IndexingRPCStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.JDBCIndexStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.ManagedJavascriptIndexStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.MultivalueResolverStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.SignalFormatterStage;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.util.BlobJavascriptSupplier;
import com.ixsadex.apollo.pipeline.util.ManagedJavascriptSupplier;
import com.ixsadex.apollo.service.WhenReadyModule;
import com.ixsadex.apollo.sql.DataSourceProvider;
import com.ixsadex.apollo.startup.DependencyManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Index stage types run from their JSON configs through the stage factory and the index pipeline,
 * as the API runs them, with the program's WhenReady wiring: each test shows the type's effect on
 * the documents, the context or what the stage calls. update-existing-doc (Solr),
 * apollo, multivalue-resolver, html-transform, geoip-lookup (a MaxMind
 * database in the blob store), jdbc-index-lookup (H2), indexing-rpc (local HTTP), managed-js-index (blob over HTTP), signal-formatter
 * (Ignite), regex-replacement, lookup-extractor, include-doc,
 * short-filter, index-logging, index-set-property, logging-message, smtp-message
 * and pagerduty-message.
 */
public class IndexStageTypesTest {

  /**
   * Bound into the injector too, so the subtypes that run registers are visible to SchemaValidator
   * and the stages.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * Documents emitted by the last stage, in arrival order. A stage that splits one document adds
   * several entries.
   */
  private final List<PipelineDocument> out = new CopyOnWriteArrayList<>();
  /**
   * The context of each entry in out, kept at the same index.
   */
  private final List<Context> contexts = new CopyOnWriteArrayList<>();
  /**
   * Ids of stages that reported an error. first checks it is empty before any document is read.
   */
  private final List<String> failedStages = new CopyOnWriteArrayList<>();
  /**
   * Every message list passed to the messaging proxy's send, flattened.
   */
  private final List<Message> sent = new CopyOnWriteArrayList<>();
  /**
   * One line per forward to another pipeline: pipeline, collection and the forwarded document ids.
   */
  private final List<String> forwarded = new CopyOnWriteArrayList<>();
  /**
   * Returned by every send. The SMTP test gives it an error code before run so the stage sees a
   * failed send.
   */
  private final MessageResponse messagingAnswer = new MessageResponse();
  /**
   * Serves both the blob proxy and the HTTP calls of indexing-rpc, and is closed after each test.
   */
  private final Client http = new JerseyClientBuilder().build();
  /**
   * Returned by the Solr factory proxy for every collection. It stays null except in the
   * update-existing-doc test.
   */
  private SolrClient solrClient;
  /**
   * Base URL the blob proxy prefixes to a blob id. The proxy reads it at call time, so setting it
   * just before run is enough.
   */
  private String blobStore;
  /**
   * Handed out by the Ignite provider at provision time. Only the signal-formatter test starts a
   * node, so other tests get null.
   */
  private Ignite ignite;
  /**
   * Classes the readiness latch waits on. IndexStage is always there, and the JDBC test adds
   * DataSourceProvider so no document goes out before the data source exists.
   */
  private final List<Class<?>> readyBeforeSending = new ArrayList<>(Collections.singletonList(IndexStage.class));

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void closeClient() {
    // Each test instance has its own Jersey client, so closing it here cannot affect another test.
    http.close();
  }

  @Test
  public void multivalueResolverKeepsOneValuePerField() throws Exception {
    // pick_max over 3, 9, 5 keeps 9, and pick_last over "a", "b" keeps "b"; each field is left
    // with a single value.
    run("{\"type\":\"multivalue-resolver\",\"id\":\"mv\",\"fieldStrategy\":[{\"fieldName\":\"price\",\"resolverStrategy\":\"pick_max\"},"
        + "{\"fieldName\":\"tag\",\"resolverStrategy\":\"pick_last\"}]}",
        new PipelineDocument("d1").addField("price", 3).addField("price", 9).addField("price", 5)
            .addField("tag", "a").addField("tag", "b"));
    assertEquals(Arrays.asList(9), first().getFieldValues("price"));
    assertEquals(Arrays.asList("b"), first().getFieldValues("tag"));
  }

  @Test
  public void multivalueResolverPicksTheMinimumOfIntegerAndLongValues() throws Exception {
    // An Integer 3 and a Long above the int range must be compared as numbers. The asserted list
    // holds 3L, so the kept value must come back as a Long, since Integer 3 does not equal Long 3.
    run("{\"type\":\"multivalue-resolver\",\"id\":\"mv\",\"fieldStrategy\":[{\"fieldName\":\"price\",\"resolverStrategy\":\"pick_min\"}]}",
        new PipelineDocument("d1").addField("price", 3).addField("price", 10000000000L));
    assertEquals(Arrays.asList(3L), first().getFieldValues("price"));
  }

  @Test
  public void indexLoggingLogsEachDocument() throws Exception {
    List<String> logged = new CopyOnWriteArrayList<>();
    // The Log4j core logger of the stage class is needed to attach an appender and set its level
    // directly.
    org.apache.logging.log4j.core.Logger log = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(LoggingIndexStage.class);
    // The null filter and layout make the appender take every event as is, and it records only the
    // formatted message text.
    AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
      @Override
      public void append(LogEvent event) {
        logged.add(event.getMessage().getFormattedMessage());
      }
    };
    // Log4j delivers events only to started appenders.
    capture.start();
    log.addAppender(capture);
    // INFO lets the stage's per-document messages through whatever level the test configuration
    // sets.
    log.setLevel(Level.INFO);
    try {
      run("{\"type\":\"index-logging\",\"id\":\"log\"}", new PipelineDocument("d1"), new PipelineDocument("d2"));
    } finally {
      // Removed in finally so the capture appender never stays on the logger after this test.
      log.removeAppender(capture);
    }
    assertEquals(Arrays.asList("message: d1", "message: d2"), logged);
    // Logging must not drop or change documents, so both still reach the end of the pipeline.
    assertEquals(2, out.size());
  }

  @Test
  public void htmlTransformSplitsRecordsIntoChildDocuments() throws Exception {
    // Each div.book becomes its own document with its h2 text in title, and keepParent false
    // leaves the page out of the output.
    run("{\"type\":\"html-transform\",\"id\":\"html\",\"bodyField\":\"body\",\"recordSelector\":\"div.book\","
        + "\"parentIdField\":\"parent_s\",\"keepParent\":false,\"mappings\":[{\"selectRule\":\"h2\",\"field\":\"title\"}]}",
        new PipelineDocument("page").addField("body", "<html><body><div class='book'><h2>Dune</h2></div>"
            + "<div class='book'><h2>Emma</h2></div></body></html>"));
    assertEquals(out.toString(), 2, out.size());
    // Children are named from the parent id and a record index, so the second record of "page" is
    // "page#1".
    assertEquals("page#1", out.get(1).getId());
    assertEquals("Emma", out.get(1).getFirstFieldValue("title"));
    assertEquals("page", out.get(1).getFirstFieldValue("parent_s"));
  }

  @Test
  public void regexReplacementRewritesMatches() throws Exception {
    // After Java and JSON unescaping the pattern is a regex for four digits. With replaceWhich
    // all, "card 1234 5678" becomes "card #### ####" in the same field.
    run("{\"type\":\"regex-replacement\",\"id\":\"mask\",\"rules\":[{\"source\":[\"body\"],\"target\":\"body\","
        + "\"writeMode\":\"overwrite\",\"pattern\":\"\\\\d{4}\",\"replacement\":\"####\",\"replaceWhich\":\"all\"}]}",
        new PipelineDocument("d1").addField("body", "card 1234 5678"));
    assertEquals(first().toString(), "card #### ####", first().getFirstFieldValue("body"));
  }

  @Test
  public void includeDocKeepsOnlyMatchingDocuments() throws Exception {
    // Only d2 matches the "final" rule, so d1 is dropped, not passed on.
    run("{\"type\":\"include-doc\",\"id\":\"final\",\"matchRules\":[{\"field\":\"status\",\"pattern\":\"final\"}]}",
        new PipelineDocument("d1").addField("status", "draft"), new PipelineDocument("d2").addField("status", "final"));
    assertEquals(1, out.size());
    assertEquals("d2", first().getId());
  }

  @Test
  public void shortFilterDropsShortValues() throws Exception {
    // With length 3, "ab" is removed and "java" is kept. title is not named by any filter, so its
    // one-character value stays.
    run("{\"type\":\"short-filter\",\"id\":\"short\",\"filters\":[{\"sourceField\":\"tag\",\"length\":3}]}",
        new PipelineDocument("d1").addField("tag", "ab").addField("tag", "java").addField("title", "x"));
    assertEquals(Arrays.asList("java"), first().getFieldValues("tag"));
    assertEquals("x", first().getFirstFieldValue("title"));
  }

  @Test
  public void setPropertyWritesAFieldWhenTheSourceMatches() throws Exception {
    // "^0$" matches d1's "0", which writes "yes". d2's "7" does not match, which writes
    // falseOutputValue "no".
    run("{\"type\":\"index-set-property\",\"id\":\"flag\",\"source\":[\"price\"],\"regularExpression\":\"^0$\","
        + "\"outputType\":\"document\",\"outputKey\":\"free_s\",\"outputValue\":\"yes\",\"falseOutputValue\":\"no\"}",
        new PipelineDocument("d1").addField("price", "0"), new PipelineDocument("d2").addField("price", "7"));
    // These indexes rely on d1's output arriving before d2's.
    assertEquals("yes", out.get(0).getFirstFieldValue("free_s"));
    assertEquals("no", out.get(1).getFirstFieldValue("free_s"));
  }

  @Test
  public void loggingMessageSendsARenderedMessagePerDocument() throws Exception {
    // The body template renders the document id per document, so d1 gives "doc d1".
    run("{\"type\":\"logging-message\",\"id\":\"log\",\"to\":[\"ops\"],\"from\":\"indexer\",\"logLevel\":\"info\","
        + "\"messageSubjectTemplate\":\"indexed\",\"messageBodyTemplate\":\"doc <doc.id>\"}",
        new PipelineDocument("d1"));
    // The stage errors are put in the assertion message, so a failed send shows which stage
    // failed.
    assertEquals(failedStages.toString(), 1, sent.size());
    assertEquals("doc d1", sent.get(0).getBody());
    // The stage stores the messaging answer in the document's context under messageResponse.
    assertTrue(contexts.get(0).get("messageResponse") instanceof MessageResponse);
  }

  // smtp-message: the mail goes to the recipient the document names, with the stage's SMTP
  // login; an error answer of the messaging service marks the document's context
  @Test
  public void smtpMessageMarksTheContextWhenSendingFails() throws Exception {
    // Makes the proxy's one shared answer an error for this test's single send.
    messagingAnswer.setErrorCode(500);
    // The recipient is a template on the document's owner_s field. errorKey names the context
    // entry that records a failed send.
    run("{\"type\":\"smtp-message\",\"id\":\"mail\",\"to\":[\"<owner_s>\"],\"from\":\"indexer@example.com\","
        + "\"smtpUser\":\"bot\",\"smtpPassword\":\"secret\",\"messageSubjectTemplate\":\"indexed <doc.id>\","
        + "\"messageBodyTemplate\":\"done\",\"errorKey\":\"mailFailed\"}",
        new PipelineDocument("d1").addField("owner_s", "ann@example.com"));
    assertEquals(failedStages.toString(), 1, sent.size());
    assertEquals("smtp", sent.get(0).getType());
    assertEquals(Arrays.asList("ann@example.com"), new ArrayList<>(sent.get(0).getTo()));
    assertEquals("indexed d1", sent.get(0).getSubject());
    // The stage's SMTP login travels in the message's service params, not in the message itself.
    assertEquals("bot", sent.get(0).getMessageServiceParams().get("smtp.username"));
    assertEquals(true, contexts.get(0).get("mailFailed"));
  }

  // pagerduty-message: the incident's description and details are rendered per document
  @Test
  public void pagerDutyMessageRendersTheIncidentPerDocument() throws Exception {
    // Description, key and every detail value are templates over the document, so d7 with title
    // Dune gives "Bad doc d7" and {title: Dune}.
    run("{\"type\":\"pagerduty-message\",\"id\":\"pd\",\"eventType\":\"trigger\",\"incidentDescription\":\"Bad doc <doc.id>\","
        + "\"incidentKey\":\"doc-<doc.id>\",\"client\":\"Fusion\",\"clientURL\":\"http://fusion\","
        + "\"incidentDetails\":[{\"name\":\"title\",\"value\":\"<title>\"}]}",
        new PipelineDocument("d7").addField("title", "Dune"));
    assertEquals(failedStages.toString(), 1, sent.size());
    assertEquals("pagerduty", sent.get(0).getType());
    assertEquals("Bad doc d7", sent.get(0).getMessageServiceParams().get("incidentDescription_s"));
    assertEquals(ImmutableMap.of("title", "Dune"), sent.get(0).getMessageServiceParams().get("details_ss"));
  }

  // geoip-lookup: the address is looked up in a MaxMind City database read from the blob store
  @Test
  public void geoipLookupAddsTheLocationOfTheAddress() throws Exception {
    // blobId goes to the BlobStore proxy, which serves cityDatabase for any id. The test address
    // lies in the database's single network.
    run("{\"type\":\"geoip-lookup\",\"id\":\"geo\",\"blobId\":\"cities.mmdb\",\"ipAddrField\":\"ip_s\"}",
        new PipelineDocument("visit").addField("ip_s", "1.2.3.4"));
    assertEquals(first().toString(), "XX", first().getFirstFieldValue("geo_country_iso"));
    assertEquals("Testville", first().getFirstFieldValue("geo_city_name"));
    // The location is written as latitude then longitude, joined by a comma.
    assertEquals("12.5,-3.25", first().getFirstFieldValue("geo_loc_coord"));
  }

  /**
   * A MaxMind DB (format 2.0) of IPv4 whose one network, 1.0.0.0/8, is in the city of Testville:
   * a search tree of 8 nodes of 24-bit records, the data section and the metadata.
   */
  private static byte[] cityDatabase() {
    // The whole database is built in memory, and cityDatabase runs again each time a blob is
    // opened.
    ByteArrayOutputStream db = new ByteArrayOutputStream();
    // One node for each of the 8 bits of the network's prefix. The format asks for node_count to
    // equal this.
    int nodes = 8;
    for (int node = 0; node < nodes; node++) {
      // the first 7 bits of 1.x.x.x are 0, the 8th is 1; a record of "nodes" means no data
      writeRecord(db, node < 7 ? node + 1 : nodes);
      // In the format, a record above the node count points into the data section at record −
      // nodes − 16. So node 7's right record points at offset 0, where the city map is written.
      writeRecord(db, node < 7 ? nodes : nodes + 16);
    }
    // The format puts 16 zero bytes between the search tree and the data section.
    db.write(new byte[16], 0, 16);
    mmdbValue(db, ImmutableMap.of("city", ImmutableMap.of("names", ImmutableMap.of("en", "Testville")),
        "country", ImmutableMap.of("iso_code", "XX", "names", ImmutableMap.of("en", "Testland")),
        "location", ImmutableMap.of("latitude", 12.5, "longitude", -3.25),
        "postal", ImmutableMap.of("code", "12345"),
        "subdivisions", Collections.singletonList(ImmutableMap.of("iso_code", "TS", "names", ImmutableMap.of("en", "Test State")))));
    // The start marker the format looks for; the metadata map follows it at the end of the file.
    byte[] marker = "\u00ab\u00cd\u00efMaxMind.com".getBytes(StandardCharsets.ISO_8859_1);
    db.write(marker, 0, marker.length);
    // The metadata value types are the ones the format asks for: the shorts are written as uint16,
    // the long as uint32 and the BigInteger as uint64.
    mmdbValue(db, ImmutableMap.<String, Object>builder().put("binary_format_major_version", (short) 2)
        .put("binary_format_minor_version", (short) 0).put("build_epoch", BigInteger.valueOf(1580428800L))
        .put("database_type", "Test-City").put("description", ImmutableMap.of()).put("ip_version", (short) 4)
        .put("languages", Collections.singletonList("en")).put("node_count", (long) nodes).put("record_size", (short) 24).build());
    return db.toByteArray();
  }

  private static void writeRecord(ByteArrayOutputStream db, int record) {
    // ByteArrayOutputStream.write(int) keeps the low 8 bits, so the three shifts write the record
    // big-endian. Records must fit in 24 bits.
    db.write(record >> 16);
    db.write(record >> 8);
    db.write(record);
  }

  /** Writes a value in the MaxMind DB data format: a control byte of type and size, then the data. */
  private static void mmdbValue(ByteArrayOutputStream db, Object value) {
    // A fresh buffer per call, since each put moves the buffer's position. ByteBuffer is
    // big-endian by default, as the format wants.
    ByteBuffer data = ByteBuffer.allocate(8);
    if (value instanceof String) {
      byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
      // The type sits in the top three bits and the length in the low five. Every string here is
      // short enough for its byte length to fit there.
      db.write(2 << 5 | utf8.length);
      db.write(utf8, 0, utf8.length);
    } else if (value instanceof Map) {
      // The entry count goes in the low bits. Each key is then written as a string and followed by
      // its value, recursing for nested maps.
      db.write(7 << 5 | ((Map<?, ?>) value).size());
      ((Map<?, ?>) value).forEach((key, entry) -> {
        mmdbValue(db, key);
        mmdbValue(db, entry);
      });
    } else if (value instanceof List) {
      // The type bits are left at zero, which in the format means an extended type: the next byte
      // holds the type minus 7, here for an array.
      db.write(((List<?>) value).size());
      db.write(11 - 7);
      ((List<?>) value).forEach(entry -> mmdbValue(db, entry));
    } else if (value instanceof Double) {
      db.write(3 << 5 | 8);
      db.write(data.putDouble((Double) value).array(), 0, 8);
    } else if (value instanceof Short) {
      db.write(5 << 5 | 2);
      db.write(data.putShort((Short) value).array(), 0, 2);
    } else if (value instanceof Long) {
      db.write(6 << 5 | 4);
      // Written as uint32 from the low 32 bits. node_count is 8, so nothing is lost.
      db.write(data.putInt(((Long) value).intValue()).array(), 0, 4);
    } else {
      // Size 8 with an extended type byte, for the uint64 metadata value.
      db.write(8);
      db.write(9 - 7);
      db.write(data.putLong(((BigInteger) value).longValue()).array(), 0, 8);
    }
  }

  @Test
  public void lookupExtractorFindsListedTermsInText() throws Exception {
    // cities.txt comes from the ResourceLoader as three lowercase names. With caseSensitive false,
    // "Paris" and "New York" match in the text's own casing, and rome is absent.
    run("{\"type\":\"lookup-extractor\",\"id\":\"cities\",\"rules\":[{\"source\":[\"body\"],\"target\":\"city_ss\","
        + "\"caseSensitive\":false,\"entityTypes\":[{\"name\":\"city\",\"entityDefinitions\":[\"cities.txt\"]}]}]}",
        new PipelineDocument("d1").addField("body", "Flights from Paris to New York daily"));
    assertEquals(first().toString(), Arrays.asList("Paris", "New York"), first().getFieldValues("city_ss"));
  }

  @Test
  public void lookupExtractorChainsASecondRuleOnTheFirstRulesOutput() throws Exception {
    String cities = "\"caseSensitive\":false,\"entityTypes\":[{\"name\":\"city\",\"entityDefinitions\":[\"cities.txt\"]}]";
    // The first rule has an empty target and the second overwrites city_ss. The test expects the
    // same two cities as the single-rule case, with no duplicates.
    run("{\"type\":\"lookup-extractor\",\"id\":\"cities\",\"rules\":[{\"source\":[\"body\"],\"target\":\"\"," + cities + "},"
        + "{\"source\":[\"body\"],\"target\":\"city_ss\",\"writeMode\":\"overwrite\"," + cities + "}]}",
        new PipelineDocument("d1").addField("body", "Flights from Paris to New York daily"));
    assertEquals(first().toString(), Arrays.asList("Paris", "New York"), first().getFieldValues("city_ss"));
  }

  @Test
  public void indexingRpcMergesTheServiceResponse() throws Exception {
    // Port 0 takes a free port, read back into the stage's uri below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/books/", exchange -> {
      // substring(7) drops the "/books/" prefix, so the echoed isbn is whatever the stage put in
      // the path; ${isbn} gives /books/42.
      byte[] body = ("{\"isbn\":\"" + exchange.getRequestURI().getPath().substring(7) + "\",\"price\":12.5}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      // mappingRules reads price from the parsed body under /response and writes it to price_d.
      run("{\"type\":\"indexing-rpc\",\"id\":\"prices\",\"params\":{\"uri\":\"http://127.0.0.1:" + server.getAddress().getPort()
          + "/books/${isbn}\",\"method\":\"GET\"},\"mappingRules\":[{\"path\":\"/response/price\",\"target\":\"price_d\"}]}",
          new PipelineDocument("d1").addField("isbn", "42"));
    } finally {
      // Stopped in finally with no delay so the port is freed even if run throws.
      server.stop(0);
    }
    // String.valueOf lets the value pass whether it is stored as a number or as text.
    assertEquals(first().toString(), "12.5", String.valueOf(first().getFirstFieldValue("price_d")));
  }

  @Test
  public void jdbcLookupJoinsTheMatchingRow() throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database for the JVM's life, so the stage's own
    // connections see the table.
    String url = "jdbc:h2:mem:books;DB_CLOSE_DELAY=-1";
    Properties user = new Properties();
    user.setProperty("user", "sa");
    // The connection stays open around run, so the rows exist while the stage queries.
    try (Connection db = new org.h2.Driver().connect(url, user)) {
      db.createStatement().execute("CREATE TABLE books (isbn VARCHAR(20), title VARCHAR(100))");
      db.createStatement().execute("INSERT INTO books VALUES ('42', 'Dune'), ('7', 'Emma')");
      // The latch also waits for the data source, so the lookup does not run before the JDBC
      // wiring is ready.
      readyBeforeSending.add(DataSourceProvider.class);
      // The document's isbn "7" fills the statement's one parameter and selects Emma. join with
      // prefix book adds the row's columns to the document.
      run("{\"type\":\"jdbc-index-lookup\",\"id\":\"db\",\"driver\":\"org.h2.Driver\",\"connection\":\"" + url + "\","
          + "\"username\":\"sa\",\"password\":\"\",\"preparedStatement\":\"SELECT title FROM books WHERE isbn = ?\","
          + "\"preparedStatementKeys\":[\"isbn\"],\"join\":true,\"prefix\":\"book\"}",
          new PipelineDocument("d1").addField("isbn", "7"));
    }
    // H2 reports the unquoted column in upper case, which gives TITLE inside the joined field
    // name.
    assertEquals(first().toString(), "Emma", first().getFirstFieldValue("book_TITLE_1"));
  }

  @Test
  public void updateExistingDocSetsFieldsOfTheRelatedDocInSolr() throws Exception {
    // One Solr node, with its files in a temporary folder that the rule deletes.
    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, tmp.newFolder().toPath(), JettyConfig.builder().build());
    try {
      solr.uploadConfigSet(Paths.get(getClass().getResource("/solr/books/conf").toURI()), "books");
      CloudSolrClient client = solr.getSolrClient();
      // One shard and one replica, waited on until active so the add below does not race
      // collection creation.
      CollectionAdminRequest.createCollection("books", "books", 1, 1).process(client);
      solr.waitForActiveCollection("books", 1, 1);
      client.add("books", new SolrInputDocument("id", "b1", "title", "Dune"));
      client.commit("books");
      // Set before run so the SolrClientFactory proxy hands the stage this cluster's client.
      solrClient = client;

      // ${book_s} resolves to b1 for the real-time get, and the found document's last_review_s
      // gets the review text.
      run("{\"type\":\"update-existing-doc\",\"id\":\"reviews\",\"collection\":\"books\",\"realTimeGetQuery\":\"id:${book_s}\","
          + "\"fieldsToUpdate\":[{\"key\":\"last_review_s\",\"value\":\"${text}\"}]}",
          new PipelineDocument("r1").addField("book_s", "b1").addField("text", "A classic"));
      SolrDocument book = null;
      // Polls up to 100 times, 100 ms apart, since the update may land after run returns.
      for (int i = 0; i < 100 && (book == null || book.get("last_review_s") == null); i++) {
        Thread.sleep(100);
        book = client.getById("books", "b1");
      }
      assertEquals(String.valueOf(book), "A classic", book.getFirstValue("last_review_s"));
      // The other fields of the stored book must survive the update.
      assertEquals("Dune", book.getFirstValue("title"));
    } finally {
      solr.shutdown();
    }
  }

  @Test
  public void apolloStageForwardsDocumentsToAnotherPipeline() throws Exception {
    run("{\"type\":\"apollo\",\"id\":\"forward\",\"pipeline\":\"archive\",\"collection\":\"old-books\"}",
        new PipelineDocument("d1").addField("title", "Dune"));
    // The proxy records pipeline, collection and the forwarded ids, so one line is expected for
    // d1.
    assertEquals(first().toString(), Arrays.asList("archive old-books [d1]"), forwarded);
  }

  @Test
  public void signalFormatterNormalizesARawSignal() throws Exception {
    // A shared static finder on loopback ports 47950–47955. The node listens in the same range, so
    // it finds only itself.
    TcpDiscoveryVmIpFinder finder = new TcpDiscoveryVmIpFinder(true);
    finder.setAddresses(Collections.singletonList("127.0.0.1:47950..47955"));
    // The node gets a temporary work folder. It must be started before run, since the Ignite
    // provider is read when the stage is made.
    ignite = Ignition.start(new IgniteConfiguration().setIgniteInstanceName("index-stage-types-test")
        .setWorkDirectory(tmp.newFolder().getAbsolutePath())
        .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(finder).setLocalAddress("127.0.0.1").setLocalPort(47950).setLocalPortRange(5)));
    try {
      run("{\"type\":\"signal-formatter\",\"id\":\"signals\",\"flatten\":true}",
          new PipelineDocument("s1").addField("type", "click").addField("timestamp", 1580428800000L)
              .addField("params.docId", "b1").addField("params.query", "dune"));
    } finally {
      // Closed in finally so the discovery ports are free for later tests.
      ignite.close();
    }
    assertEquals(first().toString(), "click", first().getFirstFieldValue("type"));
    // The millisecond timestamp gives the expected day name and the day-truncated ISO instant.
    assertEquals("Friday", first().getFirstFieldValue("day_of_week"));
    assertEquals("2020-01-31T00:00:00.000Z", first().getFirstFieldValue("date_day"));
  }

  @Test
  public void managedJavascriptRunsTheScriptStoredAsABlob() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Serves the script with the blob type header a js-index blob carries. The script adds shout_s
    // as the upper-cased title.
    server.createContext("/blobs/shout.js", exchange -> {
      byte[] body = "function(doc) { doc.addField('shout_s', doc.getFirstFieldValue('title').toUpperCase()); return doc; }"
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/javascript");
      exchange.getResponseHeaders().add("fusion-blob-type", "file:js-index");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      // The ref's blob id "shout.js" is appended to this base by the blob proxy.
      blobStore = "http://127.0.0.1:" + server.getAddress().getPort() + "/blobs/";
      run("{\"type\":\"managed-js-index\",\"id\":\"js\",\"ref\":\"blob:shout.js\"}",
          new PipelineDocument("d1").addField("title", "Dune"));
    } finally {
      server.stop(0);
    }
    assertEquals(first().toString(), "DUNE", first().getFirstFieldValue("shout_s"));
  }

  /** The Fusion client of the API, whose blob resource reads the test's blob store over HTTP. */
  private FusionClient blobs() {
    // Any method does a GET on blobStore plus its first argument and returns the raw JAX-RS
    // response.
    BlobClientResource store = (BlobClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {BlobClientResource.class}, (proxy, method, args) -> http.target(blobStore + args[0]).request().get());
    // Any method applies its callable to the store proxy and wraps the result as a 200 success.
    FusionTarget<BlobClientResource> target = (FusionTarget<BlobClientResource>) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {FusionTarget.class}, (proxy, method, args) -> FusionValueResponse.success(Response.Status.OK,
            ((FusionTarget.RequestCallable<BlobClientResource, Object>) args[0]).apply(store)));
    // Every method of the client returns the same target, so whatever path the stage takes, a blob
    // request reaches the HTTP server.
    return (FusionClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FusionClient.class},
        (proxy, method, args) -> target);
  }

  /** A client component without service discovery: the stages only check that one is there. */
  private static ClientComponent clients() {
    try {
      // The null arguments and the null factory leave out discovery. The constructor declares a
      // checked exception, which is rethrown unchecked.
      return new ClientComponent(null, null, null, null, null) {
        @Override
        protected ClientResourceFactory initializeFactory(CuratorComponent curator) {
          return null;
        }
      };
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private PipelineDocument first() {
    // Checked first, so a stage error fails the test with the failing stage ids, not with an empty
    // or wrong output.
    assertEquals(failedStages.toString(), 0, failedStages.size());
    return out.get(0);
  }

  private void run(String stageJson, PipelineDocument... docs) throws Exception {
    // Registered on every call. The same classes come each time, so repeat calls leave the mapper
    // unchanged.
    mapper.registerSubtypes(MultivalueResolverConfig.class, HTMLTransformConfig.class, RegexReplacementConfig.class,
        IncludeDocConfig.class, ShortLengthFilterConfig.class, SetPropertyIndexStageConfig.class, LoggingMessageStageConfig.class,
        GeoipLookupConfig.class,
        SMTPMessageStageConfig.class, PagerDutyMessageStageConfig.class,
        LookupExtractionConfig.class, IndexingRPCConfig.class,
        JDBCIndexStageConfig.class, UpdateRelatedDocConfig.class,
        ApolloStageConfig.class, SignalFormatterConfig.class,
        ManagedJavascriptIndexConfig.class, LoggingIndexStageConfig.class);
    // Properties left out take the defaults of the stage's schema (where a config of defaults alone is valid).
    StageConfig given = mapper.readValue(stageJson, StageConfig.class);
    List<StageConfig> configs = new ArrayList<>();
    try {
      // newDefaultStageConfig builds the schema's default instance for the given class. Its
      // properties are overlaid with those in the JSON, so given values win.
      ObjectNode config = mapper.valueToTree(new SchemaValidator(mapper).newDefaultStageConfig(given.getClass()));
      config.setAll((ObjectNode) mapper.readTree(stageJson));
      configs.add(mapper.treeToValue(config, StageConfig.class));
    } catch (IllegalArgumentException | IOException defaultsInvalid) {
      configs.add(given);
    }

    // send records the messages and returns the shared answer. Every other method returns null.
    MessagingClientResource messaging = (MessagingClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {MessagingClientResource.class}, (proxy, method, args) -> {
          if (method.getName().equals("send")) {
            sent.addAll((List<Message>) args[0]);
            return messagingAnswer;
          }
          return null;
        });
    // A TypeLiteral keeps the generic type, so the binding and lookup use
    // StageFactory<PipelineDocument>, not the raw type.
    Key<StageFactory<PipelineDocument>> key = Key.get(new TypeLiteral<StageFactory<PipelineDocument>>() {});
    // the program's WhenReady wiring; the API's ResourceClientDependencyHelper marks the messaging client ready
    Injector injector = Guice.createInjector(new WhenReadyModule(), new AbstractModule() {
      @Override
      protected void configure() {
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
        bind(ObjectMapper.class).toInstance(mapper);
        bind(MessagingClientResource.class).toInstance(messaging);
        bind(ClientComponent.class).toInstance(clients());
        bind(FusionClient.class).toInstance(blobs());
        bind(ManagedJavascriptSupplier.class).to(BlobJavascriptSupplier.class);
        // The lambda reads the field when Guice provides the value, not when the module is built.
        bind(Ignite.class).toProvider((Provider<Ignite>) () -> ignite);
        // every collection is served by the test's Solr client
        bind(SolrClientFactory.class).toInstance((SolrClientFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {SolrClientFactory.class}, (proxy, method, args) ->
                method.getName().equals("getSolrServer") ? solrClient : method.getName().equals("getCommitWithin") ? 100 : null));
        bind(DataSourceProvider.class).to(BlobStoreBackedDataSourceProvider.class);
        // the API's blob store, which holds the geoip database
        bind(BlobStore.class).toInstance((BlobStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BlobStore.class},
            (proxy, method, args) -> Optional.of(new Blob((String) args[0], null, null, null, null, -1, null, 1, null, null) {
              @Override
              public InputStream open() {
                return new ByteArrayInputStream(cityDatabase());
              }
            })));
        // The single builder handles only the http scheme and runs calls through the shared Jersey
        // client.
        bind(CallFactory.class).toInstance(new CallFactory(Collections.singleton(new CallBuilder() {
          @Override
          public Call build(CallParams params) {
            return new HttpCall(http, params);
          }

          @Override
          public String[] getSchemes() {
            return new String[] {"http"};
          }
        })));
        bind(ResourceLoader.class).toInstance(new ResourceLoader() {
          @Override
          public InputStream get(String name) {
            // Any name returns the same three cities, while exists admits only cities.txt.
            return new ByteArrayInputStream("paris\nnew york\nrome".getBytes(StandardCharsets.UTF_8));
          }

          @Override
          public boolean exists(String name) {
            return name.equals("cities.txt");
          }

          @Override
          public List<String> listResources() {
            return Arrays.asList("cities.txt");
          }
        });
        // Only stage classes in this set can be made, so a new type needs its stage here and its
        // config registered above.
        bind(key).toInstance(new IndexStageFactory(ImmutableSet.of(MultivalueResolverStage.class, HTMLTransformStage.class,
            RegexReplacementStage.class, IncludeDocStage.class, ShortLengthFilterStage.class, SetPropertyIndexStage.class,
            GeoipLookupStage.class, LoggingIndexMessageStage.class, SMTPIndexMessageStage.class, PagerDutyIndexMessageStage.class, LookupExtractorStage.class,
            IndexingRPCStage.class, JDBCIndexStage.class,
            UpdateRelatedDocStage.class, ApolloStage.class, SignalFormatterStage.class,
            ManagedJavascriptIndexStage.class, LoggingIndexStage.class), binder()));
      }
    });
    StageFactory<PipelineDocument> factory = injector.getInstance(key);
    DependencyManager dependencies = injector.getInstance(DependencyManager.class);
    // Marking the client proxies ready is what frees stages whose WhenReady methods wait on them.
    dependencies.isReady(messaging);
    // the index pipeline client that the API makes for /index-pipelines
    dependencies.isReady(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IndexPipelineClientResource.class},
        (proxy, method, args) -> {
          if (method.getName().equals("indexPipelineDocument")) {
            // The eleventh-index argument holds the documents. Only their ids are kept, after the
            // pipeline and collection arguments.
            forwarded.add(args[0] + " " + args[1] + " " + ((List<PipelineDocument>) args[11]).stream().map(PipelineDocument::getId).collect(Collectors.toList()));
          }
          return null;
        }));
    // no driver blobs: the JDBC driver is on the class path
    dependencies.isReady(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BlobClientResource.class},
        (proxy, method, args) -> method.getName().equals("listBlobManifests") ? Collections.emptyList() : null));

    // One pipeline holding the single stage config. Each call gets new metrics and configuration
    // objects.
    IndexPipeline pipeline = new IndexPipeline("instance-1", "pipe", configs, factory, new MetricRegistry(), new MetricRegistry(),
        new ConfigurationComponent(new ZooKeeperConfigurationComponent(), new MetricRegistry()), ImmutableMap.of());
    // the stage (and what it was made with) is ready once its WhenReady methods have run
    CountDownLatch stageReady = new CountDownLatch(1);
    // The callback asks for the classes in readyBeforeSending, and its satisfied hook releases the
    // latch.
    dependencies.registerDependencies(stageReady, Collections.singletonList(new DependencyManager.DependencyCallback() {
      @Override
      public List<Class<?>> getDependencies() {
        return readyBeforeSending;
      }

      @Override
      public void dependenciesSatisfied(Object[] ready) {
        stageReady.countDown();
      }
    }));
    pipeline.start();
    // Fails after ten seconds instead of hanging when a dependency never becomes ready.
    assertTrue(stageReady.await(10, TimeUnit.SECONDS));
    for (PipelineDocument doc : docs) {
      pipeline.send(doc, ImmutableMap.of(), new StageCallback<PipelineDocument>() {
        @Override
        public void onStageEmit(PipelineDocument message, Context context, String stageId, StageConfig stage, boolean isLast) {
          // Only emits from the last stage are results, so a stage that emits several documents
          // adds each one.
          if (isLast) {
            out.add(message);
            contexts.add(context);
          }
        }

        @Override
        public void onStageError(PipelineDocument message, Context context, String stageId, StageConfig stage, Throwable t) {
          // The trace is printed so the cause shows in the test log, while only the stage id is
          // kept for asserts.
          t.printStackTrace();
          failedStages.add(stageId);
        }

        @Override
        public void onStageEvent(Object event) {
        }
      });
    }
    // Stopped after every document has been sent.
    pipeline.stop();
  }
}
