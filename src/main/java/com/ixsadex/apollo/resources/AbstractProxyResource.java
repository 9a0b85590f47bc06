/*
 * Forwards an incoming request to a remote HTTP server and turns its reply into this server's
 * response. Each proxy method builds the target URL and filtered headers through request. POST and
 * PUT also send the body through body. The remote reply is copied through respond, which also
 * closes it. Headers named in HOP_HEADERS are dropped in both directions.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

/**
 * Base of resources that pass requests through to another HTTP server (e.g. Solr): the request's
 * query string, headers and body go to {@code baseUrl/path}, and the remote status, headers and
 * body come back as they are.
 */
public abstract class AbstractProxyResource extends AbstractResource {

  /** Headers that belong to one connection (or that the client sets itself), not passed on. */
  private static final Set<String> HOP_HEADERS = new HashSet<>(Arrays.asList(
      "host", "connection", "content-length", "transfer-encoding", "keep-alive", "upgrade",
      "proxy-authorization", "proxy-authenticate", "te", "trailer", "authorization", "cookie"));

  protected AbstractProxyResource(ServiceInstanceFactory serviceInstanceFactory) {
    super(serviceInstanceFactory);
  }

  protected Response proxyGetRequest(Client client, URI requestUri, String baseUrl, String path,
                                     HttpHeaders headers, InputStream entity) throws IOException {
    // The entity argument is ignored, because GET sends no body.
    return respond(request(client, requestUri, baseUrl, path, headers).get());
  }

  protected Response proxyPostRequest(Client client, URI requestUri, String baseUrl, String path,
                                      HttpHeaders headers, InputStream entity) throws IOException {
    // The whole request body is read into memory before it is sent.
    return respond(request(client, requestUri, baseUrl, path, headers).post(body(entity, headers)));
  }

  protected Response proxyPutRequest(Client client, URI requestUri, String baseUrl, String path,
                                     HttpHeaders headers, InputStream entity) throws IOException {
    return respond(request(client, requestUri, baseUrl, path, headers).put(body(entity, headers)));
  }

  protected Response proxyDeleteRequest(Client client, URI requestUri, String baseUrl, String path,
                                        HttpHeaders headers) throws IOException {
    return respond(request(client, requestUri, baseUrl, path, headers).delete());
  }

  private Invocation.Builder request(Client client, URI requestUri, String baseUrl, String path, HttpHeaders headers) {
    String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    String rel = path.startsWith("/") ? path.substring(1) : path;
    // The raw query keeps its percent-encoding, so it is passed on without being encoded again.
    String query = requestUri == null ? null : requestUri.getRawQuery();
    WebTarget target = client.target(URI.create(base + "/" + rel + (query == null ? "" : "?" + query)));
    Invocation.Builder builder = target.request();
    if (headers != null) {
      for (Map.Entry<String, List<String>> header : headers.getRequestHeaders().entrySet()) {
        // Header names are compared in lower case because HTTP treats them case-insensitively.
        // This filter also keeps the caller's credentials and cookies from being sent on.
        if (!HOP_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) {
          for (String value : header.getValue()) {
            builder.header(header.getKey(), value);
          }
        }
      }
    }
    return builder;
  }

  private Entity<byte[]> body(InputStream entity, HttpHeaders headers) throws IOException {
    byte[] bytes = entity == null ? new byte[0] : IOUtils.toByteArray(entity);
    // When the request has no content type, the body is sent as application/octet-stream.
    MediaType type = headers == null || headers.getMediaType() == null ? MediaType.APPLICATION_OCTET_STREAM_TYPE : headers.getMediaType();
    return Entity.entity(bytes, type);
  }

  private Response respond(Response remote) {
    try {
      // The remote status is copied whatever it is, so remote errors reach the caller as responses
      // rather than as exceptions.
      Response.ResponseBuilder builder = Response.status(remote.getStatus());
      for (Map.Entry<String, List<String>> header : remote.getStringHeaders().entrySet()) {
        if (!HOP_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) {
          for (String value : header.getValue()) {
            builder.header(header.getKey(), value);
          }
        }
      }
      if (remote.hasEntity()) {
        // The body is read fully into a byte array because the remote response is closed before
        // this one is sent.
        builder.entity(remote.readEntity(byte[].class));
      }
      return builder.build();
    } finally {
      // Closing in finally releases the remote response even when copying headers or reading the
      // body fails.
      remote.close();
    }
  }
}
