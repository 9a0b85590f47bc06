/*
 * Parses a document by handing its stream to a pool of external tika-fork-main processes, then
 * turns the returned metadata and extracted text into one pipeline document. init must run before
 * isParseable and getDefaultMediaTypes, because it fills the supported type set from a static
 * list. That list is built once per class from a local auto-detect parser plus the registry's
 * aliases. isParseable fills in a missing charset and content type on the context, then checks the
 * exclusions and that set. parse converts the context to tika Metadata, calls the pool, reports
 * any failure through ParserUtils.handleError, and then emits through addDocument, which flattens
 * the metadata into fields with type hints.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Charsets;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserContextLoggingUtility;
import com.ixsadex.apollo.pipeline.parse.api.TikaForkParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.tika.client.TikaProcessPool;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses documents using a pool of tika-fork-main processes.
 */
@ParserDiscoveryAnnotation(type = "tikafork")
public class TikaForkParser implements Parser<TikaForkParserStageConfig> {

  private static final Logger log = LoggerFactory.getLogger(TikaForkParser.class);

  private final Detector detector;
  private final MimeTypes mimeTypes;
  private List<String> mediaTypeList;
  /**
   * Holds the same strings as mediaTypeList for the membership check in isParseable; both stay
   * null until init runs.
   */
  private Set<String> mediaTypeSet;
  /**
   * Copied from the stage config in init; when false, addDocument drops any document whose chosen
   * content type starts with image.
   */
  private boolean images;
  protected final ContentHandler dummy;

  private final MetricRegistry metricRegistry;
  private final TikaProcessPool tikaProcessPool;

  /**
   * Shared by every instance and filled once by initMediaTypes; later calls reuse it whatever
   * config they carry.
   */
  private static List<String> allMediaTypesSingleton;

  /**
   * Constructor.
   *
   * @param metricRegistry  Metrics.
   * @param tikaProcessPool provides us with a tika-fork-main process
   */
  @Inject
  public TikaForkParser(MetricRegistry metricRegistry, TikaProcessPool tikaProcessPool) {
    this.detector = new DefaultDetector();
    this.mimeTypes = MimeTypes.getDefaultMimeTypes();
    this.dummy = new DefaultHandler();
    this.metricRegistry = metricRegistry;
    this.tikaProcessPool = tikaProcessPool;
  }

  /**
   * Builds the supported type list only while the static list is still null, so the first call
   * wins. Each canonical type from the parser is followed by its registry aliases, so a document
   * labelled with an alias also passes the lookup in isParseable.
   */
  private static void initMediaTypes(MimeTypes mimeTypes, Detector detector) {
    if (allMediaTypesSingleton == null) {
      // use ctor defaults
      final ConfigurableAutoDetectParser defaultParser = new ConfigurableAutoDetectParser(detector, Long.valueOf("200"), Long.valueOf("200"), Long.valueOf("20"));
      Set<MediaType> allMediaTypes = new LinkedHashSet<>(); // preserve order for easier debugging
      for (MediaType canonicalType : defaultParser.getSupportedTypes(new ParseContext())) {
        allMediaTypes.add(canonicalType);
        SortedSet<MediaType> aliases = mimeTypes.getMediaTypeRegistry().getAliases(canonicalType);
        allMediaTypes.addAll(aliases);
      }
      // Stored as strings because isParseable compares against the toString form of the base type.
      allMediaTypesSingleton = allMediaTypes.stream().map(MediaType::toString).collect(Collectors.toList());
    }
  }

  @Override
  public void init(TikaForkParserStageConfig parserConfig) {
    // Must run before the copies below, which read the static list it fills.
    initMediaTypes(mimeTypes, detector);
    mediaTypeList = Collections.unmodifiableList(allMediaTypesSingleton);
    // The set copy gives constant-time lookups, and the LinkedHashSet keeps the list order.
    mediaTypeSet = new LinkedHashSet<>(mediaTypeList);
    images = parserConfig.isIncludeImages();
  }

