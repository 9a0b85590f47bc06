/*
 * Holds the settings for the JSON parser stage: an optional root path, whether to split top-level
 * arrays, whether to include parent element names, path-to-field mapping rules and the way lists
 * become fields. Jackson builds an instance through the annotated constructor, which fills in
 * defaults for the two Boolean flags and copies the mapping list. The getters write the values
 * back under the same names. The nested ListHandling enum reads its values in any case and writes
 * them in lower case.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

/**
 * Configuration class used by JSON parser.
 */
@JsonTypeName("json")
@Schema(type = "json", title = "JSON", description = "Parses JSON documents with optional splitting and mappings")
public class JsonParserStageConfig extends ParserStageConfig {
    /**
     * Stored unchanged and null when omitted.
     */
    @SchemaProperty(
        title = "Root path",
        description = "Use only children of this JSON pointer."
    )
    private final String rootPath;
    @SchemaProperty(
        title = "Include root path",
        description = "Include parent element names when using a root path.",
        defaultValue = "false"
    )
    private final Boolean includePath;
    @SchemaProperty(
        title = "Split arrays",
        description = "First split top-level arrays into multiple documents, and then apply other rules.",
        defaultValue = "true"
    )
    private final Boolean splitArrays;
    @SchemaProperty(
        title = "Mapping rules",
        description = "Extract parts of the document into specified fields"
    )
    private final List<MappingRule> mappings;
    @SchemaProperty(
        title = "JSON List handling",
        description = "Create a single multivalued field containing all items, or a separate index-numbered field per list item?",
        defaultValue = "multivalued",
        hints = { "advanced" }
    )
    private final ListHandling listHandling;

    /**
     * Jackson passes null for missing properties. splitArrays becomes true and includePath becomes
     * false, so the primitive getters below can unbox these fields without a null check.
     */
    @JsonCreator
    public JsonParserStageConfig(
        @JsonProperty("id") final String id,
        @JsonProperty("rootPath") final String rootPath,
        @JsonProperty("splitArrays") final Boolean splitArrays,
        @JsonProperty("includePath") final Boolean includePath,
        @JsonProperty("mappings") final List<MappingRule> mappings,
        @JsonProperty("listHandling") final ListHandling listHandling,
        @JsonProperty("errorHandling") final ErrorHandling errorHandling
    ) {
        super(id, errorHandling);

        this.rootPath = rootPath;

        if (splitArrays != null) {
            this.splitArrays = splitArrays;
        } else {
            this.splitArrays = true;
        }

        if (includePath != null) {
            this.includePath = includePath;
        } else {
            this.includePath = false;
        }

        // Guava's copyOf takes a snapshot, so later changes to the caller's list do not reach this
        // config. It throws NullPointerException if any rule in the list is null.
        if (mappings != null) {
            this.mappings = ImmutableList.copyOf(mappings);
        } else {
            this.mappings = Collections.emptyList();
        }

        // No default is applied, so getListHandling returns null when the property is omitted,
        // whatever the schema default says.
        this.listHandling = listHandling;
    }

    @JsonProperty("rootPath")
    public String getRootPath() {
        return rootPath;
    }

    @JsonProperty("splitArrays")
    public boolean getSplitArrays() {
        return splitArrays;
    }

    @JsonProperty("includePath")
    public boolean getIncludePath() {
        return includePath;
    }

    @JsonProperty("mappings")
    public List<MappingRule> getMappings() {
        return mappings;
    }

    @JsonProperty("listHandling")
    public ListHandling getListHandling() {
        return listHandling;
    }

    public static final class MappingRule {
        @SchemaProperty(
            title = "JSONPath expression",
            required = true
        )
        private final String path;
        @SchemaProperty(
            title = "Target field",
            required = true
        )
        private final String target;

        @JsonCreator
        public MappingRule(
            @JsonProperty("path") final String path,
            @JsonProperty("target") final String target
        ) {
            this.path = path;
            this.target = target;
        }

        @JsonProperty("path")
        public String getPath() {
            return path;
        }

        @JsonProperty("target")
        public String getTarget() {
            return target;
        }
    }

    /**
     * Written in lower case through toString, so INDEX_NUMBERED is serialized as index_numbered.
     */
    public enum ListHandling {
        MULTIVALUED,
        INDEX_NUMBERED;

        @JsonValue
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }

        /**
         * Accepts any case, so "Index_Numbered" becomes INDEX_NUMBERED. An unknown name makes
         * valueOf throw IllegalArgumentException, and a null value throws NullPointerException
         * from toUpperCase.
         */
        @JsonCreator
        public static ListHandling create(final String value) {
            return ListHandling.valueOf(value.toUpperCase());
        }
    }
}
