/*
 * Presents Google Drive as a crawler file system with three kinds of paths. The special ID "root"
 * stands for the drive root, ":user:<email>" stands for one user's drive, and
 * "<itemId>|<ownerEmail>" stands for a file or folder. init must run first to read the
 * configuration, and open then checks access before any other call is accepted. Listing "root"
 * returns user entries from the Google Directory API when a service account is configured; listing
 * a user entry or a folder returns composite IDs of its children, filtered by MIME type in the
 * Drive query. All threads share one synchronized LRU cache of file metadata, which getParent,
 * getMetadata and read all draw on. Each thread keeps its own small LRU of Drive sessions, one per
 * account email, so each request is made as the file's owner.
 */
package crawler.common.filesystem.impl;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.ixsadex.connectors.anda.GoogleDriveUtil;
import com.ixsadex.connectors.anda.GoogleMimeMap;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.Property.Type;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.util.LRUCache;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * open and close are synchronized and the opened flag is volatile, so one instance can be used
 * from several crawler threads.
 */
public class GoogleDriveFS implements FS {

  /**
   * "my_customer" is the Directory API alias for the customer that owns the credential, so users
   * are listed from that account's own domain.
   */
  private static final String MY_CUSTOMER = "my_customer";
  /**
   * A partial response that keeps only each user's primary email and the page token the paging
   * loop needs.
   */
  private static final String USER_FIELDS = "users/primaryEmail,nextPageToken";
  private static final Logger LOG = LoggerFactory.getLogger(GoogleDriveFS.class);

  @Property(title = "Google User Account OAuth Client ID", type = Type.STRING, defaultValue = "__EMPTY__", desc = "For Google Account configuration only - Google OAuth Client ID for a registered application with access to the Drive API.")
  public static final String CLIENT_ID_PROP = "clientID";

  @Property(title = "Google User Account OAuth Client Secret", type = Type.SECRET, defaultValue = "__EMPTY__", desc = "For Google Account configuration only - Google OAuth client secret for the registered application.")
  public static final String CLIENT_SECRET_PROP = "clientSecret";

  @Property(title = "Google User Account OAuth Refresh Token", type = Type.SECRET, defaultValue = "__EMPTY__", desc = "For Google Account configuration only - OAuth Refresh Token to allow re-authorization of the connector to the Drive API.")
  public static final String REFRESH_TOKEN_PROP = "refreshToken";

  @Property(title = "Service Account ID", type = Type.STRING, defaultValue = "__EMPTY__", desc = "For Service Account configuration only - specifies the Service Account ID to use to connect Acme Search to Google Drive.")
  public static final String SERVICE_ACCOUNT_ID = "serviceAccountId";

  @Property(title = "Service Account P12 Private Key File", type = Type.STRING, defaultValue = "__EMPTY__", desc = "For Service Account configuration only - specifies the private key file in P12 private key format.")
  public static final String SERVICE_ACCOUNT_PRIVATE_KEY_FILE = "serviceAccountPrivateKeyFile";

  @Property(title = "Service Account P12 Private Key File Password", type = Type.SECRET, defaultValue = "notasecret", desc = "For Service Account configuration only - specifies the private P12 key's password.")
  public static final String SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD = "serviceAccountPrivateKeyFilePassword";

  @Property(title = "Service Account Email", type = Type.STRING, defaultValue = "__EMPTY__", desc = "For Service Account configuration only - NOTE: Required only when 'Apply Group Security Filtering' is checked. This service account email must be assigned to your Google project as a Service Actor in the console. It must have ability to list groups for a user, list users, and read google drive content.")
  public static final String SERVICE_ACCOUNT_EMAIL = "serviceAccountEmail";

  @Property(title = "User Search Query", type = Type.STRING, defaultValue = "__EMPTY__", desc = "By default, all users' files are crawled. If you specify this field, you can specify a query to specify the users who will get crawled. Example: email=sample.user*")
  public static final String USER_SEARCH_QUERY = "userSearchQuery";

  @Property(title = "User Exclude List", type = Type.STRING, defaultValue = "__EMPTY__", desc = "By default, all users' files are crawled. Enter a comma-separated list of usernames (email addresses) to exclude from the crawl. If the last character of the email address is an '*', then all email addresses that start with that prefix will be excluded.")
  public static final String USER_EXCLUDE_LIST = "userExcludeList";

  @Property(title = "Default domain for Google Drive", type = Type.STRING, defaultValue = "__EMPTY__", desc = "For Google Drive security trimming to work, either the username must be of form username@domain, or you must specify a default domain here.")
  public static final String DEFAULT_DOMAIN = "defaultDomain";

