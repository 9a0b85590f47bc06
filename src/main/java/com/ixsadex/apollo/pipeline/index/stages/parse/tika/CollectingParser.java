/*
 * Parses a resource with a wrapped Tika parser and turns it into PipelineDocuments sent to a
 * collector. Unless flattening, each embedded resource becomes its own document. parse prepares
 * the ParseContext (embedded-resource decorator, HTML mapper, PDF inline images), detects the
 * content type and calls parseInternal. parseInternal enforces a nesting limit and delegates to
 * parseInternalUnchecked, which filters by type, optionally tees raw bytes, runs the parser and
 * hands the result to addDocument or addFailedDocument. Tika calls EmbeddedParserDecorator for
 * each embedded resource, which re-enters parseInternal on this same instance. Because of that,
 * count, currentDepth, unknownCount and the limit flags are shared across the whole recursion.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse.tika;

import com.google.common.base.Charsets;
import com.ixsadex.apollo.common.models.Link;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.common.pipeline.PipelineHints;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.DocumentsEvent;
import com.ixsadex.apollo.pipeline.LinksEvent;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.stages.parse.TikaParsingStage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeType;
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

/**
 * Implements Tika's Parser so that Tika can call it directly and, through the decorator installed
 * in the context, for every embedded resource.
 */
public class CollectingParser implements Parser {
  
  private static final Logger LOG = LoggerFactory.getLogger(CollectingParser.class);
  
  /**
   * Limit for currentDepth; a resource reached at depth 21 is skipped without producing a
   * document.
   */
  private final static int maxStackDepth = 20;
  /**
   * Upper bound on the initial capacity taken from Content-Length: 10 * 1024 * 1024 = 10485760
   * bytes. It only sizes the buffer, and the buffer can still grow past it.
   */
  private final static int maxBufferSize = 10 * 1024 * 1024;
  /**
   * Initial buffer capacity when Content-Length is absent, unparsable or negative; also the chunk
   * size used by writeToOut.
   */
  private final static int defaultBufferSize = 1024;
  
  /**
   * Constant true, so parse always runs detection and overwrites any content type the caller
   * supplied.
   */
  private static final boolean alwaysDetectMimeType = true;
  
  /**
   * Used by extractOtherLinks to find URLs in text field values, case-insensitively. It accepts
   * scheme-prefixed text, www-prefixed hosts and host/path forms, allows balanced parentheses and
   * refuses to end on common trailing punctuation or quotes.
   */
  private final static Pattern URI_MATCHER = Pattern.compile(
          "(?s)(?i)\\b((?:[a-z][\\w-]+:" +
                  "(?:/{1,3}|[a-z0-9%])|www\\d{0,3}[.]|" +
                  "[a-z0-9.\\-]+[.][a-z]{2,4}/)" +
                  "(?:[^\\s()<>]+|\\(([^\\s()<>]+|" +
                  "(\\([^\\s()<>]+\\)))*+\\))+(?:" +
                  "\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*+\\)" +
                  "|[^\\s`!()\\[\\]{};:\'\".,<>?\u00ab\u00bb\u201c\u201d\u2018\u2019]))");
  
  /**
   * Wrapped parser
   */
  private final Parser wrappedParser;
  
  /**
   * Receives every finished document; each send is followed by count++.
   */
  private final StageOutput<PipelineDocument> collector;
  
  /**
   * Added only to the top-level document, by inheritFromParent.
   */
  private final List<Command> parentCommands;
  /**
   * Fields prepended or added to every produced document by inheritFromParent; entries named
   * _raw_content_ and empty lists are skipped.
   */
  private final Map<String,List<PipelineField>> parentFields;
  private final TikaParsingConfig config;
  /**
   * Its names are copied into a document only where the document has no field of that name yet.
   */
  private final Metadata parentMeta;
  private final String parentUrl;
  private final boolean images;
  private final boolean flatten;
  private final boolean addFailedDocs;
  private final boolean original;
  /**
   * Holds only the wrapped parser; the XML tag parser uses it so it does not see the decorator or
   * HTML mapper placed in the caller's context.
   */
  private final ParseContext plainContext = new ParseContext();
  private final StageCallback<PipelineDocument> callback;
  private final Context pctx;
  private final boolean extractHtmlLinks;
  private final boolean extractOtherLinks;
  private final TikaParsingStage stage;
  private final Detector detector;
  private final MimeTypes mimeTypes;
  
  /**
   * Set when the top-level resource is dropped by a type filter or image rule, letting the caller
   * tell that no main document was sent.
   */
  private boolean isMainDiscarded = false;

  private final List<String> includeTypes;
  private final List<String> excludeTypes;
  
  /**
   * Numbers resources that carry no name, giving item1, item2 and so on; cleared only by reset.
   */
  private int unknownCount = 0;
  
  /**
   * -1 means no limit. Otherwise it is compared against count, which includes every document
   * already sent, failed ones included.
   */
  private int maxEmbeddedResources = -1;
  private boolean hitMaxEmbeddedResources = false;
  
