/*
 * Implements SchemaAPI by editing the schema XML as a DOM instead of calling Solr. Every method
 * loads the document through configSetManager, using the file name solrConfigAPI reports, and each
 * write changes the DOM and saves the whole document back, so each call sees the result of the
 * previous one. Fields and dynamic fields are converted attribute by attribute to and from
 * SolrField objects through toField and toElement; field types also carry analyzer chains, turned
 * into nested maps by analyzerToMap and back into XML by appendAnalyzer. Name lookups and inserts
 * all rely on elements().
 */
package com.ixsadex.apollo.solr.client;

import com.google.common.collect.Maps;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Schema reads and writes done directly on the schema file of the collection's config set in
 * ZooKeeper. Changes are saved to the config set only; the caller reloads the collection.
 */
public class XmlSchemaAPI implements SchemaAPI {

  private static final String FIELD = "field";
  private static final String DYNAMIC_FIELD = "dynamicField";
  private static final String COPY_FIELD = "copyField";
  /**
   * Modern spelling; elements() also collects the lowercase "fieldtype" form.
   */
  private static final String FIELD_TYPE = "fieldType";

  private final SolrConfigAPI solrConfigAPI;
  private final ConfigSetManager configSetManager;

  public XmlSchemaAPI(SolrConfigAPI solrConfigAPI, ConfigSetManager configSetManager) {
    this.solrConfigAPI = solrConfigAPI;
    this.configSetManager = configSetManager;
  }

  /**
   * Two lookups per load: the schema file name from the config API, then the parsed document.
   */
  private Document load(String collection) throws Exception {
    return configSetManager.getXmlConfig(collection, solrConfigAPI.getSchemaFile(collection));
  }

  /**
   * The file name is looked up again rather than kept from the load.
   */
  private void save(String collection, Document doc) throws Exception {
    configSetManager.saveXmlConfig(collection, solrConfigAPI.getSchemaFile(collection), doc);
  }

