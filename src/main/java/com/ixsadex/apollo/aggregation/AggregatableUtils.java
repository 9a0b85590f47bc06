package com.ixsadex.apollo.aggregation;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Conversions between aggregatables, maps and pipeline documents. A collection or array value
 * stands for several values of one field.
 */
public class AggregatableUtils {

  private AggregatableUtils() {
  }

  /** Adds all fields of one aggregatable to another. */
  public static void copy(Aggregatable from, Aggregatable to) {
    for (String field : from.getFieldNames()) {
      to.addFields(field, from.getFieldValues(field));
    }
  }

  /** Adds all entries of a map to an aggregatable; keys become field names. */
  public static void copy(Map<?, ?> from, Aggregatable to) {
    for (Map.Entry<?, ?> entry : from.entrySet()) {
      String field = String.valueOf(entry.getKey());
      Object value = entry.getValue();
      if (value instanceof Collection) {
        to.addFields(field, (Collection<?>) value);
      } else if (value instanceof Object[]) {
        to.addFields(field, java.util.Arrays.asList((Object[]) value));
      } else if (value != null) {
        to.addField(field, value);
      }
    }
  }

  /**
   * A pipeline document with the same fields; the "id" field, when there is one, is its id, else
   * (an aggregated group) a random one, as the index stage takes no document without an id.
   */
  public static PipelineDocument toPipelineDocument(Aggregatable aggregatable) {
    Object id = aggregatable.getFirstFieldValue("id");
    PipelineDocument doc = new PipelineDocument(id != null ? id.toString() : UUID.randomUUID().toString());
    for (String field : aggregatable.getFieldNames()) {
      if (!"id".equals(field)) {
        doc.addFields(field, aggregatable.getFieldValues(field));
      }
    }
    return doc;
  }

  /**
   * The fields of a pipeline document (and its id as "id") as a map. With unwrapSingleValues,
   * a field with one value maps to the value instead of a one-element list.
   */
  public static Map<String, Object> toMap(PipelineDocument doc, boolean unwrapSingleValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    if (doc.getId() != null) {
      map.put("id", doc.getId());
    }
    for (String field : doc.getFieldNames()) {
      List<Object> values = doc.getFieldValues(field);
      map.put(field, unwrapSingleValues && values.size() == 1 ? values.get(0) : values);
    }
    return map;
  }

  public static MapAggregatable toMapAggregatable(PipelineDocument doc) {
    MapAggregatable res = new MapAggregatable();
    if (doc.getId() != null) {
      res.setField("id", doc.getId());
    }
    for (String field : doc.getFieldNames()) {
      if (!"id".equals(field)) {
        res.addFields(field, doc.getFieldValues(field));
      }
    }
    return res;
  }
}