  @Property(title = "Apply Group Security Filtering", type = Type.BOOLEAN, defaultValue = "false", desc = "Check this box if you want to query the Google Directory API to fetch a users' Google groups during security trimming stage, and use them to filter search results.")
  public static final String APPLY_GROUP_SECURITY_FILTERING = "applyGroupSecurityFiltering";

  @Property(title = "Enable security filter cache", type = Type.BOOLEAN, defaultValue = "true", uiHints = "advanced", desc = "Cache of document access control rules.")
  public static final String SECURITY_FILTER_CACHE = "security_filter_cache";

  @Property(title = "Security cache expiration time", type = Type.LONG, defaultValue = "7200", uiHints = "advanced", desc = "Time in seconds before the security filter cache expires.")
  public static final String CACHE_EXPIRATION_TIME = "cache_expiration_time";

  @Property(title = "Security cache max size", type = Type.LONG, defaultValue = "1000", uiHints = "advanced", desc = "Maximum number of items to hold in the security filter cache.")
  public static final String CACHE_MAX_SIZE = "cache_max_size";

  @Property(title = "Mime Type Includes", type = Type.STRING, defaultValue = "__EMPTY__", uiHints = "advanced", desc = "A comma-separated list of the Mime types to include in this crawl. Includes supercede excludes.")
  public static final String MIME_TYPE_INCLUDES = "mime_type_includes";

  @Property(title = "Mime Type Excludes", type = Type.STRING, defaultValue = "image/jpeg", uiHints = "advanced", desc = "A comma-separated list of the Mime types to exclude from this crawl. This is only used if the \"Mime Type Includes\" field is empty.")
  public static final String MIME_TYPE_EXCLUDES= "mime_type_excludes";

  /*
     "root" is used as a special ID in the Google Drive API.
   */
  private static final String ROOT = "root";

  private static final String ID_FORMAT = "%s|%s";
  private static final String USER_PREFIX = ":user:";
  private static final String WEB_FILE_URL_FORMAT = "https://drive.google.com/file/d/%s/edit?usp=sharing";

  /**
   * Fields fetched for listed children: just enough for itemToCompositeID to build "id|owner".
   */
  private static final String LINK_FIELDS_TO_FETCH = "id,owners";
  /**
   * Full field set for items fetched by composite ID; these are the objects stored in itemCache.
   */
  private static final String FILE_FIELDS_TO_FETCH =
      "id,createdDate,modifiedDate,fileSize,"+
      "title,description,mimeType,exportLinks,downloadUrl,owners,permissions";
  private static final String APPLICATION_NAME = "Acme Search Crawler";

  private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
  /**
   * The Google-native types that getDownloadURL maps to an export format, because they have no
   * direct download URL.
   */
  private static final String DOCUMENT_MIME_TYPE = "application/vnd.google-apps.document";
  private static final String DRAWING_MIME_TYPE = "application/vnd.google-apps.drawing";
  private static final String FORM_MIME_TYPE = "application/vnd.google-apps.form";
  private static final String PHOTO_MIME_TYPE = "application/vnd.google-apps.photo";
  private static final String PRESENTATION_MIME_TYPE = "application/vnd.google-apps.presentation";
  private static final String SPREADSHEET_MIME_TYPE = "application/vnd.google-apps.spreadsheet";
  private static final String MAP_MIME_TYPE = "application/vnd.google-apps.map";

  private CrawlConfig.View config;
  /**
   * Set only after the access probe in open succeeds, and cleared by close.
   */
  private volatile boolean opened;
  private String clientID, clientSecret, serviceAccountId, serviceAccountEmail,
                 serviceAccountPrivateKeyFile, serviceAccountPrivateKeyFilePassword,
                 refreshToken, defaultDomain;
  /**
   * securityTrimmingEnabled decides whether getMetadata emits the acl_* fields.
   */
  private boolean securityTrimmingEnabled, enableSecurityFilterCache, diagnosticMode;

  /**
   * The Set forms drive the client-side check in read; the String forms are Drive "q" expressions
   * for listing.
   */
  private Set<String> mimeTypeIncludes;
  private String mimeTypeIncludesString;
  private Set<String> mimeTypeExcludes;
  private String mimeTypeExcludesString;
  /**
   * Raw comma-split entries; isExcludedUser trims them and treats a trailing '*' as a prefix
   * match.
   */
  private Set<String> userExcludes;
  private String userSearchQuery;
  private long securityFilterCacheExpirationTime;
  private long securityFilterCacheMaxSize;

  /**
   * Keyed by the bare Drive ID, not the composite ID, so a hit ignores which owner or field set
   * was requested.
   */
  private Map<String, File> itemCache; // Google Drive item ID -> Google Drive File; lru cache size 5000
  /**
   * Because the holder is ThreadLocal, a Drive client is never shared between threads and no
   * locking is needed around it.
   */
  private ThreadLocal<LRUCache<String, Drive>> driveCache; // cache of G-Drive sessions per account email (thread local) with LRU of 10 objects