  @Override
  public boolean isParseable(byte[] peek, ParserContext context, TikaForkParserStageConfig parserConfig) {
    // Set charset
    if (!context.getCharset().isPresent()) {
      // Writes the detected charset onto the shared context, so later stages see it even when this
      // method returns false.
      context.setCharset(ParserUtils.detectCharset(peek, context));
    }

    // Set content-type
    final MediaType mt;
    if (!context.getContentType().isPresent()) {
      // Detection from the peeked bytes is used only when the context carries no content type; a
      // declared type is parsed as given and wins over detection.
      mt = ParserUtils.detectMediaType(peek, context);
    } else {
      mt = MediaType.parse(context.getContentType().get());
    }
    if (mt == null) {
      return false; // can't parse when content-type is unknown
    }

    final List<String> excludeTypes = parserConfig.getExcludeContentTypes();
    if (!excludeTypes.isEmpty()) {
      // Any compatible excluded pattern rejects the document before the supported-type check runs.
      if (ignoreContentType(excludeTypes, mt)) {
        return false;
      }
    }
    // Parameters are dropped before the lookup; for example, text/html; charset=UTF-8 is looked up
    // as text/html. Images are not filtered here; addDocument does that.
    return mediaTypeSet.contains(mt.getBaseType().toString());
  }

