/*
 * Fetches pages through a Selenium-driven Chrome and evaluates them with a separate helper program
 * that connects to Chrome's remote debugging port. The constructor resolves the Chrome,
 * chromedriver and helper binaries under the var directory, checks the extra Chrome arguments, and
 * runs makeExecutable on the driver and helper binaries once per JVM. getWebDriver lazily starts
 * Chrome with retries, tags its process with a per-worker id, and uses that tag to find the
 * debugging port, which it keeps in a field. getEvaluatedJavascript depends on that port, so it
 * calls getWebDriver before launching the helper; it then parses the helper's marked stdout into
 * page source, a screenshot and log lines, and completes the future with a result or null.
 * quitWebDriver clears the driver so that the next call builds a fresh one.
 */
package com.ixsadex.connectors.webdriver.chrome;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ixsadex.connectors.webdriver.OSUtils;
import com.ixsadex.connectors.webdriver.WebDriverFuture;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorker;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeWorker extends WebDriverWorker {
    private static final Logger LOG = LoggerFactory.getLogger(ChromeWorker.class);
    /**
     * Root for the bundled binaries and the work directory, read from the var.dir system property
     * when the class loads.
     */
    private static final File VAR_DIR = new File(System.getProperty("var.dir"));
    private static final File WORK_DIR = new File(VAR_DIR, "work");
    /**
     * Sits in the inherited connectors log directory, which the constructor requires to exist.
     */
    private static final File CHROMEDRIVER_LOG_FILE = new File(CONNECTORS_LOG_DIR, "chromedriver.log");
    /**
     * Used both to pass a chosen port to Chrome and to find the port in Chrome's own command line.
     */
    public static final String REMOTE_DEBUGGING_PORT = "--remote-debugging-port=";
    /**
     * The helper's stdout lines carry these markers, and the reader thread routes each line by
     * them; the screenshot marker's trailing space is stripped together with the marker.
     */
    public static final String LW_FUSION_ERROR = "[LW FUSION ERROR]";
    public static final String LW_FUSION_LOG = "[LW FUSION LOG]";
    public static final String LW_FUSION_PAGE_CONTENTS = "[LW FUSION PAGE CONTENTS]";
    public static final String LW_END_FUSION_PAGE_CONTENTS = "[LW END FUSION PAGE CONTENTS]";
    public static final String LW_FUSION_SCREENSHOT = "[LW FUSION SCREENSHOT] ";
    private final String chromeBinary;
    private final String chromeDriverBinary;
    private final List<String> chromeExtraCommandLineArgs = Lists.newArrayList();
    private final File criJsEvalBinary;
    /**
     * Works as a once-per-JVM flag: only the key true is ever used, so the computeIfAbsent lambda
     * runs for the first constructed worker and is skipped afterwards.
     */
    private static final Map<Boolean, Boolean> EXECUTE_PERMISSIONS_ON_CHROME = new ConcurrentHashMap<>();
    /**
     * Null until getWebDriver succeeds and again after quitWebDriver; isWebDriverInitialized
     * reports on it.
     */
    private ChromeDriver driver;
    /**
     * Written by getWebDriver and read by getEvaluatedJavascript when building the helper command
     * line; 0 means the port is not yet known.
     */
    private int remoteDebuggingPort;

    public ChromeWorker(WebDriverWorkerConfig config, BasicCookieStore cookieStore) {
        super(config, cookieStore);
        // Fails fast, because the chromedriver log file is placed in this directory.
        if (!CONNECTORS_LOG_DIR.exists()) {
            throw new RuntimeException("The connectors log directory " + CONNECTORS_LOG_DIR.getAbsolutePath() + " is missing.");
        }

        // May be null when no custom or bundled Chrome is found, in which case no binary is set on
        // the options.
        this.chromeBinary = getChromeBinary(config.getCustomChromeBinary());
        this.chromeDriverBinary = getChromeDriverBinary();
        this.criJsEvalBinary = getCriJsEvalBinary();

        if (!criJsEvalBinary.exists()) {
            throw new RuntimeException("The cri js evaluator binary " + criJsEvalBinary.getAbsolutePath() + " is missing.");
        }

        // Splits on runs of whitespace, so "--lang=en --incognito" gives two arguments; any token
        // not starting with "--" throws, including the empty first token produced by leading
        // whitespace.
        if (StringUtils.isNotBlank(config.getChromeExtraCommandLineArgs())) {
            for (String extraCommandLineArg : config.getChromeExtraCommandLineArgs().split("\\s+")) {
                if (!StringUtils.startsWith(extraCommandLineArg, "--")) {
                    throw new RuntimeException("Extra command line arguments must be of form --argname[=value]");
                }
                chromeExtraCommandLineArgs.add(extraCommandLineArg);
            }
        }

        EXECUTE_PERMISSIONS_ON_CHROME.computeIfAbsent(true, x -> {
            makeExecutable(chromeDriverBinary);
            makeExecutable(criJsEvalBinary.getAbsolutePath());
            return true;
        });
    }

    @Override
    protected void getEvaluatedJavascript(WebDriverFuture webDriverFuture) {
        // Must come first: it creates Chrome if needed and sets remoteDebuggingPort, which the
        // helper command line below uses.
        WebDriver webDriver = getWebDriver();
        // Loads an empty data URL so the browser leaves the previous page before the helper drives
        // it to the target url.
        webDriver.get("data:,");
        if (!WORK_DIR.exists()) {
            throw new RuntimeException("Work directory does not exist: " + WORK_DIR.getAbsolutePath());
        }
        String url = webDriverFuture.getUrl();
        Stopwatch fileDownloadStopwatch = Stopwatch.createStarted();
        List<String> criCommandLine = Lists.newArrayList(criJsEvalBinary.getAbsolutePath(), "--port", String.valueOf(remoteDebuggingPort), "--url", url);
        // Config values are seconds and the helper takes milliseconds, e.g. 3 becomes "3000";
        // without the request counter the minimum wait is still passed but the maximum wait is
        // disabled.
        if (config.isUseRequestCounter()) {
            criCommandLine.add("--requestCounterMinWaitMs");
            criCommandLine.add(String.valueOf(config.getRequestCounterMinWaitSecs() * 1000));
            criCommandLine.add("--requestCounterMaxWaitMs");
            criCommandLine.add(String.valueOf(config.getRequestCounterMaxWaitSecs() * 1000));
        } else {
            criCommandLine.add("--requestCounterMinWaitMs");
            criCommandLine.add(String.valueOf(config.getRequestCounterMinWaitSecs() * 1000));
            criCommandLine.add("--disableRequestCounterMaxWait");
        }
        if (config.isDiagnosticMode()) {
            criCommandLine.add("--diagnosticMode");
        }
        if (config.isTakeScreenshot()) {
            criCommandLine.add("--takeScreenshot");
            if (config.isScreenshotFullscreen()) {
                criCommandLine.add("--screenshotFullscreen");
            }
        }

        // Each optional setting is passed only when it is set; numeric values go through string
        // concatenation, e.g. a scale factor of 1.5 becomes "1.5".
        if (config.getViewportWidth() != null) {
            criCommandLine.add("--viewportWidth");
            criCommandLine.add(config.getViewportWidth() + "");
        }
        if (config.getViewportHeight() != null) {
            criCommandLine.add("--viewportHeight");
            criCommandLine.add(config.getViewportHeight() + "");
        }
        if (config.getDeviceScaleFactor() != null) {
            criCommandLine.add("--deviceScaleFactor");
            criCommandLine.add(config.getDeviceScaleFactor() + "");
        }
        if (config.isSimulateMobile()) {
            criCommandLine.add("--mobile");
        }
        if (config.getMobileWidth() != null) {
            criCommandLine.add("--mobileWidth");
            criCommandLine.add(config.getMobileWidth() + "");
        }
        if (config.getMobileHeight() != null) {
            criCommandLine.add("--mobileHeight");
            criCommandLine.add(config.getMobileHeight() + "");
        }
        if (config.getUserAgent() != null) {
            criCommandLine.add("--userAgent");
            criCommandLine.add(config.getUserAgent());
        }

        // Kept outside the try so both catch blocks can destroy the helper; it stays null if
        // start() itself fails.
        AtomicReference<Process> startedProcess = new AtomicReference<>();
        try {
            if (config.isDiagnosticMode()) {
                LOG.info("Running {}", StringUtils.join(criCommandLine, " "));
            }
            // Holds the screenshot text written by the reader thread, read here only after the
            // join.
            AtomicReference<String> ss = new AtomicReference<>();
            Process exec = new ProcessBuilder(criCommandLine).start();
            startedProcess.set(exec);
            // Filled only by the reader thread with the lines between the page-contents markers.
            StringBuilder builder = new StringBuilder();
            // Drains stdout on its own thread while this thread waits, so the helper cannot stall
            // on a full pipe. A start-marker line switches into page mode, following lines are
            // appended with the platform line separator, and the end marker switches back; neither
            // marker line is kept.
            Thread programInputStreamReaderThread = new Thread(() -> {
                Scanner sc = new Scanner(exec.getInputStream());
                boolean pageContentsStarted = false;
                while (sc.hasNextLine()) {
                    String line = sc.nextLine();
                    // The end marker is checked before the page-mode branch, so it is never
                    // appended to the page source.
                    if (line.startsWith(LW_END_FUSION_PAGE_CONTENTS)) {
                        pageContentsStarted = false;
                    } else if (pageContentsStarted) {
                        builder.append(line);
                        builder.append(System.getProperty("line.separator"));
                    } else {
                        if (line.startsWith(LW_FUSION_PAGE_CONTENTS)) {
                            pageContentsStarted = true;
                        } else if (line.contains(LW_FUSION_ERROR)) {
                            LOG.error("[Chrome Remote Interface] ={}", line.replace(LW_FUSION_ERROR, ""));
                        } else if (line.contains(LW_FUSION_SCREENSHOT)) {
                            ss.set(line.replace(LW_FUSION_SCREENSHOT, ""));
                        } else {
                            LOG.info("[Chrome Remote Interface] ={}", line.replace(LW_FUSION_LOG, ""));
                        }
                    }
                }
            });
            programInputStreamReaderThread.start();
            // The helper gets the AJAX and page-load budgets combined, e.g. 5000 + 5000 = 10000 ms
            // in main; waitFor returns false if it is still running after that.
            if (exec.waitFor(config.getAjaxTimeoutMs() + config.getPageLoadTimeoutMs(), TimeUnit.MILLISECONDS)) {
                // A non-zero exit code is only logged; whatever output was captured is still
                // returned.
                if (exec.exitValue() != 0) {
                    LOG.error("Got a non-OK exit code from {}", criJsEvalBinary);
                }
                // Waits up to the same budget for the reader to reach the end of the stream, so
                // builder and ss hold all of the output.
                programInputStreamReaderThread.join(config.getAjaxTimeoutMs() + config.getPageLoadTimeoutMs());
                // Logs and returns the browser's current URL rather than the requested url.
                accessLog(webDriver.getCurrentUrl(), fileDownloadStopwatch, webDriverFuture.getRequestId(), "success");
                webDriverFuture.set(new WebDriverResult(webDriver.getCurrentUrl(), builder.toString(), ss.get()));
            } else {
                // On timeout the helper is killed and the future gets null; the access log uses
                // the requested url here.
                exec.destroy();
                accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "timeout");
                webDriverFuture.set(null);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag after killing the helper, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            if (startedProcess.get() != null) {
                startedProcess.get().destroy();
            }
            webDriverFuture.set(null);
        } catch (Exception e) {
            LOG.info("Exception trying to fetch the page url={}, requestId={}", url, webDriverFuture.getRequestId(), e);
            if (startedProcess.get() != null) {
                startedProcess.get().destroy();
            }
            webDriverFuture.set(null);
        }
    }

    @Override
    protected void quitWebDriver(WebDriverFuture webDriverFuture, String url) {
        // Setting the field to null makes the next getWebDriver build a new driver and makes
        // isWebDriverInitialized return false; both parameters are ignored.
        if (driver != null) {
            driver.quit();
        }
        driver = null;
    }

    /**
     * Per-worker tag passed to Chrome as its test logging path so its processes can be found by
     * command line, e.g. dsId "a1b2c3" and workerId "2" give "dsID_a1b2c3_", the fixed text, then
     * "_2".
     */
    private String getWorkerUniqueId(String dsId, String workerId) {
        return String.format("dsID_%s_examplecorp_%s", dsId, workerId);
    }

    @Override
    protected WebDriver getWebDriver() {
        // The driver is built only when missing, but loginIfNeeded runs on every call, cached
        // driver included.
        if (driver == null) {
            try {
                // Counts failed attempts only for the success log after a retry.
                AtomicInteger exceptionCount = new AtomicInteger(0);
                driver = RetryerBuilder.<ChromeDriver>newBuilder()
                        .withRetryListener(new RetryListener() {
                            @Override
                            public <V> void onRetry(Attempt<V> attempt) {
                                // The listener is called after every attempt, so it acts only on
                                // failures: it quits and clears any half-built driver, then kills
                                // processes still carrying this worker's tag so that the next
                                // launch does not hang on them.
                                if (attempt.hasException()) {
                                    exceptionCount.incrementAndGet();
                                    LOG.error("Could not init web driver with dsId={}, workerId={} on attempt={}.", config.getDsId(), workerId, attempt.getAttemptNumber(), attempt.getExceptionCause());
                                    if (driver != null) {
                                        ChromeDriver failedDriver = driver;
                                        driver = null;
                                        try {
                                            failedDriver.quit();
                                        } catch (Exception quitException) {
                                            LOG.warn("Could not quit web driver for workerId={}", workerId, quitException);
                                        }
                                    }
                                    Set<Integer> processIdsThatMatch = OSUtils.getProcessIds(Arrays.asList(getWorkerUniqueId(config.getDsId(), workerId)), config.isDiagnosticMode());
                                    //There is a chrome process still alive. To make sure the new web driver creation below doesnt hang up, we need to kill this process.
                                    if (processIdsThatMatch != null) {
                                        LOG.info("Killing existing process(es) created for workerId={} with PIDs={}", workerId, processIdsThatMatch);
                                        processIdsThatMatch.forEach(OSUtils::killPid);
                                    }
                                }
                            }
                        })
                        .retryIfException()
                        .withWaitStrategy(WaitStrategies.fixedWait(Integer.parseInt(System.getProperty("chrome.webDriverRetry.waitSecs", "30")), TimeUnit.SECONDS)) //Number of seconds to wait
                        .withStopStrategy(StopStrategies.stopAfterAttempt(Integer.parseInt(System.getProperty("chrome.webDriverRetry.stopAfterAttempt", "10"))))
                        .build()
                        .call(() -> {
                    // These system properties are JVM-wide, so they are shared by every worker in
                    // the process.
                    System.setProperty("webdriver.chrome.driver", chromeDriverBinary);
                    ChromeOptions options = new ChromeOptions();
                    options.addArguments("--enable-logging", //Writes Chrome logging to a file or stderr. Defaults to off.
                            "--v=1",
                            "--test-logging-path=\"" + getWorkerUniqueId(config.getDsId(), workerId) + "\"", // Unique per worker, so the chrome processes of this worker can be found by their command line.
                            "--disable-bundled-ppapi-flash"
                    );
                    options.addArguments("--mute-audio", "--hide-scrollbars");
                    // Reset on each attempt; on Windows a free port is picked and passed up front,
                    // while elsewhere it is found from the running process below.
                    remoteDebuggingPort = 0;
                    if (OSUtils.isWindows()) {
                        remoteDebuggingPort = obtainOpenRemoteDebuggingPort();
                        options.addArguments(REMOTE_DEBUGGING_PORT + remoteDebuggingPort);
                    }
                    // Extra user arguments come after the defaults set above.
                    options.addArguments(chromeExtraCommandLineArgs);
                    if (chromeBinary != null) {
                        options.setBinary(chromeBinary);
                    }
                    if (config.isHeadless()) {
                        // Headless runs also disable the Chrome sandbox.
                        options.addArguments("--no-sandbox");
                        options.setHeadless(true);
                    }
                    System.setProperty("webdriver.chrome.logfile", CHROMEDRIVER_LOG_FILE.getCanonicalPath());
                    System.setProperty("webdriver.chrome.verboseLogging", String.valueOf(config.isDiagnosticMode()));

                    Map<String, Object> prefs = new HashMap<>();
                    // Chrome preferences: popups setting 0 and the Flash plugin disabled.
                    prefs.put("profile.default_content_settings.popups", 0);
                    prefs.put("plugins.plugins_disabled", "Adobe Flash Player");
                    options.setExperimentalOption("prefs", prefs);
                    if (StringUtils.isNotBlank(config.getProxy())) {
                        options.addArguments("--proxy-server=" + config.getProxy());
                    }
                    // On Windows and macOS the default driver service is used; elsewhere the
                    // service binds any free port.
                    if (OSUtils.isWindows() || OSUtils.isMac()) {
                        driver = new ChromeDriver(options);
                    } else {
                        if (config.isHeadless()) {
                            driver = new ChromeDriver(
                                    new ChromeDriverService.Builder()
                                            .usingAnyFreePort()
                                            //Point TMPDIR of the chromedriver process at the work directory.
                                            .withEnvironment(ImmutableMap.of("TMPDIR", WORK_DIR.getCanonicalPath()))
                                            .build(),
                                    options);
                        } else {
                            driver = new ChromeDriver(new ChromeDriverService.Builder().usingAnyFreePort().build(), options);
                        }
                    }

                    // Finds the newly started Chrome through the worker tag in its command line;
                    // only the first match is read.
                    List<String> chromeCommandLine = OSUtils.getCommandLinesFor(getWorkerUniqueId(config.getDsId(), workerId), config.isDiagnosticMode());
                    LOG.info("Web driver created for workerId={}. Command line of worker ID: {}", workerId, StringUtils.join(chromeCommandLine, ", "));
                    // The remote debugging port is read from the chrome command line of this worker. If it is not given there
                    // (or is 0), it is looked up from the host ports the chrome process listens on.
                    if (chromeCommandLine.isEmpty()) {
                        throw new RuntimeException("Couldn't get remote debug port for the chrome process with id \"" + getWorkerUniqueId(config.getDsId(), workerId) + "\"");
                    }
                    String commandLine = chromeCommandLine.get(0);
                    // A token such as "--remote-debugging-port=9222" sets the port to 9222; the
                    // loop stops at the first match.
                    for (String commandLinePiece : commandLine.split("\\s+")) {
                        if (commandLinePiece.startsWith(REMOTE_DEBUGGING_PORT)) {
                            remoteDebuggingPort = Integer.parseInt(commandLinePiece.replace(REMOTE_DEBUGGING_PORT, ""));
                            break;
                        }
                    }
                    if (remoteDebuggingPort == 0) {
                        // Searches for the process that has both the tag and a port argument of 0,
                        // then reads the host:port pairs it listens on.
                        Set<String> hostPorts = OSUtils.getHostPortsListenedToByProcess(Arrays.asList(getWorkerUniqueId(config.getDsId(), workerId), REMOTE_DEBUGGING_PORT + "0"), config.isDiagnosticMode());
                        if (hostPorts.isEmpty()) {
                            List<String> cmdLinesFor = OSUtils.getCommandLinesFor(getWorkerUniqueId(config.getDsId(), workerId), config.isDiagnosticMode());
                            throw new RuntimeException("Couldn't get remote debug port for the chrome process with id \"" + getWorkerUniqueId(config.getDsId(), workerId) + "\". Command lines: " + StringUtils.join(cmdLinesFor, "\n"));
                        }
                        String theHostPort = hostPorts.iterator().next();
                        // With several candidates, each is probed with HTTP GET and the first 2xx
                        // answer wins; if none answers, the first entry from the set is kept and
                        // failures are only debug-logged.
                        if (hostPorts.size() > 1) {
                            for (String hostPort : hostPorts) {
                                try (CloseableHttpClient c = HttpClients.createMinimal();
                                     CloseableHttpResponse resp = c.execute(new HttpGet("http://" + hostPort))) {
                                    if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 300) {
                                        theHostPort = hostPort;
                                        break;
                                    }
                                } catch (Exception ignore) {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Host and port " + theHostPort + " was not valid, trying next", ignore);
                                    }
                                }
                            }
                        }

                        remoteDebuggingPort = Integer.parseInt(theHostPort.split(":")[1]);
                    }
                    // Applies the configured implicit-wait, page-load and script timeouts to the
                    // new driver.
                    driver.manage().timeouts().implicitlyWait(config.getImplicitlyWaitTimeoutMs(), TimeUnit.MILLISECONDS);
                    driver.manage().timeouts().pageLoadTimeout(config.getPageLoadTimeoutMs(), TimeUnit.MILLISECONDS);
                    driver.manage().timeouts().setScriptTimeout(config.getAjaxTimeoutMs(), TimeUnit.MILLISECONDS);

                    if (exceptionCount.get() > 0) {
                        LOG.info("Was able to create new web driver dsId={} successfully after attemptNumber={}", config.getDsId(), exceptionCount.get());
                    }
                    return driver;
                });
            } catch (ExecutionException | RetryException e) {
                throw new RuntimeException("Failed to get a web driver", e);
            }
        }
        loginIfNeeded(driver);
        return driver;
    }

    /**
     * Synchronized on this worker, so concurrent calls on the same instance pick ports one at a
     * time.
     */
    private synchronized Integer obtainOpenRemoteDebuggingPort() throws IOException {
        return (OSUtils.findRandomOpenPortOnAllLocalInterfaces());
    }

    private String getChromeDriverBinary() {
        // Only the file name differs by platform; whether the file exists is not checked here.
        if (OSUtils.isWindows()) {
            return new File(VAR_DIR, "chromedriver.exe").getAbsolutePath();
        }
        return new File(VAR_DIR, "chromedriver").getAbsolutePath();
    }

    /**
     * Returns the custom chrome binary if it exists, otherwise a Chromium packaged in the var directory for the
     * current operating system, or null if none is found.
     */
    private String getChromeBinary(String customChromeBinary) {
        // A custom path that does not exist falls through silently to the bundled Chromium lookup.
        if (StringUtils.isNotBlank(customChromeBinary)) {
            File chromeBinaryFile = new File(customChromeBinary);
            if (chromeBinaryFile.exists()) {
                return chromeBinaryFile.getAbsolutePath();
            }
        }
        if (OSUtils.isMac()) {
            File chromeBinaryFile = new File(VAR_DIR.getAbsolutePath() + "/Chromium.app/Contents/MacOS/Chromium");
            if (chromeBinaryFile.exists()) {
                return chromeBinaryFile.getAbsolutePath();
            }
        } else if (OSUtils.isWindows()) {
            File win32Path = new File(VAR_DIR, "chrome-win32");
            File chromeBinaryFile = new File(win32Path, "chrome.exe");
            if (chromeBinaryFile.exists()) {
                return chromeBinaryFile.getAbsolutePath();
            }
        } else {
            // On Linux the 64-bit folder is tried before the plain one.
            File linux64Path = new File(VAR_DIR, "chrome-linux64");
            File chromeBinaryFile = new File(linux64Path, "chrome");
            if (chromeBinaryFile.exists()) {
                return chromeBinaryFile.getAbsolutePath();
            } else {
                File linuxPath = new File(VAR_DIR, "chrome-linux");
                chromeBinaryFile = new File(linuxPath, "chrome");
                if (chromeBinaryFile.exists()) {
                    return chromeBinaryFile.getAbsolutePath();
                }
            }
        }
        return null;
    }

    private File getCriJsEvalBinary() {
        // Only the path is chosen here; the constructor throws if the file is missing.
        if (OSUtils.isMac()) {
            return new File(VAR_DIR, "chrome-remote-interface-js-eval-tool-macos");
        } else if (OSUtils.isWindows()) {
            return new File(VAR_DIR, "chrome-remote-interface-js-eval-tool-win.exe");
        }
        // Linux
        return new File(VAR_DIR, "chrome-remote-interface-js-eval-tool-linux");
    }

    @Override
    protected boolean isWebDriverInitialized() {
        return driver != null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("USAGE: com.ixsadex.connectors.webdriver.chrome.ChromeWorker fusionHome chromeBinaryPath urlToDownload");
            return;
        }
        String fusionHome = args[0];
        String chromeBinary = args[1];
        // Any value other than "true" (in any case) runs Chrome with a visible window.
        boolean headless = Boolean.parseBoolean(args[2].toLowerCase());
        // Builds a diagnostic single-thread config with 5 s timeouts and a random six-character
        // dsId for manual test runs.
        ChromeWorker chromeWorker = new ChromeWorker(WebDriverWorkerConfig.create()
                .setAjaxTimeoutMs(5_000)
                .setQuitTimeoutMs(5_000)
                .setImplicitlyWaitTimeoutMs(5_000)
                .setExtraPageLoadTimeMs(0)
                .setPageLoadTimeoutMs(5_000)
                .setAssetsDirPath(Paths.get(fusionHome, "apps", "connectors", "connectors-classic", "plugins", "lucid.web", "assets").toAbsolutePath().toString())
                .setChromeExtraCommandLineArgs(null)
                .setCustomChromeBinary(chromeBinary)
                .setDsId(UUID.randomUUID().toString().substring(0, 6))
                .setDiagnosticMode(true)
                .setHeadless(headless)
                .setIsChrome(true)
                .setNumThreads(1),
                new BasicCookieStore());
        // URL arguments start after the first three positional arguments.
        for (int i = 3; i < args.length; i++) {
            String url = args[i];
            WebDriverFuture future = new WebDriverFuture(url);
            // The call completes the future on every path before returning, so the get below
            // returns at once.
            chromeWorker.getEvaluatedJavascript(future);
            LOG.info("Evaluating javascript on {}", url);
            WebDriverResult wdr = future.get();
            if (wdr == null) {
                LOG.error("Error could not fetch doc");
                continue;
            }
            LOG.info("Done. Resulting URL: {}", wdr.getCurrentUrl());
            LOG.info("Source: {}", wdr.getSource());
            LOG.info(future.get().getSource());
        }
        // The null arguments are fine because quitWebDriver ignores both.
        chromeWorker.quitWebDriver(null, null);
    }
}
