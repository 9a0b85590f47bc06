package com.ixsadex.apollo.security.ad;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveDirectorySidsResolver {
  private static Logger LOGGER = LoggerFactory.getLogger(ActiveDirectorySidsResolver.class);
  public static final String USER_FILTER_DEFAULT = "(&(objectClass=user)(|(sAMAccountName={0})(userPrincipalName={0})))";

  // jndi attribute ID names
  private static final String DISTINGUISHED_NAME = "distinguishedName";
  /**
   * The ";binary" option makes JNDI return these values as byte[] instead of String, which the
   * casts before convertSID rely on.
   */
  private static final String SID = "objectSid;binary";
  /**
   * tokenGroups holds the user's direct and nested group SIDs, also as byte[] because of
   * ";binary".
   */
  private static final String TOKEN_GROUPS = "tokenGroups" + ";binary";

  private String providerUrl = null;
  private String bindName = null;
  private String bindPassword = null;
  public static final String DEFAULT_SID_ATTRIBUTE = "objectSid";
  private final String sidAttribute;

  private String userBaseDn = null;
  private String userFilter = USER_FILTER_DEFAULT;
  private Cache<String, Set<String>> cache = null;
  private String referral = null;

  public ActiveDirectorySidsResolver(String providerUrl, String bindName, String bindPassword) {
    this(providerUrl, bindName, bindPassword, DEFAULT_SID_ATTRIBUTE);
  }

  public ActiveDirectorySidsResolver(String providerUrl, String bindName, String bindPassword, String sidAttribute) {
    this.providerUrl = providerUrl;
    this.bindName = bindName;
    this.bindPassword = bindPassword;
    this.sidAttribute = sidAttribute;
  }

  public void setReferral(String referral) {
    this.referral = referral;
  }

  /**
   * Entries expire expirationTime seconds after they are written; calling this again replaces the
   * cache and drops every entry.
   */
  public void enableCache(int size, int expirationTime) {
    cache = CacheBuilder.newBuilder().maximumSize(size).expireAfterWrite(expirationTime, TimeUnit.SECONDS).build();
  }

  /**
   * Find all the sids/groups for the given user (name)
   *
   * 1.Find user by name, get it's DN and SID
   * 2.Read the tokenGroups attribute of the user's DN, which contains the sids of all groups
   * the user is a member of (including nested membership)
   * 3.If a sid attribute other than objectSid is configured, look up that attribute for every sid
   *
   * @param user name of the user, matched by the configured user filter
   * @return All user sid/group sid that user is a member of (technically a member of chain/nested)
   *
   * @throws NamingException
   */
  public Set<String> resolve(final String user) throws NamingException, ExecutionException {
    // Without enableCache every call opens new directory connections.
    if (cache == null)
      return resolveNoCache(user);

    try {
      LOGGER.debug("Trying to check entry in cache first for user {}", user);
      // Guava wraps a failing loader in ExecutionException and does not cache the failure, so the
      // next call for the same user queries AD again.
      return cache.get(user, new Callable<Set<String>>() {
        @Override
        public Set<String> call() throws Exception {
          LOGGER.debug("No entry in cache for user {}, reading from AD", user);
          return resolveNoCache(user);
        }
      });
    } catch (ExecutionException e) {
      // Unwrapping a NamingException lets callers see the same exception as in the uncached path.
      if (e.getCause() !=null && e.getCause() instanceof NamingException) {
        throw (NamingException) e.getCause();
      }
      throw e;

    }
  }

  private Set<String> resolveNoCache(String user) throws NamingException {
    Set<String> sids = readSids(user);

    // With the default attribute the SID strings are returned as they are; otherwise each SID is
    // mapped to sidAttribute, and SIDs whose entry lacks it are dropped.
    if (DEFAULT_SID_ATTRIBUTE.equals(sidAttribute)) {
      return sids;
    } else {
      return readAttributeForSids(sids, sidAttribute);
    }
  }

  private DirContext getDirContext() throws NamingException {
    Hashtable<String, Object> env = new Hashtable<String, Object>(11);
    env.put(Context.PROVIDER_URL, providerUrl);
    // Both timeouts are in milliseconds, 10 seconds each, so a silent server cannot block resolve
    // forever.
    env.put("com.sun.jndi.ldap.read.timeout", Integer.toString(10000));
    env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(10000));

    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    // The bind is used only when both name and password are set; otherwise the connection is
    // anonymous.
    if (bindName != null && bindPassword != null) {
      env.put(Context.SECURITY_PRINCIPAL, bindName);
      env.put(Context.SECURITY_CREDENTIALS, bindPassword);
    } else {
      env.put(Context.SECURITY_AUTHENTICATION, "none");
    }

    if (referral != null) {
      env.put(Context.REFERRAL, referral);
    } else {
      // Referrals are followed unless setReferral chose another mode.
      env.put(Context.REFERRAL, "follow");
    }

    DirContext dirContext = new InitialDirContext(env);
    // The base DN is discovered from the Root DSE while it is unset and is then kept for later
    // contexts; setUserBasedn overrides it.
    if (userBaseDn == null) {
      // attempt to auto discover
      try {
        Attributes atts = dirContext.getAttributes("");
        Attribute namingContextAttribute = atts.get("defaultNamingContext");
        if (namingContextAttribute != null && namingContextAttribute.get() != null) {
          userBaseDn = namingContextAttribute.get().toString();
        }
      } catch (NamingException ex) {
        try {
          dirContext.close();
        } catch (NamingException closeEx) {
          ex.addSuppressed(closeEx);
        }
        throw ex;
      }
    }
    return dirContext;
  }

  /**
   * Escapes the characters that have a special meaning in an LDAP search filter value.
   */
  private static String escapeLdapFilterValue(String value) {
    // A null name passes through, and MessageFormat then inserts the text "null".
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Function that queries active directory for given username and retrieves user token sids (the user's own SID
   * and the SIDs from its tokenGroups attribute).
   *
   * @param userName AD user name to look up.
   * @return Set of all SIDs (including all groups) that user has.
   * @throws NamingException
   */
  private Set<String> readSids(String userName) throws NamingException {
    long startTime = System.currentTimeMillis();
    Set<String> sids = new HashSet<String>();
    final DirContext ctx = getDirContext();
    try {
      // The user name is escaped before it replaces {0}, so a name like "a*b" becomes "a\2ab" and
      // cannot widen or restructure the filter.
      String userSearchfilter = new MessageFormat(userFilter).format(new Object[]{escapeLdapFilterValue(userName)});
      final SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      controls.setReturningAttributes(new String[]{SID, DISTINGUISHED_NAME});
      // Only the first matching entry contributes SIDs.
      controls.setCountLimit(1);

      LOGGER.info("Querying AD: base_dn='{}', filter='{}', attrs='{}'",
              userBaseDn, userSearchfilter, Arrays.toString(controls.getReturningAttributes()));

      final Object response = ctx.search(userBaseDn, userSearchfilter, controls);
      final Enumeration<SearchResult> e = (Enumeration<SearchResult>)response;
      while (e.hasMoreElements()) {
        SearchResult result = e.nextElement();
        if (result.getAttributes().get(SID) != null) {
          String sidUser = convertSID((byte[]) result.getAttributes().get(SID).get());
          sids.add(sidUser);
        }

        String dn = result.getAttributes().get(DISTINGUISHED_NAME).get().toString();
        sids.addAll(readGroupsSidsUsingTokenGroupsAttribute(dn));
      }
    } finally {
      // Closing in finally releases the connection even when the search throws.
      ctx.close();
    }
    long endTime = System.currentTimeMillis();
    LOGGER.info("Retrieving all SID-s for user {} took {} ms", userName, (endTime - startTime));
    LOGGER.info("SIDs for user {}: {}", userName, sids.toString());
    return sids;
  }

  private Set<String> readAttributeForSids(Set<String> sids, String attrName) throws NamingException {
    Set<String> attrValues = new HashSet<String>(sids.size());
    // An empty SID set returns an empty result without opening a connection.
    if (!sids.isEmpty()) {
      final SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      controls.setReturningAttributes(new String[]{attrName});

      // For two SIDs the filter reads "(|(objectSid=S-a)(objectSid=S-b))", so one search fetches
      // every entry.
      StringBuilder filter = new StringBuilder().append("(|");
      for (String sid : sids) {
        filter.append("(objectSid=" + sid + ")");
      }
      filter.append(")");

      final DirContext ctx = getDirContext();
      NamingEnumeration<SearchResult> adResults = null;
      try {

        adResults = ctx.search(userBaseDn, filter.toString(), controls);
        while (adResults.hasMoreElements()) {
          SearchResult res = adResults.nextElement();
          Attributes attrs = res.getAttributes();
          if (null != attrs) {
            Attribute attr = attrs.get(attrName);
            if (null != attr) {
              // Only the first value of a multi-valued attribute is kept.
              String attrValue = (String) attr.get();
              if (null != attrValue) {
                attrValues.add(attrValue);
              }
            }
          }
        }
      } finally {
        ctx.close();
      }
    }
    return attrValues;
  }

  /**
   * This function queries the 'tokenGroups' attribute of a user to determine the groups it belongs to.
   * The tokenGroups value is a set of binary security identifiers (SIDs).
   */
  private Set<String> readGroupsSidsUsingTokenGroupsAttribute(String dn) throws NamingException {
    long startTime = System.currentTimeMillis();
    Set<String> sids = new HashSet<String>();
    final DirContext ctx = getDirContext();
    try {
      final SearchControls controls = new SearchControls();
      // Active Directory computes tokenGroups only for a base-object search, so this searches just
      // the user's own entry, not a subtree.
      controls.setSearchScope(SearchControls.OBJECT_SCOPE);
      controls.setReturningAttributes(new String[]{TOKEN_GROUPS});
      String allUsersFilter = "(objectclass=user)";

      LOGGER.info("Querying AD: base_dn='{}', filter='{}', attrs='{}'",
              dn, allUsersFilter, Arrays.toString(controls.getReturningAttributes()));

      final Object response = ctx.search(new LdapName(dn), allUsersFilter, controls);
      final Enumeration<SearchResult> en = (Enumeration<SearchResult>)response;

      while (en.hasMoreElements()) {
        final SearchResult result = en.nextElement();
        final Attributes attrs = result.getAttributes();
        if (attrs != null) {
          // Only tokenGroups is requested, so every value met here is a binary SID.
          NamingEnumeration<? extends Attribute> ae = attrs.getAll();
          while (ae.hasMore()) {
            Attribute attr = (Attribute) ae.next();
            NamingEnumeration<?> e = attr.getAll();
            while (e.hasMore()) {
              final byte[] sid = (byte[]) e.next();
              final String sidString = convertSID(sid);
              sids.add(sidString);
            }
          }
        }
      }
    } finally {
      ctx.close();
    }
    long endTime = System.currentTimeMillis();
    LOGGER.debug("Retrieving {} tokenGroups sids for user {} took {} ms", sids.size(), dn, (endTime - startTime));
    return sids;
  }

  /**
   * Converts arrays of bytes representing LDAP tokenGroups into string representation
   * @param value tokenGroups value (binary)
   * @return converted SID (String representation)
   */
  private static  String convertSID(byte[] value) {
    // Binary layout: byte 0 revision, byte 1 sub-authority count, bytes 2-7 identifier authority,
    // then count 4-byte sub-authorities from byte 8.
    StringBuilder sid = new StringBuilder("S-"); // SID String prefix
    // invariant: S-1 for Windows SIDs
    int version = value[0];
    sid.append(version);
    int subAuthorityCount = value[1];
    // identifier authority is 6 bytes, big-endian; only its last byte is read
    long identifierAuthority = value[7];
    sid.append("-").append(Long.toString(identifierAuthority));

    for(int i = 0; i < subAuthorityCount; i++) {
      long l = getUnisgnedInt(value, i);
      sid.append("-").append(l);
    }
    return sid.toString();
  }

  private static long getUnisgnedInt(byte[] value, int i) {
    // read the i-th sub-authority as a little-endian unsigned 32 bit value
    long rid = 0;
    for (int k = 3; k > -1; k--) {
      rid <<= 8;
      // Masking with 0xFF stops sign extension of bytes above 0x7F; bytes 0x20 0x02 0x00 0x00 give
      // 0x220 = 544.
      rid += (value[i * 4 + 8 + k] & 0x000000FF);
    }
    return rid;
  }

  /**
   * Base DN to start search from.
   * If not set, the DN is auto-detected by reading attribute 'defaultNamingContext' from Root DSE.
   *
   * @param userBasedn search base DN
   */
  public void setUserBasedn(String userBasedn) {
    this.userBaseDn = userBasedn;
  }

  /**
   * The filter is a MessageFormat pattern in which {0} is the escaped user name; single quotes are
   * quote characters there, so a literal apostrophe must be written twice.
   */
  public void setUserFilter(String userSearch) {
    this.userFilter = userSearch;
  }

  public String getUserFilter() {
    return userFilter;
  }

  public static void main(String[] args) throws NamingException, ExecutionException {
    ActiveDirectorySidsResolver helper = new ActiveDirectorySidsResolver("ldap://localhost:1389", "Administrator@corp.example", "<password>");
    Set<String> sids = new HashSet(helper.resolve("testuser"));
    System.out.println("User sids:" + sids);
    sids = new HashSet(helper.resolve("Administrator"));
    System.out.println("User sids:" + sids);
  }
}