  /**
   * Current nesting depth of embedded document parsing
   */
  private int currentDepth = 0;
  
  /**
   * Number of documents sent to the collector so far; not cleared by reset.
   */
  private int count = 0;

  /**
   * includeContentTypes and excludeContentTypes must not be null, because ignoreContentType calls
   * isEmpty on them.
   */
  public CollectingParser(TikaParsingStage stage, Parser wrappedParser, Detector detector, MimeTypes mimeTypes, StageOutput<PipelineDocument> collector, TikaParsingConfig config,
          StageCallback<PipelineDocument> callback, final Context pctx, List<Command> parentCommands, Map<String,List<PipelineField>> parentFields, Metadata parentMeta, String parentUrl, boolean images, boolean flatten, boolean original, boolean addFailedDocs, boolean extractHtmlLinks, boolean extractOtherLinks, List<String> includeContentTypes, List<String> excludeContentTypes) {
    this.config = config;
    this.collector = collector;
    this.wrappedParser = wrappedParser;
    this.detector = detector;
    this.mimeTypes = mimeTypes;
    this.pctx = pctx;
    this.callback = callback;
    this.parentUrl = parentUrl;
    this.parentCommands = parentCommands;
    this.parentFields = parentFields;
    this.parentMeta = parentMeta;
    this.images = images;
    this.flatten = flatten;
    this.original = original;
    this.addFailedDocs = addFailedDocs;
    this.stage = stage;
    plainContext.set(Parser.class, wrappedParser);
    this.extractHtmlLinks = extractHtmlLinks;
    this.extractOtherLinks = extractOtherLinks;
    this.includeTypes = includeContentTypes;
    this.excludeTypes = excludeContentTypes;
  }
  
  public int getCount() {
    return count;
  }

