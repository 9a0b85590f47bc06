/*
 * Declares the Jive HTTP operations: GET and form-encoded POST returning a response wrapper, raw
 * content download, access-token setting and shutdown.
 */
package com.ixsadex.connectors.jive;

import com.ixsadex.connectors.jive.wrapper.JiveResponseWrapper;

import org.apache.http.client.entity.UrlEncodedFormEntity;

public interface JiveClient {

  public void shutdown();

  public JiveResponseWrapper get(String getURL) throws Exception;

  public JiveResponseWrapper post(String postURL, String authType, String authCredentials, UrlEncodedFormEntity entity) throws Exception;

  public byte[] getContentData(String documentURL) throws Exception;

  public void setAccessToken(String jsonAccessToken);

}