  private static List<Element> elements(Document doc, String tag) {
    List<Element> res = new ArrayList<>();
    // getElementsByTagName matches the exact tag anywhere below the root, in document order, so
    // entries wrapped in container elements are found and "field" does not match "dynamicField".
    // The NodeList is copied into a list so callers can remove nodes while iterating.
    NodeList nodes = doc.getDocumentElement().getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++) {
      res.add((Element) nodes.item(i));
    }
    // Old schemas also spell it "fieldtype"
    if (FIELD_TYPE.equals(tag)) {
      // These come after all "fieldType" matches, so with mixed spellings the list is not in
      // document order.
      nodes = doc.getDocumentElement().getElementsByTagName("fieldtype");
      for (int i = 0; i < nodes.getLength(); i++) {
        res.add((Element) nodes.item(i));
      }
    }
    return res;
  }

  private static Element findByName(Document doc, String tag, String name) {
    for (Element el : elements(doc, tag)) {
      // The first element with the name wins; later duplicates are never returned.
      if (name.equals(el.getAttribute("name"))) {
        return el;
      }
    }
    return null;
  }

  /**
   * Boolean.valueOf gives true only for "true" in any case, so stored="yes" reads as false;
   * attributes outside the switch land in additional properties as strings. Example: <field
   * name="id" type="string" indexed="TRUE" foo="1"/> gives name id, indexed true and foo "1" as an
   * additional property.
   */
  private static <T extends SolrField> T toField(Element el, Supplier<T> factory) {
    T field = factory.get();
    NamedNodeMap attrs = el.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Node attr = attrs.item(i);
      String value = attr.getNodeValue();
      switch (attr.getNodeName()) {
        case "name": field.name = value; break;
        case "type": field.type = value; break;
        case "indexed": field.indexed = Boolean.valueOf(value); break;
        case "stored": field.stored = Boolean.valueOf(value); break;
        case "multiValued": field.multiValued = Boolean.valueOf(value); break;
        case "required": field.required = Boolean.valueOf(value); break;
        case "omitNorms": field.omitNorms = Boolean.valueOf(value); break;
        case "termVectors": field.termVectors = Boolean.valueOf(value); break;
        case "termPositions": field.termPositions = Boolean.valueOf(value); break;
        case "termOffsets": field.termOffsets = Boolean.valueOf(value); break;
        case "docValues": field.docValues = Boolean.valueOf(value); break;
        default: field.setAdditionalProperty(attr.getNodeName(), value);
      }
    }
    return field;
  }

  private static Element toElement(Document doc, String tag, SolrField field) {
    Element el = doc.createElement(tag);
    // name and type are written unconditionally; the flags only when non-null, as their toString,
    // "true" or "false".
    el.setAttribute("name", field.name);
    el.setAttribute("type", field.type);
    setIfPresent(el, "indexed", field.indexed);
    setIfPresent(el, "stored", field.stored);
    setIfPresent(el, "multiValued", field.multiValued);
    setIfPresent(el, "required", field.required);
    setIfPresent(el, "omitNorms", field.omitNorms);
    setIfPresent(el, "termVectors", field.termVectors);
    setIfPresent(el, "termPositions", field.termPositions);
    setIfPresent(el, "termOffsets", field.termOffsets);
    setIfPresent(el, "docValues", field.docValues);
    // Additional properties are written last, so one whose key matches a typed attribute
    // overwrites it.
    for (Map.Entry<String, Object> entry : field.getAdditionalProperties().entrySet()) {
      setIfPresent(el, entry.getKey(), entry.getValue());
    }
    return el;
  }

  private static void setIfPresent(Element el, String attr, Object value) {
    if (value != null) {
      el.setAttribute(attr, value.toString());
    }
  }

  /** Puts a new element after the last one with the same tag, or at the end of the schema. */
  private static void insert(Document doc, String tag, Element el) {
    // The new element goes into the same parent as the last match, so an entry inside a container
    // element stays inside it; when the last match is the final child, getNextSibling is null and
    // insertBefore appends.
    List<Element> existing = elements(doc, tag);
    if (existing.isEmpty()) {
      doc.getDocumentElement().appendChild(el);
    } else {
      Element last = existing.get(existing.size() - 1);
      last.getParentNode().insertBefore(el, last.getNextSibling());
    }
  }

  private void add(String collection, String tag, SolrField field) throws Exception {
    Document doc = load(collection);
    // A name already present is rejected before anything is changed, so nothing is saved.
    if (findByName(doc, tag, field.name) != null) {
      throw new IllegalArgumentException(tag + " '" + field.name + "' already exists in the schema of " + collection);
    }
    insert(doc, tag, toElement(doc, tag, field));
    save(collection, doc);
  }

  private void update(String collection, String tag, SolrField field) throws Exception {
    Document doc = load(collection);
    Element old = findByName(doc, tag, field.name);
    if (old == null) {
      throw new IllegalArgumentException(tag + " '" + field.name + "' does not exist in the schema of " + collection);
    }
    // The whole element is replaced in place, so attributes not set on the new field are dropped
    // while its position is kept.
    old.getParentNode().replaceChild(toElement(doc, tag, field), old);
    save(collection, doc);
  }

  private void delete(String collection, String tag, String name) throws Exception {
    Document doc = load(collection);
    // Only the first element with that name is removed.
    Element old = findByName(doc, tag, name);
    if (old == null) {
      throw new IllegalArgumentException(tag + " '" + name + "' does not exist in the schema of " + collection);
    }
    old.getParentNode().removeChild(old);
    save(collection, doc);
  }

  @Override
  public List<SolrField> getFields(String collection) throws Exception {
    List<SolrField> res = new ArrayList<>();
    // List order follows elements(), which is document order for fields.
    for (Element el : elements(load(collection), FIELD)) {
      res.add(toField(el, SolrField::new));
    }
    return res;
  }

  @Override
  public Map<String, SolrField> getFieldsAsMap(String collection) throws Exception {
    // Guava's uniqueIndex keeps list order and throws IllegalArgumentException when two fields
    // give the same key.
    return Maps.uniqueIndex(getFields(collection), SolrField.KEY_FUNCTION);
  }

  @Override
  public void addField(String collection, SolrField field) throws Exception {
    add(collection, FIELD, field);
  }

  @Override
  public void updateField(String collection, SolrField field) throws Exception {
    update(collection, FIELD, field);
  }

  @Override
  public void deleteField(String collection, String fieldName) throws Exception {
    delete(collection, FIELD, fieldName);
  }

  @Override
  public List<SolrCopyField> getCopyFields(String collection) throws Exception {
    List<SolrCopyField> res = new ArrayList<>();
    for (Element el : elements(load(collection), COPY_FIELD)) {
      SolrCopyField copyField = new SolrCopyField(el.getAttribute("source"), el.getAttribute("dest"));
      if (el.hasAttribute("maxChars")) {
        // A non-numeric maxChars makes Integer.valueOf throw NumberFormatException.
        copyField.maxChars = Integer.valueOf(el.getAttribute("maxChars"));
      }
      res.add(copyField);
    }
    return res;
  }

  @Override
  public void addCopyField(String collection, SolrCopyField field) throws Exception {
    // No duplicate check: the same source and dest can be added more than once, and
    // deleteCopyField removes all of them.
    Document doc = load(collection);
    Element el = doc.createElement(COPY_FIELD);
    el.setAttribute("source", field.source);
    el.setAttribute("dest", field.dest);
    setIfPresent(el, "maxChars", field.maxChars);
    insert(doc, COPY_FIELD, el);
    save(collection, doc);
  }

  /**
   * Removes every copyField rule with the same source and dest; nothing is saved when none exists.
   */
  @Override
  public void deleteCopyField(String collection, SolrCopyField field) throws Exception {
    Document doc = load(collection);
    boolean removed = false;
    // Removing inside the loop works because elements() returned a copied list, not the live
    // NodeList.
    for (Element el : elements(doc, COPY_FIELD)) {
      if (field.source.equals(el.getAttribute("source")) && field.dest.equals(el.getAttribute("dest"))) {
        el.getParentNode().removeChild(el);
        removed = true;
      }
    }
    if (removed) {
      save(collection, doc);
    }
  }

  @Override
  public List<SolrDynamicField> getDynamicFields(String collection) throws Exception {
    List<SolrDynamicField> res = new ArrayList<>();
    for (Element el : elements(load(collection), DYNAMIC_FIELD)) {
      res.add(toField(el, SolrDynamicField::new));
    }
    return res;
  }

  @Override
  public Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws Exception {
    return Maps.uniqueIndex(getDynamicFields(collection), SolrDynamicField.KEY_FUNCTION);
  }

  @Override
  public void addDynamicField(String collection, SolrDynamicField field) throws Exception {
    add(collection, DYNAMIC_FIELD, field);
  }

  @Override
  public void updateDynamicField(String collection, SolrDynamicField field) throws Exception {
    update(collection, DYNAMIC_FIELD, field);
  }

  @Override
  public void deleteDynamicField(String collection, String field) throws Exception {
    delete(collection, DYNAMIC_FIELD, field);
  }

  @Override
  public List<SolrFieldType> getFieldTypes(String collection) throws Exception {
    List<SolrFieldType> res = new ArrayList<>();
    for (Element el : elements(load(collection), FIELD_TYPE)) {
      // name and class are typed fields; every other attribute is kept as an additional property
      // string.
      SolrFieldType type = new SolrFieldType(el.getAttribute("name"), el.getAttribute("class"));
      NamedNodeMap attrs = el.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        String attr = attrs.item(i).getNodeName();
        if (!"name".equals(attr) && !"class".equals(attr)) {
          type.setAdditionalProperty(attr, attrs.item(i).getNodeValue());
        }
      }
      // Searches all descendants; an analyzer with no type or another type goes to the plain
      // analyzer, and when two share a kind the later one wins.
      NodeList analyzers = el.getElementsByTagName("analyzer");
      for (int i = 0; i < analyzers.getLength(); i++) {
        Element analyzer = (Element) analyzers.item(i);
        Map<String, Object> json = analyzerToMap(analyzer);
        String kind = analyzer.getAttribute("type");
        if ("index".equals(kind)) {
          type.indexAnalyzer = json;
        } else if ("query".equals(kind)) {
          type.queryAnalyzer = json;
        } else {
          type.analyzer = json;
        }
      }
      res.add(type);
    }
    return res;
  }

  /**
   * Builds a map like Solr's JSON form of an analyzer: <analyzer><tokenizer class="A"/><filter
   * class="B"/></analyzer> gives {tokenizer={class=A}, filters=[{class=B}]}. Attribute values stay
   * strings.
   */
  private static Map<String, Object> analyzerToMap(Element analyzer) {
    Map<String, Object> res = new LinkedHashMap<>();
    List<Object> filters = new ArrayList<>();
    List<Object> charFilters = new ArrayList<>();
    NodeList children = analyzer.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      // Text and comment nodes between components are skipped.
      if (!(children.item(i) instanceof Element)) {
        continue;
      }
      Element child = (Element) children.item(i);
      Map<String, Object> attrs = new LinkedHashMap<>();
      NamedNodeMap map = child.getAttributes();
      for (int j = 0; j < map.getLength(); j++) {
        attrs.put(map.item(j).getNodeName(), map.item(j).getNodeValue());
      }
      switch (child.getTagName()) {
        // Only one tokenizer is kept; a repeated one replaces the earlier. Other tags are dropped.
        case "tokenizer": res.put("tokenizer", attrs); break;
        case "filter": filters.add(attrs); break;
        case "charFilter": charFilters.add(attrs); break;
        default: break;
      }
    }
    if (analyzer.hasAttribute("class")) {
      res.put("class", analyzer.getAttribute("class"));
    }
    // Empty lists are left out, so a map without filters has no "filters" key.
    if (!charFilters.isEmpty()) {
      res.put("charFilters", charFilters);
    }
    if (!filters.isEmpty()) {
      res.put("filters", filters);
    }
    return res;
  }

  @Override
  public Map<String, SolrFieldType> getFieldTypesAsMap(String collection) throws Exception {
    return Maps.uniqueIndex(getFieldTypes(collection), SolrFieldType.KEY_FUNCTION);
  }

  @Override
  public String getUniqueKey(String collection) throws Exception {
    NodeList nodes = load(collection).getDocumentElement().getElementsByTagName("uniqueKey");
    // The first uniqueKey element is used, trimmed; null when the schema has none.
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }

  @Override
  public void addFieldType(String collection, SolrFieldType fieldType) throws Exception {
    Document doc = load(collection);
    // findByName with FIELD_TYPE also matches a "fieldtype" element, while the new element always
    // uses the "fieldType" spelling.
    if (findByName(doc, FIELD_TYPE, fieldType.name) != null) {
      throw new IllegalArgumentException("fieldType '" + fieldType.name + "' already exists in the schema of " + collection);
    }
    Element el = doc.createElement(FIELD_TYPE);
    el.setAttribute("name", fieldType.name);
    el.setAttribute("class", fieldType.className);
    for (Map.Entry<String, Object> entry : fieldType.getAdditionalProperties().entrySet()) {
      setIfPresent(el, entry.getKey(), entry.getValue());
    }
    // Analyzers are appended in this order: untyped, index, query; a null map writes none.
    appendAnalyzer(doc, el, null, fieldType.analyzer);
    appendAnalyzer(doc, el, "index", fieldType.indexAnalyzer);
    appendAnalyzer(doc, el, "query", fieldType.queryAnalyzer);
    insert(doc, FIELD_TYPE, el);
    save(collection, doc);
  }

  /**
   * Reverses analyzerToMap, writing children in the order charFilter, tokenizer, filter.
   */
  private static void appendAnalyzer(Document doc, Element fieldType, String kind, Map<String, Object> analyzer) {
    if (analyzer == null) {
      return;
    }
    Element el = doc.createElement("analyzer");
    if (kind != null) {
      el.setAttribute("type", kind);
    }
    setIfPresent(el, "class", analyzer.get("class"));
    appendComponents(doc, el, "charFilter", analyzer.get("charFilters"));
    if (analyzer.get("tokenizer") != null) {
      // The tokenizer is a single map, so it is wrapped in a list to reuse appendComponents.
      appendComponents(doc, el, "tokenizer", java.util.Collections.singletonList(analyzer.get("tokenizer")));
    }
    appendComponents(doc, el, "filter", analyzer.get("filters"));
    fieldType.appendChild(el);
  }

  private static void appendComponents(Document doc, Element parent, String tag, Object components) {
    // Anything other than a list is ignored, as are list items that are not maps; null values are
    // skipped and others written with toString.
    if (!(components instanceof List)) {
      return;
    }
    for (Object component : (List<?>) components) {
      if (component instanceof Map) {
        Element el = doc.createElement(tag);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) component).entrySet()) {
          setIfPresent(el, String.valueOf(entry.getKey()), entry.getValue());
        }
        parent.appendChild(el);
      }
    }
  }
}
