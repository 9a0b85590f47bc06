/*
 * Holds the settings of a stage that asks Solr for field facets. It keeps a list of per-field
 * facet configurations that Jackson builds through annotated constructors. Each per-field
 * configuration carries the usual facet options as nullable values, defaults only the minimum
 * count, and derives a copy of the field name with any brace-enclosed parts removed. That nested
 * type is also reused by the auto-facet stage for its single facet field.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A {@link com.ixsadex.apollo.pipeline.StageConfig} for field faceting.
 */
@Annotations.Schema(type = FacetStageConfig.TYPE, title="Field Facet", description = "Configure fields returned as facets by Solr. Facets indicate categories and aggregations of results according to values in the facet field(s). See https://cwiki.apache.org/confluence/display/solr/Faceting", category = "Set Up", categoryPriority = 7)
@JsonTypeName(FacetStageConfig.TYPE)
public class FacetStageConfig extends StageConfig {
    private static final long serialVersionUID = -2557705442916693106L;

    public static final String TYPE = "facet";
    /**
     * One constant serves as both the schema property name and the JSON name in the constructor
     * and getter, keeping them in step.
     */
    private static final String FIELD_FACETS = "fieldFacets";

    @Annotations.SchemaProperty(title="Facet Fields", name = FIELD_FACETS)
    private final List<FacetFieldConfig> fieldFacets;

    @JsonCreator
    public FacetStageConfig(@JsonProperty("id") String id,
                            @JsonProperty(FIELD_FACETS) List<FacetFieldConfig> fieldFacets) {
        super(id);
        // An absent list becomes empty; otherwise the caller's list is wrapped in an unmodifiable
        // view.
        if (fieldFacets == null) {
            this.fieldFacets = Collections.emptyList();
        } else {
            this.fieldFacets = Collections.unmodifiableList(fieldFacets);
        }
    }

    /**
     * The stored list is exposed through the wider Collection type, so callers cannot rely on
     * index access through this getter.
     */
    @JsonProperty(FIELD_FACETS)
    public Collection<FacetFieldConfig> getFieldFacets() {
        return fieldFacets;
    }

    /**
     * Settings for faceting on one field. Every option except the field and the minimum count may
     * be null, meaning the option was not configured.
     */
    public static class FacetFieldConfig {
        @Annotations.SchemaProperty(title="Field", description = "The field whose values you want to facet on.", required = true)
        private final String field;
        @Annotations.SchemaProperty(title="Prefix", description = "Prefix of terms to facet on.")
        private final String prefix;
        @Annotations.SchemaProperty(title="Sort", description="Ordering of the faceting results.")
        @Annotations.StringProperty(allowedValues = {"count", "index"})
        private final String sort;
        @Annotations.SchemaProperty(title="Limit", description="Maximum number of facets to return.")
        private final Integer limit;
        @Annotations.SchemaProperty(title="Offset", description="Offset into list of resulting facets.")
        private final Integer offset;

        /**
         * Constants like this one set the JSON and schema names where they differ from the plain
         * field names or must be shared between several annotations.
         */
        private static final String MIN_COUNT = "minCount";
        @Annotations.SchemaProperty(title="Minimum Count", description="Lower threshold of term counts to be included.", name = MIN_COUNT, defaultValue = "1")
        private final Integer minCount;
        @Annotations.SchemaProperty(title="Count Missing", description="Optionally include a 'missing' facet bucket for documents without the selected field.", defaultValue = "false")
        private final Boolean missing;
        @Annotations.SchemaProperty(title="Method")
        @Annotations.StringProperty(allowedValues = {"enum", "fc", "fcs"})
        private final String method;
        private static final String ENUM_CACHE_MIN_DF = "enumCacheMinDf";
        @Annotations.SchemaProperty(title="Enum Cache Minimum DF", name = ENUM_CACHE_MIN_DF)
        @Annotations.IntegerProperty(minimum = 0)
        private final Integer enumCacheMinDf;
        @Annotations.SchemaProperty(title="Number of Threads")
        @Annotations.IntegerProperty(minimum = 0)
        private final Integer threads;

        /**
         * Derived from the field and never read from JSON, so it always reflects the field value
         * given at construction.
         */
        private final String fieldWithoutParams;

        @JsonCreator
        public FacetFieldConfig(@JsonProperty("field") String field,
                                @JsonProperty("prefix") String prefix,
                                @JsonProperty("sort") String sort,
                                @JsonProperty("limit") Integer limit,
                                @JsonProperty("offset") Integer offset,
                                @JsonProperty(MIN_COUNT) Integer minCount,
                                @JsonProperty("missing") Boolean missing,
                                @JsonProperty("method") String method,
                                @JsonProperty(ENUM_CACHE_MIN_DF) Integer enumCacheMinDf,
                                @JsonProperty("threads") Integer threads) {
            this.field = field;
            // The field is required here: a null field throws a NullPointerException during
            // construction. The lazy pattern removes every brace-enclosed segment separately, so
            // "{a}x{b}y" becomes "xy". It does not handle nested braces: "{a{b}}c" loses "{a{b}"
            // and leaves "}c".
            this.fieldWithoutParams = field.replaceAll("\\{.*?\\}", "");
            this.prefix = prefix;
            this.sort = sort;
            this.limit = limit;
            this.offset = offset;
            // Only the minimum count is defaulted, to 1, matching the schema default. The other
            // optional values remain null when absent.
            this.minCount = minCount != null ? minCount : 1;
            this.missing = missing;
            this.method = method;
            this.enumCacheMinDf = enumCacheMinDf;
            this.threads = threads;
        }

        @JsonProperty("field")
        public String getField() {
            return field;
        }

        /**
         * Excluded from JSON, so a round trip writes only the original field, and the stripped
         * name is recomputed when the object is read back.
         */
        @JsonIgnore
        public String getFieldWithoutParams() {
            return fieldWithoutParams;
        }

        @JsonProperty("prefix")
        public String getPrefix() {
            return prefix;
        }

        @JsonProperty("sort")
        public String getSort() {
            return sort;
        }

        @JsonProperty("limit")
        public Integer getLimit() {
            return limit;
        }

        @JsonProperty("offset")
        public Integer getOffset() {
            return offset;
        }

        @JsonProperty(MIN_COUNT)
        public Integer getMinCount() {
            return minCount;
        }

        @JsonProperty("missing")
        public Boolean getMissing() {
            return missing;
        }

        @JsonProperty("method")
        public String getMethod() {
            return method;
        }

        @JsonProperty(ENUM_CACHE_MIN_DF)
        public Integer getEnumCacheMinDf() {
            return enumCacheMinDf;
        }

        @JsonProperty("threads")
        public Integer getThreads() {
            return threads;
        }
    }
}
