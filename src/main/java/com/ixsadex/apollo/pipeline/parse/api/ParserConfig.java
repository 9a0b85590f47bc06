/*
 * Describes a whole parser configuration: its identifier, an optional document field to take
 * document IDs from, settings for media type detection and recursion depth, and a list of stage
 * configurations such as the html and json stage configs. Jackson creates an instance through the
 * annotated constructor and writes it through the annotated getters. The entries of the additional
 * properties map are written as extra top-level properties. The nested SyntaxAndPattern pairs a
 * glob or regex syntax with a file name pattern, and its syntax is read in any case and written in
 * lower case.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.pipeline.schema.UUIDSupplier;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Parser configuration.
 */
@Schema(type = "parser", title = "Parser Configuration", description = "List of parser stages to use for handling incoming streams")
public class ParserConfig implements Entity, PossiblyHiddenEntity {

    /**
     * The schema allows only letters, digits, underscores and hyphens, at most 128 characters, and
     * supplies a generated UUID as the default. The constructor itself performs no checks.
     */
    @SchemaProperty(
            title = "Parser ID",
            required = true,
            defaultValueSupplier = UUIDSupplier.class
    )
    @StringProperty(
            maxLength = 128,
            pattern = "^[A-Za-z0-9_\\-]+$"
    )
    private final String id;

    @SchemaProperty(
        title = "Document ID Source Field",
        description = "A document field to use as the document ID"
    )
    private final String idField;

    /**
     * Kept as a nullable Boolean. The constructor applies no default, so getters return null when
     * the property is omitted.
     */
    @SchemaProperty(
        title = "Enable automatic media type detection",
        defaultValue = "true",
        group = "advanced",
        description = "Automatically detect the Content-Type of each document; disable this to use `application/octet-stream`."
    )
    private final Boolean enableMediaTypeDetection;
    /**
     * Also nullable with no default applied in the constructor. The schema rejects values below 0
     * and offers 16 as the default.
     */
    @SchemaProperty(
            title = "Maximum Parser Recursion Depth",
            defaultValue = "16",
            group = "advanced",
            description = "Maximum number of times a parser may recurse over any document before proceeding to the next parser."
    )
    @IntegerProperty(
        minimum = 0
    )
    private final Integer maxParserDepth;
    @SchemaProperty(
            title = "List of Parser Stages to Use"
    )
    private final List<ParserStageConfig> parserStages;

    private final Map<String, Object> additionalProperties = new HashMap<>();

    @JsonCreator
    public ParserConfig(@JsonProperty("id") String id,
                        @JsonProperty("idField") String idField,
                        @JsonProperty("enableMediaTypeDetection") Boolean enableMediaTypeDetection,
                        @JsonProperty("maxParserDepth") Integer maxParserDepth,
                        @JsonProperty("parserStages") List<ParserStageConfig> parserStages) {
        this.id = id;
        this.idField = idField;
        this.enableMediaTypeDetection = enableMediaTypeDetection;
        this.maxParserDepth = maxParserDepth;
        // Null becomes an empty list. Otherwise Guava takes an immutable snapshot, which throws
        // NullPointerException if any stage in the list is null.
        if (parserStages == null) {
            this.parserStages = Collections.emptyList();
        } else {
            this.parserStages = ImmutableList.copyOf(parserStages);
        }
    }

    @Override
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("idField")
    @Nullable
    public String getIdField() {
        return idField;
    }

    @JsonAnyGetter
    @Override
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @JsonProperty("enableMediaTypeDetection")
    public Boolean isEnableMediaTypeDetection() {
        return enableMediaTypeDetection;
    }

    @JsonProperty("maxParserDepth")
    public Integer getMaxParserDepth() {
        return maxParserDepth;
    }

    @JsonProperty("parserStages")
    public List<ParserStageConfig> getParserStages() {
        return parserStages;
    }

    @Override
    public String toString() {
        return "ParserConfig{" +
                "id='" + id + '\'' +
                ", idField='" + idField + '\'' +
                ", enableMediaTypeDetection=" + enableMediaTypeDetection +
                ", maxParserDepth=" + maxParserDepth +
                ", parserStages=" + parserStages +
                ", additionalProperties=" + additionalProperties +
                '}';
    }

    /**
     * Stores both values unchanged. Nothing here checks that the pattern is valid for its syntax,
     * and a null syntax stays null even though the schema default is glob.
     */
    public static class SyntaxAndPattern {
        @SchemaProperty(
            title = "Pattern type",
            description = "glob uses bash shell-style wildcards; regex uses Java (PCRE-style) regex",
            defaultValue = "glob"
        )
        private final Syntax syntax;
        @SchemaProperty(
            title = "File name or pattern",
            description = "e.g.: \"z.txt\" or \"*.md\" or \"/a/*/b/f.txt\" for glob; \"z.txt$\" or \".*\\.txt$\" or \"^/a/[^\\/]*/b/f.txt$\" for regex"
        )
        private final String pattern;

        public SyntaxAndPattern(
            @JsonProperty("syntax") final Syntax syntax,
            @JsonProperty("pattern") final String pattern
        ) {
            this.syntax = syntax;
            this.pattern = pattern;
        }

        @JsonProperty("syntax")
        public Syntax getSyntax() {
            return syntax;
        }

        @JsonProperty("pattern")
        public String getPattern() {
            return pattern;
        }

        public enum Syntax {
            GLOB,
            REGEX;

            /**
             * Both "glob" and "GLOB" yield GLOB; an unknown name throws IllegalArgumentException
             * and null throws NullPointerException.
             */
            @JsonCreator
            public static Syntax create(final String value) {
                return Syntax.valueOf(value.toUpperCase());
            }

            /**
             * Writes the lower-case form, so a written value reads back through create as the same
             * constant.
             */
            @JsonValue
            @Override
            public String toString() {
                return super.toString().toLowerCase();
            }
        }

        @Override
        public String toString() {
            return "SyntaxAndPattern{" +
                "syntax=" + syntax +
                ", pattern='" + pattern + '\'' +
                '}';
        }
    }
}
