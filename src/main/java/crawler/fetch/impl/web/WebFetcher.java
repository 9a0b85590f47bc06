/*
 * Turns one URL into Content. fetch sends a GET, made conditional when an earlier last-modified
 * time is known, maps 304 to unmodified, 404 and 410 to deleted and any other non-200 status to an
 * IOException, and keeps the body, content type and Last-Modified time. For HTML it parses the
 * page with jsoup, swaps in the browser-rendered source when a renderer exists, and takes the
 * title and outgoing links from the page that was kept. init builds one HTTP client whose cookie
 * store the browser worker shares and, only when crawlJS is set, prepares the browser's files and
 * starts the worker; shutdown stops both. Rendering is serialised by a lock on the instance, while
 * plain HTTP fetches share the client without that lock.
 */
package crawler.fetch.impl.web;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connectors.webdriver.WebDriverFuture;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorker;
import com.ixsadex.connectors.webdriver.WebDriverWorkerBuilder;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;
import com.ixsadex.connectors.webdriver.chrome.CriJsEvalTool;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.fetch.Fetcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches web pages over HTTP(S): a page's links (anchors and frames, made absolute, without
 * fragments) are the crawl's next links, its title and content type become fields and its bytes
 * the document's content. A page unchanged since the last crawl (304 to If-Modified-Since) is
 * discarded as unmodified; 404 and 410 mean the page is gone. With "crawlJS" an HTML page is
 * rendered in a headless browser ({@link WebDriverWorker}) and indexed as rendered.
 */
public class WebFetcher implements Fetcher {

    private static final Logger LOG = LoggerFactory.getLogger(WebFetcher.class);

    @Property(title = "User agent", defaultValue = "Mozilla/5.0 (compatible; anda-crawler)")
    public static final String USER_AGENT = "userAgent";

    /**
     * One value serves as the connect, socket and pool-wait timeout and as the browser's
     * page-load, script, implicit-wait and quit timeouts.
     */
    @Property(title = "Request timeout (ms)", type = Property.Type.INTEGER, defaultValue = "10000")
    public static final String TIMEOUT_MS = "timeoutMS";

    @Property(title = "Evaluate JavaScript", type = Property.Type.BOOLEAN, defaultValue = "false",
            desc = "Render HTML pages in a headless browser and index the page as rendered.")
    public static final String CRAWL_JS = "crawlJS";

    @Property(title = "Browser binary", defaultValue = "", uiHints = "advanced",
            desc = "The Chrome or Chromium to render pages with; found by the browser driver when empty.")
    public static final String CHROME_BINARY = "chromeBinary";

    private CloseableHttpClient httpClient;
    private String userAgent;
    /**
     * Null unless crawlJS is set; fetch renders only when it is non-null.
     */
    private WebDriverWorker renderer;

