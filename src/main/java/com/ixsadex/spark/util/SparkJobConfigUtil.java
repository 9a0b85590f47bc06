/*
 * Parses Lucene analyzer schema JSON strings and collects the stopword blob names that their stop
 * filters reference. Each non-null string is read into LuceneAnalyzerSchemaConfig with one shared
 * Jackson mapper. Every filter map of every analyzer config is then scanned, and matching filters
 * add their "words" value to a set that is returned as a list.
 */
package com.ixsadex.spark.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.spark.job.config.LuceneAnalyzerSchemaConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SparkJobConfigUtil {
  private static final ObjectMapper objectMapper = ObjectMapperFactory.create();

  public static List<String> extractStopwordsFromLuceneAnalyzer(String ... analyzers) {
    // A set drops duplicates, so two analyzers naming the same blob give one entry, and the
    // returned order is unspecified.
    Set<String> stopwordBlobs = new HashSet<>();
    for (String luceneAnalyzer : analyzers) {
      // Null arguments are skipped, so a call with no arguments or only nulls returns an empty
      // list.
      if (luceneAnalyzer!=null) {
        try {
          LuceneAnalyzerSchemaConfig analyzerSchemaConfig = objectMapper.readValue(luceneAnalyzer, LuceneAnalyzerSchemaConfig.class);
          if (analyzerSchemaConfig.analyzerConfigs != null && !analyzerSchemaConfig.analyzerConfigs.isEmpty()) {
            for (LuceneAnalyzerSchemaConfig.LuceneAnalyzerConfig analyzerConfig : analyzerSchemaConfig.analyzerConfigs) {
              if (analyzerConfig.filters != null) {
                for (Map<String, String> filter : analyzerConfig.filters) {
                  if (filter.containsKey("type") && filter.get("type").equals("fusionstop") &&
                      filter.containsKey("words") && StringUtils.isNotEmpty(filter.get("words"))) {
                    // type=fusionstop filters name their stopwords blob in "words"
                    stopwordBlobs.add(filter.get("words"));
                  }
                }
              }
            }
          }
        } catch (Throwable e) {
          // Any failure while reading or walking one analyzer stops the whole call, and the
          // message quotes the input string.
          throw new RuntimeException("Error validating and extracting lucene analyzer config '" + luceneAnalyzer + "'");
        }
      }
    }
    return new ArrayList<>(stopwordBlobs);
  }
}
