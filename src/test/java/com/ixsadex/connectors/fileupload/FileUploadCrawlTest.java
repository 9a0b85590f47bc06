package com.ixsadex.connectors.fileupload;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Modules;
import com.ixsadex.apollo.archiving.ArchivingComponent;
import com.ixsadex.apollo.archiving.NoopArchivingComponentImpl;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobHeaders;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserGuiceModule;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.job.DefaultConnectorJob;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file upload datasource (lucid.fileupload) crawls the blob it names: the fetcher finds the
 * blob's manifest in the blobs collection, reads its content from the blob store and parses it
 * with the datasource's parser, each parsed document reaching the job's pipeline with the file's
 * metadata.
 */
public class FileUploadCrawlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static EmbeddedSolrServer blobsCollection(File home) throws Exception {
    File conf = new File(home, "system_blobs/conf");
    conf.mkdirs();
    Files.write(new File(home, "solr.xml").toPath(), "<solr/>".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(home, "system_blobs/core.properties").toPath(), "name=system_blobs".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(conf, "solrconfig.xml").toPath(), ("<config><luceneMatchVersion>8.11.2</luceneMatchVersion>"
        + "<schemaFactory class=\"ClassicIndexSchemaFactory\"/>"
        + "<directoryFactory name=\"DirectoryFactory\" class=\"solr.ByteBuffersDirectoryFactory\"/>"
        + "<indexConfig><lockType>single</lockType></indexConfig>"
        + "<requestHandler name=\"/select\" class=\"solr.SearchHandler\"/></config>").getBytes(StandardCharsets.UTF_8));
    Files.write(new File(conf, "schema.xml").toPath(), ("<schema name=\"blobs\" version=\"1.6\"><uniqueKey>id</uniqueKey>"
        + "<fieldType name=\"string\" class=\"solr.StrField\"/>"
        + "<field name=\"id\" type=\"string\" indexed=\"true\" stored=\"true\" required=\"true\"/>"
        + "<dynamicField name=\"*\" type=\"string\" indexed=\"true\" stored=\"true\"/></schema>").getBytes(StandardCharsets.UTF_8));
    return new EmbeddedSolrServer(home.toPath(), "system_blobs");
  }

  @Test
  public void parsesTheUploadedFileIntoDocuments() throws Exception {
    try (EmbeddedSolrServer blobs = blobsCollection(tmp.newFolder("solr"))) {
      SolrInputDocument manifest = new SolrInputDocument();
      manifest.addField("id", "prices.txt");
      manifest.addField("type_s", "manifest");
      blobs.add(manifest);
      blobs.commit();
      // The blob store's answers, as its REST client gets them.
      Client http = ClientBuilder.newClient().register((ClientRequestFilter) request -> request.abortWith(
          Response.ok("lamp 20\ndesk 150\n", "text/plain").header(BlobHeaders.addPrefix("md5"), "5d41402abc4b2a76").build()));
      BlobClientResource blobStore = (BlobClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {BlobClientResource.class}, (proxy, method, args) -> {
            if ("getBlob".equals(method.getName())) {
              return http.target("http://blobs/api/v1/blobs").path((String) args[0]).request().get();
            }
            throw new UnsupportedOperationException(method.getName());
          });
      ParserConfig lines = ObjectMapperFactory.create().readValue(
          "{\"id\":\"lines\",\"enableMediaTypeDetection\":true,\"maxParserDepth\":16,\"parserStages\":[{\"type\":\"text\",\"id\":\"t\",\"splitLines\":true}]}", ParserConfig.class);
      ItemReadWriteStore<?> parserConfigs = (ItemReadWriteStore<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {ItemReadWriteStore.class}, (proxy, method, args) -> {
            if ("getItem".equals(method.getName())) {
              return "lines".equals(args[0]) ? ItemReadStore.ItemAndVersion.of(lines, 1) : ItemReadStore.ItemAndVersion.absent();
            }
            throw new UnsupportedOperationException(method.getName());
          });
      Injector injector = Guice.createInjector(Modules.override(new ParserGuiceModule()).with(binder -> {
        binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
        binder.bind(new TypeLiteral<ItemReadWriteStore<ParserConfig>>() {}).toInstance((ItemReadWriteStore<ParserConfig>) parserConfigs);
        binder.bind(SolrClientFactory.class).toInstance((SolrClientFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {SolrClientFactory.class}, (proxy, method, args) -> blobs));
        binder.bind(BlobClientResource.class).toInstance(blobStore);
        binder.bind(ArchivingComponent.class).to(NoopArchivingComponentImpl.class);
      }));

      List<PipelineDocument> crawled = new ArrayList<>();
      PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
            if ("process".equals(method.getName()) && args.length == 2) {
              crawled.add((PipelineDocument) args[0]);
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
          });
      Connector connector = new Connector();
      connector.setDelegate(new DefaultConnectorDelegate(connector, injector, null, null));
      connector.setConfig(new ConnectorConfig("lucid.fileupload", null, Connector.class.getName(), null,
          FileUploadFetcher.class.getName(), null, null, null, null, null, null, null, null));
      DataSource ds = new DataSource("prices-upload", "lucid.fileupload", "fileupload");
      ds.setCollection("shop");
      ds.setPipeline("shop-default");
      ds.setParserId("lines");
      ds.setProperty(FileUploadType.FILE_ID, "prices.txt");
      DefaultConnectorJob job = new DefaultConnectorJob();
      job.init(connector, ds, pipeline);
      job.start();

      assertEquals(job.getJobStatus().getMessage(), JobStatus.State.FINISHED, job.getJobStatus().getState());
      assertEquals(crawled.toString(), 2, crawled.size());
      assertEquals(2, job.getJobStatus().getCounter("new"));
      assertEquals("prices.txt", crawled.get(0).getFirstFieldValue(PipelineDocument.metadataKey("file", "name")));
      assertEquals(crawled.toString(), true, crawled.get(1).toString().contains("desk 150"));
    }
  }
}