  public GoogleDriveFS() {}

  @Override
  public void init(CrawlConfig.View<FS> config) throws ComponentInitException {
      this.config = config;
      clientID = config.getString(CLIENT_ID_PROP);
      clientSecret = config.getString(CLIENT_SECRET_PROP);
      serviceAccountId = config.getString(SERVICE_ACCOUNT_ID);
      serviceAccountEmail = config.getString(SERVICE_ACCOUNT_EMAIL);
      serviceAccountPrivateKeyFile = config.getString(SERVICE_ACCOUNT_PRIVATE_KEY_FILE);
      serviceAccountPrivateKeyFilePassword = config.getString(SERVICE_ACCOUNT_PRIVATE_KEY_FILE_PASSWORD);
      refreshToken = config.getString(REFRESH_TOKEN_PROP);
      defaultDomain = config.getString(DEFAULT_DOMAIN);
      // Only the presence of the global key is checked; its value is ignored.
      securityTrimmingEnabled = config.getGlobal("enable_security_trimming") != null;
      enableSecurityFilterCache = config.getBoolean(SECURITY_FILTER_CACHE);
      diagnosticMode = config.getGlobalBoolean("diagnosticMode");

      // Example: "application/pdf,text/plain" becomes a set of those two plus the folder type,
      // giving a query like "(mimeType='application/pdf' or mimeType='text/plain' or
      // mimeType='application/vnd.google-apps.folder')" in set order.
      if(config.getString(MIME_TYPE_INCLUDES)!= null && !config.getString(MIME_TYPE_INCLUDES).isEmpty()){
        String [] includeValues = config.getString(MIME_TYPE_INCLUDES).split(",");
        mimeTypeIncludes = new HashSet<String>(Arrays.asList(includeValues));
        // Without the folder type in the OR query, subfolders would be dropped from listings and
        // never descended into.
        mimeTypeIncludes.add(FOLDER_MIME_TYPE);   // always include links to folders for recursive crawl.
        mimeTypeIncludesString = createMimeTypeIncludesString(mimeTypeIncludes);
      }
      if(config.getString(MIME_TYPE_EXCLUDES)!= null && !config.getString(MIME_TYPE_EXCLUDES).isEmpty()){
        String [] excludeValues = config.getString(MIME_TYPE_EXCLUDES).split(",");
        mimeTypeExcludes = new HashSet<String>(Arrays.asList(excludeValues));
        // Removing the folder type keeps folders listable; the default "image/jpeg" yields
        // "(mimeType!='image/jpeg')".
        mimeTypeExcludes.remove(FOLDER_MIME_TYPE);   // always remove FOLDER from list
        mimeTypeExcludesString = createMimeTypeExcludesString(mimeTypeExcludes);
      }
      if(config.getString(USER_EXCLUDE_LIST)!= null && !config.getString(USER_EXCLUDE_LIST).isEmpty()){
        String [] excludeUsers = config.getString(USER_EXCLUDE_LIST).split(",");
        userExcludes = new HashSet<String>(Arrays.asList(excludeUsers));
      }

      securityFilterCacheMaxSize = config.getLong(CACHE_MAX_SIZE);
      securityFilterCacheExpirationTime = config.getLong(CACHE_EXPIRATION_TIME);
      userSearchQuery = config.getString(USER_SEARCH_QUERY);
      // Wrapping the LRU map makes get, put and clear safe to call from concurrent crawler
      // threads.
      itemCache = Collections.<String, File>synchronizedMap(new LRUCache<String, File>(5000));
      driveCache = new ThreadLocal<LRUCache<String, Drive>>(){
        @Override
        public LRUCache<String, Drive> initialValue() {
          return new LRUCache<String, Drive>(10);
        }
      };
  }

  @Override
  public synchronized void open() throws FSException {
    // The probe uses permit404, so a start link that returns 404 still lets open succeed;
    // credential or transport failures become an FSException and leave the file system closed.
    FSUtils.checkOpen(this, false);

    // Test access by fetching the first start link.
    try {
        getItem(config.getGlobalStringArray("startLinks")[0], true);
    } catch (FSException fsExc) {
      throw new FSException("Failed to test access to Google Drive", fsExc);
    }
    opened = true;
  }

  @Override
  public boolean isOpen() {
    return opened;
  }

  @Override
  public String getFileSeparator() {
    // IDs are opaque and are never joined into paths, so no separator is used.
    return "";
  }

  @Override
  public String getScheme() {
    return "googledrive";
  }

  @Override
  public String getAbsolutePath(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    return !ROOT.equals(path) && !isUser(path) ? itemToCompositeID(getItem(path, false)) : path;
  }

  @Override
  public boolean exists(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    // permit404 turns a missing item into false instead of an exception.
    return ROOT.equals(path) || isUser(path) || (null != getItem(path, true));
  }

