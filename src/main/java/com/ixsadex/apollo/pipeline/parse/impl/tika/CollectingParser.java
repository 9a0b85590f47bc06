/*
 * Runs a wrapped Tika parser over an incoming stream and turns each parsed resource into a
 * PipelineDocument, which it hands to the emitter together with its metadata, extracted text and
 * optional links. parse() prepares the ParseContext, wraps the stream and calls parseInternal. For
 * compound input, parse() either installs the plain wrapped parser, so nested content lands in the
 * same output, or an EmbeddedParserDecorator that intercepts each embedded resource. The decorator
 * parses resources exposed as open containers in place through parseInternal, and sends the others
 * back to the emitter as new streams with a copied ParserContext. The counters and flags (count,
 * currentDepth, unknownCount, hadError, hitMaxEmbeddedResources, isMainDiscarded) are plain
 * unsynchronized fields shared by the whole recursive call tree, and reset() clears only some of
 * them.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Charsets;
import com.ixsadex.apollo.common.models.Link;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.TikaParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;
import com.ixsadex.apollo.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TemporaryResources;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ParserDecorator;
import org.apache.tika.parser.html.HtmlMapper;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.sax.ToHTMLContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class CollectingParser implements Parser {

  private static final Logger LOG = LoggerFactory.getLogger(CollectingParser.class);

  static final String IMAGE_TYPE = "image";

  /**
   * parseInternal runs the top-level call at depth 1, so at most 19 levels of embedding below it
   * are parsed; a call that would reach depth 21 is dropped and counted in the
   * "skipped.nesting.limit" meter.
   */
  private static final int maxStackDepth = 20;
  /**
   * Upper bound for the initial capacity of the output and copy buffers: 10 * 1024 * 1024 =
   * 10485760 bytes. A declared Content-Length above it is clamped, and defaultBufferSize is used
   * when the length is absent or negative.
   */
  private static final int maxBufferSize = 10 * 1024 * 1024;
  private static final int defaultBufferSize = 1024;
  /**
   * Case-insensitive, dot-all pattern used by extractOtherLinks to find scheme-prefixed URIs,
   * "www"-prefixed hosts or host/path text in field values; it allows up to two levels of balanced
   * parentheses and will not end a match on whitespace, brackets or the listed punctuation.
   */
  private static final Pattern URI_MATCHER =
      Pattern.compile("(?s)(?i)\\b((?:[a-z][\\w-]+:(?:/{1,3}|[a-z0-9%])"
          + "|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|"
          + "\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*+\\))+(?:\\(([^\\s()<>]+"
          + "|(\\([^\\s()<>]+\\)))*+\\)|[^\\s`!()\\[\\]{};:\'\".,<>?«»“”‘’]))");

  private final Parser wrappedParser;
  private final Emitter collector;
  private final TikaParserStageConfig config;
  private final Metadata parentMeta;
  private final boolean images;
  private final boolean flatten;
  private final boolean addFailedDocs;
  private final boolean original;
  /**
   * Resolves nested parsing only to the undecorated wrapped parser and carries no mapper, so
   * XMLTagParser never sees the decorator or mapper set on the caller's context.
   */
  private final ParseContext plainContext = new ParseContext();
  private final ParserContext pctx;
  private final boolean extractHtmlLinks;
  private final boolean extractOtherLinks;
  private final Detector detector;
  private final MimeTypes mimeTypes;
  private final String id;
  /**
   * Set by skipImage when the top-level resource is an image and images are disabled; reset()
   * leaves it unchanged.
   */
  private boolean isMainDiscarded = false;
  private final MetricRegistry metricRegistry;

  /**
   * Set when a document fails or when emitting an embedded stream throws an IOException; cleared
   * by reset().
   */
  private boolean hadError = false;
  /**
   * Numbers resources that have neither a resourceName nor an embeddedRelationshipId, so they are
   * named "item1", "item2" and so on.
   */
  private int unknownCount = 0;

  /**
   * A value of -1 means no limit; otherwise parseDirectly compares it with count after each
   * embedded resource.
   */
  private int maxEmbeddedResources = -1;
  private boolean hitMaxEmbeddedResources = false;
  private int currentDepth = 0;
  /**
   * Number of documents emitted so far, including failed ones when addFailedDocs is on; reset()
   * does not clear it, and parseDirectly reads it for the embedded-resource limit.
   */
  private int count = 0;

  /**
   * Instantiates a new parser.
   */
  public CollectingParser(TikaParser tikaParser, Parser wrappedParser, Detector detector, MimeTypes mimeTypes, Emitter emitter, TikaParserStageConfig config,
                          ParserContext pctx, Metadata parentMeta, String id, boolean includeImages, boolean flattenCompound, boolean addOriginalContent,
                          boolean addFailedDocs, boolean extractHtmlLinks, boolean extractOtherLinks, MetricRegistry metricRegistry) {
    this.config = config;
    this.collector = emitter;
    this.wrappedParser = wrappedParser;
    this.detector = detector;
    this.mimeTypes = mimeTypes;
    this.pctx = pctx;
    this.parentMeta = parentMeta;
    this.id = id;
    this.images = includeImages;
    this.flatten = flattenCompound;
    this.original = addOriginalContent;
    this.addFailedDocs = addFailedDocs;
    this.metricRegistry = metricRegistry;
    // Registers the wrapped parser as the context parser, so any parser that looks up Parser.class
    // in plainContext gets the wrapped one.
    this.plainContext.set(Parser.class, wrappedParser);
    this.extractHtmlLinks = extractHtmlLinks;
    this.extractOtherLinks = extractOtherLinks;
  }

  /**
   * Returns an empty list if given list is null.
   */
  protected <T> List<T> orEmpty(List<T> list) {
    return list == null ? Collections.<T>emptyList() : list;
  }

  /**
   * Counts both successful and emitted failed documents since construction.
   */
  public int getCount() {
    return count;
  }

  @Override
  public Set<org.apache.tika.mime.MediaType> getSupportedTypes(ParseContext context) {
    return wrappedParser.getSupportedTypes(context);
  }

  /**
   * Parse.
   */
  public void parse(InputStream stream, ContentHandler ignore, Metadata metadata, ParseContext context)
      throws IOException, SAXException, TikaException {
    // Called with no container, so an unnamed top-level resource consumes the first generated
    // name, "item1".
    String name = getResourceName(metadata, null);
    // With flattening, embedded documents go through the wrapped parser into the same content
    // handler, and everything ends up in one document; otherwise the decorator intercepts each
    // embedded resource.
    if (flatten) {
      context.set(Parser.class, wrappedParser);
    } else {
      CollectingParser.EmbeddedParserDecorator decorator = new CollectingParser.EmbeddedParserDecorator(name, metadata, pctx, collector);
      context.set(Parser.class, decorator);
      // set context.EmbeddedDocumentExtractor if needed
      EmbeddedDocumentExtractor extractor = context.get(EmbeddedDocumentExtractor.class);
      if (extractor == null) {
        ParsingEmbeddedDocumentExtractor parsingExtractor = new ParsingEmbeddedDocumentExtractor(context);
        context.set(EmbeddedDocumentExtractor.class, parsingExtractor);
      }
    }
    // Set on every call; in XML mode parseInternalUnchecked replaces it with AllTagMapper for
    // non-XML types.
    context.set(HtmlMapper.class, ExtendedHtmlMapper.INSTANCE);
    // Turns on inline image extraction for PDFs, so embedded images surface as embedded resources;
    // skipImage would drop them anyway when images are off.
    if (images) {
      PDFParserConfig config = new PDFParserConfig();
      config.setExtractInlineImages(true);
      context.set(PDFParserConfig.class, config);
    }
    InputStream streamToClose = null;
    try {
      TikaInputStream tikaInputStream;
      // A null stream becomes an empty TikaInputStream, so parsing still runs and a document
      // carrying only metadata can be emitted.
      if (stream == null) {
        tikaInputStream = TikaInputStream.get(new byte[0]);
        streamToClose = tikaInputStream;
      } else {
        // Only streams created here are drained and closed in the finally block; a TikaInputStream
        // passed in by the caller stays open and is the caller's to close.
        if (stream instanceof TikaInputStream) {
          tikaInputStream = (TikaInputStream)stream;
        } else {
          tikaInputStream = TikaInputStream.get(stream);
          streamToClose = tikaInputStream;
        }
      }
      parseInternal(id, tikaInputStream, metadata, context, wrappedParser, 0, true);
    } finally {
      if (streamToClose != null) {
        IOUtils.drainInputStream(streamToClose);
        // A close failure whose message contains "stream closed" or "pipe closed", ignoring case,
        // is logged at debug level; any other IOException from close propagates out of parse.
        try {
          streamToClose.close();
        } catch (IOException e) {
          // Only failures caused by an already closed stream are ignored.
          if (!StringUtils.containsIgnoreCase(e.getMessage(), "stream closed") &&
              !StringUtils.containsIgnoreCase(e.getMessage(), "pipe closed")) {
            throw e;
          }
          LOG.debug("Could not drain remaining bytes from input stream because stream is already closed.", e);
        }
      }
    }
  }

  /**
   * Parse internal.
   */
  private void parseInternal(String location, InputStream stream, Metadata metadata, ParseContext context, Parser parser, int lastDoc, boolean isMain)
          throws IOException, TikaException {
    // The counter is raised before the check, so the early return must lower it too; otherwise
    // every later call would start one level deeper.
    currentDepth++;
    if (currentDepth > maxStackDepth) {
      metricRegistry.meter("skipped.nesting.limit").mark();
      LOG.warn("Avoiding parsing loop in " + location + ", nesting level: " + currentDepth);
      currentDepth--;
      return;
    }
    try {
      parseInternalUnchecked(location, stream, metadata, context, parser, lastDoc, isMain);
    } finally {
      // Restores the depth even when parsing throws, so sibling resources are measured from the
      // right level.
      currentDepth--;
    }
  }

  private void parseInternalUnchecked(String location, InputStream stream, Metadata metadata,
      ParseContext context, Parser parser, int lastDoc, boolean isMain) throws IOException, TikaException {
    String contentType = metadata.get(Metadata.CONTENT_TYPE);
    boolean noRawData = metadata.get("no_raw_data") != null;
    // The default type is written back into the metadata, so getContentHandler, skipImage and
    // addDocument all see a non-null Content-Type.
    if (contentType == null) {
      contentType = "application/octet-stream";
      metadata.set(Metadata.CONTENT_TYPE, contentType);
    }
    // Skip parsing, just submit the document
    if (noRawData) {
      TikaParsingHandler handler = getContentHandler(location, metadata, config, extractHtmlLinks);
      metadata.remove("no_raw_data");
      addDocument(handler, metadata, null, 0, isMain, 0L, "no_raw_data");
      return;
    }
    // Images are rejected before any bytes are read or copied, using the declared type;
    // addDocument checks again with the final type.
    if (skipImage(isMain, contentType)) {
      return;
    }
    String sizeString = metadata.get(Metadata.CONTENT_LENGTH);
    // Example: a Content-Length of "2048" gives a 2048-byte initial capacity for the
    // original-content copy.
    int bufferSize = getBufferSize(sizeString);
    List<InputStream> streamsToClose = new ArrayList(3);
    TikaInputStream tikaInputStream = null;
    ByteArrayOutputStream baos = null;
    byte[] cache = null;
    try {
      // Only wrappers created in this method go into streamsToClose; the stream handed in is not
      // closed here.
      if (stream instanceof TikaInputStream) {
        tikaInputStream = (TikaInputStream)stream;
      } else {
        tikaInputStream = TikaInputStream.get(stream);
        streamsToClose.add(tikaInputStream);
      }
      // The tee copies every byte the parser actually reads into baos. The open container is moved
      // onto the new TikaInputStream so parsers that rely on an already opened container still
      // find it. If the parser reads only part of the stream, the cache holds only that part.
      if (this.original) {
        baos = new ByteArrayOutputStream(bufferSize);
        TeeInputStream tee = new TeeInputStream(tikaInputStream, baos);
        Object container = tikaInputStream.getOpenContainer();
        tikaInputStream = TikaInputStream.get((InputStream)tee);
        tikaInputStream.setOpenContainer(container);
        streamsToClose.add(tikaInputStream);
      }

      TikaParsingHandler handler = getContentHandler(location, metadata, config, extractHtmlLinks);

      long started = System.currentTimeMillis();
      try {
        // Three modes are possible. With returnXml and keepOriginalStructure, XML or HTML bytes
        // are copied unparsed into the output, and other types only log a warning, leaving the
        // body empty. With returnXml alone, XML types go through XMLTagParser and everything else
        // is parsed with AllTagMapper. Otherwise the parser runs with the context as prepared by
        // parse().
        if ((config.isReturnXml()) && (config.isKeepOriginalStructure())) {
          if ((isXmlBasedContentType(contentType)) || (isHtmlBasedContentType(contentType))) {
            writeToOut(tikaInputStream, handler.getOutput());
          } else {
            LOG.warn("The input document must be XML or HTML when returning XML and keeping the original document structure.");
          }
        } else if (config.isReturnXml()) {
          if (isXmlBasedContentType(contentType)) {
            XMLTagParser xmlP = new XMLTagParser();
            xmlP.parse(tikaInputStream, handler, metadata, this.plainContext);
          } else {
            context.set(HtmlMapper.class, AllTagMapper.INSTANCE);
            parser.parse(tikaInputStream, handler, metadata, context);
          }
        } else {
          parser.parse(tikaInputStream, handler, metadata, context);
        }
      } catch (Exception | Error e) {
        // When the output write limit is reached, the flag is recorded on the metadata and the
        // method returns, so no document is emitted for this resource here.
        boolean wlr = this.isWriteLimitReached(e);
        if (wlr) {
          metadata.add(TikaConstants.WRITE_LIMIT_REACHED, "true");
          return;
        }
        // Non-Tika failures are wrapped with the resource location so the error names the resource
        // that broke.
        TikaException err = (e instanceof TikaException) ? (TikaException)e : new TikaException("exception parsing " + location, e);
        // Bytes copied before the failure are attached to the failed document.
        if (baos != null) {
          cache = baos.toByteArray();
        }
        addFailedDocument(location, metadata, cache, err, isMain);
        return;
      }
      long elapsedMillis = System.currentTimeMillis() - started;
      // hitMaxEmbeddedResources is instance state set by parseDirectly, so once the limit is hit
      // every document finished afterwards carries the flag until reset().
      if (this.hitMaxEmbeddedResources) {
        metadata.set(TikaConstants.EMBEDDED_RESOURCE_LIMIT_REACHED, "true");
      }
      if (baos != null) {
        cache = baos.toByteArray();
      }
      addDocument(handler, metadata, cache, lastDoc, isMain, elapsedMillis, "ok");

    } finally {
        // close intermediate streams, ignore any exceptions:
        for (InputStream is : streamsToClose) {
          try {
            is.close();
          } catch (Exception e) {
            LOG.warn("Error closing intermediate stream, ignoring: " + is, e);
          }
        }
    }

  }

  /**
   * Matches any type starting with "image", for example "image/png", and only when images are
   * disabled; every rejection marks the "skipped.image" meter.
   */
  private boolean skipImage(boolean isMain, String contentType) {
    if (contentType.startsWith("image") && !images) {
      metricRegistry.meter("skipped.image").mark();
      if (isMain) {
        isMainDiscarded = true;
      }
      return true;
    }
    return false;
  }

  public void setMaxEmbeddedResources(int max) {
    this.maxEmbeddedResources = max;
  }

  public boolean isMainDiscarded() {
    return isMainDiscarded;
  }

  public boolean hadError(){
    return hadError;
  }

  /**
   * Leaves count, isMainDiscarded and currentDepth untouched.
   */
  public void reset() {
    unknownCount = 0;
    hitMaxEmbeddedResources = false;
    hadError = false;
  }

  /**
   * Walks the cause chain and returns true when any message starts, at index 0, with the
   * write-limit text, so the limit is detected even when the parser wraps it in another exception.
   */
  private boolean isWriteLimitReached(Throwable t) {
    if (t.getMessage() != null &&
        t.getMessage().indexOf("Your document contained more than") == 0) {
      return true;
    } else if (t.getCause() != null) {
      return isWriteLimitReached(t.getCause());
    }
    return false;
  }

  /**
   * Single-valued names are copied with set and multi-valued ones value by value with add, so
   * every value survives and edits in addDocument do not touch the caller's metadata.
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
   * Name priority is resourceName, then embeddedRelationshipId, then a generated name. The
   * pre-increment makes the first generated name "item1", not "item0".
   */
  private String getResourceName(Metadata metadata, Metadata containerMetadata) {
    String objectName = "";
    if (metadata.get("resourceName") != null) {
      objectName = metadata.get("resourceName");
    } else if (metadata.get("embeddedRelationshipId") != null) {
      objectName = metadata.get("embeddedRelationshipId");
    } else {
      objectName = "item" + ++unknownCount;
    }
    if (containerMetadata != null) {
      String containerName = containerMetadata.get("resourceName");
      String[] parsers = containerMetadata.getValues("X-Parsed-By");
      String lastParser = null;
      if (parsers != null && parsers.length > 0) {
        lastParser = parsers[parsers.length -1];
      }
      // special handling for the case when a .gz file contains a resource
      // with the same name (we prefer to keep explicit name in the .gz
      // header instead of using the container file name).
      if (containerName != null && lastParser != null
          && lastParser.equals("org.apache.tika.parser.pkg.CompressorParser")
          && containerName.contains(objectName)) {
        // Example: a container "dir/report.gz" last parsed by CompressorParser holds a child named
        // "dir/report"; the container name contains it, so the child is named "report".
        String[] elements = objectName.split("/");
        if (elements.length > 0) {
          objectName = elements[elements.length -1];
        }
      }
    }
    return objectName;
  }

  /**
   * Embedded parser decorator.
   */
  private class EmbeddedParserDecorator extends ParserDecorator {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 207648200464263337L;

    /** The location. */
    private final String location;

    /** The container meta. */
    private final Metadata containerMeta;

    /** The parser context. */
    private final ParserContext parserContext;

    /** The emitter. */
    private final Emitter emitter;

    /// handles embedded documents
    private EmbeddedParserDecorator(String location, Metadata containerMeta, ParserContext pctx,
              Emitter emitter) {
      // Wraps the outer instance's wrappedParser, which getWrappedParser() later returns for
      // in-place parsing.
      super(wrappedParser);
      this.location = location;
      this.containerMeta = containerMeta;
      this.parserContext = pctx;
      this.emitter = emitter;
    }

    /* (non-Javadoc)
     * @see org.apache.tika.parser.ParserDecorator#parse(java.io.InputStream, org.xml.sax.ContentHandler, org.apache.tika.metadata.Metadata, org.apache.tika.parser.ParseContext)
     */
    @Override
    public void parse(InputStream stream, ContentHandler ignore, Metadata metadata, ParseContext context)
        throws IOException, SAXException, TikaException {
      // The name is resolved against the container metadata, so the compressor name rule in
      // getResourceName can apply.
      String childResourceName = getResourceName(metadata, containerMeta);
      // A TikaInputStream with an open container is parsed in place within this parse; any other
      // stream is handed to the emitter as a new stream with its own ParserContext.
      if (stream instanceof TikaInputStream && ((TikaInputStream)stream).getOpenContainer() != null) {
        parseDirectly(childResourceName, stream, metadata, context);
      } else {
        parseRecursively(childResourceName, stream, metadata);
      }
    }

    private void parseDirectly(String childResourceName, InputStream stream, Metadata metadata,
        ParseContext context) throws IOException, TikaException {
      // Locations chain through nesting. Example: a child "att.zip" inside location "mail.eml"
      // becomes "mail.eml#att.zip", and a file inside it becomes "mail.eml#att.zip#doc.txt".
      String objectLocation = location + "#" + childResourceName;
      metadata.set(TikaConstants.EMBEDDED_RESOURCE_PATH, objectLocation);
      int lastDoc = count;
      metadata.set("container", objectLocation);

      // The previous Parser.class entry is restored afterwards, so the next sibling resource is
      // decorated with this level's location instead of the child's.
      Parser preContextParser = context.get(Parser.class);
      context.set(Parser.class, new CollectingParser.EmbeddedParserDecorator(objectLocation, metadata, pctx, emitter));
      try {
        parseInternal(objectLocation, stream, metadata, context, this.getWrappedParser(), lastDoc, false);
      } finally {
        context.set(Parser.class, preContextParser);
      }

      // The check runs after the child has been parsed, so the resource that reaches the limit is
      // still emitted. Example: with a maximum of 5 and count at 5, the flag is set.
      if (maxEmbeddedResources > -1
          && count >= maxEmbeddedResources) {
        hitMaxEmbeddedResources = true;
        return;
      }
    }

    private void parseRecursively(String childResourceName, InputStream stream, Metadata metadata)
      throws IOException {
      // Closing TemporaryResources at the end of this block releases any temporary files behind
      // the TikaInputStream, so emitStream has to consume the stream before it returns.
      try (TemporaryResources temporaryResources = new TemporaryResources()){
        TikaInputStream tikaInputStream = TikaInputStream.get(stream, temporaryResources);
        // The child context gets its own resource name, records the parent's name as
        // "container_resource_name", goes one level deeper and receives every metadata field
        // except resourceName as a list value.
        ParserContext childContext = DefaultParserContext.copyOf(parserContext);
        childContext.setResourceName(childResourceName);
        childContext.add("container_resource_name", parserContext.getResourceName());
        childContext.incrementDepth();
        for (String name : metadata.names()) {
          if (!"resourceName".equals(name)) {
            String[] fieldValues = metadata.getValues(name);
            childContext.put(name, Arrays.asList((Object[]) fieldValues));
          }
        }
        try {
          emitter.emitStream(tikaInputStream, childContext);
        } catch (IOException ioe) {
          hadError = true;
          ParserUtils.handleError(config.getErrorHandling(), childContext, emitter, metricRegistry, ioe);
        }
      }
    }
  }

  /**
   * Every metadata value is copied as a string field and hinted as multi-valued, along with any
   * partial content, the location and a "failed: ..." parse message. The document is emitted and
   * counted only when addFailedDocs is on, but hadError and the error handling apply either way.
   */
  private void addFailedDocument(String location, Metadata metadata, byte[] cache, Exception err, boolean isMain)
      throws IOException {
    PipelineDocument doc = new PipelineDocument();
    for (String m : metadata.names()) {
      String[] vals = metadata.getValues(m);
      for (String v : vals) {
        doc.addField(m, v);
      }
      doc.addHints(m, new String[] {"type_string", "field_multi_valued"});
    }
    if (cache != null && cache.length > 0) {
      doc.setContent(cache);
    }
    doc.setField("tikaHandlerLocation", location);
    doc.setHints("tikaHandlerLocation", new String[] {"type_string"});
    doc.addField("parsing", "failed: (invalid/unrecognized format?) " + err.getMessage(), new String[] {"creator", "tika-parser"});
    doc.addHint("parsing", "type_string");
    LOG.debug("Error: ", err);
    if (addFailedDocs) {
      collector.emitDocument(doc, pctx);
      count++;
    }
    hadError = true;
    ParserUtils.handleError(config.getErrorHandling(), pctx, collector, metricRegistry, toIOException(err));
  }

  /**
   * IOExceptions pass through unchanged; anything else is wrapped, keeping its message and cause.
   */
  private IOException toIOException(Exception err) {
    if (err instanceof IOException) {
      return (IOException)err;
    } else {
      return new IOException("Error parsing: " + err.getMessage(), err);
    }
  }


  /**
   * Adds the document.
   */
  private void addDocument(TikaParsingHandler handler, Metadata metadata, byte[] cache, int lastDoc, boolean isMainDoc, long parseTime, String parseStatus) {
    PipelineDocument doc = new PipelineDocument();

    String contentType = metadata.get(Metadata.CONTENT_TYPE);
    if (contentType == null) {
      contentType = "application/octet-stream";
    }

    // Need to remove other entries so they get replaced and not added to
    metadata = deepCopy(metadata);

    String mime = null;
    // Metadata.get returns the first Content-Type value, and the first differing value replaces
    // it. Example: values ["application/octet-stream", "application/pdf"] give "application/pdf".
    String[] mimes = metadata.getValues(Metadata.CONTENT_TYPE);
    metadata.remove(Metadata.CONTENT_TYPE);
    if (mimes != null && mimes.length > 0) {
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

    // The second image check uses the final type, which catches images whose declared type was
    // something else.
    if (skipImage(isMainDoc, mime)) {
      return;
    }
    // Using set leaves exactly one Content-Type value in the copied metadata.
    metadata.set(Metadata.CONTENT_TYPE, mime);
    MediaType.parse(mime);

    // The handler wrote UTF-8, so the bytes are decoded the same way; empty output produces no
    // body field.
    byte[] charData = handler.getOutput().toByteArray();
    String body = null;
    if (charData.length > 0) {
      try {
        body = new String(charData, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        body = new String(charData, Charsets.UTF_8);
      }
      LOG.trace("---\nExtracted content body length: {} extracted content body: <<{}>>", body.length(), body);
    }

    if (body != null) {
      doc.setField("body", body);
    }

    String length = metadata.get(Metadata.CONTENT_LENGTH);
    // The fallback length is the body's character count, not the source byte size.
    if (length == null && body != null) {
      doc.addField(Metadata.CONTENT_LENGTH, body.length());
      doc.addHint(Metadata.CONTENT_LENGTH, "type_string");
    }

    String lastModificationDate = metadata.get(Metadata.LAST_MODIFIED);
    // A missing modification date, or one equal to the fixed sentinel compared here, is replaced
    // with the creation date.
    if (lastModificationDate == null || lastModificationDate.equals("0002-11-30T00:00:00Z")) {
      metadata.set(Metadata.LAST_MODIFIED, metadata.get(TikaCoreProperties.CREATED));
    }

    // Add all metadata fields to document
    for (String name : metadata.names()) {
      // resourceName is excluded here and added further down together with absolute_resource_name.
      // Every other value is tagged with the creator, hinted as a string and marked multi-valued
      // when it has more than one value.
      if (!"resourceName".equals(name)) {
        String[] fieldValues = metadata.getValues(name);
        for (String value : fieldValues) {
          doc.addField(name, value, new String[] {"creator", "tika-parser"});
        }
        doc.addHint(name, "type_string");
        if (fieldValues.length > 1) {
          doc.addHint(name, "field_multi_valued");
        }
      }
    }

    //get all metadata from parent, if any
    for (String name : parentMeta.names()) {
      if (!doc.hasField(name)) {
        for (String v : parentMeta.getValues(name)) {
          doc.addField(name, v, new String[] {"creator", "tika-parser"});
        }
        doc.addHints(name, new String[] {"type_string"});
        if (parentMeta.getValues(name).length > 1) {
          doc.addHint(name, "field_multi_valued");
        }
      }
    }

    doc.setField("tikaHandlerLocation", handler.getLocation());
    doc.setHints("tikaHandlerLocation", new String[] {"type_string"});

    // Now, after adding metadata, convert body to links (if doing built-in
    // Tika link extraction)
    Set<String> knownLinks = new HashSet<>();
    boolean addTargetUris = false;
    boolean addTitles = false;
    boolean addTypes = false;
    boolean addAnchors = false;
    boolean addParams = false;
    List<Link> links = null;
    if (handler.getLinkHandler() != null) {
      links = handler.getLinkHandler().getLinks();
      for (Link lnk : links) {
        if (lnk.targetUri != null && !lnk.targetUri.isEmpty()) {
          knownLinks.add(lnk.targetUri);
          addTargetUris = true;
        }
        if (lnk.title != null && !lnk.title.isEmpty()) {
          addTitles = true;
        }
        if (lnk.type != null && !lnk.type.isEmpty()) {
          addTypes = true;
        }
        if (lnk.anchor != null && !lnk.anchor.isEmpty()) {
          addAnchors = true;
        }
        // Assumes params is never null; a null would throw here.
        if (!lnk.params.isEmpty()) {
          addParams = true;
        }
      }
    }

    if (links != null) {
      for (Link lnk : links) {
        if (addTargetUris) {
          doc.addField("body.links.targetUri", (lnk.targetUri !=null ? lnk.targetUri : ""));
        }
        if (addTitles) {
          doc.addField("body.links.title", (lnk.title != null ? lnk.title : ""));
        }
        if (addTypes) {
          doc.addField("body.links.type", (lnk.type !=null ? lnk.type : ""));
        }
        if (addAnchors) {
          doc.addField("body.links.anchor", (lnk.anchor != null ? lnk.anchor : ""));
        }
        if (addParams) {
          doc.addField("body.links.params", lnk.params);
        }
      }
      // The hints are added whenever a link handler exists, even when it found no links.
      doc.addHints("body.links.targetUri", new String[]{"type_string", "field_multi_valued"});
      doc.addHints("body.links.title", new String[]{"type_string", "field_multi_valued"});
      doc.addHints("body.links.type", new String[]{"type_string", "field_multi_valued"});
      doc.addHints("body.links.anchor", new String[]{"type_string", "field_multi_valued"});
      doc.addHints("body.links.params", new String[]{"type_string", "field_multi_valued"});
    }

    // knownLinks already holds the HTML link targets, so the free-text scan does not record them
    // again.
    if (extractOtherLinks) {
      extractOtherLinks(doc, knownLinks);
    }

    // Only parseDirectly sets "container", so only documents for embedded resources parsed in
    // place carry this field.
    String containerName = metadata.get("container");
    if (containerName != null) {
      doc.setField("container", containerName, new String[] {"creator", "tika-parser"});
      doc.addHint("container", "type_string");
    }

    // If there is no resourceName field yet, add it together with
    // absolute_resource_name
    String resourceName = metadata.get("resourceName");
    // resourceName and absolute_resource_name are added together, and only when neither the
    // metadata loop nor the parent fill added resourceName.
    if (resourceName != null && !doc.hasField("resourceName")) {
      doc.addField("absolute_resource_name", metadata.get("absolute_resource_name"));
      doc.addHint("absolute_resource_name", "type_string");
      doc.addField("resourceName", resourceName, new String[] {"creator", "tika-parser"});
      doc.addHint("resourceName", "type_string");
    }

    // The original bytes are attached only when copying was enabled and a cache was captured.
    if (original && cache != null) {
      doc.setContent(cache);
    }

    doc.setField("parsing", parseStatus, new String[] {"creator", "tika-parser"});
    doc.addHint("parsing", "type_string");
    doc.setField("parsing_time", parseTime, new String[] {"creator", "tika-parser"});
    doc.addHint("parsing_time", "type_long");
    doc.setId(null);
    collector.emitDocument(doc, pctx);
    // parseDirectly compares this counter with maxEmbeddedResources.
    count++;
  }

  /**
   * Gets the content handler.
   */
  private TikaParsingHandler getContentHandler(String mainUrl, Metadata metadata, TikaParserStageConfig config, boolean extractHtmlLinks)
      throws TikaException {

    // Three handlers are possible. With returnXml, types that are exactly "text/html" or
    // "application/html" get HTML output and all other types get XML with processing instructions;
    // otherwise plain body text is written. The handler writes into the same buffer that
    // TikaParsingHandler exposes, so addDocument reads the result from handler.getOutput().
    ContentHandler contentHandler;
    String sizeString = metadata.get(Metadata.CONTENT_LENGTH);
    int bufferSize = getBufferSize(sizeString);

    String contentType = metadata.get(Metadata.CONTENT_TYPE);
    if (contentType == null) {
      contentType = "application/octet-stream";
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
    try {
      // The comparison is exact, so "text/html; charset=UTF-8" gets the XML handler.
      if (config.isReturnXml() && (contentType.equals("application/html") || contentType.equals("text/html"))) {
        contentHandler = new ToHTMLContentHandler(out, "UTF-8");
      } else  if (config.isReturnXml()) {
        contentHandler = new ToXmlPIContentHandler(out, "UTF-8");
      } else {
        contentHandler = new TikaBodyContentHandler(out, "UTF-8");
      }
    } catch (UnsupportedEncodingException uoe) {
      throw new TikaException("should not happen", uoe);
    }

    //tika link code
    TikaLinkContentHandler linksHandler = null;
    // The link handler is created only when HTML link extraction is on, with the document location
    // as its base, and is later read back in addDocument.
    if (extractHtmlLinks) {
      linksHandler = new TikaLinkContentHandler(mainUrl, true);
    }

    return new TikaParsingHandler(mainUrl, out, contentHandler, linksHandler);
  }

  /**
   * Examples: null or "" gives 1024, "2048" gives 2048, "abc" keeps 1024 because parsing fails,
   * "-5" gives 1024, "50000000" is clamped to 10485760, and "0" gives 0.
   */
  private int getBufferSize(String sizeString) {
    int bufferSize = defaultBufferSize;
    if (sizeString != null && !sizeString.isEmpty()) {
      try {
        bufferSize = Integer.parseInt(sizeString);
      } catch (Exception e) {
        // ignore.
      }
      if (bufferSize < 0) {
        bufferSize = defaultBufferSize;
      } else if (bufferSize > maxBufferSize){
        bufferSize = maxBufferSize;
      }
    }
    return bufferSize;
  }

  /**
   * matches() requires the whole string: "text/xml" and "application/atom+xml" match, while
   * "application/xml; charset=UTF-8" does not.
   */
  private static final boolean isXmlBasedContentType(String contentType) {
    boolean result = false;
    if ((contentType != null) && (contentType.matches("text/(\\w+\\+)?xml") || contentType.matches("application/(\\w+\\+)?xml"))) {
      result = true;
    }
    return result;
  }

  /**
   * Same whole-string rule as the XML check: "application/xhtml+html" matches,
   * "text/html;charset=UTF-8" does not.
   */
  private static final boolean isHtmlBasedContentType(String contentType) {
    boolean result = false;
    if ((contentType != null) && (contentType.matches("text/(\\w+\\+)?html") || contentType.matches("application/(\\w+\\+)?html"))) {
      result = true;
    }
    return result;
  }

  /**
   * Copies bytes until read returns zero or less. Any failure is rethrown as a RuntimeException,
   * which parseInternalUnchecked's catch turns into a failed document.
   */
  private void writeToOut(InputStream stream, ByteArrayOutputStream out) {
    int bytesRead = 0;
    byte[] buffer = new byte[1024];
    try {
      while ((bytesRead = stream.read(buffer, 0, buffer.length)) > 0) {
        out.write(buffer, 0, bytesRead);
      }
      out.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The field names are copied and sorted first, so the scan order is fixed and new ".links"
   * fields added during the loop are not scanned.
   */
  private final void extractOtherLinks(com.ixsadex.apollo.common.pipeline.PipelineDocument doc, Set<String> knownLinks) {
    Set<String> fieldNames = new TreeSet(doc.getFieldNames());
    for (String field : fieldNames) {
      // Fields produced by HTML link extraction are skipped; their targets are already in
      // knownLinks.
      if (field.startsWith("body.links")) {
        continue;
      }
      List<Object> values = doc.getFieldValues(field);
      if (values.isEmpty()) {
        continue;
      }
      int otherLinks = 0;
      for (Object o : values) {
        // Only text values are scanned; numbers and other objects are ignored.
        if (!(o instanceof CharSequence)) {
          continue;
        }
        Matcher matcher = URI_MATCHER.matcher((CharSequence)o);
        while (matcher.find()) {
          String link = matcher.group();
          if (link.trim().isEmpty()) {
            continue;
          }
          // Deduplication spans all fields, so a URI found in both "body" and "title" is recorded
          // only under "body", which comes first in sorted order.
          if (knownLinks.contains(link)) {
            continue;
          }
          knownLinks.add(link);
          doc.addField(field + ".links.targetUri", link);
          doc.addField(field + ".links.type", "other");
          otherLinks++;
        }
      }
      // Hints are added only for fields that yielded links, and the multi-valued hint only when
      // one field yielded more than one.
      if (otherLinks > 0) {
        doc.addHint(field + ".links.targetUri", "type_string");
        doc.addHint(field + ".links.type", "type_string");
        if (otherLinks > 1) {
          doc.addHint(field + ".links.targetUri", "field_multi_valued");
          doc.addHint(field + ".links.type", "field_multi_valued");
        }
      }
    }
  }

}
