package com.ixsadex.connectors.servicenow.util;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;

import java.util.Map;

/**
 * Turns a ServiceNow record into a document. The id is the record's URL on the instance; each
 * non-empty field is added with a dynamic-field suffix chosen from its column type (dates become
 * "_dt" in ISO form, booleans "_b", whole numbers "_l", decimals "_d", HTML and journal text "_t",
 * anything else "_s"). The record's sys_id is also kept in "sys_id_s", its table in "table_s".
 */
public class ServiceNowMetadataUtil {

  private final ServiceNowContext context;

  public ServiceNowMetadataUtil(ServiceNowContext context) {
    this.context = context;
  }

  public PipelineDocument process(String tableName, Map<String, Object> recordData, ServiceNowFieldsWrapper fields) {
    Object sysId = value(recordData.get("sys_id"));
    if (sysId == null) {
      throw new IllegalArgumentException("Record of table " + tableName + " has no sys_id");
    }
    PipelineDocument doc = new PipelineDocument(context.instanceURL + "/" + tableName + ".do?sys_id=" + sysId);
    doc.addField("sys_id_s", sysId.toString());
    doc.addField("table_s", tableName);
    for (Map.Entry<String, Object> e : recordData.entrySet()) {
      Object value = value(e.getValue());
      if (value == null || value.toString().isEmpty() || "sys_id".equals(e.getKey())) {
        continue;
      }
      String type = fields == null ? null : fields.get(e.getKey());
      addField(doc, e.getKey(), type, value.toString());
    }
    Object title = value(recordData.get("short_description"));
    if (title == null || title.toString().isEmpty()) {
      title = value(recordData.get("number"));
    }
    if (title != null && !title.toString().isEmpty()) {
      doc.addField("title", title.toString());
    }
    return doc;
  }

  private static void addField(PipelineDocument doc, String name, String type, String value) {
    String t = type == null ? "string" : type;
    switch (t) {
      case "glide_date_time":
      case "due_date":
      case "glide_date":
        // "2017-05-01 10:30:00" is kept in UTC as "2017-05-01T10:30:00Z"
        String iso = value.length() == 10 ? value + "T00:00:00Z" : value.replace(' ', 'T') + "Z";
        doc.addField(name + "_dt", iso);
        break;
      case "boolean":
        doc.addField(name + "_b", Boolean.parseBoolean(value));
        break;
      case "integer":
      case "longint":
        try {
          doc.addField(name + "_l", Long.parseLong(value));
        } catch (NumberFormatException ex) {
          doc.addField(name + "_s", value);
        }
        break;
      case "decimal":
      case "float":
      case "currency":
      case "price":
        try {
          doc.addField(name + "_d", Double.parseDouble(value));
        } catch (NumberFormatException ex) {
          doc.addField(name + "_s", value);
        }
        break;
      case "html":
      case "journal":
      case "journal_input":
      case "translated_html":
        doc.addField(name + "_t", value);
        break;
      default:
        doc.addField(name + "_s", value);
    }
  }

  /** Reference fields come as {"value": sys_id, "link": url}: their value is the sys_id. */
  private static Object value(Object raw) {
    if (raw instanceof Map) {
      return ((Map<?, ?>) raw).get("value");
    }
    return raw;
  }
}
