/*
 * Base JAX-RS resource for webapp entities that adds war storage in the blob service to the
 * generic CRUD resource. Each war is a blob at <blobDir>/<id>.war. uploadWar checks the manifest
 * version, stores the blob, records its path on the entity and adds schema links. The download,
 * HEAD and manifest endpoints read that blob back. Create and update run preprocess, which fills
 * the context path and rejects duplicate names or context paths. Reads add the war MD5 and size
 * from blob metadata, and delete unlinks the entity and removes its blob.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.WebappAbstractApp;
import com.ixsadex.apollo.common.util.ManifestUtils;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkExtractor;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.SchemaLinkExtractor;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore.ItemAndVersion;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.util.BlobPathUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWebappResource<T extends WebappAbstractApp> extends DefaultCrudResource<T> {

  /**
   * Zip entry path of the manifest that is read from uploaded and stored wars.
   */
  public static final String META_INF_MANIFEST_MF = "META-INF/MANIFEST.MF";

  private final static Logger LOG = LoggerFactory.getLogger(AbstractWebappResource.class);
  private final ClientFactory clientFactory;
  private final LinkManager linkManager;
  private final BlobResourceType blobResourceType;
  private final ConfigurationComponent configurationComponent;

  /**
   * Injected per request by JAX-RS; uploadWar reads the removeEditingSessions query parameter from
   * it.
   */
  @Context
  private UriInfo uriInfo;

  private final String blobDir;


  public AbstractWebappResource(Class<T> clazz,
                                ItemReadWriteStore<T> itemStoreProvider,
                                ServiceInstanceFactory serviceFactory,
                                ClientFactory clientFactory,
                                LinkManager linkManager,
                                String webappType,
                                BlobResourceType blobResourceType,
                                ConfigurationComponent configurationComponent) {
    super(clazz, itemStoreProvider, serviceFactory, linkManager);
    this.clientFactory = clientFactory;
    this.linkManager = linkManager;
    // Example: webappType appkit gives blob directory webapps, while admin gives admin-webapps.
    if ("appkit".equals(webappType)) {
      blobDir = "webapps";
    } else {
      blobDir = webappType + "-webapps";
    }
    this.blobResourceType = blobResourceType;
    this.configurationComponent = configurationComponent;
  }

  /**
   * Looks up the blob client on every call; if none is available it throws a 500 REST error
   * instead of returning null.
   */
  BlobClientResource getBlobClientResource() throws RESTError {
    Optional<BlobClientResource> maybeClientResource = clientFactory.getResourceClient(BlobClientResource.class);
    if (!maybeClientResource.isPresent()) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.Unknown, new IllegalStateException(BlobClientResource.class.getSimpleName() + " client resource is not available"));
    }
    return maybeClientResource.get();
  }

  @PUT
  @Path("{id}/war")
  @Consumes(MediaType.WILDCARD)
  @Produces(MediaType.APPLICATION_JSON)
  public Response uploadWar(@PathParam("id") String id,
                            @Context BlobMetadata blobMetadata,
                            InputStream is) throws RESTError {
    // The same buffered stream feeds the manifest version check and then the blob upload below.
    BufferedInputStream bis = new BufferedInputStream(is);

    try {
      String fusionVersion = configurationComponent.getAppVersion();
      java.util.Optional<String> warVersion = ManifestUtils.readFusionVersionFromManifest(bis);
      // A war whose manifest has no version passes. A war with a version different from
      // getAppVersion is rejected with 400 before anything is stored.
      if (warVersion.isPresent() && !fusionVersion.equals(warVersion.get())) {
        throw new RESTError(Status.BAD_REQUEST, Errors.ApiVersion, "Version mismatch, war file is built for " + warVersion.get() + " and can not be run on " + fusionVersion);
      }
    } catch (IOException e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.Unknown, "Could not read manifest from war file", e);
    }

    // Sessions are deleted only when the parameter is present and parses as true; in this class
    // deleteAllSessions does nothing.
    if (uriInfo.getQueryParameters().containsKey("removeEditingSessions")) {
      boolean removeEditingSessions = Boolean.parseBoolean(uriInfo.getQueryParameters().getFirst("removeEditingSessions"));
      if (removeEditingSessions) {
        deleteAllSessions(id);
      }
    }
    // Ensure app exists
    T app = getApp(id);
    // Hidden apps get hidden blobs, which is why doGetAllEntities also asks for hidden blobs.
    if (app.isHidden()) {
      blobMetadata.setHidden(true);
    }
    String blobPath = warFile(id);
    Response response = getBlobClientResource().putBlob(
        blobPath, IfMatchHeader.BLOB_DEFAULT,
        "application/zip", blobResourceType.getName(), blobMetadata,
        true, "both", bis);

    // Calls super.doUpdateEntity directly, so this class's preprocess and keepWarLinkOnUpdate are
    // skipped and the war path set here is saved as is.
    app.setWar(blobPath);
    super.doUpdateEntity(id, app, -1);
    setLinks(app);

    return response;
  }

  /**
   * Reads from the store through the superclass, without the blob metadata lookup, and throws 404
   * when no entity has that id; endpoints call it to confirm the app exists before touching blobs.
   */
  T getApp(String id) throws RESTError {
    ItemAndVersion<T> itemAndVersion = super.doGetEntity(id);
    if (itemAndVersion.isPresent()) {
      return itemAndVersion.get();
    }
    throw new RESTError(Status.NOT_FOUND, Errors.WebApplication, "Could not find Appkit app with id=" + id);
  }

  void deleteAllSessions(String id) throws RESTError {
    // Default implementation is a no-op
  }

  /**
   * Each link that SchemaLinkExtractor finds in the app's fields is passed to addLink.
   */
  void setLinks(T app) {
    LinkExtractor linkExtractor = new SchemaLinkExtractor();
    List<Link> foundLinks = linkExtractor.extract(app, app.getId());
    foundLinks.forEach(linkManager::addLink);
  }


  @GET
  @Path("{id}/war")
  @Produces("application/zip")
  public Response downloadWar(@PathParam("id") String id) throws RESTError {
    // Ensure app exists
    getApp(id);

    return getBlobClientResource().getBlob(warFile(id));
  }

  @HEAD
  @Path("{id}/war")
  @Produces("application/zip")
  public Response getWarMetadata(@PathParam("id") String id) throws RESTError {
    // Ensure app exists
    getApp(id);

    return getBlobClientResource().getBlobMetadata(warFile(id));
  }

  /**
   * Example: with blobDir webapps and id shop, the path is webapps/shop.war.
   */
  private String warFile(String id) {
    return blobDir + "/" + id + ".war";
  }

  @GET
  @Path("{id}/war/manifest")
  @Produces(MediaType.TEXT_PLAIN)
  public String getWarManifestAsText(@PathParam("id") String id) throws RESTError {
    // The manifest bytes are decoded as UTF-8 for the plain-text view.
    return new String(getWarManifest(id), StandardCharsets.UTF_8);
  }

  @GET
  @Path("{id}/war/manifest")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, Object> getWarManifestAsJson(@PathParam("id") String id) throws RESTError {
    try {
      // Parses the raw bytes with java.util.jar.Manifest, then ManifestUtils.convert turns the
      // result into a map for the JSON response.
      Manifest manifest = new Manifest(new ByteArrayInputStream(getWarManifest(id)));
      return ManifestUtils.convert(manifest);
    } catch (IOException e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.Unknown,
          String.format("Problem occurred while converting the manifest into json for the web app with id %s"
              , id), e);
    }
  }

  /**
   * Reads the stored war and returns the raw bytes of its manifest entry; the blob stream is
   * closed when the try block exits.
   */
  private byte[] getWarManifest(String id) throws RESTError {
    try (InputStream is = readBlob(id)) {
      java.util.Optional<byte[]> maybeManifest = extractManifest(is);

      if (!maybeManifest.isPresent()) {
        throw new RESTError(Status.NOT_FOUND, Errors.WebApplication);
      }
      return maybeManifest.get();

    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.Unknown, e);
    }
  }

  /**
   * Takes the blob path from the entity's war field, not from warFile(id). A missing war field, a
   * non-200 blob response or a blob client error each surface as an exception, and the response is
   * closed before throwing on a bad status.
   */
  private InputStream readBlob(String id) {
    Preconditions.checkNotNull(id);
    try {
      T app = getApp(id);
      if (app.getWar() == null) {
        throw new RESTError(Status.NOT_FOUND, Errors.WebApplication, String.format("No war for web app with id %s", id));
      }
      BlobClientResource blobClientResource = getBlobClientResource();
      Response blobResponse = blobClientResource.getBlob(app.getWar());

      if (Response.Status.OK.getStatusCode() != blobResponse.getStatus()) {
        blobResponse.close();
        throw new RuntimeException(String.format("Problem retrieving webapp %s from blobstore - %s", id, blobResponse.getStatus()));
      }

      // The caller owns the returned stream and must close it.
      return blobResponse.readEntity(InputStream.class);
    } catch (RESTError e) {
      throw new RuntimeException(String.format("Problem communicating with blob store to get war for application with id %s", id), e);
    }
  }

  /**
   * The Optional result is empty-or-bytes; getWarManifest treats an empty result as not found.
   */
  public static java.util.Optional<byte[]> extractManifest(final InputStream is) throws IOException {
    return BlobPathUtils.extractNamedFileBytesFromZippedInputStream(AbstractWebappResource.META_INF_MANIFEST_MF, is);
  }

  @Override
  protected ItemAndVersion<T> doCreateEntity(T dto) throws RESTError {
    // The context path is filled in and uniqueness is checked before the store write.
    preprocess(dto);
    ItemAndVersion<T> res = super.doCreateEntity(dto);
    return res;
  }

  @Override
  protected ItemAndVersion<T> doUpdateEntity(String idFromUrl, T entity, int version) throws RESTError {
    preprocess(entity);
    // An update cannot change or clear the war path: a war already recorded on the stored entity
    // overrides the incoming value.
    keepWarLinkOnUpdate(entity);
    ItemAndVersion<T> res = super.doUpdateEntity(idFromUrl, entity, version);
    return res;
  }

  private void keepWarLinkOnUpdate(T entity) throws RESTError {
    ItemAndVersion<T> existing = super.doGetEntity(entity.getId());
    if (existing.isPresent() && existing.get().getWar() != null) {
      // keep the existing war link
      entity.setWar(existing.get().getWar());
    }
  }

  /**
   * Order matters: the context path is generated first, so the contextPath uniqueness check sees
   * its final value.
   */
  protected void preprocess(T entity) throws RESTError {
    generateContextPath(entity);
    checkUniqueness(entity, T::getName, "name");
    checkUniqueness(entity, T::getContextPath, "contextPath");
  }

  protected void generateContextPath(T dto) {
    String contextPath = dto.getContextPath();
    if (StringUtils.isBlank(contextPath)) {
      // Example: name Sales & Ops becomes Sales___Ops, then Sales_Ops, giving /Sales_Ops, because
      // each disallowed character becomes an underscore and runs of underscores collapse to one.
      contextPath = "/" + dto.getName().replaceAll("[^A-Za-z0-9_-]", "_").replaceAll("_+", "_");
    }
    dto.setContextPath(contextPath);
    dto.setWar(dto.getWar());
    dto.getAdditionalProperties().putAll(dto.getAdditionalProperties());
  }

  /**
   * Check that the specified field on the specified {@link Object} is unique.
   * <p/>
   * If not throw a {@link ItemStoreException.ItemAlreadyExistsException} with a error message describing the conflict.
   *
   */
  protected void checkUniqueness(T newItem, Function<T, String> attrFunc, String attrName) throws RESTError {
    // Compares against every stored entity except the one with the same id, so an update does not
    // clash with itself; StringUtils.equals treats two null values as equal, so two missing values
    // also count as a conflict.
    java.util.Optional<T> same = getAllEntities().stream().filter(item -> !item.getId().equals(newItem.getId()))
        .filter(item -> StringUtils.equals(attrFunc.apply(item), attrFunc.apply(newItem))).findFirst();
    if (same.isPresent()) {
      throw new ItemStoreException.ItemAlreadyExistsException("Could not create app due to non unique " + attrName + ": conflict with " + same.get().toString());
    }
  }

  @Override
  protected List<T> doGetAllEntities() throws RESTError {
    // Fetches all blob manifests of this resource type, hidden ones included, in one call and keys
    // them by blob id, so each app's war path is matched without a request per app.
    BlobFilterParams filter = BlobFilterParams.forType(blobResourceType);
    filter.setShowingHiddenBlobs(true);
    Map<String, Blob> blobs = getBlobClientResource().listBlobManifests(null, false, false, filter).stream().collect(Collectors.toMap(b -> b.getId(), b -> b));
    List<T> apps = super.doGetAllEntities();
    for (T app : apps) {
      // Apps with no war, or whose war blob is not listed, keep their MD5 and size unset.
      if (app.getWar() != null && blobs.get(app.getWar()) != null) {
        app.setWarMd5(blobs.get(app.getWar()).getMD5());
        app.setWarSize(blobs.get(app.getWar()).getSize());
      }
    }
    return apps;
  }

  @Override
  protected ItemAndVersion<T> doGetEntity(final String id) throws RESTError {
    ItemAndVersion<T> item = super.doGetEntity(id);

    if (item.isPresent()) {
      T app = item.get();
      if (app.getWar() != null) {
        try {
          // Makes one metadata request per entity; MD5 and size are filled in only when the
          // metadata carries an MD5.
          Blob blob = Blob.fromResponse(app.getWar(), getBlobClientResource().getBlobMetadata(app.getWar()));
          if (blob.getMD5() != null) {
            app.setWarMd5(blob.getMD5());
            app.setWarSize(blob.getSize());
          }
        } catch (RESTError e) {
          // If the war blob is gone (404), the entity is still returned without size data; any
          // other error propagates.
          if (e.getHttpStatus() != Status.NOT_FOUND.getStatusCode()) {
            throw e;
          }
        }
      }
    }
    return item;
  }

  @Override
  protected ObjectType doGetEntitySchema() {
    ObjectType schema = super.doGetEntitySchema();
    // Allows properties beyond the declared schema, matching the additional properties that the
    // entities carry.
    schema.withAdditionalProperties(true);
    return schema;
  }

  @Override
  protected boolean doDeleteEntity(final String id, int version) throws RESTError {
    // Read before deletion, because the war field is still needed after the entity is removed.
    ItemAndVersion<? extends WebappAbstractApp> entity = super.doGetEntity(id);
    boolean res = super.doDeleteEntity(id, version);
    // Unlink
    linkManager.unlink(FusionResource.appkit(id));

    if (entity.isPresent() && entity.get().getWar() != null) {
      // The blob at warFile(id) is deleted only when the removed entity had a war recorded.
      getBlobClientResource().deleteFile(warFile(id), IfMatchHeader.BLOB_DEFAULT, true);
    }
    return res;
  }

}
