/*
 * Contract for a Salesforce HTTP client with start and shutdown calls, GET and form-encoded POST
 * requests returning wrapped responses, and a settable access token.
 */
package com.ixsadex.connectors.salesforce;

import com.ixsadex.connectors.salesforce.wrapper.SalesforceResponseWrapper;

import org.apache.http.client.entity.UrlEncodedFormEntity;

public interface SalesforceClient {
   void start();
   void shutdown();
   SalesforceResponseWrapper doGetRequest(String url) throws Exception;
   SalesforceResponseWrapper doPostRequest(String url, UrlEncodedFormEntity entity) throws Exception;
   void setAccessToken(String accessToken);
}