  @Override
  public String getName(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    // The ID itself serves as the name, because Drive IDs carry no path.
    return path;
  }

  @Override
  public String getParent(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    // Root and user entries have no parent; for a file only the first parent is returned, as a
    // bare Drive ID with no owner part.
    if (ROOT.equals(path) || isUser(path)) return null;
    List<ParentReference> parents = getItem(path, false).getParents();
    if (null == parents || parents.isEmpty()) {
      return null;
    }
    return parents.get(0).getId();
  }

  @Override
  public long getLastModified(String path) throws FSException {
    // DateTime.getValue gives milliseconds since the epoch; pseudo-directories report 0.
    return (ROOT.equals(path) || isUser(path)) ? 0L : getItem(path, false).getModifiedDate().getValue();
  }

  @Override
  public int getLength(String filePath) throws FSException {
    if (ROOT.equals(filePath) || isUser(filePath)) return 0;

    Long size = getItem(filePath, false).getFileSize();
    // A null size becomes 0 (see the note on read(String, byte[])), and larger sizes are narrowed
    // by intValue.
    return (null == size) ? 0 : size.intValue();
  }

  @Override
  public boolean isDirectory(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    return ROOT.equals(path) || isUser(path) ||
           getItem(path, false).getMimeType().equals(FOLDER_MIME_TYPE);
  }

  @Override
  public String[] getDirectoryListing(String directoryPath) throws FSException {
    FSUtils.checkOpen(this, true);
    List<String> listing;
    // "root" gives the users to crawl, or the children of "root" as the service account email when
    // no full service account is set.
    switch (directoryPath) {
      case ROOT: // initial set of users to crawl
        listing = hasServiceAccount() ? getAllUsersFromGoogleDirectory() : getDirectoryListingImpl(directoryPath);
        break;
      default:
        listing = isUser(directoryPath) ? getDirectoryListingImpl(ROOT, directoryPath.replace(USER_PREFIX, ""))
            : getDirectoryListingImpl(idToItemID(directoryPath), idToOwner(directoryPath));
    }
    return listing.toArray(new String[listing.size()]);
  }

  @Override
  public synchronized void close() throws FSException {
    if (isOpen()) {
      // Clearing the item cache means a reopened file system fetches metadata again; the
      // per-thread Drive sessions are kept.
      if (null != itemCache) itemCache.clear();
      opened = false;
    }
  }

  @Override
  public void shutdown() {
    if (isOpen()) {
      try {
        close();
      } catch (FSException fsExc) {
        LOG.warn("Failed to close the filesystem", fsExc);
      }
    }
  }

  public List<String> getAllUsersFromGoogleDirectory() throws FSException {
    // The credential is built for serviceAccountEmail, so the Directory query runs as that
    // account.
    GoogleCredential credential = getGoogleApiCredential(serviceAccountEmail);
    Directory directory = new Directory.Builder(GoogleDriveUtil.HTTP_TRANSPORT, GoogleDriveUtil.JSON_FACTORY, credential).setApplicationName(APPLICATION_NAME).build();
    List<String> userIDs = new ArrayList<String>(100);
    try {
      Directory.Users.List req = directory.users().list().setCustomer(MY_CUSTOMER).setFields(USER_FIELDS);
      if(userSearchQuery!=null && !userSearchQuery.isEmpty()){
         req = req.setQuery(userSearchQuery);
      }
      do {
        Users users = req.execute();
        // Any page with no users, the first included, aborts the whole listing rather than
        // returning a partial list.
        if (users.getUsers()==null || users.getUsers().isEmpty()) {
          throw new FSException("Couldn't find any users in Google to crawl. Check your userSearchQuery?");
        } else if (diagnosticMode){
          LOG.info("Successfully fetched {} users from Google Drive", users.getUsers().size());
        }
        for (User usr : users.getUsers()) {
          // Entries carry the ":user:" prefix so that getDirectoryListing later treats each as a
          // user's drive root.
          if (!isExcludedUser(usr.getPrimaryEmail())) userIDs.add(":user:"+usr.getPrimaryEmail());
        }
        // Paging continues until Google returns a null or empty next-page token.
        req.setPageToken(users.getNextPageToken());
      } while (null != req.getPageToken() && !req.getPageToken().isEmpty());
    } catch(IOException ioExc) {
      throw new FSException("Couldn't get the first page of users from Google", ioExc);
    }
    return userIDs;
  }

  private List<String> getDirectoryListingImpl(String directoryPath) throws FSException {
    // A null serviceAccountEmail makes the composite ID the bare item ID, which getItem then
    // resolves with serviceAccountEmail.
    return getDirectoryListingImpl(directoryPath, serviceAccountEmail);
  }

