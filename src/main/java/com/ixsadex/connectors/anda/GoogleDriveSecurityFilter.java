/*
 * Builds a per-user Solr query filter that matches documents whose ACL fields name the user, the
 * user's domain, or, when enabled, any Google group the user belongs to. buildSecurityFilter first
 * resolves a domain from the user string or a default-domain property. It then looks in a cache
 * kept for each data source. On a miss it appends escaped field clauses and can query the
 * Directory API for groups. The finished filter is cached by user. Turning trimming off for a data
 * source discards that data source's cache.
 */
package com.ixsadex.connectors.anda;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Group;
import com.google.api.services.admin.directory.model.Groups;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveSecurityFilter implements AndaSecurityFilter {
  private transient Logger LOG = LoggerFactory.getLogger(GoogleDriveSecurityFilter.class);
  private static final String APPLICATION_NAME =
      "Example Search Google API";
  /**
   * Maps each data source ID to its own cache of built filters, keyed by the user string exactly
   * as passed in. Entries are created lazily and removed when trimming is turned off.
   */
  private Map<String, Cache<String, SecurityFilter>> securityFilterCache = Collections.synchronizedMap(new HashMap<>());

  private String getStringForAcl(String user) {
    return String.format("%s:\"%s\" ", "acl_user", ClientUtils.escapeQueryChars(user));
  }

  private String getStringForAclGroup(String groupname) {
    return String.format("%s:\"%s\" ", "acl_group", ClientUtils.escapeQueryChars(groupname));
  }

  private String getStringForAclDomain(String domain){
    return String.format("%s:\"%s\" ", "acl_domain", ClientUtils.escapeQueryChars(domain));
  }

  /**
   * Returns null when no domain can be resolved or when trimming is off for the data source;
   * otherwise returns a cached or newly built filter.
   */
  public SecurityFilter buildSecurityFilter(DataSource ds, String user, Cache<String, SecurityFilter> cache) {
    //user can be just username without domain - that doesnt' work with google api so we need to add domain.
    int idxOfAtSign = user.indexOf('@');
    String usernameWithoutDomain = user;
    String domain = null;
    Map<String, Object> trimProps = (Map<String, Object>) ds.getProperty("enable_security_trimming");
    // Without an @ sign, the domain comes from the f.defaultDomain trimming property and
    // usernameWithoutDomain stays the whole user string.
    if(idxOfAtSign == -1){
      domain = (trimProps != null && trimProps.containsKey("f.defaultDomain")) ? trimProps.get("f.defaultDomain").toString() : null;
      if(StringUtils.isEmpty(domain)){
        LOG.error("For googledrive security trimming to work, username passed in must be of form username@domain such as jane.roe@company.example or you must specify a default domain.");
        return null;//cant do it.
      }
    } else {
      domain = user.substring(idxOfAtSign + 1);
      usernameWithoutDomain = user.substring(0, idxOfAtSign);
    }

    Cache<String, SecurityFilter> datasourceCache = null;
    if (ds.isSecurityTrimmingEnabled()) {
      if (securityFilterCache.containsKey(ds.getId())) {
        datasourceCache = securityFilterCache.get(ds.getId());
      }

      // The size limit and the expiry in seconds are read only when a cache is created, so later
      // changes to them take effect only after the cache is dropped.
      if (datasourceCache == null) {
        datasourceCache = CacheBuilder.newBuilder()
            .maximumSize(ds.getLong("cache_max_size"))
            .expireAfterWrite(ds.getLong("cache_expiration_time"), TimeUnit.SECONDS)
            .build();
        securityFilterCache.put(ds.getId(), datasourceCache);
      }

      SecurityFilter securityFilter = datasourceCache.getIfPresent(user);
      if (securityFilter != null) {
        return securityFilter;
      }

      //Simple lucene filter:
      //q = "{!lucene q.op=OR} acl_user:\"user@company.example\" acl_group:\"dev\" acl_group:\"eng\"
      StringBuilder filter = new StringBuilder();
      // q.op=OR lets a document match when any single clause matches, so a user, domain or group
      // grant each suffices on its own.
      filter.append("{!lucene q.op=OR} ");

      //grap username and domain to form ACL:
      filter.append(getStringForAcl(user));
      filter.append(getStringForAclDomain(domain));
      // Group lookup runs only when the property is present and true; the cast expects it to be
      // stored as a Boolean.
      if(trimProps != null && trimProps.containsKey("f.applyGroupSecurityFiltering") && trimProps.get("f.applyGroupSecurityFiltering") != null  && (boolean)trimProps.get("f.applyGroupSecurityFiltering")) {
        try {
          GoogleCredential credential = GoogleDriveUtil.getGoogleCredentials(ds.getString("f.fs.serviceAccountId"),
              ds.getString("f.fs.serviceAccountEmail"), ds.getString("f.fs.serviceAccountPrivateKeyFile"),
              ds.getString("f.fs.serviceAccountPrivateKeyFilePassword"), ds.getString("f.fs.clientID"),
              ds.getString("f.fs.clientSecret"), ds.getString("f.fs.refreshToken"));
          Directory directory = new Directory.Builder(GoogleDriveUtil.HTTP_TRANSPORT, GoogleDriveUtil.JSON_FACTORY,
              credential)
              .setApplicationName(APPLICATION_NAME)
              .build();
          // The Directory call uses the address rebuilt from the parsed parts, so a bare username
          // gets the default domain appended here. Only groups with a non-empty name become
          // acl_group clauses.
          Groups userGroups = directory.groups().list().setUserKey(usernameWithoutDomain + "@" + domain).setDomain(domain).execute();
          if (userGroups != null && userGroups.getGroups() != null) {
            for (Group group : userGroups.getGroups()) {
              if (StringUtils.isNotEmpty(group.getName())) {
                filter.append(getStringForAclGroup(group.getName()));
              }
            }
          }
        } catch (GoogleJsonResponseException e) {
          // Any lookup failure is only logged, and the filter is still built and cached without
          // group clauses, so that entry keeps only user and domain access until it expires.
          if (e.getStatusCode() == 403) {
            LOG.info("Not able to get groups because this Google api key does not have permission.");
          } else if (e.getStatusCode() == 404) {
            LOG.info(String.format("User %s does not exist in domain %s.", user, domain));
          } else {
            LOG.error("Could not get groups from google", e);
          }
        } catch (IOException e) {
          LOG.error("Could not get groups from google", e);
        }
      }
      LOG.info(String.format("Google Drive Security filter for user: %s = %s", user, filter));
      SecurityFilter response = new SecurityFilter(filter.toString());

      datasourceCache.put(user, response);
      return response;

    } else {
      //disabled
      if (securityFilterCache.containsKey(ds.getId())) {
        // When trimming is off, the data source's cache is cleaned and removed, so re-enabling
        // starts a fresh cache with the current size and expiry settings.
        datasourceCache = securityFilterCache.get(ds.getId());
        datasourceCache.cleanUp();
        securityFilterCache.remove(ds.getId());
      }
    }
    
    return null;
  }

  public String getTypeName() {
    return "googledrive";
  }
}
