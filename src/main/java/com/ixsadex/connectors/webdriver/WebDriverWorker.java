/*
 * Base class for the browser workers, holding the per-worker logic that does not depend on the
 * browser. The constructor builds a smart form login helper only when credentials are configured.
 * run() then sends each future to the subclass's JavaScript evaluation when it has a non-blank
 * URL, or otherwise to a login that completes the future. Subclasses supply the driver lifecycle
 * through getWebDriver, isWebDriverInitialized and quitWebDriver, and reuse the protected helpers
 * for page waits, login, access logging and making binaries executable. timedCall runs work on one
 * static thread pool shared by every worker instance.
 */
package com.ixsadex.connectors.webdriver;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that the Chrome and phantomjs worker implement.
 *
 */
public abstract class WebDriverWorker {
    private static final Logger LOG = LoggerFactory.getLogger(WebDriverWorker.class);

    // static fields
    // var.dir/../../log/connectors/connectors-classic
    protected final static File CONNECTORS_LOG_DIR = new File(System.getProperty("var.dir") + File.separator + ".."
        + File.separator + ".." + File.separator + "log" + File.separator + "connectors" + File.separator + "connectors-classic");
    /**
     * Entries are appended here by accessLog. The directory comes from the var.dir system
     * property; if that property is unset, string concatenation turns the missing value into the
     * literal text null at the start of the path.
     */
    protected final static File WEBDRIVER_ACCESS_LOG_FILE = new File(CONNECTORS_LOG_DIR, "webdriver-access.log");

    // fields
    protected final WebDriverWorkerConfig config;
    /**
     * The first eight characters of a random UUID, i.e. its first hex group. The value only tags
     * log lines such as those in run and stop.
     */
    protected final String workerId = UUID.randomUUID().toString().substring(0, 8);
    protected WebDriverSmartFormLogin webDriverSmartFormLogin;

    /**
     * The login helper is created only for a non-null, non-empty credential list. When it stays
     * null, loginIfNeeded does nothing and run rejects futures with a blank URL.
     */
    public WebDriverWorker(WebDriverWorkerConfig config, final BasicCookieStore cookieStore) {
        this.config = config;
        if (config.getCredentials() != null && !config.getCredentials().isEmpty()) {
            this.webDriverSmartFormLogin = new WebDriverSmartFormLogin(
                config.getCredentials(),
                config.getImplicitlyWaitTimeoutMs(),
                config.getAjaxTimeoutMs(),
                config.isDiagnosticMode(),
                cookieStore,
                config.isJsEnabledAuth());
        }
    }

    /**
     * Static, so every worker of every subclass shares these threads; a cached pool creates a new
     * thread whenever none is idle.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
        .setNameFormat("evaljs-worker-%d").build());

    /**
     * Runs the callable on the shared pool and blocks the caller for at most the given timeout. A
     * result is returned as is, and an exception thrown by the callable reaches the caller wrapped
     * in ExecutionException. For example, with timeout 5 and SECONDS, a callable still busy after
     * five seconds is cancelled and the TimeoutException is rethrown.
     */
    protected static <T> T timedCall(Callable<T> c, long timeout, TimeUnit timeUnit)
        throws InterruptedException, ExecutionException, TimeoutException
    {
        FutureTask<T> task = new FutureTask<T>(c);
        THREAD_POOL.execute(task);
        try {
            return task.get(timeout, timeUnit);
        } catch (TimeoutException e) {
            // Cancelling with interruption lets the pool thread abandon the work; without it the
            // task would keep running after the caller has given up.
            task.cancel(true);
            throw e;
        }
    }

    /**
     * Sets the future to an empty result when login succeeds, and to null when it fails. The
     * workers' getWebDriver logs in too and rethrows a login IOException unchecked, so both are
     * logged here and not rethrown.
     */
    private void getSmartLoginCookies(WebDriverFuture webDriverFuture) {
        try {
            webDriverSmartFormLogin.loginIfNeeded(getWebDriver());
            webDriverFuture.set(new WebDriverResult());
        } catch (IOException | RuntimeException e) {
            LOG.error("Could not perform smart login", e);
            webDriverFuture.set(null);
        }
    }