    @Override
    public void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException {
        int timeout = config.getInteger(TIMEOUT_MS);
        userAgent = config.getString(USER_AGENT);
        // The same store is passed to the browser worker, so the HTTP client and the worker use
        // one cookie store.
        BasicCookieStore cookies = new BasicCookieStore();
        httpClient = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                        .setConnectionRequestTimeout(timeout).build())
                .setDefaultCookieStore(cookies)
                .setUserAgent(userAgent)
                .build();
        if (config.getBoolean(CRAWL_JS)) {
            try {
                prepareBrowserTools();
                // Configured with a single worker thread, which matches render's lock: only one
                // page is rendered at a time.
                renderer = WebDriverWorkerBuilder.builder().withCookieStore(cookies).withConfig(WebDriverWorkerConfig.create()
                        .setDsId(String.valueOf(System.identityHashCode(this)))
                        .setIsChrome(true)
                        .setHeadless(true)
                        .setUserAgent(userAgent)
                        .setCustomChromeBinary(config.getString(CHROME_BINARY))
                        .setChromeExtraCommandLineArgs("--disable-gpu --disable-background-networking --disable-component-update --no-first-run")
                        .setPageLoadTimeoutMs(timeout)
                        .setAjaxTimeoutMs(timeout)
                        .setImplicitlyWaitTimeoutMs(timeout)
                        .setQuitTimeoutMs(timeout)
                        .setUseRequestCounter(false)
                        .setNumThreads(1)).build();
            } catch (IOException | RuntimeException e) {
                // Runtime failures of the builder are wrapped as well, so a browser that cannot
                // start always fails init with ComponentInitException.
                throw new ComponentInitException("Cannot start the browser that renders pages: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Lays out what {@link com.ixsadex.connectors.webdriver.chrome.ChromeWorker} expects under the
     * process's var dir: its work and log folders, the browser driver (linked from the PATH) and
     * the page evaluator (a launcher of {@link CriJsEvalTool} on this JVM).
     */
    private static synchronized void prepareBrowserTools() throws IOException {
        // The launching process must set var.dir; without it there is no place for the browser's
        // files.
        String var = System.getProperty("var.dir");
        if (var == null) {
            throw new IOException("The system property var.dir is not set");
        }
        Path varDir = Paths.get(var);
        // The browser gets the work dir as TMPDIR and keeps its singleton socket there, whose path
        // may not pass 107 bytes: a deeper work dir is a link to one in the system's temp dir (what
        // stood there before is the browser's leftovers, or a link whose target is gone).
        Path work = varDir.resolve("work").toAbsolutePath();
        // Skipped when the work dir is already a link to an existing directory, so the same temp
        // dir is reused across inits.
        if (work.toString().length() + "/org.chromium.Chromium.XXXXXX/SingletonSocket".length() > 107
                && !(Files.isSymbolicLink(work) && Files.isDirectory(work))) {
            FileUtils.deleteQuietly(work.toFile());
            Files.createSymbolicLink(work, Files.createTempDirectory("work"));
        }
        // Creates the work dir when its path is short enough to stay a plain directory; when it is
        // already a link to a directory, nothing is created.
        Files.createDirectories(work);
        // The log folder sits two levels above var.dir; normalize collapses the ".." parts.
        Files.createDirectories(varDir.resolve("../../log/connectors/connectors-classic").normalize());
        // A driver already present in var.dir is used as it is; otherwise the first executable
        // found on the PATH is linked there.
        Path driver = varDir.resolve("chromedriver");
        if (!Files.exists(driver)) {
            Path found = null;
            for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                // The found == null check keeps the first match, so earlier PATH entries take
                // precedence.
                if (found == null && Files.isExecutable(Paths.get(dir, "chromedriver"))) {
                    found = Paths.get(dir, "chromedriver");
                }
            }
            if (found == null) {
                throw new IOException("No chromedriver in " + varDir + " or on the PATH");
            }
            Files.createSymbolicLink(driver, found);
        }
        // Created only when absent, so a launcher written by an earlier run keeps the java binary
        // and class path it recorded then.
        Path tool = varDir.resolve("chrome-remote-interface-js-eval-tool-linux");
        if (!Files.exists(tool)) {
            StringBuilder cp = new StringBuilder();
            // The class path lists the jar or directory that holds each of these classes: the
            // evaluator and three Jackson classes.
            for (Class<?> c : new Class<?>[]{CriJsEvalTool.class, ObjectMapper.class, JsonFactory.class, JsonAutoDetect.class}) {
                // Going through URI turns escaped characters such as %20 back into plain path
                // characters.
                cp.append(cp.length() == 0 ? "" : File.pathSeparator)
                        .append(Paths.get(URI.create(c.getProtectionDomain().getCodeSource().getLocation().toString())));
            }
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            // The paths are single-quoted so they may contain spaces, and "$@" passes the caller's
            // arguments on unchanged.
            Files.write(tool, ("#!/bin/sh\nexec '" + java + "' -cp '" + cp + "' " + CriJsEvalTool.class.getName() + " \"$@\"\n")
                    .getBytes(StandardCharsets.UTF_8));
            tool.toFile().setExecutable(true);
        }
    }

    @Override
    public Content fetch(String id, long lastModified, String signature) throws Exception {
        HttpGet get = new HttpGet(id);
        // A lastModified of 0 means there is no earlier crawl time, so the request is
        // unconditional.
        if (lastModified > 0) {
            get.setHeader(HttpHeaders.IF_MODIFIED_SINCE, DateUtils.formatDate(new Date(lastModified)));
        }
        try (CloseableHttpResponse resp = httpClient.execute(get)) {
            int status = resp.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_NOT_MODIFIED) {
                // A 304 keeps the previous crawl's time as the item's modified time.
                return new Content(id, lastModified, "Unmodified");
            }
            if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_GONE) {
                return Content.DELETED;
            }
            if (status != HttpStatus.SC_OK) {
                // Any other status, such as 403 or 500, fails the fetch with an IOException.
                throw new IOException("GET " + id + " returned HTTP " + status);
            }
            Header modified = resp.getFirstHeader(HttpHeaders.LAST_MODIFIED);
            // A missing or unparseable Last-Modified header leaves date null, which is stored as
            // time 0.
            Date date = modified == null ? null : DateUtils.parseDate(modified.getValue());
            byte[] body = resp.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(resp.getEntity());
            Header type = resp.getEntity() == null ? null : resp.getEntity().getContentType();
            String contentType = type == null ? "application/octet-stream" : type.getValue();
            MutableContent content = new MutableContent(id, date == null ? 0L : date.getTime(), null, body);
            content.addFieldValue("Content-Type", contentType);
            // Matches any type that contains "html", e.g. text/html and application/xhtml+xml,
            // ignoring case.
            if (contentType.toLowerCase().contains("html")) {
                String baseUrl = id;
                // A null charset lets jsoup detect the encoding from the page itself.
                Document page = Jsoup.parse(new ByteArrayInputStream(body), charsetOf(resp.getEntity()), baseUrl);
                if (renderer != null) {
                    WebDriverResult rendered = render(id);
                    if (rendered != null && rendered.getSource() != null) {
                        String html = rendered.getSource();
                        // Links are resolved against the URL the browser ended on, so after a
                        // redirect, relative links point under the new location.
                        baseUrl = rendered.getCurrentUrl() != null ? rendered.getCurrentUrl() : id;
                        // The rendered source replaces the served bytes, encoded as UTF-8; the
                        // Content-Type field still records what the server sent.
                        content.setRawContent(html.getBytes(StandardCharsets.UTF_8));
                        page = Jsoup.parse(html, baseUrl);
                    }
                }
                content.addFieldValue("title", page.title());
                content.setLinks(links(page));
            }
            return content;
        }
    }

