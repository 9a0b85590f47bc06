/*
 * Drives a WebDriverWorker subclass that opens a headless Chrome through chromedriver and logs in
 * on every getWebDriver call. The test is skipped when chromedriver is not executable. Its
 * SMART_FORM credential points at a data: URL page without a form, and the test checks that run
 * still completes the future, with a null result.
 */
package com.ixsadex.connectors.webdriver;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.File;
import java.util.Collections;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/** Through Debian's chromium and chromium-driver (the CI installs them). */
public class WebDriverWorkerTest {

  /**
   * Kept in a field so that quit can stop the worker and its browser even after a failed
   * assertion.
   */
  private LoginWorker worker;

  @After
  public void quit() {
    if (worker != null) {
      worker.stop();
    }
  }

  /** A login page without a password field fails the login; the login request still ends. */
  @Test
  public void aFailedSmartFormLoginEndsTheLoginRequest() throws Exception {
    Assume.assumeTrue("chromium and chromium-driver are not installed", new File("/usr/bin/chromedriver").canExecute());
    // The login page is an inline HTML page whose only content is the text "no form here".
    HttpCredential login = new HttpCredential(HttpCredential.SMART_FORM, "data:text/html,no%20form%20here",
        null, null, null, "user", "secret", null);
    // A 100 ms implicit wait keeps the search for a missing password field short.
    worker = new LoginWorker(WebDriverWorkerConfig.create().setImplicitlyWaitTimeoutMs(100)
        .setCredentials(Collections.singletonList(login)));

    // A future with no request; run must finish it even though the login fails.
    WebDriverFuture future = new WebDriverFuture(null);
    worker.run(future);

    assertTrue(future.isDone());
    assertNull(future.get());
  }

  /** A headless browser whose getWebDriver logs in, as the Chrome and PhantomJS workers do. */
  private static class LoginWorker extends WebDriverWorker {
    private ChromeDriver driver;

    LoginWorker(WebDriverWorkerConfig config) {
      super(config, new BasicCookieStore());
    }

    @Override
    protected WebDriver getWebDriver() {
      // Creates the driver only on first use; later calls reuse it and only repeat the login
      // check.
      if (driver == null) {
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        // Headless, and run with --no-sandbox.
        driver = new ChromeDriver(new ChromeOptions().setHeadless(true).addArguments("--no-sandbox"));
      }
      loginIfNeeded(driver);
      return driver;
    }

    @Override
    protected boolean isWebDriverInitialized() {
      return driver != null;
    }

    @Override
    protected void quitWebDriver(WebDriverFuture webDriverFuture, String workerId) {
      // Clears the field after quitting, so isWebDriverInitialized reports false and a later
      // getWebDriver starts a new browser.
      driver.quit();
      driver = null;
    }

    /**
     * Left empty, so no page script is evaluated.
     */
    @Override
    protected void getEvaluatedJavascript(WebDriverFuture webDriverFuture) {
    }
  }
}
