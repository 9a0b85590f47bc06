package com.ixsadex.connectors.dih;

import com.ixsadex.connectors.dih.config.JdbcConfig;
import com.ixsadex.connectors.dih.driver.DriverContext;
import com.ixsadex.connectors.dih.driver.JDBCDriverSource;
import com.ixsadex.connectors.models.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.request.GenericSolrRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs Solr's DataImportHandler for one datasource in an embedded Solr core kept in the
 * datasource directory ({dir}/{@link DIHConfigurationManager#CORE_NAME}): the core's update chain
 * is {@link ForwardingUpdateProcessorFactory}, so the documents DIH builds go to the connector
 * job's pipeline; the JDBC driver jars are copied into the core's lib folder, and DIH keeps its
 * last index times in the conf folder ("dataimport_{id}.properties").
 */
public class DIHImporter {

  private static final Logger LOG = LoggerFactory.getLogger(DIHImporter.class);

  public static final String HANDLER = "/dataimport";
  public static final String ROOT_ENTITY = "root";

  private final File dir;
  private final String batchId;
  private final DIHConfigurationManager configs;
  private volatile EmbeddedSolrServer server;

  public DIHImporter(String dir, String batchId) {
    this.dir = new File(dir);
    this.batchId = batchId;
    this.configs = new DIHConfigurationManager(this.dir);
  }

  /** Lays out the embedded Solr home and its core: solr.xml, core.properties, solrconfig.xml and schema.xml. */
  public void init() throws IOException {
    File conf = configs.getConfDir();
    if (!conf.isDirectory() && !conf.mkdirs()) {
      throw new IOException("Could not create " + conf);
    }
    new File(conf.getParentFile(), "lib").mkdirs();
    write(new File(dir, "solr.xml"), "<solr/>\n");
    write(new File(conf.getParentFile(), "core.properties"), "name=" + DIHConfigurationManager.CORE_NAME + "\n");
    write(new File(conf, "solrconfig.xml"), "<config>\n"
        + "  <luceneMatchVersion>8.11.2</luceneMatchVersion>\n"
        + "  <schemaFactory class=\"ClassicIndexSchemaFactory\"/>\n"
        + "  <directoryFactory name=\"DirectoryFactory\" class=\"solr.ByteBuffersDirectoryFactory\"/>\n"
        + "  <indexConfig><lockType>single</lockType></indexConfig>\n"
        + "  <updateRequestProcessorChain name=\"forward\" default=\"true\">\n"
        + "    <processor class=\"" + ForwardingUpdateProcessorFactory.class.getName() + "\"/>\n"
        + "  </updateRequestProcessorChain>\n"
        + "  <requestHandler name=\"" + HANDLER + "\" class=\"org.apache.solr.handler.dataimport.DataImportHandler\">\n"
        + "    <lst name=\"defaults\"><str name=\"config\">data-config.xml</str></lst>\n"
        + "  </requestHandler>\n"
        + "</config>\n");
    // Every column is kept, under its own name, as DIH drops the columns the schema does not know.
    write(new File(conf, "schema.xml"), "<schema name=\"dih\" version=\"1.6\">\n"
        + "  <fieldType name=\"string\" class=\"solr.StrField\"/>\n"
        + "  <field name=\"id\" type=\"string\" indexed=\"true\" stored=\"true\"/>\n"
        + "  <dynamicField name=\"*\" type=\"string\" indexed=\"true\" stored=\"true\" multiValued=\"true\"/>\n"
        + "  <uniqueKey>id</uniqueKey>\n"
        + "</schema>\n");
  }

  /** Copies the driver jars the source has into the core's lib folder, unless a jar of that name and size is there. */
  public void copyJdbcJars(JDBCDriverSource source, String collection) throws IOException {
    File lib = new File(configs.getConfDir().getParentFile(), "lib");
    for (DriverContext driver : source.getAll(collection)) {
      File jar = new File(lib, new File(driver.getName()).getName());
      if (jar.isFile() && jar.length() == driver.getLength()) {
        continue;
      }
      try (InputStream in = driver.getInputStream()) {
        Files.copy(in, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      LOG.info("Copied JDBC driver {} for collection {}", jar.getName(), collection);
    }
  }

  /**
   * Writes conf/data-config.xml: from the datasource's DIH config provider class when it names
   * one, else a JDBC data source with the root entity of the select statement, its delta queries
   * and one child entity per nested query ($ stands for the last index time in the delta query,
   * for the primary key of the delta row or of the parent row in the others).
   */
  public void generateDihConfigs(DataSource ds) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element dataConfig;
    String providerClass = ds.getString("dih_data_config_xml_provider_class");
    if (providerClass != null) {
      dataConfig = provider(providerClass).getDataConfigElement(doc, ds);
    } else {
      dataConfig = jdbcDataConfig(doc, ds);
    }
    Element writer = doc.createElement("propertyWriter");
    writer.setAttribute("type", "SimplePropertiesWriter");
    writer.setAttribute("directory", configs.getConfDir().getAbsolutePath());
    writer.setAttribute("filename", configs.getDihPropFile(ds.getId()).getName());
    dataConfig.insertBefore(writer, dataConfig.getFirstChild());
    doc.appendChild(dataConfig);
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(doc), new StreamResult(new File(configs.getConfDir(), "data-config.xml")));
  }

  private static DIHDataConfigXmlProvider provider(String className) throws ReflectiveOperationException {
    Class<?> cls;
    try {
      cls = Class.forName(className, true, DIHImporter.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      // Older datasources name the provider in a former package.
      cls = Class.forName(DIHImporter.class.getPackage().getName() + className.substring(className.lastIndexOf('.')),
          true, DIHImporter.class.getClassLoader());
    }
    return (DIHDataConfigXmlProvider) cls.getDeclaredConstructor().newInstance();
  }

  private Element jdbcDataConfig(Document doc, DataSource ds) throws Exception {
    Element dataConfig = doc.createElement("dataConfig");
    Element source = doc.createElement("dataSource");
    source.setAttribute("type", "JdbcDataSource");
    source.setAttribute("url", ds.getString("url"));
    source.setAttribute("driver", driverClass(ds));
    setIfPresent(source, "user", ds.getString("username"));
    setIfPresent(source, "password", ds.getString("password"));
    source.setAttribute("convertType", String.valueOf(ds.getBoolean(JdbcConfig.CONVERT_TYPE, true)));
    if (ds.getInt(JdbcConfig.FETCH_SIZE, 0) > 0) {
      source.setAttribute("batchSize", String.valueOf(ds.getInt(JdbcConfig.FETCH_SIZE, 0)));
    }
    dataConfig.appendChild(source);

    Element document = doc.createElement("document");
    Element root = doc.createElement("entity");
    String pk = ds.getString(JdbcConfig.PRIMARY_KEY);
    root.setAttribute("name", ROOT_ENTITY);
    root.setAttribute("query", ds.getString(JdbcConfig.SQL_SELECT_STATEMENT));
    setIfPresent(root, "pk", pk);
    String delta = ds.getString(JdbcConfig.DELTA_SQL_QUERY);
    if (delta != null && pk != null) {
      root.setAttribute("deltaQuery", delta.replace("$", "'${dih.last_index_time}'"));
      String deltaImport = ds.getString(JdbcConfig.DELTA_IMPORT_QUERY, ds.getString(JdbcConfig.SQL_SELECT_STATEMENT));
      root.setAttribute("deltaImportQuery", deltaImport.replace("$", "'${dih.delta." + pk + "}'"));
    }
    Object nested = ds.getProperty(JdbcConfig.NESTED_QUERIES);
    if (nested instanceof List && pk != null) {
      int i = 0;
      for (Object query : (List<?>) nested) {
        Element child = doc.createElement("entity");
        child.setAttribute("name", "nested_" + i++);
        child.setAttribute("query", String.valueOf(query).replace("$", "'${" + ROOT_ENTITY + "." + pk + "}'"));
        root.appendChild(child);
      }
    }
    document.appendChild(root);
    dataConfig.appendChild(document);
    return dataConfig;
  }

  /** The configured driver class, else the first driver of the copied jars or the class path that accepts the URL. */
  private String driverClass(DataSource ds) throws Exception {
    String name = ds.getString(JdbcConfig.DRIVER, ds.getString(JdbcConfig.MANUALLY_UPLOADED_DRIVER));
    if (name != null && !name.trim().isEmpty()) {
      return name.trim();
    }
    List<URL> jars = new ArrayList<>();
    File[] files = new File(configs.getConfDir().getParentFile(), "lib").listFiles((d, n) -> n.endsWith(".jar"));
    for (File jar : files == null ? new File[0] : files) {
      jars.add(jar.toURI().toURL());
    }
    try (URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), DIHImporter.class.getClassLoader())) {
      for (Driver driver : ServiceLoader.load(Driver.class, loader)) {
        if (driver.acceptsURL(ds.getString("url"))) {
          return driver.getClass().getName();
        }
      }
    }
    throw new IllegalArgumentException("No JDBC driver accepts the URL " + ds.getString("url"));
  }

  /** Starts the embedded Solr holding the DIH core; its classes come from this class's loader. */
  public void startEmbeddedSolrServer() {
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(DIHImporter.class.getClassLoader());
    try {
      server = new EmbeddedSolrServer(dir.toPath(), DIHConfigurationManager.CORE_NAME);
    } finally {
      Thread.currentThread().setContextClassLoader(previous);
    }
  }

  /**
   * Runs the import synchronously and returns how it ended. With no command, a delta-import runs
   * when the datasource has delta queries and DIH has recorded a previous import, else a
   * full-import (cleaning the datasource's documents first unless clean_in_full_import_mode is false).
   */
  public DIHStatus runImport(DataSource ds, String command) throws Exception {
    if (command == null) {
      boolean delta = ds.getString(JdbcConfig.DELTA_SQL_QUERY) != null && configs.isDihPropFileExists(ds.getId())
          && (ds.getString(JdbcConfig.PRIMARY_KEY) != null || ds.getString("dih_data_config_xml_provider_class") != null);
      command = delta ? "delta-import" : "full-import";
    }
    ModifiableSolrParams params = new ModifiableSolrParams();
    params.set("command", command);
    params.set("synchronous", true);
    params.set("commit", false);
    params.set("clean", "full-import".equals(command) && ds.getBoolean(JdbcConfig.CLEAN_IN_FULL_IMPORT_MODE, true));
    params.set(ForwardingUpdateProcessorFactory.DS_ID_PARAM, ds.getId());
    String pk = ds.getString(JdbcConfig.PRIMARY_KEY);
    String provider = ds.getString("dih_data_config_xml_provider_class");
    if (pk == null && provider != null && provider.endsWith("." + MailDataConfigXmlProvider.class.getSimpleName())) {
      // a mail is known by its Message-ID
      pk = "messageId";
    }
    if (pk != null) {
      params.set(ForwardingUpdateProcessorFactory.PK_PARAM, pk);
    }
    if (ds.getInt("max_docs", -1) >= 0) {
      params.set("rows", ds.getInt("max_docs", -1));
    }
    LOG.info("Running DIH {} of datasource {} (batch {})", command, ds.getId(), batchId);
    request(params);
    ModifiableSolrParams status = new ModifiableSolrParams();
    status.set("command", "status");
    return toStatus(request(status));
  }

  /** Asks the running import to stop; it ends at the next row. */
  public void stopImport(DataSource ds) throws Exception {
    ModifiableSolrParams params = new ModifiableSolrParams();
    params.set("command", "abort");
    request(params);
    LOG.info("Stop of the DIH import of datasource {} requested", ds.getId());
  }

  public void shutdown() {
    if (server != null) {
      try {
        server.close();
      } catch (IOException e) {
        LOG.warn("Could not close the embedded DIH Solr in {}", dir, e);
      }
      server = null;
    }
  }

  private NamedList<Object> request(ModifiableSolrParams params) throws Exception {
    if (server == null) {
      throw new IllegalStateException("The embedded DIH Solr is not started");
    }
    return server.request(new GenericSolrRequest(SolrRequest.METHOD.GET, HANDLER, params));
  }

  @SuppressWarnings("unchecked")
  static DIHStatus toStatus(NamedList<Object> response) {
    Map<String, Object> messages = new java.util.LinkedHashMap<>();
    Object statusMessages = response.get("statusMessages");
    if (statusMessages instanceof NamedList) {
      for (Map.Entry<String, Object> e : (NamedList<Object>) statusMessages) {
        messages.put(e.getKey(), e.getValue());
      }
    } else if (statusMessages instanceof Map) {
      messages.putAll((Map<String, Object>) statusMessages);
    }
    if (messages.containsKey("Aborted")) {
      return new DIHStatus(DIHStatus.Status.ABORTED, null, messages);
    }
    for (Map.Entry<String, Object> e : messages.entrySet()) {
      String text = e.getKey() + " " + e.getValue();
      if (text.contains("failed") || text.contains("Indexing error")) {
        return new DIHStatus(DIHStatus.Status.FAILED, text.trim(), messages);
      }
    }
    return new DIHStatus(DIHStatus.Status.COMPLETED, null, messages);
  }

  private static void setIfPresent(Element element, String attribute, String value) {
    if (value != null && !value.isEmpty()) {
      element.setAttribute(attribute, value);
    }
  }

  private static void write(File file, String content) throws IOException {
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }
}
