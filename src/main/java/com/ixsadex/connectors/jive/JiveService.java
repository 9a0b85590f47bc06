/*
 * Talks to a Jive instance's REST API for a connector and turns the returned JSON into
 * PipelineDocuments. Callers obtain a token with getAccessToken, pick a service and type with
 * startIteration, then loop on hasNext and one of the getNext…Batch methods. Each batch call
 * either builds a first-page URL or reuses the server's next link held in nextBatchUrl, and
 * getContentBatch decides whether a further page exists. generateDocument flattens each item into
 * typed fields, fetches file bodies and attachments and, when security trimming is on, adds an
 * acl_ss field derived from visibility, places and groups. Pagination state and two caches live in
 * the instance, so concurrent iterations on one instance would share and overwrite that state.
 */
package com.ixsadex.connectors.jive;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.jive.exception.JiveBadRequestException;
import com.ixsadex.connectors.jive.exception.JiveException;
import com.ixsadex.connectors.jive.exception.JiveForbiddenException;
import com.ixsadex.connectors.jive.exception.JiveInternalServerException;
import com.ixsadex.connectors.jive.exception.JiveNotFoundException;
import com.ixsadex.connectors.jive.exception.JiveUnauthorizedException;
import com.ixsadex.connectors.jive.iterator.JiveSearchPlaceIterator;
import com.ixsadex.connectors.jive.iterator.JiveSpaceAppliedEntitlementsIterator;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.util.JiveLRUCache;
import com.ixsadex.connectors.jive.wrapper.JiveApiVersionWrapper;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JiveOauthResponseWrapper;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;
import com.ixsadex.connectors.jive.wrapper.JivePipelineDocumentWrapper;
import com.ixsadex.connectors.jive.wrapper.JiveResponseWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixsadex.connectors.jive.util.JiveConstants.COUNT_PATTERN;
import static com.ixsadex.connectors.jive.util.JiveConstants.FILTER_CREATION_DATE_PATTERN;
import static com.ixsadex.connectors.jive.util.JiveConstants.FILTER_FOLLOWING_PATTERN;
import static com.ixsadex.connectors.jive.util.JiveConstants.FILTER_PLACE_ID_PATTERN;
import static com.ixsadex.connectors.jive.util.JiveConstants.FILTER_SINCE_PATTERN;
import static com.ixsadex.connectors.jive.util.JiveConstants.FILTER_TYPE_PARAMETER_PATTERN;
import static com.ixsadex.connectors.jive.util.JiveConstants.START_INDEX_PATTERN;

public class JiveService {
  /**
   * Selects the path segment that getCurrentServicePath appends: CONTENTS gives /contents and
   * PLACES gives /places.
   */
  public enum Service { CONTENTS, PLACES }
  
  /**
   * Returned by getContentBytes for non-file content whose content map has no text, so the
   * document body is empty rather than null.
   */
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  private final Logger logger = LoggerFactory.getLogger(JiveService.class);

  private JiveClient jiveClient;
  /**
   * Set by every successful oauthRequest and sent back by encodeData(true); it stays null until
   * getAccessToken or refreshAccessToken has run once.
   */
  private String refreshToken;
  private boolean diagnosticMode;

  private Gson objectMapper;
  private JiveContext jiveContext;
  private int batchSize;
  private String currentType;
  private JiveService.Service currentService;
  /**
   * URL of the page the current iteration fetches next. Null means the next getNext…Batch call
   * builds a first-page query, and a non-null value is reused verbatim. getContentBatch replaces
   * it with the server's next link or clears it.
   */
  private String nextBatchUrl;
  /**
   * URL of the page most recently requested by a batch method; hasNext clears it once the
   * iteration is over.
   */
  private String currentBatchUrl;
  private String startTime;
  /**
   * Starts true so the first hasNext call on a fresh instance enters the loop; startIteration
   * resets it, and stopIteration or a short page clears it.
   */
  private boolean hasNext = true;
  private DateTimeFormatter dateFormatter;
  /**
   * Created only when security trimming is enabled, and wrapped in a synchronized map; stop and
   * getPlaceDisplayname touch it only on paths reached in that mode. Keys are place REST URLs,
   * values the names written to acl_ss.
   */
  private Map<String, String> placeDisplayNameByPlaceURL;
  /**
   * Matches a whole URL ending in /api/core/v3/places/ followed by digits and captures the digits
   * for getPlaceId.
   */
  private Pattern pattern = Pattern.compile(".*/api/core/v3/places/(\\d+)");
  /**
   * Maps security-group and person URLs to the group name or username resolved by getPermission,
   * so repeated entitlements for one principal need one request; unlike the place cache it is not
   * synchronized.
   */
  private Map<String, String> entitlementsCache;

  /**
   * batchSize is copied from the context once; getNextNewOrModifiedPlacesBatch,
   * getNextPlacesBatchByUser and the generate…Query builders read jiveContext.batchSize directly
   * instead. The formatter parses timestamps such as 2015-03-02T10:15:30.000+0000 for processDate.
   */
  public JiveService(JiveClient jiveClient, JiveContext jiveContext, boolean diagnosticMode) {
    this.jiveClient = jiveClient;
    this.diagnosticMode = diagnosticMode;

    this.batchSize = jiveContext.batchSize;
    this.jiveContext = jiveContext;
    this.nextBatchUrl = null;
    this.dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    GsonBuilder builder = new GsonBuilder();
    this.objectMapper = builder.create();

    if (jiveContext.enableSecurityTrimming) { placeDisplayNameByPlaceURL = Collections.synchronizedMap(new JiveLRUCache<String, String>(100)); }
    entitlementsCache = new JiveLRUCache<>(1000);

    logger.info("JiveService created");
  }

  /**
   * Uses the password grant built from the context's username and password; it must succeed before
   * refreshAccessToken, which sends the refresh token stored by this call.
   */
  public void getAccessToken() throws Exception {
    boolean isRefreshToken = false;
    UrlEncodedFormEntity entity = encodeData(isRefreshToken);
    oauthRequest(entity );

    logger.info("AccessToken successfully retrieved");
  }

  /**
   * Sends the refresh_token grant; performRequest calls this once after a 401 when OAuth is
   * enabled and then repeats the request.
   */
  public void refreshAccessToken() throws Exception {
    boolean isOauthRequest = true;
    UrlEncodedFormEntity entity = encodeData(isOauthRequest);
    oauthRequest(entity );

    logger.info("RefreshToken successfully retrieved");
  }

  /**
   * Posts the form to <instance>/oauth2/token with the client id and secret; any status other than
   * 200 throws before parsing. On success the new access token goes into the client for later
   * requests, and the returned refresh token replaces the stored one.
   */
  private void oauthRequest( UrlEncodedFormEntity entity ) throws Exception {
    String accessTokenURL = jiveContext.jiveInstanceURL + "/oauth2/token";
    JiveResponseWrapper postResponse = jiveClient.post(accessTokenURL, jiveContext.clientId,
        jiveContext.clientSecret, entity);

    validateHttpResponseStatus(accessTokenURL, postResponse.httpStatus);

    JiveOauthResponseWrapper oauthWrapper =
        (JiveOauthResponseWrapper) objectMapper.fromJson(
            new String(postResponse.body, "UTF-8"), JiveConstants.JIVE_OAUTH_TOKEN_TYPE);

    jiveClient.setAccessToken(oauthWrapper.access_token);
    this.refreshToken = oauthWrapper.refresh_token;
  }

  /**
   * Clears both caches and shuts the client down; the place cache exists only with security
   * trimming, which is why its clear is guarded.
   */
  public void stop() {
    if (jiveContext.enableSecurityTrimming) {
      placeDisplayNameByPlaceURL.clear();
    }

    entitlementsCache.clear();
    jiveClient.shutdown();
  }

  public void startIteration( JiveService.Service currentService, String currentType ) {
    startIteration( currentService, currentType, null );
  }
  
  public void startIteration( JiveService.Service currentService, String currentType, String startTime ) {
    startIteration( currentService, currentType, startTime, null );
  }

  /**
   * Resets pagination for a new run: hasNext becomes true and nextBatchUrl takes the given URL, so
   * a saved getNextBatchURL value resumes from that page while null starts at index 0.
   * getNextModifiedContentBatch and getNextNewContentBatch pass startTime to URLEncoder.encode, so
   * it must be non-null for them.
   */
  public void startIteration( JiveService.Service currentService, String currentType, String startTime, String nextBatchURL ) {
    this.currentService = currentService;
    this.currentType = currentType;
    hasNext = true;
    nextBatchUrl = nextBatchURL;
    this.startTime = startTime;
  }
  
