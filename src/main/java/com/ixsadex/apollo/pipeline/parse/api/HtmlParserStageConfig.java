/*
 * Holds the user settings for the html parser stage, which Jackson reads from JSON and writes back
 * to it, together with nested types for field mapping rules, field and value pairs, and rich
 * content extraction. Jackson builds an instance through the annotated constructor. The
 * constructor turns absent flags into fixed defaults and an absent mapping list into an empty
 * list. The getters then write each value back under the same property name. The string constants
 * serve as both schema names and JSON keys, so renaming one changes the stored format and the
 * generated schema together. All fields of the outer class are assigned only in the constructor.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

/**
 * Properties a user may set for parsing html pages.
 */
@Schema(type = HtmlParserStageConfig.TYPE, title = "HTML", description = "Parse html content")
@JsonTypeName(HtmlParserStageConfig.TYPE)
public class HtmlParserStageConfig extends ParserStageConfig {
    /**
     * Logical Jackson type name for this subclass, and also the schema type, so both resolve to
     * the same string.
     */
    public static final String TYPE = "html";

    /**
     * Property names shared by the schema annotations, the constructor parameters and the getters;
     * changing a value renames that key in every stored configuration.
     */
    public static final String RECORD_SELECTOR = "recordSelector";
    public static final String MAPPINGS = "mappings";
    public static final String KEEP_PARENT = "keepParent";
    public static final String EXTRACT_HTML_LINKS = "extractHtmlLinks";
    public static final String EXTRACT_BODY_TEXT = "extractBodyText";
    public static final String CHARSET = "charset";
    public static final String CONTENT_EXTRACTION_CONFIG = "contentExtractionConfig";
    public static final String METATAGS_PREFIX = "metatagsPrefix";

    /**
     * Passed through unchanged, so a null charset stays null here even though the schema marks it
     * required with a default of detect.
     */
    @SchemaProperty(
            title = "Character Set",
            description = "Example: \"UTF-8\"",
            required = true,
            defaultValue = "detect"
    )
    private final String charset;
    /**
     * A CSS selector. A datastore {@link com.ixsadex.apollo.pipeline.Document} is generated for every match.
     */
    @SchemaProperty(
            title = "Record Selector",
            name = RECORD_SELECTOR
    )
    private final String recordSelector;
    /**
     * When true, keeps the parent document as well as any records matched by recordSelector.
     */
    @SchemaProperty(
            title = "Keep Parent Document?",
            name = KEEP_PARENT,
            description = "Keep or discard parent document with selected records. Has no effect if Record Selector is not specified.",
            defaultValue = "true"
    )
    private final boolean keepParent;

    /**
     * List of {@link HtmlMappingRule} to apply.
     */
    @SchemaProperty(
            title = "HTML Mappings",
            name = MAPPINGS
    )
    private final List<HtmlMappingRule> mappings;


    @SchemaProperty(
            title = "Extract HTML links",
            name = EXTRACT_HTML_LINKS,
            description = "Collect links explicitly declared in HTML document",
            defaultValue = "false"
    )
    private boolean extractHtmlLinks;

    @SchemaProperty(
            title = "Extract body as a text",
            name = EXTRACT_BODY_TEXT,
            description = "Extract body as a text",
            defaultValue = "true"
    )
    private boolean extractBodyText;

    /**
     * Left null when the property is omitted; no default block is built, so callers of
     * getCruxConfig must handle null.
     */
    @SchemaProperty(
            title = "Content extraction",
            name = CONTENT_EXTRACTION_CONFIG,
            description = "Extract rich formatted content and metadata"
    )
    private ContentExtractionConfig cruxConfig;

    /**
     * The constructor turns null into an empty prefix, so getMetatagsPrefix never returns null.
     */
    @SchemaProperty(
            title = "Optional prefix for metatags captured html document",
            name = METATAGS_PREFIX,
            description = "Optional prefix to add to metatags (except id and charset) captured from an html document to used as a fields as-is (id and charset get prefix) from document",
            defaultValue = ""
    )
    private String metatagsPrefix;











