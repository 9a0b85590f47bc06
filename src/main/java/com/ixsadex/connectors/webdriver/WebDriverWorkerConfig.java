/*
 * Mutable settings holder for web driver workers, created only through create() and filled by
 * chained setters that store one value each and return the same instance. Defaults come from the
 * field initializers: headless and useRequestCounter start true, and every other field takes the
 * Java default of 0, false or null. No setter validates, copies or converts its argument.
 * WebDriverWorker reads the timeout, wait, diagnostic and credential values, and the builder reads
 * isChrome to pick the worker type.
 */
package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.http.HttpCredential;

import java.util.List;

public class WebDriverWorkerConfig {

    // data source id
    private String dsId;

    // override user agent
    private String userAgent;

    // proxy for browser
    private String proxy;

    // path to assets
    private String assetsDirPath;

    // use Chrome or phantom
    private boolean isChrome;

    // use headless mode
    private boolean headless = true;

    // page load timeout in ms
    private long pageLoadTimeoutMs;

    // WebDriver implicit wait timeout in ms
    private long implicitlyWaitTimeoutMs;

    // AJAX timeout in ms
    private long ajaxTimeoutMs;

    /**
     * WebDriverWorker compares this value directly with a stopwatch reading in milliseconds. A
     * zero count ends the wait only once that reading reaches this value, unless a non-zero count
     * was seen earlier.
     */
    private long requestCounterMinWaitSecs;

    /**
     * Upper bound of the request-counter loop, which keeps polling while the elapsed milliseconds
     * are less than or equal to this value.
     */
    private long requestCounterMaxWaitSecs;
    /**
     * Defaults to true. false makes the worker wait for document.readyState instead, bounded by
     * ajaxTimeoutMs.
     */
    private boolean useRequestCounter = true;

    // wait after page begins to load
    private long extraPageLoadTimeMs;
    /**
     * Compared with UTF-8 byte growth of the page source, not a character count. 0 disables the
     * early exit, so the full extraPageLoadTimeMs is always waited.
     */
    private long extraPageLoadDeltaChars;

    // In ms, the time to wait for the web driver to quit
    private long quitTimeoutMs;

    private boolean takeScreenshot;
    private boolean screenshotFullscreen;

    /**
     * Boxed, so null can stand for a size that was never set, as opposed to 0.
     */
    private Integer viewportWidth;
    private Integer viewportHeight;

    private Integer deviceScaleFactor;
    private boolean simulateMobile;
    private Integer mobileWidth;
    private Integer mobileHeight;

    /**
     * Turns on the info-level progress logs in the page waits and is also passed to the login
     * helper.
     */
    private boolean diagnosticMode;

    private String customChromeBinary;

    private String chromeExtraCommandLineArgs;

    /**
     * Null or empty means no smart form login helper is created for the worker.
     */
    private List<HttpCredential> credentials;

    private int numThreads;

    /**
     * Passed as the last constructor argument of the login helper.
     */
    private boolean jsEnabledAuth;

    /**
     * Private so that instances come only from create().
     */
    private WebDriverWorkerConfig() {}

    public static WebDriverWorkerConfig create() {
        return new WebDriverWorkerConfig();
    }

    public WebDriverWorkerConfig setDsId(String dsId) {
        this.dsId = dsId;
        return this;
    }

    public WebDriverWorkerConfig setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public WebDriverWorkerConfig setProxy(String proxy) {
        this.proxy = proxy;
        return this;
    }

    public WebDriverWorkerConfig setAssetsDirPath(String assetsDirPath) {
        this.assetsDirPath = assetsDirPath;
        return this;
    }

    public WebDriverWorkerConfig setIsChrome(boolean isChrome) {
        this.isChrome = isChrome;
        return this;
    }

    public WebDriverWorkerConfig setHeadless(boolean headless) {
        this.headless = headless;
        return this;
    }

    public WebDriverWorkerConfig setPageLoadTimeoutMs(long pageLoadTimeoutMs) {
        this.pageLoadTimeoutMs = pageLoadTimeoutMs;
        return this;
    }

    public WebDriverWorkerConfig setImplicitlyWaitTimeoutMs(long implicitlyWaitTimeoutMs) {
        this.implicitlyWaitTimeoutMs = implicitlyWaitTimeoutMs;
        return this;
    }

    public WebDriverWorkerConfig setAjaxTimeoutMs(long ajaxTimeoutMs) {
        this.ajaxTimeoutMs = ajaxTimeoutMs;
        return this;
    }

    /**
     * Stored as is; the worker reads it against elapsed milliseconds.
     */
    public WebDriverWorkerConfig setRequestCounterMinWaitSecs(long requestCounterMinWaitSecs) {
        this.requestCounterMinWaitSecs = requestCounterMinWaitSecs;
        return this;
    }

    public WebDriverWorkerConfig setRequestCounterMaxWaitSecs(long requestCounterMaxWaitSecs) {
        this.requestCounterMaxWaitSecs = requestCounterMaxWaitSecs;
        return this;
    }

    public WebDriverWorkerConfig setUseRequestCounter(boolean useRequestCounter) {
        this.useRequestCounter = useRequestCounter;
        return this;
    }

    public WebDriverWorkerConfig setExtraPageLoadTimeMs(long extraPageLoadTimeMs) {
        this.extraPageLoadTimeMs = extraPageLoadTimeMs;
        return this;
    }

