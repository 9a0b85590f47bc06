/*
 * Converts documents between pipeline, Solr, event-map and plain-map forms. Nested maps,
 * collections and arrays are flattened into dotted field names, so that Solr receives only scalar
 * values. convertPipelineDocumentToSolr relies on flatten, which relies on flattenValue and
 * shouldFlattenValue. Inbound converters spread collection values into repeated fields of the same
 * name.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.component.SolrDocumentValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.Base64;

public class PipelineDocumentUtils
{
  /**
   * A multi-valued "id" keeps only its first value. A document without an id gets a random UUID.
   */
  public static PipelineDocument fromSolrDocument(SolrDocument sd) {
    if (sd == null) {
      return null;
    }

    PipelineDocument d = new PipelineDocument();

    boolean idSet = false;
    for (Map.Entry<String, Object> e : sd.entrySet()) {
      Object o = e.getValue();
      Collection<Object> values;
      if (o instanceof Collection) {
        values = (Collection<Object>)o;
      } else {
        values = Collections.singletonList(o);
      }

      if (e.getKey().equals("id")) {
        d.setId(String.valueOf(values.iterator().next()));
        idSet = true;
      } else {
        for (Object v : values) {
          d.addField(e.getKey(), v);
        }
      }
    }

    if (!idSet) {
      d.setId(UUID.randomUUID().toString());
    }

    return d;
  }

  /**
   * A field with one value maps to that bare value and a field with several values maps to a list.
   * The id is put last, so it replaces any field named "id".
   */
  public static Map<String, Object> toMap(PipelineDocument doc) {
    HashMap<String, Object> res = new HashMap<>();

    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      List<PipelineField> values = e.getValue();

      if (values.size() > 1) {
        List<Object> lst = new ArrayList<>(values.size());

        for (PipelineField f : values) {
          lst.add(f.getValue());
        }

        res.put(e.getKey(), lst);
      } else {
        res.put(e.getKey(), values.get(0).getValue());
      }
    }

    if (doc.getId() != null) {
      res.put("id", doc.getId());
    }

    return res;
  }

  /**
   * A null or empty map yields a document with no id set; unlike fromMap, no UUID is generated.
   * Keys are compared through toString.
   */
  public static PipelineDocument fromEventMap(Map<CharSequence, Object> map) {
    PipelineDocument doc = new PipelineDocument();

    if (map == null || map.isEmpty()) {
      return doc;
    }

    for (Map.Entry<CharSequence, Object> e : map.entrySet()) {
      if (e.getKey().toString().equals("id")) {
        if (e.getValue() instanceof Collection) {
          doc.setId(String.valueOf(((Collection)e.getValue()).iterator().next()));
        } else {
          doc.setId(String.valueOf(e.getValue()));
        }
      } else {
        if (e.getValue() instanceof Collection) {
          for (Object o : (Collection<Object>)e.getValue()) {
            doc.addField(e.getKey().toString(), o);
          }
        } else {
          doc.addField(e.getKey().toString(), e.getValue());
        }
      }
    }

    return doc;
  }

  /**
   * The whole map is flattened, so an "id" entry also becomes an ordinary field. Example:
   * {"id":"a","tags":["x","y"],"loc":{"lat":1}} gives id "a" and fields id=a, tags=x, tags=y and
   * loc.lat=1.
   */
  public static PipelineDocument fromMap(Map<?, ?> map) {
    Object id = map.get("id");
    if (id == null) {
      id = UUID.randomUUID().toString();
    }

    PipelineDocument result = new PipelineDocument(id.toString());
    flattenValue(result, "", map);
    return result;
  }

  /**
   * Returns the same instance when no value is nested. Otherwise it builds a new document that
   * carries over id, commands and metadata, and drops null-valued fields.
   */
  public static PipelineDocument flatten(PipelineDocument doc) {
    boolean shouldFlatten = false;

    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      for (PipelineField field : e.getValue()) {
        if (field.getValue() != null) {
          if (shouldFlattenValue(field.getValue())) {
            shouldFlatten = true;
            break;
          }
        }
      }
    }

    if (!shouldFlatten) {
      return doc;
    }

    PipelineDocument res = new PipelineDocument(doc.getId());
    res.addCommands(doc.getCommands());
    res.setMetadata(doc.getMetadata());

    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      for (PipelineField field : e.getValue()) {
        if (field.getValue() != null) {
          if (shouldFlattenValue(field.getValue())) {
            flattenValue(res, field.getName(), field.getValue());
          } else {
            res.addField(field.getName(), field.getValue());
          }
        }
      }
    }

    return res;
  }

  /**
   * A collection or array of scalars becomes repeated values under the prefix. One nested element
   * switches to indexed keys for every element. For example, prefix "c" with ["a",{"b":1}] gives
   * c.0=a and c.1.b=1.
   */
  private static void flattenValue(PipelineDocument doc, String prefix, Object value) {
    if (value == null) {
      return;
    }

    boolean shouldRecurse = false;

    if (prefix == null) {
      prefix = "";
    }

    if (value instanceof Collection) {
      Collection<?> col = (Collection<?>)value;

      for (Object o : col) {
        if (shouldFlattenValue(o)) {
          shouldRecurse = true;
          break;
        }
      }

      if (shouldRecurse) {
        if (!prefix.isEmpty()) {
          prefix += ".";
        }

        Iterator<?> it = col.iterator();
        // The iterator is advanced in step with i, so each element's position becomes its key
        // suffix.
        for (int i = 0; i < col.size(); ++i) {
          Object v = it.next();
          if (shouldFlattenValue(v)) {
            flattenValue(doc, prefix + i, v);
          } else {
            doc.addField(prefix + i, v);
          }
        }
      } else {
        for (Object o : col) {
          doc.addField(prefix, o);
        }
      }
    } else if (value instanceof Object[]) {
      Object[] arr = (Object[])value;

      for (Object o : arr) {
        if (shouldFlattenValue(o)) {
          shouldRecurse = true;
          break;
        }
      }

      if (shouldRecurse) {
        if (!prefix.isEmpty()) {
          prefix += ".";
        }

        for (int i = 0; i < arr.length; ++i) {
          if (shouldFlattenValue(arr[i])) {
            flattenValue(doc, prefix + i, arr[i]);
          } else {
            doc.addField(prefix + i, arr[i]);
          }
        }
      } else {
        for (Object o : arr) {
          doc.addField(prefix, o);
        }
      }
    } else if (value instanceof byte[]) {
      // Any array counts as flattenable, so byte arrays arrive here through recursion and are
      // stored as one Base64 string rather than split by index.
      byte[] bytes = (byte[])value;
      doc.addField(prefix, Base64.byteArrayToBase64(bytes, 0, bytes.length));
    } else if (value instanceof Map) {
      // The dot is only added for a non-empty prefix, so top-level map keys keep their plain
      // names.
      if (!prefix.isEmpty()) {
        prefix += ".";
      }

      for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet()) {
        String key = String.valueOf(e.getKey());
        Object v = e.getValue();

        if (shouldFlattenValue(v)) {
          flattenValue(doc, prefix + key, v);
        } else {
          doc.addField(prefix + key, v);
        }
      }
    } else {
      doc.addField(prefix, value);
    }
  }

  //Returns true if this value is a map, collection or array and therefore should be flattened
  private static boolean shouldFlattenValue(Object value) {
    if (value == null) {
      return false;
    } else if (value instanceof Collection) {
      return true;
    } else if (value instanceof Map) {
      return true;
    } else if (value.getClass().isArray()) {
      return true;
    }

    return false;
  }

  /**
   * The id comes from getFieldValue, which is the first value, and the id field is then skipped so
   * it is not added again as a field.
   */
  public static PipelineDocument convertSolrInputDocumentToPipelineDocument(SolrInputDocument solrDoc) {
    PipelineDocument doc;
    if (solrDoc.containsKey("id")) {
      doc = PipelineDocument.newDocument(solrDoc.getFieldValue("id").toString());
    } else {
      doc = PipelineDocument.newDocument();
    }

    for (String fieldName : solrDoc.getFieldNames()) {
      if (fieldName.equals("id")) {
        continue;
      }

      Object value = solrDoc.getFieldValues(fieldName);

      // The field's values expand into repeated values of the same field.
      if (value instanceof Iterable<?>) {
        for (Object obj : (Iterable<?>)value) {
          doc.addField(fieldName, obj);
        }
      } else {
        doc.addField(fieldName, value);
      }
    }

    return doc;
  }

  /**
   * Flattens first, so nested values arrive at Solr as dotted scalar fields.
   */
  public static SolrInputDocument convertPipelineDocumentToSolr(PipelineDocument doc) {
    SolrInputDocument solrDoc = new SolrInputDocument();

    doc = flatten(doc);

    for (Map.Entry<String, List<PipelineField>> mapEntry : doc.getFields().entrySet()) {
      for (PipelineField field : mapEntry.getValue()) {

        if (field.getValue() == null) {
          //Don't add fields with null values.
          continue;
        }

        String name = field.getName();
        // Every match of the validator's unsafe pattern in the name is replaced with an underscore
        // before the field is added.
        Matcher unsafePatternMatcher = SolrDocumentValidator.UNSAFE_PATTERN.matcher(name);
        if (unsafePatternMatcher.find()) {
          name = unsafePatternMatcher.replaceAll("_");
        }

        solrDoc.addField(name, field.getValue());
      }
    }

    // setField runs after the loop, so the document id replaces any "id" values the loop added.
    if (doc.getId() != null) {
      solrDoc.setField("id", doc.getId());
    }

    return solrDoc;
  }

  /**
   * True only for a document that carries commands but no fields.
   */
  public static boolean isCommandsDocument(PipelineDocument pipelineDocument) {
    return pipelineDocument.getFields().isEmpty() && !pipelineDocument.getCommands().isEmpty();
  }

}