  private List<String> getDirectoryListingImpl(String itemID, String accountEmail) throws FSException {
    String compositeID = (null == accountEmail) ? itemID : String.format(ID_FORMAT, itemID, accountEmail);
    if (!isDirectory(compositeID)) {
      throw new FSException("'"+compositeID+"' is not a directory");
    }
    List<String> listing = new ArrayList<String>();
    try {
      // List the folder's children
      for (int i=0;i<5;i++) {
        try {
          // Clearing at the start of each attempt keeps children from a failed attempt from being
          // listed twice.
          listing.clear();
          Drive.Children.List req = getGoogleApiSession(accountEmail).children().list(itemID);
          // When both are configured, the includes query wins and excludes are not sent.
          if(mimeTypeIncludesString != null && !mimeTypeIncludesString.isEmpty()){
            //use "q" for filtering on server side.
            req.setQ(mimeTypeIncludesString);
          }else if(mimeTypeExcludesString != null && !mimeTypeExcludesString.isEmpty()){
            //use "q" for filtering on server side.
            req.setQ(mimeTypeExcludesString);
          }
          do {
            ChildList children = req.execute();
            if (null == children) {
              LOG.warn(String.format("NULL response from Google Drive when listing files for user '%s' at directory path '%s'", accountEmail, itemID));
            } else {
              for (ChildReference child :  children.getItems()) {
                if (null != child) {
                   try {
                      // Only the ID and owners are fetched for listed children.
                      listing.add(itemToCompositeID(getItem(child.getId(), accountEmail, LINK_FIELDS_TO_FETCH, false, false)));
                   } catch(Exception exc) {
                     // One bad child is logged and skipped, so it does not fail the whole
                     // directory.
                     LOG.warn("Failed to fetch file from file-listing: {}", child.getId(), exc);
                   }
                 }
              }
              req.setPageToken(children.getNextPageToken());
            }
          } while (null!=req.getPageToken() && req.getPageToken().length() > 0);
          // Only a listing whose pages all completed ends the retry loop.
          break;
        } catch (GoogleJsonResponseException jsonExc) {
          GoogleDriveUtil.doExponentialBackoff(i, itemID, jsonExc);
        } catch (SocketException socketExc) {
          GoogleDriveUtil.doExponentialBackoff(i, itemID, socketExc);
        }
      }
      return listing;
    } catch (IOException ioExc) {
      throw new FSException("Failed to list directory '"+itemID+"'", ioExc);
    }
  }


  @Override
  public Map<String,FS.Metadata> getMetadata(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    // Pseudo-directories have no Drive item, so they get an empty map.
    if (ROOT.equals(path) || isUser(path)) return Collections.emptyMap();
    File f = getItem(path, false);
    Map<String,FS.Metadata> metadata = new HashMap<String,FS.Metadata>();

    List<com.google.api.services.drive.model.User> owners = f.getOwners();
    if (null != owners) {
      List<String> ownerEmails = new ArrayList<String>(owners.size());
      for (com.google.api.services.drive.model.User owner : owners) {
        if (null != owner && null != owner.getEmailAddress())
          ownerEmails.add(owner.getEmailAddress());
      }

      if (!ownerEmails.isEmpty()) {
        Collections.sort(ownerEmails);
        metadata.put("owner", new FS.Metadata(ownerEmails.get(0), String.class));
        metadata.put("owner_email", new FS.Metadata(ownerEmails, List.class));
      }
    }

    // ACL fields are added only when trimming is on; each one is a list, possibly empty.
    if(securityTrimmingEnabled){
        metadata.put("acl_group", new FS.Metadata(googlePermissionsToAclStringList(f, "group"), List.class));
        metadata.put("acl_user", new FS.Metadata(googlePermissionsToAclStringList(f, "user"), List.class));
        metadata.put("acl_domain", new FS.Metadata(googlePermissionsToAclStringList(f, "domain"), List.class));
    }
    DateTime created = f.getCreatedDate();
    if (null != created){
        metadata.put("created", new FS.Metadata(created.toStringRfc3339(), String.class));
    }
    String title = f.getTitle();
    if (null != title){
        metadata.put("title", new FS.Metadata(title, String.class));
    }
    String description = f.getDescription();
    if (null != description){
        metadata.put("description", new FS.Metadata(description, String.class));
    }
    String driveMimeType = f.getMimeType();
    if (null != driveMimeType) {
      metadata.put("driveMimeType", new FS.Metadata(driveMimeType, String.class));
      // The description and extension come from GoogleMimeMap and are added only when that map
      // knows the type.
      if (GoogleMimeMap.getInstance().getMimeTypeToDescriptionMap().containsKey(driveMimeType)){
        metadata.put("mime_type_description", new FS.Metadata(GoogleMimeMap.getInstance().getMimeTypeToDescriptionMap().get(driveMimeType), String.class));
      }
      if (GoogleMimeMap.getInstance().getMimeTypeToExtMap().containsKey(driveMimeType)){
      metadata.put("mime_type_extension", new FS.Metadata(GoogleMimeMap.getInstance().getMimeTypeToExtMap().get(driveMimeType), String.class));
      }
    }
    try {
      // The value may be null, for example for map files or when the export link for the chosen
      // format is missing.
      metadata.put("download_url", new FS.Metadata(getDownloadURL(f), String.class));
    } catch(IOException ioExc) {}
    // The view URL uses only the bare Drive ID, with no owner part.
    metadata.put("view_url", new FS.Metadata(String.format(WEB_FILE_URL_FORMAT, f.getId()), String.class));
    return metadata;
  }

