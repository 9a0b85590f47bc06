/*
 * Extends Lucene's stop-word filter factory so that stop-word resources are looked up in a Blob
 * store before the usual loader. inform wraps the loader it is given in an inner ResourceLoader.
 * That loader asks the blob client for each resource name and falls back to the wrapped loader
 * when the blob lookup answers HTTP 404. Class lookup and instantiation are delegated unchanged.
 * The blob client is created for each factory instance through FusionClient.clientFor and
 * FusionUtil.getApiZKConnection.
 */
package com.ixsadex.apollo.solr.analysis;

import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.util.FusionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.lucene.analysis.core.StopFilterFactory;
import org.apache.lucene.analysis.util.ResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FusionStopFilterFactory extends StopFilterFactory {

  private Logger logger = LoggerFactory.getLogger(FusionStopFilterFactory.class);
  private BlobClientResource blobClientResource =
      FusionClient.clientFor(FusionUtil.getApiZKConnection(), BlobClientResource.class);

  public FusionStopFilterFactory(Map<String,String> args) {
    super(args);
  }

  @Override
  public void inform(ResourceLoader resourceLoader) throws IOException {
    BlobLuceneResourceLoader blobLuceneResourceLoader =
        new BlobLuceneResourceLoader(blobClientResource, resourceLoader);
    // super.inform reads the configured word files through this wrapper, so every stop-word
    // resource goes through the blob lookup first.
    super.inform(blobLuceneResourceLoader);
  }

  private class BlobLuceneResourceLoader implements ResourceLoader {
    private Logger logger = LoggerFactory.getLogger(BlobLuceneResourceLoader.class);

    private BlobClientResource clientResource;
    private ResourceLoader resourceLoader;

    private BlobLuceneResourceLoader(BlobClientResource clientResource, ResourceLoader resourceLoader) {
      this.clientResource = clientResource;
      this.resourceLoader = resourceLoader;
    }

    @Override
    public InputStream openResource(String resource) throws IOException {
      try {
        // On success, the blob response body is read as the resource's stream.
        return clientResource.getBlob(resource).readEntity(InputStream.class);
      } catch (RESTError e) {
        // a 404 from the Blob API means the resource isn't there; fall back to the wrapped loader
        if (e.getHttpStatus() == 404) {
          logger.debug("No resource named '" + resource + "' exists in Blob store. Loading file from class resource loader");
          // Only a 404 leads here; the same name is then resolved by the loader passed into
          // inform.
          return resourceLoader.openResource(resource);
        }
        // Otherwise, throw an IOException with the RESTError as the cause
        throw new IOException("Could not get resource's InputStream from Blob store", e);
      }
    }

    @Override
    public <T> Class<? extends T> findClass(String cname, Class<T> expectedType) {
      return resourceLoader.findClass(cname, expectedType);
    }

    @Override
    public <T> T newInstance(String cname, Class<T> expectedType) {
      return resourceLoader.newInstance(cname, expectedType);
    }
  }

}
