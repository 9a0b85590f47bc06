/*
 * Base configuration for a parser stage, bound to JSON by Jackson. The concrete subclass is chosen
 * through a "type" property whose value each subclass declares in @JsonTypeName. The schema
 * annotations on the fields describe titles, defaults and validation patterns, while the
 * constructor supplies runtime defaults. The ID and error handling mode are fixed at construction;
 * the other settings have setters, and the two list setters copy entries into lists created by the
 * constructor.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.UUIDSupplier;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson reads the "type" property to pick the subclass, and getType reads the same annotation
 * value back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonPropertyOrder({"label", "enabled", "mediaTypes", "pathPatterns", "errorHandling"})
public abstract class ParserStageConfig {
    
    public static final String PREFIX_DEFAULT_VALUE = "";
    public static final String INHERIT_MEDIA_TYPES = "inheritMediaTypes";
    public static final String MEDIA_TYPES = "mediaTypes";
    
    @Annotations.SchemaProperty(title = "Parser ID", defaultValueSupplier = UUIDSupplier.class)
    private final String id;

    @Annotations.SchemaProperty(title = "Label",
        description = "A label for this Parser Stage")
    @Annotations.StringProperty(maxLength = 255)
    private String label;

    @Annotations.SchemaProperty(title = "Enable this Parser Stage", defaultValue = "true")
    private Boolean enabled;

    // The pattern requires exactly one slash with text on both sides, as in "text/plain"; "text"
    // and "a/b/c" are rejected.
    @Annotations.SchemaProperty(title = "Media Types to match",
        description = "Documents with a media type on this list will be matched by this parser stage. See inheritMediaTypes / use default media types for more.")
    @Annotations.StringProperty(format = "rfc2646", pattern = "^[^\\/]+\\/[^\\/]+$")
    private List<String> mediaTypes;

    @Annotations.SchemaProperty(title = "Match default media types in this Parser Stage",
        description = "Each parser stage has a built-in list of media types it handles by default. If this setting is true, that list will be used along with any optional additional types provided in the mediaTypes list. " +
            "If this setting is false, this stage will only be selected for media types in the mediaTypes list, and the mediaTypes list becomes a mandatory property which must have at least one valid media type.", defaultValue = "true")
    private Boolean inheritMediaTypes;

    @Annotations.SchemaProperty(title = "File names to parse",
        description = "Specify a file name or pattern that must be matched for this parser stage to run. Forward slashes (\"/\") are used to join names of files inside archives with the archive name.")
    private List<ParserConfig.SyntaxAndPattern> pathPatterns;

    @Annotations.SchemaProperty(title = "Error Handling", defaultValue = "mark", group="advanced")
    private final ErrorHandling errorHandling;

    // The prefix pattern accepts an empty value, or a name starting with a letter or underscore
    // followed by at least one more letter, digit, "_", "-" or ".". So "a" is rejected while "ab"
    // and "my.pre-fix" pass, up to 20 characters.
    @Annotations.SchemaProperty(title = "Prefix parsed fields with",
        defaultValue = PREFIX_DEFAULT_VALUE,
        group="advanced",
        description = "Fields extracted by this parser will be prefixed with this string. The remainder of the field name will be as detected in the stream")
    @Annotations.StringProperty(pattern = "^$|^[A-Za-z_][A-Za-z0-9_\\-\\.]+$", maxLength = 20 )
    private String outputFieldPrefix;

    // New stages start enabled and inheriting default media types, with empty match lists and the
    // default prefix; label stays null until set.
    protected ParserStageConfig(String id, ErrorHandling errorHandling) {
        this.id = id;
        this.errorHandling = errorHandling;
        this.enabled = true;
        this.mediaTypes = new ArrayList<>();
        this.pathPatterns = new ArrayList<>();
        this.inheritMediaTypes = true;
        this.outputFieldPrefix = PREFIX_DEFAULT_VALUE;
    }

    @JsonProperty("id")
    public String getId() {
        return this.id;
    }

    @JsonIgnore
    public String getType() {
        return getType(this.getClass());
    }

    @JsonProperty("errorHandling")
    public ErrorHandling getErrorHandling() {
        return this.errorHandling;
    }

    @JsonProperty("label")
    public String getLabel() {
        return this.label;
    }

    @JsonProperty("label")
    protected void setLabel(String label) {
        this.label = label;
    }

    @JsonProperty("enabled")
    public Boolean getEnabled() {
        return this.enabled;
    }

    @JsonProperty("enabled")
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @JsonProperty("mediaTypes")
    public List<String> getMediaTypes() {
        return this.mediaTypes;
    }

    // Replaces the contents of the constructor's list rather than the reference, so getMediaTypes
    // keeps returning the same list object. A null argument makes addAll throw. Passing the list
    // returned by getMediaTypes clears it before copying, leaving it empty.
    @JsonProperty("mediaTypes")
    public void setMediaTypes(List<String> mediaTypes) {
        this.mediaTypes.clear();
        this.mediaTypes.addAll(mediaTypes);
    }

    @JsonProperty("pathPatterns")
    public List<ParserConfig.SyntaxAndPattern> getPathPatterns() {
        return this.pathPatterns;
    }

    // Copies entries in the same way as setMediaTypes, with the same null and self-list cases.
    @JsonProperty("pathPatterns")
    public void setPathPatterns(List<ParserConfig.SyntaxAndPattern> pathPatterns) {
        this.pathPatterns.clear();
        this.pathPatterns.addAll(pathPatterns);
    }

    @JsonProperty(INHERIT_MEDIA_TYPES)
    public Boolean isInheritMediaTypes() {
        return this.inheritMediaTypes;
    }

    @JsonProperty(INHERIT_MEDIA_TYPES)
    public void setInheritMediaTypes(Boolean inheritMediaTypes) {
        this.inheritMediaTypes = inheritMediaTypes;
    }

    public enum ErrorHandling {
        IGNORE,
        LOG,
        FAIL,
        MARK;

        /**
         * Matches case-insensitively against the lower-case names, so "FAIL", "Fail" and "fail"
         * all give FAIL. Anything else, null included, throws IllegalArgumentException.
         */
        @JsonCreator
        public static ErrorHandling forValue(String value) {
            for(ErrorHandling errorHandling : ErrorHandling.values()) {
                if(errorHandling.toString().equalsIgnoreCase(value)) {
                    return errorHandling;
                }
            }

            throw new IllegalArgumentException("Unknown ErrorHandling type: " + value);
        }

        @Override
        @JsonValue
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    // Throws when the subclass lacks @JsonTypeName, so every concrete stage class needs that
    // annotation for getType to work.
    public static String getType(Class<? extends ParserStageConfig> stageConfigClass) {
        JsonTypeName jsonTypeName = stageConfigClass.getAnnotation(JsonTypeName.class);
        if (jsonTypeName == null) {
            throw new RuntimeException("Configuration class " + stageConfigClass.getSimpleName() + " missing @JsonTypeName annotation");
        }
        return jsonTypeName.value();
    }

    @JsonProperty("outputFieldPrefix")
    public void setOutputFieldPrefix(String outputFieldPrefix) {
        this.outputFieldPrefix = outputFieldPrefix;
    }

    @JsonProperty("outputFieldPrefix")
    public String getOutputFieldPrefix() {
        return this.outputFieldPrefix;
    }

    @Override
    public String toString() {
        // The label is not included in this text.
        return "ParserStageConfig{" +
            "id='" + id + '\'' +
            ", errorHandling=" + errorHandling +
            ", enabled=" + enabled +
            ", mediaTypes=" + mediaTypes +
            ", pathPatterns=" + pathPatterns +
            ", inheritMediaTypes=" + inheritMediaTypes +
            ", outputFieldPrefix=" + outputFieldPrefix +
            '}';
    }
}