    /**
     * Jackson passes null for each missing property. The Boolean parameters are boxed so that a
     * missing flag can be told apart from an explicit false before the defaults are applied.
     */
    @JsonCreator
    public HtmlParserStageConfig(
            @JsonProperty("id") String id,
            @JsonProperty("errorHandling") ErrorHandling errorHandling,
            @JsonProperty(CHARSET) String charset,
            @JsonProperty(RECORD_SELECTOR) String recordSelector,
            @JsonProperty(MAPPINGS) List<HtmlMappingRule> mappings,
            @JsonProperty(KEEP_PARENT) Boolean keepParent,
            @JsonProperty(EXTRACT_HTML_LINKS) Boolean extractHtmlLinks,
            @JsonProperty(EXTRACT_BODY_TEXT) Boolean extractBodyText,
            @JsonProperty(CONTENT_EXTRACTION_CONFIG) ContentExtractionConfig cruxConfig,
            @JsonProperty(METATAGS_PREFIX) String metatagsPrefix) {
        super(id, errorHandling);

        this.charset = charset;

        // The list is wrapped, not copied: callers cannot modify it through getMappings, but later
        // changes to the list Jackson passed in would still show through the wrapper.
        if (mappings != null) {
            this.mappings = Collections.unmodifiableList(mappings);
        } else {
            this.mappings = Collections.emptyList();
        }

        // Stored as given and null when omitted.
        this.recordSelector = recordSelector;

        // With {"keepParent": false} this yields false; when the key is omitted it yields true,
        // which matches the schema default.
        this.keepParent = keepParent == null ? true :  keepParent;

        // An omitted flag becomes false and extractBodyText below becomes true, so the primitive
        // fields always hold the schema defaults when no value is given.
        this.extractHtmlLinks = extractHtmlLinks == null? false : extractHtmlLinks;

        this.extractBodyText = extractBodyText == null ? true : extractBodyText;

        this.cruxConfig = cruxConfig;

        this.metatagsPrefix = metatagsPrefix == null? "" : metatagsPrefix;


    }

    @JsonProperty(CHARSET)
    public String getCharset() {
        return charset;
    }


    /**
     * @return the mapping rules to apply to the parent document.
     */
    @JsonProperty(MAPPINGS)
    public List<HtmlMappingRule> getMappings() {
        // Never null, because an omitted property yields an empty list, and the returned list
        // throws UnsupportedOperationException on modification.
        return mappings;
    }

    /**
     * @return a CSS selector matching the child documents to extract. A datastore
     * {@link com.ixsadex.apollo.pipeline.Document} is generated for every match.
     */
    @JsonProperty(RECORD_SELECTOR)
    public String getRecordSelector() {
        // May be null when no selector was configured.
        return recordSelector;
    }

    /**
     * @return when true, keeps the parent document as well as any records matched by recordSelector.
     */
    @JsonProperty(KEEP_PARENT)
    public boolean isKeepParent() {
        return keepParent;
    }


    @JsonProperty(EXTRACT_HTML_LINKS)
    public boolean isExtractHtmlLinks() { return extractHtmlLinks; }

    @JsonProperty(EXTRACT_BODY_TEXT)
    public boolean isExtractBodyText() {
        return extractBodyText;
    }

    @JsonProperty(CONTENT_EXTRACTION_CONFIG)
    public ContentExtractionConfig getCruxConfig() { return cruxConfig; }

    @JsonProperty(METATAGS_PREFIX)
    public String getMetatagsPrefix() { return metatagsPrefix; }


















    /**
     * A mapping rule, maps a CSS selector expression to a Document field. Optionally takes the contents of a tag's
     * attribute instead of the tag's text for the field.
     */
    public static class HtmlMappingRule {
        /**
         * JSON keys and schema names for one mapping rule, shared by the annotations, the
         * constructor and the getters.
         */
        public static final String SELECT_RULE = "selectRule";
        public static final String ATTRIBUTE = "attribute";
        public static final String FIELD = "field";
        public static final String MULTIVALUED = "multivalued";

        /**
         * A CSS selector expression
         */
        @SchemaProperty(
                title = "Select Rule",
                name = SELECT_RULE,
                required = true
        )
        private final String selectRule;
        /**
         * An attribute of the tag to use instead of the tag's text. If null or not provided, the contents of the tag's body text is used.
         */
        @SchemaProperty(
                title = "Attribute",
                name = ATTRIBUTE
        )
        private final String attribute;
        /**
         * Name of field to populate.
         */
        @SchemaProperty(
                title = "Field",
                name = FIELD,
                required = true
        )
        private final String field;
        /**
         * true for a mutlivalued field, false for single valued.
         */
        @SchemaProperty(
                title = "Multi Valued",
                name = MULTIVALUED,
                defaultValue = "false"
        )
        private final boolean multivalued;

