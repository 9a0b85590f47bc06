/*
 * Holds the settings for a parsing stage that runs Apache Tika over raw content, built from JSON
 * through a Jackson creator method and written back through annotated getters under the same
 * property keys. Each optional input arrives boxed, so an absent property is null, and the
 * constructor replaces each null with the default its schema annotation declares, except the
 * content encoding, which stays null. Content-type lists are lower-cased and copied into immutable
 * lists. The ParsingConfig methods expose the content field and its encoding as the stage's
 * source, and three setters let flags change after construction.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A parsing stage config that uses Apache Tika to extract fields from raw content.
 * It has several config options particular to Tika.
 *
 * @see ParsingConfig
 */
@Deprecated
@Annotations.Schema(type = TikaParsingConfig.TYPE,
        title = "Apache Tika Parser (deprecated)",
        description = "A stage that uses Apache Tika for parsing rich document formats like PDF, Word, etc.",
        category = "Deprecated",
        categoryPriority = 1)
@JsonTypeName(TikaParsingConfig.TYPE)
public class TikaParsingConfig extends StageConfig implements ParsingConfig {
    /**
     * Fixed for Java serialization; instances serialized under another value of this constant fail
     * to deserialize, so keep it unchanged while the field layout stays compatible.
     */
    private static final long serialVersionUID = 2903172878030344549L;

    /**
     * Serves as the type string both in the schema annotation and in the Jackson type name on this
     * class.
     */
    public static final String TYPE = "tika-parser";

    /**
     * Whether links explicitly declared in the document structure should be extracted.
     */
    public static final String EXTRACT_HTML_LINKS = "extractHtmlLinks";

    /**
     * Scans content for values that look like links (e.g. match a regular expression)
     */
    public static final String EXTRACT_OTHER_LINKS = "extractOtherLinks";

    /**
     * Each key below is shared by a schema annotation, a creator parameter and a getter, so
     * changing a value renames the JSON property in all three places at once.
     */
    private static final String INCLUDE_IMAGES = "includeImages";
    private static final String FLATTEN_COMPOUND = "flattenCompound";
    private static final String ADD_FAILED_DOCS = "addFailedDocs";
    private static final String ADD_ORIGINAL_CONTENT = "addOriginalContent";
    private static final String CONTENT_FIELD = "contentField";
    private static final String CONTENT_ENCODING = "contentEncoding";
    /**
     * Used both as the schema default for contentField and as the constructor's fallback when that
     * property is missing.
     */
    private static final String DEFAULT_CONTENT_FIELD = "_raw_content_";
    private static final String RETURN_XML = "returnXml";
    private static final String KEEP_ORIGINAL_STRUCTURE = "keepOriginalStructure";
    private static final String INCLUDE_CONTENT_TYPES = "includeContentTypes";
    private static final String EXCLUDE_CONTENT_TYPES = "excludeContentTypes";
    /**
     * The three zip-bomb limits have their defaults written twice, here in the schema annotations
     * and as literals in the constructor, so a change must be made in both.
     */
    private static final String ZIP_BOMB_COMPRESSION_RATIO = "zipBombCompressionRatio";
    private static final String ZIP_BOMB_MAX_DEPTH = "zipBombMaxDepth";
    private static final String ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH = "zipBombMaxPackageEntryDepth";


    @Annotations.SchemaProperty(title = "Include Images",
            name = INCLUDE_IMAGES,
            defaultValue = "false")
    private boolean includeImages;

    @Annotations.SchemaProperty(title = "Flatten Compound Documents",
            name = FLATTEN_COMPOUND,
            defaultValue = "false")
    private boolean flattenCompound;

    @Annotations.SchemaProperty(title = "Add Failed Documents",
            name = ADD_FAILED_DOCS,
            defaultValue = "false")
    private boolean addFailedDocs;

    @Annotations.SchemaProperty(title = "Add Original Document Content (Raw Bytes)",
            name = ADD_ORIGINAL_CONTENT,
            defaultValue = "false")
    private boolean addOriginalContent;

    @Annotations.SchemaProperty(title = "Field Name Where Content is Expected",
            name = CONTENT_FIELD,
            defaultValue = DEFAULT_CONTENT_FIELD)
    private String contentField;

    /**
     * The schema default is binary, yet the constructor stores a missing value as null rather than
     * BINARY; only the two test factories set BINARY explicitly.
     */
    @Annotations.SchemaProperty(title = "Content Transport Encoding of the Content (per RFC1341)",
            name = CONTENT_ENCODING,
            defaultValue = "binary")
    private ParsingConfig.TransportEncoding contentEncoding;

    @Annotations.SchemaProperty(title = "Return Parsed Content as XML or HTML",
            name = RETURN_XML,
            defaultValue = "false")
    private boolean returnXml;

