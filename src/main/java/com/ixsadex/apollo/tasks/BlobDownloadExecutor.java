/*
 * Refreshes an existing blob from an external HTTP URL, uploading again only when the source's
 * Last-Modified header differs from the value recorded in the blob's metadata at the previous
 * download. getRunnable captures the task's url, blobId and id and returns a job that reads the
 * blob's metadata through FusionClient. The job then sends a GET and streams the response body
 * straight into putBlob from inside the response handler. isAuthorized requires two permissions:
 * one to call the external host and path, and one to put the blob.
 */
package com.ixsadex.apollo.tasks;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.security.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobDownloadExecutor implements TaskExecutor<Task.BlobDownloadTask>
{
  private static final Logger        LOG                               = LoggerFactory.getLogger(BlobDownloadExecutor.class);

  /**
   * Metadata key that holds the exact Last-Modified header value seen at the last successful
   * refresh; the next run compares against it.
   */
  public static final String         BLOB_DOWNLOAD_TASK_LAST_MODIFIED  = "BlobDownloadTask.Last-Modified";

  private final FusionClient         fusionClient;

  @Inject
  public BlobDownloadExecutor(FusionClient fusionClient)
  {
    this.fusionClient = fusionClient;
  }

  @Override
  public Runnable getRunnable(Task.BlobDownloadTask task)
  {
    String url = task.getUrl();
    String blobId = task.getBlobId();
    String id = task.getId();
    return () -> {
      if (StringUtils.isEmpty(url))
      {
        LOG.error("Task " + id + " has no url set");
        return;
      }
      if (StringUtils.isEmpty(blobId))
      {
        LOG.error("Task {} has no blobId set", id);
        return;
      }
      Response blobResponse = fusionClient.target(BlobClientResource.class)
          .get(resource -> resource.getBlobMetadata(blobId)).orNull();
      // The task never creates a blob; a blob that is not already stored is skipped with a
      // warning.
      if (blobResponse == null)
      {
        LOG.warn("Task {} does not refresh not existing blob {}", id, blobId);
        return;
      }
      Blob existingBlob = Blob.fromResponse(blobId, blobResponse);
      // Null on a first run, and equals(null) is false, so a first run that gets a Last-Modified
      // header always uploads.
      String lastDownloaded = existingBlob.getMetadata().get(BLOB_DOWNLOAD_TASK_LAST_MODIFIED);
      LOG.info("Refreshing blob {} from {}, last downloaded {}", blobId, url, lastDownloaded);
      CloseableHttpClient httpclient = HttpClients.createDefault();
      try
      {
        URL downloadUrl = new URL(url);
        HttpGet get = new HttpGet(downloadUrl.toURI());
        // The upload runs inside the handler because HttpClient releases the connection and its
        // body stream once handleResponse returns; the returned String tells the outer code which
        // path was taken.
        String status = httpclient.execute(get, new ResponseHandler<String>()
        {
          @Override
          public String handleResponse(final HttpResponse response) throws IOException
          {
            // Any status of 300 or above counts as a failure; consuming the entity lets the
            // connection be released.
            if (response.getStatusLine().getStatusCode() >= 300)
            {
              EntityUtils.consume(response.getEntity());
              LOG.error("Task {} can't download from {}", id, url);
              return "Error";
            }
            Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
            if (lastModifiedHeader == null)
            {
              LOG.error("Task {} can't refresh from {}, no \"Last-Modified\" header found", id, url);
              return "Error";
            }
            // The header is compared as a raw string, not parsed as a date, so any textual change
            // triggers a new upload.
            String lastModified = lastModifiedHeader.getValue();
            if (lastModified == null)
            {
              LOG.error("Task {} can't refresh from {}, no \"Last-Modified\" header found", id, url);
              return "Error";
            }
            // the source is unchanged since the last download
            if (lastModified.equals(lastDownloaded))
            {
              LOG.info("Task {} didn't refresh from {}, source didn't change", id, url);
              return "Skip";
            }
            // The marker is updated and the lowercase last-modified entry is dropped before the
            // metadata is wrapped in BlobMetadata for the upload.
            existingBlob.getMetadata().put(BLOB_DOWNLOAD_TASK_LAST_MODIFIED, lastModified);
            existingBlob.getMetadata().remove("last-modified");

            String blobType = existingBlob.getMetadata().get("type");
            InputStream source = response.getEntity().getContent();
            fusionClient.target(BlobClientResource.class).get(resource -> resource.putBlob(
                existingBlob.getId(),
                IfMatchHeader.BLOB_DEFAULT,
                existingBlob.getContentType(),
                blobType,
                new BlobMetadata(existingBlob.getMetadata()),
                true,
                "both",
                source
            ));
            LOG.info("Task {} refreshed blob {} from {} with version {}", id, blobId, url, lastModified);
            return response.getStatusLine().toString();
          }
        });
        // Both sentinel values end the run after their own log line; any other value is the
        // server's status line and is only logged at debug.
        if ("Error".equals(status) || "Skip".equals(status))
        {
          return;
        }
        LOG.debug(status);
      }
      catch (Exception e)
      {
        LOG.error("Task " + id + " can't download from " + url, e);
      }
      finally
      {
        IOUtils.closeQuietly(httpclient);
      }
    };
  }

  @Override
  public boolean isAuthorized(Task.BlobDownloadTask task)
  {
    AuthorizationContext authorizationContext = AuthorizationContextThreadLocal.getOrDefault();
    boolean isAuthorizedForExternalCall;
    try
    {
      URI uri = new URI(task.getUrl());
      isAuthorizedForExternalCall = authorizationContext
          .isAuthorized(HttpMethod.GET, "/http-call/" + uri.getHost() + "/" + uri.getPath());
    }
    catch (Exception e)
    {
      LOG.error("Exception while checking authorization for " + task.getUrl(), e);
      return false;
    }
    boolean isAuthorizedToUpdateBlob = authorizationContext
        .isAuthorized(BlobClientResource.class, "putBlob", new Object[]{task.getBlobId()});
    return isAuthorizedForExternalCall && isAuthorizedToUpdateBlob;
  }
}
