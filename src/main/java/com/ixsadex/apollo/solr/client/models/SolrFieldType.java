/*
 * Maps a field type to and from JSON. It keeps the name, the implementing class (under the JSON
 * key "class") and up to three analyzer trees as raw nested maps; unknown keys round-trip through
 * an ordered extras map. getSynonymFiles scans the analyzers of a list of types for synonym
 * filters and builds an index from file to types. synonymFilesOf does the extraction for one
 * analyzer. The index stays in first-seen order because it uses a LinkedHashMap of lists.
 */
package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A field type of a Solr schema. Analyzers are kept as the Schema API writes them:
 * {"tokenizer": {...}, "filters": [{"class": ..., ...}], "charFilters": [...]}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrFieldType {

  public static final Function<SolrFieldType, String> KEY_FUNCTION = new Function<SolrFieldType, String>() {
    @Override
    public String apply(SolrFieldType input) {
      return input.name;
    }
  };

  public String name;
  @JsonProperty("class")
  public String className;
  public Map<String, Object> analyzer;
  public Map<String, Object> indexAnalyzer;
  public Map<String, Object> queryAnalyzer;

  private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

  public SolrFieldType() {
  }

  public SolrFieldType(String name, String className) {
    this.name = name;
    this.className = className;
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  /**
   * Synonym files referenced by synonym filters of the given types, each file to the names of the
   * types that use it, in first-seen order.
   */
  public static Map<String, List<String>> getSynonymFiles(List<SolrFieldType> fieldTypes) {
    Map<String, List<String>> res = new LinkedHashMap<>();
    for (SolrFieldType fieldType : fieldTypes) {
      // Arrays.asList keeps null entries, so a type with only some analyzers set is fine:
      // synonymFilesOf turns a null analyzer into no files.
      for (Map<String, Object> analyzer : Arrays.asList(fieldType.analyzer, fieldType.indexAnalyzer, fieldType.queryAnalyzer)) {
        for (String file : synonymFilesOf(analyzer)) {
          List<String> types = res.computeIfAbsent(file, k -> new ArrayList<>());
          // The linear contains check avoids repeats. For example, a type text_en whose index and
          // query analyzers both cite synonyms.txt gives synonyms.txt -> [text_en], not [text_en,
          // text_en].
          if (!types.contains(fieldType.name)) {
            types.add(fieldType.name);
          }
        }
      }
    }
    return res;
  }

  private static List<String> synonymFilesOf(Map<String, Object> analyzer) {
    List<String> files = new ArrayList<>();
    // A missing filters entry, or one that is not a list, means no synonym files rather than an
    // error; non-map entries in the list are skipped below.
    if (analyzer == null || !(analyzer.get("filters") instanceof List)) {
      return files;
    }
    for (Object filter : (List<?>) analyzer.get("filters")) {
      if (!(filter instanceof Map)) {
        continue;
      }
      Map<?, ?> filterMap = (Map<?, ?>) filter;
      Object filterClass = filterMap.get("class");
      Object synonyms = filterMap.get("synonyms");
      // The class is matched by substring, so any class name containing "Synonym" counts. A filter
      // also needs a synonyms value.
      if (filterClass != null && filterClass.toString().contains("Synonym") && synonyms != null) {
        // The synonyms value may name several files. For example, "a.txt, b.txt, " gives [a.txt,
        // b.txt]: entries are trimmed and blank ones dropped.
        for (String file : synonyms.toString().split(",")) {
          if (!file.trim().isEmpty()) {
            files.add(file.trim());
          }
        }
      }
    }
    return files;
  }

  @Override
  public String toString() {
    return "SolrFieldType [name=" + name + ", class=" + className + "]";
  }
}
