/*
 * Defines the key vocabulary and default behaviour of a per-resource metadata store used while
 * parsing. Each key holds a list of values, read and written through the inherited Context
 * methods. Key families are told apart by prefix: "_" marks internal keys, "_archiving_" marks
 * archive bookkeeping, "_initial" keeps the first value of a field, and "field_" marks stock
 * Fusion fields. The default methods add typed accessors, a nesting-depth guard, a record counter
 * and per-parser "already parsed" tracking on top of those keys. The forEach methods hand out
 * values filtered by key family, and reset removes every key outside the internal, inherited and
 * id-field groups.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.common.util.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contract for resource metadata that is passed around when resources are parsed.
 */
public interface ParserContext extends Context {
    Logger LOG = LoggerFactory.getLogger(ParserContext.class);

    String INTERNAL_VALUE_PREFIX = "_";
    /**
     * Evaluates to "_initial"; because it begins with the internal prefix, every initial key also
     * counts as internal.
     */
    String INITIAL_VALUE_PREFIX = INTERNAL_VALUE_PREFIX + "initial";
    String DEFAULT_RESOURCE_SEPARATOR = "#";
    /**
     * Default ceiling used by incrementDepth and getMaxParsingDepth when no MAX_DEPTH value is
     * stored.
     */
    int MAX_DEFAULT_PARSER_DEPTH = 16;


    // Keys for inherited values
    String ABSOLUTE_RESOURCE_NAME = "absolute_resource_name";
    String UNKNOWN_RESOURCE_NAME = "unknown";
    String RESOURCE_NAME = "resource_name";
    String CONTAINER_RESOURCE_NAME = "container_resource_name";
    String DEPTH = "parsing_depth";
    String MAX_DEPTH = "max_parsing_depth";

    /**
     * Keys that reset keeps. ABSOLUTE_RESOURCE_NAME is not among them, because
     * getAbsoluteResourceName computes that name from the container name, resource name and record
     * number.
     */
    Set<String> INHERITED_KEYS = new HashSet<>(Arrays.asList(
            RESOURCE_NAME,
            CONTAINER_RESOURCE_NAME,
            DEPTH,
            MAX_DEPTH
    ));

    //
    // Archiving information fields
    //
    String ARCHIVING_VALUE_PREFIX = INTERNAL_VALUE_PREFIX + "archiving_";
    // Raw document ID
    String RAW_DOC_ID = ARCHIVING_VALUE_PREFIX + "raw_doc_id";
    // Raw collection ID
    String COLLECTION_ID = ARCHIVING_VALUE_PREFIX + "collection_id";
    // Parser ID
    String PARSER_ID = ARCHIVING_VALUE_PREFIX + "parser_id";
    // Indexing pipeline ID
    String INDEXING_PIPELINE_ID = ARCHIVING_VALUE_PREFIX + "indexing_pipeline_id";
    // Archiver version
    String ARCHIVE_VERSION = ARCHIVING_VALUE_PREFIX + "version";


    //
    // Stock Fusion field names
    //
    String FUSION_FIELD_PREFIX = "field_";
    /**
     * Evaluates to "field_content-fields", so fusionFields() matches it and forEachNonInternal
     * skips it.
     */
    String FUSION_CONTENT_FIELDS_PREFIX = FUSION_FIELD_PREFIX + "content-fields";
    /**
     * Excluded both by reset and by forEachNonInternal through idFieldName().
     */
    String ID_FIELD_NAME = "id-field";

    //
    // Stock Fusion metadata field names
    //
    String TYPE = "type";
    String ID = "id";
    String FILE_NAME = "fileName";
    String COMMENT = "comment";
    String CHARSET = "charset";
    String CONTENT_TYPE = "content_type";
    String CONTENT_LENGTH = "content_length";
    String LAST_MODIFIED = "last_modified";
    String ACCESS_TIME = "access_time";
    String CREATION_TIME = "creation_time";
    String OWNER = "owner";
    String GROUP = "group";
    String PERMISSIONS = "permissions";
    String RECORD_NUMBER = "record_number";
    String LINE_NUMBER = "line_number";


    //
    // Apollo metadata & field names
    //

    // errors that happen during pull and parse
    String ERROR_MESSAGE = internal(name("error", "message"));
    /**
     * These error keys are built with the static helpers: name joins with dots and internal adds
     * "_", giving "_error.message", "_error.class" and "_error.bytes".
     */
    String ERROR_CLASS = internal(name("error", "class"));
    String ERROR_BYTES = internal(name("error", "bytes"));

