/*
 * Defines the static constants for a Jive REST connector: API path fragments, query-parameter
 * templates, JSON key names, index field names built from type suffixes, Solr delete-query format
 * strings, Gson type tokens and crawl stage labels. Every member is a static final set when the
 * class loads, and the class has no methods. Each template contains a placeholder token. Most
 * templates have a companion Pattern compiled with LITERAL that matches exactly that token, so the
 * token's underscores and any regex characters are matched as plain text.
 */
package com.ixsadex.connectors.jive.util;

import com.google.gson.reflect.TypeToken;
import com.ixsadex.connectors.jive.wrapper.JiveApiVersionWrapper;
import com.ixsadex.connectors.jive.wrapper.JiveEntitlementWrapper;
import com.ixsadex.connectors.jive.wrapper.JiveOauthResponseWrapper;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jersey.repackaged.com.google.common.collect.Sets;

public class JiveConstants {

  /**
   * Each path begins with a slash and has none at the end, so paths join by plain concatenation.
   * For example, REST_API_PATH + PLACES_PATH gives /api/core/v3/places.
   */
  public final static String REST_VERSION_PATH = "/api/version";
  public final static String REST_API_PATH = "/api/core/v3";
  public final static String SEARCH_PATH = "/search";
  public final static String CONTENTS_PATH = "/contents";
  public final static String PLACES_PATH = "/places";
  public final static String DELETED_OBJECTS_PATH = "/deletedObjects";
  public final static String ANNOUNCEMENTS_PATH = "/announcements";
  public final static String QUERY_SEPARATOR = "?";
  public final static String PARAMETER_SEPARATOR = "&";
  public final static String OAUTH_PATH = "/oauth2/token";
  public final static String PEOPLE_PATH = "/people";
  public final static String EMAIL_PATH = "/email";
  public final static String APPLIED_ENTITLEMENTS_PATH = "/appliedEntitlements";
  public final static String MEMBERS_PEOPLE_PATH = "/members/people";

