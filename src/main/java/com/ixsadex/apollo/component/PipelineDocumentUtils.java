package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.solr.common.SolrInputDocument;

/**
 * Conversions between pipeline documents, maps and Solr documents. Nested values are flattened
 * into dotted field names: {"a":{"b":1}} gives "a.b". A list of plain values stays a multi-valued
 * field unless index numbering is asked for, which names each element "a.0", "a.1", ...; a list
 * holding nested values is always index numbered.
 */
public class PipelineDocumentUtils {

  public static PipelineDocument fromMap(Map<?, ?> map) {
    return fromMap(map, false);
  }

  public static PipelineDocument fromMap(Map<?, ?> map, boolean indexNumbered) {
    Object id = map.get("id");
    return fromMap(map, new PipelineDocument(id != null ? id.toString() : UUID.randomUUID().toString()), indexNumbered);
  }

  /** Adds the flattened entries of the map to the document, "id" included as a field. */
  public static PipelineDocument fromMap(Map<?, ?> map, PipelineDocument doc, boolean indexNumbered) {
    flattenValue(doc, "", map, indexNumbered);
    return doc;
  }

  /** The same document when nothing is nested; else a flat copy with its id, commands and metadata. */
  public static PipelineDocument flatten(PipelineDocument doc, boolean indexNumbered) {
    boolean nested = doc.getFields().values().stream().flatMap(List::stream)
        .anyMatch(f -> isNested(f.getValue()));
    if (!nested) {
      return doc;
    }
    PipelineDocument res = new PipelineDocument(doc.getId());
    res.addCommands(doc.getCommands());
    res.setMetadata(doc.getMetadata());
    for (List<PipelineField> fields : doc.getFields().values()) {
      for (PipelineField field : fields) {
        if (field.getValue() != null) {
          flattenValue(res, field.getName(), field.getValue(), indexNumbered);
        }
      }
    }
    return res;
  }

  /** Single-valued fields map to their value, multi-valued ones to a list; "id" holds the id. */
  public static Map<String, Object> toMap(PipelineDocument doc) {
    Map<String, Object> res = new LinkedHashMap<>();
    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      List<PipelineField> values = e.getValue();
      if (values.size() == 1) {
        res.put(e.getKey(), values.get(0).getValue());
      } else if (!values.isEmpty()) {
        List<Object> list = new ArrayList<>(values.size());
        values.forEach(f -> list.add(f.getValue()));
        res.put(e.getKey(), list);
      }
    }
    if (doc.getId() != null) {
      res.put("id", doc.getId());
    }
    return res;
  }

  /** Renames every field to prefix + name; a null or empty prefix leaves the document as it is. */
  public static void prefixPipelineDocumentFields(PipelineDocument doc, String prefix) {
    if (prefix == null || prefix.isEmpty()) {
      return;
    }
    for (String name : new ArrayList<>(doc.getFieldNames())) {
      doc.renameField(name, prefix + name);
    }
  }

  /** Flat Solr document; unsafe characters in field names become "_" and null values are dropped. */
  public static SolrInputDocument convertPipelineDocumentToSolr(PipelineDocument doc) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    for (List<PipelineField> fields : flatten(doc, false).getFields().values()) {
      for (PipelineField field : fields) {
        if (field.getValue() != null) {
          solrDoc.addField(SolrDocumentValidator.UNSAFE_PATTERN.matcher(field.getName()).replaceAll("_"), field.getValue());
        }
      }
    }
    if (doc.getId() != null) {
      solrDoc.setField("id", doc.getId());
    }
    return solrDoc;
  }

  /** A document that carries commands and no fields. */
  public static boolean isCommandsDocument(PipelineDocument doc) {
    return doc.getFields().isEmpty() && !doc.getCommands().isEmpty();
  }

  private static boolean isNested(Object value) {
    return value instanceof Map || value instanceof Collection || (value != null && value.getClass().isArray());
  }

  private static void flattenValue(PipelineDocument doc, String name, Object value, boolean indexNumbered) {
    if (value == null) {
      return;
    }
    String prefix = name.isEmpty() ? "" : name + ".";
    if (value instanceof byte[]) {
      doc.addField(name, Base64.getEncoder().encodeToString((byte[]) value));
    } else if (value instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        flattenValue(doc, prefix + e.getKey(), e.getValue(), indexNumbered);
      }
    } else if (value instanceof Collection || value.getClass().isArray()) {
      List<Object> items = new ArrayList<>();
      if (value instanceof Collection) {
        items.addAll((Collection<?>) value);
      } else {
        for (int i = 0; i < Array.getLength(value); i++) {
          items.add(Array.get(value, i));
        }
      }
      boolean numbered = indexNumbered || items.stream().anyMatch(PipelineDocumentUtils::isNested);
      for (int i = 0; i < items.size(); i++) {
        flattenValue(doc, numbered ? prefix + i : name, items.get(i), indexNumbered);
      }
    } else {
      doc.addField(name, value);
    }
  }
}