    // Detection information
    String DETECT = "detect";

    /**
     * A cause for why something is not parseable.
     */
    String NOT_PARSEABLE_CAUSE = "not_parseable_cause";

    /**
     * Diagnostic ID for debugging.
     */
    String DIAGNOSTIC_ID = "diagnostic_id";

    /**
     * A parser ID is appended to form a key such as "parserTracker_csv", under which setParsedBy
     * records absolute resource names.
     */
    String PARSER_TRACKER_PREFIX = "parserTracker_";

    /**
     * Maps field keys to short type codes. ImmutableMap keeps this insertion order, and its
     * builder throws on a duplicate key, so each key may be listed only once.
     * UNKNOWN_RESOURCE_NAME, whose value is "unknown", appears here as a key.
     */
    Map<String, String> PRIMARY_PARSER_FIELDS = new ImmutableMap.Builder<String, String>()
            .put(CONTENT_TYPE, "s")
            .put(CHARSET, "s")
            .put(ID, "s")
            .put(RECORD_NUMBER, "l")
            .put(LINE_NUMBER, "l")
            .put(DIAGNOSTIC_ID, "s")
            .put(DEPTH, "i")
            .put(RESOURCE_NAME, "s")
            .put(ABSOLUTE_RESOURCE_NAME, "s")
            .put(UNKNOWN_RESOURCE_NAME, "s")
            .put(TYPE, "s")
            .put(LAST_MODIFIED, "dt")
            .put(OWNER, "s")
            .put(GROUP, "s")
            .put(PERMISSIONS, "s")
            .put(ERROR_CLASS, "s")
            .put(ERROR_MESSAGE, "s")
            .put(NOT_PARSEABLE_CAUSE, "s")
            .put(CONTAINER_RESOURCE_NAME, "s")
            .build();

    /**
     * Keeps internal keys (including initial and archiving ones), inherited keys and the id-field
     * key, and removes all others. Keys are collected into a list before removal, so nothing is
     * removed while keySet is still being streamed.
     */
    default void reset() {
        List<String> keysToRemove = keySet().stream()
                .filter(internal().negate())
                .filter(inherited().negate())
                .filter(idFieldName().negate())
                .collect(Collectors.toList());
        keysToRemove.forEach(this::remove);
    }

    /**
     * Joins the string form of each flattened entry with commas; the text of each entry comes from
     * the entries' own toString.
     */
    default String dumpFlattenedKeyValues() {
        return flatEntrySet().stream().map(Object::toString).collect(Collectors.joining(","));
    }

    /**
     * Falls back to "unknown" when no resource name is stored, giving absolute names a placeholder
     * part.
     */
    default String getResourceName() {
        return getFirstOrDefault(RESOURCE_NAME, UNKNOWN_RESOURCE_NAME, String.class);
    }

    default String getRawDocId() {
        return getFirst(RAW_DOC_ID, String.class);
    }

    default String getCollectionId() {
        return getFirst(COLLECTION_ID, String.class);
    }

    default Integer getArchiverVersion() {
        return getFirst(ARCHIVE_VERSION, Integer.class);
    }

    default String getParserId() {
        return getFirst(PARSER_ID, String.class);
    }

    default String getIndexingPipelineId() {
        return getFirst(INDEXING_PIPELINE_ID, String.class);
    }

    default void setResourceName(String resourceName) {
        putSingle(RESOURCE_NAME, resourceName);
    }

    default void setFileName(String fileName) {
        putSingle(FILE_NAME, fileName);
    }

    default String getFileName() {
        return getFirst(FILE_NAME, String.class);
    }

    default void setRawDocId(String rawDocId) {
        putSingle(RAW_DOC_ID, rawDocId);
    }

    default void setCollectionId(String collectionId) {
        putSingle(COLLECTION_ID, collectionId);
    }

    default void setArchiverVersion(int version) {
        putSingle(ARCHIVE_VERSION, version);
    }

    default void setParserId(String parserId) {
        putSingle(PARSER_ID, parserId);
    }

    default void setIndexingPipelineId(String indexingPipelineId) {
        putSingle(INDEXING_PIPELINE_ID, indexingPipelineId);
    }

    default boolean isParsedBy(String parserId) {
        return getParsedBy(parserId).contains(getAbsoluteResourceName());
    }

