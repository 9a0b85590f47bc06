/*
 * Turns a UTF-8 JSON stream into pipeline documents and passes each one to an emitter. parse first
 * peeks at the buffered start of the stream with detectJsonL to choose between one whole document
 * and line-delimited records; it reads line-delimited input one line at a time through
 * processJsonL and parses a single document once. Both paths reach processStructure, which can
 * split a top-level array into one record per element, and then processDocument, which wraps the
 * value under an optional prefix taken from rootPath, applies JsonPath mapping rules or plain
 * flattening, counts the record and emits it. init must run before isParseable or parse, because
 * it builds the factory and JsonPath configuration they use.
 */
package com.ixsadex.apollo.pipeline.parse.impl.json;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.JsonPathException;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.Predicate;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.JsonParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserContextLoggingUtility;
import com.ixsadex.apollo.pipeline.parse.impl.json.jackson26.filter.FilteringParserDelegate;
import com.ixsadex.apollo.pipeline.parse.impl.json.jackson26.filter.JsonPointerBasedFilter;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParserDiscoveryAnnotation(type = "json")
public class JsonParser implements Parser<JsonParserStageConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(JsonParser.class);
  /**
   * Returned by getDefaultMediaTypes; being an immutable copy, callers cannot change the parser's
   * media types through it.
   */
  private static final List<String> TYPES = ImmutableList.copyOf(Arrays.asList(
          "application/json", "text/json", "application/json-l", "application/x-ndjson", "application/x-jsonlines"
  ));

  /**
   * Serves both as the reader buffer size and as the mark limit in detectJsonL and
   * consumeWhitespace, so no peek reads further than reset can restore.
   */
  private static final int BUFFER_SIZE = 4096;
  private static final int MAX_CHUNK_SIZE = 64 * 1024 * 1024;

  /**
   * NONE means one whole document; OBJECT and ARRAY mean line-delimited records whose lines hold
   * objects or arrays, as found by detectJsonL.
   */
  private enum JsonL {NONE, OBJECT, ARRAY}

  private final ObjectMapper mapper = new ObjectMapper();

  private final MetricRegistry metricRegistry;

  /**
   * Both stay null until init sets them, so isParseable and parse depend on init having run first.
   */
  private JsonFactory jsonFactory;
  private Configuration jsonPathConfig;

  @Inject
  public JsonParser(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
  }

  @Override
  public void init(JsonParserStageConfig parserConfig) {
    // Binding the factory to mapper lets readValueAs and readValueAsTree build Maps and JsonNodes;
    // the features that follow accept relaxed input such as comments, single quotes, unquoted
    // names, NaN, leading zeros and any backslash escape.
    jsonFactory = new MappingJsonFactory(mapper);
    jsonFactory.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
    jsonFactory.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_COMMENTS, true);
    jsonFactory.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
    jsonFactory.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS, true);
    jsonFactory.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
    jsonFactory.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
    jsonFactory.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_YAML_COMMENTS, true);

    // ALWAYS_RETURN_LIST makes every read return a list, which processDocument depends on when it
    // stores results in a List<Object>; DEFAULT_PATH_LEAF_TO_NULL reads a missing leaf as null.
    jsonPathConfig = Configuration.defaultConfiguration()
        .addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL, Option.ALWAYS_RETURN_LIST);
  }

  @Override
  public boolean isParseable(byte[] peek, ParserContext context, JsonParserStageConfig parserConfig) {
    try {
      com.fasterxml.jackson.core.JsonParser parser = jsonFactory.createParser(peek);
      JsonToken t = parser.nextToken();
      if (t == JsonToken.START_ARRAY || t == JsonToken.START_OBJECT) {
        return true;
      } else {
        LOG.debug("Unexpected JsonToken " + t);
        context.addNotParseableCause(this.getClass(), "Unexpected JsonToken " + t);
        return false;
      }

    } catch (IOException e) {
      LOG.debug("Invalid JSON content", e);
      context.addNotParseableCause(this.getClass(), "Invalid JSON content");
    }
    return false;
  }

  @Override
  public boolean parse(InputStream inputStream, ParserContext context, JsonParserStageConfig parserConfig, Emitter emitter) throws IOException {
    Optional<String> contentType = context.getContentType();
    // The content type must already be set on the context; without it nothing is read and parse
    // fails.
    if (!contentType.isPresent()) {
      throw new IOException("Missing content type - can't parse");
    }

    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), BUFFER_SIZE);
    // detectJsonL marks and resets br, so the parser below still reads from the start of the
    // content.
    JsonL jsonl = detectJsonL(br);

    String rootPath = parserConfig.getRootPath();
    JsonPointerBasedFilter filter = null;
    // A blank rootPath means no filter; otherwise it becomes a JSON Pointer, e.g. "data/items"
    // turns into "/data/items", and a pointer the filter rejects fails parse with an IOException.
    if (rootPath != null && !rootPath.trim().isEmpty()) {
      rootPath = rootPath.trim();
      if (!rootPath.startsWith("/")) {
        rootPath = "/" + rootPath;
      }

      try {
        filter = new JsonPointerBasedFilter(rootPath);
      } catch (IllegalArgumentException e) {
        throw new IOException("Invalid 'rootPath' configuration: " + rootPath, e);
      }
    } else {
      rootPath = null;
    }
    String prefix = null;
    if (rootPath != null) {
      // convert / to . and remove leading slash
      if (parserConfig.getIncludePath()) {
        // Example: "/data/0/a~1b" becomes "data/0/a~1b", then "data/a~1b" once index segments are
        // dropped, then "data.a~1b", then "data.a/b" after unescaping; a bare "/" leaves nothing,
        // so no prefix.
        prefix = rootPath.substring(1);
        if (prefix.isEmpty()) {
          // nothing left
          prefix = null;
        } else {
          prefix = prefix.replaceAll("/[0-9]+", "");
          prefix = prefix.replace("/", ".");
          prefix = prefix.replaceAll("~1", "/");
          prefix = prefix.replaceAll("~0", "~");
        }
      }
    }

    if (jsonl != JsonL.NONE) {
      // json-l - emit as a stream of objects / lists
      context.setContentType("application/json-l");
      processJsonL(br, prefix, filter, context, parserConfig, emitter);
    } else {
      // For a single document the filter wraps the stream-level parser here, and processStructure
      // gets null so it does not wrap it again.
      com.fasterxml.jackson.core.JsonParser parser = jsonFactory.createParser(br);
      parser = getFilteredParser(parser, filter);
      processStructure(null, prefix, parser, context, parserConfig.getSplitArrays(), parserConfig, emitter);
    }

    // History is logged only after every record has been emitted; an exception thrown earlier
    // skips it.
    ParserContextLoggingUtility.logParserHistoryAnyType(context, "json", JsonParser.class, parserConfig);

    return true;
  }

  // iterate over the stream of json-l / ndjson documents
  private void processJsonL(BufferedReader br, String prefix, JsonPointerBasedFilter filter, ParserContext context,
                            JsonParserStageConfig parserConfig, Emitter emitter) throws IOException {
    String line = null;
    int lineNumber = 0;
    do {
      try {
        // Skipped blank and comment lines are added to lineNumber so errors point at the right
        // line.
        lineNumber += consumeWhitespace(br);
      } catch (IOException e) {
        // consumeWhitespace does not reset when a line fails to start with { or [, so that line is
        // already consumed; setting line to "" keeps the loop going to the next one.
        ParserUtils.handleError(parserConfig.getErrorHandling(),
                context, emitter, metricRegistry, e);
        lineNumber++;
        line = "";
        continue;
      }
      line = br.readLine();
      if (line == null) {
        break;
      }
      com.fasterxml.jackson.core.JsonParser parser = jsonFactory.createParser(line);
      // for reporting context
      context.putSingle("line_number", String.valueOf(lineNumber));
      try {
        processStructure(filter, prefix, parser, context, parserConfig.getSplitArrays(), parserConfig, emitter);
      } catch (Exception e) {
        ParserUtils.handleError(parserConfig.getErrorHandling(),
                context, emitter, metricRegistry, new IOException("Error parsing record " +
                        context.getRecordNumber().orElse(-1) + ", line " + lineNumber + ": '" + line + "'", e));
      }
      lineNumber++;
    } while (line != null);
  }

  /**
   * Reads the first token and picks a branch by it: arrays split into elements or kept whole,
   * objects read straight into a Map, and other values read as a tree and converted.
   */
  private void processStructure(JsonPointerBasedFilter filter, String prefix, com.fasterxml.jackson.core.JsonParser parser,
                                ParserContext context,
                                boolean split, JsonParserStageConfig parserConfig, Emitter emitter) throws IOException {
    JsonToken t = parser.nextToken();
    if (t == JsonToken.START_ARRAY) {
      if (split) {
        // treat each array element as a separate record - note that we presume the same filter applies to all elements
        parser.nextToken();
        while (true) {
          // The filter is applied afresh to each element by wrapping the shared parser.
          com.fasterxml.jackson.core.JsonParser localParser = getFilteredParser(parser, filter);
          JsonNode tree = localParser.readValueAsTree();
          // The split ends at the end of the array or input, which is read as a null tree, JSON null
          // or missing node. A literal null element emits nothing, and later elements are still read.
          if (tree == null || tree.isMissingNode()
              || (tree.isNull() && localParser.getLastClearedToken() != JsonToken.VALUE_NULL)) {
            return;
          }

          Object value = convertTree(tree);
          processDocument(value, prefix, context, parserConfig, emitter);
        }
      } else {
        // treat this array as a single record of several fields
        com.fasterxml.jackson.core.JsonParser localParser = getFilteredParser(parser, filter);
        JsonNode tree = localParser.readValueAsTree();
        if (tree != null && !tree.isNull() && !tree.isMissingNode()) {
          Object value = convertTree(tree);
          processDocument(value, prefix, context, parserConfig, emitter);
        }
      }
    } else if (t == JsonToken.START_OBJECT) {
      // Objects skip the tree step and are read directly as a Map.
      Map<?, ?> value = parser.readValueAs(Map.class);
      processDocument(value, prefix, context, parserConfig, emitter);
    } else {
      // some other structure
      JsonNode tree = parser.readValueAsTree();
      Object value = convertTree(tree);
      processDocument(value, prefix, context, parserConfig, emitter);
    }

  }

  private com.fasterxml.jackson.core.JsonParser getFilteredParser(com.fasterxml.jackson.core.JsonParser parser,
                                                                  JsonPointerBasedFilter filter) {
    if (filter == null) {
      return parser;
    } else {
      // The delegate returns only content matching the filter's pointer.
      return new FilteringParserDelegate(parser, filter, false, true);
    }
  }

  /**
   * Numbers are widened to BigInteger or BigDecimal so no digits are lost, e.g. 1.10 stays 1.10;
   * node types not listed here give null, which processDocument drops.
   */
  private Object convertTree(JsonNode tree) throws IOException {
    if (tree == null) {
      return null;
    }
    Object value = null;
    if (tree.isArray()) {
      value = mapper.treeToValue(tree, List.class);
    } else if (tree.isObject()) {
      value = mapper.treeToValue(tree, Map.class);
    } else {
      if (tree.isIntegralNumber()) {
        value = tree.bigIntegerValue();
      } else if (tree.isFloatingPointNumber()) {
        value = tree.decimalValue();
      } else if (tree.isBinary()) {
        value = tree.binaryValue();
      } else if (tree.isBoolean()) {
        value = tree.booleanValue();
      } else if (tree.isTextual()) {
        value = tree.textValue();
      } else if (tree.isNull() || tree.isMissingNode()) {
        value = null;
      }
    }
    return value;
  }

  private void processDocument(Object value, String prefix, ParserContext context,
                               JsonParserStageConfig config, Emitter emitter) throws IOException {
    // Null values are neither emitted nor counted as records.
    if (value == null) {
      return;
    }
    // apply prefix to the value
    if (prefix != null) {
      // The prefix becomes one key, dots included: prefix "data.items" and value {a:1} give
      // {"data.items": {a:1}}.
      Map<String, Object> map = new HashMap<>();
      map.put(prefix, value);
      value = map;
    }
    PipelineDocument doc = new PipelineDocument();
    // With no mappings a Map is flattened directly, and any other value is stored as field "data"
    // and then flattened; the INDEX_NUMBERED setting is passed as a boolean to both.
    if (config.getMappings().isEmpty()) {
      // emit structure flattened using standard flattener
      if (value instanceof Map) {
        doc = PipelineDocumentUtils.fromMap((Map) value, doc,
                JsonParserStageConfig.ListHandling.INDEX_NUMBERED.equals(config.getListHandling()));
      } else {
        doc.addField("data", value);
        doc = PipelineDocumentUtils.flatten(doc,
                JsonParserStageConfig.ListHandling.INDEX_NUMBERED.equals(config.getListHandling()));
      }
      // The record number is raised just before emitting, so it counts emitted documents only.
      context.incrementRecordNumber();
      emitter.emitDocument(doc, context);
      return;
    }
    // The value is parsed once and every rule reads from it; a missing path is skipped quietly,
    // while invalid paths and other JsonPath errors are logged and that rule is skipped.
    DocumentContext dc = JsonPath.using(jsonPathConfig).parse(value);
    for (JsonParserStageConfig.MappingRule mr : config.getMappings()) {
      List<Object> res = null;
      try {
        res = dc.read(mr.getPath(), new Predicate[0]);
      } catch (PathNotFoundException e) {
        // continue
      } catch (InvalidPathException ipe) {
        LOG.warn("Invalid path in mapping rule: " + mr, ipe);
      } catch (JsonPathException jpe) {
        LOG.warn("Error processing mapping rule: " + mr, jpe);
      }
      // Empty results add no field, so a target gets a field only when its path matched something.
      if (res == null || res.isEmpty()) {
        continue;
      }
      doc.addFields(mr.getTarget(), res);
    }
    // finally normalize the structures
    doc = PipelineDocumentUtils.flatten(doc,
            JsonParserStageConfig.ListHandling.INDEX_NUMBERED.equals(config.getListHandling()));
    context.incrementRecordNumber();
    emitter.emitDocument(doc, context);
  }

  /**
   * Decides by the first content line only: it must end in } or ] (trailing whitespace allowed),
   * and the next non-whitespace character must open the same kind. E.g. "{"a":1}\n{"a":2}" gives
   * OBJECT, while "{\n "a":1}" gives NONE because '{' is the last non-whitespace before the
   * newline. A first line longer than the buffer has no newline in view, so it gives NONE; an
   * opening line that is not blank, a comment, { or [ makes consumeWhitespace throw out of parse.
   */
  private JsonL detectJsonL(BufferedReader input) throws IOException {
    // Implementation note: it's important here to exclude accidental newlines that come before the opening
    // brace of a json object. In other words if we encounter a first line with no content but whitespace
    // we need to scan at least one more line.
    char[] buf = new char[BUFFER_SIZE];

    // snapshot this buffer
    input.mark(BUFFER_SIZE);
    // read the first BUFFER_SIZE chars
    int length = input.read(buf);
    // and reset the buffer so that we can re-read at least part of its contents
    input.reset();
    // from the json parser's perspective, whitespace is ignored except with newlines,
    // so let's re-read this into a new BufferedReader that we can use more easily.
    BufferedReader br = new BufferedReader(new CharArrayReader(buf, 0, length));
    // Positions the in-memory copy at the first content line, so buf is refilled from there.
    consumeWhitespace(br);
    // now read the new buffer, starting at the first content line
    length = br.read(buf);
    int posNewline = -1;
    for (int i = 0; i < length; i++) {
      if (buf[i] == '\n') {
        posNewline = i;
        break;
      }
    }
    if (posNewline == -1) {
      return JsonL.NONE;
    }
    // check that the first char before newline (ignoring any whitespace) is a closing brace or a bracket
    char lastChar = 0;
    // The scan starts on the newline itself, which counts as whitespace.
    for (int i = posNewline; i >= 0; i--) {
      if (buf[i] == '}' || buf[i] == ']') {
        lastChar = buf[i];
        break;
      } else if (!Character.isWhitespace(buf[i])) {
        return JsonL.NONE;
      }
    }
    if (lastChar == 0) {
      return JsonL.NONE;
    }
    // Now find the first char after the newline that's non-whitespace. It MUST be the opening
    // curly or square bracket respectively to declare the document type
    char expectedChar = lastChar == '}' ? '{' : '[';
    // Starting at the newline is harmless for the same reason; the first non-whitespace character
    // after it decides.
    for (int i = posNewline; i < length; i++) {
      if (buf[i] == expectedChar) {
        return expectedChar == '{' ? JsonL.OBJECT : JsonL.ARRAY;
      } else if (!Character.isWhitespace(buf[i])) {
        break;
      }
    }
    return JsonL.NONE;
  }

  // read lines until we find enough content to start parsing json structures
  private int consumeWhitespace(BufferedReader br) throws IOException {
    // Returns how many lines it skipped and leaves the reader at the start of the first line
    // beginning with { or [; at end of input it returns the count so far, reset to the start of
    // the unfinished last line.
    int skipped = 0;
    String line = null;
    boolean inComment = false;
    do {
      br.mark(BUFFER_SIZE);
      StringBuilder sb = new StringBuilder();
      // count the line length in chars - the mark limit is BUFFER_SIZE, so we must not read past it
      int lineLen = 0;
      int c;
      while ((c = br.read()) != -1) {
        if (c == '\n') {
          break;
        }
        sb.append((char) c);
        lineLen++;
        // don't read too far - stay within the mark limit
        if (lineLen > BUFFER_SIZE - 1) {
          break;
        }
      }
      line = sb.toString();
      if (c == -1) {
        // EOF
        br.reset();
        return skipped;
      }
      skipped++;
      line = line.trim();
      if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) {
        continue;
      } else if (line.startsWith("/*")) {
        inComment = !line.substring(2).endsWith("*/");
      } else if (line.endsWith("*/")) {
        inComment = false;
      } else {
        if (inComment) {
          continue;
        }
        // Lines inside a block comment were skipped above; any other line must open an object or
        // array.
        if (line.charAt(0) != '{' && line.charAt(0) != '[') {
          // note - NOT reset!
          throw new IOException("Invalid JSON content: '" + line + "'");
        }
        br.reset();
        break;
      }
    } while (line != null);
    // The loop counted the content line itself, which is not skipped, so one is taken off.
    skipped--;
    return skipped;
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    return TYPES;
  }
}
