package com.ixsadex.connectors.salesforce.util;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceDocumentChildWrapper;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceFieldsWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns Salesforce records into documents. A record's document id is its URL on the instance
 * ({baseURL}/{Id}); each non-empty field is added with a dynamic-field suffix chosen from its
 * describe type (dates "_dt", booleans "_b", whole numbers "_l", decimals "_d", long text "_t",
 * anything else "_s"); the sObject type goes to "type_s" and the ACLs to "acl_ss". The records
 * of child relationships become child documents.
 */
public final class SalesforceMetadataUtil {

  private static final Logger LOG = LoggerFactory.getLogger(SalesforceMetadataUtil.class);

  private SalesforceMetadataUtil() {
  }

  /** The sObject type of a record ("attributes": {"type": ...}), or null. */
  public static String getTypeAttribute(Map<String, Object> record) {
    // Returns null when attributes is missing or is not a map.
    Object attributes = record.get("attributes");
    if (attributes instanceof Map) {
      Object type = ((Map<?, ?>) attributes).get("type");
      return type == null ? null : type.toString();
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public static SalesforceDocumentChildWrapper processInstanceData(Map<String, Object> record, String baseURL,
      SalesforceFieldsWrapper fields, Set<String> acls, boolean diagnosticMode) {
    SalesforceDocumentChildWrapper wrapper = new SalesforceDocumentChildWrapper();
    // A null fields wrapper leaves the types null, so every suffix is chosen from the value.
    wrapper.document = toDocument(record, baseURL, fields == null ? null : fields.fieldTypeByFieldName, acls);
    if (fields != null && fields.childRelationships != null) {
      for (String relationship : fields.childRelationships) {
        Object related = record.get(relationship);
        // A relationship with no children, or with a value of another shape, is skipped.
        if (related instanceof Map && ((Map<?, ?>) related).get("records") instanceof List) {
          for (Object child : (List<Object>) ((Map<?, ?>) related).get("records")) {
            if (child instanceof Map) {
              // Children carry no describe types and receive the same ACLs as their parent.
              PipelineDocument childDoc = toDocument((Map<String, Object>) child, baseURL, null, acls);
              // The parent's id is its {baseURL}/{Id} URL.
              childDoc.addField("parent_id_s", wrapper.document.getId());
              childDoc.addField("relationship_s", relationship);
              wrapper.children.add(childDoc);
            }
          }
        }
      }
    }
    if (diagnosticMode) {
      LOG.info("Record {} gave {} child documents", wrapper.document.getId(), wrapper.children.size());
    }
    return wrapper;
  }

  private static PipelineDocument toDocument(Map<String, Object> record, String baseURL, Map<String, String> types,
      Set<String> acls) {
    // The id is concatenated as-is, so a record without an Id gets "{baseURL}/null".
    Object id = record.get("Id");
    PipelineDocument doc = new PipelineDocument(baseURL + "/" + id);
    String type = getTypeAttribute(record);
    if (type != null) {
      doc.addField("type_s", type);
    }
    for (Map.Entry<String, Object> e : record.entrySet()) {
      Object value = e.getValue();
      // Nested maps and lists, such as relationship results and attributes, are left out, as are
      // nulls and values whose text is empty.
      if (value == null || value instanceof Map || value instanceof List || value.toString().isEmpty()
          || "attributes".equals(e.getKey())) {
        continue;
      }
      String fieldType = types == null ? null : types.get(e.getKey());
      addField(doc, e.getKey(), fieldType, value);
    }
    if (acls != null && !acls.isEmpty()) {
      for (String acl : acls) {
        doc.addField("acl_ss", acl);
      }
    }
    return doc;
  }

  private static void addField(PipelineDocument doc, String name, String type, Object value) {
    // Gson reads untyped JSON numbers as Double, so without describe types every number is stored
    // as "_d".
    String t = type != null ? type : value instanceof Boolean ? "boolean" : value instanceof Number ? "double" : "string";
    switch (t) {
      case "date":
      case "datetime":
        String s = value.toString();
        // "2017-05-01" and "2017-05-01T10:30:00.000+0000" become ISO instants in UTC
        doc.addField(name + "_dt", s.length() == 10 ? s + "T00:00:00Z" : s.replaceAll("\\.\\d+", "").replace("+0000", "Z"));
        break;
      case "boolean":
        doc.addField(name + "_b", Boolean.parseBoolean(value.toString()));
        break;
      case "int":
        // A string value is parsed as a double and then truncated, so "42.0" gives 42; non-numeric
        // text throws NumberFormatException.
        doc.addField(name + "_l", ((Number) (value instanceof Number ? value : Double.valueOf(value.toString()))).longValue());
        break;
      case "double":
      case "currency":
      case "percent":
        doc.addField(name + "_d", value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString()));
        break;
      case "textarea":
        doc.addField(name + "_t", value.toString());
        break;
      // Any other describe type falls back to a "_s" string field.
      default:
        doc.addField(name + "_s", value.toString());
    }
  }
}