  /**
   * The entries are the same strings as the single content-type constants below, so a value taken
   * from the set compares equal to DOCUMENT, POST and the rest.
   */
  public final static Set<String> ALL_CONTENT_TYPES = Sets.newHashSet("discussion", "document",
      "favorite", "file", "poll", "post", "task", "update");
  public final static Set<String> ALL_PLACE_TYPES = Sets.newHashSet("space", "blog", "project",
      "group");
  public final static String DOCUMENT = "document";
  public final static String DISCUSSION = "discussion";
  public final static String POST = "post";
  public final static String FILE = "file";
  public final static String POLL = "poll";
  public final static String FAVORITE = "favorite";
  public final static String UPDATE = "update";
  public final static String TASK = "task";
  public final static String JIVE_AGENT = "Ixsadex-jive";
  public final static String JIVE_STORAGE_FOLDER = "storage";
  /**
   * This is a SimpleDateFormat-style pattern with milliseconds and a numeric zone offset (Z, as in
   * +0000), so text without the offset or the three-digit fraction will not parse with it.
   */
  public final static String JIVE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
  /**
   * This is held as a String, not a Pattern, so it must be compiled before use. The leading .*
   * accepts any host prefix, and group 1 captures the numeric place id. A URL ending in
   * /api/core/v3/places/1234 yields "1234", while an id with letters does not match.
   */
  public final static String PLACE_URL_FORMAT = ".*/api/core/v3/places/(\\d+)";
  public final static String CONTENT_VALUE = "__content_name__";
  /**
   * Replacing CONTENT_VALUE with "document" turns this into filter=type(document). The LITERAL
   * pattern below finds the token for that replacement.
   */
  public final static String FILTER_TYPE = "filter=type(" + CONTENT_VALUE + ")";
  /**
   * Text passed to Matcher.replaceAll is still a replacement string in which $ and \ are special,
   * even though the pattern itself is literal.
   */
  public final static Pattern FILTER_TYPE_PARAMETER_PATTERN = Pattern.compile(CONTENT_VALUE,
      Pattern.LITERAL);
  /**
   * This token and OBJECT_ID_PATTERN are plain strings with no compiled Pattern, despite their
   * names. ENTITY_DESCRIPTOR_FILTER carries both tokens, and both must be replaced to give a
   * complete filter.
   */
  public final static String OBJECT_TYPE_ID_PATTERN = "__object_type_id__";
  public final static String OBJECT_ID_PATTERN = "__object_id__";
  public final static String ENTITY_DESCRIPTOR_FILTER =
      "filter=entityDescriptor(" + OBJECT_TYPE_ID_PATTERN + "," + OBJECT_ID_PATTERN + ")";
  public final static String START_INDEX_VALUE = "__start_index_value__";
  public final static String START_INDEX = "startIndex=" + START_INDEX_VALUE;
  public final static Pattern START_INDEX_PATTERN = Pattern.compile(START_INDEX_VALUE,
      Pattern.LITERAL);
  public final static String COUNT_VALUE = "__count__";
  public final static String COUNT = "count=" + COUNT_VALUE;
  public final static Pattern COUNT_PATTERN =
      Pattern.compile(COUNT_VALUE, Pattern.LITERAL);
  public final static String FIELDS_PARAMETER = "fields=";
  public final static String FILTER_AFTER_DATE_PATTERN = "__after_date__";
  /**
   * The placeholder is typed out here instead of being built from FILTER_AFTER_DATE_PATTERN.
   * Changing that token alone would leave this parameter carrying the old text.
   */
  public final static String FILTER_AFTER_DATE_PARAMETER = "filter=after(__after_date__)";
  public final static String FILTER_SINCE_VALUE = "__since__";
  public final static String FILTER_SINCE = "filter=since(" + FILTER_SINCE_VALUE + ")";
  public final static Pattern FILTER_SINCE_PATTERN = Pattern.compile(FILTER_SINCE_VALUE,
      Pattern.LITERAL);
  public final static String PLACES_SORT_PARAMETER = "sort=updatedDesc";
  public final static String FILTER_CREATION_DATE_VALUE = "__creation_date__";
  public final static String FILTER_CREATION_DATE =
      "filter=creationDate(null," + FILTER_CREATION_DATE_VALUE + ")";
  public final static Pattern FILTER_CREATION_DATE_PATTERN = Pattern.compile(
      FILTER_CREATION_DATE_VALUE,
      Pattern.LITERAL);
  public final static String FILTER_PLACE_ID_VALUE = "__place_id__";
  public final static String FILTER_PLACE_ID = "filter=place(" + FILTER_PLACE_ID_VALUE + ")";
  public final static Pattern FILTER_PLACE_ID_PATTERN = Pattern.compile(FILTER_PLACE_ID_VALUE,
      Pattern.LITERAL);
  /**
   * This is the fixed wildcard search. FILTER_CUSTOM_SEARCH_PARAMETER below takes a term in place
   * of SEARCH_TERM_PATTERN, which, like the object tokens, has no compiled Pattern.
   */
  public final static String FILTER_SEARCH_PARAMETER = "filter=search(*)";
  public final static String SEARCH_TERM_PATTERN = "__SEARCH_PARAM__";
  public final static String FILTER_CUSTOM_SEARCH_PARAMETER =
      "filter=search(" + SEARCH_TERM_PATTERN + ")";

