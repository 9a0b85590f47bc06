package com.ixsadex.apollo.pipeline.parse.api;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.archiving.ArchiveMetadata;
import com.ixsadex.apollo.archiving.ArchivingComponent;
import com.ixsadex.apollo.archiving.WithMetadata;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.Pair;
import com.ixsadex.apollo.common.util.StreamUtils;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;
import com.ixsadex.apollo.pipeline.parse.internal.RuntimeParser;
import com.ixsadex.apollo.rest.providers.ParserContextAdditionalInfoProvider;
import com.ixsadex.apollo.util.PeekableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Chooses one parser stage per input stream, runs it, and stamps archive and connector fields on
 * every document it emits. Streams emitted by a parser are parsed again through this same
 * component.
 */
public class ParsingComponent {

  static final Logger LOG = LoggerFactory.getLogger(ParsingComponent.class);

  public static final String GLOB = "glob:";
  public static final String REGEX = "regex:";

  private final ParserConfig parserConfig;
  private final ArchivingComponent archivingComponent;
  private final List<RuntimeParser> parserInstances;

  /**
   * Constructs a new ParsingComponent from the provided ParserConfig and ParserFactory, without archiving.
   */
  public ParsingComponent(ParserConfig parserConfig, ParserFactory parserFactory) {
    this(parserConfig, parserFactory, null);
  }

  /**
   * Constructs a new ParsingComponent from the provided ParserConfig, ParserFactory, and ArchivingComponent.
   */
  public ParsingComponent(ParserConfig parserConfig, ParserFactory parserFactory, ArchivingComponent archivingComponent) {
    this.parserConfig = parserConfig;
    this.archivingComponent = archivingComponent;
    this.parserInstances = parserConfig.getParserStages().stream()
            .map(parserFactory::create)
            .collect(Collectors.toList());
  }

  /**
   * Returns the ParserConfig with which this ParsingComponent was constructed.
   */
  public ParserConfig getParserConfig()
  {
    return parserConfig;
  }

  /**
   * When a parser throws this, parse() logs it at debug level and returns normally without
   * rethrowing.
   */
  public static class StreamClosedAcceptably extends RuntimeException {

  }

  /**
   * Parses the provided input stream and sends documents to the provided callback.
   *
   * This method is just like parse(InputStream, ParserContext, DocumentEmitter, ErrorHandler, boolean) except that the
   * input stream will always be archived if archiving is configured.
   *
   * @param untouchableInputStream The stream of data from which to generate documents. Take note that this
   *                               stream will be wrapped in a PeekableInputStream during the course of parsing.
   * @param context The ParserContext associated with this stream. Any pertinent information should be stored into the
   *                map as this data will be searched over the course of parsing.
   * @param documentEmitter The Callback to make when a PipelineDocument is generated.
   * @throws IOException If there is an issue (described in the cause) with parsing receiving the specified data stream.
   */
  public void parse(InputStream untouchableInputStream, ParserContext context, DocumentEmitter documentEmitter,
          ErrorHandler errorHandler) throws IOException {
    parse(untouchableInputStream, context, documentEmitter, errorHandler, true);
  }

  /**
   * Parses the provided input stream, optionally archiving it, and sends documents to the provided callback.
   * @param untouchableInputStream The stream of data from which to generate documents. Take note that this
   *                               stream will be wrapped in a PeekableInputStream during the course of parsing.
   * @param context The ParserContext associated with this stream. Any pertinent information should be stored into the
   *                map as this data will be searched over the course of parsing.
   * @param originalDocumentEmitter The Callback to make when a PipelineDocument is generated.
   * @param archive Hint as to whether this raw stream should be archived. It could be that this stream is a recursive
   *                stream produced during parsing (the raw data is never archived).
   * @throws IOException If there is an issue (described in the cause) with parsing receiving the specified data stream.
   */
  public void parse(InputStream untouchableInputStream, ParserContext context, DocumentEmitter originalDocumentEmitter, ErrorHandler errorHandler,
                    boolean archive)
          throws IOException
  {
    parse(untouchableInputStream, context, originalDocumentEmitter, errorHandler, archive, Collections.emptyMap());
  }

