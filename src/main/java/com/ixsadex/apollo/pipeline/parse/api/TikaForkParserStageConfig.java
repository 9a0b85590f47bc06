/*
 * Holds the settings of a parser stage that runs Apache Tika in a separate JVM. Jackson builds it
 * from a stage's JSON through the @JsonCreator constructor and writes it back through the
 * @JsonProperty getters, using the same keys. The constructor is the only place options are read
 * from JSON, and it replaces every missing boxed value with a default. The numeric defaults are
 * parsed from the same string constants that the @Schema annotations publish, so the schema
 * default and the runtime default come from one value. The few setters are hidden from Jackson and
 * only change an instance that already exists.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.pipeline.index.config.parse.ParsingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.Collections;
import java.util.List;

/**
 * A simplified Apache Tika parser more geared towards an Enterprise Search crawl where all documents are parsed in a
 * forked Java Virtual Machine. If memory issues occur during the parse, such as an OutOfMemory condition, the connector
 * job will be unaffected.
  */
@JsonTypeName(TikaForkParserStageConfig.TYPE)
@Schema(
        type = TikaForkParserStageConfig.TYPE,
        title = "Forked Apache Tika",
        description = "A simplified Apache Tika parser more geared towards an Enterprise Search crawl where all " +
                "documents are parsed in a forked Java Virtual Machine. If memory issues occur during the parse, " +
                "such as an Out Of Memory condition, the connector job will be unaffected."
)
public class TikaForkParserStageConfig extends ParserStageConfig {
    /**
     * Used both as the Jackson type name and as the schema type, so the two always match.
     */
    public final static String TYPE = "tikafork";

    public final static String EXTRACT_HTML_LINKS = "extractHtmlLinks";

    private final static String MAX_BYTES_RETURNED = "maxBytesReturned";
    /**
     * Defaults are kept as strings because annotation attributes such as defaultValue need String
     * constants; the constructor turns them into longs with Long.parseLong, so an absent
     * maxBytesReturned becomes 100000000.
     */
    private final static String MAX_BYTES_RETURNED_DEFAULT_VALUE = "100000000";
    private final static String PARSE_TIMEOUT_MS = "parseTimeoutMs";
    /**
     * An absent parseTimeoutMs becomes 60000 ms, that is, one minute per parse.
     */
    private final static String PARSE_TIMEOUT_MS_DEFAULT_VALUE = "60000";
    private final static String INCLUDE_IMAGES = "includeImages";
    private final static String ADD_FAILED_DOCS = "addFailedDocs";
    private final static String CONTENT_ENCODING = "contentEncoding";
    private final static String EXCLUDE_CONTENT_TYPES = "excludeContentTypes";
    /**
     * All three zip-bomb limits follow the same parse-on-null pattern: a missing
     * zipBombMaxPackageEntryDepth yields 20, and the ratio and the nesting depth each yield 200.
     */
    public final static String ZIP_BOMB_COMPRESSION_RATIO = "zipBombCompressionRatio";
    public final static String ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE = "200";
    public final static String ZIP_BOMB_MAX_DEPTH = "zipBombMaxDepth";
    public final static String ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE = "200";
    public final static String ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH = "zipBombMaxPackageEntryDepth";
    public final static String ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE = "20";

    @SchemaProperty(
            title="Include images",
            name = INCLUDE_IMAGES,
            defaultValue = "false"
    )
    private boolean includeImages;

    @SchemaProperty(
            title="Add failed documents",
            name = ADD_FAILED_DOCS,
            defaultValue = "false"
    )
    private boolean addFailedDocs;

    /**
     * The constructor gives this option no fallback, so JSON without contentEncoding leaves it
     * null; callers of getContentEncoding must handle null.
     */
    @SchemaProperty(
            title="Content transport encoding of the content (per RFC1341)",
            name = CONTENT_ENCODING,
            defaultValue = "binary"
    )
    private ParsingConfig.TransportEncoding contentEncoding;

