/*
 * Loads a URL in a PhantomJS browser owned by this worker, waits for the page to settle, and
 * passes the final URL and page source back through a WebDriverFuture. The constructor resolves
 * the OS-specific binary under the assets directory, marks it executable once per JVM, and reads
 * the ajax-wait script into memory. getWebDriver builds the driver on first use and tags its
 * process with the worker id. quitWebDriver tears the driver down, killing that tagged process if
 * quit hangs, and clears the field so the next getWebDriver starts a fresh browser.
 */
package com.ixsadex.connectors.webdriver.phantomjs;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.ixsadex.connectors.webdriver.OSUtils;
import com.ixsadex.connectors.webdriver.WebDriverFuture;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorker;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that creates a uniquely named instance of a PhantomJSDriver that gets the page source for a requested URL.
 * The page-specific internal worker id is used to force uniqueness so that multiple PhantomJSDriver instances can
 * run simultaneously.
 */
public class PhantomJSWorker extends WebDriverWorker {
  private static final Logger LOG = LoggerFactory.getLogger(PhantomJSWorker.class);
  public static final String WAIT_FOR_AJAX_JS = "phantomjs-wait-for-ajax.js";

  /**
   * One log file shared by every worker, passed to each process through --webdriver-logfile.
   */
  private static final File PHANTOMJS_LOG_FILE = new File(CONNECTORS_LOG_DIR, "phantomjs.log");
  /**
   * Null until getWebDriver creates it, and set back to null by quitWebDriver.
   */
  protected PhantomJSDriver driver;
  private String phantomJsBinary;
  /**
   * Raw script text whose placeholders are filled in by getWebDriver when the request counter is
   * enabled.
   */
  private String waitForAjaxJavascript;

  // store a static flag that execute permissions have been set on the phantomJs executable
  private final static Map<Boolean, Boolean> EXECUTE_PERMISSIONS_ON_PHANTOMJS = new ConcurrentHashMap<>();

  public PhantomJSWorker(WebDriverWorkerConfig config, BasicCookieStore cookieStore) {
    super(config, cookieStore);
    // delete trailing slash in assetsDirPath if necessary
    String trimmedAssetsPath = StringUtils.removeEnd(config.getAssetsDirPath(), File.separator);
    // The path is built from the trimmed assets path so no doubled separator appears before
    // "phantomjs".
    phantomJsBinary = getPhantomJsBinary(trimmedAssetsPath);
    // make sure the phantomJs binary has execute permissions, once per JVM
    EXECUTE_PERMISSIONS_ON_PHANTOMJS.computeIfAbsent(true, (x) -> {
      // computeIfAbsent on a ConcurrentHashMap runs this lambda atomically and only while the key
      // is absent; the key is always true, so only the first constructor to get here runs
      // makeExecutable, and concurrent constructors wait rather than repeat it.
      makeExecutable(phantomJsBinary);
      return true;
    });

    // With assets "/opt/assets" on Unix this yields
    // "/opt/assets/phantomjs/phantomjs-wait-for-ajax.js".
    String waitForAjaxJavascriptPath = trimmedAssetsPath + File.separator + "phantomjs" + File.separator +
        WAIT_FOR_AJAX_JS;
    try {
      waitForAjaxJavascript = FileUtils.readFileToString(new File(waitForAjaxJavascriptPath), "UTF-8");
    } catch (IOException e) {
      // Turns the checked IOException into an unchecked one, so a missing script fails
      // construction of the worker.
      throw new RuntimeException("Could not find phantom js script " + waitForAjaxJavascriptPath);
    }
  }