  public final static String USER_REST_URL_VALUE = "__USER_REST_URL__";
  public final static String FILTER_FOLLOWING =
      "filter=relationship(following(" + USER_REST_URL_VALUE + "))";
  public final static Pattern FILTER_FOLLOWING_PATTERN =
      Pattern.compile(USER_REST_URL_VALUE, Pattern.LITERAL);
  public final static String NEXT_KEY = "next";
  public final static String AUTHORIZATION_HEADER = "Authorization";
  /**
   * There is no trailing space here, so a header value must add the separator between this word
   * and the token.
   */
  public final static String BEARER = "Bearer";
  public final static String USERNAME = "username";
  public final static String PASSWORD = "password";
  /**
   * These are the OAuth 2.0 form field names and grant values for the password and refresh-token
   * grants. GRAND_TYPE_PASSWORD and PASSWORD share the text "password" but fill different roles:
   * one is a grant value and the other a field name.
   */
  public final static String GRAND_TYPE = "grant_type";
  public final static String REFRESH_TOKEN = "refresh_token";
  public final static String GRAND_TYPE_PASSWORD = "password";
  public final static String GRAND_TYPE_REFRESH_TOKEN = "refresh_token";
  public final static String ACTIVE_ONLY_FALSE_PARAMETER = "activeOnly=false";
  public final static String UNDERSCORE = "_";
  /**
   * These suffixes mark an index field's value type. A field name is a base name plus one suffix,
   * as in TYPE_STRING_FIELD = "type_s" or ACL_MULTIVALUED_FIELD = "acl_ss".
   */
  public final static String INTEGER_SUFFIX = "_i";
  public final static String LONG_SUFFIX = "_l";
  public final static String DOUBLE_SUFFIX = "_d";
  public final static String BOOLEAN_SUFFIX = "_b";
  public final static String STRING_SUFFIX = "_s";
  public final static String STRING_ARRAY_SUFFIX = "_ss";
  public final static String TEXT_SUFFIX = "_txt";
  public final static String DATE_SUFFIX = "_tdt";
  public final static String TYPE = "type";
  public final static String TYPE_STRING_FIELD = TYPE + STRING_SUFFIX;
  public final static String FILE_TYPE = "file";
  public final static String RESOURCES = "resources";
  public final static String AUTHOR = "author";
  public final static String HTML = "html";
  public final static String PLACES = "places";
  public final static String APPLIED_ENTITLEMENTS = "appliedEntitlements";
  public final static String CONTENTS = "contents";
  public final static String URL = "url";
  public final static String REF = "ref";
  public final static String SELF = "self";
  public final static String TEXT = "text";
  public final static String ID = "id";
  public final static String SLASH = "/";
  public final static String POINT = ".";
  /**
   * This gives the dotted path "resources.html.ref", and the next line gives "resources.self.ref".
   * CONTENT_REST_URL_FIELD appends "_s" to the second to make "resources.self.ref_s".
   */
  public final static String RESOURCES_HTML_REF = RESOURCES + POINT + HTML + POINT + REF;
  public final static String RESOURCES_SELF_REF = RESOURCES + POINT + SELF + POINT + REF;
  public final static String CONTENT_REST_URL_FIELD = RESOURCES_SELF_REF + STRING_SUFFIX;
  public final static String CONTENT = "content";
  public final static String CONTENT_TYPE = "contentType";
  public final static String BINARY_URL = "binaryURL";
  public final static String VISIBILITY = "visibility";
  public final static String VISIBILITY_ALL = "all";
  public final static String VISIBILITY_PLACE = "place";
  public final static String VISIBILITY_PEOPLE = "people";
  public final static String ACL_MULTIVALUED_FIELD = "acl" + STRING_ARRAY_SUFFIX;
  public final static String USERS = "users";
  public final static String EMAILS = "emails";
  public final static String JIVE = "jive";
  public final static String VALUE = "value";
  public final static String URI = "uri";
  public final static String GROUP_TYPE = "groupType";
  public final static String DISPLAYNAME = "displayName";
  public final static String MEMBERS = "members";
  public final static String GROUP = "group";
  public final static String PROJECT = "project";
  public final static String BLOG = "blog";
  public final static String SPACE = "space";
  public final static String ERROR = "error";
  public final static String ERROR_ACCESS_DENIED = "access_denied";
  /**
   * This evaluates to "error_description", the key paired with ERROR, and the message below is the
   * exact text it can hold.
   */
  public final static String ERROR_DESCRIPTION = ERROR + "_" + ("description");
  public final static String ERROR_DESCRIPTION_MESSAGE =
      "No AuthenticationProvider found for org.springframework.security.authentication"
          + ".UsernamePasswordAuthenticationToken";
  public final static String NAME = "name";
  public final static String NAME_STRING_FIELD = NAME + STRING_SUFFIX;
  public final static String SIZE = "size";
  public final static String ATTACHMENTS = "attachments";
  public final static String CONTENT_PARENT_ID = "parent.contentID";
  /**
   * This evaluates to "parent.resources.self.ref", and DELETE_BY_QUERY prefixes it with
   * "attachments.".
   */
  public final static String RESOURCES_PARENT_SELF_REF = "parent." + RESOURCES_SELF_REF;
  public final static String OUTCOME_TYPES = "outcomeTypes";
  public final static String PLACE_ID = "placeID";
  public final static String PLACE_ID_FIELD = PLACE_ID + STRING_SUFFIX;


