/*
 * Loads JavaScript source from a stored blob. The script reference is first resolved to a blob
 * resource, then the blob is fetched through the injected client. Its blob-type header and media
 * type are checked before the body is read as text, and any failed check raises an exception
 * instead of returning a script.
 */
package com.ixsadex.apollo.pipeline.util;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobJavascriptSupplier implements ManagedJavascriptSupplier {
  private static final Logger LOG = LoggerFactory.getLogger(BlobJavascriptSupplier.class);

  private final FusionClient fusionClient;

  @Inject
  public BlobJavascriptSupplier(FusionClient fusionClient) {
    this.fusionClient = fusionClient;
  }

  @Override
  public String getJavascript(String scriptRef, String blobType) {
    FusionResource candidateResource;
    try {
      // A reference that cannot be parsed as a resource string is taken as a bare blob id and
      // wrapped as a blob resource.
      candidateResource = FusionResource.fromString(scriptRef);
    } catch (IllegalArgumentException iae) {
      LOG.info(String.format("%s is not a valid Blob resource - will attempt conversion to BlobResource", scriptRef));
      candidateResource = FusionResource.blob(scriptRef);
    }

    // A reference that parses to a resource of another type is rejected here.
    if (!FusionResourceType.BLOB.equals(candidateResource.getType())) {
      throw new IllegalArgumentException(scriptRef + " is not a valid Blob resource.");
    }

    // Copied into a variable assigned once so the lambda below can capture it; candidateResource
    // is assigned on two paths and so cannot be captured.
    FusionResource resource = candidateResource;
    FusionValueResponse<Response> resp = fusionClient.target(BlobClientResource.class).get(client -> {
      return client.getBlob(resource.getId());
    });

    if (resp.isSuccessful()) {
      Response jaxRsResponse = resp.get();

      // A missing header yields null and so also fails this check.
      if (!blobType.equals(jaxRsResponse.getHeaders().getFirst("fusion-blob-type"))) {
        // The response is closed before each rejection so its entity is released.
        jaxRsResponse.close();
        throw new IllegalArgumentException("The blob " + scriptRef + " is not of the appropriate blob type: " + blobType);
      }

      // String.valueOf turns a missing media type into "null", which fails the comparison.
      if (!"text/javascript".equals(String.valueOf(jaxRsResponse.getMediaType()))) {
        jaxRsResponse.close();
        throw new IllegalArgumentException("The blob " + scriptRef + " should have ContentType of text/javascript.");
      }

      String theScript = jaxRsResponse.readEntity(String.class);
      return theScript;
    }

    // Reached only when the client reports the fetch as unsuccessful.
    throw new IllegalStateException("Unable to retrieve the Blob: "+scriptRef);
  }
}