    @Annotations.SchemaProperty(title = "Return Original XML and HTML Instead of Tika XML Output",
            name = KEEP_ORIGINAL_STRUCTURE,
            defaultValue = "false")
    private boolean keepOriginalStructure;

    @Annotations.SchemaProperty(title = "Extract XHTML Links",
            name = EXTRACT_HTML_LINKS,
            description = "Collect links explicitly declared in document structure (e.g. using HTML tags, bookmarks, etc)",
            defaultValue = "true")
    private boolean extractHtmlLinks;

    @Annotations.SchemaProperty(title = "Extract Other Links",
            name = EXTRACT_OTHER_LINKS,
            description = "Use regex-based heuristic extractor to collect likely links from plain text content in all fields.",
            defaultValue = "false")
    private boolean extractOtherLinks;

    /**
     * After construction this is never null: a missing list becomes an empty list and a given one
     * is held lower-cased.
     */
    @Annotations.SchemaProperty(title = "Content Types to Include",
            name = INCLUDE_CONTENT_TYPES,
            description = "List of content types to parse")
    private List<String> includeContentTypes;

    @Annotations.SchemaProperty(title = "Content Types to Exclude",
            name = EXCLUDE_CONTENT_TYPES,
            description = "List of content types to exclude from parsing")
    private List<String> excludeContentTypes;

    /**
     * Per the description, at the default of 200 a 1 MB input may yield up to 200 MB of output
     * before the limit applies.
     */
    @Annotations.SchemaProperty(title = "Maximum input-to-output byte ratio",
            name = ZIP_BOMB_COMPRESSION_RATIO,
            description = "Maximum number of output bytes fusion will generate per input byte. " +
                    "If you are indexing highly compressed files, you may increase this value to avoid triggering 'Zip Bomb' detection",
            defaultValue = "200")
    private long zipBombCompressionRatio;

    @Annotations.SchemaProperty(title = "Maximum nesting depth",
            name = ZIP_BOMB_MAX_DEPTH,
            description = "Returns the maximum XML element nesting level. " +
                    "If you are indexing highly nested files, you may increase this value to avoid triggering 'Zip Bomb' detection",
            defaultValue = "200")
    private long zipBombMaxDepth;

    @Annotations.SchemaProperty(title = "Maximum package entry depth",
            name = ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH,
            description = "Sets the maximum package entry nesting level. " +
                    "If you are indexing highly nested files, you may increase this value to avoid triggering 'Zip Bomb' detection",
            defaultValue = "20")
    private long zipBombMaxPackageEntryDepth;

    private static final ObjectMapper mapper = ObjectMapperFactory.create();

    /**
     * Jackson calls this with every property looked up by its key; a property absent from the JSON
     * arrives as null, and the constructor turns it into a default.
     */
    @JsonCreator
    public static TikaParsingConfig create(@JsonProperty("id") String id,
                                           @JsonProperty(INCLUDE_IMAGES) Boolean includeImages,
                                           @JsonProperty(FLATTEN_COMPOUND) Boolean flattenCompound,
                                           @JsonProperty(ADD_FAILED_DOCS) Boolean addFailedDocs,
                                           @JsonProperty(ADD_ORIGINAL_CONTENT) Boolean addOriginalContent,
                                           @JsonProperty(CONTENT_FIELD) String contentField,
                                           @JsonProperty(CONTENT_ENCODING) ParsingConfig.TransportEncoding contentEncoding,
                                           @JsonProperty(RETURN_XML) Boolean returnXml,
                                           @JsonProperty(KEEP_ORIGINAL_STRUCTURE) Boolean keepOriginalStructure,
                                           @JsonProperty(EXTRACT_HTML_LINKS) Boolean extractHtmlLinks,
                                           @JsonProperty(EXTRACT_OTHER_LINKS) Boolean extractOtherLinks,
                                           @JsonProperty(INCLUDE_CONTENT_TYPES) List<String> includeContentTypes,
                                           @JsonProperty(EXCLUDE_CONTENT_TYPES) List<String> excludeContentTypes,
                                           @JsonProperty(ZIP_BOMB_COMPRESSION_RATIO) Long zipBombCompressionRatio,
                                           @JsonProperty(ZIP_BOMB_MAX_DEPTH) Long zipBombMaxDepth,
                                           @JsonProperty(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH) Long zipBombMaxPackageEntryDepth) {
        return new TikaParsingConfig(id, includeImages, flattenCompound, addFailedDocs, addOriginalContent, contentField, contentEncoding,
                returnXml, keepOriginalStructure, extractHtmlLinks, extractOtherLinks, includeContentTypes,
                excludeContentTypes, zipBombCompressionRatio, zipBombMaxDepth, zipBombMaxPackageEntryDepth);
    }