    /**
     * Rewrites the whole tracker key: it fetches the current list, appends the current absolute
     * name, removes the key and adds each entry back. The names are copied first, so the loop
     * reads a snapshot even if the fetched list shares storage with the context. No duplicate
     * check is made, so marking the same resource twice stores its name twice; isParsedBy only
     * tests membership.
     */
    default void setParsedBy(String parserId) {
        List<String> idsParsed = getParsedBy(parserId);
        idsParsed.add(getAbsoluteResourceName());
        remove(PARSER_TRACKER_PREFIX + parserId);
        new ArrayList<>(idsParsed).forEach(id -> add(PARSER_TRACKER_PREFIX + parserId, id));
    }

    /**
     * Returns a new empty list when the tracker key is absent, so setParsedBy can append to it
     * without a null check.
     */
    default List<String> getParsedBy(String parserId) {
        if (containsKey(PARSER_TRACKER_PREFIX + parserId)) {
            return get(PARSER_TRACKER_PREFIX + parserId, String.class);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Collects the matching keys first and only then removes them, so no removal runs during the
     * key stream.
     */
    default void clearParsedBy() {
        keySet().stream().filter(key -> key.startsWith(PARSER_TRACKER_PREFIX)).collect(Collectors.toList()).forEach(s -> remove(s));
    }


    /**
     * Writes both "_initialResource_name" and "resource_name". Later setResourceName calls change
     * only the latter, so the first name stays readable.
     */
    default void setInitialResourceName(String resourceName) {
        putSingle(initial(RESOURCE_NAME), resourceName);
        putSingle(RESOURCE_NAME, resourceName);
    }

    /**
     * Uses "#" as the separator. For container parts ["a.zip"], resource name "b.csv" and record
     * number 3, the result is "a.zip#b.csv#3".
     */
    default String getAbsoluteResourceName() {
        return getAbsoluteResourceName(DEFAULT_RESOURCE_SEPARATOR);
    }

    default String getAbsoluteResourceName(String separator) {
        return String.join(separator, getAbsoluteResourceNameParts());
    }

    /**
     * The parts are ordered as container names, then resource name, then record number when one is
     * stored. A missing container list adds nothing.
     */
    default List<String> getAbsoluteResourceNameParts() {
        List<String> parts = new ArrayList<>();
        List<String> containerParts = get(CONTAINER_RESOURCE_NAME, String.class);
        if (containerParts != null) {
            parts.addAll(containerParts);
        }
        parts.add(getResourceName());
        Optional<Integer> recordNumberOptional = getRecordNumber();
        if (recordNumberOptional.isPresent()) {
            parts.add(String.valueOf(recordNumberOptional.get()));
        }
        return parts;
    }

    default Optional<Integer> getRecordNumber() {
        return Optional.ofNullable(getFirst(ParserContext.RECORD_NUMBER, Integer.class));
    }

    /**
     * Removing RECORD_NUMBER makes the next incrementRecordNumber start again at 0 and drops the
     * record part from absolute names.
     */
    default void resetRecordNumber() {
        if (this.containsKey(RECORD_NUMBER)) {
            this.remove(RECORD_NUMBER);
        }
    }

    /**
     * Starts from -1 when no number is stored, so the first call stores and returns 0, the next
     * call 1.
     */
    default int incrementRecordNumber() {
        Integer curDepth = getRecordNumber().orElse(-1);
        curDepth += 1;
        putSingle(RECORD_NUMBER, curDepth);
        return curDepth;
    }

    default Optional<String> getContentType() {
        return Optional.ofNullable(getFirst(CONTENT_TYPE, String.class));
    }

    default void setContentType(String contentType) {
        putSingle(CONTENT_TYPE, contentType);
    }

    default void setInitialContentType(String contentType) {
        putSingle(initial(CONTENT_TYPE), contentType);
        putSingle(CONTENT_TYPE, contentType);
    }

    default Optional<String> getCharset() {
        return Optional.ofNullable(getFirst(CHARSET, String.class));
    }

    default void setCharset(String charset) {
        putSingle(CHARSET, charset);
    }

    default void setInitialCharset(String charset) {
        putSingle(initial(CHARSET), charset);
        putSingle(CHARSET, charset);
    }

    default int getMaxParsingDepth() {
        return getFirstOrDefault(MAX_DEPTH, MAX_DEFAULT_PARSER_DEPTH, Integer.class);
    }

    /**
     * Rejects zero and negative values, so any limit stored here is at least 1.
     */
    default void setMaxParsingDepth(int maxDepth) {
        if (maxDepth < 1) {
            throw new IllegalArgumentException("Invalid depth, must be greater than 0 but was " + maxDepth);
        }
        putSingle(MAX_DEPTH, maxDepth);
    }

    default int incrementDepth() throws MaximumDepthException {
        return incrementDepth(1);
    }

    /**
     * The new depth is stored before the limit check, so after an exception the context still
     * holds the exceeded depth. With the default limit of 16, a call at depth 16 stores 17 and
     * then throws; a matching decrementDepth is needed to bring it back.
     */
    default int incrementDepth(int incr) throws MaximumDepthException {
        Integer curDepth = getFirstOrDefault(DEPTH, 0, Integer.class);
        curDepth += incr;
        Integer maxDepth = getFirstOrDefault(MAX_DEPTH, MAX_DEFAULT_PARSER_DEPTH, Integer.class);
        putSingle(DEPTH, curDepth);
        if (curDepth > maxDepth) {
            throw new MaximumDepthException("Excessive parser recursion detected.", curDepth);
        }
        return curDepth;
    }

    default int decrementDepth() {
        return decrementDepth(1);
    }

    /**
     * Clamps at 0: decrementing depth 1 by 3 stores and returns 0 instead of -2.
     */
    default int decrementDepth(int decr) {
        Integer curDepth = getFirstOrDefault(DEPTH, 0, Integer.class);
        curDepth -= decr;
        if (curDepth < 0) {
            curDepth = 0;
        }
        putSingle(DEPTH, curDepth);
        return curDepth;
    }

    default int getDepth() {
        return getFirstOrDefault(DEPTH, 0, Integer.class);
    }

    /**
     * Appends rather than replaces, so several causes accumulate, each as "SimpleClassName:
     * message".
     */
    default void addNotParseableCause(Class<?> clazz, String message) {
        add(NOT_PARSEABLE_CAUSE, clazz.getSimpleName() + ": " + message);
    }

    /**
     * Passes every key that is not internal, not a "field_" key and not id-field. It then makes
     * one more call with ABSOLUTE_RESOURCE_NAME and the computed absolute name.
     */
    default void forEachNonInternal(BiConsumer<String, List<Object>> consumer) {
        keySet().stream().filter(internal().negate()).filter(fusionFields().negate()).filter(idFieldName().negate()).forEach(key ->
            consumer.accept(key, get(key))
        );

        consumer.accept(ABSOLUTE_RESOURCE_NAME, Collections.singletonList(getAbsoluteResourceName()));
    }

    /**
     * Unlike forEachNonInternal, this includes internal keys such as initial values and errors,
     * and skips only "_archiving_" keys.
     */
    default void forEachNonArchiving(BiConsumer<String, List<Object>> consumer) {
        keySet().stream().filter(archiving().negate()).forEach(key ->
            consumer.accept(key, get(key))
        );
    }

    default void forEachFusionField(BiConsumer<String, List<Object>> consumer) {
        keySet().stream().filter(fusionFields()).forEach(key ->
            consumer.accept(key, get(key))
        );
    }

    static String internal(String key) {
        return INTERNAL_VALUE_PREFIX + key;
    }

    /**
     * Upper-cases the first letter after the prefix, so "content_type" becomes
     * "_initialContent_type". An empty key makes charAt(0) throw.
     */
    static String initial(String key) {
        return INITIAL_VALUE_PREFIX + Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }

    static String name(String... keys) {
        return String.join(".", keys);
    }

    /**
     * Matches every key starting with "_", which covers the initial, archiving and error keys as
     * well.
     */
    static Predicate<String> internal() {
        return s -> s.startsWith(INTERNAL_VALUE_PREFIX);
    }

    static Predicate<String> initial() {
        return s -> s.startsWith(INITIAL_VALUE_PREFIX);
    }

    static Predicate<String> archiving() {
        return s -> s.startsWith(ARCHIVING_VALUE_PREFIX);
    }

    /**
     * Uses an exact match against INHERITED_KEYS, unlike the prefix tests of the other predicates.
     */
    static Predicate<String> inherited() {
        return key -> INHERITED_KEYS.contains(key);
    }

    static Predicate<String> fusionFields() {
        return s -> s.startsWith(FUSION_FIELD_PREFIX);
    }

    static Predicate<String> idFieldName() {
        return fieldName -> ID_FIELD_NAME.equals(fieldName);
    }
}
