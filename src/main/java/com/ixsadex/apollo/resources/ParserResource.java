/*
 * REST resource for parser configurations: CRUD comes from the inherited base class, and the JSON
 * schema is assembled from every parser type the factory knows. Two POST endpoints on "{id}/parse"
 * (multipart form or raw body) build a ParserContext per stream and call the shared parse method.
 * That method runs the configured parsing component, caps documents per stream at the limit,
 * drains and stops the stream once the cap is hit, and returns how many documents it accepted. IO
 * failures travel as UncheckedIOException and are mapped to a RESTError status by
 * throwAsRESTError.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.SkippingQueue;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.pipeline.parse.api.DocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserDiagnostic;
import com.ixsadex.apollo.pipeline.parse.api.ParserErrors;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.api.ParsingException;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.resources.validators.AbstractCrudEntityValidator;
import com.ixsadex.apollo.resources.validators.ParserConfigValidator;
import com.ixsadex.apollo.rest.ParserContextAdditionalInfo;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("parsers")
@Path("/parsers")
public class ParserResource extends DefaultCrudResource<ParserConfig> implements ParserClientResource {
  /**
   * Request-scoped extra context entries, copied into every ParserContext built by the parse
   * endpoints.
   */
  @Context
  public ParserContextAdditionalInfo parserContextAdditionalInfo;

  /**
   * Resolves the parsing component for a parser id inside parse.
   */
  private final Parsers parsers;
  /**
   * Supplies the parser type names and their config classes for the schema.
   */
  private final ParserFactory parserFactory;
  private static final Logger LOG = LoggerFactory.getLogger(ParserResource.class);

  @Inject
  public ParserResource(ItemReadWriteStore<ParserConfig> parserStore, ServiceInstanceFactory serviceFactory,
                        ParserFactory parserFactory, Parsers parsers, LinkManager linkManager) {
    super(ParserConfig.class, parserStore, serviceFactory, linkManager);
    this.parsers = parsers;
    this.parserFactory = parserFactory;
  }

  /**
   * Each parser type becomes one oneOf branch, so a parser stage must match exactly one type's
   * config schema.
   */
  @Override protected ObjectType doGetEntitySchema() {
    ObjectType parserSchema = SchemaGenerator.processObject(ParserConfig.class);
    ObjectType parserStageSchema = ObjectType.create();
    parserFactory.getParserTypes().forEach((type) -> {
      Class<? extends ParserStageConfig> configClass = parserFactory.getConfigClass(type);
      ObjectType oneOfSchema = SchemaGenerator.processObject(configClass);
      // We need to attach the discriminator to this to make this work within oneOf
      oneOfSchema.withProperty("type",
        StringType.create().withDefaultValue(type).withAllowedValues(type));
      // Requiring "type" and forbidding extra properties keeps a stage from matching several oneOf
      // branches at once.
      oneOfSchema.withRequired("type");
      oneOfSchema.withAdditionalProperties(false);
      parserStageSchema.addOneOf(oneOfSchema);
    });

    parserSchema.withProperty("parserStages", ArrayType.createObjectArray(parserStageSchema));
    return parserSchema;
  }

  @POST
  @Path("{id}/parse")
  @Consumes("multipart/form-data")
  @Produces("application/json")
  @Override
  public ParserClientResource.ParserResponse parseFileForm(
    @PathParam("id") String parserId,
    @QueryParam("limit") @DefaultValue("100") Integer limit,
    @QueryParam("offset") @DefaultValue("0") Integer offset,
    FormDataMultiPart form)
    throws RESTError {
    // Zero is accepted for limit and offset; with limit 0 every document and error is dropped, but
    // the streams are still parsed to the end.
    checkParams(limit, offset);
    ParserResponse resp = new ParserResponse();
    // Capacity is limit + 1, and the offset is handed to the SkippingQueue wrapper; when offer
    // fails, the emitter in parse simply does not count that document.
    Queue<PipelineDocument> docs = SkippingQueue.wrap(new LinkedBlockingQueue<>(limit + 1), offset);
    Queue<ParserErrorResponse> errors = new LinkedBlockingQueue<>(limit + 1);
    long t0 = System.nanoTime();
    List<ParserDiagnostic> diagnostics = new ArrayList<>();
    int totalDocs;
    try {
      // All parts share the document, error and diagnostic queues, but the cap applies to each
      // part separately. With limit 10 and three parts of 20 documents each, the total can reach
      // 30, while the response still lists at most 10 documents.
      totalDocs = form.getFields().values().stream()
        .flatMap(Collection::stream)
        .mapToInt(bodyPart -> {
          // Each part gets its own context, so its resource name and content type come only from
          // its own disposition and media type.
          ParserContext context = new DefaultParserContext();
          context.setInitialResourceName(bodyPart.getFormDataContentDisposition().getFileName());
          context.setInitialContentType(bodyPart.getMediaType().toString());
          parserContextAdditionalInfo.forEach(context::put);
          InputStream is = bodyPart.getEntityAs(InputStream.class);
          int nbrParsedDocuments;
          try {
            nbrParsedDocuments = parse(parserId, is, context, docs, errors, diagnostics, limit);
          } catch (IOException e) {
            // The stream lambda cannot throw checked exceptions, so the IOException is wrapped and
            // unwrapped again in the catch below.
            throw new UncheckedIOException(e);
          }
          return nbrParsedDocuments;
        })
        .sum();
    } catch (UncheckedIOException ex) {
      // throwAsRESTError always throws, so the return after it only satisfies the compiler.
      throwAsRESTError(ex);
      return resp; // unreachable
    }
    long t1 = System.nanoTime();
    // toIntExact throws ArithmeticException if the elapsed milliseconds exceed the int range.
    int time = Math.toIntExact(TimeUnit.NANOSECONDS.toMillis(t1 - t0));
    resp.setTotalTimeMs(time);
    // Counts every body part in the form, including parts that produced no documents.
    resp.setParsedStreams((int) form.getFields().values().stream().flatMap(Collection::stream).count());
    resp.setTotalDocuments(totalDocs);
    // The queues can hold limit + 1 entries, so the response is trimmed to limit here.
    docs.stream().limit(limit).forEach(resp::addDocument);
    errors.stream().limit(limit).forEach(resp::addError);
    resp.setDiagnostics(diagnostics);
    return resp;
  }

  @POST
  @Path("{id}/parse")
  @Consumes("*/*")
  @Produces("application/json")
  @Override
  public ParserClientResource.ParserResponse parseFileDirect(
    @PathParam("id") String parserId,
    @QueryParam("limit") @DefaultValue("100") Integer limit,
    @QueryParam("offset") @DefaultValue("0") Integer offset,
    @HeaderParam("Content-Type") @DefaultValue("application/octet-stream") String contentType,
    @HeaderParam("Content-Disposition") ContentDisposition contentDisposition,
    InputStream is) throws RESTError {
    checkParams(limit, offset);
    // A missing body gives 400 before any context or queue is built.
    if (is == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
        "Missing data stream");
    }
    ParserContext context = new DefaultParserContext();
    // Each disposition attribute is added as an initial context key only when present. Dates go
    // through DateUtils.solrFormat, and a size of -1 is treated as absent.
    if (contentDisposition != null) {
      if (contentDisposition.getFileName() != null)
        context.setInitialResourceName(contentDisposition.getFileName());
      if (contentDisposition.getCreationDate() != null) {
        context.putSingle(ParserContext.initial("creation_time"),
          DateUtils.solrFormat(contentDisposition.getCreationDate()));
      }
      if (contentDisposition.getModificationDate() != null) {
        context.putSingle(ParserContext.initial("last_modified"),
          DateUtils.solrFormat(contentDisposition.getModificationDate()));
      }
      if(contentDisposition.getSize() != -1) {
        context.putSingle(ParserContext.initial("content_length"),
          contentDisposition.getSize());
      }
    }
    // The Content-Type header defaults to application/octet-stream when the client sends none.
    context.setInitialContentType(contentType);

    if(parserContextAdditionalInfo != null) {
      parserContextAdditionalInfo.forEach(context::put);
    }

    ParserResponse resp = new ParserResponse();
    // Same queue sizing as the multipart endpoint; here there is only one stream, so maxDocs
    // bounds the total directly.
    Queue<PipelineDocument> docs = SkippingQueue.wrap(new LinkedBlockingQueue<>(limit + 1), offset);
    Queue<ParserErrorResponse> errors = new LinkedBlockingQueue<>(limit + 1);
    List<ParserDiagnostic> diagnostics = new ArrayList<>();
    long t0 = System.nanoTime();
    int totalDocs;
    try {
      totalDocs = parse(parserId, is, context, docs, errors, diagnostics, limit);
    } catch (IOException ex) {
      throwAsRESTError(new UncheckedIOException(ex));
      return resp; // unreachable
    }
    long t1 = System.nanoTime();
    int time = Math.toIntExact(TimeUnit.NANOSECONDS.toMillis(t1 - t0));
    resp.setTotalTimeMs(time);
    resp.setTotalDocuments(totalDocs);
    resp.setParsedStreams(1);
    docs.stream().limit(limit).forEach(resp::addDocument);
    errors.stream().limit(limit).forEach(resp::addError);
    resp.setDiagnostics(diagnostics);
    return resp;
  }

  /**
   * Preconditions failures (null or negative values) are turned into a 400 RESTError carrying the
   * precondition message.
   */
  void checkParams(Integer limit, Integer offset) throws RESTError {
    try {
      Preconditions.checkNotNull(offset, "Offset should be non-null");
      Preconditions.checkNotNull(limit, "Limit should be non-null");
      Preconditions.checkState(offset > -1, "Offset must be positive or zero");
      Preconditions.checkState(limit > -1, "Limit must be positive or zero");
    } catch (NullPointerException | IllegalStateException e) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
        e.getMessage());
    }
  }

  /**
   * Returns the number of documents accepted into docsOut, which stops growing at maxDocs.
   */
  int parse(String parserId, InputStream inputStream, ParserContext context, Queue<PipelineDocument> docsOut,
                     Queue<ParserErrorResponse> errors, List<ParserDiagnostic> diagnostics, int maxDocs) throws IOException {
    ParsingComponent parsingComponent = parsers.getParsingComponent(parserId);
    AtomicInteger totalDocs = new AtomicInteger(0);
    try {
      // Documents and errors reach the caller's queues only through these two callbacks.
      parsingComponent.parse(inputStream, context, new DocumentEmitter() {
        @Override
        public void emitDocument(PipelineDocument doc, ParserContext context) {
          // Once the cap is reached, later documents are dropped. With maxDocs 0 this returns on
          // the first document, so nothing is counted and no drain happens.
          if (totalDocs.get() == maxDocs) {
            return;
          }

          // Non-internal context entries are copied into the document under "parser" metadata
          // keys, which the prefixed id lookup below relies on.
          context.forEachNonInternal((k, vs) -> vs.forEach(v -> doc.addField(PipelineDocument.metadataKey("parser", k), v)));

          // "id-field" is expected to be a list whose first element names the field. When it is
          // absent, the empty name skips id assignment entirely.
          String idField = context.get("id-field") == null ? ""
            : String.valueOf(((List<?>) context.get("id-field")).get(0));
          String prefixIdField = PipelineDocument.metadataKey("parser", idField);
          // The raw field is tried first and the "parser"-prefixed metadata copy second; a
          // document that already has an id is left alone.
          if (doc.getId() == null && !idField.isEmpty()) {
            if (!doc.getFields(idField).isEmpty()) {
              doc.setId(String.valueOf(doc.getFirstField(idField).getValue()));
            } else {
              LOG.warn("Cannot set id as pipeline field for " + idField + ", is empty");
            }
            if (doc.getId() == null && !doc.getFields(prefixIdField).isEmpty()) {
              doc.setId(String.valueOf(doc.getFirstField(prefixIdField).getValue()));
            } else {
              LOG.warn("Cannot set id as pipeline field for " + prefixIdField + ", is empty");
            }
          }

          // A refused offer leaves totalDocs unchanged, so that document does not count toward the
          // cap.
          boolean statusOffer = docsOut.offer(doc);
          if (!statusOffer) {
            // something went wrong with offsets or capacity
            return;
          }
          // With maxDocs 100, the 100th accepted document drains the rest of the input in
          // 4096-byte reads, then throws StreamClosedAcceptably to end parsing. That exception is
          // caught below and is not treated as an error.
          if (totalDocs.incrementAndGet() == maxDocs) {
            try {
              byte[] bs = new byte[4096];
              while (inputStream.read(bs, 0, bs.length) != -1) {
                // Drain the rest of the stream
              }
              throw new ParsingComponent.StreamClosedAcceptably();
            } catch (IOException e) {
              throw new UncheckedIOException(e);
            }
          }
        }

        @Override
        public void emitDiagnostic(ParserDiagnostic diagnostic) {
          diagnostics.add(diagnostic);
        }
      }, (err, ctx) -> {
        // Errors stop being recorded once the document cap is reached. offer also quietly drops
        // errors beyond the queue's limit + 1 capacity.
        if (totalDocs.get() == maxDocs) {
          return;
        }
        // The error response gets its own map of the non-internal context entries at the time of
        // the error.
        Map<String, List<Object>> copy = new HashMap<>();
        ctx.forEachNonInternal(copy::put);
        errors.offer(new ParserErrorResponse(err.getMessage(), copy));
      }, false);
    } catch (UncheckedIOException e) {
      // Rethrows the IOException raised while draining, so callers see the original exception
      // type.
      throw e.getCause();
    } catch (ParsingComponent.StreamClosedAcceptably acceptably) {
      // document limit reached; stop parsing without an error
    }
    return totalDocs.get();
  }

  /**
   * A new validator is created on each call.
   */
  @Override
  protected Optional<AbstractCrudEntityValidator<ParserConfig>> getResourceValidator() {
    ParserConfigValidator validator = new ParserConfigValidator();
    return Optional.of(validator);
  }

  /**
   * Rethrows an exception coming from the Parser service as a RESTError. A missing parser or media
   * type gives BAD_REQUEST; any other parsing error, or an unknown one, gives INTERNAL_SERVER_ERROR.
   *
   * @param ex the wrapped exception
   */
  private void throwAsRESTError(UncheckedIOException ex) throws RESTError {
    if (ex.getCause() instanceof ParsingException) {
      // Only the two "not found" error types become 400 with the exception message. Every other
      // ParsingException becomes 500 carrying its nested cause.
      if (((ParsingException) ex.getCause()).getErrorType() == ParserErrors.CouldNotFindParserForStream
        || ((ParsingException) ex.getCause()).getErrorType() == ParserErrors.NoMediaTypeFound)
        throw new RESTError(Response.Status.BAD_REQUEST,
          ((ParsingException) ex.getCause()).getErrorType(),
          ex.getCause().getMessage());
      else
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
          ((ParsingException) ex.getCause()).getErrorType(),
          ex.getCause().getCause());
    }
    // Causes that are not ParsingException, such as plain IO failures, end up here as an Unknown
    // error.
    throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
      ParserErrors.Unknown, ex.getCause());
  }
}