  /**
   * Parses the provided input stream, optionally archiving it, and sends documents to the provided callback.
   * @param untouchableInputStream The stream of data from which to generate documents. Take note that this
   *                               stream will be wrapped in a PeekableInputStream during the course of parsing.
   * @param context The ParserContext associated with this stream. Any pertinent information should be stored into the
   *                map as this data will be searched over the course of parsing.
   * @param originalDocumentEmitter The Callback to make when a PipelineDocument is generated.
   * @param archive Hint as to whether this raw stream should be archived. It could be that this stream is a recursive
   *                stream produced during parsing (the raw data is never archived).
   * @param additionalArchiverProperties A Map of property names to List of property values that provide additional
   *        context not available elsewhere.
   * @throws IOException If there is an issue (described in the cause) with parsing receiving the specified data stream.
   */
  public void parse(InputStream untouchableInputStream, ParserContext context, DocumentEmitter originalDocumentEmitter, ErrorHandler errorHandler,
                    boolean archive, Map<String, List<Object>> additionalArchiverProperties)
          throws IOException
  {
    // Context values are converted first, so the additional archiver properties put next replace
    // any entries with the same name.
    Map<String, List<Object>> additionalProperties = ArchiveMetadata.convert(context);
    // archiverProperties take precedence over context properties if there are any with the same name
    additionalProperties.putAll(additionalArchiverProperties);
    ArchiveMetadata metadata = ArchiveMetadata.createRawDocMetadata(context.getRawDocId(),
            context.getCollectionId(), context.getIndexingPipelineId(), context.getParserId(), additionalProperties);
    PeekableInputStream inputStream;
    // Nested streams always pass archive=false, and the two-argument constructor leaves
    // archivingComponent null, so in both cases the raw stream is read directly.
    if (archive && archivingComponent != null) {
      InputStream archiveInputStream = archivingComponent.archiveAndRead(untouchableInputStream, metadata);
      // The archiver version is recorded only when the archive stream carries metadata. The
      // emitter wrapper below reads it at emit time.
      if (archiveInputStream instanceof WithMetadata) {
        context.setArchiverVersion(((WithMetadata)archiveInputStream).getMetadata().getVersion());
      }
      inputStream = PeekableInputStream.wrap(archiveInputStream);
    } else {
      inputStream = PeekableInputStream.wrap(untouchableInputStream);
    }

    // Peeks up to 64 * 1024 = 65,536 bytes. The same bytes feed media-type detection, every
    // isParseable check and any ParsingException dump.
    byte[] peek = inputStream.peek(64 * 1024);
    // Wraps the caller's emitter so every document gets these fields, including the empty document
    // emitted for an empty stream.
    DocumentEmitter documentEmitter = (doc, ctx) -> {
      Integer archiverVersion = context.getArchiverVersion();
      // Archive fields are set only when the raw doc id is non-empty and the version is positive.
      // A null or 0 version stamps nothing.
      if (StringUtils.isNotEmpty(context.getRawDocId()) && archiverVersion != null && archiverVersion > 0) {
        doc.setField("_lw_archiving_version_i", archiverVersion);
        doc.setField("_lw_archiving_raw_doc_id_s", context.getRawDocId());
      }
      // Copy the connector fields from the context onto the document, with their prefix stripped.
      context.forEachFusionField((key, vs) ->
              doc.setFields(ParserContextAdditionalInfoProvider.stripFusionFieldPrefix(key), vs));
      originalDocumentEmitter.emitDocument(doc, ctx);
    };

    // This check runs before the content-type check, so an empty stream never raises
    // NoMediaTypeFound. It yields exactly one empty document.
    if (0 == peek.length) {
      processEmptyStream(context, documentEmitter);
      return;
    }

    context.setMaxParsingDepth(parserConfig.getMaxParserDepth());

    // With detection disabled, the content type must already be in the context, or the next check
    // throws.
    if (parserConfig.isEnableMediaTypeDetection()) {
      ParserUtils.detectMediaType(peek, context);
    }

    if (!context.getContentType().isPresent()) {
      throw ParsingException.create(ParserErrors.NoMediaTypeFound, peek, context);
    }

    ParserDiagnosticContext pdc = new ParserDiagnosticContext(documentEmitter::emitDiagnostic);
    context.putSingle("diagnostic_id", pdc.getDiagnosticId());

    // The predicate remembers whether any candidate was skipped for having already parsed this
    // context. Only parsers that passed isParseable reach it, and findFirst stops at the first
    // match.
    AlreadyParsedPredicate apr = new AlreadyParsedPredicate(context);

    // Stage order in the config decides: the first enabled, matching, parseable stage wins.
    Optional<RuntimeParser> matchedParser = getMatchingParsers(context, pdc)
            .filter(parser -> isParseable(parser, peek, context, pdc))
            .filter(apr)
            .findFirst();

    // Parse with the first matching parser that hasn't already parsed this content. If a parser was skipped
    // because it already parsed it, an empty document is emitted so downstream components still see it;
    // otherwise no parser could be found.
    if (matchedParser.isPresent()) {

      logParserHistory(context);

      pdc.add(ParserDiagnosticType.SELECTED_TYPE);

      try {
        RecursiveEmitter emitter = new RecursiveEmitter(this, documentEmitter, errorHandler);
        RuntimeParser parser = matchedParser.get();
        // Recorded before parsing, so a nested parse that receives this same context skips this
        // parser.
        context.setParsedBy(parser.getId());
        parser.parse(inputStream, context, emitter);
        LOG.debug("ParserDiagnosticContext [{}]", pdc);
      } catch (IOException e) {
        // Catching exceptions here allow us to provide a better error message that includes the peeked stream
        throw ParsingException.create(ParserErrors.ErrorDuringParsing, peek, context, e);
      } catch (StreamClosedAcceptably e) {
        // Swallowed here, so a parser can end its stream early without failing the caller.
        LOG.debug(String.format("Received a StreamClosedAcceptably exception while parsing with context [%s] using parserConfig [%s]",
                context.dumpFlattenedKeyValues(), parserConfig.toString()),
                e);
      } catch (Throwable t) {
        // Anything other than IOException is logged with the flattened context and rethrown
        // unchanged. IOExceptions, including a ParsingException from a nested parse, are rewrapped
        // with this level's peek.
        LOG.error(String.format("Error while parsing with context [%s] using parserConfig [%s]",
                context.dumpFlattenedKeyValues(), parserConfig.toString()),
                t);
        throw t;
      }
    } else if (apr.alreadyParsed) {
      // Emit the document just to track the id
      RecursiveEmitter emitter = new RecursiveEmitter(this, documentEmitter, errorHandler);
      // Goes through RecursiveEmitter so the empty document still gets a generated id.
      emitter.emitDocument(new PipelineDocument(), context);
    } else {
      // Reached when no stage is enabled, matches by type or path, and accepts the peek.
      throw ParsingException.create(ParserErrors.CouldNotFindParserForStream, peek, context);
    }
  }