  public final static String OPEN = "OPEN";
  /**
   * The constant's name says MEMBERS but its value is "MEMBER_ONLY", so comparisons go by the
   * value.
   */
  public final static String MEMBERS_ONLY = "MEMBER_ONLY";
  public final static String PRIVATE = "PRIVATE";
  public final static String SECRET = "SECRET";
  /**
   * This String.format template takes four %s arguments, normally the same content REST URL four
   * times. For a URL u, it matches documents whose resources.self.ref_s equals u or starts with
   * u#, and documents whose attachments.parent.resources.self.ref_s equals u or starts with u#. A
   * URL containing a single quote would end the v='...' value early.
   */
  public final static String DELETE_BY_QUERY =
      "_query_:{!field f='" + CONTENT_REST_URL_FIELD + "' " + "v='%s'} OR _query_:{!prefix f='" +
          CONTENT_REST_URL_FIELD + "' " + "v='%s#'} OR _query_:{!field f='attachments." +
          RESOURCES_PARENT_SELF_REF + "" + STRING_SUFFIX + "' " + "v='%s'} OR _query_:{!prefix f=" +
          "'attachments." + RESOURCES_PARENT_SELF_REF + "" + STRING_SUFFIX + "' v='%s#'}";
  /**
   * This takes two %s arguments and matches attachments.url_s exactly or by the prefix value#,
   * following the same exact-or-hash-prefix scheme as DELETE_BY_QUERY.
   */
  public final static String DELETE_ATTACHMENT_BY_QUERY =
      "_query_:{!field f='attachments.url_s' v='%s'} OR _query_:{!prefix f='attachments.url_s' " +
          "v='%s#'}";
  public final static String DELETE_DATASOURCE_DOCS_QUERY =
      "_query_:{!field f='_lw_data_source_s' " + "v='%s'}";
  /**
   * The first %s is the content REST URL and the second is the id to keep. For example, ("u",
   * "42") deletes every document with that URL except the one whose id is 42.
   */
  public final static String DELETE_MOVED_PLACE_QUERY =
      CONTENT_REST_URL_FIELD + ":\"%s\" AND !id:\"%s\"";
  /**
   * This evaluates to 10 * 1024 * 1024 = 10485760 bytes. The product is computed in int arithmetic
   * and then widened to long, which is exact at this size.
   */
  public final static long DEFAULT_MAX_FILE_SIZE = 10 * 1024 * 1024;
  public final static String JSON_THROW_STATEMENT = "throw";
  public final static String VERSION = "version";
  public final static String REVISION = "revision";
  public final static int MINIMUM_JIVE_VERSION_SUPPORTED = 3;
  public final static int JIVE_REVISION_11 = 11;
  public final static int JIVE_REVISION_14 = 14;
  public final static int JIVE_REVISION_15 = 15;
  public final static String READ = "read";
  public final static String PUBLISHED = "published";
  public final static String UPDATED = "updated";
  public final static String LAST_ACTIVITY_DATE = "lastActivityDate";
  public final static String START_DATE = "startDate";
  public final static String PUBLISH_DATE = "publishDate";
  public final static String DUE_DATE = "dueDate";
  public final static String PARENT_PLACE = "parentPlace";
  public final static String PARENT = "parent";
  /**
   * Each anonymous TypeToken subclass captures its full type for Gson. This matters for
   * JIVE_ITEM_TOKEN_TYPE, where Map<String, Object> keeps its type arguments that a plain Class
   * literal would lose.
   */
  public final static Type JIVE_PAGE_TOKEN_TYPE = new TypeToken<JivePageWrapper>() {}.getType();
  public final static Type JIVE_OAUTH_TOKEN_TYPE =
      new TypeToken<JiveOauthResponseWrapper>() {}.getType();
  public final static Type JIVE_ITEM_TOKEN_TYPE =
      new TypeToken<Map<String, Object>>() {}.getType();
  public final static Type JIVE_VERSION_TOKEN_TYPE =
      new TypeToken<JiveApiVersionWrapper>() {}.getType();
  public final static Type JIVE_ENTITLEMENT_TOKEN_TYPE =
      new TypeToken<JiveEntitlementWrapper>() {}.getType();
  /**
   * getBytes() with no charset uses the platform default. All characters in this text are ASCII,
   * so the bytes come out the same under the usual default charsets.
   */
  public final static byte[] CONTENT_NOT_RETRIEVED = "Content not retrieved".getBytes();
  public final static String STAGE_NAME = "jive-data-ingestion";
  public final static String ITEM_CRAWL = "item_crawl";
  public final static String ITEM_RECRAWL = "item_recrawl";
  public final static String ITEM_NEW = "item_new";
  public final static String ITEM_MODIFIED = "item_modify";
  public final static String SYSTEM_ANNOUNCEMENT = "system_announcement";
  public final static String PLACE_ANNOUNCEMENT = "place_announcement";
  /**
   * SOLR_DELETE_BATCH_SIZE and MAXIMUM_SPECIFIC_GROUPS_NUMBER are separate limits that happen to
   * share the value 10.
   */
  public final static int SOLR_DELETE_BATCH_SIZE = 10;
  public final static int MAXIMUM_SPECIFIC_GROUPS_NUMBER = 10;
  public final static String PLACE = "place";
  public final static String CRAWL_PLACE = "crawl_place";
  public final static String CRAWL_PLACE_CONTENTS = "CRAWL_PLACE_CONTENTS";
  public final static String CRAWL_PLACE_PLACES = "CRAWL_PLACE_PLACES";
  public final static String RECRAWL_PLACE = "re_crawl_place";
  public final static String RECRAWL_NEW_CONTENTS = "re_crawl_new_contents";
  public final static String RECRAWL_MODIFIED_CONTENTS = "re_crawl_modifed_contents";
  public final static String RECRAWL_DELETED_CONTENTS = "re_crawl_deleted_contents";
  public final static String HIERARCHICACL_CRAWL_START_TIME = "hierarchical_crawl_start_time";
  /**
   * Unlike the other parameters, this one begins with its own & separator and has no parenthesised
   * value.
   */
  public final static String PLACE_FILTER_PARAMETER = "&filter=place";
  public final static String SECURITY_GROUP = "securityGroup";
  public final static String SECURITY_GROUP_PATH = "/securityGroups";
  public final static String OBJECT_TYPE = "objectType";
  public final static String PERSON = "person";
  public final static String ALL_REGISTERED_USERS = "All Registered Users";
  public final static String ALL_GUEST_USERS = "All Guest Users";

  /**
   * Calling name() on these values gives upper-case text such as SYSTEM_ANNOUNCEMENT. That text
   * differs from the lower-case string constants of the same names above, so the two are not
   * interchangeable.
   */
  public enum REQUEST_TYPE {
    CRAWL,
    NEW_CONTENT,
    MODIFIED_CONTENT,
    DELETED_CONTENT,
    SYSTEM_ANNOUNCEMENT,
    PLACE_ANNOUNCEMENT;
  }
}
