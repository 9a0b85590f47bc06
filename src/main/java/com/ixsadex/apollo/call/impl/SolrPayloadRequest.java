/*
 * Collects URL parameters and body streams for a POST with path "/". getContentWriter supplies a
 * body only when exactly one stream was added; with none or several it returns null, leaving the
 * body to how the client handles getContentStreams.
 */
package com.ixsadex.apollo.call.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.RequestWriter;
import org.apache.solr.client.solrj.response.SimpleSolrResponse;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStream;

/**
 * A Solr POST whose body is given as content streams (e.g. an update command or text to tag);
 * parameters go to the URL. With one stream the body is that stream with its content type.
 */
public class SolrPayloadRequest extends SolrRequest<SimpleSolrResponse> {
  private final ModifiableSolrParams params = new ModifiableSolrParams();
  private final List<ContentStream> contentStreams = new ArrayList<>();

  public SolrPayloadRequest() {
    super(METHOD.POST, "/");
  }

  public void addContentStream(ContentStream contentStream) {
    contentStreams.add(contentStream);
  }

  @Override
  public ModifiableSolrParams getParams() {
    return params;
  }

  @Override
  public Collection<ContentStream> getContentStreams() throws IOException {
    // Returns the live list, so streams added later are seen by the client too.
    return contentStreams;
  }

  @Override
  public RequestWriter.ContentWriter getContentWriter(String expectedType) {
    // Zero or several streams cannot be written as one raw body.
    if (contentStreams.size() != 1) {
      return null;
    }
    final ContentStream stream = contentStreams.get(0);
    return new RequestWriter.ContentWriter() {
      @Override
      public void write(OutputStream os) throws IOException {
        // The stream is opened on each write and closed after copying; the output stream is left
        // open for the client that owns it.
        try (InputStream in = stream.getStream()) {
          IOUtils.copy(in, os);
        }
      }

      @Override
      public String getContentType() {
        // The stream's own content type wins; expectedType is used only when the stream has none.
        return stream.getContentType() != null ? stream.getContentType() : expectedType;
      }
    };
  }

  @Override
  protected SimpleSolrResponse createResponse(SolrClient client) {
    // The response only carries what the server returned; no typed parsing is done.
    return new SimpleSolrResponse();
  }
}
