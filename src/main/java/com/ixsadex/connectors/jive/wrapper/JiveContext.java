/*
 * Holds the connector's settings for a Jive instance as public mutable fields that callers fill in
 * before use. printConfiguration writes most of them to the info log as one multi-line message,
 * and setExcludedContentTypes turns a raw list into a normalised set of content types.
 */
package com.ixsadex.connectors.jive.wrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveContext {
    private final Logger logger = LoggerFactory.getLogger(JiveContext.class);
    public String jiveInstanceURL;
    public String username;
    public String password;
    public String clientId;
    public String clientSecret;
    public int batchSize;
    public int requestThreadCount;
    public int requestTimeout;
    public boolean enableSecurityTrimming;
    public boolean diagnosticMode;
    public Set<String> excludedContentTypes;
    public long maxFileSize;
    public boolean useOAuth;
    public Set<String> contentsToCrawl;
    public Set<String> placesToCrawl;
    public boolean fetchAnnouncements;
    /**
     * Starts empty, unlike the other collections, so printConfiguration can iterate it without a
     * null check.
     */
    public Map<String, Set<String>> placesFilters = new HashMap<>();
    public long requestDelay;
    public HttpHost proxy;

    /**
     * contentsToCrawl and placesToCrawl must be non-null before this is called, because their
     * toString is called directly. The password and clientSecret are not written to the message.
     */
    public void printConfiguration(){
        StringBuilder builder = new StringBuilder();
        builder.append("\n\nJive Datasource Configuartion:");
        builder.append("\n\tJive instance URL: [").append(this.jiveInstanceURL).append("]");
        if (this.proxy != null){
            builder.append("\n\tProxy address: [").append(proxy.getSchemeName()).append("://").append(proxy.getHostName()).append(":").append(proxy.getPort()).append("]");
        }
        builder.append("\n\tJive username: [").append(this.username).append("]");
        builder.append("\n\tJive Add On Client Id: [").append(this.clientId).append("]");
        builder.append("\n\tContents to crawl: ").append(this.contentsToCrawl.toString());
        builder.append("\n\tPlaces to crawl: ").append(this.placesToCrawl.toString());
        builder.append("\n\tBatch size: [").append(this.batchSize).append("]");
        builder.append("\n\tRequest timeout: [").append(this.requestTimeout).append("]");
        builder.append("\n\tEnable Security trimming: [").append(this.enableSecurityTrimming).append("]");
        builder.append("\n\tMax file size: [").append(this.maxFileSize).append("]");
        builder.append("\n\tUse OAuth: [").append(this.useOAuth).append("]");
        builder.append("\n\tFetch Announcements: [").append(this.fetchAnnouncements).append("]");
        builder.append("\n\tPlace filters: ");
        for(Map.Entry<String, Set<String>> currentEntry: this.placesFilters.entrySet()){
            builder.append("\n\t\t").append(currentEntry.getKey()).append("=>").append(currentEntry.getValue().toString());
        }
        builder.append("\n\tRequest delay: [").append(this.requestDelay).append("]");
        builder.append("\n\tExcluded content types:");
        // A null or empty exclusion set prints the placeholder line instead of an empty list.
        if (this.excludedContentTypes != null && this.excludedContentTypes.size() > 0){
            for(String contentType: this.excludedContentTypes){
                builder.append("\n\t\t").append(contentType);
            }
        } else {
            builder.append("\n\t\tNo excluded content types were set");
        }
        builder.append("\n\n");
        this.logger.info(builder.toString());
    }

    /**
     * Replaces the set's contents rather than adding to them: an existing set is cleared and
     * refilled in place. Each entry is lowercased and trimmed, blank entries are skipped, and
     * duplicates collapse, so [" PDF ", "", "pdf"] becomes {"pdf"}. A null list or a null entry
     * throws NullPointerException.
     */
    public void setExcludedContentTypes(List<String> userExcludedContentTypes){
        if (this.excludedContentTypes == null){
            this.excludedContentTypes = new HashSet<>();
        }
        this.excludedContentTypes.clear();
        for (String currentItem: userExcludedContentTypes){
            if (currentItem.trim().isEmpty()){
                continue;
            }
            this.excludedContentTypes.add(currentItem.toLowerCase().trim());
        }
    }
}