  @Override
  public byte[] read(String id) throws FSException {
    FSUtils.checkOpen(this, true);

    // This array is returned as is when there is no download URL or no attempt succeeds; a
    // successful download replaces it with the full body.
    byte[] bytes = new byte[getLength(id)];

    FSUtils.checkOpen(this, true);

    File f = getItem(id, false);

    // If either the include or exclude mime types are set, skip files of a filtered mime type.
    if(f.getMimeType() != null &&
        ((mimeTypeIncludes != null && !mimeTypeIncludes.isEmpty() && !mimeTypeIncludes.contains(f.getMimeType())) ||
         (mimeTypeExcludes != null && !mimeTypeExcludes.isEmpty() && mimeTypeExcludes.contains(f.getMimeType()))) ){
      LOG.info(String.format("Ignoring file %s because it is ignored mime type %s", id, f.getMimeType()));
      return new byte [0];
    }

    HttpResponse resp = null;
    try {
      final String downloadURL = getDownloadURL(f);
      if (null != downloadURL) {
        // Up to five attempts; any IOException, including HTTP errors, goes to the backoff helper
        // instead of aborting.
        for (int i=0;i<5;i++) {
          try {
            // The response left over from a failed attempt is disconnected before the next
            // request, so connections are not leaked across retries.
            if (null != resp) {
              try {
                resp.disconnect();
              } catch (IOException discExc) { }
              resp = null;
            }
            // The request runs as the owner taken from the composite ID; with no owner, the
            // session lookup falls back to serviceAccountEmail.
            resp = getGoogleApiSession(idToOwner(id)).getRequestFactory().buildGetRequest(new GenericUrl(downloadURL)).execute();
            if (diagnosticMode) {
              LOG.info(String.format("Downloaded file '%s'; size=%d; type='%s'", f.getId(), f.getFileSize(), f.getMimeType()));
            }
            // The whole body is read into memory, so its size is bounded only by the file.
            bytes = IOUtils.toByteArray(resp.getContent());
            break;
          } catch (GoogleJsonResponseException jsonExc) {
            GoogleDriveUtil.doExponentialBackoff(i, id, jsonExc);
          } catch (SocketException socketExc) {
            GoogleDriveUtil.doExponentialBackoff(i, id, socketExc);
          } catch (IOException ioExc) {
            GoogleDriveUtil.doExponentialBackoff(i, id, ioExc);
          }
        }
      }
    } catch(IOException ioExc) {
      throw new FSException(String.format("Failed to read() file from Google Drive: [ %s ]", id), ioExc);
    } finally {
      // The last response is always disconnected, whether the download succeeded or failed.
      if (null != resp) {
        try {
          resp.disconnect();
        } catch (IOException ioExc) { }
      }
    }
    return bytes;
  }

  /**
   * Not supported: getLength() may return 0 for a file that actually has content, such as Google Docs,
   * so a byte-array sized from getLength(id) cannot hold the content.
   */
  public void read(String id, byte[] bytes) throws FSException {
    throw new NotImplementedException("Cannot use the read(String id, byte[] bytes) because enterprise google drive may return getLength() = 0 for certain google docs that actually have content.");
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    // Either a key file or all three OAuth values (client ID, secret, refresh token) are needed;
    // e.g. ID and secret without a refresh token and with no key file is rejected.
    if (config.getString(SERVICE_ACCOUNT_PRIVATE_KEY_FILE) == null
      && (config.getString(CLIENT_ID_PROP) == null
        || config.getString(CLIENT_SECRET_PROP) == null
        || config.getString(REFRESH_TOKEN_PROP) == null)) {
      throw new CrawlConfigException("privateKeyFile", "Private key file required if clientID, clientSecret or refreshToken not specified.");
    }
  }

  /**
   *
   * @return true when a service account has been specified for this data-source...
   */
  private boolean hasServiceAccount() {
    // All four service-account values must be non-null; otherwise listing "root" falls back to
    // listing Drive's root folder.
    return null != serviceAccountId && null != serviceAccountEmail &&
           null != serviceAccountPrivateKeyFile && null != serviceAccountPrivateKeyFilePassword;
  }

