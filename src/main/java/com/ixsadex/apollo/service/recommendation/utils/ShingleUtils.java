package com.ixsadex.apollo.service.recommendation.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Word shingles of recorded queries, used to turn the queries that led to a document into an OR
 * query for similar documents. A shingle is one word or two adjacent words; a two-word shingle is
 * quoted so that Solr matches it as a phrase.
 */
public class ShingleUtils {

  private ShingleUtils() {
  }

  /**
   * Adds the query's weight to each shingle of the query, e.g. "red shoes" with weight 2 adds 2 to
   * red, shoes and "red shoes". Characters that Solr's query parser would read as syntax are dropped.
   */
  public static void extractShingles(Map<String, Float> shingles, String query, float weight) {
    if (query == null) {
      return;
    }
    List<String> words = new ArrayList<>();
    for (String word : query.toLowerCase().split("\\s+")) {
      String clean = word.replaceAll("[\\\\+\\-!():^\\[\\]\"{}~*?|&/]", "");
      if (!clean.isEmpty()) {
        words.add(clean);
      }
    }
    for (int i = 0; i < words.size(); i++) {
      shingles.merge(words.get(i), weight, Float::sum);
      if (i + 1 < words.size()) {
        shingles.merge("\"" + words.get(i) + " " + words.get(i + 1) + "\"", weight, Float::sum);
      }
    }
  }

  /**
   * Returns the shingles ordered by descending weight; shingles of equal weight keep their order.
   */
  public static Map<String, Float> sortShinglesByWeight(Map<String, Float> shingles) {
    Map<String, Float> sorted = new LinkedHashMap<>();
    shingles.entrySet().stream()
        .sorted(Map.Entry.<String, Float>comparingByValue().reversed())
        .forEachOrdered(e -> sorted.put(e.getKey(), e.getValue()));
    return sorted;
  }
}
