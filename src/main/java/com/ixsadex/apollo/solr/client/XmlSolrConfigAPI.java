/*
 * Reads and edits a collection's solrconfig.xml through the ConfigSetManager, which supplies the
 * parsed DOM and stores it back. The query methods only run XPath against a freshly fetched
 * document, and the Solr version decides the defaults when no schemaFactory element is present.
 * The mutating methods follow one order: fetch the document, change the DOM, save it, then ask the
 * CollectionsAPI to reload the collection so the change takes effect. disableCache saves without
 * reloading and leaves the reload to its caller. isDataDriven builds on isSchemaApiEnabled and
 * getUpdateChains.
 */
package com.ixsadex.apollo.solr.client;

import java.util.HashSet;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlSolrConfigAPI implements SolrConfigAPI {
  private final static Logger LOG = LoggerFactory.getLogger(XmlSolrConfigAPI.class);

  private static final String SOLRCONFIG = "solrconfig.xml";
  private static final String MANAGED_SCHEMA = "managed-schema.xml";
  private static final String SCHEMA = "schema.xml";

  private static final String CLASSIC_INDEX_SCHEMA_FACTORY = "ClassicIndexSchemaFactory";
  private static final String MANAGED_INDEX_SCHEMA_FACTORY = "ManagedIndexSchemaFactory";
  private static final String DEFAULT_MANAGED_SCHEMA_RESOURCE_NAME = "managed-schema";

  private final static String SCHEMALESS_MARKER_UPF = "solr.AddSchemaFieldsUpdateProcessorFactory";

  private final CuratorFramework curator;
  private final ConfigSetManager configSetManager;
  private final CollectionsAPI collectionsAPI;
  private final InfoAPI.Version solrVersion;

  public XmlSolrConfigAPI(CuratorFramework curator, ConfigSetManager configSetManager,
      CollectionsAPI collectionsAPI, InfoAPI.Version solrVersion) {
    this.curator = curator;
    this.configSetManager = configSetManager;
    this.collectionsAPI = collectionsAPI;
    this.solrVersion = solrVersion;
  }

  @Override
  public boolean isSchemaApiEnabled(String collection) throws Exception {
    Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
    XPath xpath = XPathFactory.newInstance().newXPath();

    // From Solr 6 on, a config with no schemaFactory element counts as a mutable managed schema,
    // so its absence alone returns true; older versions fall through to the mutable check.
    if (solrVersion.isSolrVersionAtLeast(6, 0, 0)) {
      Element sf = (Element)xpath.evaluate("/config/schemaFactory", doc, XPathConstants.NODE);
      if (sf == null) return true;
    }
    // String evaluation yields the mutable flag's text only when it sits under a
    // ManagedIndexSchemaFactory; when nothing matches it yields an empty string, which
    // parseBoolInSolrWay maps to its default false.
    String el = (String)xpath.evaluate(
        "/config/schemaFactory[@class='ManagedIndexSchemaFactory']/bool[@name='mutable']/text()",
        doc, XPathConstants.STRING);
    if (el != null)
      return parseBoolInSolrWay(el, false);
    // if there is schemaFactory+Element present but didn't contain ='mutable' element, the schema
    // api is disabled
    return false;
  }

  /**
   * Parses a boolean value the way Solr config values are parsed, falling back to {@code def}.
   */
  private static boolean parseBoolInSolrWay(String s, boolean def) {
    if (s != null) {
      // True values match by prefix, so "yes" and "onward" both give true; false matches "false"
      // or "off" by prefix but "no" only exactly, so "none" falls through to def.
      if (s.startsWith("true")
          || s.startsWith("on")
          || s.startsWith("yes"))
        return true;
      if (s.startsWith("false")
          || s.startsWith("off")
          || s.equals("no"))
        return false;
    }
    return def;
  }

  @Override
  public String getSchemaFile(String collection) throws Exception {
    Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
    XPath xpath = XPathFactory.newInstance().newXPath();
    Element sf = (Element)xpath.evaluate("/config/schemaFactory", doc, XPathConstants.NODE);
    // A classic factory means schema.xml, and a managed one names its file in
    // managedSchemaResourceName, falling back to managed-schema; any other class attribute falls
    // through to the version default below.
    if (sf != null) {
      if (CLASSIC_INDEX_SCHEMA_FACTORY.equals(sf.getAttribute("class")))
        return SCHEMA;
      else if (MANAGED_INDEX_SCHEMA_FACTORY.equals(sf.getAttribute("class"))) {
        Element el = (Element)xpath.evaluate("str[@name='managedSchemaResourceName']",
            sf, XPathConstants.NODE);
        if (el != null)
          return el.getTextContent();
        return DEFAULT_MANAGED_SCHEMA_RESOURCE_NAME;
      }
    }
    // With no recognised factory, Solr 6+ defaults to the managed schema and earlier versions to
    // schema.xml.
    if (solrVersion.isSolrVersionAtLeast(6, 0, 0))
      return "managed-schema";
    return SCHEMA;
  }

  @Override
  public void enableSchemaApi(String collection) throws Exception {
    setSchemaMutable(collection, true);
  }

  @Override
  public void disableSchemaApi(String collection) throws Exception {
    setSchemaMutable(collection, false);
  }

  /**
   * Puts a ManagedIndexSchemaFactory with the given mutable flag in place of any schemaFactory
   * (Solr moves a classic schema.xml to the managed schema on load), then reloads the collection.
   */
  private void setSchemaMutable(String collection, boolean mutable) throws Exception {
    Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
    XPath xpath = XPathFactory.newInstance().newXPath();
    String resourceName = DEFAULT_MANAGED_SCHEMA_RESOURCE_NAME;
    // Only the first schemaFactory found is replaced. Its resource name is kept only when it was
    // already managed, so switching from a classic factory gets the default managed-schema name.
    Element old = (Element)xpath.evaluate("/config/schemaFactory", doc, XPathConstants.NODE);
    if (old != null) {
      Element name = (Element)xpath.evaluate("str[@name='managedSchemaResourceName']", old, XPathConstants.NODE);
      if (name != null && MANAGED_INDEX_SCHEMA_FACTORY.equals(old.getAttribute("class")))
        resourceName = name.getTextContent();
      old.getParentNode().removeChild(old);
    }
    Element sf = doc.createElement("schemaFactory");
    sf.setAttribute("class", MANAGED_INDEX_SCHEMA_FACTORY);
    Element mutableEl = doc.createElement("bool");
    mutableEl.setAttribute("name", "mutable");
    mutableEl.setTextContent(String.valueOf(mutable));
    sf.appendChild(mutableEl);
    Element nameEl = doc.createElement("str");
    nameEl.setAttribute("name", "managedSchemaResourceName");
    nameEl.setTextContent(resourceName);
    sf.appendChild(nameEl);
    // The new factory is appended as the root's last child, not at the old position.
    doc.getDocumentElement().appendChild(sf);
    // Saving must come before the reload, otherwise the collection would reload the old config.
    configSetManager.saveXmlConfig(collection, SOLRCONFIG, doc);
    collectionsAPI.reloadCollection(collection, true);
  }

  @Override
  public void disableDocumentCache(String collection) throws Exception {
    disableCache(collection, "documentCache");
    collectionsAPI.reloadCollection(collection, true);
  }

  @Override
  public void enableGlobalStatsCache(String collection) throws Exception {
    Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);

    // getElementsByTagName matches statsCache at any depth, so an existing one anywhere skips both
    // the save and the reload, and repeated calls change nothing.
    if (doc.getDocumentElement().getElementsByTagName("statsCache").getLength() == 0) {
      Element statsCacheElement = doc.createElement("statsCache");
      statsCacheElement.setAttribute("class", "org.apache.solr.search.stats.LRUStatsCache");
      Node node = doc.getDocumentElement().appendChild(statsCacheElement);
      LOG.debug("Adding node {} to SolrConfig", node);
      configSetManager.saveXmlConfig(collection, SOLRCONFIG, doc);
      collectionsAPI.reloadCollection(collection, true);
    }
  }

  /**
   * Removes the first query/<cacheName> element and saves the config even when none was found;
   * callers must reload the collection themselves.
   */
  private void disableCache(String collection, String cacheName) throws Exception {
    Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
    XPath xpath = XPathFactory.newInstance().newXPath();
    Element el = (Element)xpath.evaluate("/config/query/" + cacheName, doc,
        XPathConstants.NODE);
    if (el != null) {
      el.getParentNode().removeChild(el);
    }
    configSetManager.saveXmlConfig(collection, SOLRCONFIG, doc);
  }

  @Override
  public boolean isDataDriven(String collection) throws Exception {
    // Data-driven requires an editable schema, so the update chains are not read unless the schema
    // API is enabled.
    if (!isSchemaApiEnabled(collection)) return false;
    Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
    Set<String> updateChains = getUpdateChains(doc);
    if (updateChains.isEmpty()) {
      if (solrVersion.isSolrVersionAtLeast(7, 0, 0))
        // With no update.chain configured, Solr 7+ is treated as data driven
        // when schema editing is enabled
        return true;
      return false;
    }
    XPath xpath = XPathFactory.newInstance().newXPath();
    // Every configured chain must contain the schemaless AddSchemaFields processor; for example,
    // chains {a, b} where only a has it give false.
    for (String updateChain: updateChains) {
      Element el = (Element)xpath.evaluate(
          "/config/updateRequestProcessorChain[@name='" + updateChain + "']" +
              "/processor[@class='" + SCHEMALESS_MARKER_UPF + "']", doc, XPathConstants.NODE);
      if (el == null) return false;
    }
    return true;
  }

  private Set<String> getUpdateChains(Document doc) throws XPathExpressionException {
    Set<String> res = new HashSet<>();
    XPath xpath = XPathFactory.newInstance().newXPath();
    NodeList items = (NodeList)xpath.evaluate("/config/initParams[contains(@path, '/update')]/lst" +
        "/str[@name='update.chain']/text()", doc, XPathConstants.NODESET);
    for (int i = 0;i < items.getLength();i++) {
      Node node = items.item(i);
      if (node instanceof Text) {
        res.add(((Text)node).getData());
      }
    }
    return res;
  }
}