  /**
   * Checks only enabled state, media type and path patterns, not isParseable or parsed-by. The
   * context must already hold a content type.
   */
  public boolean hasMatchingParser(ParserContext context) {
    ParserDiagnosticContext pdc = new ParserDiagnosticContext(diagnostic -> {
    });
    return getMatchingParsers(context, pdc).findAny().isPresent();
  }

  /**
   * Given ParserContext with content type resolved, produce a Stream of viable RuntimeParsers
   *
   * @param context the ParserContext to be evaluated.
   * @param pdc     the ParserDiagnosticContext that will track interesting parser items.
   * @return the stream of matching parsers
   */
  Stream<RuntimeParser> getMatchingParsers(ParserContext context, ParserDiagnosticContext pdc) {
    // Precondition: a content type is present. A malformed one makes MediaType.valueOf throw
    // IllegalArgumentException.
    MediaType mediaType = MediaType.valueOf(context.getContentType().get());

    Predicate<Pair<ParserStageConfig, RuntimeParser>> hasAcceptableTypePred = (pair ->
            hasAcceptableType(mediaType,
                    resolveAcceptableTypes(pair.getLeft().getMediaTypes(),
                            pair.getRight().getDefaultMediaTypes(),
                            pair.getLeft().isInheritMediaTypes(),
                            pdc),
                    pair.getRight().getIgnoredMediaTypes(),
                    pdc));

    // A stage qualifies by media type or by path pattern. Because of or(), the path check runs
    // only when the type check fails.
    Predicate<Pair<ParserStageConfig, RuntimeParser>> hasMatchingResourceNamePred = (pair ->
            resourceNameMatches(context.getAbsoluteResourceName("/"),
                    pair.getLeft().getPathPatterns(),
                    pair.getRight().getDefaultPathPatterns(),
                    pdc));

    // Pairs each stage config with the parser built from it in the constructor, in the same order.
    // The stream is lazy, so everything below runs per element as parse() consumes it.
    return StreamUtils.zip(parserConfig.getParserStages(), parserInstances)
            // Initialize MDC values for this parser
            .map(pair -> {
              MDC.put("parserId", pair.getLeft().getId());
              MDC.put("parserType", pair.getLeft().getType());
              MDC.put("parserDiagnosticId", pdc.getDiagnosticId());
              // Diagnostics added while filtering this element are attributed to this stage.
              pdc.setParserStageConfig(pair.getLeft());
              return pair;
            })
            .filter(pair -> {
              try {
                return isEnabled(pair.getLeft(), pdc) && hasAcceptableTypePred.or(hasMatchingResourceNamePred).test(pair);
              } finally {
                MDC.remove("parserId");
                MDC.remove("parserType");
                MDC.remove("parserDiagnosticId");
              }
            })
            // now remove MDC mapping prior to return
            .map(pair -> {
              MDC.remove("parserId");
              MDC.remove("parserType");
              MDC.remove("parserDiagnosticId");
              return pair.getRight();
            });
  }