    /**
     * A value of 0 or less turns off the size-based early exit.
     */
    public WebDriverWorkerConfig setExtraPageLoadDeltaChars(long extraPageLoadDeltaChars) {
        this.extraPageLoadDeltaChars = extraPageLoadDeltaChars;
        return this;
    }

    public WebDriverWorkerConfig setQuitTimeoutMs(long quitTimeoutMs) {
        this.quitTimeoutMs = quitTimeoutMs;
        return this;
    }

    public WebDriverWorkerConfig setTakeScreenshot(boolean takeScreenshot) {
        this.takeScreenshot = takeScreenshot;
        return this;
    }

    public WebDriverWorkerConfig setScreenshotFullscreen(boolean screenshotFullscreen) {
        this.screenshotFullscreen = screenshotFullscreen;
        return this;
    }

    public WebDriverWorkerConfig setViewportWidth(Integer viewportWidth) {
        this.viewportWidth = viewportWidth;
        return this;
    }

    public WebDriverWorkerConfig setViewportHeight(Integer viewportHeight) {
        this.viewportHeight = viewportHeight;
        return this;
    }

    public WebDriverWorkerConfig setDeviceScaleFactor(Integer deviceScaleFactor) {
        this.deviceScaleFactor = deviceScaleFactor;
        return this;
    }

    public WebDriverWorkerConfig setSimulateMobile(boolean simulateMobile) {
        this.simulateMobile = simulateMobile;
        return this;
    }

    public WebDriverWorkerConfig setMobileWidth(Integer mobileWidth) {
        this.mobileWidth = mobileWidth;
        return this;
    }

    public WebDriverWorkerConfig setMobileHeight(Integer mobileHeight) {
        this.mobileHeight = mobileHeight;
        return this;
    }

    public WebDriverWorkerConfig setDiagnosticMode(boolean diagnosticMode) {
        this.diagnosticMode = diagnosticMode;
        return this;
    }

    public WebDriverWorkerConfig setCustomChromeBinary(String customChromeBinary) {
        this.customChromeBinary = customChromeBinary;
        return this;
    }

    /**
     * The list is stored by reference, so later changes to it by the caller are seen by workers
     * built afterwards.
     */
    public WebDriverWorkerConfig setCredentials(List<HttpCredential> credentials) {
        this.credentials = credentials;
        return this;
    }

    public WebDriverWorkerConfig setNumThreads(int numThreads) {
        this.numThreads = numThreads;
        return this;
    }

    public WebDriverWorkerConfig setJsEnabledAuth(boolean jsEnabledAuth) {
        this.jsEnabledAuth = jsEnabledAuth;
        return this;
    }

    public String getChromeExtraCommandLineArgs() {
        return chromeExtraCommandLineArgs;
    }

    public String getDsId() {
        return dsId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getProxy() {
        return proxy;
    }

    public String getAssetsDirPath() {
        return assetsDirPath;
    }

    public boolean isChrome() {
        return isChrome;
    }

    public boolean isHeadless() {
        return headless;
    }

    public long getPageLoadTimeoutMs() {
        return pageLoadTimeoutMs;
    }

    /**
     * Also restored after each counter poll, which lowers the implicit wait to 1 ms while looking
     * for the body.
     */
    public long getImplicitlyWaitTimeoutMs() {
        return implicitlyWaitTimeoutMs;
    }

    /**
     * Only whole seconds of this value are used by the readyState wait.
     */
    public long getAjaxTimeoutMs() {
        return ajaxTimeoutMs;
    }

    public long getRequestCounterMinWaitSecs() {
        return requestCounterMinWaitSecs;
    }

    public long getRequestCounterMaxWaitSecs() {
        return requestCounterMaxWaitSecs;
    }

    public boolean isUseRequestCounter() {
        return useRequestCounter;
    }

    public long getExtraPageLoadTimeMs() {
        return extraPageLoadTimeMs;
    }

    /**
     * Read once per polling loop iteration as the byte-growth threshold.
     */
    public long getExtraPageLoadDeltaChars() {
        return extraPageLoadDeltaChars;
    }

    public long getQuitTimeoutMs() {
        return quitTimeoutMs;
    }

    public boolean isTakeScreenshot() {
        return takeScreenshot;
    }

    public boolean isScreenshotFullscreen() {
        return screenshotFullscreen;
    }

    public Integer getViewportWidth() {
        return viewportWidth;
    }

    public Integer getViewportHeight() {
        return viewportHeight;
    }

    public Integer getDeviceScaleFactor() {
        return deviceScaleFactor;
    }

    public boolean isSimulateMobile() {
        return simulateMobile;
    }

    public Integer getMobileWidth() {
        return mobileWidth;
    }

    public Integer getMobileHeight() {
        return mobileHeight;
    }

    public boolean isDiagnosticMode() {
        return diagnosticMode;
    }

    public String getCustomChromeBinary() {
        return customChromeBinary;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<HttpCredential> getCredentials() {
        return credentials;
    }

    public int getNumThreads() {
        return numThreads;
    }

    public boolean isJsEnabledAuth() {
        return jsEnabledAuth;
    }

    /**
     * The only way to set the extra command-line arguments. Like the other setters, it returns
     * this for chaining.
     */
    public WebDriverWorkerConfig setChromeExtraCommandLineArgs(String chromeExtraCommandLineArgs) {
        this.chromeExtraCommandLineArgs = chromeExtraCommandLineArgs;
        return this;
    }
}