    private static String charsetOf(HttpEntity entity) {
        try {
            // getOrDefault can throw on a malformed header, and any such failure is treated as no
            // declared charset.
            Charset charset = ContentType.getOrDefault(entity).getCharset();
            return charset == null ? null : charset.name();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * synchronized so that only one fetch thread uses the single worker at a time; other threads
     * wait here to render.
     */
    private synchronized WebDriverResult render(String url) throws Exception {
        WebDriverFuture future = new WebDriverFuture(url);
        renderer.run(future);
        // If the future is not done after run, the render counts as failed, and the caller keeps
        // the served page.
        if (!future.isDone()) {
            LOG.warn("The browser could not render {}; indexing the page as served", url);
            return null;
        }
        return future.get();
    }

    private static Set<String> links(Document page) {
        Set<String> links = new LinkedHashSet<>();
        for (Element e : page.select("a[href], frame[src], iframe[src]")) {
            // absUrl resolves against the parse base and gives "" when no absolute URL can be
            // formed. For example, "../b#top" on a page at /a/x becomes /b once the fragment is
            // cut.
            String link = e.hasAttr("href") ? e.absUrl("href") : e.absUrl("src");
            int hash = link.indexOf('#');
            link = hash >= 0 ? link.substring(0, hash) : link;
            // Skips links absUrl could not resolve; the LinkedHashSet drops duplicates and keeps
            // the order in which links were first seen.
            if (!link.isEmpty()) {
                links.add(link);
            }
        }
        return links;
    }

    @Override
    public void validateConfig(CrawlConfig.View<?> config) throws CrawlConfigException {
        // Checks only the start links; links found while crawling are not checked here.
        for (String link : config.getGlobalStringArray(CrawlConfig.START_LINKS)) {
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                throw new CrawlConfigException(CrawlConfig.START_LINKS, "Not an http(s) URL: " + link);
            }
        }
    }

    @Override
    public void shutdown() {
        if (renderer != null) {
            renderer.stop();
        }
        // The null checks let shutdown run even when init stopped part way.
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                LOG.warn("Failed to close the HTTP client", e);
            }
        }
    }
}