  static boolean isEnabled(ParserStageConfig stageConfig, ParserDiagnosticContext pdc) {
    boolean enabled = stageConfig.getEnabled();
    if (enabled) {
      pdc.add(ParserDiagnosticType.ENABLED_TYPE);
    } else {
      pdc.add(ParserDiagnosticType.NOT_ENABLED_TYPE);
    }
    return enabled;
  }

  static boolean isParseable(RuntimeParser parser, byte[] peek, ParserContext context, ParserDiagnosticContext pdc) {
    // A parser returning false is expected to leave not_parseable_cause in the context for the
    // diagnostic.
    boolean result = parser.isParseable(peek, context);
    if (!result) {
      // There should be a valid error in context.  If parser does not match then why?
      pdc.add(ParserDiagnosticType.NOT_PARSEABLE_TYPE, context.getFirst("not_parseable_cause", String.class));
    } else {
      pdc.add(ParserDiagnosticType.PARSEABLE_TYPE);
    }

    return result;
  }

  private void processEmptyStream(ParserContext context, DocumentEmitter emitter) throws IOException {
    // -1 marks a document that came from no line or record.
    context.putSingle("line_number", -1);
    context.putSingle("record_number", -1);
    logParserHistory(context);
    emitter.emitDocument(new PipelineDocument(), context);
  }

  private void logParserHistory(ParserContext context) throws IOException {
    // Falls back because an empty stream reaches here before any content type is required.
    String contentType = context.getContentType().orElse("application/octet-stream");
    ParserContextLoggingUtility.logParserHistoryAnyType(context, contentType, ParsingComponent.class, parserConfig);
  }