  /**
   * Usernames are prefixed with :user: when listing objects in the file system.
   */
  private boolean isUser(String path) {
    return path.startsWith(USER_PREFIX);
  }

  /**
   * True when the email matches an entry of the user exclude list; a trailing '*' matches by prefix.
   */
  private boolean isExcludedUser(String email) {
    // No exclude list or a null email means no user is excluded.
    if (null == userExcludes || null == email) return false;
    for (String ex : userExcludes) {
      String e = ex.trim();
      if (e.endsWith("*") ? email.startsWith(e.substring(0, e.length()-1)) : email.equals(e)) return true;
    }
    return false;
  }

  /**
   * The file system uses a composite unique-ID for files by combining the Google FileID with the owner's ID.
   */
  private String itemToCompositeID(File item) {
    // Stays empty when there are no usable owners, giving e.g. "abc|"; idToOwner turns that into
    // null, so later calls use serviceAccountEmail.
    String ownerEmail = "";
    List<com.google.api.services.drive.model.User> owners = item.getOwners();
    if (null != owners) {
      List<String> ownerEmails = new ArrayList<String>(owners.size());
      for (com.google.api.services.drive.model.User owner : owners) ownerEmails.add(owner.getEmailAddress());
      // The first non-blank email in sorted order is chosen, matching how getMetadata picks
      // "owner".
      Collections.sort(ownerEmails);
      for (String oe : ownerEmails) {
        if (null != oe && !oe.trim().isEmpty()) {
          ownerEmail = oe.trim();
          break;
        }
      }
    }
    return String.format(ID_FORMAT, item.getId(), ownerEmail);
  }

  private String idToItemID(String id) {
    final int sepIdx = id.indexOf("|");
    // A '|' at position 0 is not treated as a separator, so such an ID is returned whole.
    return (sepIdx > 0) ? id.substring(0, sepIdx) : id;
  }

  private String idToOwner(String id) {
    final int sepIdx = id.indexOf("|");
    return (sepIdx > 0 && sepIdx < (id.length()-1)) ? id.substring(sepIdx+1, id.length()) : null;
  }

  private File getItem(String compositeID, boolean permit404) throws FSException {
    String itemID = idToItemID(compositeID);
    String owner  = idToOwner(compositeID);
    // With no owner part, the item is fetched as the service account email.
    if (null == owner || owner.trim().isEmpty())
      owner = serviceAccountEmail;
    return getItem(itemID, owner, FILE_FIELDS_TO_FETCH, permit404, true);
  }

  private File getItem(String id, String owner, String fields, boolean permit404, boolean useCache) throws FSException {
    // A cache hit returns at once, whatever the owner or fields requested.
    File f = useCache ? itemCache.get(id) : null;
    if (null == f) {
      try {
          // Up to five attempts; JSON and socket errors go to the backoff helper, and other
          // IOExceptions go straight to the outer catch.
          for (int i=0;i<5;i++) {
            try {
              f = getGoogleApiSession(owner).files().get(id).setFields(fields).execute();
              break;
            } catch (GoogleJsonResponseException jsonExc) {
              GoogleDriveUtil.doExponentialBackoff(i, id, jsonExc);
            } catch (SocketException socketExc) {
              GoogleDriveUtil.doExponentialBackoff(i, id, socketExc);
            }
          }

          if (null == f) {
            // f is still null only when no attempt returned a file; permit404 then gives null, and
            // otherwise an IOException is raised and wrapped below.
            if (permit404) return null; else throw new IOException("Null file object returned from Google Drive for '"+id+"'");
          } else {
            // "root" is an alias that points to a different folder for each account, so caching it
            // under one key could serve the wrong user's root.
            if (useCache && !ROOT.equals(id))
              itemCache.put(id, f);
            if (diagnosticMode)
              LOG.info(String.format("File metadata was fetched from Google Drive: ID=%s, size=%d, title=%s", f.getId(), f.getFileSize(), f.getTitle()));
          }

      } catch(IOException ioExc) {
        // An HTTP 404 is a normal "missing" result only when the caller permits it; every other
        // failure becomes an FSException.
        if (ioExc instanceof HttpResponseException &&
            ((HttpResponseException)ioExc).getStatusCode() == 404 &&
            permit404)
          return null;
        throw new FSException("Failed to retrieve '"+id+"' from Google Drive", ioExc);
      }
    }
    return f;
  }

  /**
   * Creates a credential for G-Drive based on the owner's ID passed in
   */
  private GoogleCredential getGoogleApiCredential(String accountEmail) throws FSException {
    // GoogleDriveUtil picks the service-account or OAuth refresh-token flow from these values,
    // impersonating accountEmail when given.
    return GoogleDriveUtil.getGoogleCredentials(serviceAccountId, accountEmail, serviceAccountPrivateKeyFile,
        serviceAccountPrivateKeyFilePassword, clientID, clientSecret, refreshToken);
  }

