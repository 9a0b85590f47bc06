/*
 * Adapts a ContentFetcher plugin to the fetcher controller lifecycle: startup, preFetch, fetch,
 * postFetch and shutdown each rebuild the framework context as the plugin's own context and
 * delegate to the plugin. During fetch, items the plugin emits pass through a result consumer.
 * That consumer forwards ordinary items and turns each Content into either a chunked byte stream
 * (StreamStart, StreamChunk, StreamStop) or, when plugin parsing is enabled, parsed Document and
 * Error items. Content emission runs inside a Retryer, and each attempt draws a fresh stream from
 * the content's supplier. Items and chunks are dropped or cut short once the controller reports it
 * is no longer running.
 */
package com.ixsadex.fusion.connector.plugin.ext.controller;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.parsing.MetadataEnabledDocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.DocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.ErrorHandler;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.component.RetryerProvider;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.content.MetadataEnabledInputStream;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamChunk;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamStart;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamStop;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentFetcherController extends AbstractFetcherController {
  private static final Logger logger = LoggerFactory.getLogger(ContentFetcherController.class);
  private final ContentFetcher fetcher;
  private final ConnectorConfig connectorConfig;
  private final Retryer retryer;
  /**
   * True only when a parsing component is provided and plugin parsing is switched on in the fetch
   * settings; emitContent uses it to choose between parsing and raw streaming.
   */
  private final boolean pluginParsingEnabled;
  /**
   * Null when the provider yields an empty Optional; it is dereferenced only on the parsing path,
   * which pluginParsingEnabled guards.
   */
  private final ParsingComponent parsingComponent;

  @Inject public ContentFetcherController(final ContentFetcher fetcher,
                                          final ConnectorConfig connectorConfig,
                                          final RetryerProvider retryerProvider,
                                          final Provider<Optional<ParsingComponent>> parsingComponentProvider,
                                          final MetricRegistry metricRegistry) {
    super(ContentFetcherController.class.getSimpleName(), connectorConfig, metricRegistry);
    this.fetcher = fetcher;
    this.connectorConfig = connectorConfig;
    this.retryer = retryerProvider.get();
    // Only these two predicates are registered, so failures in reading the stream or in the
    // downstream consumer make an emission attempt eligible for retry.
    this.retryer
        .withRetryOn(throwable -> throwable instanceof IOException)
        .withRetryOn(throwable -> throwable instanceof RuntimeException);
    // The provider is queried separately here and again for pluginParsingEnabled.
    if (parsingComponentProvider.get().isPresent()) {
      this.parsingComponent = parsingComponentProvider.get().get();
    } else {
      this.parsingComponent = null;
    }
    this.pluginParsingEnabled =
        parsingComponentProvider.get().isPresent() && connectorConfig.coreProperties().fetchSettings().pluginParsing();
  }

  /**
   * Unlike the fetch phases, startup and shutdown call the plugin directly rather than through
   * doCall.
   */
  @Override protected StartResult startup(final FetcherContext.StartContext context) {
    return fetcher.start(new ContentFetcher.StartContext(context.getConnectorConfig(), context.getJobRunInfo(),
        context.getNodeInfo(), context.getRequestInfo()));
  }

  @Override public PreFetchResult preFetch(final FetcherContext.PreFetchContext context,
                                           final Consumer<EmittedItem> consumer) {
    return doCall(CallType.PREFETCH, () -> {
      ContentFetcher.PreFetchContext contentContext =
          new ContentFetcher.PreFetchContext(context.getConnectorConfig(), context.getJobRunInfo(),
              context.getNodeInfo(), context.getRequestInfo(), context.getPhase(), (msg, ctx) -> {
            checkIn();
            consumer.accept(msg);
          });
      return fetcher.preFetch(contentContext);
    });
  }

  @Override public FetchResult fetch(final FetcherContext.FetchContext context, final Consumer<EmittedItem> consumer) {
    Logging.diagnostics(() -> logger.info("fetch() call received item: {}", context.getFetchInput().getId()));
    return doCall(CallType.FETCH, () -> {
      ContentFetcher.FetchContext contentContext =
          new ContentFetcher.FetchContext(context.getConnectorConfig(), context.getJobRunInfo(), context.getNodeInfo(),
              context.getRequestInfo(), context.getPhase(), context.getFetchInput(),
              newResultConsumer(context, consumer));
      return fetcher.fetch(contentContext);
    });
  }

  @Override public PostFetchResult postFetch(final FetcherContext.PostFetchContext context,
                                             final Consumer<EmittedItem> consumer) {
    return doCall(CallType.POSTFETCH,
        () -> {
          ContentFetcher.PostFetchContext contentContext =
              new ContentFetcher.PostFetchContext(context.getConnectorConfig(), context.getJobRunInfo(),
                  context.getNodeInfo(), context.getRequestInfo(), context.getPhase(), (msg, ctx) -> {
                    checkIn();
                    consumer.accept(msg);
                  });
          return fetcher.postFetch(contentContext);
        });
  }

  @Override protected StopResult shutdown(final FetcherContext.StopContext context) {
    ContentFetcher.StopContext contentContext =
        new ContentFetcher.StopContext(context.getConnectorConfig(), context.getJobRunInfo(), context.getNodeInfo(),
            context.getRequestInfo());
    return fetcher.stop(contentContext);
  }

  @VisibleForTesting
  public BiConsumer<EmittedItem, ContentFetcher.FetchContext> newResultConsumer(final FetcherContext.FetchContext context,
                                                                                final Consumer<EmittedItem> emitConsumer) {
    return (item, ctx) -> {
      // The input id is used only for the diagnostic log, and is empty when there is no fetch
      // input.
      String inputId = context.getFetchInput() == null ? "" : context.getFetchInput().getId();
      Logging.diagnostics(
          () -> logger.info("Input id={} produced emit item: type={} id={}", inputId, item.getClass().getSimpleName(),
              item.getId()));
      // Items that arrive after the controller has stopped running are dropped without error.
      if (!isRunning()) {
        return;
      }
      if (item instanceof Content) {
        // A parserId is required for every Content item, even when plugin parsing is enabled; the
        // exception propagates out of the plugin's emit call.
        if (Strings.isNullOrEmpty(connectorConfig.parserId())) {
          throw new RuntimeException("No parserId set - either set a parserId or parse this data directly");
        }
        Stopwatch watch = Stopwatch.createStarted();
        // Blocks until the whole content has been emitted or the retries give up, so the stopwatch
        // measures the full emission including retries.
        emitContentWithRetries((Content) item, emitConsumer);
        Logging.diagnostics(
            () -> logger.info("Processing emitted item {} -> {} in {} ms", item.getClass().getSimpleName(), item.getId(),
                watch.stop().elapsed(TimeUnit.MILLISECONDS)));
      } else {
        emitConsumer.accept(item);
      }
    };
  }

  /**
   * Size in bytes of each read buffer, and so the largest size of a StreamChunk; subclasses may
   * override it.
   */
  protected int chunkSize() {
    return 3_072_000;
  }

  private void emitContentWithRetries(Content content, Consumer<EmittedItem> emitConsumer) {
    Supplier<InputStream> inputSupplier = content.getInputStreamSupplier();
    // Content with no input stream supplier emits nothing and raises no error.
    if (inputSupplier != null) {
      try {
        retryer.run(() -> {
          // Each attempt gets a new random stream id, so chunks from a retried attempt never share
          // an id with those of a failed attempt; the parsing path ignores the id.
          emitContent(ModelGenerator.randomId(), content, emitConsumer, inputSupplier);
        });
      } catch (Exception e) {
        logger.error("Retries exceeded or execution failed.", e);
        // Unchecked exceptions are rethrown as they are; checked ones are wrapped.
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
  }

  private void emitContent(String streamId, Content content, Consumer<EmittedItem> emitConsumer,
                           Supplier<InputStream> inputSupplier) throws IOException {
    if (pluginParsingEnabled) {
      parseAndEmitDocuments(content, emitConsumer, inputSupplier);
    } else {
      emitContentStream(streamId, content, emitConsumer, inputSupplier);
    }
  }

  private void emitContentStream(String streamId, Content content, Consumer<EmittedItem> emitConsumer,
                                 Supplier<InputStream> inputSupplier) throws IOException {
    // Guards the finally block so that a StreamStop is sent only for a stream whose StreamStart
    // went out.
    boolean startSent = false;
    long num = 0;
    long byteCount = 0;
    byte[] data = new byte[chunkSize()];

    try (InputStream stream = inputSupplier.get()) {
      if (stream == null) {
        throw new IOException("Could not get input stream from supplier.");
      }
      emitConsumer.accept(StreamStart.builder(content.getId(), streamId).withFields(content.getFields())
          .withMetadata(content.getMetadata()).build());
      // only send the stream stop once a stream start has been emitted
      startSent = true;
      int nRead;
      // IOUtils.read keeps reading until the buffer is full or the stream ends, so each chunk but
      // the last is exactly chunkSize bytes. For example, 7,000,000 bytes give chunks of
      // 3,072,000, 3,072,000 and 856,000 bytes numbered 0 to 2, then a StreamStop with byteCount
      // 7,000,000 and itemCount 3.
      while ((nRead = IOUtils.read(stream, data, 0, data.length)) > 0) {
        checkIn();
        // On shutdown the stream is closed and the loop ends; the finally block still sends a
        // StreamStop carrying the counts so far.
        if (!isRunning()) {
          logger.warn("Content stream closing due to current state = {}", getState());
          stream.close();
          break;
        }
        // Copies only the nRead valid bytes, so a short final read does not emit the stale tail of
        // the buffer.
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          buffer.write(data, 0, nRead);
          buffer.flush();
          buffer.close();
          byte[] resultByteArray = buffer.toByteArray();
          emitConsumer.accept(StreamChunk.builder(streamId, resultByteArray).withNumber(num++).build());
          byteCount += nRead;
        }
        // A fresh read buffer is allocated for each iteration.
        data = new byte[chunkSize()];
      }
    } finally {
      // This also runs when reading or emitting throws midway, closing the partial stream before
      // the exception reaches the retryer.
      if (startSent) {
        emitConsumer.accept(StreamStop.builder(streamId).withByteCount(byteCount).withItemCount(num).build());
      }
    }
  }

  private void parseAndEmitDocuments(Content content, Consumer<EmittedItem> emitConsumer,
                                     Supplier<InputStream> inputSupplier) {
    // Both the initial resource name and the raw document id are the content id; the emitter later
    // compares parsed resource names against it.
    DefaultParserContext context = new DefaultParserContext();
    context.setInitialResourceName(content.getId());
    context.setCollectionId(connectorConfig.collectionId());
    context.setIndexingPipelineId(connectorConfig.pipelineId());
    context.setRawDocId(content.getId());

    // Set by the document emitter when the first parsed document arrives, and read after parsing
    // finishes.
    AtomicBoolean parsedItemIsSelfParent = new AtomicBoolean();

    try (InputStream stream = inputSupplier.get()) {
      // A content type is passed to the parser only when the stream carries metadata and reports
      // one.
      if (stream instanceof MetadataEnabledInputStream) {
        Optional<String> contentType = ((MetadataEnabledInputStream) stream).getContentType();
        contentType.ifPresent(context::setContentType);
      }
      DocumentEmitter documentEmitter =
          new ContentFetcherDocumentEmitter(content, parsedItemIsSelfParent, parsingComponent, emitConsumer);
      ErrorHandler errorHandler = new ContentFetcherErrorHandler(emitConsumer);
      parsingComponent.parse(stream, context, documentEmitter, errorHandler, false);
    } catch (Exception e) {
      // Exceptions are rethrown, wrapped if checked, so the surrounding retryer sees the failure.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
    // don't re-emit document as sibling if it's a self parent
    if (!parsedItemIsSelfParent.get()) {
      emitConsumer.accept(Document.builder(content.getId()).withFields(content.getFields())
          .withMetadata(content.getMetadata()).build());
    }
  }

  /**
   * Turns each parsed PipelineDocument into a Document whose parent is the content, merging the
   * content's fields with the parsed fields.
   */
  @VisibleForTesting static class ContentFetcherDocumentEmitter implements DocumentEmitter {
    private final Content                      content;
    private final AtomicBoolean                parsedItemIsSelfParent;
    /**
     * Ensures that only the first parsed document decides the self-parent flag.
     */
    private final AtomicBoolean                isFirstEmitDocumentInvocation;
    private final ParsingComponent             parsingComponent;
    private final MetadataEnabledDocumentEmitter metadataEnabledEmitter;
    private final Consumer<EmittedItem>        emitConsumer;

    public ContentFetcherDocumentEmitter(final Content content,
                                         final AtomicBoolean parsedItemIsSelfParent,
                                         final ParsingComponent parsingComponent,
                                         final Consumer<EmittedItem> emitConsumer) {
      this.content = content;
      this.parsedItemIsSelfParent = parsedItemIsSelfParent;
      this.isFirstEmitDocumentInvocation = new AtomicBoolean(true);
      this.parsingComponent = parsingComponent;
      this.metadataEnabledEmitter =
          new MetadataEnabledDocumentEmitter(parsingComponent.getParserConfig().getIdField());
      this.emitConsumer = emitConsumer;
    }

    @Override public void emitDocument(PipelineDocument inputDoc, ParserContext ctx) {
      final PipelineDocument doc = metadataEnabledEmitter.apply(inputDoc, ctx);
      if (isFirstEmitDocumentInvocation.compareAndSet(true, false)) {
        // The content counts as its own parent when the first document's absolute resource name
        // equals the content id.
        parsedItemIsSelfParent.set(Objects.equals(content.getId(), ctx.getAbsoluteResourceName()));
      }
      // Copies the content's fields into a new map, so parsed fields override these copies and
      // leave the content's map untouched; a parsed field replaces a content field of the same
      // name.
      Map<String,Object> fields = Optional.ofNullable(content.getFields()).map(HashMap::new).orElse(Maps.newHashMap());
      // Groups the flattened fields by name. Two "author" fields become an Object[] of both
      // values, while a single field stays a scalar value.
      doc.getFlattenedFields().stream().collect(Collectors.groupingBy(PipelineField::getName)).entrySet().stream()
         .forEach(entry -> addValuesToMap(fields, entry.getKey(), entry.getValue()));

      // A copy of the content's metadata is attached to every parsed document.
      Map<String,Object> metadata = Optional.ofNullable(content.getMetadata()).map(HashMap::new).orElse(Maps.newHashMap());
      Document document =
          Document.builder(getParsedDocId(ctx, doc)).withParentId(content.getId())
              .withFields(fields).withMetadata(metadata).build();
      try {
        logger.debug("Emitting parsed document: {}", document.getId());
        // Failures in the consumer are logged and swallowed, so one bad document neither stops the
        // parse nor triggers a retry of the content.
        emitConsumer.accept(document);
      } catch (Exception e) {
        logger.error("Error while emitting content!", e);
      }
    }

    private void addValuesToMap(Map<String,Object> map, String key, List<PipelineField> fields) {
      if (fields == null || fields.isEmpty()) {
        return;
      }
      if (fields.size() == 1) {
        map.put(key, fields.iterator().next().getValue());
      } else {
        map.put(key, fields.stream().map(PipelineField::getValue).toArray());
      }
    }

    /**
     * The first value of the configured id field is used when it is non-empty; it is expected to
     * be a String. Otherwise the absolute resource name becomes the id.
     */
    private String getParsedDocId(ParserContext ctx, PipelineDocument doc) {
      final String idFieldName = parsingComponent.getParserConfig().getIdField();
      if (!Strings.isNullOrEmpty(idFieldName)) {
        final String idFieldValue = (String) doc.getFirstFieldValue(idFieldName);
        if (!Strings.isNullOrEmpty(idFieldValue)) {
          return idFieldValue;
        }
      }
      return ctx.getAbsoluteResourceName();
    }
  }

  /**
   * Logs each parse error and emits an Error item keyed by the resource name, carrying the message
   * of the root cause.
   */
  private static class ContentFetcherErrorHandler implements ErrorHandler {
    private final Consumer<EmittedItem> emitConsumer;

    public ContentFetcherErrorHandler(Consumer<EmittedItem> emitConsumer) {
      this.emitConsumer = emitConsumer;
    }

    @Override public void emitError(IOException err, ParserContext ctx) {
      logger.error("Parsing error!", err);
      emitConsumer.accept(com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.builder(ctx.getAbsoluteResourceName())
          .withError(Throwables.getRootCause(err).getMessage()).build());
    }
  }

}
