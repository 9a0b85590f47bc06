package com.ixsadex.connectors.webdriver;

/**
 * What a web driver worker produced for a request: the URL the browser ended on, the page source
 * after scripts ran and an optional base64 screenshot. Empty for a login-only request.
 */
public class WebDriverResult {

  private final String currentUrl;
  private final String source;
  private final String screenshot;

  public WebDriverResult() {
    this(null, null, null);
  }

  public WebDriverResult(String currentUrl, String source) {
    this(currentUrl, source, null);
  }

  public WebDriverResult(String currentUrl, String source, String screenshot) {
    this.currentUrl = currentUrl;
    this.source = source;
    this.screenshot = screenshot;
  }

  public String getCurrentUrl() {
    return currentUrl;
  }

  public String getSource() {
    return source;
  }

  public String getScreenshot() {
    return screenshot;
  }
}
