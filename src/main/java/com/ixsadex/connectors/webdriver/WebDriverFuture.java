package com.ixsadex.connectors.webdriver;

import com.google.common.util.concurrent.AbstractFuture;

import java.util.UUID;

/**
 * A request to a web driver worker (the URL to render, or none for a login) and the future its
 * result is delivered through.
 */
public class WebDriverFuture extends AbstractFuture<WebDriverResult> {

  private final String url;
  private final String requestId = UUID.randomUUID().toString();

  public WebDriverFuture(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public String getRequestId() {
    return requestId;
  }

  @Override
  public boolean set(WebDriverResult result) {
    return super.set(result);
  }
}