  /**
   * Ends the loop, so the next hasNext call returns false and clears currentBatchUrl; a later
   * batch call starts again from the first page.
   */
  public void stopIteration(String currentType) {
    this.currentType = currentType;
    hasNext = false;
    nextBatchUrl = null;
  }

  /**
   * Lists items of currentType from /api/core/v3/contents or /places, optionally limited to the
   * given places; the first-page URL is built only when nextBatchUrl is null, and later calls
   * reuse the next link stored by getContentBatch.
   */
  public List<Map<String, Object>> getNextBatch( Collection<String> placeURLList ) throws Exception {
    String query = nextBatchUrl;

    if (query == null) {
      List<String> parameters = new ArrayList<>();

      // Each placeholder is filled with replaceAll plus Matcher.quoteReplacement, so a '$' or '\'
      // in the value is inserted literally instead of being read as a group reference.
      parameters.add(
          FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)")
              .replaceAll(Matcher.quoteReplacement(this.currentType)));

      // Place URLs are joined with commas into one filter, e.g. [u1, u2] gives
      // filter=place(u1,u2); a null or empty collection adds no place filter.
      if (placeURLList != null && placeURLList.size() > 0) {
        parameters.add(
          FILTER_PLACE_ID_PATTERN.matcher("filter=place(__place_id__)")
              .replaceAll(Matcher.quoteReplacement(StringUtils.join(placeURLList, ","))));
      }

      parameters.add(
          START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
              .replaceAll(Matcher.quoteReplacement("0")));

      parameters.add(
          COUNT_PATTERN.matcher("count=__count__")
              .replaceAll(Matcher.quoteReplacement("" + batchSize)));

      // The URL is stored before the request, so if getContentBatch throws, nextBatchUrl still
      // points at this page and the next call retries it instead of rebuilding.
      query = buildQuery("/api/core/v3" + getCurrentServicePath(), parameters);
      nextBatchUrl = query;
    }

