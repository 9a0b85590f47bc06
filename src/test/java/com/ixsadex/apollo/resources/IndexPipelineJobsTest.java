/*
 * Runs the index pipeline, stage, index profile and parser resources against one setup that start
 * builds once for the whole class and stop takes down. That setup is a one-node SolrCloud, a
 * single Guice injector whose ZooKeeper-backed stores live in that cluster's ZooKeeper, and a
 * Jetty server serving the pipeline resource over HTTP. Every test takes its resources from the
 * same static injector, so pipelines, parsers and profiles written by one test stay stored for the
 * others. runStage gives each stage test a pipeline under a random id so those tests do not clash.
 * start sets the hostname, context path and port properties before it obtains
 * IndexPipelineService, the service that registers the resource the delete reaches on each node.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.apollo.LicenseGuiceModule;
import com.ixsadex.apollo.IndexPipelineGuiceModule;
import com.ixsadex.apollo.IndexPipelineService;
import com.ixsadex.apollo.archiving.ArchivingComponent;
import com.ixsadex.apollo.archiving.NoopArchivingComponentImpl;
import com.ixsadex.apollo.blob.BlobModule;
import com.ixsadex.apollo.blob.sql.DataSourceProviderModule;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.call.impl.ServiceCallBuilder;
import com.ixsadex.apollo.call.impl.SolrCallBuilder;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.IgniteModule;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.modules.DefaultModule;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexPipelineComponentModule;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserGuiceModule;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.Authorizer;
import com.ixsadex.apollo.security.DefaultStringDecryptorProvider;
import com.ixsadex.apollo.security.DefaultStringEncryptorProvider;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.KeyStoreProvider;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.HistoryModule;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.netflix.config.ConfigurationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.container.ResourceContext;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrDocumentList;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index pipeline jobs through their resources, made by the program's own modules (stage and
 * parser discovery, ZooKeeper stores, the key ring) on a SolrCloud of the test's own and its
 * ZooKeeper.
 * <ul>
 * <li>An index pipeline is created, listed, read and deleted, stored in ZooKeeper;
 * a document sent through it (simulated, so no Solr) comes out mapped by its stage, a debug run
 * shows each stage's output and the runs show in the pipeline's metrics; a pipeline with an
 * unknown stage type or a stage config outside its schema is refused; the delete stops the
 * pipeline on every node that the registry lists, over HTTP, and the pipeline is then not found.
 * Documents indexed through a pipeline that ends in the Solr index stage are found in Solr.</li>
 * <li>Stage types run as the API runs them: a script edits documents, matching documents
 * are dropped, dates are parsed to Solr's form, a regex group is extracted,
 * the language is detected.</li>
 * <li>A stage instance is stored, listed and tried on documents; an unknown one is not
 * found.</li>
 * <li>An index profile names a pipeline and a collection, and only a caller allowed to
 * index through them may create it.</li>
 * <li>Documents are indexed and debugged through an index profile.</li>
 * <li>A parser configuration is stored and parses an uploaded file into documents;
 * an uploaded zip gives a document per file in it. The field-parser stage parses a field
 * with a stored parser.</li>
 * </ul>
 */
public class IndexPipelineJobsTest {

  /**
   * As a class rule the folder exists before start runs and is deleted after stop; it holds both
   * the var directory and the Solr home.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Its embedded ZooKeeper also serves the program's stores, so it must stay up until curator is
   * closed.
   */
  private static MiniSolrCloudCluster solr;
  /**
   * Built once in start; every test asks it for the resources and stores it needs.
   */
  private static Injector injector;
  /**
   * Kept only so stop can close the ZooKeeper client.
   */
  private static CuratorComponent curator;
  /**
   * The same instance is bound into the injector, so the JSON the tests read is parsed exactly as
   * the resources parse it.
   */
  private static ObjectMapper mapper;
  /**
   * Created with port 0, so its real port is known only after it starts.
   */
  private static Server server;

