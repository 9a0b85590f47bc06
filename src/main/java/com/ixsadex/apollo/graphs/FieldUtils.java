/*
 * Builds and parses the field names under which graph edges and derived data are stored in Solr
 * documents. Names follow one scheme: an optional out_, in_ or co_occurring_ prefix, a plural
 * entity type, and a Solr suffix such as _ss. getPlural, getSingular and stripSolrStringSuffix
 * convert between forms, getTypeFromField and getRelatedFieldName parse names, and the counts,
 * weights and records helpers derive companion names. getSolrFieldName picks a field for an entity
 * type and source field, and the source and target set methods list edge fields per entity type.
 */
package com.ixsadex.apollo.graphs;

import com.tinkerpop.blueprints.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldUtils {

  private FieldUtils() {
  }

  public static final String STRING = "String";
  public static final String DATE = "Date";
  public static final String UNKNOWN = "unknown";
  public static final String COUNTS_SUFFIX = "_counts";
  public static final String COUNTS_FIELDS_SUFFIX = "_counts_is";
  public static final String WEIGHTS_SUFFIX = "_weights";
  public static final String WEIGHTS_FIELDS_SUFFIX = "_weights_is";
  public static final String RECORDS_SUFFIX = "_records";
  public static final String RECORDS_FIELDS_SUFFIX = "_records_ss";

  public static final String OUT_PREFIX = "out_";
  public static final String IN_PREFIX = "in_";

  /**
   * getPlural reads no static fields, so it works here during class initialisation: DOCIDS is
   * "docIds", QUERIES is "queries", and CO_OCCURRING_QUERIES is "co_occurring_queries_ss".
   */
  public static final String DOCIDS = getPlural("docId");
  public static final String CLICKS = getPlural("click");
  public static final String CLICKS_FIELD_NAME = CLICKS + "_ss";
  public static final String OUT_CLICKS_FIELD_NAME = OUT_PREFIX + CLICKS + "_ss";
  public static final String QUERIES = getPlural("query");
  public static final String OUT_QUERIES_FIELD_NAME = OUT_PREFIX + QUERIES + "_ss";
  public static final String IN_QUERIES_FIELD = IN_PREFIX + QUERIES + "_ss";
  public static final String CO_OCCURRING_LABEL = "co_occurring";
  public static final String CO_OCCURRING_PREFIX = "co_occurring_";
  public static final String CO_OCCURRING_QUERIES = CO_OCCURRING_PREFIX + QUERIES + "_ss";
  public static final String CO_OCCURRING_DOCIDS = CO_OCCURRING_PREFIX + DOCIDS + "_ss";
  public static final String FREQUENCY = "frequency";

  public static final String IN_USER_IDS_FIELD = "in_user_ids_ss";
  public static final String IN_SESSION_IDS_FIELD = "in_session_ids_ss";
  public static final String ORIGINAL_QUERY_FIELD_NAME = "original_query";

  public static final String RELATED_PREFIX = "related_";

  public static final List<String> DEFAULT_KEY_FIELD_NAMES =
      new ArrayList<>(Arrays.asList("user_id", "query", "doc_id", "session_id_s"));

  /**
   * A _ss suffix is replaced, so "out_clicks_ss" gives "out_clicks_counts_is"; any other name,
   * including one ending in _s, just gains the suffix, e.g. "x_s" gives "x_s_counts_is".
   */
  public static String getCountsFieldName(String solrFieldName) {
    String countsFieldName;
    if (solrFieldName.endsWith("_ss")) {
      countsFieldName = stripSolrStringSuffix(solrFieldName);
      countsFieldName += COUNTS_FIELDS_SUFFIX;
    } else {
      countsFieldName = solrFieldName + COUNTS_FIELDS_SUFFIX;
    }
    return countsFieldName;
  }

  public static Object getFirstFieldValueFromMap(String key, Map<String, Object> map) {
    Object value = map.get(key);
    // A List value is reduced to its first element, so such a list must be non-empty; a missing
    // key returns null.
    if (null != value && value instanceof List) {
      value = ((List) value).get(0);
    }
    return value;
  }

  public static List<String> getFieldValueList(String key, Element element) {
    List<String> valueList = new ArrayList<String>();
    // A String becomes a one-element list, a List is returned as the same object getProperty gave,
    // and null or any other type gives an empty list.
    Object value = element.getProperty(key);
    if (null != value) {
      if (value instanceof String) {
        valueList.add((String) value);
      } else if (value instanceof List) {
        valueList = (List<String>) value;
      }
    }
    return valueList;
  }

  public static String getPlural(String input) {
    String plural = input;
    // Null or empty input gives "". Words ending in "ing" come back exactly as given, suffix
    // included; a final y becomes ies ("query" to "queries"), anything else gains s ("docId" to
    // "docIds").
    if (null == input || input.equals("")) {
      plural = "";
    } else {
      // strip off Solr string suffixes
      input = stripSolrStringSuffix(input);
      if (!input.endsWith("ing")) {
        if (input.endsWith("y")) {
          plural = input.substring(0, input.length() - 1) + "ies";
        } else {
          plural = input + "s";
        }
      }
    }
    return plural;
  }

  public static String getPluralWithSuffix(String input) {
    String output = getPlural(input);
    // getPlural strips the Solr suffix, so this normally appends _ss: "doc_id" gives "doc_ids_ss".
    if (null != output && !output.equals("")) {
      if (!output.endsWith("_ss")) {
        output += "_ss";
      }
    }
    return output;
  }

  public static String getRelatedFieldName(String input) {
    String relatedFieldName = "";
    // Trace: "out_clicks_ss" parses to type "click", which maps to "docId", giving
    // "related_docIds_ss". Null, empty or typeless input gives "".
    if (null != input && !input.equals("")) {
      String rawType = getTypeFromField(input);
      if (null != rawType && !rawType.equals("")) {
        if (rawType.equals("click")) {
          rawType = "docId";
        }
        relatedFieldName = RELATED_PREFIX + getPlural(rawType) + "_ss";
      }
    }
    return relatedFieldName;
  }

  public static String getSingular(String input) {
    String singular;
    if (null == input || input.equals("")) {
      singular = input;
    } else {
      input = stripSolrStringSuffix(input);
      // Reverses getPlural after removing the Solr suffix: "queries_ss" gives "query" and "clicks"
      // gives "click"; null and empty come back as given.
      if (input.endsWith("ies")) {
        singular = input.substring(0, input.length() - 3) + "y";
      } else if (input.endsWith("s")) {
        singular = input.substring(0, input.length() - 1);
      } else {
        singular = input;
      }
    }
    return singular;
  }

  /**
   * Neither argument may be null. A doc_id entity starts from "clicks_ss", which each named source
   * case turns into an out_ or co_occurring_ name. Examples: entity "doc_id" from source "user_id"
   * gives "out_clicks_ss", entity "query" from "query" gives "co_occurring_queries_ss", and entity
   * "user_id" from "query" gives "in_user_ids_ss".
   */
  public static String getSolrFieldName(String entityType, String sourceField) {
    String solrFieldName = "";
    if (entityType.equals("doc_id")) {
      solrFieldName = FieldUtils.CLICKS_FIELD_NAME;
    }
    switch (sourceField) {
      case "user_id":
        if (solrFieldName.equals(FieldUtils.CLICKS_FIELD_NAME)) {
          solrFieldName = FieldUtils.OUT_PREFIX + solrFieldName;
        } else {
          solrFieldName = FieldUtils.OUT_PREFIX + FieldUtils.getPluralWithSuffix(entityType);
        }
        break;
      case "query":
        if (solrFieldName.equals(FieldUtils.CLICKS_FIELD_NAME)) {
          solrFieldName = FieldUtils.OUT_PREFIX + solrFieldName;
        } else if (entityType.equals("query")) {
          solrFieldName = FieldUtils.CO_OCCURRING_QUERIES;
        } else {
          solrFieldName = FieldUtils.IN_PREFIX + FieldUtils.getPluralWithSuffix(entityType);
        }
        break;
      case "doc_id":
        if (solrFieldName.equals(FieldUtils.CLICKS_FIELD_NAME)) {
          solrFieldName = FieldUtils.CO_OCCURRING_DOCIDS;
        } else if (entityType.equals("url")) {
          solrFieldName = entityType;
        } else {
          solrFieldName = FieldUtils.IN_PREFIX + FieldUtils.getPluralWithSuffix(entityType);
        }
        break;
      case "session_id_s":
        if (entityType.equals("user_id")) {
          solrFieldName = "in_user_id";
        } else if (entityType.equals("timestamp_tdt")) {
          solrFieldName = "session_start_time_tdt";
        } else if (solrFieldName.equals(FieldUtils.CLICKS_FIELD_NAME)) {
          solrFieldName = FieldUtils.OUT_PREFIX + solrFieldName;
        } else {
          solrFieldName = FieldUtils.OUT_PREFIX + FieldUtils.getPluralWithSuffix(entityType);
        }
        break;
      case FieldUtils.UNKNOWN:
      default:
        // Entity types already ending in _s or _ss keep an empty name here; others gain _s, so
        // "title" gives "title_s".
        if (!entityType.endsWith("_s") && !entityType.endsWith("_ss")) {
          solrFieldName = entityType + "_s";
        }
        break;
    }
    // These overrides run after the switch: a timestamp entity maps to a field only for session
    // sources, and count_i never maps to one.
    if (entityType.equals("timestamp_tdt") && !sourceField.equals("session_id_s")) {
      solrFieldName = "";
    }
    if (entityType.equals("count_i")) {
      solrFieldName = "";
    }
    return solrFieldName;
  }

  public static String getTypeFromField(String input) {
    if (null != input && !input.equals("")) {
      // Only one leading prefix is removed, checked in this order, before the rest is made
      // singular: "co_occurring_docIds_ss" gives "docId".
      if (input.startsWith(OUT_PREFIX)) {
        input = input.substring(OUT_PREFIX.length(), input.length());
      } else if (input.startsWith(IN_PREFIX)) {
        input = input.substring(IN_PREFIX.length(), input.length());
      } else if (input.startsWith(FieldUtils.CO_OCCURRING_PREFIX)) {
        input = input.substring(FieldUtils.CO_OCCURRING_PREFIX.length(), input.length());
      }
      input = getSingular(input);
    }
    return input;
  }

  public static String getWeightsFieldName(String solrFieldName) {
    String weightsFieldName = "";
    // Only _ss names have a weights field, and others give "": "out_queries_ss" gives
    // "out_queries_weights_is". Records names follow the same rule.
    if (solrFieldName.endsWith("_ss")) {
      weightsFieldName = stripSolrStringSuffix(solrFieldName);
      weightsFieldName += WEIGHTS_FIELDS_SUFFIX;
    }
    return weightsFieldName;
  }

  public static String getRecordsFieldName(String solrFieldName) {
    String recordsFieldName = "";
    if (solrFieldName.endsWith("_ss")) {
      recordsFieldName = stripSolrStringSuffix(solrFieldName);
      recordsFieldName += RECORDS_FIELDS_SUFFIX;
    }
    return recordsFieldName;
  }

  public static String stripSolrStringSuffix(String input) {
    // The _s check cannot match a name ending in _ss, since its last two characters are "ss";
    // "query_ss" and "query_s" both give "query".
    if (input.endsWith("_s")) {
      input = input.substring(0, input.length() - "_s".length());
    }
    if (input.endsWith("_ss")) {
      input = input.substring(0, input.length() - "_ss".length());
    }
    return input;
  }

  public static Set<String> getSourceFieldNames(String entityType) {
    // Entity types other than doc_id, user_id, session_id_s and query give an empty set.
    Set<String> sourceFields = new HashSet<>();
    if (entityType.equals("doc_id")) {
      sourceFields.add(IN_QUERIES_FIELD);
      sourceFields.add(CO_OCCURRING_DOCIDS);
    } else if (entityType.equals("user_id") || entityType.equals("session_id_s")) {
      sourceFields.add(OUT_CLICKS_FIELD_NAME);
      sourceFields.add(OUT_QUERIES_FIELD_NAME);
    } else if (entityType.equals("query")) {
      sourceFields.add(CO_OCCURRING_QUERIES);
      sourceFields.add(OUT_CLICKS_FIELD_NAME);
    }
    return sourceFields;
  }

  public static Set<String> getTargetFieldNames(String entityType) {
    Set<String> targetFields = new HashSet<>();
    // These two fields are included for every entity type; the branches below only add to them.
    targetFields.add(OUT_CLICKS_FIELD_NAME);
    targetFields.add(CO_OCCURRING_QUERIES);
    if (entityType.equals("doc_id")) {
      targetFields.add(CO_OCCURRING_QUERIES);
      targetFields.add(CO_OCCURRING_DOCIDS);
    } else if (entityType.equals("user_id") || entityType.equals("session_id_s")) {
      targetFields.add(IN_USER_IDS_FIELD);
      targetFields.add(IN_SESSION_IDS_FIELD);
      targetFields.add(OUT_QUERIES_FIELD_NAME);
    }
    return targetFields;
  }

  public static boolean isEdgeField(String fieldName) {
    boolean isEdgeField = false;
    if (fieldName.endsWith("_ss") && !fieldName.contains("title") &&
        (fieldName.startsWith(OUT_PREFIX) ||
         fieldName.startsWith(IN_PREFIX) ||
         fieldName.startsWith(CO_OCCURRING_LABEL))) {
      isEdgeField = true;
    }
    return isEdgeField;
  }
}
