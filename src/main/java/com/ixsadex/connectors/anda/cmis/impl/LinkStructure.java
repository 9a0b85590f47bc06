package com.ixsadex.connectors.anda.cmis.impl;

import java.util.List;

/**
 * The parts of a CMIS crawl link "|repoId|path1:::path2|objectId", as split by
 * {@link CMISHelper#unfurlLink(String)}.
 */
public class LinkStructure {
    public String repoId;
    public String objectId;
    /** The object's paths; null when the link carries none. */
    public List<String> paths;

    @Override
    public String toString() {
        return "LinkStructure{repoId=" + repoId + ", objectId=" + objectId + ", paths=" + paths + "}";
    }
}