  static boolean hasAcceptableType(MediaType mediaType, Collection<String> acceptableTypes,
                                   Collection<String> parserDefinedIgnores,
                                   ParserDiagnosticContext pdc) {

    boolean foundAcceptableType = false;
    boolean foundUnacceptableType = false;

    if (!mediaType.equals(MediaType.WILDCARD_TYPE)) {
      for (String parserDefinedIgnore : parserDefinedIgnores) {
        MediaType ignoredMediaType = MediaType.valueOf(parserDefinedIgnore);
        if (ignoredMediaType.isCompatible(mediaType)) {
          foundUnacceptableType = true;
          pdc.add(ParserDiagnosticType.MATCHED_IGNORABLE_TYPE, mediaType.toString(), parserDefinedIgnore);
          break;
        }
        LOG.trace("Did not match '" + mediaType + "' with ignored type '" + parserDefinedIgnore + "'");
      }

      if (!foundUnacceptableType) {
        for (String acceptableType : acceptableTypes) {
          MediaType acceptType = MediaType.valueOf(acceptableType);
          if (acceptType.isCompatible(mediaType)) {
            foundAcceptableType = true;
            pdc.add(ParserDiagnosticType.MATCHED_ACCEPTABLE_TYPE, mediaType.toString(), acceptableType);
            break;
          }
          LOG.trace("Failed to match media-type '" + mediaType + " with '" + acceptableType + "'");
        }
      }
    } else {
      foundAcceptableType = true;
      pdc.add(ParserDiagnosticType.WILDCARD_FOUND_TYPE);
    }

    // With an empty acceptable list, any non-wildcard type is rejected.
    if (!foundAcceptableType || foundUnacceptableType) {
      pdc.add(ParserDiagnosticType.NO_MEDIA_TYPE_FOUND_TYPE, mediaType.toString());
      return false;
    }

    return true;
  }

  /**
   * Combines the user-defined media types with the parser's default media types when inheritance is enabled.
   */
  static Set<String> resolveAcceptableTypes(Collection<String> userDefinedAccepts, Collection<String> parserDefinedAccepts,
                                            boolean inheritTypes, ParserDiagnosticContext pdc) {

    Preconditions.checkNotNull(userDefinedAccepts);
    Preconditions.checkNotNull(parserDefinedAccepts);

    // A set, so duplicates collapse. For example, inherit=true, defaults {text/html} and user
    // {text/plain, text/html} give {text/html, text/plain}; with inherit=false only the user types
    // remain.
    Set<String> types = new HashSet<>();

    if (inheritTypes) {
      types.addAll(parserDefinedAccepts);
    }

    types.addAll(userDefinedAccepts);

    return types;
  }

  public static String assemblePattern(String patternStyle, String patternFormat) {
    // For example, "glob:" + "*.csv" gives "glob:*.csv", the syntax:pattern form PathMatcher
    // requires.
    return patternStyle + patternFormat;
  }

  static boolean resourceNameMatches(@Nullable String resourceName, List<ParserConfig.SyntaxAndPattern> pathPatterns, List<ParserConfig.SyntaxAndPattern> defaultPathPatterns, ParserDiagnosticContext pdc) {

    boolean matchResult = false;

    if (resourceName != null) {
      // User patterns are tried before the parser's defaults; the first match ends the loop.
      List<ParserConfig.SyntaxAndPattern> allPathPatterns = new ArrayList<>();
      allPathPatterns.addAll(pathPatterns);
      allPathPatterns.addAll(defaultPathPatterns);

      for (ParserConfig.SyntaxAndPattern pattern : allPathPatterns) {
        String matchString;
        PathMatcher matcher;
        switch (pattern.getSyntax()) {
          case GLOB:
            matchString = assemblePattern(GLOB, pattern.getPattern());
            // Globs match the whole path: "*.csv" matches "b.csv" but not "/a/b.csv", since * does
            // not cross directory separators.
            matcher = FileSystems.getDefault().getPathMatcher(matchString);
            break;
          case REGEX:
            matchString = assemblePattern(REGEX, pattern.getPattern());
            matcher = FileSystems.getDefault().getPathMatcher(matchString);
            break;
          default:
            throw new IllegalStateException("Cannot get here");
        }

        Path resourceNamePath = null;
        try {
          // A name the default filesystem rejects matches no pattern, rather than failing the
          // stage selection.
          resourceNamePath = Paths.get(resourceName);
        } catch (InvalidPathException ipe) {
          LOG.debug("Detected a Path unfriendly token " + resourceName, ipe);
        }
        if (null != resourceNamePath && matcher.matches(resourceNamePath)) {
          pdc.add(ParserDiagnosticType.MATCHED_RESOURCE_NAME_TYPE, resourceName, matchString);
          matchResult = true;
          break;
        }

        LOG.debug("Failed to match stream '" + resourceName + "' with pattern '" + pattern + "'");
      }

      if (!matchResult) {
        pdc.add(ParserDiagnosticType.NO_RESOURCENAME_PATTERNS_MATCHED_TYPE, resourceName);

        matchResult = false;
      }
    } else {
      pdc.add(ParserDiagnosticType.RESOURCE_NAME_IS_NULL);
      matchResult = false;
    }

    return matchResult;
  }

