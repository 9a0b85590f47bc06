/*
 * Holds the settings of an Apache Tika parser stage that runs in the same process. Jackson reads
 * it through the @JsonCreator constructor and writes it back through @JsonProperty getters that
 * use the same keys. Compared with the forked stage, it adds options for compound documents, raw
 * content, XML output and link extraction from plain text, and it has no byte or time limits. The
 * constructor replaces each missing boxed option with a default. The zip-bomb limits and
 * addOriginalContent take theirs from string constants that also feed the @Schema defaults; the
 * other options use literals that match their schema defaults.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.index.config.parse.ParsingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.Collections;
import java.util.List;

@JsonTypeName(TikaParserStageConfig.TYPE)
@Schema(
        type = TikaParserStageConfig.TYPE,
        title = "Apache Tika",
        description = "Parse Office documents (ppt/docx/pdf), HTML files, images (jpeg/tiff), and more."
        + " See \"Supported Formats\" at https://tika.apache.org/ for a full list"
)
public class TikaParserStageConfig extends ParserStageConfig {
    /**
     * Serves as both the Jackson type name and the schema type, so both always read "tika".
     */
    public final static String TYPE = "tika";

    public final static String EXTRACT_HTML_LINKS = "extractHtmlLinks";
    public final static String EXTRACT_OTHER_LINKS = "extractOtherLinks";

    private final static String INCLUDE_IMAGES = "includeImages";
    private final static String FLATTEN_COMPOUND = "flattenCompound";
    private final static String ADD_FAILED_DOCS = "addFailedDocs";
    private final static String ADD_ORIGINAL_CONTENT = "addOriginalContent";
    /**
     * Kept as a string for the annotation; the constructor turns it into a boolean with
     * Boolean.valueOf, which gives false.
     */
    private final static String ADD_ORIGINAL_CONTENT_DEFAULT_VALUE = "false";
    private final static String CONTENT_ENCODING = "contentEncoding";
    private final static String DEFAULT_CONTENT_FIELD = "_raw_content_";
    private final static String RETURN_XML = "returnXml";
    private final static String KEEP_ORIGINAL_STRUCTURE = "keepOriginalStructure";
    private final static String INCLUDE_CONTENT_TYPES = "includeContentTypes";
    private final static String EXCLUDE_CONTENT_TYPES = "excludeContentTypes";
    /**
     * Unlike the forked stage, these keys and defaults are private, but the values are the same:
     * 200, 200 and 20.
     */
    private static final String ZIP_BOMB_COMPRESSION_RATIO = "zipBombCompressionRatio";
    private static final String ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE = "200";
    private static final String ZIP_BOMB_MAX_DEPTH = "zipBombMaxDepth";
    private static final String ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE = "200";
    private static final String ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH = "zipBombMaxPackageEntryDepth";
    private static final String ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE = "20";


    @SchemaProperty(
            title="Include images",
            name = INCLUDE_IMAGES,
            defaultValue = "false"
    )
    private boolean includeImages;

    @SchemaProperty(
            title="Flatten compound documents",
            name = FLATTEN_COMPOUND,
            defaultValue = "false"
    )
    private boolean flattenCompound;

    @SchemaProperty(
            title="Add failed documents",
            name = ADD_FAILED_DOCS,
            defaultValue = "false"
    )
    private boolean addFailedDocs;

    @SchemaProperty(
            title="Add original document content (raw bytes)",
            name = ADD_ORIGINAL_CONTENT,
            defaultValue = ADD_ORIGINAL_CONTENT_DEFAULT_VALUE
    )
    private boolean addOriginalContent;

    @SchemaProperty(
            title="Content transport encoding of the content (per RFC1341)",
            name = CONTENT_ENCODING,
            defaultValue = "binary"
    )
    private ParsingConfig.TransportEncoding contentEncoding;

    @SchemaProperty(
            title="Return parsed content as XML",
            name = RETURN_XML,
            defaultValue = "false"
    )
    private boolean returnXml;

    /**
     * The constructor stores this separately from returnXml; the dependency named in the title is
     * not enforced here, so both flags can be true or false in any combination.
     */
    @SchemaProperty(
            title="Return original XML and HTML instead of Tika XML output (only applies " +
                    "if 'Return parsed content as XML is true')",
            name = KEEP_ORIGINAL_STRUCTURE,
            defaultValue = "false"
    )
    private boolean keepOriginalStructure;

    @SchemaProperty(
            title="Extract XHTML links",
            name = EXTRACT_HTML_LINKS,
            description="Collect links explicitly declared in document structure (e.g. using HTML tags, bookmarks,"
                    + " etc)",
            defaultValue = "true"
    )
    private boolean extractHtmlLinks;

    /**
     * Defaults to false, while extractHtmlLinks defaults to true, so structured links are
     * collected unless disabled and text-based links only when enabled.
     */
    @SchemaProperty(
            title="Extract other links",
            name = EXTRACT_OTHER_LINKS,
            description="Use regex-based heuristic extractor to collect likely links from plain text content"
                    + " in all fields.",
            defaultValue = "false"
    )
    private boolean extractOtherLinks;

    /**
     * Never null after construction: a missing list becomes an immutable empty list, and a
     * supplied list is kept by reference. minLength is a schema rule that the constructor does not
     * check.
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
            defaultValue = ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE
    )
    private long zipBombCompressionRatio;

    @SchemaProperty(
            title = "Maximum nesting depth",
            name = ZIP_BOMB_MAX_DEPTH,
            description = "Returns the maximum XML element nesting level. If you are indexing highly nested files, you may increase this value to avoid triggering 'Zip Bomb' detection",
            defaultValue = ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE
    )
    private long zipBombMaxDepth;

    @SchemaProperty(
            title = "Maximum package entry depth",
            name = ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH,
            description = "Sets the maximum package entry nesting level. If you are indexing highly nested files, you may increase this value to avoid triggering 'Zip Bomb' detection",
            defaultValue = ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE
    )
    private long zipBombMaxPackageEntryDepth;

    /**
     * Created once by ObjectMapperFactory and shared by all instances; because it is static,
     * Jackson neither reads nor writes it as a property.
     */
    private static final ObjectMapper mapper = ObjectMapperFactory.create();

    /**
     * Boxed parameter types let Jackson pass null for each key missing from the JSON; the body
     * maps every null except contentEncoding to a default, so the primitive fields always end up
     * with a value. id and errorHandling go to ParserStageConfig unchanged.
     */
    @JsonCreator
    public TikaParserStageConfig(@JsonProperty("id") final String id,
                                 @JsonProperty(INCLUDE_IMAGES) final Boolean includeImages,
                                 @JsonProperty(FLATTEN_COMPOUND) final Boolean flattenCompound,
                                 @JsonProperty(ADD_FAILED_DOCS) final Boolean addFailedDocs,
                                 @JsonProperty(ADD_ORIGINAL_CONTENT) final Boolean addOriginalContent,
                                 @JsonProperty(CONTENT_ENCODING) final ParsingConfig.TransportEncoding contentEncoding,
                                 @JsonProperty(RETURN_XML) final Boolean returnXml,
                                 @JsonProperty(KEEP_ORIGINAL_STRUCTURE) final Boolean keepOriginalStructure,
                                 @JsonProperty(EXTRACT_HTML_LINKS) final Boolean extractHtmlLinks,
                                 @JsonProperty(EXTRACT_OTHER_LINKS) final Boolean extractOtherLinks,
                                 @JsonProperty(EXCLUDE_CONTENT_TYPES) final List<String> excludeContentTypes,
                                 @JsonProperty(ZIP_BOMB_COMPRESSION_RATIO) final Long zipBombCompressionRatio,
                                 @JsonProperty(ZIP_BOMB_MAX_DEPTH) final Long zipBombMaxDepth,
                                 @JsonProperty(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH) final Long zipBombMaxPackageEntryDepth,
                                 @JsonProperty("errorHandling") final ParserStageConfig.ErrorHandling errorHandling) {

        super(id, errorHandling);
        this.includeImages = (includeImages == null) ? false : includeImages;
        this.flattenCompound = (flattenCompound == null) ? false : flattenCompound;
        this.addFailedDocs = (addFailedDocs == null) ? false : addFailedDocs;
        // A missing addOriginalContent becomes Boolean.valueOf("false") = false; an explicit true
        // is kept.
        this.addOriginalContent = (addOriginalContent == null) ? Boolean.valueOf(ADD_ORIGINAL_CONTENT_DEFAULT_VALUE) :
                addOriginalContent;
        // There is no fallback here: a missing contentEncoding stays null even though the schema
        // lists "binary", so readers of getContentEncoding must handle null.
        this.contentEncoding = contentEncoding;
        this.returnXml = (returnXml == null) ? false : returnXml;
        this.keepOriginalStructure = (keepOriginalStructure == null) ? false : keepOriginalStructure;
        // extractHtmlLinks is the only Boolean here that defaults to true; every other Boolean
        // option falls back to false.
        this.extractHtmlLinks = (extractHtmlLinks == null) ? true : extractHtmlLinks;
        this.extractOtherLinks = (extractOtherLinks == null) ? false : extractOtherLinks;
        this.excludeContentTypes = (excludeContentTypes == null) ?
                Collections.emptyList() : excludeContentTypes;
        // For example, omitting zipBombMaxDepth gives Long.parseLong("200") = 200, and an explicit
        // 50 is stored unchanged. No range check is made, so zero or negative values are accepted.
        this.zipBombCompressionRatio = zipBombCompressionRatio == null ? Long.parseLong(ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE) : zipBombCompressionRatio;
        this.zipBombMaxDepth = zipBombMaxDepth == null ? Long.parseLong(ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE) : zipBombMaxDepth;
        this.zipBombMaxPackageEntryDepth = zipBombMaxPackageEntryDepth == null ? Long.parseLong(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE) : zipBombMaxPackageEntryDepth;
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

    @JsonProperty(FLATTEN_COMPOUND)
    public boolean isFlattenCompound() {
        return flattenCompound;
    }

    @JsonIgnore
    @VisibleForTesting
    public void setFlattenCompound(boolean flattenCompound) {
        this.flattenCompound = flattenCompound;
    }

    @JsonProperty(ADD_FAILED_DOCS)
    public boolean isAddFailedDocs() {
        return addFailedDocs;
    }

    @JsonIgnore
    @VisibleForTesting
    public void setAddFailedDocs(boolean addFailedDocs) {
        this.addFailedDocs = addFailedDocs;
    }

    /**
     * Unlike includeImages, flattenCompound and addFailedDocs, this option has no setter, so it is
     * fixed once the constructor has run.
     */
    @JsonProperty(ADD_ORIGINAL_CONTENT)
    public boolean isAddOriginalContent() {
        return addOriginalContent;
    }

    @JsonProperty(CONTENT_ENCODING)
    public ParsingConfig.TransportEncoding getContentEncoding() {
        return contentEncoding;
    }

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
     * Returns the stored list itself; changes made by a caller show up in this config, and the
     * defaulted empty list rejects changes with UnsupportedOperationException.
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
     * Prints only includeImages and addOriginalContent under the label TikaParserConfig; options
     * such as returnXml or the zip-bomb limits must be read through their getters.
     */
    @Override
    public String toString() {
        return "TikaParserConfig{" +
                "includeImages=" + includeImages +
                ", addOriginalContent=" + addOriginalContent +
                '}';
    }
}
