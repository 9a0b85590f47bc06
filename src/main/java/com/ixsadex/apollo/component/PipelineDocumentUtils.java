package com.ixsadex.apollo.component;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.solr.common.SolrInputDocument;

/**
 * Conversions of pipeline documents: to and from maps and Solr input documents, flattening of nested
 * values into dotted field names, field-name prefixing and the JSON body of the
 * {@code application/vnd.ixsadex-document} media type. The plain conversions are those of
 * {@link com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils}; this class adds the list-handling
 * choice of the parsers: with {@code indexNumbered} every list element gets its index as a name
 * segment ("a.0", "a.1"), otherwise scalar lists stay multi-valued fields.
 */
public class PipelineDocumentUtils {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private PipelineDocumentUtils() {
  }

  public static Map<String, Object> toMap(PipelineDocument doc) {
    return com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils.toMap(doc);
  }

  public static PipelineDocument fromMap(Map<?, ?> map) {
    return com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils.fromMap(map);
  }

  public static PipelineDocument fromMap(Map<?, ?> map, boolean indexNumbered) {
    Object id = map.get("id");
    return fromMap(map, new PipelineDocument(id == null ? UUID.randomUUID().toString() : id.toString()), indexNumbered);
  }

  /**
   * Adds the flattened entries of the map to the given document and returns it.
   */
  public static PipelineDocument fromMap(Map<?, ?> map, PipelineDocument doc, boolean indexNumbered) {
    flattenValue(doc, "", map, indexNumbered);
    return doc;
  }

  public static PipelineDocument flatten(PipelineDocument doc) {
    return com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils.flatten(doc);
  }

  public static PipelineDocument flatten(PipelineDocument doc, boolean indexNumbered) {
    if (!indexNumbered) {
      return flatten(doc);
    }
    PipelineDocument res = new PipelineDocument(doc.getId());
    res.addCommands(doc.getCommands());
    res.setMetadata(doc.getMetadata());
    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      for (PipelineField field : e.getValue()) {
        flattenValue(res, field.getName(), field.getValue(), true);
      }
    }
    return res;
  }

  private static void flattenValue(PipelineDocument doc, String name, Object value, boolean indexNumbered) {
    if (value == null) {
      return;
    }
    String prefix = name.isEmpty() ? "" : name + ".";
    if (value instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        flattenValue(doc, prefix + e.getKey(), e.getValue(), indexNumbered);
      }
    } else if (value instanceof Collection || value instanceof Object[]) {
      Collection<?> values = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
      boolean nested = values.stream().anyMatch(v -> v instanceof Map || v instanceof Collection || v instanceof Object[]);
      int i = 0;
      for (Object v : values) {
        if (indexNumbered || nested) {
          flattenValue(doc, prefix + i++, v, indexNumbered);
        } else if (v != null) {
          doc.addField(name, v);
        }
      }
    } else {
      doc.addField(name, value);
    }
  }

  /**
   * Renames every field of the document to the prefix followed by its name; a null or empty prefix
   * leaves the document as it is.
   */
  public static void prefixPipelineDocumentFields(PipelineDocument doc, String prefix) {
    if (prefix == null || prefix.isEmpty()) {
      return;
    }
    List<PipelineField> fields = new ArrayList<>();
    for (List<PipelineField> values : doc.getFields().values()) {
      fields.addAll(values);
    }
    for (PipelineField field : fields) {
      doc.removeFields(field.getName());
    }
    for (PipelineField field : fields) {
      field.setName(prefix + field.getName());
      doc.addField(field);
    }
  }

  public static PipelineDocument convertSolrInputDocumentToPipelineDocument(SolrInputDocument solrDoc) {
    return com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils.convertSolrInputDocumentToPipelineDocument(solrDoc);
  }

  public static SolrInputDocument convertPipelineDocumentToSolr(PipelineDocument doc) {
    return com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils.convertPipelineDocumentToSolr(doc);
  }

  public static boolean isCommandsDocument(PipelineDocument pipelineDocument) {
    return com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils.isCommandsDocument(pipelineDocument);
  }

  /**
   * The document as the JSON body of the {@code application/vnd.ixsadex-document} media type; its
   * raw content, which that form has no member for, goes as the {@code _raw_content_} field that
   * the parsing stages read (base64 in JSON).
   */
  public static InputStream objectToInputStream(PipelineDocument document) {
    if (document.getContent() != null) {
      document = new PipelineDocument(document).addField("_raw_content_", document.getContent());
    }
    try {
      return new ByteArrayInputStream(MAPPER.writeValueAsBytes(document));
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
