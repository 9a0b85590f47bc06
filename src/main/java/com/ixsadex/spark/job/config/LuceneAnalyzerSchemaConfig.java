/*
 * Plain Jackson-bound holder for an analyzer schema: the analyzers list defines named analyzers
 * from char filter, tokenizer and filter settings given as string maps, and the fields list pairs
 * a field name or regex with an analyzer given as a string.
 */
package com.ixsadex.spark.job.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class LuceneAnalyzerSchemaConfig {
    @JsonProperty("analyzers")
    public List<LuceneAnalyzerConfig> analyzerConfigs;

    @JsonProperty("fields")
    public List<AnalyzerFieldConfig> fieldConfigs;

    public static class LuceneAnalyzerConfig {
        @JsonProperty("name")
        public String name;

        @JsonProperty("charFilters")
        public List<Map<String, String>> charFilters;

        @JsonProperty("tokenizers")
        public Map<String, String> tokenizers;

        @JsonProperty("filters")
        public List<Map<String, String>> filters;
    }

    public static class AnalyzerFieldConfig {
        @JsonProperty("regex")
        public String regex;

        @JsonProperty("name")
        public String name;

        @JsonProperty("analyzer")
        public String analyzer;
    }

}
