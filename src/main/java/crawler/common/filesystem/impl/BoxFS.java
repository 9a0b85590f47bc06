/*
 * Maps the FS calls onto Box REST requests: init gathers the credentials and endpoint URLs, open
 * creates the HTTP client and fetches a first access token, and close drops the item cache and the
 * client, so the query methods work only between open and close. Each query normalises its path
 * and resolves it with getItem, which answers from the path-keyed item cache or walks down from
 * the root folder, listing each folder page by page. Every content-API request goes through
 * execute, which attaches the current access token and, on a 401, refreshes it once and repeats
 * the call. The access token, refresh token and item cache are shared by every thread that uses
 * the instance.
 */
package crawler.common.filesystem.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.util.LRUCache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A read-only filesystem over the Box.com content API. Paths are folder/file names from the root
 * folder ("/Sales/report.pdf"); they are resolved to Box ids by listing folders, and the items
 * seen are cached. Authentication is OAuth2 with a refresh token; Box hands out a new refresh
 * token on every refresh, which is written to the refresh-token file when one is configured (and
 * read from it first on init).
 */
public class BoxFS implements FS {

  private static final Logger LOG = LoggerFactory.getLogger(BoxFS.class);
  /**
   * One shared Jackson mapper parses both the API responses and the token responses.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Appended to the configured host to form apiUrl, as TOKEN_PATH forms tokenUrl, so the content
   * API and the token endpoint always share one host.
   */
  private static final String API_PATH = "/2.0";
  private static final String TOKEN_PATH = "/oauth2/token";
  /**
   * getItem fetches this folder directly for the path "/" and reaches every other path by walking
   * down from it.
   */
  private static final String ROOT_FOLDER_ID = "0";
  /**
   * Requested both when fetching the root and when listing folders, so cached items from either
   * source carry the fields read by getLastModified, getLength and getMetadata.
   */
  private static final String ITEM_FIELDS = "id,type,name,size,modified_at,created_at,description,owned_by";
  /**
   * Items per listing request; listFolder advances its offset by this amount.
   */
  private static final int PAGE_SIZE = 1000;

  @Property(title = "Box API Key", type = Property.Type.STRING, desc = "Client ID of the Box application.")
  public static final String API_KEY_PROP = "apiKey";

  @Property(title = "Box API Secret", type = Property.Type.SECRET, desc = "Client secret of the Box application.")
  public static final String API_SECRET_PROP = "apiSecret";

  @Property(title = "Box Refresh Token", type = Property.Type.SECRET, desc = "OAuth refresh token of the Box account to crawl.")
  public static final String REFRESH_TOKEN_PROP = "refreshToken";

  @Property(title = "Refresh Token File", type = Property.Type.STRING,
          desc = "File that keeps the latest refresh token; Box replaces the token on every refresh.")
  public static final String REFRESH_TOKEN_FILE_PROP = "refreshTokenFile";

  @Property(title = "Box API URL", type = Property.Type.STRING, defaultValue = "https://api.box.com", uiHints = "advanced",
          desc = "Host of the Box content API and OAuth2 token endpoints.")
  public static final String API_URL_PROP = "apiUrl";

  private String apiUrl;
  private String tokenUrl;
  private String apiKey;
  private String apiSecret;
  private String refreshToken;
  private File refreshTokenFile;
  /**
   * volatile because execute reads it without holding the lock that refreshAccessToken holds while
   * replacing it.
   */
  private volatile String accessToken;
  private CloseableHttpClient httpClient;
  /**
   * Keys are absolute paths without the scheme, e.g. "/Sales/report.pdf"; the map is created in
   * init and emptied on close.
   */
  private Map<String, JsonNode> itemCache;
  /**
   * volatile so that isOpen, which takes no lock, sees the value that open and close set under the
   * lock.
   */
  private volatile boolean opened;