    @SchemaProperty(
            title="Extract XHTML links",
            name = EXTRACT_HTML_LINKS,
            description="Collect links explicitly declared in document structure (e.g. using HTML tags, bookmarks,"
                    + " etc)",
            defaultValue = "true"
    )
    private boolean extractHtmlLinks;

    @SchemaProperty(
            title="Max bytes returned",
            name = MAX_BYTES_RETURNED,
            description="Sets the maximum amount of bytes that can be returned from the parser.",
            defaultValue = MAX_BYTES_RETURNED_DEFAULT_VALUE
    )
    private long maxBytesReturned;

    @SchemaProperty(
            title="Parse timeout (ms)",
            name = PARSE_TIMEOUT_MS,
            description="The maximum amount of time in milliseconds that a single parse can take.",
            defaultValue = PARSE_TIMEOUT_MS_DEFAULT_VALUE
    )
    private long parseTimeoutMs;

    /**
     * Never null after construction: a missing list becomes the immutable Collections.emptyList(),
     * while a supplied list is kept by reference. The minLength rule belongs to the schema; the
     * constructor does not check the entries.
     */
    @SchemaProperty(
            title="Content types to exclude",
            name = EXCLUDE_CONTENT_TYPES,
            description="List of content types to exclude from parsing"
    )
    @StringProperty(
            minLength = 1
    )
    private List<String> excludeContentTypes;

    @SchemaProperty(
            title = "Maximum input-to-output byte ratio",
            name = ZIP_BOMB_COMPRESSION_RATIO,
            description = "Maximum number of output bytes fusion will generate per input byte. If you are indexing highly compressed files, you may increase this value to avoid triggering 'Zip Bomb' detection",
    defaultValue = ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE)
    private long zipBombCompressionRatio;

    @SchemaProperty(
            title = "Maximum nesting depth",
            name = ZIP_BOMB_MAX_DEPTH,
            description = "Returns the maximum XML element nesting level. If you are indexing highly nested files, you may increase this value to avoid triggering 'Zip Bomb' detection",
    defaultValue = ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE)
    private long zipBombMaxDepth;

    @SchemaProperty(
            title = "Maximum package entry depth",
            name = ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH,
            description = "Sets the maximum package entry nesting level. If you are indexing highly nested files, you may increase this value to avoid triggering 'Zip Bomb' detection",
    defaultValue = ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE)
    private long zipBombMaxPackageEntryDepth;

    /**
     * The parameters are boxed so Jackson can pass null for a key absent from the JSON, which the
     * body then swaps for a default; as a result, the primitive fields never keep an unset value.
     * id and errorHandling go to ParserStageConfig unchanged.
     */
    @JsonCreator
    public TikaForkParserStageConfig(@JsonProperty("id") final String id,
                                     @JsonProperty(INCLUDE_IMAGES) final Boolean includeImages,
                                     @JsonProperty(ADD_FAILED_DOCS) final Boolean addFailedDocs,
                                     @JsonProperty(CONTENT_ENCODING) final ParsingConfig.TransportEncoding contentEncoding,
                                     @JsonProperty(EXTRACT_HTML_LINKS) final Boolean extractHtmlLinks,
                                     @JsonProperty(MAX_BYTES_RETURNED) final Long maxBytesReturned,
                                     @JsonProperty(PARSE_TIMEOUT_MS) final Long parseTimeoutMs,
                                     @JsonProperty(EXCLUDE_CONTENT_TYPES) final List<String> excludeContentTypes,
                                     @JsonProperty(ZIP_BOMB_COMPRESSION_RATIO) final Long zipBombCompressionRatio,
                                     @JsonProperty(ZIP_BOMB_MAX_DEPTH) final Long zipBombMaxDepth,
                                     @JsonProperty(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH) final Long zipBombMaxPackageEntryDepth,
                                     @JsonProperty("errorHandling") final ParserStageConfig.ErrorHandling errorHandling) {

        super(id, errorHandling);
        // The Boolean options default to false, except extractHtmlLinks, which defaults to true;
        // these match the defaultValue attributes on the fields.
        this.includeImages = (includeImages == null) ? false : includeImages;
        this.addFailedDocs = (addFailedDocs == null) ? false : addFailedDocs;
        this.contentEncoding = contentEncoding;
        this.extractHtmlLinks = (extractHtmlLinks == null) ? true : extractHtmlLinks;
        this.excludeContentTypes = excludeContentTypes == null ? Collections.emptyList() : excludeContentTypes;
        // For example, JSON without zipBombCompressionRatio takes Long.parseLong("200") = 200,
        // while an explicit 500 is kept as 500. The value is not range-checked, so zero or
        // negative numbers pass through.
        this.zipBombCompressionRatio = zipBombCompressionRatio == null ? Long.parseLong(ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE) : zipBombCompressionRatio;
        this.zipBombMaxDepth = zipBombMaxDepth == null ? Long.parseLong(ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE) : zipBombMaxDepth;
        this.zipBombMaxPackageEntryDepth = zipBombMaxPackageEntryDepth == null ? Long.parseLong(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE) : zipBombMaxPackageEntryDepth;
        // Same pattern as the zip-bomb limits: null maps to 100000000 bytes, and any supplied
        // value, even 0, is stored as is.
        this.maxBytesReturned = maxBytesReturned == null ? Long.parseLong(MAX_BYTES_RETURNED_DEFAULT_VALUE) : maxBytesReturned;
        this.parseTimeoutMs = parseTimeoutMs == null ? Long.parseLong(PARSE_TIMEOUT_MS_DEFAULT_VALUE) : parseTimeoutMs;
    }