    /**
     * Does nothing when extraPageLoadTimeMs is 0 or less. Otherwise it re-reads the page source
     * about every 500 ms until that time has passed. When extraPageLoadDeltaChars is positive, it
     * stops earlier once the UTF-8 byte length has grown by more than that amount since the first
     * read. An InterruptedException from the sleep propagates to the caller.
     */
    protected void doExtraPageLoadIfApplicable(String webUrl) throws UnsupportedEncodingException, InterruptedException {
        byte[] pageBytes = getWebDriver().getPageSource().getBytes("UTF-8");

        // Give page an additional time to load (config.extraPageLoadTimeMs) OR at minimum of config.extraPageLoadDeltaChars characters
        if (config.getExtraPageLoadTimeMs() > 0) {
            if(config.isDiagnosticMode())
                LOG.info("Giving page {} an additional {} ms for page to load {}", webUrl, config.getExtraPageLoadTimeMs(),
                    config.getExtraPageLoadDeltaChars() > 0 ? " or until page increases char size by at least " + config.getExtraPageLoadDeltaChars() : "");

            // The baseline is taken once, so growth is always measured against the size before
            // waiting, not between polls.
            int numberOfPageBytesToBeginWith = pageBytes.length;
            // only the growth of the page size is measured
            long startedOnMillis = System.currentTimeMillis(), lastCheckedMillis;
            // Elapsed time is checked before each sleep, so the total wait can exceed the limit by
            // up to one 500 ms sleep plus one page-source read. With a limit of 1000 ms, checks
            // happen near 0, 500 and 1000 ms.
            while ((lastCheckedMillis = System.currentTimeMillis() - startedOnMillis) < config.getExtraPageLoadTimeMs()) {
                Thread.sleep(500);
                pageBytes = getWebDriver().getPageSource().getBytes("UTF-8");

                if (config.getExtraPageLoadDeltaChars() > 0) {
                    // Growth must be strictly greater than the threshold: with a baseline of 10000
                    // bytes and a delta of 2000, a read of 12000 keeps waiting and 12001 breaks.
                    if (pageBytes.length - numberOfPageBytesToBeginWith > config.getExtraPageLoadDeltaChars()) {
                        if(config.isDiagnosticMode())
                            LOG.info("Page {} grew by enough bytes {} to be considered done loading.",
                                    webUrl, pageBytes.length - numberOfPageBytesToBeginWith);
                        break;
                    }
                }
            }

            if(config.isDiagnosticMode())
                LOG.info("Done waiting for page {} to load with {} bytes after waiting {} ms", webUrl,
                pageBytes.length, lastCheckedMillis);
        }
    }

    /**
     * Skips drivers that were never started. The quit goes through the subclass with no future and
     * no worker id.
     */
    public void stop() {
        if(isWebDriverInitialized()){
            LOG.info("Stop received for workerId={}. Quitting web driver.", workerId);
            quitWebDriver(null, null);
        }
    }

    /**
     * run dispatches here for every non-null future whose URL is not blank.
     */
    protected abstract void getEvaluatedJavascript(WebDriverFuture webDriverFuture);

    /**
     * stop calls this with both arguments null.
     */
    protected abstract void quitWebDriver(WebDriverFuture webDriverFuture, String workerId);

    /**
     * Used by the login, page-size polling and counter waits below, each of which calls it again
     * instead of caching the driver.
     */
    protected abstract WebDriver getWebDriver();

    protected abstract boolean isWebDriverInitialized();

    /**
     * A null future is ignored. A future with a blank URL and no login helper raises an exception
     * that is caught below with everything else. Nothing escapes this method, and this code does
     * not set the future on that path.
     */
    public void run(WebDriverFuture webDriverFuture) {
        try {
            if(webDriverFuture != null) {

                if (StringUtils.isNotBlank(webDriverFuture.getUrl())) {
                    getEvaluatedJavascript(webDriverFuture);
                }
                else if(webDriverSmartFormLogin != null) {
                    getSmartLoginCookies(webDriverFuture);
                }
                else {
                    throw new RuntimeException("No valid action sent to web driver worker.");
                }
            }
        } catch (Exception e) {
            LOG.error("Unexpected exception while trying to run web driver workerId={}",
                workerId, e);
        }
    }

