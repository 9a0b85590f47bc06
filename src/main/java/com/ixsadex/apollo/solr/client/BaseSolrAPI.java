package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.solr.client.models.SolrError;
import com.ixsadex.apollo.solr.client.models.SolrErrorResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base for the Solr API clients. It builds query URLs, times each request per host and
 * method, and turns non-2xx replies into SolrAPIException.
 */
abstract class BaseSolrAPI {

  private static final Logger logger = LoggerFactory.getLogger(BaseSolrAPI.class);

  private final Client client;

  private final MetricRegistry metricRegistry;

  private String baseUri;

  private SolrLoadBalancer loadBalancer;

  /**
   * One map shared by every instance, sent only by doPostRequest. Changing it changes the headers
   * of all POSTs.
   */
  private static final MultivaluedMap<String, String> headers;

  static {
    headers = new MultivaluedHashMap<>();
    headers.add("Content-Type", "application/json");
  }

  /**
   * Without a load balancer, every request goes to this fixed baseUri, whatever the lb flag says.
   */
  BaseSolrAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    this.client = client;
    this.baseUri = baseUri;
    this.metricRegistry = metricRegistry;
  }

  /**
   * A non-null load balancer always wins over baseUri in getBaseUri.
   */
  BaseSolrAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    this.client = client;
    this.loadBalancer = loadBalancer;
    this.metricRegistry = metricRegistry;
  }

  /**
   * Do a generic GET request to Solr against any path and parse results into a pojo.
   *
   * @return pojo representing Solr result
   */
  public <T> T doGetRequest(String uri, MultivaluedMap<String, String> params, Class<T> clazz) throws SolrAPIException, IOException {
    // These params are written into the caller's map, replacing any values already set for these
    // keys. json.nl=map makes Solr return named lists as JSON objects, which the pojo mapping
    // relies on.
    params.putSingle("wt", "json");
    params.putSingle("indent", "true");
    params.putSingle("json.nl", "map");

    String resp = doGetRequest(uri, params);

    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(resp, clazz);
  }

  /**
   * Do a generic GET request to Solr against any path and return the complete response.
   */
  public Response doGetRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers) throws SolrAPIException {
    return doGetRequestFullResponse(uri, params, headers, false);
  }

  /**
   * Do a generic GET request to Solr against any path and return the complete response.
   * If the lb param is true, this will perform the request against a random node from
   * the load balancer.
   */
  public Response doGetRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers,
                                           boolean lb) throws SolrAPIException {
    return doRequest(uri, "GET", params, headers, null, lb);
  }

  /**
   * Do a generic POST request to Solr against any path and return the complete response.
   */
  public Response doPostRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Entity entity)
      throws SolrAPIException {
    return doPostRequestFullResponse(uri, params, headers, entity, false);
  }

  /**
   * Do a generic POST request to Solr against any path and return the complete response.
   * If lb is true, this will perform the request against a random node from the
   * load balancer.
   *
   * @param lb whether or not to perform this request against a random node
   */
  public Response doPostRequestFullResponse(String uri, MultivaluedMap<String, String> params,
                                            MultivaluedMap<String, String> headers, Entity entity, boolean lb)
      throws SolrAPIException {
    return doRequest(uri, "POST", params, headers, entity, lb);
  }


  /**
   * Do a generic GET request to Solr against any path and return the response as a String.
   */
  public String doGetRequest(String uri, MultivaluedMap<String, String> params) throws SolrAPIException {
    // No headers are sent here. doPostRequest sends the shared JSON Content-Type instead.
    return getResponseEntityAsString(doRequest(uri, "GET", params, null, null));
  }

  /**
   * Do a generic POST request against Solr.
   */
  String doPostRequest(String uri, MultivaluedMap<String, String> params, Entity entity) throws SolrAPIException {
    return getResponseEntityAsString(doRequest(uri, "POST", params, headers, entity));
  }

  Response doRequest(String uri, String httpMethod, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Entity entity)
      throws SolrAPIException {
    return doRequest(uri, httpMethod, params, headers, entity, false);
  }

  Response doRequest(String uri, String httpMethod, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Entity entity,
                     boolean lb) throws SolrAPIException {
    Response resp = doRequestOnly(uri, httpMethod, params, headers, entity, lb, null);
    Response.StatusType statusType = resp.getStatusInfo();
    // Only the 2xx family counts as success. Redirects and every other status go to processError.
    if (statusType.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      return resp;
    }

    // processError never returns normally, so this return is never reached.
    processError(resp);
    return resp;

  }

  /**
   * The body is read here, which uses up the response entity. If the body parses as a Solr error,
   * that error is thrown. Otherwise a SolrError is thrown with the HTTP status code and the raw
   * body as its message.
   */
  void processError(Response resp) throws SolrAPIException {
    Response.StatusType statusType = resp.getStatusInfo();
    String respAsString = resp.readEntity(String.class);

    try {
      ObjectMapper mapper = new ObjectMapper();
      SolrErrorResponse error = mapper.readValue(respAsString, SolrErrorResponse.class);
      throw new SolrAPIException(error.error);
    } catch (IOException e) {
      SolrError error = new SolrError();
      error.code = statusType.getStatusCode();
      error.msg = respAsString;
      throw new SolrAPIException(error);
    }
  }

  //
  // Only perform the request and return the response object, do not process the
  // response for errors or give a status code.
  //
  Response doRequestOnly(String uri, String httpMethod, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Entity entity,
                         boolean lb, Map<String, Object> jerseyClientProperties) throws SolrAPIException {
    // lw.nodeFilter only picks the target node. It is never sent to Solr, and it takes precedence
    // over the lb flag.
    String nodeFilter = params.getFirst("lw.nodeFilter");
    String baseUri = nodeFilter != null ? getBaseUri(nodeFilter) : getBaseUri(lb);
    if (baseUri == null) {
      throw new IllegalStateException("Could not get root uri for Solr node. Please check if Solr is up and running.");
    }
    String u = baseUri + uri;

    StringBuffer uriBuilder = new StringBuffer();
    uriBuilder.append(u);
    // Every param is appended with a leading "&". For example, q=[a b] and rows=[10] give
    // "<base><uri>?&q=a+b&rows=10". With no params the URL ends in "?". A key with several values
    // is repeated once per value.
    uriBuilder.append("?");
    for (Map.Entry<String, List<String>> entry : params.entrySet()) {
      if ("lw.nodeFilter".equals(entry.getKey())) {
        continue;
      }
      for (String value : entry.getValue()) {
        try {
          uriBuilder.append("&" + URLEncoder.encode(entry.getKey(), "UTF-8") + "=");
          uriBuilder.append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          // Every Java platform must support UTF-8, so this is not expected to happen.
          throw new RuntimeException("D'oh", e);
        }
      }
    }
    WebTarget resource = client.target(uriBuilder.toString());
    if (jerseyClientProperties != null) {
      for (Map.Entry<String, Object> entry : jerseyClientProperties.entrySet()) {
        resource = resource.property(entry.getKey(), entry.getValue());
      }
    }
    Invocation.Builder b = resource.request();
    if (headers != null) {
      for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
        for (String value : entry.getValue()) {
          b = b.header(entry.getKey(), value);
        }
      }
    }

    // The timer covers sending the request and receiving the response, not the later reading of
    // the entity. The finally block still stops it if the call throws.
    Timer.Context tc = getTimer(resource.getUri(), httpMethod).time();
    Response resp;
    try {
      logger.debug("About to make {} request to Solr {}, params={}, headers={}, entity={}", httpMethod, u, params, headers, entity);
      if (entity != null) {
        resp = b.method(httpMethod, entity);
      } else {
        resp = b.method(httpMethod);
      }
    } finally {
      tc.stop();
    }

    return resp;
  }

  /**
   * The entity stream can be read only once per response.
   */
  public static String getResponseEntityAsString(Response response) {
    return response.readEntity(String.class);
  }



  ///////// Timer related methods /////////

  private Timer getTimer(URI uri, String httpMethod) {
    return metricRegistry.timer(getName(uri, httpMethod));
  }

  public static String getName(URI uri, String httpMethod) {
    return MetricRegistry.name("solr", uri.getHost() + "-" + uri.getPort(), methodNameString(httpMethod));
  }

  private static String methodNameString(String httpMethod) {
    return httpMethod.toLowerCase() + "-requests";
  }

  public String getBaseUri() {
    return getBaseUri(false);
  }

  // If the load balancer is in use and a node filter is given, fetch the matching endpoint from it.
  // Otherwise fall back to a random load balancer endpoint, or the baseUri without a load balancer.
  protected String getBaseUri(String nodeFilter) {
    // If a filter is given but there is no load balancer, this falls back to the fixed baseUri.
    return nodeFilter != null && loadBalancer != null ? loadBalancer.getEndpoint(nodeFilter) : getBaseUri(true);
  }

  /**
   * The result can be null. doRequestOnly turns a null result into an IllegalStateException.
   */
  public String getBaseUri(boolean lb) {
    String res;
    if (loadBalancer != null) {
      if (lb) {
        res = loadBalancer.getRandomEndpoint();
      } else {
        res = loadBalancer.getEndpoint();
      }
    } else {
      res = baseUri;
    }
    logger.trace("Solr base uri = {}", res);
    return res;
  }
}