    @JsonProperty(INCLUDE_IMAGES)
    public boolean isIncludeImages() {
        return includeImages;
    }

    @JsonIgnore
    @VisibleForTesting
    public void setIncludeImages(boolean includeImages) {
        this.includeImages = includeImages;
    }

    @JsonProperty(ADD_FAILED_DOCS)
    public boolean isAddFailedDocs() {
        return addFailedDocs;
    }

    /**
     * Hidden from Jackson like setIncludeImages, so only tests or code holding the instance can
     * change addFailedDocs after construction.
     */
    @JsonIgnore
    @VisibleForTesting
    public void setAddFailedDocs(boolean addFailedDocs) {
        this.addFailedDocs = addFailedDocs;
    }

    @JsonProperty(CONTENT_ENCODING)
    public ParsingConfig.TransportEncoding getContentEncoding() {
        return contentEncoding;
    }


    @JsonProperty(EXTRACT_HTML_LINKS)
    public boolean isExtractHtmlLinks() {
        return extractHtmlLinks;
    }

    /**
     * Returns the stored reference, so a caller that changes the list changes this config; when
     * the list was defaulted it is immutable, and add throws UnsupportedOperationException.
     */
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
     * Returns the parsed default 100000000 unless the JSON supplied a value.
     */
    @JsonProperty(MAX_BYTES_RETURNED)
    public long getMaxBytesReturned() {
        return maxBytesReturned;
    }

    @JsonProperty(PARSE_TIMEOUT_MS)
    public long getParseTimeoutMs() {
        return parseTimeoutMs;
    }

    /**
     * Prints every field this class declares; the id and errorHandling passed to the superclass
     * are not included.
     */
    @Override
    public String toString() {
        return "TikaForkParserStageConfig{" +
                "includeImages=" + includeImages +
                ", addFailedDocs=" + addFailedDocs +
                ", contentEncoding=" + contentEncoding +
                ", extractHtmlLinks=" + extractHtmlLinks +
                ", maxBytesReturned=" + maxBytesReturned +
                ", parseTimeoutMs=" + parseTimeoutMs +
                ", excludeContentTypes=" + excludeContentTypes +
                ", zipBombCompressionRatio=" + zipBombCompressionRatio +
                ", zipBombMaxDepth=" + zipBombMaxDepth +
                ", zipBombMaxPackageEntryDepth=" + zipBombMaxPackageEntryDepth +
                '}';
    }
}
