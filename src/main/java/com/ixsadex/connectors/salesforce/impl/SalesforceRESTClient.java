/*
 * Sends HTTP GET and POST requests for the Salesforce connector through Apache HttpClient and
 * wraps the status code and body in a SalesforceResponseWrapper, adding the Sforce-Limit-Info
 * header for GET. start must run before any request, since it creates the client both request
 * methods share, and shutdown closes it. GET requests carry a Bearer token set through
 * setAccessToken, while POST requests send only the form entity passed in. A non-200 status is not
 * thrown: headers are logged, the body is logged only in diagnostic mode, and the caller gets the
 * status to act on.
 */
package com.ixsadex.connectors.salesforce.impl;

import com.ixsadex.connectors.salesforce.SalesforceClient;
import com.ixsadex.connectors.salesforce.SalesforceFetcher;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceResponseWrapper;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceRESTClient implements SalesforceClient {

  /**
   * The logger is registered under SalesforceFetcher, so this client's messages appear under that
   * logger name.
   */
  private final Logger logger = LoggerFactory.getLogger(SalesforceFetcher.class);

  private CloseableHttpClient httpclient;
  private String salesforceAccessToken;
  private boolean diagnosticMode;


  public SalesforceRESTClient(String username, String password, String client_id, String client_secret,
                              boolean diagnosticMode) {

    this.diagnosticMode = diagnosticMode;
  }

  @Override
  public void setAccessToken(String salesforceAccessToken) {
    this.salesforceAccessToken = salesforceAccessToken;
  }

  @Override
  public void start() {
    // Each call creates a new default client; until start has run, httpclient is null and both
    // request methods fail on execute.
    httpclient = HttpClients.createDefault();
  }

  @Override
  public void shutdown(){
    // Safe to call before start; a failure while closing is logged rather than thrown.
    if(httpclient != null){
      try{
        httpclient.close();
      }catch(IOException e){
        logger.info("Error closing httpClient", e);
      }
    }
  }

  @Override
  public SalesforceResponseWrapper doPostRequest(String queryURL, UrlEncodedFormEntity entity) throws Exception{
    logger.info("Querying: {}", queryURL.toString());

    HttpPost httpPost = new HttpPost(queryURL);
    if (null != entity) {
      httpPost.setEntity(entity);
    }
    CloseableHttpResponse closeableHttpResponse = null;
    HttpEntity httpEntity = null;
    try {
      closeableHttpResponse = httpclient.execute(httpPost);

      int httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();
      logger.info("response status: {}",httpStatus);

      httpEntity = closeableHttpResponse.getEntity();
      // The body is read in full before the status check so it can be both logged on error and
      // returned to the caller.
      String responseString = EntityUtils.toString(httpEntity);

      if(httpStatus != 200){
        if (diagnosticMode) {
          logger.info("Post request error: {}", responseString);
        }

        for(Header h : closeableHttpResponse.getAllHeaders()){
          logger.info("Header : " + h.getName() + " - " + h.getValue());
        }
      }
      SalesforceResponseWrapper response = new SalesforceResponseWrapper();
      response.body = new String(responseString);
      response.httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();
      return response;

    } finally{
      try{
        if (null != closeableHttpResponse) {
          closeableHttpResponse.close();
        }
        if (null != httpEntity) {
          EntityUtils.consume(httpEntity);
        }
      }catch(IOException e){
        logger.info("Error closing httpResponse", e);
      }
    }
  }

  @Override
  public SalesforceResponseWrapper doGetRequest(String queryURL) throws Exception{

    //issue query
    String query = queryURL.toString();
    logger.info("Querying: {} ", query);

    HttpGet httpGet = new HttpGet(query);

    setHeader(httpGet);

    CloseableHttpResponse closeableHttpResponse = null;
    HttpEntity httpEntity = null;

    try{
      closeableHttpResponse = httpclient.execute(httpGet);
      httpEntity = closeableHttpResponse.getEntity();

      logger.info("response status: {}", closeableHttpResponse.getStatusLine().getStatusCode());

      String responseString = EntityUtils.toString(httpEntity);

      if(closeableHttpResponse.getStatusLine().getStatusCode() != 200){
        if (diagnosticMode) {
          logger.info("Error message: {}", responseString);
        }

        for(Header h : closeableHttpResponse.getAllHeaders()){
          logger.info("Header : " + h.getName() + " - " + h.getValue());
        }
      }

      SalesforceResponseWrapper response = new SalesforceResponseWrapper();
      Header limitInfoHeader = closeableHttpResponse.getFirstHeader("Sforce-Limit-Info");
      response.apiUsageHeader = limitInfoHeader != null ? limitInfoHeader.getValue() : null;
      response.body = responseString;
      response.httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();

      return response;

    }finally{

      // The entity is consumed before the response is closed, releasing the connection back to the
      // client.
      if (null != httpEntity) {
        EntityUtils.consume(httpEntity);
      }

      try{
        if (closeableHttpResponse != null){
          closeableHttpResponse.close();
        }

      }catch(IOException e){
        logger.info("Error closing Http response",e);
      }
    }
  }
  /**
   * Protected so a subclass can change how GET requests are authorized; the token is whatever
   * setAccessToken last stored.
   */
  protected void setHeader(HttpGet httpGet) {
    Header authorizationHeader = new BasicHeader("Authorization", "Bearer " + salesforceAccessToken);
    httpGet.addHeader(authorizationHeader);
  }
}