    /**
     * Takes boxed types so that null can stand for an unset value; every argument may be null, and
     * the primitive fields end up holding either the given value or the default.
     */
    public TikaParsingConfig(String id, Boolean includeImages,
                             Boolean flattenCompound, Boolean addFailedDocs, Boolean addOriginalContent, String contentField,
                             ParsingConfig.TransportEncoding contentEncoding, Boolean returnXml, Boolean keepOriginalStructure, Boolean extractHtmlLinks,
                             Boolean extractOtherLinks, List<String> includeContentTypes, List<String> excludeContentTypes, Long zipBombCompressionRatio,
                             Long zipBombMaxDepth, Long zipBombMaxPackageEntryDepth) {
        super(id);
        // Unboxing a null Boolean would throw, so each flag is checked for null before its value
        // is read.
        this.includeImages = includeImages == null ? false : includeImages;
        this.flattenCompound = flattenCompound == null ? false : flattenCompound;
        this.addFailedDocs = addFailedDocs == null ? false : addFailedDocs;
        // A missing addOriginalContent becomes false, matching its schema default.
        this.addOriginalContent = addOriginalContent == null ? false : addOriginalContent;
        // Only null is replaced; any other string, including an empty one, is kept as given.
        this.contentField = contentField != null ? contentField : DEFAULT_CONTENT_FIELD;
        // No default is applied here, so getSourceTransportEncoding returns null when the JSON
        // omits contentEncoding.
        this.contentEncoding = contentEncoding;
        this.returnXml = returnXml == null ? false : returnXml;
        this.keepOriginalStructure = keepOriginalStructure == null ? false : keepOriginalStructure;
        // A missing extractHtmlLinks becomes true, matching its schema default.
        this.extractHtmlLinks = extractHtmlLinks == null ? true : extractHtmlLinks;
        this.extractOtherLinks = extractOtherLinks == null ? false : extractOtherLinks;
        // Both lists are normalised the same way, so entries such as "Application/PDF" are stored
        // as "application/pdf".
        this.includeContentTypes = lowercaseList(includeContentTypes);
        this.excludeContentTypes = lowercaseList(excludeContentTypes);
        // For example, JSON without zipBombCompressionRatio gives 200 here, and an explicit 0 is
        // kept as 0 since only null is replaced.
        this.zipBombCompressionRatio = zipBombCompressionRatio == null ? 200 : zipBombCompressionRatio;
        this.zipBombMaxDepth = zipBombMaxDepth == null ? 200 : zipBombMaxDepth;
        this.zipBombMaxPackageEntryDepth = zipBombMaxPackageEntryDepth == null ? 20 : zipBombMaxPackageEntryDepth;
    }

    /**
     * Returns an empty immutable list for null input; otherwise returns a new immutable list with
     * each entry lower-cased, in the same order.
     */
    private static List<String> lowercaseList(List<String> input) {
        if (input == null) return Collections.emptyList();

        // Lists.transform only builds a lazy view over the input, so copyOf runs the function once
        // for each element and detaches the result from later changes to the caller's list; a null
        // entry makes toLowerCase throw NullPointerException.
        return ImmutableList.copyOf(Lists.transform(input, new Function<String, String>() {
            @Override
            public String apply(String input) {
                return input.toLowerCase(Locale.ENGLISH);
            }
        }));
    }

    /**
     * @deprecated Use {@link #TikaParsingConfig(String, Boolean, Boolean, Boolean, Boolean, String, TransportEncoding, Boolean, Boolean, Boolean, Boolean, List, List, Long, Long, Long)} instead.
     */
    @Deprecated
    @VisibleForTesting
    public static TikaParsingConfig newTikaParsingConfig1(String id, Boolean includeImages,
                                                          Boolean flattenCompound, Boolean addFailedDocs, Boolean addOriginalContent, String contentField, Boolean returnXml,
                                                          Boolean keepOriginalStructure) {
        // Both link flags are fixed to true here, so other-link extraction is on, whereas the
        // constructor default for a null extractOtherLinks is false; the remaining options get
        // constructor defaults.
        return new TikaParsingConfig(id, includeImages, flattenCompound, addFailedDocs,
                addOriginalContent,
                contentField, ParsingConfig.TransportEncoding.BINARY, returnXml, keepOriginalStructure, true, true,
                /* includeContentTypes */ null, /* excludeContentTypes */ null, /* zipBombCompressionRatio */ null,
                /* zipBombMaxDepth */ null, /* zipBombMaxPackageEntryDepth */ null);
    }

