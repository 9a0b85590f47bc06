/*
 * Supplies the HTTP transport for AbstractDrupalClient using Apache HttpClient and Jackson. login
 * posts the credentials as JSON and keeps the returned token, which getJSON sends as X-CSRF-Token
 * on each GET; the session cookie lives in the client's cookie store. Requests made before a
 * successful login carry no token. Node and term listings page through the resource index and turn
 * each entry's id into an item URL. shutdown stops the link pool, then closes the HTTP client.
 */
package crawler.common.drupal.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import crawler.common.drupal.AbstractDrupalClient;
import crawler.common.drupal.util.DrupalAlias;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the REST server of the Drupal Services module: JSON over HTTP, session cookie and
 * CSRF token from "user/login", listings paged with "page" and "pagesize".
 */
public class DrupalServicesClient extends AbstractDrupalClient {

    private static final Logger LOG = LoggerFactory.getLogger(DrupalServicesClient.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final CloseableHttpClient httpClient;
    private final int pageSize;
    /**
     * Written by login and read by request threads, hence volatile; stays null until a successful
     * login returns a token.
     */
    private volatile String csrfToken;

    public DrupalServicesClient(URI baseURI, String endpoint, int timeoutMS, int threadCount, boolean diagnosticMode,
                                int pageSize, DrupalAlias alias) {
        super(baseURI, endpoint, threadCount, diagnosticMode, alias);
        // A zero or negative page size falls back to 100.
        this.pageSize = pageSize > 0 ? pageSize : 100;
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeoutMS)
                .setSocketTimeout(timeoutMS)
                .setConnectionRequestTimeout(timeoutMS)
                .build();
        // Two connections per link-fetch thread, at least two, all allowed to the one Drupal host.
        int connections = Math.max(2, threadCount * 2);
        this.httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setDefaultCookieStore(new BasicCookieStore())
                .setMaxConnTotal(connections)
                .setMaxConnPerRoute(connections)
                .build();
    }

    @Override
    public int login(String username, String password) throws IOException {
        Map<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        HttpPost post = new HttpPost(serviceURL + alias.getUser() + "/login.json");
        post.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
        post.setHeader("Accept", "application/json");
        try (CloseableHttpResponse resp = httpClient.execute(post)) {
            int status = resp.getStatusLine().getStatusCode();
            String json = resp.getEntity() == null ? null : EntityUtils.toString(resp.getEntity());
            if (status == HttpStatus.SC_OK && json != null) {
                // The token changes only on a 200 with a body; such a reply without a token field
                // sets it to null.
                Object token = MAPPER.readValue(json, Map.class).get("token");
                csrfToken = token == null ? null : token.toString();
            }
            // Non-200 statuses are returned rather than thrown, so the caller decides what a
            // failed login means.
            return status;
        }
    }

    @Override
    protected Object getJSON(String url) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setHeader("Accept", "application/json");
        if (csrfToken != null) {
            get.setHeader("X-CSRF-Token", csrfToken);
        }
        if (diagnosticMode) {
            LOG.info("GET {}", url);
        }
        try (CloseableHttpResponse resp = httpClient.execute(get)) {
            int status = resp.getStatusLine().getStatusCode();
            String json = resp.getEntity() == null ? null : EntityUtils.toString(resp.getEntity());
            // A 404 becomes null, which getDTO treats as a missing item; any other non-200 status
            // throws.
            if (status == HttpStatus.SC_NOT_FOUND) {
                return null;
            }
            if (status != HttpStatus.SC_OK) {
                throw new IOException("GET " + url + " returned HTTP " + status);
            }
            // An empty or blank body also yields null; otherwise Jackson returns maps, lists or
            // scalars matching the JSON.
            return json == null || json.trim().isEmpty() ? null : MAPPER.readValue(json, Object.class);
        }
    }

    @Override
    public List<String> getNodesAsLinks() throws IOException {
        return listAsLinks(alias.getNode(), "nid");
    }

    @Override
    public List<String> getTaxonomyTermAsLinks() throws IOException {
        return listAsLinks(alias.getTaxonomyTerm(), "tid");
    }

    /**
     * Pages through a resource index until a page is empty or brings nothing new (servers that
     * ignore "page" return the same page again).
     */
    private List<String> listAsLinks(String resource, String idKey) throws IOException {
        Set<String> links = new LinkedHashSet<>();
        // Pages start at 0 and stop at the first reply that is not a non-empty list.
        for (int page = 0; ; page++) {
            Object json = getJSON(serviceURL + resource + ".json?page=" + page + "&pagesize=" + pageSize);
            if (!(json instanceof List) || ((List<?>) json).isEmpty()) {
                break;
            }
            int before = links.size();
            for (Object item : (List<?>) json) {
                if (item instanceof Map && ((Map<?, ?>) item).get(idKey) != null) {
                    links.add(itemURL(resource, ((Map<?, ?>) item).get(idKey).toString()));
                }
            }
            // Also stops when every entry on a page lacks idKey, since nothing is added then.
            if (links.size() == before) {
                break;
            }
        }
        if (diagnosticMode) {
            LOG.info("Found {} '{}' links", links.size(), resource);
        }
        // Links keep first-seen order across pages, with duplicates dropped.
        return new ArrayList<>(links);
    }

    @Override
    public void shutdown() {
        // Stops the link-fetch pool before closing the HTTP client; a close failure is only
        // logged.
        super.shutdown();
        try {
            httpClient.close();
        } catch (IOException e) {
            LOG.warn("Failed to close the Drupal HTTP client", e);
        }
    }
}