  @Override
  protected void getEvaluatedJavascript(WebDriverFuture webDriverFuture) {
    Stopwatch fileDownloadStopwatch = Stopwatch.createStarted();

    String url = webDriverFuture.getUrl();
    // get() is wrapped in timedCall, which interrupts it and throws a TimeoutException after one and a half
    // times pageLoadTimeoutMs.
    try {
      try {
        // With pageLoadTimeoutMs 20000 the hard limit is 20000 + 10000 = 30000 ms. Selenium's own
        // page load timeout, set in getWebDriver, normally fires first and is handled by the outer
        // catch, leaving this limit as a backstop for a driver that stops responding.
        boolean getCompleted = timedCall(() -> {
          getWebDriver().get(url);
          return true;
        }, config.getPageLoadTimeoutMs() + (config.getPageLoadTimeoutMs() / 2), TimeUnit.MILLISECONDS);

        if (getCompleted) {
          try {
            // WebDriverWait takes whole seconds, so 999 ms is added before truncating to round up:
            // 2500 ms becomes 3499 ms, which is 3 s. The wait polls until the page variable
            // returns the string "true".
            if (config.isUseRequestCounter()) {
            // This will wait till the request counter == 0
            new WebDriverWait(driver, TimeUnit.MILLISECONDS.toSeconds(config.getAjaxTimeoutMs() + 999)).until( (wd) ->
                "true".equals(((JavascriptExecutor) wd).executeScript("return window.lwFusionPageLoadVar")));
            } else {
              waitForReadyStateComplete(driver);
            }
            // Runs before the result is captured, so any extra load it does is reflected in the
            // URL and source returned.
            doExtraPageLoadIfApplicable(url);
            webDriverFuture.set(new WebDriverResult(getWebDriver().getCurrentUrl(), getWebDriver().getPageSource()));
            accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "success");
          } catch (InterruptedException ie) {
            // Restoring the interrupt flag lets code further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            // Wait for page to load was interrupted, but we should still grab whatever the page has for us
            webDriverFuture.set(new WebDriverResult(getWebDriver().getCurrentUrl(), getWebDriver().getPageSource()));
            accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "interrupted");
          }
        }
      } catch (TimeoutException e) {
        // TODO: How should a timeout be handled?
        webDriverFuture.set(null);
        // After a hard timeout the driver is treated as stuck and torn down, so the next request
        // builds a new process.
        quitWebDriver(webDriverFuture, url);
        accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "timeout");
      }
    } catch (org.openqa.selenium.TimeoutException t) {
      // Selenium's own timeout leaves the driver usable, so it is kept for the next request.
      LOG.info("Graceful timeout of {} ms reached while trying to fetch the page url={}, requestId={}",
          config.getPageLoadTimeoutMs(), url, webDriverFuture.getRequestId());
      accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "timeout");
      webDriverFuture.set(null);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      webDriverFuture.set(null);
    } catch (Exception e) {
      // Any other failure is logged with its stack trace and reported to the caller as a null
      // result.
      LOG.info("Exception trying to fetch the page url={}, requestId={}", url, webDriverFuture.getRequestId(), e);
      accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "error");
      webDriverFuture.set(null);
    }
  }

  @Override
  protected boolean isWebDriverInitialized() {
    return driver != null;
  }

  @Override
  protected WebDriver getWebDriver() {
    // The driver is built once per worker and reused until quitWebDriver nulls it.
    if (driver == null) {
      DesiredCapabilities capabilities = new DesiredCapabilities();
      capabilities.setJavascriptEnabled(true);
      if (config.getUserAgent() != null) {
      capabilities.setCapability("phantomjs.page.settings.userAgent",
          config.getUserAgent());
      }
      capabilities.setCapability("takesScreenshot", false);

      // include the worker id in the launch arguments so the phantomjs process can be found later by its command line
      String guidKey = System.getProperty("java.io.tmpdir") + File.separator + "dsID_" + config.getDsId() +
          "_phantomWorkerID_" + workerId;
      // The storage path ends in "phantomWorkerID_<workerId>", and quitWebDriver matches exactly
      // that text when it searches for processes to kill.
      List<String> cliArgs = Lists.newArrayList("--web-security=false", "--ssl-protocol=any",
          "--webdriver-logfile=" + PHANTOMJS_LOG_FILE.getAbsolutePath(), "--offline-storage-path=" + guidKey);
      if (config.isDiagnosticMode()) {
        cliArgs.add("--webdriver-loglevel=DEBUG");
      }
      // The proxy flag is added only when the setting is non-blank.
      if (StringUtils.isNotBlank(config.getProxy())) {
        cliArgs.add("--proxy=" + config.getProxy());
      }
      // custom phantomjs command line arguments
      capabilities.setCapability("phantomjs.cli.args", cliArgs.toArray(new String[0]));
      capabilities.setCapability("phantomjs.binary.path", phantomJsBinary);

      driver = new PhantomJSDriver(capabilities);

      // The placeholders are replaced in the script text before it is sent to the PhantomJS
      // process.
      if (config.isUseRequestCounter()) {
      // install request counter if enabled
        driver.executePhantomJS(waitForAjaxJavascript.replace("$$REQUEST_COUNTER_MIN_WAIT$$",
            String.valueOf(config.getRequestCounterMinWaitSecs())).
            replace("$$REQUEST_COUNTER_MAX_WAIT$$", String.valueOf(config.getRequestCounterMaxWaitSecs())).
            replace("$$LOG_LEVEL$$", (config.isDiagnosticMode() ? "debug" : "info")));
      }

      // the get call is additionally wrapped with timedCall
      driver.manage().timeouts().implicitlyWait(config.getImplicitlyWaitTimeoutMs(), TimeUnit.MILLISECONDS);
      // The same page load value is the base that getEvaluatedJavascript multiplies by 1.5 for its
      // hard limit.
      driver.manage().timeouts().pageLoadTimeout(config.getPageLoadTimeoutMs(), TimeUnit.MILLISECONDS);
      driver.manage().timeouts().setScriptTimeout(config.getAjaxTimeoutMs(), TimeUnit.MILLISECONDS);
    }

    // Called on every access, not just after creation, so each use of the driver passes through
    // loginIfNeeded.
    loginIfNeeded(driver);

    return driver;
  }

  @Override
  protected void quitWebDriver(WebDriverFuture webDriverFuture, String url) {
    try {
      // quit() gets at most quitTimeoutMs. The log message inside reports 1.5 times the page load
      // timeout because it describes the hard timeout path that calls this method.
      boolean quitSucceeded = timedCall(() -> {
        if (StringUtils.isNotBlank(url)) {
          LOG.info("Selenium didn't respond after {} ms while requesting url={}, requestId={}. " +
              "Doing a call to driver.quit() and waiting up to {} ms",config.getPageLoadTimeoutMs() +
                  (config.getPageLoadTimeoutMs() / 2), url, webDriverFuture.getRequestId(),
              config.getQuitTimeoutMs());
        }
        driver.quit();
        return true;
      }, config.getQuitTimeoutMs(), TimeUnit.MILLISECONDS);

      if (quitSucceeded && StringUtils.isNotBlank(url)) {
        LOG.info("Selenium driver.quit() succeeded for request to url={}, requestId={}.", url,
            webDriverFuture.getRequestId());
      }

    } catch (InterruptedException e1) {
      Thread.currentThread().interrupt();
    } catch (Exception e1) {
      if (StringUtils.isNotBlank(url)) {
        LOG.info("Selenium driver.quit() for url={}, requestId={} did not respond after {} ms. Killing process.",
            url, webDriverFuture.getRequestId(), config.getQuitTimeoutMs());
      }
      // If quit throws or runs past its limit, processes are found by the worker tag in their
      // command line and killed directly.
      Set<Integer> processIdsThatMatch = OSUtils.getProcessIds(Arrays.asList("phantomWorkerID_" + workerId),
          config.isDiagnosticMode());
      if (processIdsThatMatch != null) {
        processIdsThatMatch.forEach(OSUtils::killPid);
      } else {
        LOG.warn("Couldn't find a frozen phantomjs binary with argument --{} which may result in an orphaned " +
            "firefox process.", workerId);
      }
    }
    // Cleared on every exit path, including interruption, so getWebDriver never hands back a
    // driver that quit has run on.
    driver = null;
  }

  private String getPhantomJsBinary(String assetsDirPath) {
    // On Windows this resolves to "<assets>\phantomjs\windows\bin\phantomjs.exe". Any OS that is
    // neither Mac nor Windows gets the linux binary.
    if (OSUtils.isMac()) {
      return assetsDirPath + File.separator + "phantomjs" + File.separator + "osx" + File.separator +
          "bin" + File.separator + "phantomjs";
    } else if (OSUtils.isWindows()) {
      return assetsDirPath + File.separator + "phantomjs" + File.separator + "windows" + File.separator +
          "bin" + File.separator + "phantomjs.exe";
    } else { // assume linux
      return assetsDirPath + File.separator + "phantomjs" + File.separator + "linux" + File.separator +
          "bin" + File.separator + "phantomjs";
    }
  }
}