  @BeforeClass
  public static void start() throws Exception {
    // the node's service id goes to a var directory of the test's own
    System.setProperty("var.dir", tmp.getRoot().getPath());
    // One Jetty node under the /solr context, with its files in the class's temporary folder; the
    // cluster starts its own ZooKeeper.
    solr = new MiniSolrCloudCluster(1, tmp.newFolder("solr").toPath(), JettyConfig.builder().setContext("/solr").build());
    CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
    // getZkHost gives the bare host and port, so the program's stores sit at the ZooKeeper root,
    // while the search cluster below uses getZkAddress, which carries Solr's chroot.
    curatorConfiguration.zkConnect = Suppliers.ofInstance(solr.getZkServer().getZkHost());
    MetricRegistry metrics = new MetricRegistry();
    // The program's configured mapper rather than a plain one, so the pipeline and parser JSON in
    // the tests reads as the API reads it.
    mapper = ObjectMapperFactory.create();
    // The lambda module adds the bindings the test supplies itself, next to the program's own
    // modules.
    injector = Guice.createInjector(new IndexPipelineGuiceModule(), new IndexPipelineComponentModule(),
        new LinkModule(), new DefaultModule(), new ParserGuiceModule(), new BlobModule(),
        new DataSourceProviderModule(), new IgniteModule(), new HistoryModule(), new LicenseGuiceModule(), binder -> {
          binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
          binder.bind(MetricRegistry.class).toInstance(metrics);
          binder.bind(ObjectMapper.class).toInstance(mapper);
          // A dependency manager over a fresh EventBus, private to this injector.
          binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
          binder.bind(ConfigurationComponent.class).toInstance(new ConfigurationComponent(null, metrics));
          // Archiving is bound to its no-op implementation, so nothing is archived during the
          // tests.
          binder.bind(ArchivingComponent.class).to(NoopArchivingComponentImpl.class);
          // call builders, which the program binds through their @AutoBindSingleton(multiple = true)
          Multibinder<CallBuilder> callBuilders = Multibinder.newSetBinder(binder, CallBuilder.class);
          // Each addBinding adds one member to the injected Set<CallBuilder>; leaving one out
          // removes that kind of call.
          callBuilders.addBinding().to(ServiceCallBuilder.class);
          callBuilders.addBinding().to(SolrCallBuilder.class);
          // the key bindings of the API's listener
          binder.bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class).in(Singleton.class);
          binder.bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class).in(Singleton.class);
          // Singleton scope means each provider runs once per injector, so every consumer shares
          // one key ring and key store.
          binder.bind(KeyRing.class).toProvider(KeyRingProvider.class).in(Singleton.class);
          binder.bind(KeyStore.class).toProvider(KeyStoreProvider.class).in(Singleton.class);
        });
    // Fetched here so stop can close the client it opened.
    curator = injector.getInstance(CuratorComponent.class);
    // the default search cluster is the test's SolrCloud
    injector.getInstance(SearchClusterStore.class).putItem(SearchCluster.DEFAULT_CLUSTER,
        new SearchCluster(SearchCluster.DEFAULT_CLUSTER, solr.getZkServer().getZkAddress(), true, null), -1, true);

    // the pipeline resource served over HTTP and registered by its service, as the API does: a
    // delete stops the pipeline on every node through the registry
    server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/v1");
    // The registered resource is the injector's instance, so HTTP calls reach the same Guice-built
    // stores as the direct calls in the tests.
    context.addServlet(new ServletHolder(new ServletContainer(
        new ResourceConfig().register(injector.getInstance(IndexPipelineResource.class)))), "/*");
    server.setHandler(context);
    // Must run before the port is read, because port 0 is replaced by a free port only when the
    // connector opens.
    server.start();
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.hostname", "localhost");
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.contextPath", "/");
    // Server(0) makes a single ServerConnector, so the first connector carries the chosen port.
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.port",
        ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    // Obtained only for its side effect of registering the pipeline resource; the instance itself
    // is not kept.
    injector.getInstance(IndexPipelineService.class);
  }

  @AfterClass
  public static void stop() throws Exception {
    // Each step is null-checked because start may have failed before that field was set.
    if (server != null) server.stop();
    if (curator != null) curator.close();
    // Solr goes last because its ZooKeeper backs the client closed on the line before.
    if (solr != null) solr.shutdown();
    System.clearProperty("var.dir");
    // The properties are cleared so that later test classes in the same JVM do not see this
    // server's address.
    ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.hostname");
    ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.port");
    ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.contextPath");
  }

  @Test
  public void pipelinesAreStoredRunAndDeleted() throws Throwable {
    IndexPipelineResource resource = injector.getInstance(IndexPipelineResource.class);
    // One field-mapping stage with id map that moves name to title.
    IndexPipelineDefinition pipeline = mapper.readValue("{\"id\":\"books\",\"stages\":[{\"type\":\"field-mapping\","
        + "\"id\":\"map\",\"mappings\":[{\"source\":\"name\",\"target\":\"title\",\"operation\":\"move\"}]}]}",
        IndexPipelineDefinition.class);
    // Stores the pipeline in ZooKeeper, where the list and read below find it.
    resource.createPipeline(pipeline);
    assertTrue(resource.listPipelines().stream().anyMatch(p -> "books".equals(p.getId())));
    assertEquals("field-mapping", resource.getPipeline("books").getStageConfigurations().get(0).getType());

    // A simulated run on collection library; b1 with name=Dune comes back with title=Dune.
    IndexPipelineStatResponse response = resource.indexPipelineDocument("books", "library", true, true, -1, false,
        null, true, null, null, null,
        Collections.singletonList(new PipelineDocument("b1").addField("name", "Dune")), null);
    PipelineDocument out = response.getDocs().get(0);
    assertEquals(out.toString(), "Dune", out.getFirstFieldValue("title"));
    // A move, unlike a copy, removes the source field, so name is gone.
    assertFalse(out.hasField("name"));
    // a debug run gives each stage's output; the run is counted in the pipeline's metrics
    IndexPipelineClientResource.IndexPipelineDebugResponse debug = resource.debugPipelineDocument("books", "library",
        true, true, 10, null, true, null, null, null,
        Collections.singletonList(new PipelineDocument("b2").addField("name", "Emma")), null);
    // The debug output is keyed by stage id; entry 0 under map is the document as that stage left
    // it, here b2 with title=Emma.
    assertEquals("Emma", debug.output.get("map").get(0).doc.getFirstFieldValue("title"));
    // Both runs above are counted, so the metrics list of the pipeline is not empty.
    assertFalse(resource.getPipelineMetrics("books", null, null, null, null).getMetricsList().isEmpty());

    // Exception is caught because the refusal may come from readValue or from the resource; fail
    // throws an AssertionError, which this catch does not swallow.
    try {
      resource.createOrUpdatePipeline("books", null, mapper.readValue(
          "{\"id\":\"books\",\"stages\":[{\"type\":\"no-such-stage\",\"id\":\"x\"}]}", IndexPipelineDefinition.class));
      fail("a stage of unknown type was accepted");
    } catch (Exception e) {
      // refused while reading or validating
    }
    // a stage config outside its schema is refused
    try {
      // A short-filter whose filter has length 0, outside that stage's schema; only RESTError is
      // caught, so a refusal while reading would fail the test.
      resource.createPipeline(mapper.readValue("{\"id\":\"short\",\"stages\":[{\"type\":\"short-filter\",\"id\":\"s\","
          + "\"filters\":[{\"sourceField\":\"body\",\"length\":0}]}]}", IndexPipelineDefinition.class));
      fail("a stage config breaking its schema was accepted");
    } catch (RESTError e) {
      // The status must be 400, a refused request, rather than any other error.
      assertEquals(e.toString(), 400, e.getHttpStatus());
    }

    // Removes the pipeline from the store and, per the HTTP setup in start, stops it on each
    // registered node.
    resource.deletePipeline("books", null);
    try {
      // Reading the deleted id must give 404.
      resource.getPipeline("books");
      fail("a deleted pipeline was found");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }

  @Test
  public void documentsIndexedThroughAPipelineAreFoundInSolr() throws Throwable {
    // Creates the library collection in the test's SolrCloud, which the solr-index stage below
    // writes to.
    CollectionManager collections = injector.getInstance(CollectionManager.class);
    collections.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("library"), -1));
    IndexPipelineResource resource = injector.getInstance(IndexPipelineResource.class);
    // Mapping then indexing: name is moved to title_s, a field Solr can match exactly, and the
    // solr-index stage sends the result to Solr.
    resource.createPipeline(mapper.readValue("{\"id\":\"library-docs\",\"stages\":[{\"type\":\"field-mapping\","
        + "\"id\":\"map\",\"mappings\":[{\"source\":\"name\",\"target\":\"title_s\",\"operation\":\"move\"}]},"
        + "{\"type\":\"solr-index\",\"id\":\"solr\"}]}", IndexPipelineDefinition.class));

    // This call passes false in the places where the simulated runs pass true, and its documents
    // reach Solr.
    resource.indexPipelineDocument("library-docs", "library", false, false, -1, false, false, true, null, null, null,
        Arrays.asList(new PipelineDocument("b1").addField("name", "Dune"), new PipelineDocument("b2").addField("name", "Emma")), null);
    // Without the commit the new documents would not yet be visible to the query.
    solr.getSolrClient().commit("library");
    // Only b2 has title_s=Emma, so exactly one document matches.
    SolrDocumentList found = solr.getSolrClient().query("library", new SolrQuery("title_s:Emma")).getResults();
    assertEquals(1, found.getNumFound());
    // The pipeline document's id is the id of the stored Solr document.
    assertEquals("b2", found.get(0).getFirstValue("id"));
  }

  @Test
  public void theJavascriptStageRunsItsScriptOnEachDocument() throws Throwable {
    // The script reads title and adds its upper-case form as shout_s: Dune becomes DUNE.
    List<PipelineDocument> out = runStage("{\"type\":\"javascript-index\",\"id\":\"js\",\"script\":"
        + "\"function(doc) { doc.addField('shout_s', doc.getFirstFieldValue('title').toUpperCase()); return doc; }\"}",
        new PipelineDocument("d1").addField("title", "Dune"));
    assertEquals("DUNE", out.get(0).getFirstFieldValue("shout_s"));
  }

  @Test
  public void theExcludeStageDropsMatchingDocuments() throws Throwable {
    // A rule matching draft in status: d1 is dropped and d2 passes.
    List<PipelineDocument> out = runStage("{\"type\":\"exclude-doc\",\"id\":\"drafts\",\"matchRules\":"
        + "[{\"field\":\"status\",\"pattern\":\"draft\"}]}",
        new PipelineDocument("d1").addField("status", "draft"), new PipelineDocument("d2").addField("status", "final"));
    // Exactly one document survives, and it must be d2.
    assertEquals(1, out.size());
    assertEquals("d2", out.get(0).getId());
  }

  @Test
  public void theDateStageWritesSolrDates() throws Throwable {
    // 31/01/2020 read as dd/MM/yyyy in UTC gives midnight on 2020-01-31.
    List<PipelineDocument> out = runStage("{\"type\":\"date-parsing\",\"id\":\"dates\",\"sourceFields\":[\"published\"],"
        + "\"dateFormats\":[\"dd/MM/yyyy\"],\"defaultTimezone\":\"UTC\"}",
        new PipelineDocument("d1").addField("published", "31/01/2020"));
    // startsWith leaves room for whatever follows the seconds in Solr's date form.
    assertTrue(out.get(0).toString(), out.get(0).getFieldValues("published").stream()
        .anyMatch(v -> String.valueOf(v).startsWith("2020-01-31T00:00:00")));
  }

  @Test
  public void theRegexExtractorCopiesAMatchedGroup() throws Throwable {
    // The Java literal becomes the regex SKU-(\d+); on Order SKU-42 shipped, group 1 is 42,
    // written to sku_s.
    List<PipelineDocument> out = runStage("{\"type\":\"regex-extractor\",\"id\":\"sku\",\"rules\":[{\"source\":[\"body\"],"
        + "\"target\":\"sku_s\",\"pattern\":\"SKU-(\\\\d+)\",\"group\":1}]}",
        new PipelineDocument("d1").addField("body", "Order SKU-42 shipped"));
    assertEquals(out.get(0).toString(), "42", out.get(0).getFirstFieldValue("sku_s"));
  }

  @Test
  public void theLanguageStageDetectsTheLanguage() throws Throwable {
    // Detects the language of body and writes it to a document field named body plus the _lang
    // postfix.
    List<PipelineDocument> out = runStage("{\"type\":\"lang-detect\",\"id\":\"lang\",\"source\":[\"body\"],"
        + "\"outputType\":\"document\",\"documentPostfix\":\"_lang\"}",
        new PipelineDocument("d1").addField("body", "Le chat dort sur le canapé pendant que les enfants jouent dans le jardin."));
    // The French sentence must give fr in body_lang.
    assertEquals(out.get(0).toString(), "fr", out.get(0).getFirstFieldValue("body_lang"));
  }

  /** The documents that a pipeline of the one stage gives back, run as the API runs it (simulated: no Solr). */
  private static List<PipelineDocument> runStage(String stageJson, PipelineDocument... docs) throws Exception, RESTError {
    IndexPipelineResource resource = injector.getInstance(IndexPipelineResource.class);
    // A random id keeps each call's pipeline apart in the shared store.
    String id = "stage-" + UUID.randomUUID();
    // Wraps the single stage JSON into a one-stage pipeline definition.
    resource.createPipeline(mapper.readValue("{\"id\":\"" + id + "\",\"stages\":[" + stageJson + "]}", IndexPipelineDefinition.class));
    // The same arguments as the simulated run in pipelinesAreStoredRunAndDeleted, so no Solr is
    // reached.
    return resource.indexPipelineDocument(id, "library", true, true, -1, false, null, true, null, null, null,
        Arrays.asList(docs), null).getDocs();
  }

  @Test
  public void aStageInstanceIsStoredAndTriedOnDocuments() throws Throwable {
    IndexStageResource stages = injector.getInstance(IndexStageResource.class);
    // The private crudHelper of AbstractStageResource is replaced by reflection with one built by
    // SignalsCollectionsTest.crudHelper, whose context lets subject admin do anything.
    Field crud = AbstractStageResource.class.getDeclaredField("crudHelper");
    crud.setAccessible(true);
    crud.set(stages, SignalsCollectionsTest.crudHelper(mapper,
        new AuthorizationContext(Authorizer.ALLOW_ALL, new Subject("admin", Collections.emptyList())), () -> injector.getInstance(LinkManager.class)));

    // A regex-filter instance with id no-secrets whose rule matches secret values that start with
    // pw.
    stages.createStage(mapper.readValue("{\"type\":\"regex-filter\",\"id\":\"no-secrets\",\"filters\":"
        + "[{\"field\":\"secret\",\"pattern\":\"^pw.*\"}]}", StageConfig.class));
    // Listing by type regex-filter must include the stored instance.
    assertTrue(stages.listStageInstances("regex-filter").stream().anyMatch(stage -> "no-secrets".equals(stage.getId())));

    // Runs the stored instance on one document; the result is copied into a list so it can be
    // sized and indexed.
    List<PipelineDocument> out = Lists.newArrayList(stages.testStage("no-secrets", "library",
        Collections.singletonList(new PipelineDocument("d1").addField("secret", "pw123").addField("title", "Emma"))));
    assertEquals(1, out.size());
    // The document is kept, but its matching secret field (pw123) is removed and the other fields
    // stay.
    assertFalse(out.get(0).hasField("secret"));
    assertEquals("Emma", out.get(0).getFirstFieldValue("title"));
    try {
      // An id never stored must give 404, even with no documents.
      stages.testStage("no-such-stage", "library", Collections.emptyList());
      fail("an unknown stage instance was tried");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }

  @Test
  public void anIndexProfileNamesAPipelineTheCallerMayUse() throws Throwable {
    IndexProfileCRUDResource profiles = injector.getInstance(IndexProfileCRUDResource.class);
    // the caller's authorization, which Jersey gives the resource per request
    Field authz = IndexProfileCRUDResource.class.getDeclaredField("authzContext");
    authz.setAccessible(true);
    // The caller may only POST under /index-pipelines/books/collections/library/, so this glob
    // decides which profiles it may create.
    authz.set(profiles, new AuthorizationContext(new RegexpAuthorizer(), new Subject("indexer", Collections.singletonList(
        new GlobPermission(EnumSet.of(HttpMethod.POST), "/index-pipelines/books/collections/library/**")))));

    // Pipeline books into collection library lies inside the caller's permission, so creation
    // succeeds.
    profiles.createEntity(new IndexProfile("web", "books", "library", "_system", null));
    IndexProfile stored = profiles.getEntity("web");
    assertEquals("books", stored.getPipelineId());
    assertEquals("library", stored.getCollectionId());
    try {
      // Collection secrets is outside the glob, so the same caller gets 403.
      profiles.createEntity(new IndexProfile("other", "books", "secrets", "_system", null));
      fail("a profile on a collection the caller may not index into was created");
    } catch (RESTError e) {
      assertEquals(403, e.getHttpStatus());
    }
    // Deletes the profile; reading it afterwards must give 404.
    profiles.deleteEntity("web", null);
    try {
      profiles.getEntity("web");
      fail("a deleted profile was found");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }

  @Test
  public void aStoredParserParsesAnUploadedFile() throws Throwable {
    ParserResource parsers = injector.getInstance(ParserResource.class);
    // A JSON parser whose json stage takes each element under /books as one document.
    parsers.createEntity(mapper.readValue("{\"id\":\"books-json\",\"enableMediaTypeDetection\":true,"
        + "\"maxParserDepth\":16,\"parserStages\":"
        + "[{\"type\":\"json\",\"id\":\"j\",\"rootPath\":\"/books\"}]}", ParserConfig.class));

    // The upload is given as application/json and parsed straight into documents.
    ParserClientResource.ParserResponse response = parsers.parseFileDirect("books-json", 100, 0, "application/json", null,
        new ByteArrayInputStream("{\"books\":[{\"title\":\"Dune\"},{\"title\":\"Emma\"}]}".getBytes(StandardCharsets.UTF_8)));
    // Two array elements give two documents; the errors go into the failure message.
    assertEquals(response.errors.toString(), Integer.valueOf(2), response.totalDocuments);
    // The order of the array is kept: Emma, the second element, is document 1.
    assertEquals("Emma", response.documents.get(1).getFirstFieldValue("title"));
  }

  // an uploaded zip is opened and the HTML page and text file in it are parsed
  @Test
  public void aStoredParserOpensAnUploadedZip() throws Throwable {
    ParserResource parsers = injector.getInstance(ParserResource.class);
    // html, text and tika stages; flattenCompound is off, so the zip is kept as a document of its
    // own.
    parsers.createEntity(mapper.readValue("{\"id\":\"files\",\"enableMediaTypeDetection\":true,\"maxParserDepth\":16,"
        + "\"parserStages\":[{\"type\":\"html\",\"id\":\"html\"},{\"type\":\"text\",\"id\":\"text\"},{\"type\":\"tika\",\"id\":\"tika\",\"flattenCompound\":false}]}", ParserConfig.class));
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    // Closing the ZipOutputStream writes the archive's directory; reading the bytes before the
    // close would give an incomplete zip.
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("page.html"));
      out.write("<html><head><title>Dune</title></head><body><p>A desert planet.</p></body></html>".getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry("notes.txt"));
      out.write("Emma is a novel.".getBytes(StandardCharsets.UTF_8));
    }
    ParserClientResource.ParserResponse response = parsers.parseFileDirect("files", 100, 0, "application/zip", null,
        new ByteArrayInputStream(zip.toByteArray()));
    // the zip's own document, then one per file in it
    assertEquals(response.errors.toString(), Integer.valueOf(3), response.totalDocuments);
    // The HTML title becomes the title field; get throws if no document carries Dune.
    PipelineDocument page = response.documents.stream().filter(d -> "Dune".equals(d.getFirstFieldValue("title"))).findFirst().get();
    assertTrue(page.toString(), String.valueOf(page.getFirstFieldValue("body")).contains("A desert planet."));
    // The text file's content must show up in some document's body.
    assertTrue(response.documents.toString(), response.documents.stream()
        .anyMatch(d -> String.valueOf(d.getFirstFieldValue("body")).contains("Emma is a novel.")));
  }

  // the field-parser stage parses a field with a stored parser into child documents
  @Test
  public void theFieldParserStageParsesAFieldWithAStoredParser() throws Throwable {
    // The parser must be stored before the stage that names it by parserId is run.
    injector.getInstance(ParserResource.class).createEntity(mapper.readValue("{\"id\":\"feed-json\",\"enableMediaTypeDetection\":true,"
        + "\"maxParserDepth\":16,\"parserStages\":[{\"type\":\"json\",\"id\":\"j\",\"rootPath\":\"/books\"}]}", ParserConfig.class));
    // The raw field holds JSON parsed with feed-json; the children inherit the parent's fields,
    // and no metadata is added.
    List<PipelineDocument> out = runStage("{\"type\":\"field-parser\",\"id\":\"parse\",\"parserId\":\"feed-json\","
        + "\"sourceField\":\"raw\",\"sourceEncoding\":\"binary\",\"sourceContentType\":\"application/json\",\"inheritFields\":true,\"includeMetadata\":false}",
        new PipelineDocument("feed").addField("raw", "{\"books\":[{\"title\":\"Dune\"},{\"title\":\"Emma\"}]}"));
    // Only the two parsed books come back.
    assertEquals(out.toString(), 2, out.size());
    // The second child's id is the parent id, '#' and 1.
    assertEquals("feed#1", out.get(1).getId());
    assertEquals("Emma", out.get(1).getFirstFieldValue("title"));
    // parentId_s links each child back to feed.
    assertEquals("feed", out.get(1).getFirstFieldValue("parentId_s"));
  }

  // documents sent to an index profile go through its pipeline; a debug run shows each stage's output
  @Test
  public void documentsAreIndexedThroughAnIndexProfile() throws Throwable {
    // The pipeline the catalog profile points at: name moved to title.
    injector.getInstance(IndexPipelineResource.class).createPipeline(mapper.readValue("{\"id\":\"profiled\",\"stages\":"
        + "[{\"type\":\"field-mapping\",\"id\":\"map\",\"mappings\":[{\"source\":\"name\",\"target\":\"title\","
        + "\"operation\":\"move\"}]}]}", IndexPipelineDefinition.class));
    // The profile is written straight to the store bound for ItemReadWriteStore<IndexProfile>,
    // bypassing the CRUD resource and its authorization.
    injector.getInstance(Key.get(new TypeLiteral<ItemReadWriteStore<IndexProfile>>() {}))
        .putItem("catalog", new IndexProfile("catalog", "profiled", "library", "_system", null), -1, true);
    IndexProfileResource profiles = injector.getInstance(IndexProfileResource.class);
    // the resource context that Jersey gives the resource, serving the API's pipeline resource
    Field rc = IndexProfileResource.class.getDeclaredField("rc");
    rc.setAccessible(true);
    // The proxy treats every call's first argument as a class and returns the injector's instance
    // of it, which fits getResource(Class).
    rc.set(profiles, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResourceContext.class},
        (proxy, method, args) -> injector.getInstance((Class<?>) args[0])));

    // Profile catalog resolves to pipeline profiled on collection library, so b1's name=Dune comes
    // back as title=Dune.
    IndexPipelineStatResponse response = profiles.indexPipelineDocument("catalog", true, true, 10, false, null,
        Collections.singletonList(new PipelineDocument("b1").addField("name", "Dune")), null, null);
    assertEquals(response.getDocs().toString(), "Dune", response.getDocs().get(0).getFirstFieldValue("title"));
    IndexPipelineClientResource.IndexPipelineDebugResponse debug = profiles.debug("catalog", true, true, 10, null,
        Collections.singletonList(new PipelineDocument("b2").addField("name", "Emma")), null, null);
    // As with the pipeline's own debug run, the output is keyed by stage id map.
    assertEquals("Emma", debug.output.get("map").get(0).doc.getFirstFieldValue("title"));
    try {
      // An unknown profile must give 404 before any indexing.
      profiles.indexPipelineDocument("no-such-profile", true, true, 10, false, null, Collections.emptyList(), null, null);
      fail("an unknown profile indexed");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }
}