    currentBatchUrl = query;
    return getContentBatch(query);
  }

  /**
   * Uses the search endpoint with filter=after(startTime) and search(*) to list items of
   * currentType changed after startTime; startTime is URL-encoded, so a '+' in its offset becomes
   * %2B.
   */
  public List<Map<String, Object>> getNextModifiedContentBatch( Collection<String> placeURLList ) throws Exception {
    String query = nextBatchUrl;

    if (query == null) {
      List<String> parameters = new ArrayList<>();
      parameters.add("filter=after(__after_date__)".replace("__after_date__", URLEncoder.encode(startTime, "UTF-8")));
      parameters.add(
          FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)")
              .replaceAll(Matcher.quoteReplacement(this.currentType)));
      parameters.add("filter=search(*)");

      if (placeURLList != null && placeURLList.size() > 0) {
        parameters.add(FILTER_PLACE_ID_PATTERN.matcher("filter=place(__place_id__)")
            .replaceAll(Matcher.quoteReplacement(StringUtils.join(placeURLList, ","))));
      }

      parameters.add(
          START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
              .replaceAll(Matcher.quoteReplacement("0")));

      parameters.add(
          COUNT_PATTERN.matcher("count=__count__")
              .replaceAll(Matcher.quoteReplacement("" + batchSize)));

      query = buildQuery("/api/core/v3/search" + getCurrentServicePath(), parameters);
      nextBatchUrl = query;
    }

    currentBatchUrl = query;
    return getContentBatch(query);
   }

  /**
   * Searches places of currentType sorted by most recent update, with no date filter, so the
   * newest updates come first; the page size comes from the context rather than the copied
   * batchSize field.
   */
  public List<Map<String, Object>> getNextNewOrModifiedPlacesBatch() throws Exception {
    String query = nextBatchUrl;

    if (query == null) {
      List<String> parameters = new ArrayList<>();
      parameters.add("sort=updatedDesc");
      parameters.add(
          FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)")
              .replaceAll(Matcher.quoteReplacement(this.currentType)));
      parameters.add("filter=search(*)");

      parameters.add(
          START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
              .replaceAll(Matcher.quoteReplacement("0")));

      parameters.add(
          COUNT_PATTERN.matcher("count=__count__")
              .replaceAll(Matcher.quoteReplacement("" + jiveContext.batchSize)));

      query = buildQuery("/api/core/v3/search" + getCurrentServicePath(), parameters);
      nextBatchUrl = query;
    }

    currentBatchUrl = query;

    return getContentBatch(query);
  }

  /**
   * Filters by creationDate with null as the first bound and the URL-encoded startTime as the
   * second, plus type and optional places, on the plain contents or places path.
   */
  public List<Map<String, Object>> getNextNewContentBatch(Collection<String> placeURLList) throws Exception {
    String query = nextBatchUrl;

    if (query == null) {
      
      List<String> parameters = new ArrayList<>();
      parameters.add(
          FILTER_CREATION_DATE_PATTERN.matcher("filter=creationDate(null,__creation_date__)")
              .replaceAll(Matcher.quoteReplacement(URLEncoder.encode(startTime, "UTF-8"))));
      parameters.add(
          FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)")
              .replaceAll(Matcher.quoteReplacement(this.currentType)));
      
      if (placeURLList != null && placeURLList.size() > 0) {
        parameters.add(
            FILTER_PLACE_ID_PATTERN.matcher("filter=place(__place_id__)")
                .replaceAll(Matcher.quoteReplacement(StringUtils.join(placeURLList, ","))));
      }
      
      parameters.add(
          START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
              .replaceAll(Matcher.quoteReplacement("0")));

      parameters.add(
          COUNT_PATTERN.matcher("count=__count__")
              .replaceAll(Matcher.quoteReplacement("" + batchSize)));

      query = buildQuery("/api/core/v3" + getCurrentServicePath(), parameters);
      nextBatchUrl = query;
    }

    currentBatchUrl = query;

    return getContentBatch(query);
  }

  /**
   * Lists deleted objects of currentType under /api/core/v3/deletedObjects plus the service path,
   * with no date filter of its own; generateDeletedContentQuery builds a since-filtered URL that
   * can be passed to startIteration instead.
   */
  public List<Map<String, Object>> getNextDeletedContentBatch() throws Exception {
    String query = nextBatchUrl;

    if (query == null) {
      List<String> parameters = new ArrayList<>();
      parameters.add(FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)")
          .replaceAll(Matcher.quoteReplacement(this.currentType)));

      parameters.add(START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
          .replaceAll(Matcher.quoteReplacement("0")));

      parameters.add(COUNT_PATTERN.matcher("count=__count__")
          .replaceAll(Matcher.quoteReplacement("" + batchSize)));

      query = buildQuery("/api/core/v3/deletedObjects" + getCurrentServicePath(), parameters);
      nextBatchUrl = query;
    }

    currentBatchUrl = query;

    return getContentBatch(query);
  }

  /**
   * Lists places the user follows, asking only for displayName and type. Its path is fixed, so it
   * works with a null currentService, and it leaves currentBatchUrl unchanged.
   */
  public List<Map<String, Object>> getNextPlacesBatchByUser( String userURL ) throws Exception {
    String query = nextBatchUrl;

    if (query == null) {
      List<String> parameters = new ArrayList<>();
      parameters.add(FILTER_FOLLOWING_PATTERN.matcher("filter=relationship(following(__USER_REST_URL__))")
          .replaceAll(Matcher.quoteReplacement(userURL)));

      parameters.add(START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
          .replaceAll(Matcher.quoteReplacement("0")));

      parameters.add(COUNT_PATTERN.matcher("count=__count__")
          .replaceAll(Matcher.quoteReplacement("" + this.jiveContext.batchSize)));

      parameters.add("fields=displayName,type");

      query = buildQuery("/api/core/v3/places", parameters);
      nextBatchUrl = query;
    }

    return getContentBatch(query);
  }

  /**
   * Fetches one item through performRequest, so it gets the single OAuth refresh-and-retry, and
   * parses the body after removeSecurityString.
   */
  public Map<String,Object> getContentDocument(String query) throws Exception {
    if (diagnosticMode) {
      logger.info("Requesting content: {}", query);
    }

    long startTime = System.currentTimeMillis();
    JiveResponseWrapper responseWrapper = performRequest(query);
    long endTime = System.currentTimeMillis();

    logger.info("getContentDocument time: {} ms", (endTime - startTime));

    String cleanResponseString = removeSecurityString(responseWrapper);

    Map<String, Object> content =
        (Map<String, Object>) objectMapper.fromJson(cleanResponseString, JiveConstants.JIVE_ITEM_TOKEN_TYPE);

    return content;
  }

  /**
   * Shared by every getNext…Batch method: fetch with retry, strip the guard prefix, parse a page,
   * then set hasNext and nextBatchUrl. A response without a list field throws and leaves
   * nextBatchUrl on the requested page.
   */
  public List<Map<String, Object>> getContentBatch(String query) throws Exception {
    if (diagnosticMode) {
      logger.info("Requesting next content batch: {}", query);
    }

    long startTime = System.currentTimeMillis();
    JiveResponseWrapper responseWrapper = performRequest(query);
    long endTime = System.currentTimeMillis();
    logger.info("getContentBatch time: {} ms", (endTime - startTime));

    String cleanResponseString = removeSecurityString(responseWrapper);

    JivePageWrapper pageWrapper =
        (JivePageWrapper) objectMapper.fromJson(cleanResponseString, JiveConstants.JIVE_PAGE_TOKEN_TYPE);

    if (pageWrapper.list == null) {
      throw new JiveException("Response does not contain list field");
    }

    int contentsSize = pageWrapper.list.size();
    logger.info("retrieved {} contents of type {}", contentsSize, this.currentType);

    // A next page is followed only when the response carries links and the page is full. With
    // batchSize 25, a page of 25 items moves nextBatchUrl to links.next, and a page of 24 ends the
    // iteration. A full page whose links lack "next" also ends the iteration.
    if (pageWrapper.links != null && StringUtils.isNotEmpty((String) pageWrapper.links.get("next"))
        && contentsSize >= batchSize) {
      setNextBatchURL(pageWrapper.links);
      hasNext = true;
    } else {
      hasNext = false;
      nextBatchUrl = null;
    }

    return pageWrapper.list;
  }

  /**
   * Joins the instance URL, path and parameters as base+path?p1&p2&p3; parameters are inserted as
   * given, with no further encoding.
   */
  private String buildQuery(String path, List<String> parameters) {
    StringBuilder queryStringBuilder = new StringBuilder();
    queryStringBuilder.append(jiveContext.jiveInstanceURL);
    queryStringBuilder.append(path);

    int parameterSize = parameters.size();
    if (parameters == null || parameterSize  == 0) {
      return queryStringBuilder.toString();
    }

    queryStringBuilder.append("?");

    for (int counter = 0; counter < (parameterSize - 1); counter++) {
      queryStringBuilder.append(parameters.get(counter)).append("&");
    }

    queryStringBuilder.append(parameters.get(parameterSize - 1));

    if (diagnosticMode) {
      logger.info("Build query: {}", queryStringBuilder.toString());
    }

    return queryStringBuilder.toString();
  }

  /**
   * Some responses put a 'throw ...;' guard ahead of the JSON. Everything up to and including the
   * first ';' is dropped, so throw x;{"a":1} yields {"a":1}; other bodies are returned unchanged
   * after UTF-8 decoding.
   */
  private String removeSecurityString(JiveResponseWrapper responseWrapper) throws UnsupportedEncodingException {
    String body = new String(responseWrapper.body, "UTF-8");
    if (!body.startsWith("throw")) {
      return body;
    }

    int startJsonIndex = body.indexOf(";");
    return body.substring(startJsonIndex + 1, body.length());
  }

  /**
   * getContentBatch calls this only after checking that the next link is non-empty.
   */
  private void setNextBatchURL(Map<String, Object> linksMap) throws JiveException {
    String nextLinkString = (String) linksMap.get("next");

    if (nextLinkString == null || nextLinkString.isEmpty()) {
      throw new JiveException("Next batch URL was not found");
    }

    logger.info("Next batch URL: {}", nextLinkString);

    nextBatchUrl = nextLinkString;
  }

  /**
   * Read before each batch call; once false it also clears currentBatchUrl, so getCurrentBatchURL
   * no longer reports a finished page.
   */
  public boolean hasNext() {
    if (!hasNext) {
      currentBatchUrl = null;
    }

    return hasNext;
  }

  /**
   * true builds the refresh_token grant from the stored refresh token, false builds the password
   * grant from the context credentials; encoding failures are rethrown as JiveException.
   */
  public UrlEncodedFormEntity encodeData( boolean isRefreshToken ) throws JiveException {
    List<NameValuePair> parameters = new ArrayList<>();

    if (isRefreshToken) {
      parameters.add(new BasicNameValuePair("refresh_token", this.refreshToken));
      parameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
    } else {
      parameters.add(new BasicNameValuePair("username", jiveContext.username));
      parameters.add(new BasicNameValuePair("password", jiveContext.password));
      parameters.add(new BasicNameValuePair("grant_type", "password"));
    }

    UrlEncodedFormEntity entity = null;
    try {
      entity = new UrlEncodedFormEntity(parameters);
    } catch (Throwable t) {
      throw new JiveException("Error encoding parameters", t);
    }

    return entity;
  }

  /**
   * Only 200 passes, so 201 or 204 also throw. 400, 401, 403, 404 and 500 get their own exception
   * types; performRequest catches the 401 type to refresh the token.
   */
  private void validateHttpResponseStatus( String url, int httpResponseStatus ) throws JiveException {
    if (diagnosticMode) {
      logger.info("Evaluating http status: {}", httpResponseStatus);
    }
    
    switch (httpResponseStatus) {
      case HttpStatus.SC_OK:
        if (diagnosticMode) {
          logger.info("Query to URL {} was correct", url);
        }

        break;
      case HttpStatus.SC_BAD_REQUEST:
        throw new JiveBadRequestException("Error while querying URL " + url + ", http status response: "
            + httpResponseStatus);
      case HttpStatus.SC_UNAUTHORIZED:
        throw new JiveUnauthorizedException("Invalid credentials");
      case HttpStatus.SC_FORBIDDEN:
        throw new JiveForbiddenException("Error while querying URL " + url + ", http status response: "
            + httpResponseStatus);
      case HttpStatus.SC_NOT_FOUND:
        throw new JiveNotFoundException("Error while querying URL " + url + ", http status response: "
            + httpResponseStatus);
      case HttpStatus.SC_INTERNAL_SERVER_ERROR:
        throw new JiveInternalServerException("Error while querying URL " + url + ", http status response: "
            + httpResponseStatus);
      default:
        throw new JiveException("Error while querying URL " + url + ", http status response: "
            + httpResponseStatus);
    }
  }

  /**
   * Returns a wrapper with the flattened document and its attachment documents; items of type file
   * get their body from binaryURL. Any failure while adding fields or ACLs is caught and yields a
   * fresh wrapper with only throwable set, so callers check throwable before using document.
   */
  public JivePipelineDocumentWrapper generateDocument( Map<String, Object> contentData, boolean appendACLs ) {
    String contentType = (String) contentData.get("type");

    JivePipelineDocumentWrapper documentWrapper = new JivePipelineDocumentWrapper();
    documentWrapper.document = new PipelineDocument();
    documentWrapper.attachments = new ArrayList<>();


    //TODO: get rid of exception and return the ID of the failed documents to crawl again later
    try {
      addFields(documentWrapper.document, documentWrapper.attachments, contentData, "file".equals(contentType));

      // ACLs are added after the fields so that the attachment documents created by addFields
      // receive the same acl_ss list.
      if (jiveContext.enableSecurityTrimming && appendACLs) {
        addAcl(documentWrapper, contentData);
      }
    } catch( Throwable t ) {
      String restURL = getResourcesSelfRef(contentData);
      String htmlURL = getResourcesHTMLRef(contentData);

      logger.error("Exception generating document: {} , {}", restURL, htmlURL, t);
      JivePipelineDocumentWrapper failedDocumentWrapper = new JivePipelineDocumentWrapper();
      failedDocumentWrapper.throwable = t;
      return failedDocumentWrapper;
    }

    if (diagnosticMode) {
      String restURL = getResourcesSelfRef(contentData);
      String htmlURL = getResourcesHTMLRef(contentData);

      logger.info("Generated document for content: {}, {} ", restURL, htmlURL);
    }

    return documentWrapper;
  }

  private void addFields( PipelineDocument document, List<PipelineDocument> attachments, Map<String, Object> contentData, boolean isFileType  ) throws Exception {
    addFields( document, attachments, contentData, isFileType, null);
  }

  /**
   * Walks one JSON level and adds each entry as a field named by its key, prefixed for nested
   * maps, plus a type suffix. resources, author (recursively, with prefix author) and outcomeTypes
   * match on the raw key at any level, while content matches the prefixed name and so becomes the
   * document body only at the top level.
   */
  private void addFields( PipelineDocument document, List<PipelineDocument> documentAttachments, Map<String, Object> contentData, boolean isFileType, String prefix  ) throws Exception {
    boolean addPrefix = prefix != null;

    for (Map.Entry<String, Object> currentEntry : contentData.entrySet()) {
      String fieldName = currentEntry.getKey();
      Object fieldValue = currentEntry.getValue();

      if (addPrefix) {
        fieldName = prefix + "." + currentEntry.getKey();
      }

      if (currentEntry.getKey().equals("resources")) {
        addResources(document, (Map<String, Object>) fieldValue, fieldName );

        continue;
      }

      if (currentEntry.getKey().equals("author")) {
        Map<String, Object> authorData = (Map<String, Object>) fieldValue;
        // Nested author fields get names like author.displayName_s; null attachments is passed
        // because attachment lists are recognised only under the unprefixed name attachments.
        addFields(document, null, authorData, isFileType, fieldName);
        continue;
      }

      if (fieldName.equals("content")) {
        byte[] contentBytes = getContentBytes(contentData, isFileType);
        document.setContent(contentBytes);

        continue;
      }

      if (currentEntry.getKey().equals("outcomeTypes")) {
        addOutcomeTypes(document, (List<Map<String, Object>>) fieldValue);
        continue;
      }
      
      // Suffix by value type: Integer _i, Long _l, Double _d, Boolean _b, plain String _s,
      // date-like String _tdt; anything else, including lists and maps serialized to JSON, keeps
      // _txt.
      String suffix = "_txt";
      
      if (fieldValue instanceof Integer) {
        suffix = "_i";
      } else if (fieldValue instanceof Long) {
        suffix = "_l";
      } else if (fieldValue instanceof Double) {
        suffix = "_d";
      } else if (fieldValue instanceof Boolean) {
        suffix = "_b";
      } else if (fieldValue instanceof String) {
        // Date detection uses substrings of the full field name, so author.updated also qualifies.
        // published with 2015-03-02T10:15:30.000+0000 becomes published_tdt holding the parsed ISO
        // text; an unparsable value becomes null and is skipped below.
        if (fieldName.contains("published") ||
            fieldName.contains("updated") ||
            fieldName.contains("lastActivityDate") ||
            fieldName.contains("startDate") ||
            fieldName.contains("publishDate") ||
            fieldName.contains("dueDate")) {
          suffix = "_tdt";
          fieldValue = processDate(fieldValue.toString());
        } else {
          suffix = "_s";
        }
      } else if (fieldValue instanceof ArrayList && fieldName.equals("attachments")) {
        List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) fieldValue;
        if (!attachmentList.isEmpty()) {
          List<String> attachmentsNames = new ArrayList<>();

          // The parent id and resources.self.ref_s are read from the document as filled so far, so
          // they are set only if the resources entry came before attachments in contentData's
          // iteration order; otherwise they are null.
          generateAttachedFileDocument(attachmentsNames, attachmentList, documentAttachments, document.getId(),
              (String) document.getFirstFieldValue("resources.self.ref_s"), isFileType, fieldName);

          fieldValue = attachmentsNames.toString();
        }
      } else if (fieldValue instanceof List || fieldValue instanceof Map) {
       // Other lists and maps are stored as JSON text; a serialization failure drops that one
       // field instead of failing the whole document.
       try {
         fieldValue = objectMapper.toJson(fieldValue);
       } catch( Throwable t ) {
         // TODO: add id of content
         logger.error("Error while parsing List/Map content", t);
         fieldValue = null;
       }
      }

      fieldName = fieldName + suffix;
      if (diagnosticMode) {
        logger.debug("Adding field: {}", fieldName);
      }

      // Null values, such as unparsable dates or failed serializations, are never added.
      if (fieldValue != null) {
        document.addField(fieldName, fieldValue);
      }
    }
  }

  /**
   * Creates one child document per attachment that passes canCrawlFile and downloads its body.
   * Before flattening, parent.contentID and parent.resources.self.ref are added to the attachment
   * map, so with the attachments prefix the child carries attachments.parent.resources.self.ref_s
   * and attachments.url_s, the fields deleteFromSolr queries. The child's id is the attachment
   * URL.
   */
  private void generateAttachedFileDocument( List<String> attachmentsNames, List<Map<String, Object>> attachmentList, List<PipelineDocument> documentAttachments,
                                             String parentDocumentID, String parentRestURL, boolean isFileType, String fieldName ) throws Exception {
    PipelineDocument documentAttached;
    for (Map<String, Object> attachment : attachmentList) {
      Double fileSize = (Double) attachment.get("size");
      String contentType = ((String) attachment.get("contentType")).toLowerCase().trim();
      String filename = (String) attachment.get("name");
      String attachmentURL = (String) attachment.get("url");

      if (!canCrawlFile(contentType, fileSize, attachmentURL, filename)) {
        continue;
      }

      // Names are recorded only for attachments that pass the filter, so skipped files do not
      // appear in the parent's attachments field.
      attachmentsNames.add(filename);

      byte[] response = jiveClient.getContentData(attachmentURL);

      documentAttached = new PipelineDocument();
      attachment.put("parent.contentID", parentDocumentID);
      attachment.put("parent.resources.self.ref", parentRestURL);
      addFields(documentAttached, null, attachment, isFileType, fieldName);
      documentAttached.addField("id", attachmentURL);
      documentAttached.setContent(response);

      documentAttachments.add(documentAttached);
    }
  }

  /**
   * Adds each resource's ref as <prefix>.<name>.ref_s, e.g. resources.self.ref_s. The first
   * resource without a ref ends the loop, so later resources are not added. Only the top-level
   * resources.html.ref sets the document id, since nested prefixes produce longer names.
   */
  private void addResources( PipelineDocument document, Map<String, Object> resourcesMap, String prefix ) {
    for (Map.Entry<String, Object> currentResource : resourcesMap.entrySet()) {
      StringBuilder fieldName = new StringBuilder();
      fieldName.append(prefix).append(".");
      fieldName.append(currentResource.getKey()).append(".").append("ref");

      String fieldValue = getResourceRef((Map<String, Object>) currentResource.getValue());

      if (fieldValue == null) {
        if (diagnosticMode) {
          logger.info("Not adding resources to document");
        }

        return;
      }

      if (fieldName.toString().equals("resources.html.ref")) {
        document.setId(fieldValue);

        if (diagnosticMode) {
          logger.debug("Set document id to: {}", fieldValue);
        }
      }

      fieldName.append("_s");

      if (diagnosticMode) {
        logger.debug("Add resource field: {}", fieldName);
      }

      document.addField(fieldName.toString(), fieldValue);
    }
  }

  private String getResourceRef( Map<String, Object> resourceMap ) {
    if (resourceMap == null) {
      return null;
    }

    return (String) resourceMap.get("ref");
  }

  /**
   * Parses with the pattern set in the constructor and returns the DateTime's ISO-8601 text; on
   * failure it logs and returns null, which addFields then skips.
   */
  public String processDate( String jiveDate ) {
    String processedDate;

    try {
      processedDate = dateFormatter.parseDateTime(jiveDate).toString();
    } catch (Throwable t) {
      logger.error("Error while parsing date {}", jiveDate, t);
      processedDate = null;
    }

    return processedDate;
  }

  /**
   * Non-file content uses content.text encoded with the platform default charset, or an empty
   * array when text is absent. Files are downloaded from binaryURL through performRequest unless
   * canCrawlFile rejects them, and then the CONTENT_NOT_RETRIEVED constant stands in for the
   * bytes. A missing size counts as 0.0 and so passes the size check.
   */
  private byte[] getContentBytes( Map<String, Object> contentData, boolean isFileType ) throws Exception {
    byte[] contentBytes;

    if (!isFileType) {
      Map<String, Object> contentMap = (Map<String, Object>) contentData.get("content");
      String contentString = (String) contentMap.get("text");

      if (contentString != null) {
        contentBytes = contentString.getBytes();
      } else {
        contentBytes = EMPTY_BYTE_ARRAY;
      }
    } else {
      String binaryURL = (String) contentData.get("binaryURL");
      String contentType = ((String) contentData.get("contentType")).toLowerCase().trim();
      Double fileSize = contentData.get("size") != null? ((Double)contentData.get("size")).doubleValue():0.0;
      String filename = (String) contentData.get("name");

      logger.info("Processing URL: {}, file name: {}, file size: {} bytes, content type: {}",
          binaryURL, filename, fileSize, contentType);

      if (!canCrawlFile(contentType, fileSize, binaryURL, filename)) {
        return JiveConstants.CONTENT_NOT_RETRIEVED;
      }

      JiveResponseWrapper responseWrapper = performRequest(binaryURL);

      logger.info("Body of file: {}, was retrieved. Size: {} bytes", filename, responseWrapper.body.length);

      contentBytes = responseWrapper.body;
    }

    return contentBytes;
  }

  /**
   * Rejects a file whose content type is empty, appears in excludedContentTypes (callers lowercase
   * and trim it first) or whose size exceeds maxFileSize. The size is truncated to a long first,
   * so 1048576.9 against a limit of 1048576 passes.
   */
  private boolean canCrawlFile( String contentType, Double fileSize, String binaryURL, String filename ) {
    if (contentType == null || contentType.isEmpty()) {
      logger.info("Empty content type for file \"{}\". Skip fetching its body", binaryURL);
      return false;
    }

    if (jiveContext.excludedContentTypes.contains(contentType)) {
      logger.info("Excluding content type: {}, file: {}", contentType, binaryURL);
      return false;
    }

    if (fileSize.longValue() > jiveContext.maxFileSize) {
      logger.info("Excluding URL: {}, of file: {}, with size: {}", binaryURL, filename, fileSize);
      return false;
    }

    return true;
  }

  /**
   * Reads contentData.resources.self.ref, the value generateDocument logs as the REST URL.
   */
  public String getResourcesSelfRef( Map<String, Object> contentData ) {
    Map<String, Object> resourcesMap = (Map<String, Object>) contentData.get("resources");
    Map<String, Object> htmlMap = (Map<String, Object>) resourcesMap.get("self");

    return (String) htmlMap.get("ref");
  }

  public String getResourcesHTMLRef( Map<String, Object> contentData ) {
    Map<String, Object> resourcesMap = (Map<String, Object>) contentData.get("resources");
    Map<String, Object> htmlMap = (Map<String, Object>) resourcesMap.get("html");

    String refMap = (String) htmlMap.get("ref");
    return refMap;
  }

  /**
   * This helper and the two after it return null when the named resource is absent.
   */
  public String getResourcesContentsRef( Map<String, Object> placeData ) {
    Map<String, Object> resourcesMap = (Map<String, Object>) placeData.get("resources");
    Map<String, Object> contentsMap = (Map<String, Object>) resourcesMap.get("contents");

    if (contentsMap == null) {
      return null;
    }

    return (String) contentsMap.get("ref");
  }

  public String getResourcesPlacesRef( Map<String, Object> placeData ) {
    Map<String, Object> resourcesMap = (Map<String, Object>) placeData.get("resources");
    Map<String, Object> placesMap = (Map<String, Object>) resourcesMap.get("places");

    if (placesMap == null) {
      return null;
    }

    return (String) placesMap.get("ref");
  }

  public String getResourcesAppliedEntitlementsRef( Map<String, Object> placeData ) {
    Map<String, Object> resourcesMap = (Map<String, Object>) placeData.get("resources");
    Map<String, Object> placesMap = (Map<String, Object>) resourcesMap.get("appliedEntitlements");

    if (placesMap == null) {
      return null;
    }

    return (String) placesMap.get("ref");
  }

  // Deletes in batches of up to 10 ids joined with OR
  public void deleteFromSolr( Set<String> toDelete, String query, ConnectorJob job ) throws Exception {

    // Each id is escaped for Solr query syntax and put into one of two accepted templates, whose
    // clauses match the exact value and values that continue with '#'. Clauses are ORed and sent
    // as one delete-by-query when 10 are collected or the ids run out: deleteCounter reaches 9 on
    // the tenth id, so 23 ids give batches of 10, 10 and 3.
    Iterator<String> idsIterator = toDelete.iterator();
    StringBuilder deleteBatchQuery = new StringBuilder();
    int deleteCounter = 0;
    // An empty set sends nothing because the loop body never runs.
    while (idsIterator.hasNext()) {
      String escapedID = ClientUtils.escapeQueryChars(idsIterator.next());

      // The template is compared case-insensitively and then used as the format string itself, so
      // only these two exact strings produce clauses.
      if (query.equalsIgnoreCase("_query_:{!field f='resources.self.ref_s' v='%s'} OR _query_:{!prefix f='resources.self.ref_s' v='%s#'} OR _query_:{!field f='attachments.parent.resources.self.ref_s' v='%s'} OR _query_:{!prefix f='attachments.parent.resources.self.ref_s' v='%s#'}")) {
        deleteBatchQuery.append(String.format(query, escapedID, escapedID, escapedID, escapedID));
      } else if (query.equalsIgnoreCase("_query_:{!field f='attachments.url_s' v='%s'} OR _query_:{!prefix f='attachments.url_s' v='%s#'}")) {
        deleteBatchQuery.append(String.format(query, escapedID, escapedID));
      }

      if (deleteCounter < 9 && idsIterator.hasNext()) {
        deleteBatchQuery.append(" OR ");
        deleteCounter++;
      } else {
        if (diagnosticMode) {
          logger.info("Deleting query batch: {}", deleteBatchQuery.toString());
        }

        PipelineDocument delete = PipelineDocument.newDeleteByQuery(deleteBatchQuery.toString(), false);
        job.getPipeline().process(delete, job.getPipelineContext());
        deleteCounter = 0;
        deleteBatchQuery = new StringBuilder();
      }
    }
  }

  /**
   * Maps visibility to the acl_ss list: all gives [all], people gives the first email of the
   * author and of each listed user, place gives the parent place's name. A null visibility, an
   * unknown value or a null result adds no field, while an empty people list is still added.
   */
  private void addAcl( JivePipelineDocumentWrapper pipelineDocumentWrapper, Map<String, Object> contentData ) {
    String visibility = (String) contentData.get("visibility");

    if (visibility == null ) {
      if (diagnosticMode) {
        logger.info("Visibility was not found");
      }
      return;
    }

    List<String> authorizedUsers = null;

    if (diagnosticMode) {
      String subject = (String) contentData.get("subject");
      logger.info("Visibility of content: {}: {}", subject, visibility);
    }

    switch (visibility) {
      case "all":
        authorizedUsers = new ArrayList<>();
        authorizedUsers.add("all");
        break;
      case "people":
        authorizedUsers = getAuthorizedUsers(contentData);
        break;
      case "place":
        authorizedUsers = getPlaceDisplayname(contentData);
        break;
      default:
        logger.info("Unknown visibility type: {}", visibility);
        break;
    }

    if (authorizedUsers != null) {
      logger.info("Adding authorized users to acl_ss field:\n" + objectMapper.toJson(authorizedUsers));
      pipelineDocumentWrapper.document.addField("acl_ss", authorizedUsers);

      // Each attachment document receives the same list as its parent.
      if (pipelineDocumentWrapper.attachments != null) {
        for (PipelineDocument attachmentDocument : pipelineDocumentWrapper.attachments) {
          attachmentDocument.addField("acl_ss", authorizedUsers);
        }
      }
    } else {
      logger.info("No authorized users were found");
    }
  }

  /**
   * On a 401 with OAuth enabled the token is refreshed once and the request repeated; a second 401
   * or any other error status propagates, and without OAuth the 401 is rethrown. Methods that call
   * jiveClient.get directly get no such retry.
   */
  public JiveResponseWrapper performRequest( String query ) throws Exception {
    JiveResponseWrapper responseWrapper = jiveClient.get(query);

    try {
      validateHttpResponseStatus(query, responseWrapper.httpStatus);
    } catch (JiveUnauthorizedException e) {
      if (jiveContext.useOAuth) {
        refreshAccessToken();

        responseWrapper = jiveClient.get(query);
        validateHttpResponseStatus(query, responseWrapper.httpStatus);
      } else {
        throw e;
      }
    }

    return responseWrapper;
  }

  /**
   * The author's first email comes first, then each user in users that has one; users without
   * emails are skipped and duplicates are kept.
   */
  private List<String> getAuthorizedUsers( Map<String, Object> contentData ) {
    Map<String, Object> authorMap = (Map<String, Object>) contentData.get("author");
    String authorEmail = getEmail(authorMap);

    List<String> authorizedUsers = new ArrayList<>();
    if (authorEmail != null && !authorEmail.isEmpty()) {
      authorizedUsers.add(authorEmail);
    }

    List<Map<String, Object>> usersList = (List<Map<String, Object>>) contentData.get("users");

    if (usersList == null) {
      return authorizedUsers;
    }

    for (Map<String, Object> currentAuthorizedUser : usersList) {
      String userEmail = getEmail(currentAuthorizedUser);

      if (userEmail == null || userEmail.isEmpty()) {
        continue;
      }

      authorizedUsers.add(userEmail);
    }

    return authorizedUsers;
  }

  /**
   * Resolves the parent place to one ACL name and caches it by place URL. Spaces use their
   * displayName, groups use getGroupDisplayName and projects use their containing space or group.
   * A failure or unknown type returns null and caches nothing, so the lookup repeats for the next
   * item in that place.
   */
  private List<String> getPlaceDisplayname(Map<String, Object> contentData) {
    Map<String, String> parentPlaceMap = (Map<String, String>) contentData.get("parentPlace");
    if (parentPlaceMap == null) { return null; }

    if (diagnosticMode) {
      logger.info("Getting place URL from: {}", objectMapper.toJson(parentPlaceMap));
    }

    String placeRestURL = parentPlaceMap.get("uri");
    if (placeRestURL == null || placeRestURL.isEmpty()) {
      if (diagnosticMode) {
        logger.info("No parent place");
      }

      return null;
    }

    String placeDisplayName = placeDisplayNameByPlaceURL.get(placeRestURL);

    if (placeDisplayName == null) {

      try {
        JiveResponseWrapper responseWrapper = jiveClient.get(placeRestURL);
        validateHttpResponseStatus(placeRestURL, responseWrapper.httpStatus);

        String cleanResponseString = removeSecurityString(responseWrapper);

        Map<String, Object> placeMap =
            (Map<String, Object>) objectMapper.fromJson(cleanResponseString, Map.class);

        String placeType = (String) placeMap.get("type");
        if (placeType == null || placeType.isEmpty()) {
          if (diagnosticMode) {
            logger.info("Place type can not be found in: {}", objectMapper.toJson(parentPlaceMap));
          }

          return null;
        }

        if (placeType.equalsIgnoreCase("space")) {
          placeDisplayName = (String) placeMap.get("displayName");
        } else if (placeType.equalsIgnoreCase("group")) {
          placeDisplayName = getGroupDisplayName(placeMap);
        } else if (placeType.equalsIgnoreCase("project")) {
          placeDisplayName = getProjectDisplayName(parentPlaceMap);
        } else {
          logger.info("Unexpected place type: {}", placeType);
        }

        if (placeDisplayName == null) { return null; }

        placeDisplayNameByPlaceURL.put(placeRestURL, placeDisplayName);
      } catch( Throwable t ) {
        logger.error("Problem retrieving place data from URL: {}.", placeRestURL, t);
        return null;
      }
    }

    return Arrays.asList(placeDisplayName);
  }

  /**
   * OPEN and MEMBER_ONLY groups map to all, PRIVATE and SECRET to their displayName, and any other
   * or missing type to null.
   */
  private String getGroupDisplayName( Map<String, Object> groupMap ) {
    String groupType = (String) groupMap.get("groupType");
    if (groupType == null) { return null; }

    if (diagnosticMode) {
      logger.info("Processing group type: {}", groupType);
    }

    if (groupType.equals("OPEN") || groupType.equals("MEMBER_ONLY")) {
      return "all";
    }

    if (groupType.equals("PRIVATE") || groupType.equals("SECRET")) {
      return (String) groupMap.get("displayName");
    }

    return null;
  }

  /**
   * Fetches the project again from its uri, follows its parent field to the containing place and
   * applies the space or group rule there; errors are logged and give null, as a missing parent
   * does.
   */
  private String getProjectDisplayName( Map<String, String> parentPlaceMap ) {
    try {
      String parentPlaceURL = parentPlaceMap.get("uri");

      JiveResponseWrapper responseWrapper = jiveClient.get(parentPlaceURL);
      validateHttpResponseStatus(parentPlaceURL, responseWrapper.httpStatus);

      String cleanResponseString = removeSecurityString(responseWrapper);

      Map<String, Object> projectMap =
          (Map<String, Object>) objectMapper.fromJson(cleanResponseString, Map.class);

      String groupOrSpaceURL = (String) projectMap.get("parent");
      if (groupOrSpaceURL == null || groupOrSpaceURL.isEmpty()) {
        if (diagnosticMode) {
          logger.info("Parent URL can not be retrieved from: {}", objectMapper.toJson(projectMap));
        }

        return null;
      }

      responseWrapper = jiveClient.get(groupOrSpaceURL);
      validateHttpResponseStatus(groupOrSpaceURL, responseWrapper.httpStatus);

      cleanResponseString = removeSecurityString(responseWrapper);

      Map<String, Object> groupOrSpaceMap =
          (Map<String, Object>) objectMapper.fromJson(cleanResponseString, Map.class);

      String placeType = (String) groupOrSpaceMap.get("type");
      if (placeType.equalsIgnoreCase("space")) {
        return (String) groupOrSpaceMap.get("displayName");
      } else if (placeType.equalsIgnoreCase("group")) {
        return getGroupDisplayName(groupOrSpaceMap);
      }
    } catch( Throwable t ) {
      logger.error("Error while retrieving place data: " + t.getMessage(), t);
    }

    if (diagnosticMode) {
      logger.info("ACL data couldn't be retrieved for: {}", objectMapper.toJson(parentPlaceMap));
    }

    return null;
  }

  /**
   * Returns the value of the first entry in emails, or null when that list is absent or empty.
   */
  private String getEmail( Map<String, Object> content ) {
    List<Map<String, Object>> emailsList = (List<Map<String, Object>>) content.get("emails");

    if (emailsList == null || emailsList.size() == 0) {
      return null;
    }

    return (String) emailsList.get(0).get("value");
  }

  /**
   * Requests /api/core/v3/people/email/<email> with the address appended as given; a non-200
   * status throws, with no OAuth retry.
   */
  public Map<String, Object> getUser( String userEmail ) throws Exception {
    String queryURL = new StringBuilder().append(jiveContext.jiveInstanceURL).append("/api/core/v3")
        .append("/people").append("/email").append("/").append(userEmail).toString();

    JiveResponseWrapper responseWrapper = jiveClient.get(queryURL);
    validateHttpResponseStatus(queryURL, responseWrapper.httpStatus);

    String cleanResponseString = removeSecurityString(responseWrapper);
    Map<String, Object> userDataMap =
        (Map<String, Object>) objectMapper.fromJson(cleanResponseString, Map.class);

    return userDataMap;
  }

  /**
   * Collects every page of places the user follows. It resets the shared iteration state at start
   * and end, so an iteration in progress loses its nextBatchUrl unless it was saved first.
   */
  public List<Map<String, Object>> getUserPlaces( String userRestURL ) throws Exception {
    List<Map<String, Object>> response = new ArrayList<Map<String, Object>>();
    startIteration(null, null, null);

    while (hasNext()) {
      List<Map<String, Object>> contentsList = getNextPlacesBatchByUser(userRestURL);
      response.addAll(contentsList);
    }

    stopIteration(null);

    return response;
  }

  public String getNextBatchURL() {
    return nextBatchUrl;
  }

  public String getCurrentBatchURL() {
    return currentBatchUrl;
  }

  /**
   * Each outcome type map is serialized to JSON on its own, giving one string per entry in
   * outcomeTypes_ss.
   */
  public void addOutcomeTypes( PipelineDocument document, List<Map<String, Object>> fieldValue ) {
    List<String> outcomeTypesList = new ArrayList<>();

    for (Map<String, Object> currentOutcomeTypeData : fieldValue) {
      String outcomeTypeString = objectMapper.toJson(currentOutcomeTypeData);
      outcomeTypesList.add(outcomeTypeString);
    }

    document.setField("outcomeTypes_ss", outcomeTypesList);
  }

  /**
   * A switch on a null currentService throws NullPointerException, so startIteration must set a
   * service before the batch methods that call this.
   */
  private String getCurrentServicePath() {
    switch( currentService ) {
      case CONTENTS:
        return "/contents";
      case PLACES:
        return "/places";
      default:
        throw new UnsupportedOperationException("Service " + currentService + " not implemented");
    }
  }

  /**
   * Fetches and parses one page without touching nextBatchUrl, hasNext or currentBatchUrl and
   * without the OAuth retry; getPlaceByEntityDescriptor uses it.
   */
  public JivePageWrapper doRequest( String queryURL ) throws Exception {
    if (jiveContext.diagnosticMode) {
      logger.info("Requesting next content batch: {}", queryURL);
    }

    long startTime = System.currentTimeMillis();
    JiveResponseWrapper responseWrapper = jiveClient.get(queryURL);
    long endTime = System.currentTimeMillis();
    logger.info("getContentBatch time: {} ms", (endTime - startTime));

    validateHttpResponseStatus(queryURL, responseWrapper.httpStatus);
    String cleanResponseString = removeSecurityString(responseWrapper);

    return (JivePageWrapper)
        objectMapper.fromJson(cleanResponseString, JiveConstants.JIVE_PAGE_TOKEN_TYPE);
  }

  public String getPlaceId( String parentURL ) {
    if (parentURL == null || parentURL.isEmpty()) {
      logger.info("returning null 1");
      return null;
    }

    Matcher matcher = pattern.matcher(parentURL);

    if (!matcher.matches()) {
      return null;
    }

    try {
      String placeID = matcher.group(1);

      return placeID;
    } catch( IndexOutOfBoundsException e ) {}

    return null;
  }

  /**
   * Reads jive.username from a person map, or null when jive is absent.
   */
  public String getUsername( Map<String, Object> userData ) {
    Map<String, Object> accountMap = (Map<String, Object>) userData.get("jive");

    if (accountMap == null) {
      return null;
    }

    return (String) accountMap.get("username");
  }

  /**
   * Pages through JiveSearchPlaceIterator and returns the first place whose lowercased displayName
   * equals placeName exactly, so placeName must be lowercase to match. No match or any error
   * yields an immutable empty map.
   */
  public Map<String, Object> getPlaceByName( String placeType, String placeName ) {
    try {
      JiveSearchPlaceIterator iterator = new JiveSearchPlaceIterator(this, jiveContext, placeType, placeName);

      while (iterator.hasNext()) {
        List<Map<String, Object>> response = iterator.next();

        for (Map<String, Object> currentPlace : response) {
          String currentPlaceName = currentPlace.containsKey("displayName") ? (String) currentPlace.get("displayName") : "";

          if (!currentPlaceName.toLowerCase().equals(placeName)) {
            continue;
          }

          logger.info("Found place: [{}]", placeName);

          return currentPlace;
        }
      }
    } catch( Exception e ) {
      logger.error("Error while querying groups", e);
    }

    return Collections.emptyMap();
  }

  /**
   * Expects one place for the entity descriptor. A null list or more than one result returns an
   * empty map, and an empty list makes get(0) throw, which the catch also turns into an empty map.
   */
  public Map<String, Object> getPlaceByEntityDescriptor( String objectTypeId, String objectId ) {
    try {
      List<String> parameters = new ArrayList<>();

      parameters.add("filter=entityDescriptor(__object_type_id__,__object_id__)"
          .replace("__object_type_id__", objectTypeId)
          .replace("__object_id__", objectId));

      String query = buildQuery("/api/core/v3/places", parameters);

      JivePageWrapper responseWrapper = doRequest(query);

      if (responseWrapper.list == null || responseWrapper.list.size() > 1) {
        logger.warn("Several places were found");

        return Collections.emptyMap();
      }

      return responseWrapper.list.get(0);
    } catch( Exception e ) {
      logger.error("Error while querying specific place", e);
    }

    return Collections.emptyMap();
  }

  /**
   * Like doRequest but parses a single item rather than a page; getPermission and getPlaceField
   * use it, with no OAuth retry.
   */
  public Map<String, Object> doSingleRequest( String queryURL) throws Exception {
    if (jiveContext.diagnosticMode) {
      logger.info("Requesting url: {}", queryURL);
    }

    long startTime = System.currentTimeMillis();
    JiveResponseWrapper responseWrapper = jiveClient.get(queryURL);
    long endTime = System.currentTimeMillis();
    logger.info("Request time: {} ms", (endTime - startTime));

    validateHttpResponseStatus(queryURL, responseWrapper.httpStatus);
    String cleanResponseString = removeSecurityString(responseWrapper);

    return (Map<String, Object> ) objectMapper.fromJson(cleanResponseString, JiveConstants.JIVE_ITEM_TOKEN_TYPE);
  }

  /**
   * Same check as setNextBatchURL, but it returns the link instead of storing it, so this
   * instance's pagination is untouched.
   */
  public String getNextBatchURL( Map<String, Object> linksMap ) throws JiveException {
    String nextLinkString = (String) linksMap.get("next");

    if (nextLinkString == null || nextLinkString.isEmpty()) {
      throw new JiveException("Next batch URL was not found");
    }

    logger.info("Next batch URL: {}", nextLinkString);

    return nextLinkString;
  }

  /**
   * Variant with an explicit base URL; a null or empty path is skipped, so buildQuery(base, null,
   * [a, b]) gives base?a&b.
   */
  public String buildQuery( String baseURL, String path, List<String> parameters ) {
    StringBuilder queryStringBuilder = new StringBuilder();
    queryStringBuilder.append(baseURL);

    if (path != null && !path.isEmpty()) {
      queryStringBuilder.append(path);
    }

    int parameterSize = parameters.size();

    if (parameters == null || parameterSize  == 0) {
      return queryStringBuilder.toString();
    }

    queryStringBuilder.append("?");

    for (int counter = 0; counter < (parameterSize - 1); counter++) {
      queryStringBuilder.append(parameters.get(counter)).append("&");
    }

    queryStringBuilder.append(parameters.get(parameterSize - 1));

    if (diagnosticMode) {
      logger.info("Build query: {}", queryStringBuilder.toString());
    }

    return queryStringBuilder.toString();
  }

  /**
   * Removes later copies of the first place filter. For ...?a&filter=place(x)&b&filter=place(x)&c
   * the first filter ends at the '&' before b, and the rest, &b&filter=place(x)&c, loses
   * &filter=place(x), giving ...?a&filter=place(x)&b&c. Only exact copies of the first filter are
   * removed.
   */
  public String removeRepeatedPlaceFilter( String url ) {
    if (!url.contains("&filter=place")) {
      logger.info("No Place filter parameter: [{}]", url);
      return url;
    }

    int firstOccurrence = url.indexOf("&filter=place");
    int endPlaceFilter = url.indexOf("&", firstOccurrence + 1);
    String urlFirstPart = url.substring(0, endPlaceFilter);
    String placeFilter = url.substring(firstOccurrence, endPlaceFilter);

    String remainingUrl = url.substring(endPlaceFilter, url.length());

    String urlSecondPart = remainingUrl.replace(placeFilter, "");
    String response = urlFirstPart + urlSecondPart;

    logger.info("Clean query: [{}]", response);

    return response;
  }

  /**
   * Calls <instance>/api/version through performRequest, so it gets the OAuth retry, and logs the
   * parsed result.
   */
  public JiveApiVersionWrapper getJiveApiVersion() throws Exception {
    StringBuilder apiVersionUrl = new StringBuilder();
    apiVersionUrl.append(jiveContext.jiveInstanceURL).append("/api/version");

    JiveResponseWrapper responseWrapper = performRequest(apiVersionUrl.toString());

    String cleanResponseString = removeSecurityString(responseWrapper);

    JiveApiVersionWrapper versionWrapper = (JiveApiVersionWrapper) objectMapper.fromJson(cleanResponseString,
        JiveConstants.JIVE_VERSION_TOKEN_TYPE);

    logger.info(versionWrapper.toString());

    return versionWrapper;
  }

  /**
   * Builds a first-page deletedObjects/contents URL filtered by since(startTime) and type;
   * startTime is inserted without the URL encoding that getNextNewContentBatch applies.
   */
  public String generateDeletedContentQuery( String startTime, String contenType ) {
    List<String> deletedContentsParameters = new ArrayList<>();
    deletedContentsParameters.add(
        FILTER_SINCE_PATTERN.matcher("filter=since(__since__)")
            .replaceAll(Matcher.quoteReplacement(startTime)));

    deletedContentsParameters.add(
        FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)")
            .replaceAll(Matcher.quoteReplacement(contenType)));

    deletedContentsParameters.add(
        START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
            .replaceAll(Matcher.quoteReplacement("0")));

    deletedContentsParameters.add(
        COUNT_PATTERN.matcher("count=__count__")
            .replaceAll(Matcher.quoteReplacement("" + jiveContext.batchSize)));

    return buildQuery(jiveContext.jiveInstanceURL, "/api/core/v3/deletedObjects/contents", deletedContentsParameters);
  }

  /**
   * Builds a search URL for contentType items changed after startTime within one place; like the
   * other generate…Query builders it uses the context's batch size and leaves the iteration state
   * unchanged.
   */
  public String generateModifiedContentQuery( String startTime, String contentType, String placeURL ) {
    List<String> newContentsParameters = new ArrayList<>();
    newContentsParameters.add("filter=after(__after_date__)".replace("__after_date__", startTime));
    newContentsParameters.add("filter=search(*)");

    newContentsParameters.add(
        FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)")
            .replaceAll(Matcher.quoteReplacement(contentType)));

    newContentsParameters.add(FILTER_PLACE_ID_PATTERN.matcher("filter=place(__place_id__)")
        .replaceAll(Matcher.quoteReplacement(placeURL)));

    newContentsParameters.add(
        START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
            .replaceAll(Matcher.quoteReplacement("0")));

    newContentsParameters.add(
        COUNT_PATTERN.matcher("count=__count__")
            .replaceAll(Matcher.quoteReplacement("" + jiveContext.batchSize)));

    return buildQuery(jiveContext.jiveInstanceURL, "/api/core/v3/search/contents", newContentsParameters);
  }

  /**
   * Builds a contents URL filtered by creationDate(null, startTime), type and one place, starting
   * at index 0.
   */
  public String generateNewContentQuery( String startTime, String contentType, String placeURL) {
    List<String> newContentsParameters = new ArrayList<>();
    newContentsParameters.add(FILTER_CREATION_DATE_PATTERN.matcher("filter=creationDate(null,__creation_date__)")
          .replaceAll(Matcher.quoteReplacement(startTime)));

    newContentsParameters.add(FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)")
        .replaceAll(Matcher.quoteReplacement(contentType)));

    newContentsParameters.add(FILTER_PLACE_ID_PATTERN.matcher("filter=place(__place_id__)")
        .replaceAll(Matcher.quoteReplacement(placeURL)));

    newContentsParameters.add(START_INDEX_PATTERN.matcher("startIndex=__start_index_value__")
        .replaceAll(Matcher.quoteReplacement("0")));

    newContentsParameters.add(COUNT_PATTERN.matcher("count=__count__")
        .replaceAll(Matcher.quoteReplacement("" + jiveContext.batchSize)));

    return buildQuery(jiveContext.jiveInstanceURL, "/api/core/v3/contents", newContentsParameters);
  }

  /**
   * Same mapping as getGroupDisplayName but as a list: OPEN or MEMBER_ONLY give [all]; PRIVATE or
   * SECRET give [displayName], or an empty list with a warning when the name is missing; other
   * types give an empty list.
   */
  public List<String> getGroupPermissions( Map<String, Object> groupData, String groupRestURL, String groupHtmlURL ) {
    String groupType = (String) groupData.get("groupType");
    List<String> groupPermissions = new ArrayList<>();

    switch( groupType ) {
      case "OPEN":
      case "MEMBER_ONLY":
        groupPermissions.add("all");
        break;
      case "PRIVATE":
      case "SECRET":
        String groupDisplayName = (String) groupData.get("displayName");

        if (groupDisplayName == null) {
          logger.warn("No group display name for: [{},{}]", groupRestURL, groupHtmlURL);
        } else {
          groupPermissions.add(groupDisplayName);
        }

        break;
    }

    return groupPermissions;
  }

  /**
   * Groups the space's readable entitlements by objectType. Entitlements {objectType space, read
   * true, securityGroup g1 named Editors} and {objectType space, read true, person p1 with
   * username user1} give {space=[Editors, user1]}. Any error returns the immutable empty map,
   * dropping entries already gathered.
   */
  public Map<String, List<String>> getSpacePermissions( String spaceRestURL ) {
    try {
      String appliedEntitlementsURL = spaceRestURL + "/appliedEntitlements";
      JiveSpaceAppliedEntitlementsIterator entitlementsIterator = new JiveSpaceAppliedEntitlementsIterator(this, jiveContext,
          appliedEntitlementsURL);

      Map<String, List<String>> response = new HashMap<>();

      while (entitlementsIterator.hasNext()) {
        List<Map<String, Object>> entitlementsList = entitlementsIterator.next();

        for (Map<String, Object> currentEntitlement : entitlementsList) {
          Map.Entry<String, String> permission = getPermission(currentEntitlement);

          if (permission == null) continue;

          List<String> permissionsList = response.get(permission.getKey());

          if (permissionsList == null) {
            permissionsList = new ArrayList<>();
            response.put(permission.getKey(), permissionsList);
          }

          permissionsList.add(permission.getValue());
        }
      }

      return response;
    } catch( Throwable t ) {
      logger.error("Error while processing applied entitlements for [" + spaceRestURL + "]", t);
    }

    return Collections.EMPTY_MAP;
  }


  /**
   * Returns objectType paired with a principal name, or null when read is not true, no principal
   * or objectType is found, or a request fails. A securityGroup URL is used before a person URL;
   * names come from entitlementsCache first and otherwise from doSingleRequest. A fetched null
   * name is stored but still counts as a miss next time.
   */
  private Map.Entry<String, String> getPermission( Map<String, Object> entitlementData ) {
    try {
      Boolean hasReadAccess = entitlementData.get("read") != null ? (Boolean) entitlementData.get("read") : false;

      if (!hasReadAccess) return null;

      String objectType = (String) entitlementData.get("objectType");
      String permissionName = null;
      String securityGroupURL = (String) entitlementData.get("securityGroup");
      String personURL = (String) entitlementData.get("person");

      if (securityGroupURL != null) {
        permissionName = entitlementsCache.get(securityGroupURL);
        if (permissionName == null) {
          Map<String, Object> securityGroup = doSingleRequest(securityGroupURL);

          permissionName = (String) securityGroup.get("name");
          entitlementsCache.put(securityGroupURL, permissionName);
        } else if (jiveContext.diagnosticMode) {
          logger.info("Skipping request to: [{}], entitlement data found in cache: [{}]", securityGroupURL, permissionName);
        }
      } else if (personURL != null) {
        permissionName = entitlementsCache.get(personURL);
        if (permissionName == null) {
          Map<String, Object> person =doSingleRequest(personURL);
          Map<String, Object> jiveMap = (Map<String, Object>) person.get("jive");

          permissionName = (String) jiveMap.get("username");
          entitlementsCache.put(personURL, permissionName);
        } else if (jiveContext.diagnosticMode) {
          logger.info("Skipping request to: [{}], entitlement data found in cache: [{}]", personURL, permissionName);
        }

      } else {
        logger.warn("Can not find security group or person fields");
      }

      if (objectType == null || permissionName == null) return null;

      return new AbstractMap.SimpleEntry<>(objectType, permissionName);
    } catch( Throwable t ) {
      logger.error("Error while processing applied entitlement", t);
    }

    return null;
  }

  /**
   * Fetches the place and returns the raw value of one field, or null if the field is absent or
   * the request fails.
   */
  public Object getPlaceField( String placeURL, String placeField ) {
    try {
      Map<String, Object> placeData = doSingleRequest(placeURL);

      return placeData.get(placeField);
    } catch( Throwable t ) {
      logger.error("Problem while querying URL: [" + placeURL + "]", t);
    }

    return null;
  }
}