    /**
     * Builds one comma-separated line and appends it to the access log. The class name comes from
     * getClass(), so it names the concrete subclass. The stopwatch is read but not stopped. A
     * write failure is logged and not rethrown, so logging never breaks the caller.
     */
    protected void accessLog(String url, Stopwatch fileDownloadStopwatch, String requestId, String status) {
        // timestamp, worker class, elapsed ms, requestId, status, url
        try {
            StringBuilder logEntry = new StringBuilder();
            logEntry.append(LocalDateTime.now().toString());
            logEntry.append(",");
            logEntry.append(getClass().getSimpleName());
            logEntry.append(",");
            logEntry.append(fileDownloadStopwatch.elapsed(TimeUnit.MILLISECONDS));
            logEntry.append(",");
            logEntry.append(requestId);
            logEntry.append(",");
            logEntry.append(status);
            logEntry.append(",");
            logEntry.append(url);
            logEntry.append("\n");
            // The true flag appends, so the file keeps growing across calls and workers.
            FileUtils.writeStringToFile(WEBDRIVER_ACCESS_LOG_FILE, logEntry.toString(), "UTF-8", true);
        } catch (IOException e) {
            LOG.error("Couldn't write to web driver access log", e);
        }
    }

    // make executable
    protected void makeExecutable(String path) {
        if (OSUtils.isWindows()) return;

        try {
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(Paths.get(path));
            if (!perms.contains(PosixFilePermission.OWNER_EXECUTE) ||
                !perms.contains(PosixFilePermission.GROUP_EXECUTE) ||
                !perms.contains(PosixFilePermission.OWNER_READ) ||
                !perms.contains(PosixFilePermission.GROUP_READ)) {

                // Works on a mutable copy so that adding permissions does not depend on the kind
                // of set the file system returned.
                perms = new HashSet<>(perms);
                perms.add(PosixFilePermission.OWNER_EXECUTE);
                perms.add(PosixFilePermission.GROUP_EXECUTE);
                perms.add(PosixFilePermission.OWNER_READ);
                perms.add(PosixFilePermission.GROUP_READ);
                if (new File(path).exists()) {
                    Files.setPosixFilePermissions(Paths.get(path), perms);
                    LOG.info("Set {} to executable by owner and group", path);
                } else {
                    throw new RuntimeException("Cannot set execute permission on " + path + ". Does not exist!");
                }

            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot get file permissions of " + path, e);
        }
    }

    /**
     * Without the request counter, this waits for document.readyState and lets its timeout
     * propagate. With the counter, it reads the _ixsadex_pending_requests attribute of the body
     * every 500 ms. It stops when a zero count is read after a non-zero one has been seen, or once
     * elapsed time reaches the minimum, or when elapsed time passes the maximum. For example,
     * reads of 0, 3, 0 taken before the minimum stop on the second 0.
     */
    protected void waitForScriptAndAjaxRequestsToComplete(String url) {
        WebDriver webDriver = getWebDriver();
        if (!config.isUseRequestCounter()) {
            waitForReadyStateComplete(webDriver);
        } else {
            try {
                Long remainingAjaxConnections = null;
                long curElapsed;
                Stopwatch stopwatch = Stopwatch.createStarted();
                boolean foundNonZeroPendingAjaxRequests = false;

                while((curElapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS)) <= config.getRequestCounterMaxWaitSecs()) {
                    try {
                        // A 1 ms implicit wait makes a missing body fail at once instead of
                        // blocking for the configured implicit wait on every poll.
                        webDriver.manage().timeouts().implicitlyWait(1, TimeUnit.MILLISECONDS); // turning implicit timeouts to be as fast as possible (fail fast)
                        WebElement webElement = webDriver.findElement(By.tagName("body"));
                        if (webElement != null) {
                            String pendingRequestsAttr = webElement.getAttribute("_ixsadex_pending_requests");
                            // A missing or blank attribute counts as zero pending requests. A
                            // non-numeric value throws inside the try, so the count keeps its
                            // previous value.
                            if(StringUtils.isNotBlank(pendingRequestsAttr)) {
                                remainingAjaxConnections = Long.parseLong(pendingRequestsAttr);
                            }
                            else{
                                remainingAjaxConnections = 0L;
                            }
                        }
                    } catch(Exception e) {
                        // Just continue waiting (e.g. js error in page)
                    } finally {
                        // Runs even after a failed lookup, so the driver always returns to the
                        // configured implicit wait before later calls.
                        webDriver.manage().timeouts().implicitlyWait(config.getImplicitlyWaitTimeoutMs(), TimeUnit.MILLISECONDS);
                    }


                    if (config.isDiagnosticMode()) {
                        LOG.info("Requestcounter on url={} returned remainingAjaxConnections={}, waitedSoFar={} ms",
                            url, remainingAjaxConnections, curElapsed);
                    }

                    // Stays null only while no body has been read, e.g. when every lookup has
                    // failed; such polls never end the loop early.
                    if(remainingAjaxConnections != null) {
                        if (remainingAjaxConnections <= 0) {
                            // Before any non-zero count has been seen, an early zero is not
                            // trusted until the minimum wait has passed, since the page may not
                            // have started its requests yet.
                            if (foundNonZeroPendingAjaxRequests || curElapsed >= config.getRequestCounterMinWaitSecs()) {
                                break;
                            } else {
                                if (config.isDiagnosticMode()) {
                                    LOG.info("On url={} requestcounter returned 0, but we have yet to see a non-zero pending ajax request and elaspedMs={} < requestCounterMinWaitMs={}",
                                        url, curElapsed, config.getRequestCounterMinWaitSecs());
                                }
                            }
                        }
                        else {
                            foundNonZeroPendingAjaxRequests = true;
                        }
                    }

                    // Also runs on the first pass, so the shortest counter wait is about 500 ms.
                    Thread.sleep(500);
                }

                if (config.isDiagnosticMode()) {
                    // curElapsed holds the value read by the last loop check.
                    if(remainingAjaxConnections == null) {
                        LOG.info("RequestCounter on url={} waited {} ms for ajax connections to finish loading but window._ixsadexWebConnectorPendingHttpRequests never returned any counters.", url, curElapsed);
                    }
                    else{
                        LOG.info("RequestCounter on url={} done waiting for pending ajax requests. Waited numSeconds={} out of the requestCounterMaxWaitMs={} and foundNonZeroPendingAjaxRequests={}.", url, curElapsed, config.getRequestCounterMaxWaitSecs(), foundNonZeroPendingAjaxRequests);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so callers can still see the interruption, and
                // returns without waiting further.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other failure is logged and the method returns normally, so page processing
                // continues without the wait.
                LOG.info("Could not wait for pending ajax requests due to error", e);
            }
        }
    }

    /**
     * The millisecond timeout is truncated to whole seconds: 2500 ms waits up to 2 s, and anything
     * below 1000 ms becomes 0 s. Selenium's timeout exception from until is not caught here.
     */
    protected void waitForReadyStateComplete(WebDriver webDriver) {
        new WebDriverWait(webDriver, TimeUnit.MILLISECONDS.toSeconds(config.getAjaxTimeoutMs()))
            .until(wd -> ((JavascriptExecutor)wd).executeScript("return document.readyState").equals("complete"));
    }

    /**
     * Does nothing without credentials. The checked IOException is wrapped unchecked so that
     * callers without a throws clause can use it; getSmartLoginCookies catches that wrapper as a
     * RuntimeException.
     */
    protected void loginIfNeeded(WebDriver webDriver) {
        if (webDriverSmartFormLogin != null) {
            try {
                webDriverSmartFormLogin.loginIfNeeded(webDriver);
            } catch (IOException e) {
                throw new RuntimeException("Could not login using WebDriver", e);
            }
        }
    }
}