  private boolean ignoreContentType(List<String> excludedTypes, MediaType mt) {
    javax.ws.rs.core.MediaType mediaType = javax.ws.rs.core.MediaType.valueOf(mt.getBaseType().toString());
    if (!excludedTypes.isEmpty()) {
      for (String excludedType : excludedTypes) {
        javax.ws.rs.core.MediaType excludedMediaType = javax.ws.rs.core.MediaType.valueOf(excludedType);
        if (mediaType.isCompatible(excludedMediaType)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean parse(InputStream inputStream, ParserContext context, TikaForkParserStageConfig parserConfig, Emitter emitter) throws IOException {

    // copy configuration values to the tika parse config
    final Properties parseConfigProperties = new Properties();
    // These keys form the configuration handed to the forked process together with the stream;
    // parseContent is fixed to true here.
    parseConfigProperties.setProperty("zipBombCompressionRatio", String.valueOf(parserConfig.getZipBombCompressionRatio()));
    parseConfigProperties.setProperty("zipBombMaxDepth", String.valueOf(parserConfig.getZipBombMaxDepth()));
    parseConfigProperties.setProperty("zipBombMaxPackageEntryDepth", String.valueOf(parserConfig.getZipBombMaxPackageEntryDepth()));
    parseConfigProperties.setProperty("extractHtmlLinks", String.valueOf(parserConfig.isExtractHtmlLinks()));
    parseConfigProperties.setProperty("parseContent", "true");

    // get metadata values from current context and convert into Metadata instance
    Metadata metadata = getMetadata(context);

    final String absoluteResourceName = context.getAbsoluteResourceName();
    boolean noRawData = false;
    // available() only estimates the readable bytes, so zero can also occur for a non-empty
    // stream. The flag lives in the local Metadata, which the pool's returned Metadata replaces
    // when the call succeeds.
    if (inputStream.available() <= 0) {
      metadata.add("no_raw_data", "true");
    }

    // Receives the extracted text written by the pool; addDocument decodes it as UTF-8, and it may
    // be partial when the call fails.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    IOException err = null;
    try {
      // passes the tika parse config over to tika-fork-main and receives the parsed Metadata back
      metadata = tikaProcessPool.parse(
              context.getAbsoluteResourceName(),
              context.getContentType().orElse(null),
              parseConfigProperties, inputStream, baos,
              parserConfig.getParseTimeoutMs(),
              parserConfig.getMaxBytesReturned());
    } catch (Throwable e) {
      // Catching Throwable wraps Errors as well into an IOException, so handleError gets a single
      // type and the document is still emitted below.
      err = new IOException(e);
    }

    if (err != null) {
      log.debug("Error while parsing " + absoluteResourceName + ":", err);
      // When handleError returns, the document below is still emitted with whatever metadata and
      // text are available.
      ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, err);
    }

    if (noRawData) {
      metadata.remove("no_raw_data");
      addDocument(metadata, baos.toByteArray(), 0, "no_raw_data", emitter, context);
    } else {
      // parsing_time is the current epoch milliseconds at this point, not a duration; the status
      // is ok even after an error was handled above.
      addDocument(metadata, baos.toByteArray(), System.currentTimeMillis(), "ok", emitter, context);
    }

    ParserContextLoggingUtility.logParserHistoryAnyType(context, "application/xml", TikaForkParser.class, parserConfig);

    // Reaching this line returns true whether or not the pool call failed.
    return true;
  }

  /**
   * Translates pipeline context keys to tika names. resource_name, content_length, charset and
   * last_modified are renamed; field_ prefixed keys, id-field and content_type are skipped; all
   * other keys pass under their own names. Each value is stored with toString, so a key with three
   * values yields three entries.
   */
  protected Metadata getMetadata(ParserContext context) {
    Metadata metadata = new Metadata();
    for (Map.Entry<String, List<Object>> entry : context.entrySet()) {
      String key = entry.getKey();
      if (key.equals("resource_name")) {
        key = Metadata.RESOURCE_NAME_KEY;
      } else if (key.equals("content_length")) {
        key = Metadata.CONTENT_LENGTH;
      } else if (key.startsWith("field_")) {
        continue;
      } else if (key.equals("id-field")) {
        continue;
      } else if (key.equals("content_type")) {
        continue; // TODO: pass through without losing multi-values
      } else if (key.equals("charset")) {
        key = Metadata.CONTENT_ENCODING;
      } else if (key.equals("last_modified")) {
        key = Metadata.LAST_MODIFIED.getName();
      }

      for (Object o : entry.getValue()) {
        metadata.add(key, o.toString());
      }
    }

    // set replaces any values copied in the loop, so the context's resource name ends up as the
    // single value.
    if (context.getResourceName() != null) {
      metadata.set(Metadata.RESOURCE_NAME_KEY, context.getResourceName());
      metadata.set("absolute_resource_name", context.getAbsoluteResourceName());
    }

    Optional<String> contentType = context.getContentType();
    // TODO: Do in context state constructor?
    if (contentType.isPresent()) {
      // content_type was skipped in the loop, so this value from getContentType is the only
      // content type carried over.
      metadata.set(Metadata.CONTENT_TYPE, contentType.get());
    }

    return metadata;
  }

  /**
   * Rebuilds the Metadata name by name so addDocument can change its copy without touching the
   * caller's object. Single values go in with set; multiple values are appended one by one, in
   * order.
   */
  private Metadata deepCopy(Metadata m) {
    Metadata clone = new Metadata();
    for (String n : m.names()) {
      if (!m.isMultiValued(n)) {
        clone.set(n, m.get(n));
      } else {
        String[] vals = m.getValues(n);
        for (int i = 0; i < vals.length; i++) {
          clone.add(n, vals[i]);
        }
      }
    }
    return clone;
  }

  /**
   * Marks the skipped.image meter for each skipped document; the prefix check matches any type
   * beginning with image, such as image/png.
   */
  private boolean skipImage(String contentType) {
    if (contentType.startsWith("image") && !images) {
      metricRegistry.meter("skipped.image").mark();
      return true;
    }
    return false;
  }

  /**
   * Flattens one Metadata into a PipelineDocument and emits it, or returns without emitting when
   * the chosen type is an image and images are off.
   */
  private void addDocument(Metadata metadata, byte[] content, long parseTime, String parseStatus, Emitter emitter,
                           ParserContext pctx) {
    PipelineDocument doc = new PipelineDocument();

    // get returns the first content type value; when there is none, application/octet-stream is
    // used.
    String contentType = metadata.get(Metadata.CONTENT_TYPE);
    if (contentType == null) {
      contentType = MediaType.OCTET_STREAM.toString();
    }

    // From here on the method works on a copy, so the removals and sets below don't change the
    // Metadata passed in.
    metadata = deepCopy(metadata);

    String mime = null;
    final String[] mimes = metadata.getValues(Metadata.CONTENT_TYPE);
    metadata.remove(Metadata.CONTENT_TYPE);

    // Picks the first value that differs from the first one. For example, the values text/plain;
    // charset=UTF-8 then text/plain give text/plain, while a single value falls through to the
    // fallback below and is used as is.
    if (mimes != null && mimes.length > 0) {
      //Legacy, can we replace it by contentType ?
      for (String mn : mimes) {
        if (!mn.equals(contentType)) {
          mime = mn;
          break;
        }
      }
    }

    if (mime == null) {
      mime = contentType;
    }

    if (skipImage(mime)) {
      return; // skip image
    }

    // The possibly multi-valued content type is replaced by the one chosen value.
    metadata.set(Metadata.CONTENT_TYPE, mime);

    MediaType.parse(mime);
    String body;
    // An empty byte array means no body field and no derived length.
    if (content.length > 0) {
      try {
        body = new String(content, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        body = new String(content, Charsets.UTF_8);
      }
      log.trace("---\nExtracted content body length: {} extracted content body: <<{}>>", body.length(), body);
    } else {
      body = null;
    }

    if (body != null) {
      doc.setField("body", body);
    }

    String length = metadata.get(Metadata.CONTENT_LENGTH);

    // The fallback length is body.length(), a count of UTF-16 chars rather than bytes, so a
    // character that takes three bytes in UTF-8 counts as one.
    if (length == null && body != null) {
      doc.addField(Metadata.CONTENT_LENGTH, body.length());
      doc.addHint(Metadata.CONTENT_LENGTH, "type_string");
    }

    // if last-modified timestamp is missing or set with weird default then overwrite it with the created date,
    // bit of a hack to make downstream timestamp parsing cope better.
    String lastModificationDate = metadata.get(Metadata.LAST_MODIFIED);
    if (lastModificationDate == null || lastModificationDate.equals("0002-11-30T00:00:00Z")) {
      metadata.set(Metadata.LAST_MODIFIED, metadata.get(TikaCoreProperties.CREATED));
    }

    // Every remaining name becomes a field tagged with creator tika-parser and a type_string hint;
    // a name with two or more values also gets field_multi_valued. The resource name is left for
    // the check further down.
    for (String name : metadata.names()) {
      if (Metadata.RESOURCE_NAME_KEY.equals(name)) {
        continue; // skip
      }
      final String[] fieldValues = metadata.getValues(name);
      for (String value : fieldValues) {
        doc.addField(name, value, "creator", "tika-parser");
      }
      doc.addHint(name, "type_string");
      if (fieldValues.length > 1) {
        doc.addHint(name, "field_multi_valued");
      }
    }

    String containerName = metadata.get("container");
    if (containerName != null) {
      // container is written again with setField after the loop above has already added it.
      doc.setField("container", containerName, "creator", "tika-parser");
      doc.addHint("container", "type_string");
    }

    String resourceName = metadata.get(Metadata.RESOURCE_NAME_KEY);
    // Runs only when the metadata holds a resource name and the document has no such field yet.
    if (resourceName != null && !doc.hasField(Metadata.RESOURCE_NAME_KEY)) {
      doc.addField("absolute_resource_name", metadata.get("absolute_resource_name"));
      doc.addHint("absolute_resource_name", "type_string");
      doc.addField(Metadata.RESOURCE_NAME_KEY, resourceName, "creator", "tika-parser");
      doc.addHint(Metadata.RESOURCE_NAME_KEY, "type_string");
    }

    doc.setField("parsing", parseStatus, "creator", "tika-parser");
    doc.addHint("parsing", "type_string");

    doc.setField("parsing_time", parseTime, "creator", "tika-parser");
    doc.addHint("parsing_time", "type_long");

    doc.setId(null); // don't set an id at the parser level

    emitter.emitDocument(doc, pctx);
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    // Null until init has run.
    return mediaTypeList;
  }
}