  private Drive getGoogleApiSession() throws FSException {
    return getGoogleApiSession(serviceAccountEmail);
  }

  private Drive getGoogleApiSession(String accountEmail) throws FSException {
    // LRU of Google Drive instances per account in a thread-local cache.
    Drive drive = driveCache.get().get(null==accountEmail ? serviceAccountEmail : accountEmail);
    if (null == drive) {
      // A missing session is built once per thread and email, then reused from the thread's LRU
      // until it is evicted.
      drive = new com.google.api.services.drive.Drive.Builder(GoogleDriveUtil.HTTP_TRANSPORT, GoogleDriveUtil.JSON_FACTORY, getGoogleApiCredential(accountEmail))
                  .setApplicationName(APPLICATION_NAME)
                  .build();
      driveCache.get().put(accountEmail, drive);
    }
    return drive;
  }

  private String getDownloadURL(File file) throws FSException {
    // Binary uploads have a direct download URL; Google-native types only offer export links.
    String downloadURL = file.getDownloadUrl();
    if (null == downloadURL && file.getMimeType()!=null && file.getExportLinks()!=null) {
      switch (file.getMimeType()) {
        // Docs, drawings, forms, presentations and spreadsheets are exported as PDF; a missing PDF
        // link leaves the URL null.
        case DOCUMENT_MIME_TYPE:
        case DRAWING_MIME_TYPE:
        case FORM_MIME_TYPE:
        case PRESENTATION_MIME_TYPE:
        case SPREADSHEET_MIME_TYPE:
          downloadURL = file.getExportLinks().get("application/pdf");
          break;
        case PHOTO_MIME_TYPE:
          // Google photos are exported as PNG.
          downloadURL = file.getExportLinks().get("image/png");
          break;
        case MAP_MIME_TYPE:
          // Maps have no export, so the URL stays null and read returns its unfilled array.
          break;
        default:
          // Any other type with no download URL fails the read.
          throw new FSException("Unable to read() '"+file.getId()+"'; unknown MIME-type: "+file.getMimeType());
      }
    }
    return downloadURL;
  }

  /**
   * Joins values with OR, e.g. {"a","b"} gives "(mimeType='a' or mimeType='b')"; an empty set
   * gives "", and no query is then set.
   */
  private static String createMimeTypeIncludesString(Set<String> includeValues){

    String result = "";
    boolean firstIter = true;
    for(String s : includeValues){
      if(firstIter){
        result += "(mimeType='"+ s + "'";
        firstIter = false;
      }else{
        result += " or mimeType='" + s + "'";
      }
    }
    if(result.length()>0){
      result = result + ")";
    }
    LOG.info("MimeTypeIncludesString = \"" + result + "\"");
    return result;
  }

  /**
   * Joins values with AND, e.g. {"image/jpeg","image/png"} gives "(mimeType!='image/jpeg' and
   * mimeType!='image/png')"; the set is empty when only the folder type was configured, and then
   * "" disables filtering.
   */
  private static String createMimeTypeExcludesString(Set<String> excludeValues){

    String result = "";
    boolean firstIter = true;
    for(String s : excludeValues){
      if(firstIter){
        result += "(mimeType!='"+ s + "'";
        firstIter = false;
      }else{
        result += " and mimeType!='" + s + "'";
      }
    }
    if(result.length()>0){
      result = result + ")";
    }
    LOG.info("MimeTypeExcludesString = \"" + result + "\"");
    return result;
  }


  /**
   * Collects one string per permission of the requested type: the email for "user", the name for
   * "group", and the domain for "domain".
   */
  private List<String> googlePermissionsToAclStringList(File f, String permType){
      List<String> res = new ArrayList<String>();
      if(f.getPermissions() != null)
      {
          for(Permission p : f.getPermissions()){
              if(null!=p.getType() && p.getType().equals(permType)){
                String permStr = null;
                switch(permType){
                    case "domain" :
                       // Domain grants count only when withLink is explicitly false; a null
                       // withLink or link-only sharing adds no domain.
                       if(p.getWithLink() != null && !p.getWithLink()){
                         permStr = p.getDomain();
                       }
                       break;
                    case "user" :
                       permStr = p.getEmailAddress();
                       break;
                    case "group" :
                       permStr = p.getName();
                       break;
                    default :
                      LOG.warn("Unkown permission type: {}", permType);
                      break;
                }
                // Permissions with no value, such as a user entry without an email, are left out
                // of the list.
                if(null != permStr){
                  res.add(permStr);
                }
              }
          }
      }
      return res;
  }

}