    /**
     * @deprecated Use {@link #TikaParsingConfig(String, Boolean, Boolean, Boolean, Boolean, String, TransportEncoding, Boolean, Boolean, Boolean, Boolean, List, List, Long, Long, Long)} instead.
     */
    @Deprecated
    @VisibleForTesting
    public static TikaParsingConfig newTikaParsingConfig2(String id, Boolean includeImages,
                                                          Boolean flattenCompound, Boolean addFailedDocs, Boolean addOriginalContent, String contentField,
                                                          Boolean returnXml, Boolean keepOriginalStructure, Boolean extractHtmlLinks, Boolean extractOtherLinks) {
        // Unlike newTikaParsingConfig1, the link flags are passed through here, so a null link
        // flag gets the constructor default.
        return new TikaParsingConfig(id, includeImages, flattenCompound, addFailedDocs, addOriginalContent,
                contentField, ParsingConfig.TransportEncoding.BINARY, returnXml, keepOriginalStructure, extractHtmlLinks,
                extractOtherLinks, /* includeContentTypes */ null, /* excludeContentTypes */ null,
                /* zipBombCompressionRatio */ null, /* zipBombMaxDepth */ null, /* zipBombMaxPackageEntryDepth */ null);
    }

    /**
     * Hidden from JSON so the content field is written only once, under contentField by
     * getContentField.
     */
    @Override
    @JsonIgnore
    public String getSourceField() { return contentField; }

    /**
     * Same value as getContentEncoding, hidden from JSON to avoid a second property; it can be
     * null when no encoding was given.
     */
    @Override
    @JsonIgnore
    public TransportEncoding getSourceTransportEncoding() { return contentEncoding; }

    @Override
    public Boolean isInheritFields() {
        // not set by this config, always null
        return null;
    }

    /**
     * Each getter below is annotated with the same key as its creator parameter, so serializing
     * and then deserializing a config yields equal settings.
     */
    @JsonProperty(INCLUDE_IMAGES)
    public boolean isIncludeImages() {
        return includeImages;
    }

    @JsonProperty(FLATTEN_COMPOUND)
    public boolean isFlattenCompound() {
        return flattenCompound;
    }

    @JsonProperty(ADD_FAILED_DOCS)
    public boolean isAddFailedDocs() {
        return addFailedDocs;
    }

    @JsonProperty(ADD_ORIGINAL_CONTENT)
    public boolean isAddOriginalContent() {
        return addOriginalContent;
    }

    @JsonProperty(CONTENT_FIELD)
    public String getContentField() { return contentField; }

    @JsonProperty(CONTENT_ENCODING)
    public ParsingConfig.TransportEncoding getContentEncoding() { return contentEncoding; }

    @JsonProperty(RETURN_XML)
    public boolean isReturnXml() {
        return returnXml;
    }

    @JsonProperty(KEEP_ORIGINAL_STRUCTURE)
    public boolean isKeepOriginalStructure() {
        return keepOriginalStructure;
    }

    @JsonProperty(EXTRACT_HTML_LINKS)
    public boolean isExtractHtmlLinks() {
        return extractHtmlLinks;
    }

    @JsonProperty(EXTRACT_OTHER_LINKS)
    public boolean isExtractOtherLinks() {
        return extractOtherLinks;
    }

    /**
     * The list returned is immutable, either the shared empty list or the lower-cased copy, so
     * callers cannot add to it.
     */
    @JsonProperty(INCLUDE_CONTENT_TYPES)
    public List<String> getIncludeContentTypes() {
        return includeContentTypes;
    }

    @JsonProperty(EXCLUDE_CONTENT_TYPES)
    public List<String> getExcludeContentTypes() {
        return excludeContentTypes;
    }

    @JsonProperty(ZIP_BOMB_COMPRESSION_RATIO)
    public long getZipBombCompressionRatio() {
        return zipBombCompressionRatio;
    }

    @JsonProperty(ZIP_BOMB_MAX_DEPTH)
    public long getZipBombMaxDepth() {
        return zipBombMaxDepth;
    }

    @JsonProperty(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH)
    public long getZipBombMaxPackageEntryDepth() {
        return zipBombMaxPackageEntryDepth;
    }

    /**
     * Hidden from JSON so deserialization goes only through the creator method; setting a flag
     * here changes the existing object in place, which every holder of the config will see.
     */
    @JsonIgnore
    @VisibleForTesting
    public void setIncludeImages(boolean includeImages) {
        this.includeImages = includeImages;
    }

    @JsonIgnore
    @VisibleForTesting
    public void setFlattenCompound(boolean flattenCompound) {
        this.flattenCompound = flattenCompound;
    }

    @JsonIgnore
    @VisibleForTesting
    public void setAddFailedDocs(boolean addFailedDocs) {
        this.addFailedDocs = addFailedDocs;
    }
}
