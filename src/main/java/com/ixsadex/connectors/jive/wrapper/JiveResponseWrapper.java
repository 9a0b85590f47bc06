package com.ixsadex.connectors.jive.wrapper;

/**
 * Raw answer of a Jive HTTP request: status code and body bytes.
 */
public class JiveResponseWrapper {
  public int httpStatus;
  public byte[] body;
}
