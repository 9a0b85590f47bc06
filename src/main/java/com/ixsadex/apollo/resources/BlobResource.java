/*
 * Serves the blob REST collection on top of BlobStore: listing blobs, fetching or probing one
 * blob, storing, deleting, and a manifest migration. Reads and deletes pass each blob through an
 * in-context strategy built from the request's query parameters and LinkManager, so a blob outside
 * the caller's context is treated as not there. Writes check the content type, update mode, blob
 * type and metadata keys before storing. After storing they update context links and the
 * orchestrator, then post a BlobResourceMessage on the MessageBus and wait for its result. A
 * failed result becomes an error response even though the store change has already happened.
 * Headers describing a blob are built in one place, writeBlobToResponse, which GET, HEAD and PUT
 * share.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobHeaders;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.BlobErrors;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.component.BlobCollectionRegistrar;
import com.ixsadex.apollo.component.BlobConfiguration;
import com.ixsadex.apollo.component.crud.ClearLinksDeleteStrategy;
import com.ixsadex.apollo.component.crud.ContextLinkUpdateStrategy;
import com.ixsadex.apollo.component.crud.DeleteBuilder;
import com.ixsadex.apollo.component.crud.DeleteFunction;
import com.ixsadex.apollo.component.crud.InContextListFilterStrategy;
import com.ixsadex.apollo.component.crud.InContextReadStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorUpdateStrategy;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.message.MessageBus;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessage;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessageResult;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.util.BlobPathUtils;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("blobs")
@Path("/blobs")
public class BlobResource extends AbstractResource implements BlobClientResource {
  public static final String BLOB_ACTION_EVENT_TEMPLATE = "resources.blobs.%s";

  private static transient Logger logger = LoggerFactory.getLogger(BlobResource.class);

  private final BlobStore blobStore;
  private final BlobConfiguration blobConfig;
  /**
   * A key must start with a letter or underscore and then use only letters, digits, dash,
   * underscore and dot: 'my-key.1' passes, while '1key' and 'my key' fail.
   */
  public static Pattern ALLOWED_METADATA_KEY_PATTERN = Pattern.compile("[_A-Za-z][-_.A-Za-z0-9]*");
  /**
   * Built per instance in the constructor from the configuration field pretty names plus reserved
   * words, and matched case-insensitively against the whole key.
   */
  public final Pattern DISALLOWED_METADATA_KEY_PATTERN;
  private final MessageBus messageBus;
  private final LinkManager linkManager;

  // injected
  @Context
  private HttpServletResponse proxiedResponse;
  @Context
  private Request request;
  @Context
  private UriInfo uriInfo;
  @Context
  private OrchestratorUpdateStrategy orchestratorUpdateStrategy;
  @Context
  private OrchestratorDeleteStrategy orchestratorDeleteStrategy;

  // placeholder version passed where the blob API does not track versions
  public static final int FAKE_VERSION = -1;

  @Inject
  public BlobResource(BlobStore blobStore,
                      BlobConfiguration blobConfig,
                      BlobCollectionRegistrar blobCollectionRegistrar,
                      ServiceInstanceFactory serviceInstanceFactory,
                      MessageBus messageBus,
                      LinkManager linkManager) {
    super(serviceInstanceFactory);

    // initialize DISALLOWED_METADATA_KEY_PATTERN
    StringBuilder builder = new StringBuilder("[-_.]*(?:");
    // Example: with a pretty name such as 'max size' the result is
    // [-_.]*(?:max[-_.]*size|...|metadata|file)[-_.]*. That rejects 'Max_Size', '_maxsize.' and
    // 'FILE', but 'filename' passes because matches() needs the whole key to fit.
    for (String prettyName : BlobConfiguration.Field.getAllPrettyNames()) {
      // if metadata key contains spaces, try also fuzzing by using [-_.]* instead of plain " "
      builder.append(prettyName.replaceAll(" ", "[-_.]*")).append('|');
    }
    // hardcoded names that should never be used as metadata keys
    builder.append("metadata|file)[-_.]*");
    DISALLOWED_METADATA_KEY_PATTERN = Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE);

    this.blobStore = blobStore;
    this.blobConfig = blobConfig;
    this.messageBus = messageBus;
    this.linkManager = linkManager;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<Blob> listBlobManifests(
          @QueryParam("dir") String dirFilter,
          @QueryParam("recurse") @DefaultValue("false") Boolean shouldRecurse,
          @QueryParam("showdirs") @DefaultValue("false") Boolean shouldShowDirs,
          @Context BlobFilterParams blobFilters) throws RESTError {

    // A type filter is checked first, so an unknown type gives a 400 before the store is touched.
    if (blobFilters.getBlobType() != null) {
      validateResourceType(blobFilters.getBlobType());
    }

    try {
      final Collection<Blob> allBlobs;
      // Without any filter the dir, recurse and showdirs parameters are not used, and only the
      // hidden flag reaches listBlobs.
      if (blobFilters.size() > 0) {
        allBlobs = blobStore.findBlobs(dirFilter, shouldRecurse, shouldShowDirs, blobFilters);
      } else {
        allBlobs = blobStore.listBlobs(blobFilters.isShowingHiddenBlobs());
      }

      // copy the collection into a List
      InContextListFilterStrategy<Blob> inContextListStrategy = new InContextListFilterStrategy<Blob>(
              () -> uriInfo.getQueryParameters(), linkManager);
      // Drops every blob the in-context strategy rejects for the current query parameters.
      Collection<Blob> inContextBlobs = inContextListStrategy.filterList(allBlobs.stream().collect(Collectors.toList()));

      Collection<Blob> filteredBlobs = new ArrayList<>();
      for (Blob blob : inContextBlobs) {
        // If we don't want to include hidden blobs and this blob is hidden, then move along
        if (blob.isHidden() && !blobFilters.isShowingHiddenBlobs()) {
          continue;
        }

        filteredBlobs.add(blob);
      }

      return filteredBlobs;
    } catch (IOException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.IO, "Could not list blobs", e);
    }
  }

  @HEAD
  @Path("{id:.*}")
  @Produces(MediaType.WILDCARD)
  public Response getBlobMetadata(@PathParam("id") String blobId) throws RESTError {
    return buildBlobResponse(request, blobId, false);
  }

  @GET
  @Path("{id:.*}")
  @Produces(MediaType.WILDCARD)
  public Response getBlob(@PathParam("id") String blobId) throws RESTError {
    return buildBlobResponse(request, blobId, true);
  }

  /**
   * HEAD and GET both use this. includeContent decides only whether the stream becomes the entity;
   * both set Content-Length from the blob size. The path is cleaned first, so the lookup, the
   * directory check and the headers all use the same form.
   */
  Response buildBlobResponse(Request request, String pathRaw, boolean includeContent) {
    final String path = BlobPathUtils.cleanPath(pathRaw);

    try {
      Optional<Blob> optionalBlob = blobStore.getBlob(path);

      // A blob outside the request's context falls through to the directory check and then to 404,
      // as if it did not exist.
      if (contextFilterRequestedBlob(optionalBlob, uriInfo, linkManager)) {
        Blob blob = optionalBlob.get();
        // The ETag is the blob version as a string, and the modified time backs date conditions. A
        // non-null builder, such as a 304 when a GET's If-None-Match carries the current version,
        // is sent as is, without content.
        EntityTag blobVersion = new EntityTag(Long.toString(blob.getVersion()));
        ResponseBuilder builder = request.evaluatePreconditions(blob.getModifiedTime(), blobVersion);
        if (builder != null) {
          return builder.build();
        } else {
          ResponseBuilder responseBuilder = Response.ok();
          writeBlobToResponse(responseBuilder, blob);

          if (includeContent) {
            responseBuilder.header(HttpHeaders.CONTENT_LENGTH, blob.getSize());
            // The opened stream is handed to JAX-RS as the entity, and JAX-RS writes it out after
            // this method returns.
            responseBuilder.entity(blob.open());
          } else {
            responseBuilder.header(HttpHeaders.CONTENT_LENGTH, blob.getSize());
          }

          return responseBuilder.build();
        }
      } else if (blobStore.isBlobDirectory(path)) {
        ResponseBuilder responseBuilder = Response.status(204);

        responseBuilder.header("fusion-blob-type", BlobResourceType.DIR.getName());
        BlobPathUtils.PathNameParts pathNameParts = BlobPathUtils.getPathNameParts(path);
        responseBuilder.header("fusion-blob-id", path);
        responseBuilder.header("fusion-blob-path", pathNameParts.getRootedFullyQualifiedPathName());
        responseBuilder.header("fusion-blob-dir", pathNameParts.getFullPath());
        responseBuilder.header("fusion-blob-filename", pathNameParts.getFileName());

        return responseBuilder.build();
      } else {
        RESTError notFoundRESTError =
          new RESTError(Response.Status.NOT_FOUND, BlobErrors.NotExist, "No blob with path '" + path + "' was found");
        return notFoundRESTError.toResponse();
      }
    } catch (Exception e) {
      // Any exception during lookup or header building becomes a 500 response instead of being
      // thrown, including an id that Paths.get rejects in writeBlobToResponse.
      return new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.General,
                           e).toResponse();
    } catch (ComponentError componentError) {
      return componentError.toRESTError().toResponse();
    }
  }

  /**
   * For GETs on a specific blob object we need to look up the {@code href} approach to determine if the caller has
   * provided some constraints on how to qualify a blob object in the context springing from its caller. This
   * allows a blob created from one collection to be viewed from a different collection.
   *
   * @param blob The (possibly {@code null}) target object to test if it is in the context
   * @param uriInfo The request's query parameters used to create the query in the context
   * @param linkManager The link manager used to resolve the context
   *
   * @return {@code true} if either there is no context or it's in context; {@code false} otherwise.
   */
  public static boolean contextFilterRequestedBlob(Blob blob, UriInfo uriInfo, LinkManager linkManager)
    throws ComponentError {

    // A null blob becomes an absent Optional and goes through the same check.
    return contextFilterRequestedBlob(Optional.fromNullable(blob), uriInfo, linkManager);
  }

  /**
   * For GETs on a specific blob object we need to look up the {@code href} approach to determine if the caller has
   * provided some constraints on how to qualify a blob object in the context springing from its caller. This
   * allows a blob created from one collection to be viewed from a different collection.
   *
   * @param blobOptional The (possibly absent) target object to test if it is in the context
   * @param uriInfo The request's query parameters used to create the query in the context
   * @param linkManager The link manager used to resolve the context
   *
   * @return {@code true} if either there is no context or it's in context; {@code false} otherwise.
   */
  public static boolean contextFilterRequestedBlob(Optional<Blob> blobOptional, UriInfo uriInfo, LinkManager linkManager)
    throws ComponentError {

    // The query parameters come through a lambda, so uriInfo is read only when the strategy calls
    // it.
    InContextReadStrategy<Blob> inContextReadStrategy = new InContextReadStrategy<>(
            () -> uriInfo.getQueryParameters(), linkManager);

    // FAKE_VERSION fills the version slot; only whether the returned item is present is used.
    final ItemReadStore.ItemAndVersion<Blob> blobItemAndVersion =
      inContextReadStrategy.apply(ItemReadStore.ItemAndVersion.of(blobOptional.orNull(), FAKE_VERSION));
    return blobItemAndVersion.isPresent();
  }

  void writeBlobToResponse(ResponseBuilder responseBuilder, Blob blob) {
    // fails with an InvalidPathException if the id is not a valid path
    Paths.get(blob.getId());
    EntityTag blobVersion = new EntityTag(Long.toString(blob.getVersion()));
    // Copied so that the removal below leaves the blob's own metadata untouched; a blob without a
    // resourceType entry reports the default type.
    Map<String, String> blobMetadata = new HashMap<>(blob.getMetadata());
    String blobType = blobMetadata.getOrDefault("resourceType", DEFAULT_FUSION_BLOB_RESOURCE_TYPE.getName());
    // Special case, we are going to hide this metadata entry from getting returned on the headers
    blobMetadata.remove("resourceType");
    BlobPathUtils.PathNameParts pathNameParts = BlobPathUtils.getPathNameParts(blob.getId());

    responseBuilder
      .header(HttpHeaders.CONTENT_TYPE, blob.getContentType())
      .header(HttpHeaders.LAST_MODIFIED, blob.getModifiedTime())
      .header(HttpHeaders.ETAG, blobVersion)
      .header("fusion-blob-id", blob.getId())
      .header("fusion-blob-path", pathNameParts.getRootedFullyQualifiedPathName())
      .header("fusion-blob-dir", pathNameParts.getFullPath())
      .header("fusion-blob-filename", pathNameParts.getFileName())
      .header("fusion-blob-version", blob.getVersion())
      .header("fusion-blob-md5", blob.getMD5())
      .header("fusion-blob-last-modified", blob.getModifiedTime().getTime())
      .header("fusion-blob-type", blobType) // Note that we can do this, because blobMetadata.remove("resourceType") above ^
      .header("fusion-blob-size", blob.getSize());

    // Each remaining metadata entry becomes its own header under the BlobHeaders prefix, the same
    // prefix validateMetadata checks keys with on upload.
    blobMetadata.forEach((k, v) -> responseBuilder.header(BlobHeaders.addPrefix(k), v));
  }

  @PUT
  @Path("{id:.*}")
  @Consumes(MediaType.WILDCARD)
  @Produces(MediaType.APPLICATION_JSON)
  public Response putBlob(
    @PathParam("id") String blobId,
    @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"0\"") IfMatchHeader ifMatch,
    @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue("application/octet-stream") String contentType,
    @HeaderParam("fusion-blob-type") String blobType,
    @Context BlobMetadata blobMetadata,
    @QueryParam("commit") @DefaultValue("true") boolean commit,
    @QueryParam("update") @DefaultValue("both") String update,
    InputStream is) throws RESTError {

    // Form-encoded uploads get 406 with a pointer to multipart. The comparison is case-insensitive
    // against the whole header value, so only that exact media type is refused.
    if (contentType.equalsIgnoreCase(MediaType.APPLICATION_FORM_URLENCODED)) {
      throw new RESTError(Response.Status.NOT_ACCEPTABLE, BlobErrors.General,
                          "Please use " + MediaType.MULTIPART_FORM_DATA + " for form uploads");
    }

    // The update parameter must name data, metadata or both; any other value fails with 400 before
    // the body is read.
    java.util.Optional<BlobStore.BlobUpdateType> blobUpdateTypeOptional = BlobStore.BlobUpdateType.fromString(update);
    if (!blobUpdateTypeOptional.isPresent()) {
      throw new RESTError(Response.Status.BAD_REQUEST, BlobErrors.General,
                          String.format("%s is not a supported type of update - must be 'data', 'metadata', or 'both' (default)",
                                  update));
    }
    // The type header wins over the query parameters. The resolved type is stored as the
    // resourceType metadata entry, so it is validated along with the client's keys and later shows
    // up in the type header.
    BlobResourceType blobResourceType =
      resolveBlobType(blobType, uriInfo.getQueryParameters(), BlobResourceType.UNSPECIFIED);
    blobMetadata.put("resourceType", blobResourceType.getName());
    validateMetadata(blobMetadata);

    try {
      logger.info(String.format("Storing the blob %s of type %s into solr with update type of %s", blobId, blobType, update));
      // The If-Match value goes to the store as a number, 0 when the header is absent; a
      // VERSION_MISSMATCH from the store maps to 409 below.
      Optional<Blob> blob = blobStore
              .putBlob(blobId, ifMatch.toLong(), contentType, blobMetadata,
                      commit, blobUpdateTypeOptional.get(), is, Optional.of(uriInfo));

      // An empty result is treated as a store failure and answered with 500.
      if (!blob.isPresent()) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.IO, new RuntimeException("Error putting the blob."));
      }

      // Links and then the orchestrator are updated only after the store succeeds, each with the
      // stored blob and FAKE_VERSION.
      ContextLinkUpdateStrategy<Blob> blobContextLinkUpdateStrategy = new ContextLinkUpdateStrategy(() -> uriInfo, linkManager);

      final ItemReadStore.ItemAndVersion<Blob> blobItemAndVersion =
              ItemReadStore.ItemAndVersion.of(blob.get(), FAKE_VERSION);
      blobContextLinkUpdateStrategy.apply(blobItemAndVersion);

      // let the orchestrator know about the update
      orchestratorUpdateStrategy.apply(blobItemAndVersion);

      // Post-processing runs last and synchronously. If it reports failure the client gets an
      // error even though the blob is stored, unless a handler removed it, as WebappMessageHandler
      // does on a version mismatch.
      publishBlobActionEvent(blob.get(), "PUT");
      ResponseBuilder responseBuilder = Response.ok();
      writeBlobToResponse(responseBuilder, blob.get());
      return responseBuilder.build();
    } catch (IOException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.IO, e);
    } catch (BlobStore.BlobTooLargeException e) {
      // An oversized upload maps to 413, and the message states the configured maximum.
      throw new RESTError(StatusHelper.REQUEST_ENTITY_TOO_LARGE, BlobErrors.TooLarge,
              "Blob is too large, max size is " + blobConfig.maxSize);
    } catch (BlobStore.BlobException be) {
      if (BlobErrors.VERSION_MISSMATCH == be.getBlobError()) {
        throw new RESTError(Response.Status.CONFLICT, BlobErrors.VERSION_MISSMATCH,
                String.format("Version missmatch while updating blob %s", blobId), be);
      } else {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, be.getBlobError(),
                String.format("Problem updating blob %s", blobId), be);
      }
    }
  }

  @DELETE
  @Path("{id:.*}")
  public void deleteFile(@PathParam("id") String blobId,
                         @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"0\"") IfMatchHeader ifMatch,
                         @QueryParam("commit") @DefaultValue("true") boolean commit) throws RESTError {

    logger.info("Deleting blob store file {}", blobId);

    try {
      Optional<Blob> theBlobOptional = blobStore.getBlob(blobId);
      // The blob is read first so the context check runs before anything is deleted. Out of
      // context, the method returns normally and the client gets no content.
      if (contextFilterRequestedBlob(theBlobOptional, uriInfo, linkManager)) {

        FusionResource blobToDelete = FusionResource.blob(blobId);

        // Delete the blob, then clear any links that still point to it
        final DeleteFunction deleteFunction = DeleteBuilder.newBuilder(
                (blobResourceToDelete, version) -> {
                  try {
                    // The If-Match value and the commit flag go straight to the store. Only after
                    // the store call returns does the orchestrator hear of it (with version 0) and
                    // the DELETE event get published.
                    blobStore.deleteBlob(blobResourceToDelete.getId(), ifMatch.toLong(), commit);
                    orchestratorDeleteStrategy.apply(FusionResource.blob(blobResourceToDelete.getId()), 0);
                    publishBlobActionEvent(theBlobOptional.get(), "DELETE");
                  } catch (IOException ioException) {
                    // A store failure inside the delete step is rethrown from within the lambda as
                    // a 500.
                    throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.IO, ioException);
                  }
                  return true;
                }).addLast(new ClearLinksDeleteStrategy(linkManager, () -> uriInfo))
                .build();

        // FAKE_VERSION is enough here because the delete step takes its version from If-Match and
        // ignores this argument.
        deleteFunction.apply(blobToDelete, FAKE_VERSION);
      } else {
        // Because the blob isn't in the context, we won't do anything with it; this is not an error.
        logger.info("Blob '{}' is not in the context; it can't be deleted.", blobId);
      }
    } catch (IOException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.IO, e);
    } catch (ComponentError componentError) {
      // Context errors keep their own status through toRESTError.
      throw componentError.toRESTError();
    }
  }

  @PUT
  @Path("/convert")
  @Deprecated
  @ApiOperation("migrate blob manifests from 3.x to 4.x format")
  @Produces({"application/*", "text/*"})
  public Response migrateBlobManifests() throws RESTError {
    logger.info("Starting Migration of Blobs");
    ResponseBuilder responseBuilder;
    try {
      // The response body is empty; the number of converted documents comes back in a header.
      BlobStore.Conversion conversion = blobStore.convert();
      logger.info("Completed Migration of Blobs");
      responseBuilder = Response.ok();
      responseBuilder.header("fusion-blob-conversion-count", conversion.getDocumentsConverted());
    } catch (IOException e) {
      logger.error("Problem occurred during Migration of Blobs");
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.General, e);
    }

    return responseBuilder.build();
  }

  /**
   * Three checks run on each key in order: the prefixed key must be a valid header name, the key
   * must not match a configuration field name or reserved word, and it must fit the allowed
   * character pattern. The first key that fails stops the loop with a 400.
   */
  void validateMetadata(Map<String, String> metadata) throws RESTError {
    for (String key : metadata.keySet()) {
      if (!BlobHeaders.isValid(BlobHeaders.addPrefix(key))) {
        throw new RESTError(
          Response.Status.BAD_REQUEST, BlobErrors.General,
          "'" + key + "' may not be used as a blob metadata key.");
      }

      // disallow keys that collide with blob configuration field names or reserved words
      if (DISALLOWED_METADATA_KEY_PATTERN.matcher(key).matches()) {
        throw new RESTError(
          Response.Status.BAD_REQUEST, BlobErrors.General,
          "'" + key + "' may not be used as a blob metadata key.");
      }

      // make sure keys can't cause funny business; letters, digits, underscore, dash and dot only
      if (!ALLOWED_METADATA_KEY_PATTERN.matcher(key).matches()) {
        throw new RESTError(
          Response.Status.BAD_REQUEST, BlobErrors.General, "Blob metadata key '" + key
            + "' contains illegal characters. Only alphanumeric, underscore, and dash are allowed");
      }
    }
  }

  /**
   * Precedence is a non-empty header, then the resourceType query parameter, then subtype, then
   * the default. Example: no header with ?subtype=a&resourceType=b resolves b.
   */
  BlobResourceType resolveBlobType(@Nullable String blobTypeHeader, MultivaluedMap<String, String> queryParams,
                                           BlobResourceType defaultType) throws RESTError {
    BlobResourceType resourceType;

    try {
      String blobType;
      if (!StringUtils.isEmpty(blobTypeHeader)) {
        blobType = blobTypeHeader;
      } else if (queryParams.containsKey("resourceType")) {
        blobType = queryParams.getFirst("resourceType");
      } else if (queryParams.containsKey("subtype")) {
        blobType = queryParams.getFirst("subtype");
      } else {
        blobType = defaultType.getName();
      }

      // validateResourceType already turns an unknown name into FRT_NOT_A_BLOB_TYPE, so the catch
      // below reports TypeNotExist only for any other IllegalArgumentException raised in this
      // block.
      resourceType = validateResourceType(blobType);
    }  catch (IllegalArgumentException e) {
      throw new RESTError(Response.Status.BAD_REQUEST, BlobErrors.TypeNotExist, e);
    }
    return resourceType;
  }

  BlobResourceType validateResourceType(String candidateResourceType) throws RESTError {
    BlobResourceType resourceType;
    try {
      // The listing filter uses this as well, so upload and listing give the same 400 message for
      // an unknown type.
      resourceType = BlobResourceType.of(candidateResourceType);
    } catch (IllegalArgumentException iae) {
      String msg = String.format("value of [%s] for parameter [%s] is not supported as a blob type", candidateResourceType,
                                 "resourceType");
      throw new RESTError(Response.Status.BAD_REQUEST, BlobErrors.FRT_NOT_A_BLOB_TYPE, msg);
    }
    return resourceType;
  }

  /**
   * Publishes an event on the event bus to do post processing for a particular resource action.
   * @param blob the uploaded blob
   * @param action action (POST/PUT etc.)
   * @throws RESTError if post processing fails
   */
  private void publishBlobActionEvent(Blob blob, String action) throws RESTError {
    // A null blob or action publishes nothing and returns normally.
    if (blob != null && action != null) {
      BlobResourceMessage event = new BlobResourceMessage(blob, action);
      messageBus.post(event);
      try {
        // Blocks the request thread for up to 30 seconds until a handler completes the event;
        // WebappMessageHandler.handle completes it by calling set.
        final BlobResourceMessageResult result = event.get(30, TimeUnit.SECONDS);
        if (!result.isSuccess()) {
          // A handler's failure result becomes a 400 carrying its message, for example the
          // version-mismatch text.
          throw new RESTError(Response.Status.BAD_REQUEST, BlobErrors.General, result.getMessage());
        }
      } catch (ExecutionException | InterruptedException e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.General,
                            "Blob was uploaded, but post-processing failed");
      } catch (TimeoutException e) {
        // A timeout gives 408. This method undoes nothing in any of its error cases, so what was
        // already stored or deleted stays as it is.
        throw new RESTError(Response.Status.REQUEST_TIMEOUT, BlobErrors.General,
                            "Blob was uploaded, but post-processing timed-out");
      }
    }
  }
}
