/*
 * Builds a Lucene filter query that limits search results to documents whose acls_ss values grant
 * cmis_read to the user, to one of the user's groups, or to GROUP_EVERYONE. It asks Alfresco's
 * people REST endpoint for the user and their groups, authenticating with the data source's CMIS
 * credentials, and reads the JSON reply as an AlfrescoUser. The user and group names are escaped
 * and joined into one OR query.
 */
package com.ixsadex.connectors.anda.cmis.impl.alfresco;

import com.google.common.cache.Cache;
import com.google.inject.Inject;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.anda.AndaSecurityFilter;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlfrescoSecurityFilter implements AndaSecurityFilter {

  private transient Logger LOG = LoggerFactory.getLogger(AlfrescoSecurityFilter.class);

  private Map<String, String> baseCMISConfigParams;

  /**
   * Injected, and it supplies the Jersey client, so it must be set before buildSecurityFilter runs
   * or that call fails.
   */
  @Inject
  private ClientComponent clientComponent;

  /**
   * Appended after "__" to each principal name to form the ACL token matched in acls_ss.
   */
  public final static String CMIS_READ = "cmis_read";
  public final static String GROUP_EVERYONE = "GROUP_EVERYONE";

  public AlfrescoSecurityFilter() {
  }

  /**
   * Reads f.cmis_repo_url, f.cmis_username and f.cmis_password from the data source. A malformed
   * repository URL throws before any request is made.
   */
  public SecurityFilter buildSecurityFilter(DataSource ds, String user, Cache<String, SecurityFilter> cache) throws Exception {
    String connectionUrl = ds.getString("f.cmis_repo_url");
    URL url = new URL(connectionUrl);
    // The user name is percent-encoded as a single path segment, slashes and dots included. A URL
    // without a port gives -1, which leaves the port out. groups=true asks for the
    // user's groups in the same reply.
    String encodedUser = URLEncoder.encode(user, "UTF-8").replace("+", "%20").replace(".", "%2E").replace("*", "%2A");
    // Only the scheme, host and port of the repository URL are kept, and its path is replaced.
    // Because the base path ends in a slash, resolve appends the user segment beneath it.
    URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), "/alfresco/service/api/people/", null, null)
        .resolve(encodedUser + "?groups=true");

    Client jersey = clientComponent.getJerseyClient();
    WebTarget wr =
            jersey.target(uri)
                    .register(HttpAuthenticationFeature.basic(ds.getString("f.cmis_username"), ds.getString("f.cmis_password")));
    AlfrescoUser resp =
            wr.request(MediaType.APPLICATION_JSON_TYPE)
                    .get(AlfrescoUser.class);

    if (resp != null) {
      StringBuilder filter = new StringBuilder();
      filter.append("{!lucene q.op=OR}(");
      // Uses the userName returned by Alfresco, not the user argument.
      filter.append(" (").append("acls_ss").append(':').append(escapeQueryChars(resp.get("userName"))).append("__").append(CMIS_READ).append(')');
      List<Map<String, String>> groups = (List<Map<String, String>>)resp.get("groups");
      // If the reply has no groups, the query holds only the user clause and the GROUP_EVERYONE
      // clause.
      if (groups != null) {
        for (Map<String, String> group : groups) {
          filter.append(" (").append("acls_ss").append(':').append(escapeQueryChars(group.get("itemName"))).append("__").append(CMIS_READ).append(')');
        }
      }
      // For user jdoe in GROUP_sales the result is "{!lucene q.op=OR}( (acls_ss:jdoe__cmis_read)
      // (acls_ss:GROUP_sales__cmis_read) (acls_ss:GROUP_EVERYONE__cmis_read))". Because q.op=OR, a
      // document matches if any clause does.
      filter.append(" (").append("acls_ss").append(':').append(GROUP_EVERYONE).append("__").append(CMIS_READ).append(')');
      filter.append(')');
      LOG.info("Security filter for user: "+user+" = " + filter.toString());
      SecurityFilter response = new SecurityFilter(filter.toString());
      return response;
    }
    // A null reply becomes a checked failure, so no filter is returned for that user.
    throw new Exception("Error looking up the user: " + user);
  }

  public String getTypeName() {
    return "alfresco";
  }

  /**
   * Puts a backslash before each Lucene special character and whitespace, so "a-b c" becomes
   * "a\-b\ c". A null value becomes the text "null".
   */
  private static String escapeQueryChars(Object value) {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':'
              || c == '^' || c == '[' || c == ']' || c == '"' || c == '{' || c == '}' || c == '~'
              || c == '*' || c == '?' || c == '|' || c == '&' || c == ';' || c == '/'
              || Character.isWhitespace(c)) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