  /**
   * Injected holder that builds a ParsingComponent per ParserConfig, sharing one ParserFactory and
   * ArchivingComponent.
   */
  public static class ParsingComponentFactory {
    private final ParserFactory parserFactory;
    private final ArchivingComponent archivingComponent;

    @Inject
    public ParsingComponentFactory(ParserFactory parserFactory, ArchivingComponent archivingComponent) {
      this.parserFactory = parserFactory;
      this.archivingComponent = archivingComponent;
    }

    public ParsingComponent create(ParserConfig parserConfig) {
      return new ParsingComponent(parserConfig, parserFactory, archivingComponent);
    }
  }

  /**
   * Emitter handed to parsers. Documents get an id and inherited parent fields; streams are parsed
   * again through this component.
   */
  private class RecursiveEmitter implements Emitter {

    private PipelineDocument document;
    private final ParsingComponent parsingComponent;
    private final DocumentEmitter documentEmitter;
    private final ErrorHandler errorHandler;

    RecursiveEmitter(ParsingComponent parsingComponent, DocumentEmitter documentEmitter, ErrorHandler errorHandler) {
      this.parsingComponent = parsingComponent;
      this.documentEmitter = documentEmitter;
      this.errorHandler = errorHandler;
    }

    @Override
    public void emitDocument(PipelineDocument doc, ParserContext context) {
      // The id is generated before parent fields are copied onto the document.
      ParserUtils.generateDocumentID(doc, parsingComponent.parserConfig.getIdField());

      if (this.document != null)
      {
        // Carry over the fields of the parent document.
        doc.addFields(this.document.getFlattenedFields());
      }
      /**
       * Emitters are serially reused even though they produce unique documents, so the parsed-by marker is
       * cleared to keep the AlreadyParsedPredicate from skipping parsers for later documents.
       */
      context.clearParsedBy();
      documentEmitter.emitDocument(doc, context);
    }

    @Override
    public void emitStream(InputStream stream, ParserContext context) throws IOException {
      // archive=false because nested streams are derived data. Passing this emitter as the
      // callback keeps ancestor fields flowing to nested documents.
      parsingComponent.parse(stream, context, this, errorHandler, false);
    }

    @Override
    public void emitError(IOException parsingException, ParserContext context) {
      errorHandler.emitError(parsingException, context);
    }

    @Override
    public void emitStreamWithDocument(InputStream stream, PipelineDocument document, ParserContext context) throws IOException {
      // Ancestor fields accumulate: the new parent takes the current parent's fields before
      // replacing it.
      if (this.document != null)
      {
        document.addFields(this.document.getFlattenedFields());
      }
      // Stays set after the stream returns, so later documents from this emitter also inherit
      // these fields.
      this.document = document;
      emitStream(stream, context);
    }
  }

  /**
   * Stateful, so each parse() call creates its own. alreadyParsed is read after the stream is
   * consumed.
   */
  private class AlreadyParsedPredicate implements Predicate<RuntimeParser> {

    public boolean alreadyParsed;
    private ParserContext context;

    public AlreadyParsedPredicate(ParserContext context) {
      this.context = context;
    }

    @Override
    public boolean test(RuntimeParser parser) {
      // Sets the flag only when a parser is rejected for having parsed this context.
      boolean parsedBy = context.isParsedBy(parser.getId());
      if (parsedBy) {
        alreadyParsed = true;
      }
      return !parsedBy;
    }
  }
}