  @Override
  public void init(CrawlConfig.View<FS> config) throws ComponentInitException {
    apiKey = config.getString(API_KEY_PROP);
    apiSecret = config.getString(API_SECRET_PROP);
    refreshToken = config.getString(REFRESH_TOKEN_PROP);
    String apiBase = config.getString(API_URL_PROP);
    apiUrl = apiBase + API_PATH;
    tokenUrl = apiBase + TOKEN_PATH;
    String tokenFile = config.getString(REFRESH_TOKEN_FILE_PROP);
    // With no file setting, or an empty one, a new refresh token is kept only in memory.
    refreshTokenFile = tokenFile == null || tokenFile.isEmpty() ? null : new File(tokenFile);
    // A non-empty stored token replaces the configured one, because the file holds the token from
    // the latest refresh; an empty file leaves the configured token in place.
    if (refreshTokenFile != null && refreshTokenFile.isFile()) {
      try {
        String stored = new String(Files.readAllBytes(refreshTokenFile.toPath()), StandardCharsets.UTF_8).trim();
        if (!stored.isEmpty()) {
          refreshToken = stored;
        }
      } catch (IOException e) {
        throw new ComponentInitException("Failed to read the refresh token file '" + refreshTokenFile + "'", e);
      }
    }
    // Checked after the file is read, so a refresh token that exists only in the file is enough.
    if (apiKey == null || apiSecret == null || refreshToken == null) {
      throw new ComponentInitException("Box needs an API key, an API secret and a refresh token");
    }
    // Bounded at 10000 entries, with the least recently used entry dropped first; the map is
    // synchronized because all fetch threads share this instance.
    itemCache = Collections.synchronizedMap(new LRUCache<String, JsonNode>(10000));
  }

