/*
 * Parses a document in-process with a configurable tika auto-detect parser and lets a
 * CollectingParser emit the resulting documents. init builds that parser from the stage's zip bomb
 * limits and, on the first call in the class, fills a static list of supported types together with
 * their registry aliases. isParseable and getDefaultMediaTypes rely on init having run.
 * isParseable fills in a missing charset and content type on the context, then applies the
 * exclusions, the image switch and the supported set. parse converts the context to tika Metadata,
 * runs the CollectingParser, and reports both thrown failures and a run that produced nothing
 * through ParserUtils.handleError.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserContextLoggingUtility;
import com.ixsadex.apollo.pipeline.parse.api.TikaParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

@ParserDiscoveryAnnotation(type = "tika")
public class TikaParser implements Parser<TikaParserStageConfig> {

  private static final Logger log = LoggerFactory.getLogger(TikaParser.class);

  private final Detector detector;
  /**
   * Rebuilt on each init from that call's zip bomb limits, unlike the static type list.
   */
  private ConfigurableAutoDetectParser defaultParser;
  private final MimeTypes mimeTypes;
  private List<String> mediaTypeList;
  private Set<String> mediaTypeSet;
  protected final ContentHandler dummy;

  private final MetricRegistry metricRegistry;

  /**
   * Filled only by the first init of any instance, so it reflects the parser built from the first
   * config.
   */
  private static List<String> allMediaTypesSingleton;

  /**
   * Constructs a new TikaParser that will report metrics to the specified
   * metricRegistry.
   */
  @Inject
  public TikaParser(MetricRegistry metricRegistry) {
    this.detector = new DefaultDetector();
    this.mimeTypes = MimeTypes.getDefaultMimeTypes();
    this.dummy = new DefaultHandler();
    this.metricRegistry = metricRegistry;
  }

  @Override
  public void init(TikaParserStageConfig parserConfig) {
    defaultParser = new ConfigurableAutoDetectParser(detector, parserConfig.getZipBombCompressionRatio(), parserConfig.getZipBombMaxDepth(), parserConfig.getZipBombMaxPackageEntryDepth());

    if (allMediaTypesSingleton == null) {
      Set<MediaType> allMediaTypes = new LinkedHashSet<>(); // preserve order for easier debugging
      for (MediaType canonicalType : defaultParser.getSupportedTypes(new ParseContext())) {
        allMediaTypes.add(canonicalType);
        SortedSet<MediaType> aliases;
        // synchronize access to the shared media type registry
        synchronized (mimeTypes) {
          aliases = mimeTypes.getMediaTypeRegistry().getAliases(canonicalType);
        }
        allMediaTypes.addAll(aliases);
      }
      allMediaTypesSingleton = allMediaTypes.stream().map(MediaType::toString).collect(Collectors.toList());
    }

    // Each instance wraps the shared list; the set copy gives fast lookups in isParseable.
    mediaTypeList = Collections.unmodifiableList(allMediaTypesSingleton);
    mediaTypeSet = new LinkedHashSet<>(mediaTypeList);
  }

  @Override
  public boolean isParseable(byte[] peek, ParserContext context, TikaParserStageConfig parserConfig) {

    // Set charset
    if (!context.getCharset().isPresent()) {
      // Writes the detected charset onto the context, where it stays even if this method returns
      // false.
      context.setCharset(ParserUtils.detectCharset(peek, context));
    }

    // Set content-type
    final MediaType mt;
    if (!context.getContentType().isPresent()) {
      mt = ParserUtils.detectMediaType(peek, context);
    } else {
      // A declared content type wins over detection from the peeked bytes.
      mt = MediaType.parse(context.getContentType().get());
    }
    if (mt == null) {
      return false; // can't parse when content-type is unknown
    }

    final List<String> excludeTypes = parserConfig.getExcludeContentTypes();
    if (!excludeTypes.isEmpty()) {
      if (ignoreContentType(excludeTypes, mt)) {
        return false;
      }
    }
    // reject image content-types unless image parsing is enabled
    if (!parserConfig.isIncludeImages() && "image".equalsIgnoreCase(mt.getType())) {
      return false;
    }
    // The base type drops parameters; for example, application/pdf; version=1.4 becomes
    // application/pdf.
    return mediaTypeSet.contains(mt.getBaseType().toString());
  }

  private boolean ignoreContentType(List<String> excludedTypes, MediaType mt) {
    // A malformed excluded string makes valueOf throw out of isParseable.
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
  public boolean parse(InputStream inputStream, ParserContext context, TikaParserStageConfig parserConfig, Emitter emitter) throws IOException {
    Metadata metadata = getMetadata(context);
    final String absoluteResourceName = context.getAbsoluteResourceName();
    String resourceName = context.getResourceName();
    if (resourceName == null) {
      // The empty name keeps the value handed to CollectingParser non-null.
      resourceName = "";
    }

    ParseContext tikaParseContext = getParseContext(parserConfig);
    boolean extractHtmlLinks = parserConfig.isExtractHtmlLinks();
    boolean extractOtherLinks = parserConfig.isExtractOtherLinks();
    // A new collector is built for each call and given this parser, the emitter, the context, the
    // Metadata and every switch from the config; its counters are read after parsing.
    CollectingParser parser = new CollectingParser(this, defaultParser, detector, mimeTypes, emitter, parserConfig,
            context, metadata, resourceName, parserConfig.isIncludeImages(), parserConfig.isFlattenCompound(),
            parserConfig.isAddOriginalContent(), parserConfig.isAddFailedDocs(), extractHtmlLinks, extractOtherLinks, metricRegistry);
    // Registering the collector under tika's Parser key makes tika hand embedded documents to it
    // as well as the outer one.
    tikaParseContext.set(org.apache.tika.parser.Parser.class, parser);

    if (inputStream.available() <= 0) {
      // Added before parsing, so the flag reaches the collector through the Metadata.
      metadata.add("no_raw_data", "true");
    }

    IOException err = null;
    try {
      parser.parse(inputStream, dummy, metadata, tikaParseContext);
    } catch (Exception e) {
      // Exceptions and Errors are both wrapped in IOException, so handleError gets a single type.
      err = new IOException(e);
    } catch (Error er) {
      err = new IOException(er);
    }
    if (err != null) {
      log.debug("Error while parsing " + absoluteResourceName + ":", err);
      ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, err);
    }

    // A run with a zero count, no discarded main document and no error flag is reported as a
    // failure with this message.
    if (parser.getCount() == 0 && !parser.isMainDiscarded() && !parser.hadError()) {
      final String msg = "parsing failed: No documents produced (invalid/unrecognized format?)";
      ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, new IOException(msg));
    }

    ParserContextLoggingUtility.logParserHistoryAnyType(context, "application/xml", TikaParser.class, parserConfig);

    // Returns true after errors too; failures are passed to handleError instead.
    return true;
  }

  private ParseContext getParseContext(TikaParserStageConfig parserConfig) {
    ParseContext tikaParseContext = new ParseContext();
    // The config is stored under its class key so anything holding this ParseContext can read it
    // back.
    tikaParseContext.set(TikaParserStageConfig.class, parserConfig);
    return tikaParseContext;
  }

  /**
   * Maps context keys to tika names the same way as TikaForkParser.getMetadata: four keys are
   * renamed, field_ keys, id-field and content_type are dropped, and each value is added with
   * toString.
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

    if (context.getResourceName() != null) {
      // set replaces the values copied in the loop, leaving one resource name and one
      // absolute_resource_name.
      metadata.set(Metadata.RESOURCE_NAME_KEY, context.getResourceName());
      metadata.set("absolute_resource_name", context.getAbsoluteResourceName());
    }

    Optional<String> contentType = context.getContentType();
    // TODO: Do in context state constructor?
    if (contentType.isPresent()) {
      metadata.set(Metadata.CONTENT_TYPE, contentType.get());
    }

    return metadata;
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    // Null until init has run.
    return mediaTypeList;
  }
}