  @Override
  public Set<MediaType> getSupportedTypes(ParseContext context) {
    return wrappedParser.getSupportedTypes(context);
  }

  
  /**
   * The supplied ContentHandler is ignored. Output goes into a handler built per resource by
   * getContentHandler, and the results go to the collector.
   */
  @Override
  public void parse(InputStream stream, ContentHandler ignore, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {

    // When metadata has no name, this consumes one unknownCount value, so the top-level resource
    // becomes item1.
    String name = getResourceName(metadata, null);
    
    // With flatten, the context parser is the plain wrapped parser, so embedded resources never
    // reach the decorator and no separate documents are made for them.
    if (flatten) {
      context.set(Parser.class, wrappedParser);
    } else {
      EmbeddedParserDecorator decorator = new EmbeddedParserDecorator(name, metadata);
      context.set(Parser.class, decorator);

      // A default extractor is installed only when the caller supplied none, so that embedded
      // resources are handed to the decorator set above.
      EmbeddedDocumentExtractor extractor = context.get(EmbeddedDocumentExtractor.class);
      if (extractor == null) {
        ParsingEmbeddedDocumentExtractor defaultExtractor = new ParsingEmbeddedDocumentExtractor(context);
        context.set(EmbeddedDocumentExtractor.class, defaultExtractor);
      }
    }

    context.set(HtmlMapper.class, ExtendedHtmlMapper.INSTANCE); // evaluate link targets

    // Inline PDF images then come back as embedded resources, which reach the decorator and pass
    // the image check in parseInternalUnchecked.
    if (images) {
      PDFParserConfig config = new PDFParserConfig();
      config.setExtractInlineImages(true);
      context.set(PDFParserConfig.class, config);
    }
    
    // Only a TikaInputStream created here is closed in finally; a stream the caller passed in is
    // left open.
    final TikaInputStream tikaInputStream;
    InputStream streamToClose = null;
    
    try {
      if (stream instanceof TikaInputStream) {
        tikaInputStream = (TikaInputStream) stream;
      } else {
        tikaInputStream = TikaInputStream.get(stream);
        streamToClose = tikaInputStream;
      }
      if (alwaysDetectMimeType) {
        // Builds type/subtype without parameters, then uses the registry's canonical name when
        // known. For example, a detected text/html with a charset parameter is stored as
        // text/html.
        MediaType type = detector.detect(tikaInputStream, metadata);
        if (type != null) {
          String contentType = type.getType() + "/" + type.getSubtype();
          MimeType mimetype = mimeTypes.forName(contentType);
          if (mimetype != null) {
            contentType = mimetype.getName();
          }
          metadata.set(Metadata.CONTENT_TYPE, contentType);
        }
      }
      // Starts at depth 0 with isMain true, so this resource is the one that may set
      // isMainDiscarded or rethrow on failure.
      parseInternal(parentUrl, tikaInputStream, metadata, context, wrappedParser, 0, true);
    } finally {
      if (streamToClose != null) {
        streamToClose.close();
      }
    }
    
    
  }
  
  /**
   * Increments the shared depth before any work and decrements it in finally, so the count matches
   * the current chain of nested resources. Example: the top-level resource is depth 1, and a file
   * inside a zip inside it is depth 3.
   */
  private void parseInternal(final String location, InputStream stream, Metadata metadata, ParseContext context, Parser parser, int lastDoc, boolean isMain) throws IOException, TikaException {
    currentDepth++;
    if (currentDepth > maxStackDepth) {
      stage.getMetricRegistry().meter("skipped.nesting.limit").mark();
      LOG.warn("Avoiding parsing loop in " + location +", nesting level: " + currentDepth);
      currentDepth--;
      return;
    }
    try {
      parseInternalUnchecked(location, stream, metadata, context, parser, lastDoc, isMain);
    } finally {
      currentDepth--;
    }
  }
  
  /**
   * Lowercases only the list entry, not the content type, and an empty content type never matches.
   * Example: entry "Image" becomes "image" and matches "image/png"; entry "text/plain" also
   * matches "text/plain; charset=UTF-8".
   */
  private boolean prefixListSearch(final List<String> types, final String prefix) {
    for (final String type : types) {    
      // prefix.startsWith(type.toLowerCase(Locale.ENGLISH)) is by far more safe than prefix.startsWith(type.toLowerCase(Locale.ENGLISH) + "/")
      // the type may for example be an exact content-type:
      // type: xyz.type
      // filename: xyz.type.txt 
      if (!prefix.isEmpty() && prefix.startsWith(type.toLowerCase(Locale.ENGLISH))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The include list is checked first, then the exclude list. Example: include ["text"] and type
   * application/pdf gives skipped; include empty and exclude ["application/pdf"] also gives
   * skipped. Each skip marks a meter named skipped. followed by the content type.
   */
  private boolean ignoreContentType(final String location, final String contentType) {
    if (!includeTypes.isEmpty() && !prefixListSearch(includeTypes, contentType)) {
      LOG.debug("Skipping " + location + ", content type " + contentType + " is not in the list of content types to parse " + includeTypes);
      stage.getMetricRegistry().meter("skipped." + contentType).mark();
      return true;
    }
    if (!excludeTypes.isEmpty() && prefixListSearch(excludeTypes, contentType)) {
      LOG.debug("Skipping " + location + ", content type " + contentType + " is in the list of content types to not parse " + excludeTypes);
      stage.getMetricRegistry().meter("skipped." + contentType).mark();
      return true;
    }
    return false;
  }
  
  /**
   * Filters the resource, parses it into a fresh handler and produces one document: a normal one,
   * a failed one, or none when filtered or when the write limit is hit.
   */
  private void parseInternalUnchecked(final String location, InputStream stream, Metadata metadata, ParseContext context, Parser parser, int lastDoc, boolean isMain) throws IOException, TikaException {
    String contentType = metadata.get(Metadata.CONTENT_TYPE);
    boolean noRawData = metadata.get("no_raw_data") != null;
    // A missing content type is not filtered here. It is set to application/octet-stream so later
    // steps have a value, and addDocument filters again on the resolved type.
    if (contentType != null) {
      if (ignoreContentType(location, contentType)) {
        if (isMain) {
          isMainDiscarded = true;
        }
        return;
      }
    } else {
      contentType = "application/octet-stream";
      metadata.set(Metadata.CONTENT_TYPE, contentType);
    }

    final byte[] cache;
    // Metadata-only resources produce a document with an empty handler, parse time 0 and status
    // no_raw_data. The marker is removed first so it does not become a field, and this path
    // returns before the image rule.
    if (noRawData) {
      final TikaParsingHandler handler = getContentHandler(location, metadata, config, extractHtmlLinks);
      metadata.remove("no_raw_data");
      addDocument(handler, metadata, null, 0, isMain, 0, "no_raw_data");
      return;
    }
    if (contentType.startsWith("image") && !images) {
      stage.getMetricRegistry().meter("skipped.image").mark();
      if (isMain) {
        isMainDiscarded = true;
      }
      return;
    }
    // Example: "50000000" is clamped to 10485760, "-5" falls back to 1024, and "abc" fails to
    // parse and keeps 1024.
    String sizeString = metadata.get(Metadata.CONTENT_LENGTH);
    int bufferSize = defaultBufferSize;
    if (sizeString != null && !sizeString.isEmpty()) {
      try {bufferSize = Integer.parseInt(sizeString);} catch (Exception e) {};
      if (bufferSize < 0) {
        bufferSize = defaultBufferSize;
      } else if (bufferSize > maxBufferSize) {
        bufferSize = maxBufferSize;
      }    
    }
    
    // Collects only the streams created in this method, so the caller's stream stays open after
    // the finally block.
    final List<InputStream> streamsToClose = new ArrayList<>(3);
    TikaInputStream tikaInputStream = null;
    ByteArrayOutputStream baos = null;
    try {
      if (stream instanceof TikaInputStream) {
        tikaInputStream = (TikaInputStream) stream;
      } else {
        tikaInputStream = TikaInputStream.get(stream);
        streamsToClose.add(tikaInputStream);
      }    

      // The tee copies each byte the parser reads into baos, so the cached raw content is the part
      // of the stream that parsing consumed.
      if (original) {
        baos = new ByteArrayOutputStream(bufferSize);
        TeeInputStream tee = new TeeInputStream(tikaInputStream, baos);

        Object container = tikaInputStream.getOpenContainer();
        // this will make sure the file will not be deleted, f.eg. on exclusively closing the tikaInputStream below
        tikaInputStream = TikaInputStream.get(tee);
        tikaInputStream.setOpenContainer(container);

        streamsToClose.add(tikaInputStream);
      }
      
      // A new handler per call gives each embedded resource its own output buffer and link list.
      final TikaParsingHandler handler = getContentHandler(location, metadata, config, extractHtmlLinks);
     
      long started = System.currentTimeMillis();
      try {
        // With XML output there are three cases. Keeping the original structure copies XML or HTML
        // bytes verbatim. Otherwise XML goes to the XML tag parser, and anything else goes to the
        // parser with the all-tag HTML mapper, which replaces the mapper that parse set in this
        // shared context.
        if (config.isReturnXml()) {
          if (config.isKeepOriginalStructure()) {
            if (isXmlBasedContentType(contentType) || isHtmlBasedContentType(contentType)) {
              writeToOut(tikaInputStream, handler.getOutput());
            } else {
              // No output is written in this case, and the document is still added below with an
              // empty body.
              LOG.warn("The input document must be XML or HTML when returning XML and keeping the original document structure.");
            }
          } else {
            if (isXmlBasedContentType(contentType)) {
              com.ixsadex.apollo.pipeline.parse.impl.tika.XMLTagParser xmlP = new com.ixsadex.apollo.pipeline.parse.impl.tika.XMLTagParser();
              xmlP.parse(tikaInputStream, handler, metadata, plainContext);
            } else {
              context.set(HtmlMapper.class, com.ixsadex.apollo.pipeline.parse.impl.tika.AllTagMapper.INSTANCE);
              parser.parse(tikaInputStream, handler, metadata, context);
            }
          }
        } else {
          parser.parse(tikaInputStream, handler, metadata, context);
        }
      } catch (Exception | Error e) {
        // A write-limit failure only flags the caller's metadata and returns, so no document,
        // failed or normal, is sent for this resource.
        boolean wlr = isWriteLimitReached(e);
        if (wlr) {
          metadata.add(TikaConstants.WRITE_LIMIT_REACHED, "true");
          return;
        }
        TikaException err = (e instanceof TikaException ? (TikaException)e : new TikaException("exception parsing " + location, e));
        if (baos != null) {
          cache = baos.toByteArray();
        } else {
          cache = null;
        }
        // For the top-level resource with addFailedDocs false, the failure is recorded through the
        // callback and then rethrown to the caller.
        addFailedDocument(location, metadata, cache, err, isMain);
        if (isMain && !addFailedDocs) {
          // rethrow the exception so that it is correctly handled in TikaParsingStage
          throw err;
        }
        return;
      }
      // Embedded resources are parsed inside the parser call, so this time includes theirs, and
      // their documents reach the collector before their container's.
      long elapsedMillis = System.currentTimeMillis() - started;
      // The flag stays set until reset, so every document finished after the limit was hit carries
      // this marker.
      if (hitMaxEmbeddedResources) {
        metadata.set(TikaConstants.EMBEDDED_RESOURCE_LIMIT_REACHED, "true");
      }
      if (baos != null) {
        cache = baos.toByteArray();
      } else {
        cache = null;
      }
      addDocument(handler, metadata, cache, lastDoc, isMain, elapsedMillis, "ok");  
    } finally {
      // Close failures are only logged, so one bad stream does not keep the others open or hide
      // the parse result.
      for (final InputStream is : streamsToClose) {
        try {
          is.close();
        } catch (Exception e) {
          LOG.warn("Error closing intermediate stream, ignoring: " + is, e);
        }
      }
    }
  }
  
  public void setMaxEmbeddedResources(int max) {
    this.maxEmbeddedResources = max;
  }
  
  public boolean isMainDiscarded() {
    return isMainDiscarded;
  }

  /**
   * Clears only unknownCount and the limit flag; count, isMainDiscarded and the embedded-resource
   * limit keep their values.
   */
  public void reset() {
    unknownCount = 0;
    hitMaxEmbeddedResources = false;
  }
  
  /**
   * Walks the cause chain recursively, and the message must begin with the phrase (indexOf == 0),
   * not just contain it.
   */
  private boolean isWriteLimitReached(Throwable t) {
    if (t.getMessage() != null && t.getMessage().indexOf("Your document contained more than") == 0) {
      return true;
    }
    return t.getCause() != null && isWriteLimitReached(t.getCause());
  }
  
  /**
   * Single values are set and multiple values are added one by one, so addDocument can remove and
   * rewrite fields without touching the caller's Metadata.
   */
  private Metadata deepCopy(Metadata m) {
    Metadata clone = new Metadata();
    String[] vals;
    for (String n : m.names()) {
      if (!m.isMultiValued(n)) {
        clone.set(n, m.get(n));  
      } else {
        vals = m.getValues(n);
        for (int i=0; i<vals.length; i++) {
          clone.add(n, vals[i]);
        }
      }
    }
    return clone;
  }
  
  /**
   * The name is taken from resourceName, then embeddedRelationshipId, otherwise item plus the next
   * counter value.
   */
  private String getResourceName(Metadata metadata, Metadata containerMetadata) {
    String objectName = "";
    if (null != metadata.get("resourceName")) {
      objectName = metadata.get("resourceName");
    } else if (null != metadata.get("embeddedRelationshipId")) {
      objectName = metadata.get("embeddedRelationshipId");
    } else {
      objectName = "item" + (++unknownCount);
    }

    if (containerMetadata != null) {
      String containerName = containerMetadata.get("resourceName");
      String[] parsers = containerMetadata.getValues("X-Parsed-By");
      String lastParser = (parsers != null && parsers.length > 0) ? parsers[parsers.length - 1] : null;

      // Only strip the value from the name if it's a compression parser meaning the file as it extracts is likely not going to include the path
      if (containerName != null && lastParser != null && lastParser.equals("org.apache.tika.parser.pkg.CompressorParser")) {
        // strip any name prefix
        if (containerName.contains(objectName)) {
          String[] elements = objectName.split("/");
          if (elements.length > 0) {
            objectName = elements[elements.length - 1];
          }
        }
      }
    }
    return objectName;
  }
  
  /**
   * Installed as the context Parser so Tika's embedded extractor calls it for each embedded
   * resource. location is the container's path, and containerMeta is the container's metadata,
   * used for naming.
   */
  private class EmbeddedParserDecorator extends ParserDecorator {
    private static final long serialVersionUID = 207648200464263337L;
    private String location = null;
    private Metadata containerMeta = null;

    private EmbeddedParserDecorator(String location, Metadata containerMeta) {
      super(wrappedParser);
      this.location = location;
      this.containerMeta = containerMeta;
    }

    @Override
    public void parse(InputStream stream, ContentHandler ignore, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {
      
      // count covers only documents already sent, and a container is sent after its children.
      // Example: with a limit of 3, the fourth embedded resource returns unparsed once three
      // documents exist.
      if (maxEmbeddedResources > -1 && count >= maxEmbeddedResources) {
        hitMaxEmbeddedResources = true;
        return;
      }
      
      final String objectName = getResourceName(metadata, containerMeta);
      // Paths chain with '#', for example a.zip#docs/b.doc#image1.png, and this value becomes the
      // document id via the handler location.
      final String objectLocation = location + "#" + objectName;
      
      metadata.set(TikaConstants.EMBEDDED_RESOURCE_PATH, objectLocation);

      int lastDoc = count;
      metadata.set("container", objectLocation);

      // Nested resources get a decorator carrying this resource's path. The previous parser is
      // restored in finally so that siblings are named under the container, even after a failure.
      Parser preContextParser = context.get(Parser.class);
      context.set(Parser.class, new EmbeddedParserDecorator(objectLocation, metadata));

      try {
        parseInternal(objectLocation, stream, metadata, context, getWrappedParser(), lastDoc, false);
      } finally {
        context.set(Parser.class, preContextParser);
      }
      
      // Flags the limit when this resource's subtree pushed count to the maximum, even if no later
      // resource is attempted.
      if (maxEmbeddedResources > -1 && count >= maxEmbeddedResources) {
        hitMaxEmbeddedResources = true;
        return;
      }
      
    }
  }
   
  /**
   * Copies every metadata value as a field, keeps any raw bytes read before the failure, and
   * records the error message in the parsing field. Only the top-level document inherits from the
   * parent. Errors from the callback are swallowed, and the document is sent and counted only when
   * addFailedDocs is true.
   */
  private void addFailedDocument(final String location, Metadata metadata, final byte[] cache, final Exception err, boolean isMain) {
    final PipelineDocument doc = new PipelineDocument();

    for(final String m: metadata.names()) {
      for(final String v: metadata.getValues(m)) {
        doc.addField(m, v);
      }
    }
    if (cache != null && cache.length > 0) {
      doc.setContent(cache);
    }
    doc.setId(location);
    
    doc.addField("parsing", "failed: (invalid/unrecognized format?) " + err.getMessage(), new String[]{"creator", "tika-parser"});
    
    if (isMain) {
      inheritFromParent(doc, isMain);
    }
    
    LOG.debug("Error: ", err);

    try {
      callback.onStageError(doc, pctx, stage.getId(), config, err);
    } catch (Exception e) {
      ; // safely ignored
    }
    
    if (addFailedDocs) {
      collector.send(doc, pctx);
      count++;
    }
  }
  
  /**
   * Publishes link events, resolves and filters the final content type, decodes the body and
   * builds fields. It then adds links, container and name fields, raw content and parse status,
   * applies inheritance and sends the document.
   */
  private void addDocument(final TikaParsingHandler handler, Metadata metadata, final byte[] cache, int lastDoc, final boolean isMainDoc, final long parseTime, final String parseStatus) {

    LinksEvent le = null;
    PipelineDocument doc = new PipelineDocument();
    Set<String> knownLinks = new HashSet<String>();
    
    // Link events are published before the type filters below, so they fire even when this
    // document is then discarded.
    if (handler.getLinkHandler() != null) {
      List<Link> links = handler.getLinkHandler().getLinks();
      le = publishLinks(links, "body");
      if (le != null) {
        for (Link lnk : le.asList()) {
          if (lnk.targetUri != null) {
            knownLinks.add(lnk.targetUri);
          }
        }
      }
    }

    // getting content type
    String contentType = metadata.get(Metadata.CONTENT_TYPE);
    if (contentType == null) {
      contentType = "application/octet-stream";
    }
    //getting possible mime types
    metadata = deepCopy(metadata);
    String mime = null;
    String[] mimes = metadata.getValues(Metadata.CONTENT_TYPE);
    metadata.remove(Metadata.CONTENT_TYPE);
    if (mimes != null && mimes.length > 0) {
      for (String mn: mimes) {
        if (!mn.equals(contentType)) {
          mime = mn;
          break;
        }
      }
    }
    if (mime == null) {
      // we do not have other mime types, keep the original content type
      mime = contentType;
    }
    if (mime.startsWith("image") && !images) {
      stage.getMetricRegistry().meter("skipped.image").mark();
      if (isMainDoc) {
        isMainDiscarded = true;
      }
      return;
    }
    // check for unwanted content types
    if (ignoreContentType(handler.getLocation(), mime)) {
      if (isMainDoc) {
        isMainDiscarded = true;
      }
      return;
    }
    metadata.set(Metadata.CONTENT_TYPE, mime);
    // checking the character encoding
    MediaType mt = MediaType.parse(mime);
    /*
     * setting main content body
     */
    byte[] charData = handler.getOutput().toByteArray();
    String body = null;
    if (charData.length > 0) {
      // The charset parameter of the resolved type is used when Java knows it; otherwise the body
      // is decoded as UTF-8. Example: text/plain; charset=ISO-8859-1 decodes as Latin-1.
      String enc = mt.getParameters().get("charset");
      if (enc != null) {
        // if the specified 'charset' is incorrect, we should fall back to UTF-8
        try {
          Charset.forName(enc);
        } catch (Throwable t) {
          enc = null;
        }
      }
      if (enc == null) {
        enc = "UTF-8";
      }
      try {
        body = new String(charData, enc);
      } catch(UnsupportedEncodingException e) {
        body = new String(charData, Charsets.UTF_8);
      }
      LOG.trace("---\nExtracted content body length: {} extracted content body: << {} >>", body.length(), body);
    }
    if (body != null) {
      doc.setField("body", body);
    }
    
    String lastModificationDate = metadata.get(Metadata.LAST_MODIFIED); 
    // When the last-modified value is missing or equals the one fixed value tested here, the
    // creation date is used in its place.
    if (lastModificationDate == null || lastModificationDate.equals("0002-11-30T00:00:00Z")) {
        metadata.set(Metadata.LAST_MODIFIED, metadata.get(TikaCoreProperties.CREATED));
    }

    // document fields
    for(final String name: metadata.names()) {
      if (!"resourceName".equals(name)) {
        final String[] fieldValues = metadata.getValues(name);
        for (final String value : fieldValues) {
          doc.addField(name, value, new String[]{"creator", "tika-parser"});
        }
        doc.addHint(name, "type_string");
        if(fieldValues.length > 1){
          doc.addHint(name, "field_multi_valued");
        }
      }
    }
    // inherited fields
    for(final String name: parentMeta.names()) {
      if (!doc.hasField(name)) {
        final String[] values = parentMeta.getValues(name);
        for (final String v : values) {
          doc.addField(name, v, new String[]{"creator", "tika-parser"});
        }
        doc.addHint(name, "type_string");
        if(values.length > 1){
          doc.addHint(name, "field_multi_valued");
        }
      }
    }
    
    doc.setId(handler.getLocation());

    if (le != null) {
      for (Link lnk : le.asList()) {
        if (lnk.targetUri != null) {
          knownLinks.add(lnk.targetUri);
        }
      }
    }
    
    // Scans every field, body included. knownLinks keeps HTML links already published from being
    // reported again as other links.
    if (extractOtherLinks) {
      extractOtherLinks(doc, knownLinks);
    }
    
    // Hints are added only when at least one link exists, even for link fields that stayed empty.
    if (le != null && le.size() > 0) {
      for (Link lnk : le.asList()) {
        if (lnk.targetUri != null) {
          doc.addField("body.links.targetUri", lnk.targetUri);
        }
        if (lnk.title != null) {
          doc.addField("body.links.title", lnk.title);
        }
        if (lnk.type != null) {
          doc.addField("body.links.type", lnk.type);
        }
        if (lnk.anchor != null) {
          doc.addField("body.links.anchor", lnk.anchor);
        }
        if (!lnk.params.isEmpty()) {
          doc.addField("body.links.params", lnk.params);
        }
      }
      doc.addHints("body.links.targetUri", new String[]{"type_string", "field_multi_valued"});
      doc.addHints("body.links.title", new String[]{"type_string", "field_multi_valued"});
      doc.addHints("body.links.type", new String[]{"type_string", "field_multi_valued"});
      doc.addHints("body.links.anchor", new String[]{"type_string", "field_multi_valued"});
      doc.addHints("body.links.params", new String[]{"type_string", "field_multi_valued"});
    }
    
    // embedded location and name if nested doc
    final String containerName = metadata.get("container");
    if (containerName != null) {
      doc.setField("container", containerName, new String[]{"creator", "tika-parser"});
      doc.addHint("container", "type_string");
    }
    final String resourceName = metadata.get("resourceName");
    if (resourceName != null && !doc.hasField("resourceName")) {
      doc.addField("resourceName", resourceName, new String[]{"creator", "tika-parser"});
      doc.addHint("resourceName", "type_string");
    }

    // Raw bytes are attached only when teeing was on and bytes were captured in
    // parseInternalUnchecked; the no_raw_data path passes null.
    if (original && cache != null) {
      doc.setContent(cache);
      doc.addHint("_raw_content_", "type_binary");
    }
    
    doc.setField("parsing", parseStatus, new String[]{"creator", "tika-parser"});
    doc.addHint("parsing", "type_string");
    doc.setField("parsing_time", Long.valueOf(parseTime), new String[]{"creator", "tika-parser"});
    doc.addHint("parsing_time", "type_long");

    // Parent metadata was already merged above, so here its hasField checks skip those names; the
    // new effects are the parent fields and, for the main document, the commands.
    inheritFromParent(doc, isMainDoc);

    collector.send(doc, pctx);
    count++;
  }
  
  /**
   * A parent field whose name already exists is inserted ahead of the document's own values. A new
   * name is added with hints derived from its values. Commands go only to the top-level document.
   */
  private void inheritFromParent(final PipelineDocument doc, final boolean isMainDoc) {
    // inherited fields
    if (parentFields != null && !parentFields.isEmpty()) {
      for(final String name: parentFields.keySet()) {
        if (name.equals("_raw_content_")) {
          // disabling support for inherited main content
          continue;
        }
        final List<PipelineField> fields = parentFields.get(name);
        if (fields.size() == 0) {
          continue;
        }
        if (doc.hasField(name)) {
          // add new fields at the beginning
          final List<PipelineField> docFields = doc.getFields(name);
          docFields.addAll(0, fields);
        } else {
          // add new fields
          doc.addFields(fields);
          final List<Object> values = doc.getFieldValues(name);
          final Set<String> hints = PipelineHints.getHints(values);
          doc.addHints(name, hints);
        }
      }
    }
    if (parentMeta != null && parentMeta.size() > 0) {
      String[] values;
      for (String key : parentMeta.names()) {
        if (!doc.hasField(key)) {
          values = parentMeta.getValues(key);
          for (String v : values) {
            doc.addField(key, v, new String[]{"creator", "tika-parser"});
          }
          doc.addHint(key, "type_string");
          if (values.length > 1) {
            doc.addHint(key, "field_multi_valued");
          }
        }
      }
    }
    if (isMainDoc && parentCommands != null && !parentCommands.isEmpty()) {
      doc.addCommands(parentCommands);
    }
  }
  
  /**
   * Builds the output buffer (sized as in parseInternalUnchecked) and picks the writer. With XML
   * output, text/html or application/html uses the HTML writer and other types use the XML writer;
   * otherwise only body text is written. A link collector is attached only when HTML links are
   * wanted.
   */
  private TikaParsingHandler getContentHandler(final String mainUrl, Metadata metadata, final TikaParsingConfig config, final boolean extractHtmlLinks) throws TikaException {
    
    String sizeString = metadata.get(Metadata.CONTENT_LENGTH);
    int bufferSize = defaultBufferSize;
    if (sizeString != null && !sizeString.isEmpty()) {
      try {bufferSize = Integer.parseInt(sizeString);} catch (Exception e) {};
      if (bufferSize < 0) {
        bufferSize = defaultBufferSize;
      } else if (bufferSize > maxBufferSize) {
        bufferSize = maxBufferSize;
      }    
    }
    String contentType = metadata.get(Metadata.CONTENT_TYPE);
    if (contentType == null) {
      contentType = "application/octet-stream";
    }
    final ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
    ContentHandler o;
    try {
      if (config.isReturnXml() && (contentType.equals("application/html") || contentType.equals("text/html"))) {
        o = new ToHTMLContentHandler(out, "UTF-8");
      } else if (config.isReturnXml()) {
        o = new com.ixsadex.apollo.pipeline.parse.impl.tika.ToXmlPIContentHandler(out, "UTF-8");
      } else {
        o = new com.ixsadex.apollo.pipeline.parse.impl.tika.TikaBodyContentHandler(out, "UTF-8");
      }
    } catch (final UnsupportedEncodingException uoe) {
      throw new TikaException("should not happen", uoe);
    }
    
    TikaLinkContentHandler linksHandler = null;
    
    if (extractHtmlLinks) {
      linksHandler = new TikaLinkContentHandler(mainUrl, true);
    }
    
    return new TikaParsingHandler(mainUrl, out, o, linksHandler);
  }
  
  /**
   * matches requires the whole string to fit. application/atom+xml and text/xml pass, while
   * application/xml; charset=UTF-8 fails because of the parameter.
   */
  private final static boolean isXmlBasedContentType(final String contentType) {
    boolean result = false;
    
    if ( (contentType != null) && ( contentType.matches("text/(\\w+\\+)?xml") || contentType.matches("application/(\\w+\\+)?xml") ) ) {
      result = true;
    }
    
    return result;
  }
  
  /**
   * As for XML: text/html passes, but application/xhtml+xml fails here because it ends in xml, and
   * passes the XML check instead.
   */
  private final static boolean isHtmlBasedContentType(final String contentType) {
    boolean result = false;
    
    if ( (contentType != null) && ( contentType.matches("text/(\\w+\\+)?html") || contentType.matches("application/(\\w+\\+)?html") ) ) {
      result = true;
    }
    
    return result;
  }
  
  /**
   * Simply writes the bytes from the input stream into the output stream.
   */
  private void writeToOut(final InputStream stream, final ByteArrayOutputStream out) {
    byte[] buffer = new byte[defaultBufferSize];
    try {
      int bytesRead = 0;
      // Copying stops at end of stream. Read errors are passed on to the caller as unchecked
      // exceptions.
      while( (bytesRead = stream.read(buffer, 0, buffer.length)) > 0 ) {
        out.write(buffer, 0, bytesRead);
      }
      out.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * An empty list returns null and fires nothing. Otherwise one LinksEvent and one DocumentsEvent
   * named after the field plus .links are fired through the context's stage callback, with every
   * link document stamped with the same timestamp.
   */
  private final LinksEvent publishLinks(List<Link> links, String field) {
    LinksEvent le = null;
    String timestamp = DateUtils.solrFormat(new Date());
    if (!links.isEmpty()) {
      le = new LinksEvent(stage, pctx);

      DocumentsEvent de = new DocumentsEvent(stage, pctx, field + ".links");
      
      for (Link lnk : links) {
        le.write(lnk);
        PipelineDocument doc = lnk.toPipelineDocument();
        doc.addField("timestamp_tdt", timestamp);
        de.write(doc);
      }
      
      pctx.getStageCallback().onStageEvent(le);
      pctx.getStageCallback().onStageEvent(de);      
    }
    return le;
  }
  
  /**
   * Iterates a sorted snapshot of the field names, so fields added during the loop are not
   * scanned. Because knownLinks is shared, a URL appearing in both body and description is
   * recorded only under body, the first name in sort order.
   */
  private final void extractOtherLinks(PipelineDocument doc, Set<String> knownLinks) {
    
    final Set<String> fieldNames = new TreeSet<>(doc.getFieldNames());
    final List<Link> links = new ArrayList<>();
    
    for(String field: fieldNames) {
      if (field.startsWith("body.links")) {
        continue;
      }
      List<Object> values = doc.getFieldValues(field);
      if (values.isEmpty()) {
        continue; 
      }
      links.clear();
      Matcher matcher;
      for (final Object o: values) {
        // Only text values are scanned; numbers, dates and binary values are skipped.
        if (!(o instanceof CharSequence)) {
          continue;
        }
        matcher = URI_MATCHER.matcher((CharSequence)o);
        while(matcher.find()) {
          String link = matcher.group();
          if (link.trim().isEmpty()) {
            continue;
          }
          if (!knownLinks.contains(link)) {
            links.add(new Link("other", doc.getId(), link, null, null, null, null));
            knownLinks.add(link);
            doc.addField(field + ".links.targetUri", link);
            doc.addField(field + ".links.type", "other");
          }
        }
      }
      // Each field with new links gets its own hints and its own pair of published events.
      if (!links.isEmpty()) {
        doc.addHints(field + ".links.targetUri", new String[]{"type_string", "field_multi_valued"});
        doc.addHints(field + ".links.type", new String[]{"type_string", "field_multi_valued"});
        publishLinks(links, field);
      }
    }
  }
}
