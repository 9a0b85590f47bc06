/*
 * Base for REST endpoints that expose one Solr config file of a collection, either as a typed JSON
 * object or as raw bytes. Subclasses supply the file name through getConfig and convert between
 * bytes and T with parse and serialize. Every read and write goes through the /solr-config client
 * resource, which is fetched from the client component on each call. The same {collection} path
 * serves both forms: JAX-RS picks the PUT method by Content-Type and the GET method by the Accept
 * header.
 */
package com.ixsadex.apollo.resources.deprecated;

import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.SolrConfigClientResource;
import com.ixsadex.apollo.client.resources.deprecated.AbstractSolrResourceClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.MultiPartFormUtils;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public abstract class AbstractSolrResourceResource<T> extends AbstractResource implements AbstractSolrResourceClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractSolrResourceResource.class);

  /**
   * Looked up for the /solr-config client on every request; this class keeps no per-collection
   * state.
   */
  private final ClientComponent clientComponent;

  public AbstractSolrResourceResource(ClientComponent clientComponent, ServiceInstanceFactory serviceInstanceFactory) throws Exception {
    super(serviceInstanceFactory);
    this.clientComponent = clientComponent;
  }

  /**
   * Resolves the client again on each call; an absent client becomes a 500 instead of a null
   * reaching the callers.
   */
  protected SolrConfigClientResource getSolrConfigClientResource() throws RESTError {
    Optional<SolrConfigClientResource> maybeClient = clientComponent.getResourceClient(SolrConfigClientResource.class);
    if (!maybeClient.isPresent()) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not get /solr-config client resource");
    }
    return maybeClient.get();
  }

  /**
   * JSON upload path: the subclass serializes the object, and if serialization fails, a 500 naming
   * the config file is thrown before anything is sent.
   */
  @PUT
  @Path("{collection}")
  @Consumes(MediaType.APPLICATION_JSON)
  public void put(@PathParam("collection") String collectionId, T obj) throws RESTError {
    byte[] data;
    try {
      data = serialize(obj);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not serialize data structure for Solr config file " + getConfig(), e);
    }
    // Uses the same IfMatchHeader.DEFAULT and boolean flags as importResource, so both upload
    // paths store the file identically.
    getSolrConfigClientResource().putFile(collectionId, getConfig(), true, false, IfMatchHeader.DEFAULT, data);
  }

  /**
   * Multipart upload path: the bytes are stored exactly as sent, with no parse or serialize step,
   * so content the subclass could not parse is still accepted.
   */
  @PUT
  @Path("{collection}")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public void importResource(@PathParam("collection") String collectionId, FormDataMultiPart form) throws RESTError {
    LOG.info("Uploading " + getConfig() + " Solr config for collection " + collectionId);
    InputStream is = MultiPartFormUtils.getInputStream(form);
    try {
      byte[] data = IOUtils.toByteArray(is);
      getSolrConfigClientResource().putFile(collectionId, getConfig(), true, false, IfMatchHeader.DEFAULT, data);
    } catch (IOException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not read input stream from multipart form data", e);
    } finally {
      // Runs in finally, so the stream is closed after both success and read failure; closeQuietly
      // ignores a null stream and any close error.
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Fetches the raw bytes and converts them with the subclass's parse; only parse errors are
   * wrapped here, while a RESTError from the fetch propagates unchanged.
   */
  @GET
  @Path("{collection}")
  @Produces(MediaType.APPLICATION_JSON)
  public T get(@PathParam("collection") String collectionId) throws RESTError {

    byte data[] = getSolrConfigClientResource().getConfigNodeAsBytes(collectionId, getConfig());

    try {
      return parse(data);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not parse Solr config file " + getConfig(), e);
    }
  }

  /**
   * Returns the stored bytes untouched, which makes it the download counterpart of importResource.
   */
  @GET
  @Path("{collection}")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  public byte[] exportResource(@PathParam("collection") String collectionId) throws RESTError {
    return getSolrConfigClientResource().getConfigNodeAsBytes(collectionId, getConfig());
  }

  /**
   * Name of the config file, used for reads, for writes and in error messages.
   */
  protected abstract String getConfig();

  protected abstract T parse(byte[] data) throws Exception;

  protected abstract byte[] serialize(T obj) throws Exception;
}
