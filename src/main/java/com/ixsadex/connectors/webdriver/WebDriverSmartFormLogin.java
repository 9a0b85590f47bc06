/*
 * loginIfNeeded walks the credentials in order. For each smartForm credential with a URL whose
 * host has no unexpired cookie in the shared store, login drives the given browser through the
 * form and copyCookies stores the browser's cookies afterwards, which is what makes later calls
 * skip that host. The store is the only state kept between calls, and the method is synchronized,
 * so callers sharing an instance run their logins one at a time.
 */
package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a browser into the sites of the "smartForm" credentials: opens the login URL, fills the
 * password field, the text field before it with the username and any extra fields by name, and
 * submits. The browser's cookies are then copied into the crawl's cookie store, so plain HTTP
 * fetches share the session. A site whose cookies are still in the store is not logged into again.
 */
public class WebDriverSmartFormLogin {

  private static final Logger LOG = LoggerFactory.getLogger(WebDriverSmartFormLogin.class);

  private final List<HttpCredential> credentials;
  private final long implicitlyWaitTimeoutMs;
  private final long ajaxTimeoutMs;
  private final boolean diagnosticMode;
  private final BasicCookieStore cookieStore;
  private final boolean jsEnabledAuth;

  public WebDriverSmartFormLogin(List<HttpCredential> credentials, long implicitlyWaitTimeoutMs, long ajaxTimeoutMs,
                                 boolean diagnosticMode, BasicCookieStore cookieStore, boolean jsEnabledAuth) {
    this.credentials = credentials;
    this.implicitlyWaitTimeoutMs = implicitlyWaitTimeoutMs;
    this.ajaxTimeoutMs = ajaxTimeoutMs;
    this.diagnosticMode = diagnosticMode;
    this.cookieStore = cookieStore;
    this.jsEnabledAuth = jsEnabledAuth;
  }

  public synchronized void loginIfNeeded(WebDriver webDriver) throws IOException {
    for (HttpCredential credential : credentials) {
      if (!HttpCredential.SMART_FORM.equalsIgnoreCase(credential.getType()) || credential.getUrl() == null) {
        continue;
      }
      // URI.create throws IllegalArgumentException for a malformed URL, which ends the whole loop.
      // A URL without a host gives null, hasValidCookies is then always false, and that credential
      // is logged into on every call.
      String host = URI.create(credential.getUrl()).getHost();
      if (hasValidCookies(host)) {
        continue;
      }
      login(webDriver, credential);
      copyCookies(webDriver, host);
    }
  }

  private boolean hasValidCookies(String host) {
    Date now = new Date();
    // Matches by suffix after dropping a leading dot, e.g. a cookie for ".example.com" covers host
    // "sso.example.com". A cookie with no domain trims to "" and matches any host, and a cookie
    // without an expiry date never counts as expired.
    return cookieStore.getCookies().stream()
        .anyMatch(c -> host != null && host.endsWith(trimDot(c.getDomain())) && !c.isExpired(now));
  }

  private void login(WebDriver webDriver, HttpCredential credential) throws IOException {
    if (diagnosticMode) {
      LOG.info("Smart form login at {}", credential.getUrl());
    }
    // Set before loading the page so the findElements calls below wait up to this long for the
    // fields to appear instead of returning empty at once.
    webDriver.manage().timeouts().implicitlyWait(implicitlyWaitTimeoutMs, TimeUnit.MILLISECONDS);
    webDriver.get(credential.getUrl());
    List<WebElement> passwords = webDriver.findElements(By.cssSelector("input[type=password]"));
    if (passwords.isEmpty()) {
      throw new IOException("No password field found at " + credential.getUrl());
    }
    WebElement password = passwords.get(0);
    // The nearest text, email or untyped input that comes before a password input in document
    // order.
    List<WebElement> userFields = webDriver.findElements(By.xpath(
        "//input[@type='password'][1]/preceding::input[@type='text' or @type='email' or not(@type)][1]"));
    if (userFields.isEmpty()) {
      throw new IOException("No username field found before the password field at " + credential.getUrl());
    }
    userFields.get(0).clear();
    userFields.get(0).sendKeys(credential.getUsername());
    password.clear();
    password.sendKeys(credential.getPassword());
    // Extra fields are found by their name attribute; a name with no match on the page is skipped
    // without error, and only the first match is filled.
    for (Map.Entry<String, String> param : credential.getParams().entrySet()) {
      List<WebElement> fields = webDriver.findElements(By.name(param.getKey()));
      if (!fields.isEmpty()) {
        fields.get(0).clear();
        fields.get(0).sendKeys(param.getValue());
      }
    }
    // Submitting through the password element submits the form that contains it.
    password.submit();
    if (jsEnabledAuth && webDriver instanceof JavascriptExecutor) {
      waitForDocumentReady((JavascriptExecutor) webDriver);
    }
    if (diagnosticMode) {
      LOG.info("Smart form login at {} ended on {}", credential.getUrl(), webDriver.getCurrentUrl());
    }
  }

  /** Script-driven logins may redirect a few times: wait for the page to settle. */
  private void waitForDocumentReady(JavascriptExecutor js) {
    long deadline = System.currentTimeMillis() + ajaxTimeoutMs;
    // Polls document.readyState every 100 ms; reaching the deadline returns quietly, so the
    // cookies are copied whatever state the page is in.
    while (System.currentTimeMillis() < deadline) {
      if ("complete".equals(String.valueOf(js.executeScript("return document.readyState")))) {
        return;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  private void copyCookies(WebDriver webDriver, String host) {
    // Copies every cookie the browser returns for its current page, not only those of the
    // credential's host. A cookie without a domain is filed under the host, and one without an
    // expiry becomes a session cookie.
    for (Cookie cookie : webDriver.manage().getCookies()) {
      BasicClientCookie c = new BasicClientCookie(cookie.getName(), cookie.getValue());
      c.setDomain(cookie.getDomain() != null ? cookie.getDomain() : host);
      c.setPath(cookie.getPath());
      c.setExpiryDate(cookie.getExpiry());
      c.setSecure(cookie.isSecure());
      cookieStore.addCookie(c);
    }
  }

  private static String trimDot(String domain) {
    return domain == null ? "" : domain.startsWith(".") ? domain.substring(1) : domain;
  }
}