        /**
         * Only multivalued gets a default (false). selectRule, field and attribute stay null when
         * they are absent, and nothing here rejects a missing selectRule or field, even though the
         * schema marks both as required.
         */
        @JsonCreator
        public HtmlMappingRule(
                @JsonProperty(SELECT_RULE) String selectRule,
                @JsonProperty(ATTRIBUTE) String attribute,
                @JsonProperty(FIELD) String field,
                @JsonProperty(MULTIVALUED) Boolean multivalued
        ) {
            this.selectRule = selectRule;
            this.field = field;
            // For example, {"selectRule": "h1", "field": "title"} gives a single-valued rule whose
            // attribute is null, so the tag's body text is used.
            this.multivalued = multivalued == null ? false : multivalued;
            this.attribute = attribute;
        }

        @JsonProperty(SELECT_RULE)
        public String getSelectRule() {
            return selectRule;
        }

        @JsonProperty(FIELD)
        public String getField() {
            return field;
        }

        @JsonProperty(ATTRIBUTE)
        public String getAttribute() {
            return attribute;
        }

        @JsonProperty(MULTIVALUED)
        public boolean getMultivalued() {
            return multivalued;
        }

        @Override
        public String toString() {
            return "HtmlMappingRule [selectRule=" + selectRule + ", field=" + field + "]";
        }
    }

    /**
     * A field name and value pair. The constructor stores whatever Jackson passes, including null,
     * even though the schema marks both values as required.
     */
    public static class AdditionalMetadata {
        public static final String FIELD = "field";
        public static final String VALUE = "value";

        @SchemaProperty(
                title = "Field",
                name = FIELD,
                required = true
        )
        private final String field;

        @SchemaProperty(
                title = "Value",
                name = VALUE,
                required = true
        )
        private final String value;

        @JsonCreator
        public AdditionalMetadata(
                @JsonProperty(FIELD) String field,
                @JsonProperty(VALUE) String value
        ) {
            this.field = field;
            this.value = value;
        }

        @JsonProperty(FIELD)
        public String getField() {
            return field;
        }

        @JsonProperty(VALUE)
        public String getValue() {
            return value;
        }
    }

    /**
     * Unlike the outer class, this type keeps its flags boxed and applies no defaults. Each getter
     * returns null for an omitted property, and the schema defaults of true, true and false are
     * not filled in here.
     */
    public static class ContentExtractionConfig {

        public static final String EXTRACT_CONTENT = "extractContent";
        public static final String EXTRACT_METADATA = "extractMetadata";
        public static final String PRESERVE_CONTENT_FORMAT = "preserveContentFormat";
        public static final String METADATA_PREFIX = "metadataPrefix";


        @SchemaProperty(
                title = "Extract page content",
                name = EXTRACT_CONTENT,
                required = false,
                defaultValue = "true"
        )
        private final Boolean extractContent;

        @SchemaProperty(
                title = "Extract metadata",
                name = EXTRACT_METADATA,
                required = false,
                defaultValue = "true"
        )
        private final Boolean extractMetadata;

        @SchemaProperty(
                title = "Store readable html version of body content (experimental)",
                name = PRESERVE_CONTENT_FORMAT,
                required = false,
                defaultValue = "false"
        )
        private final Boolean preserveContentFormat;

        @SchemaProperty(
                title = "Optional prefix for rich content and extracted metadata",
                name = METADATA_PREFIX,
                required = false
        )
        private final String metadataPrefix;

        @JsonCreator
        public ContentExtractionConfig(@JsonProperty(EXTRACT_CONTENT) Boolean extractContent,
                                       @JsonProperty(EXTRACT_METADATA) Boolean extractMetadata,
                                       @JsonProperty(PRESERVE_CONTENT_FORMAT) Boolean preserveContentFormat,
                                       @JsonProperty(METADATA_PREFIX) String metadataPrefix) {
            // All four values are stored as given, null included.
            this.extractContent = extractContent;
            this.extractMetadata = extractMetadata;
            this.preserveContentFormat = preserveContentFormat;
            this.metadataPrefix = metadataPrefix;
        }

        @JsonProperty(EXTRACT_CONTENT)
        public Boolean extractContent() { return extractContent; }

        @JsonProperty(EXTRACT_METADATA)
        public Boolean extractMetadata() { return extractMetadata; }

        @JsonProperty(PRESERVE_CONTENT_FORMAT)
        public Boolean preserveContentFormat() { return  preserveContentFormat; }

        @JsonProperty(METADATA_PREFIX)
        public String getMetadataPrefix() { return metadataPrefix; }

    }
}
