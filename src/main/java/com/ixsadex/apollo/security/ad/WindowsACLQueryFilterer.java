/*
 * Turns a set of resolved identifiers into a Solr Lucene filter query. The query matches documents
 * that have no ACL, documents outside the listed datasources, or documents that are allowed for
 * one of the identifiers and not denied for any of them.
 */
package com.ixsadex.apollo.security.ad;

import java.util.List;
import java.util.Set;

import org.apache.solr.client.solrj.util.ClientUtils;

public class WindowsACLQueryFilterer {

    public static final String ALLOWPREFIX = "WINA";
    public static final String DENYPREFIX = "WIND";

    /**
     * Returned when there are no tags. '-*:*' matches no documents.
     */
    private String fallbackQuery = "-*:*";

    public String buildFilter(Set<String> tags, List<String> filterDatasources)
    {
        // If the fallback is set to null or blank, empty tags fall through and produce an ACL
        // group with nothing in it, '( )'.
        if ((tags == null || tags.size() == 0) && fallbackQuery != null && fallbackQuery.trim().length() != 0)
        {
            return fallbackQuery;
        }

        StringBuffer sb = new StringBuffer();

        // q.op=OR makes the top-level groups alternatives. This first group admits any document
        // without an acl_ss value.
        sb.append("{!lucene q.op=OR} ( *:* -acl_ss:* ) ");
        
        // datasource filter
        if(null != filterDatasources && !filterDatasources.isEmpty()){
          // Documents not in the listed datasources pass without an ACL check. Null or empty ids
          // are skipped.
          sb.append("( *:* -_lw_data_source_s:( ");
          for (final String dsID : filterDatasources)
          {
            if(null != dsID && !dsID.isEmpty()){
              sb.append(ClientUtils.escapeQueryChars(dsID)).append(" ");
            }
          }
          sb.append(")) ");
        }
        
        // acl filters
        sb.append("(");
        if (tags != null)
        {
            for (String tag : tags)
            {
                // For tag S1 this adds 'acl_ss:WINAS1 -acl_ss:WINDS1' to the group. A deny match
                // for any tag excludes the document, and at least one allow match is needed.
                sb.append(" acl_ss:").append(ClientUtils.escapeQueryChars(ALLOWPREFIX + tag));
                sb.append(" -acl_ss:").append(ClientUtils.escapeQueryChars(DENYPREFIX + tag));

            }
        }
        sb.append(" )");
        return sb.toString();
    }

    /**
     * Sets what query string to return when there is no authentication tags
     * present
     *
     * @param fallbackQuery
     */
    public void setFallbackQuery(final String fallbackQuery)
    {
        this.fallbackQuery = fallbackQuery;
    }
}