  @Override
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
    if (testConfig.getString(API_KEY_PROP) == null) {
      throw new CrawlConfigException(API_KEY_PROP, "An API key is required");
    }
    if (testConfig.getString(API_SECRET_PROP) == null) {
      throw new CrawlConfigException(API_SECRET_PROP, "An API secret is required");
    }
    if (testConfig.getString(REFRESH_TOKEN_PROP) == null && testConfig.getString(REFRESH_TOKEN_FILE_PROP) == null) {
      throw new CrawlConfigException(REFRESH_TOKEN_PROP, "A refresh token or a refresh token file is required");
    }
  }

  @Override
  public synchronized void open() throws FSException {
    // Throws FSException if the filesystem is already open.
    FSUtils.checkOpen(this, false);
    httpClient = HttpClients.createDefault();
    try {
      // Gets the first access token before the instance counts as open, so bad credentials make
      // open itself fail.
      refreshAccessToken();
    } catch (FSException e) {
      // The client is closed so that a failed open leaves no client behind. opened stays false, so
      // open can be called again, and a failure to close is attached to the refresh error instead
      // of replacing it.
      try {
        httpClient.close();
      } catch (IOException ce) {
        e.addSuppressed(ce);
      }
      throw e;
    }
    opened = true;
  }

  @Override
  public boolean isOpen() {
    return opened;
  }

  @Override
  public String getFileSeparator() {
    return "/";
  }

  @Override
  public String getScheme() {
    return "box";
  }

  @Override
  public String getAbsolutePath(String path) {
    // Pure string normalisation: like getName and getParent, it works without an open connection.
    return FSUtils.getAbsolutePath(path, getFileSeparator(), getScheme());
  }

  @Override
  public boolean exists(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    // Resolved with mayNotExist set, so a missing item or a missing ancestor yields false instead
    // of an exception.
    return null != getItem(path, true);
  }

  @Override
  public String getName(String path) {
    return FSUtils.getName(path, getFileSeparator(), getScheme());
  }

  @Override
  public String getParent(String path) {
    return FSUtils.getParent(path, getFileSeparator(), getScheme());
  }

  @Override
  public long getLastModified(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    // modified_at is parsed as an ISO-8601 time with an offset and converted to epoch
    // milliseconds; a missing field gives 0.
    String modified = getItem(path, false).path("modified_at").asText(null);
    return modified == null ? 0 : OffsetDateTime.parse(modified).toInstant().toEpochMilli();
  }

  @Override
  public int getLength(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);
    JsonNode item = getItem(filePath, false);
    // Folders report 0. A file larger than Integer.MAX_VALUE is clipped to that value, because the
    // interface returns an int.
    return isFolder(item) ? 0 : (int) Math.min(Integer.MAX_VALUE, item.path("size").asLong());
  }

  @Override
  public boolean isDirectory(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    return isFolder(getItem(path, false));
  }

  @Override
  public String[] getDirectoryListing(String directoryPath) throws FSException {
    FSUtils.checkOpen(this, true);
    String aPath = FSUtils.removeScheme(getAbsolutePath(directoryPath), getScheme());
    boolean hasScheme = directoryPath.startsWith(getScheme() + "://");
    JsonNode folder = getItem(aPath, false);
    if (!isFolder(folder)) {
      throw new IllegalArgumentException("Path '" + aPath + "' is not a directory");
    }
    List<String> paths = new ArrayList<>();
    for (JsonNode child : listFolder(folder.path("id").asText())) {
      // For the root, aPath is "/", so a child becomes "/name" rather than "//name".
      String childPath = ("/".equals(aPath) ? "" : aPath) + "/" + child.path("name").asText();
      // Caching each child means later calls on these paths during the crawl need no folder walk.
      itemCache.put(childPath, child);
      paths.add((hasScheme ? getScheme() + "://" : "") + childPath);
    }
    return paths.toArray(new String[0]);
  }

  @Override
  public Map<String, FS.Metadata> getMetadata(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    JsonNode item = getItem(path, false);
    Map<String, FS.Metadata> metadata = new HashMap<>();
    // Only box_id is always present; the other entries are added only when Box sends a non-null
    // value (and, for description, a non-empty one).
    metadata.put("box_id", new FS.Metadata(item.path("id").asText(), String.class));
    if (item.hasNonNull("created_at")) {
      metadata.put("created", new FS.Metadata(item.get("created_at").asText(), String.class));
    }
    if (item.hasNonNull("description") && !item.get("description").asText().isEmpty()) {
      metadata.put("description", new FS.Metadata(item.get("description").asText(), String.class));
    }
    // path() returns a missing node instead of null when owned_by is absent, so no separate check
    // is needed.
    if (item.path("owned_by").hasNonNull("login")) {
      metadata.put("owner", new FS.Metadata(item.path("owned_by").get("login").asText(), String.class));
    }
    return metadata;
  }

  @Override
  public byte[] read(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);
    JsonNode item = getItem(filePath, false);
    if (isFolder(item)) {
      throw new FSException("'" + filePath + "' is a directory, not a file");
    }
    // execute buffers the whole file in memory before returning it.
    return execute(new HttpGet(apiUrl + "/files/" + item.path("id").asText() + "/content"), filePath);
  }

  @Override
  public void read(String filePath, byte[] bytes) throws FSException {
    // Copies at most bytes.length bytes; if the file is shorter, the rest of the array is left as
    // it was.
    byte[] content = read(filePath);
    System.arraycopy(content, 0, bytes, 0, Math.min(content.length, bytes.length));
  }

  @Override
  public synchronized void close() throws FSException {
    // Does nothing when the filesystem is not open, so repeated close or shutdown calls have no
    // effect.
    if (isOpen()) {
      itemCache.clear();
      try {
        httpClient.close();
      } catch (IOException e) {
        throw new FSException("Failed to close the Box HTTP client", e);
      } finally {
        // In finally, so a failure to close the client still marks the instance as closed.
        opened = false;
      }
    }
  }

  @Override
  public synchronized void shutdown() {
    try {
      close();
    } catch (FSException e) {
      LOG.warn("Failed to close the filesystem", e);
    }
  }

  // ========= helper methods =============

  private static boolean isFolder(JsonNode item) {
    // Anything other than "folder", including a missing type, counts as a file.
    return "folder".equals(item.path("type").asText());
  }

  /** Resolves a path by walking down from the root folder; null for a missing path if allowed. */
  private JsonNode getItem(String path, boolean mayNotExist) throws FSException {
    String aPath = FSUtils.removeScheme(getAbsolutePath(path), getScheme());
    // A cache hit needs no request, and a cached item is not checked with Box again until it is
    // evicted or close clears the cache.
    JsonNode item = itemCache.get(aPath);
    if (item != null) {
      return item;
    }
    if ("/".equals(aPath)) {
      item = json(execute(new HttpGet(apiUrl + "/folders/" + ROOT_FOLDER_ID + "?fields=" + ITEM_FIELDS), aPath));
    } else {
      // Resolves the parent first: "/a/b/c" looks up "/a/b", which looks up "/a", down to "/",
      // caching each level, so a later sibling lookup costs a single folder listing.
      JsonNode parent = getItem(getParent(aPath), mayNotExist);
      // If the parent is missing (possible only with mayNotExist) or is a file, item stays null
      // and the path is reported as not found.
      if (parent != null && isFolder(parent)) {
        String name = getName(aPath);
        for (JsonNode child : listFolder(parent.path("id").asText())) {
          // The first child whose name equals the last path element exactly is taken.
          if (name.equals(child.path("name").asText())) {
            item = child;
            break;
          }
        }
      }
    }
    if (item == null) {
      if (mayNotExist) {
        return null;
      }
      throw new FSException("'" + aPath + "' does not exist");
    }
    // Only found items are cached, so a missing path is requested again on every lookup.
    itemCache.put(aPath, item);
    return item;
  }

  private List<JsonNode> listFolder(String folderId) throws FSException {
    List<JsonNode> items = new ArrayList<>();
    // Pages until a page comes back short or the reported total is reached. For example, with
    // total_count 2500 the offsets are 0, 1000 and 2000; at offset 2000, 2000 + 1000 >= 2500, so
    // the loop stops.
    for (int offset = 0; ; offset += PAGE_SIZE) {
      JsonNode page = json(execute(new HttpGet(apiUrl + "/folders/" + folderId + "/items?fields=" + ITEM_FIELDS
          + "&limit=" + PAGE_SIZE + "&offset=" + offset), folderId));
      JsonNode entries = page.path("entries");
      entries.forEach(items::add);
      if (entries.size() < PAGE_SIZE || offset + PAGE_SIZE >= page.path("total_count").asInt()) {
        return items;
      }
    }
  }

  private static JsonNode json(byte[] bytes) throws FSException {
    try {
      return MAPPER.readTree(bytes);
    } catch (IOException e) {
      throw new FSException("Box returned a response that is not JSON", e);
    }
  }

  /** Runs an API request, refreshing the access token once when Box answers 401. */
  private byte[] execute(HttpRequestBase request, String what) throws FSException {
    // At most two tries: attempt 0 may refresh and retry on a 401, and a second 401 falls through
    // to the non-2xx error.
    for (int attempt = 0; ; attempt++) {
      // The header is set again on each attempt, so the retry carries the refreshed token.
      request.setHeader("Authorization", "Bearer " + accessToken);
      try (CloseableHttpResponse resp = httpClient.execute(request)) {
        int status = resp.getStatusLine().getStatusCode();
        // The body is read inside try-with-resources, before the response is closed.
        byte[] body = resp.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(resp.getEntity());
        if (status == HttpStatus.SC_UNAUTHORIZED && attempt == 0) {
          refreshAccessToken();
          continue;
        }
        if (status / 100 != 2) {
          throw new FSException("Box request for '" + what + "' failed with HTTP " + status);
        }
        return body;
      } catch (IOException e) {
        // FSException is itself an IOException, so it is rethrown as it is instead of being
        // wrapped again.
        if (e instanceof FSException) {
          throw (FSException) e;
        }
        throw new FSException("Box request for '" + what + "' failed", e);
      }
    }
  }

  /**
   * synchronized so that concurrent 401s refresh one after another; the second caller refreshes
   * again, using the refresh token the first one stored.
   */
  private synchronized void refreshAccessToken() throws FSException {
    HttpPost post = new HttpPost(tokenUrl);
    List<NameValuePair> form = Arrays.asList(
        new BasicNameValuePair("grant_type", "refresh_token"),
        new BasicNameValuePair("refresh_token", refreshToken),
        new BasicNameValuePair("client_id", apiKey),
        new BasicNameValuePair("client_secret", apiSecret));
    post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
    try (CloseableHttpResponse resp = httpClient.execute(post)) {
      int status = resp.getStatusLine().getStatusCode();
      String body = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity());
      if (status != HttpStatus.SC_OK) {
        throw new FSException("Box refused to refresh the access token: HTTP " + status);
      }
      JsonNode token = MAPPER.readTree(body);
      accessToken = token.path("access_token").asText();
      // asText(null) gives null when refresh_token is absent, and the current refresh token then
      // stays in use.
      String newRefreshToken = token.path("refresh_token").asText(null);
      if (newRefreshToken != null && !newRefreshToken.isEmpty()) {
        refreshToken = newRefreshToken;
        if (refreshTokenFile != null) {
          // Saving the new token lets a later init start from it instead of the configured one.
          Files.write(refreshTokenFile.toPath(), refreshToken.getBytes(StandardCharsets.UTF_8));
        }
      }
    } catch (IOException e) {
      if (e instanceof FSException) {
        throw (FSException) e;
      }
      throw new FSException("Failed to refresh the Box access token", e);
    }
  }
}
