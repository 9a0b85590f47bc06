/*
 * Declares the configuration schema for a Jive data source, checks a configured source against it,
 * and turns its comma-separated and list-valued settings into sets and maps.
 * addConnectorSpecificSchema fills the inherited schema with property keys declared as constants
 * here. validate reuses those keys to read the data source back. After base validation it checks
 * the proxy, the batch size and the choice between places_to_crawl and places_filter. When no
 * places_to_crawl value is set, it opens a Jive client and looks up every filtered place. The
 * jiveClient field can be supplied through setJiveClient before validate. validate shuts down and
 * clears that client when it finishes, so an injected client serves a single call.
 */
package com.ixsadex.connectors.jive;

import com.google.common.base.Strings;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.jive.impl.JiveRESTClient;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveType extends DataSourceType {

  private static Logger logger = LoggerFactory.getLogger(JiveType.class);

  public static final String JIVE_INSTANCE_URL = "jive_instance_url";
  public static final String JIVE_USERNAME = "jive_username";
  public static final String JIVE_PASSWORD = "jive_password";
  public static final String JIVE_CLIENT_ID = "jive_client_id";
  public static final String JIVE_CLIENT_SECRET = "jive_client_secret";
  public static final String CONTENTS_TO_CRAWL = "contents_to_crawl";
  public static final String PLACES_TO_CRAWL = "places_to_crawl";
  public static final String DIAGNOSTIC_MODE = "diagnostic_mode";
  public static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";
  public static final String BATCH_SIZE = "batch_size";
  public static final String REQUEST_TIMEOUT = "requests_timeout";
  public static final String EXCLUDED_CONTENT_TYPES = "excluded_content_types";
  public static final String MAX_FILE_SIZE = "max_file_size";
  /**
   * Sentinel value used as the default for contents and places. getContents and getPlaces map it,
   * by exact match, to the full constant type sets.
   */
  public static final String ALL_CONTENTS = "All";
  public static final String FETCH_ANNOUNCEMENTS = "fetch_announcements";
  public static final String PLACES_FILTER = "places_filter";
  public static final String OBJECT_TYPE_ID = "object_type_id";
  public static final String OBJECT_ID = "object_id";

  public static final String REQUEST_DELAY = "request_delay";

  public static final String PROXY_ADDRESS = "proxy_address";

  /**
   * Client used only while validate looks up places. It is null between calls unless set through
   * setJiveClient.
   */
  private JiveClient jiveClient;

  protected JiveType () {
    super("Social", "Connector for a Jive instance, using Jive's REST API.", "Jive");
  }

  @Override
  protected void addConnectorSpecificSchema() {
    // Of these properties, only the instance URL, username, password and contents-to-crawl are
    // marked required at the end. The client ID and secret are optional, and the field
    // descriptions say OAuth is preferred when an ID is given.
    schema.withProperty(JIVE_INSTANCE_URL,  StringType.create().withTitle("Jive instance URL")
            .withDescription("Address of your Jive instance.")
            .withMinLength(1));

    schema.withProperty(PROXY_ADDRESS, StringType.create()
            .withTitle("HTTP proxy address")
            .withDescription("Address of the HTTP proxy, if required. This should " +
                    "be entered in the format: <scheme>://<host>:<port>")
            .withHints("advanced"));

    schema.withProperty(JIVE_USERNAME, StringType.create().withTitle("Jive username")
            .withDescription("Username to access the Jive instance. If this is provided and the Client ID is also provided, " +
                             "the Client ID will be preferred for OAuth-based auhtentication to Jive. The username and password " +
                             "are defined as a backup in case OAuth is not available.")
            .withMinLength(1));

    schema.withProperty(JIVE_PASSWORD, StringType.create().withTitle("Jive password")
            .withDescription("Password for the provided user.")
            .withMinLength(1)
            .withHints("secret"));

    schema.withProperty(JIVE_CLIENT_ID, StringType.create().withTitle("Jive Add-on Client Id")
            .withDescription("Jive Client ID provided by the Jive Add-on. If the Add-on has been installed in your Jive instance, OAuth " +
                    "will be used to authenticate to the Jive instance. If this is not provided, " +
                    "the username and password will be used instead.")
            .withHints("secret"));

    schema.withProperty(JIVE_CLIENT_SECRET, StringType.create().withTitle("Jive Add-on Client Secret")
            .withDescription("Jive Secret Key for the provided Client ID.")
            .withHints("secret"));

    schema.withProperty(ENABLE_SECURITY_TRIMMING, BooleanType.create().withTitle("Enable Security Trimming")
            .withDefaultValue(Boolean.FALSE)
            .withDescription("Security trimming restricts query results to records the user is allowed to access by indexing user access information with other document metadata." +
                    " Enable this option to index user access metadata."));

    schema.withProperty(CONTENTS_TO_CRAWL, StringType.create().withTitle("Contents to crawl")
            .withDescription("List of content types to crawl, separated by commas and no spaces. The connector can only retrieve objects from Jive's Content entity, as described " +
                    "in https://developers.jivesoftware" +
                    ".com/api/v3/cloud/rest/ContentEntity.html.")
            .withMinLength(1)
            .withDefaultValue(ALL_CONTENTS));

    schema.withProperty(PLACES_TO_CRAWL, StringType.create().withTitle("Places to crawl")
        .withDescription("List of places to crawl, separated by commas and no spaces")
        .withDefaultValue(ALL_CONTENTS));

    // The default of 10485760 bytes is 10 × 1024 × 1024, that is 10 MiB.
    schema.withProperty(MAX_FILE_SIZE, IntegerType.create().withTitle("Maximum file size (bytes)")
            .withDescription("Maximum size, in bytes, of documents to fetch. Files with size greater than " +
                            "this value will not be downloaded but metadata will be added.")
            .withDefaultValue(10485760L));

    // Entries split across source lines are joined by "+" into one string, so "image/vnd" + ".dwg"
    // is the single type "image/vnd.dwg".
    schema.withProperty(EXCLUDED_CONTENT_TYPES, ArrayType.createStringArray(StringType.create())
        .withTitle("Excluded content types")
        .withDescription("Content MIME types to exclude from fetching. Files with a content " +
                "type contained in this list will not be downloaded but available metadata " +
                "will be added to the index. By default, this list includes many content " +
                "types Apache Tika is not able to process.")
        .withDefaultValue(Arrays.asList(
                "video/x-ms-wm", "text/csv", "application/postscript", "video/x-ms-wmv", "image/vnd" +
                ".dwg", "image/tiff", "audio/x-aiff", "audio/x-ms-wma", "application/mac-binhex40",
                "application/winhlp", "application/x-font-ttf", "video/x-ms-asf",
                "application/illustrator", "chemical/x-pdb", "application/x-iso9660-image",
                "application/x-msdownload", "audio/x-pn-realaudio", "application/x-ms-installer",
                "image/gif", "video/x-msvideo", "application/vnd.visio", "audio/mpeg", "application" +
                "/x-emf", "image/vnd.dxf", "application/x-dosexec", "application/x-shockwave-flash",
                "audio/midi", "image/vnd.adobe.photoshop", "application/octet-stream",
                "application/x-java-jnilib", "image/x-ms-bmp", "image/jpeg", "application" +
                "/x-msaccess", "video/mp4", "text/plain", "video/quicktime", "application/x-dtbresource+xml",
                "text/x-expect", "application/vnd.ms-htmlhelp", "audio/basic", "video/mpeg",
                "application/x-quattro-pro", "application/vnd.rn-realmedia", "audio/x-wav",
                "application/vnd.ms-cab-compressed", "audio/ogg", "video/ogg", "application/ogg",
                "audio/vorbis", "audio/x-oggflac", "audio/x-oggpcm", "audio/opus", "audio/speex",
                "video/daala", "video/theora", "video/x-dirac", "video/x-ogm", "video/x-ogguvs",
                "video/x-oggyuv", "video/x-oggrgb", "audio/x-flac", "application/x-msmetafile",
                "application/x-roxio-toast", "application/mp4", "audio/mp4", "audio/mp4a-latm",
                "video/mp4v-es", "video/x-m4v", "audio/mpeg4-generic", "audio/vnd.sealedmedia" +
                ".softseal.mpeg", "audio/x-mpegurl", "video/bmpeg", "video/mpeg4-generic", "application" +
                "/x-msdownload;format=pe", "application/x-dosexec", "application/x-msdownload;format=pe32",
                "application/x-msdownload;format=pe64", "application/x-msdownload;format" +
                "=pe-itanium", "application/x-msdownload;format=pe-armLE", "application" +
                "/x-msdownload;format=pe-arm7", "application/x-tika-msoffice"
        )));

    // The schema sets no upper bound here. The limit of 100 named in the description is enforced
    // in validate.
    schema.withProperty(BATCH_SIZE, IntegerType.create().withTitle("Batch Size")
            .withDescription("Number of items to fetch in each batch request. The Jive API limit is 100. If you are having problems " +
                    "with Jive timing out on requests, decreasing the batch size might help the crawl continue, but will extend the overall " +
                    "time the crawl takes.")
            .withDefaultValue(95L)
            .withHints("advanced"));

    schema.withProperty(REQUEST_TIMEOUT, IntegerType.create().withTitle("Connection timeout (ms)")
            .withDescription("Time in milliseconds to wait for server response.")
            .withDefaultValue(60000L)
            .withHints("advanced"));

    schema.withProperty(DIAGNOSTIC_MODE, BooleanType.create().withTitle("Diagnostic Mode")
            .withDescription("Enable to print more detailed information to the logs about each request.")
            .withDefaultValue(Boolean.FALSE)
            .withHints("advanced"));

      schema.withProperty(FETCH_ANNOUNCEMENTS, BooleanType.create()
              .withTitle("Fetch Announcements")
              .withDefaultValue(Boolean.TRUE)
              .withDescription("When enabled system and place announcements are fetched"));

      // Each array element must match the object schema built by createPlacesFilter. The schema
      // does not enforce exclusion with places_to_crawl; validate does.
      ArrayType<Object> placesFilter =
              ArrayType.createObjectArray(createPlacesFilter())
                      .withTitle("Places Filter")
                      .withDescription("Filter to control the indexation of contents under specific places, this" +
                              " can not be set with Places to crawl at the same time")
                      .withHints("advanced");

      schema.withProperty(PLACES_FILTER, placesFilter);

      schema.withProperty(REQUEST_DELAY, IntegerType.create().withTitle("Request delay (ms)")
              .withDefaultValue(0L).withDescription("The amount of time, in milliseconds, to wait" +
                      " before perform each request."));

    schema.withPropertyGroup("Limit Documents",
            CONTENTS_TO_CRAWL,
            MAX_FILE_SIZE,
            EXCLUDED_CONTENT_TYPES,
            PLACES_FILTER);

    schema.withPropertyGroup("Crawl Performance",
            BATCH_SIZE,
            REQUEST_TIMEOUT,
            REQUEST_DELAY);

    // Required keys are registered after all properties are added, so each name refers to a
    // property already defined above.
    schema.withRequired(JIVE_INSTANCE_URL);
    schema.withRequired(JIVE_USERNAME);
    schema.withRequired(JIVE_PASSWORD);
    schema.withRequired(CONTENTS_TO_CRAWL);
  }

  /**
   * Builds the element schema for one place filter, a pair of object type ID and object ID. Both
   * are required, but only the type ID has a minimum length of 1, so an empty object ID string
   * passes the schema.
   */
  private ObjectType createPlacesFilter() {
      ObjectType placeFilterObject = ObjectType.create()
              .withTitle("Places filter")
              .withDescription("Set the Object Type Id and the Object Id of the places to index contents from.");
      placeFilterObject.withProperty(OBJECT_TYPE_ID, StringType.create()
              .withTitle("Object Type Id")
              .withDescription("A valid object type Id for places. For example, 14 for space, 700 for group, 600 for project, 37 for blog." +
                      " Check the correct object type ids for your Jive instance")
              .withMinLength(1));
      placeFilterObject.withProperty(OBJECT_ID, StringType.create()
              .withTitle("Object Id")
              .withDescription("The Object type of the place to indexed content from."));
      placeFilterObject.withRequired(OBJECT_TYPE_ID, OBJECT_ID);
      return placeFilterObject;
  }

  @Override
  public List<ValidationError> validate(DataSource dataSource) {
    // Returns the base errors right away, so none of the checks below run on a source that fails
    // the generic schema.
    List<ValidationError> errors = super.validate(dataSource);
    if(!errors.isEmpty()) {
      return errors;
    }
    String proxy = (String) dataSource.getProperty(PROXY_ADDRESS);
    if(!Strings.isNullOrEmpty(proxy)) {
      try {
        // Only the ConnectorException from proxy parsing is caught here. Its message becomes the
        // validation error text for the proxy field.
        JiveFetcher.buildProxyHost(proxy);
      } catch(ConnectorException e) {
        errors.add(new ValidationError(PROXY_ADDRESS, proxy, e.getMessage()));
      }
    }

      int batchSize = dataSource.getInt(BATCH_SIZE);
      // A value of exactly 100 is accepted; 101 or more adds an error but does not stop the
      // remaining checks.
      if(batchSize > 100) {
          errors.add(new ValidationError(BATCH_SIZE, batchSize, "Maximum value for batch size is 100"));
      }

      // Absent properties default to an empty string and an empty list, so the length and isEmpty
      // checks below never see null from a missing key.
      String placesToCrawl = (String) dataSource.getProperty(PLACES_TO_CRAWL, "");
      List<Map<String, Object>> placeFilters = (List<Map<String, Object>>) dataSource.getProperty(PLACES_FILTER,
              Collections.emptyList());

      logger.info("places to crawl: [{}]", placesToCrawl);
      logger.info("places filters: {}", placeFilters);

      // Setting both places_to_crawl and a non-empty filter list is rejected at once, without
      // contacting Jive.
      if (placesToCrawl.length() > 0 && !placeFilters.isEmpty()) {
          errors.add(new ValidationError("Places", "Invalid places configuration",
                  "Just one property should be set: Places to crawl or Place filters"));
          return errors;
      }
      // Any non-empty places_to_crawl value ends validation here, so the remote lookup below runs
      // only when it is empty.
      if (placesToCrawl.length() > 0) {
          // places_to_crawl is not validated: if set, it is assumed valid, for example: project,group,space
          return errors;
      }

      // place filters validation
      try {
          // This block is also reached when the filter list is empty. A context and client are
          // then still created, and under OAuth a token is still requested, before the loop finds
          // nothing to check.
          JiveContext context = JiveFetcher.createContext(new com.ixsadex.common.models.DataSource(dataSource));
          // A client injected through setJiveClient takes precedence; otherwise a REST client is
          // built from the same context.
          if (this.jiveClient == null) {
              this.jiveClient = new JiveRESTClient(context);
          }
          JiveService jiveService = new JiveService(this.jiveClient, context, context.diagnosticMode);
          if (context.useOAuth) {
              // The access token is fetched before any place lookup, and only when the context
              // selects OAuth.
              jiveService.getAccessToken();
          }
          // Iterates the filters as parsed into the context, grouped by type ID, rather than the
          // raw list read above. Each object ID produces one remote lookup.
          for (Map.Entry<String, Set<String>> currentFilter : context.placesFilters.entrySet()) {
              String objectTypeId = currentFilter.getKey();
              for (String currentObjectId : currentFilter.getValue()) {
                  Map<String, Object> placeData = jiveService.getPlaceByEntityDescriptor(objectTypeId, currentObjectId);
                  // A null or empty result counts as a missing place. Each missing ID adds its own
                  // error, and the loop goes on to the next ID.
                  if (placeData == null || placeData.isEmpty()) {
                      errors.add(new ValidationError(PLACES_FILTER, currentObjectId,
                              "Can not find place with Object type id: [" + objectTypeId + "] and " +
                                      "Object id : [" + currentObjectId + "]"));
                  }
              }
          }
      } catch (Exception e) {
         // Any exception from context creation, the token request or a lookup ends the loop. It
         // becomes one error on places_filter that carries the exception message.
         logger.error(e.getMessage(), e);
         errors.add(new ValidationError(PLACES_FILTER, dataSource.getString(PLACES_FILTER),
                 "Problem while validating places: " + e.getMessage()));
     } finally {
          // The client is shut down and cleared even after an exception. The next validate call
          // therefore builds a new one unless setJiveClient is called again.
          if(this.jiveClient != null) {
              jiveClient.shutdown();
              jiveClient = null;
          }
      }
    return errors;
  }

  /**
   * Returns the shared constant set, not a copy, when the value is exactly "All", compared
   * case-sensitively. Any other value goes to toSet, so "document, file" yields {"document",
   * "file"}.
   */
  public static Set<String> getContents(String contentsString) throws ConnectorException {
    Set<String> response = null;
    if(contentsString.equals(ALL_CONTENTS)) {
      response = JiveConstants.ALL_CONTENT_TYPES;
    } else {
      response = toSet(contentsString, CONTENTS_TO_CRAWL);
    }
    // Logs the resolved set before returning it, in both the "All" and the parsed case.
    logger.info("Contents loaded: {}", response.toString());
    return response;
  }

  /**
   * Mirrors getContents for places. "All" maps to the constant place-type set, and other values
   * are split by toSet under the places_to_crawl key.
   */
  public static Set<String> getPlaces(String contentsString) throws ConnectorException {
        Set<String> response = null;
        if(contentsString.equals(ALL_CONTENTS)) {
          response = JiveConstants.ALL_PLACE_TYPES;
        } else {
          response = toSet(contentsString, PLACES_TO_CRAWL);
        }
        logger.info("Places loaded: {}", response.toString());
        return response;
      }

  /**
   * Splits on commas and trims each piece, so duplicates collapse and order is lost. An empty
   * string gives an empty immutable set. Because String.split keeps empty pieces between commas,
   * "a,,b" gives {"a", "", "b"}.
   */
  private static Set<String> toSet(String contentsString, String property) throws ConnectorException {
  if(contentsString == null) {
      throw new ConnectorException("Invalid list of contents");
    }
    if(contentsString.isEmpty()) {
      // Returns an immutable set here but a mutable HashSet below. Callers cannot rely on adding
      // to the result.
      return Collections.emptySet();
    }
    Set<String> response = new HashSet<>();
    String[] splitted = contentsString.split(",");
    for(String currentContent : splitted) {
      response.add(currentContent.trim());
    }
    return response;
  }

  /**
   * Lets a caller provide the client that validate will use for place lookups. validate shuts it
   * down and clears the field afterwards.
   */
  public void setJiveClient(JiveClient jiveClient) {
    this.jiveClient = jiveClient;
  }

    /**
     * Groups filter entries by object type ID into a map from type ID to a set of object IDs.
     * Object IDs are lower-cased; type IDs are kept as given. For example, entries (typeA, "ABC")
     * and (typeA, "def") give {typeA: {"abc", "def"}}.
     */
    public static Map<String, Set<String>> parsePlaceFilters(List<Map<String, Object>> placesFilters) {
        Map<String, Set<String>> response = new HashMap<>();
        for(Map<String, Object> currentPlaceFilter : placesFilters) {
            String objectTypeId = (String) currentPlaceFilter.get(OBJECT_TYPE_ID);
            String objectId = (String) currentPlaceFilter.get(OBJECT_ID);
            Set<String> objectIdsList = response.get(objectTypeId);
            // The set is created on the first entry for a type, before the null check on the
            // object ID. An entry with no object ID therefore still leaves its type in the map
            // with an empty set.
            if(objectIdsList == null) {
                objectIdsList = new HashSet<>();
                response.put(objectTypeId, objectIdsList);
            }
            if(objectId != null) {
                // Lower-casing means "ABC" and "abc" for the same type collapse into one entry.
                objectIdsList.add(objectId.toLowerCase());
            }
        }
        return response;
    }
}
